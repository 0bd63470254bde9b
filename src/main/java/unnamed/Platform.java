package unnamed;

/**
 * One platform: a line across the screen at height y with a single gap that the ball drops
 * through. The left piece spans leftX..leftX+leftWidth and the right piece rightX..rightX+rightWidth.
 */
public class Platform {
	public int leftX;
	public int leftWidth;
	public int rightX;
	public int rightWidth;
	public int y;
	// when the platform last rose, in System.currentTimeMillis() time
	public long lastMoveTime;
	// set once this platform has added the next one below it
	public boolean spawnedNext;

	/**
	 * Arguments come leftX, rightX, then both widths, unlike the field order; a swapped call still
	 * compiles.
	 */
	public Platform(int leftX, int rightX, int leftWidth, int rightWidth, int y) {
		this.leftX = leftX;
		this.rightX = rightX;
		this.leftWidth = leftWidth;
		this.rightWidth = rightWidth;
		this.y = y;
		this.spawnedNext = false;
	}
}
