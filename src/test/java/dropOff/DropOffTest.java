/*
 * Each test boots a fresh MIDlet, waits for its canvas, then acts through commands, key codes or
 * host lifecycle calls and polls canvas fields with await until the expected state appears. The
 * fields host, display and canvas are set in startMidlet before every test, and destroyMidlet ends
 * the MIDlet after it. Tests that need exact steps first call freeze, which stops the game loop
 * through the host so that only the test calls update. The loops helper counts live game loops by
 * scanning thread stacks, which lets tests check how pause, resume and exit treat the loop thread.
 */
package dropOff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.DropCanvas;
import unnamed.GameController;
import unnamed.Platform;

/**
 * Runs the real MIDlet in MicroEmulator with no display and drives it through the host: commands,
 * key codes and the host's repaints. Private state is read by reflection where the screen alone shows it.
 */
public class DropOffTest
{
	private MIDletAccess host;
	private DisplayAccess display;
	private DropCanvas canvas;

	@Before
	public void startMidlet() throws Exception
	{
		// The casts to DropCanvas and dropOff_2 below need the MIDlet's classes to be the test's
		// own, which is why the system class loader option is passed.
		Headless.main(new String[] { "--usesystemclassloader", "dropOff.dropOff_2" });
		host = MIDletBridge.getMIDletAccess();
		display = host.getDisplayAccess();
		// Blocks until the canvas is shown and reports itself initialized, so no test reads its
		// sizes or platforms early.
		await(() -> display.getCurrent() instanceof DropCanvas && ((DropCanvas) display.getCurrent()).initialized);
		canvas = (DropCanvas) display.getCurrent();
	}

	@After
	public void destroyMidlet() throws Exception
	{
		// Destroyed unconditionally after every test, so the next setup starts a new MIDlet.
		host.destroyApp(true);
	}

	@Test
	public void startShowsStartScreen() throws Exception
	{
		assertTrue(DropCanvas.width > 0 && DropCanvas.height > 0);
		assertFalse(DropCanvas.playing);
		assertFalse(canvas.gameOver);
		// offers compares sets, so command order and repeats do not matter.
		offers("Выход", "OK");
	}

	@Test
	public void okStartsPlay() throws Exception
	{
		choose("OK");
		// All three conditions prove that at least one tick has run since OK.
		await(() -> value("score") > 0 && value("ballY") > 0 && platforms()[0].y < DropCanvas.height);
		assertTrue(DropCanvas.playing);
		offers("Выход", "Пауза");
	}

	@Test
	public void keysSteerTheBall() throws Exception
	{
		play();
		// The rightmost ballX that keeps the ball on screen; with width 240 and ballWidth 10 it is
		// 230.
		int wall = DropCanvas.width - value("ballWidth");
		display.keyPressed(-4);
		await(() -> value("ballX") == wall);
		display.keyReleased(-4);
		display.keyPressed(52);
		await(() -> value("ballX") == 0);
		display.keyReleased(52);
		display.keyPressed(54);
		await(() -> value("ballX") > 0);
		display.keyReleased(54);
		// a tick that began before the release may still move the ball, so two more must pass
		for( int tick = 0; tick < 2; tick++ )
		{
			int before = value("score");
			await(() -> value("score") != before);
		}
		int x = value("ballX");
		int score = value("score");
		display.keyPressed(53);
		// Waiting for the score to rise by more than 20 lets several ticks pass while key 53 is
		// held, yet ballX must not change.
		await(() -> value("score") > score + 20);
		assertEquals(x, value("ballX"));
	}

	@Test
	public void pauseFreezesAndOkResumesTheSameGame() throws Exception
	{
		play();
		choose("Пауза");
		offers("Выход", "OK");
		// Lets a tick already in progress finish before sampling.
		Thread.sleep(20);
		int score = value("score");
		int ballY = value("ballY");
		int platformY = platforms()[0].y;
		Thread.sleep(100);
		assertEquals(score, value("score"));
		assertEquals(ballY, value("ballY"));
		assertEquals(platformY, platforms()[0].y);
		choose("OK");
		// Checked straight after OK, before any tick could add to the score, so a resume that
		// reset the game would fail here.
		assertTrue(value("score") >= score);
		await(() -> value("score") > score);
		offers("Выход", "Пауза");
	}

	@Test
	public void ballCarriedOffTheTopEndsGameAndOkRestarts() throws Exception
	{
		play();
		await(() -> canvas.gameOver && !DropCanvas.playing);
		offers("Выход", "OK");
		int finalScore = value("score");
		choose("OK");
		assertFalse(canvas.gameOver);
		assertTrue(value("score") < finalScore);
		// On restart the ball is centred: with width 240 and ballWidth 10 it sits at 115.
		assertEquals(DropCanvas.width / 2 - value("ballWidth") / 2, value("ballX"));
		offers("Выход", "Пауза");
	}

