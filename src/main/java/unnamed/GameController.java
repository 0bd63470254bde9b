package unnamed;

/**
 * The game loop: a thread that calls the canvas's update over and over until paused or stopped.
 * update paces itself with its 1 ms wait.
 */
public class GameController implements Runnable {
	// the controller last started, which the static stop ends
	private static GameController current;

	private DropCanvas canvas;
	/**
	 * pause runs on another thread than the loop; volatile lets the loop see false and end.
	 */
	private volatile boolean running;

	public GameController(DropCanvas canvas) {
		this.canvas = canvas;
	}

	public void start() {
		// Set before the thread starts, so a stop called right away can still end this loop.
		current = this;
		running = true;
		new Thread(this).start();
	}

	public void pause() {
		running = false;
	}

	public static void stop() {
		if( current != null ) {
			current.pause();
			current = null;
		}
	}

	public void run() {
		while( running ) {
			canvas.update();
		}
	}
}
