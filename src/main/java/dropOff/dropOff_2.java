/*
 * Runs a falling-ball game as a MIDlet: it builds the canvas, hands it to a controller at start,
 * and drives the canvas's shared static playing flag from softkey commands. OK and Pause swap with
 * each other on the canvas: OK starts or resumes play, Pause halts it, and the canvas calls
 * resetCommands on game over to bring OK back.
 */
package dropOff;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameController;
import unnamed.DropCanvas;

public class dropOff_2 extends MIDlet implements CommandListener
{
	private Command exitCommand = new Command("Выход", Command.EXIT, 99);
	private Command pauseCommand = new Command("Пауза", Command.SCREEN, 1);
	private Command okCommand = new Command("OK", Command.SCREEN, 1);
	private Command newGameCommand = new Command("Новая игра", Command.SCREEN, 1);

	private long pauseStartTime = 0;

	public DropCanvas gameCanvas;
	public GameController gameController;

	public dropOff_2()
	{
		gameCanvas = new DropCanvas(this);
		gameCanvas.addCommand(exitCommand);
		gameCanvas.addCommand(okCommand);
		gameCanvas.setCommandListener(this);
	}

	public void startApp() throws MIDletStateChangeException
	{
		gameController = new GameController(gameCanvas);
		gameCanvas.show();
		gameController.start();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		GameController.stop();
		gameController = null;
		gameCanvas = null;

		System.gc();
	}

	public void pauseApp()
	{
		gameController.pause();
	}

	/**
	 * Called by the canvas when the game ends, so the player gets OK back to start a new game.
	 */
	public void resetCommands()
	{
		gameCanvas.removeCommand(pauseCommand);
		gameCanvas.addCommand(okCommand);
	}

	public void commandAction(Command cmd, Displayable disp)
	{
		if(cmd == exitCommand)
		{
			try
			{
				// destroyApp runs before notifyDestroyed so the controller is stopped and both
				// references are dropped while the MIDlet still exists.
				destroyApp(false);
				notifyDestroyed();
			}
			catch(MIDletStateChangeException e) {}
		}
		else if(cmd == okCommand)
		{
			// After a game over the board is rebuilt before play resumes; otherwise play continues
			// from the paused state.
			DropCanvas.playing = true;

			if(gameCanvas.gameOver)
				gameCanvas.reset();

			gameCanvas.removeCommand(okCommand);
			gameCanvas.addCommand(pauseCommand);
		}
		else if(cmd == pauseCommand)
		{
			pauseStartTime = System.currentTimeMillis();
			DropCanvas.playing = false;
			gameCanvas.removeCommand(pauseCommand);
			gameCanvas.addCommand(okCommand);
		}
	}
}