	@Test
	public void exitEndsLoopAndMidlet() throws Exception
	{
		play();
		choose("Выход");
		await(() -> MIDletBridge.getCurrentMIDlet() != host.midlet);
		// a loop left running would go on until the game ends, a second or more away
		Thread.sleep(100);
		assertEquals(0, loops());
		// Exit must also clear the MIDlet's reference to its canvas.
		assertNull(((dropOff_2) host.midlet).gameCanvas);
	}

	@Test
	public void hostPauseStopsTicksAndResumeRunsOneLoop() throws Exception
	{
		play();
		freeze();
		int score = value("score");
		host.startApp();
		await(() -> value("score") > score);
		// freeze left no loops running, so exactly one means the resume started one loop and not
		// two.
		assertEquals(1, loops());
	}

	@Test
	public void platformsKeepOneGapAndTheTopOneIsRemoved() throws Exception
	{
		play();
		freeze();
		set("spawnLine", DropCanvas.height - 1);
		platforms()[0].y = 1;
		List<Platform> before = live();
		canvas.update();
		canvas.update();
		List<Platform> after = live();
		assertTrue(after.size() >= before.size());
		// Platform has no equals, so this compares by identity: the survivors are the same
		// objects, each moved down one slot.
		assertEquals(before.subList(1, before.size()), after.subList(0, before.size() - 1));
		assertNull(platforms()[after.size()]);
		for( Platform platform : after )
		{
			assertEquals(0, platform.leftX);
			// Since leftX is 0, rightX minus leftWidth is the gap; with width 240, leftWidth 100
			// and gapWidth 40, rightX is 140 and rightWidth 100.
			assertEquals(value("gapWidth"), platform.rightX - platform.leftWidth);
			assertEquals(DropCanvas.width, platform.rightX + platform.rightWidth);
		}
	}

	@Test
	public void speedupShortensIntervalAndBoostsFallOnce() throws Exception
	{
		play();
		freeze();
		// With fallSpeed 12 this is 12 + 2 + 1 = 15; it is asserted after both steps, so a second
		// speedup must not boost again.
		int boosted = value("fallSpeed") + value("fallSpeed") / 6 + 1;
		set("speedupInterval", 850L);
		set("platformDelay", 1L);
		for( int step = 1; step <= 2; step++ )
		{
			set("lastSpeedupTime", 0L);
			canvas.update();
			assertEquals(850 - 70 * step, value("speedupInterval"));
			assertEquals(boosted, value("fallSpeed"));
			assertEquals(0, value("platformDelay"));
		}
	}

	private void play() throws Exception
	{
		choose("OK");
		await(() -> value("score") > 0);
	}

	// the host pauses the MIDlet and its loop ends, so the test alone calls update
	private void freeze() throws Exception
	{
		host.pauseApp();
		await(() -> loops() == 0);
	}

	private void offers(String... labels)
	{
		List<String> offered = new ArrayList<String>();
		for( Object ui : display.getCurrentUI().getCommandsUI() )
			offered.add(((CommandUI) ui).getCommand().getLabel());
		assertEquals(new HashSet<String>(Arrays.asList(labels)), new HashSet<String>(offered));
	}

	private void choose(String label)
	{
		for( Object ui : display.getCurrentUI().getCommandsUI() )
		{
			Command command = ((CommandUI) ui).getCommand();
			if( command.getLabel().equals(label) )
			{
				display.commandAction(command, canvas);
				return;
			}
		}
		fail(label + " is not offered");
	}

	private Field field(String name) throws Exception
	{
		Field field = DropCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private int value(String name) throws Exception
	{
		// Going through Number lets int and long fields be read alike.
		return ((Number) field(name).get(canvas)).intValue();
	}

	private void set(String name, Object value) throws Exception
	{
		field(name).set(canvas, value);
	}

	private Platform[] platforms() throws Exception
	{
		return (Platform[]) field("platforms").get(canvas);
	}

	private List<Platform> live() throws Exception
	{
		// The copy is needed because the subList view is backed by the canvas's array and would
		// change as update rewrites it.
		return new ArrayList<Platform>(Arrays.asList(platforms()).subList(0, value("platformCount")));
	}

	// threads now running a controller's loop
	private static int loops()
	{
		int count = 0;
		// run does not call itself, so each thread adds at most one matching frame.
		for( StackTraceElement[] stack : Thread.getAllStackTraces().values() )
			for( StackTraceElement frame : stack )
				if( frame.getClassName().equals(GameController.class.getName()) && frame.getMethodName().equals("run") )
					count++;
		return count;
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		// Polls every 2 ms and fails after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while( !condition.call() )
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}
}
