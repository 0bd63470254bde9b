/*
 * Implements the drop game's screen and rules. The first paint measures the screen and sizes
 * everything, and later paints draw the intro, the game-over view or the play view. update
 * advances one tick and repaints. Each tick drops the ball, rests it on any row it touches, moves
 * it by held keys and raises the platform rows. When a row rises past a spawn line, a new random
 * row is added. Over time rows rise more often and the spawn line moves down, and the game ends
 * when rising rows push the ball off the top.
 */
package unnamed;

import dropOff.dropOff_2;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DropCanvas extends Canvas {
	public static int clipX;
	public static int clipY;
	public static int width;
	public static int height;
	public static int screenWidth;
	public static int screenHeight;

	public Display display;
	public dropOff_2 midlet;
	public static boolean playing;
	public Random rnd;
	public boolean initialized;
	public Font fnt;
	public boolean gameOver;

	/**
	 * Set when the canvas is not double buffered; frames are then drawn into backBuffer and copied
	 * to the screen in one drawImage call.
	 */
	private boolean useBackBuffer;
	private Image backBuffer;
	private Graphics backGraphics;
	private int ballWidth;
	private int ballHeight;
	private int gapWidth;
	private int ballX;
	private int ballY;
	private long startTime;
	private long lastSpeedupTime;
	private long speedupInterval;
	private long platformDelay;
	private Platform[] platforms;
	private int platformCount;
	private int spawnLine;
	private int fallSpeed;
	private int moveStep;
	private boolean movingLeft;
	private boolean movingRight;
	private boolean speedBoosted;
	private int score;
	private int scoreX;
	private int scoreY;

	public DropCanvas(dropOff_2 midlet) {
		this.display = Display.getDisplay(midlet);
		this.midlet = midlet;
		this.initialized = false;
		playing = false;
		this.useBackBuffer = false;
	}

	public void show() {
		this.display.setCurrent(this);
		this.repaint();
	}

	public void paint(Graphics g) {
		Graphics realGraphics = null;

		// The first paint only measures the clip as the screen size, derives every size and resets
		// the board; it draws nothing, so the first visible frame comes from a later repaint.
		if( !initialized ) {
			if( !isDoubleBuffered() ) {
				useBackBuffer = true;
			}
			movingLeft = false;
			movingRight = false;
			this.fnt = g.getFont();
			clipX = g.getClipX();
			clipY = g.getClipY();
			width = g.getClipWidth();
			height = g.getClipHeight();
			screenWidth = width;
			screenHeight = height;

			this.fnt = Font.getFont( this.fnt.getFace(),
			                         this.fnt.getStyle(),
			                         Font.SIZE_SMALL );
			g.setFont(this.fnt);

			// Sizes are laid out for a 180x177 screen and scaled, e.g. on a 240-wide screen the
			// ball is 26 wide and the gap 73 (240*10000/180=13333, then 13333*55/10000=73).
			ballWidth = scale(width, 180, 20);
			ballHeight = scale(height, 177, 20);
			gapWidth = scale(width, 180, 55);

			fallSpeed = scale(height, 177, 3);
			moveStep = scale(width, 180, 4);

			// Very small screens could scale these steps to 0, which would stop the ball or the
			// rows, so both are kept at least 1.
			if( moveStep < 1 ) {
				moveStep = 1;
			}
			if( fallSpeed < 1 ) {
				fallSpeed = 1;
			}
			platforms = new Platform[15];
			// Places the score far enough left to fit a six-digit value at the right edge.
			scoreX = width - this.fnt.stringWidth("Счет: 555555");
			scoreY = this.fnt.getHeight();
			if( useBackBuffer ) {
				backBuffer = Image.createImage(width, height);
				backGraphics = backBuffer.getGraphics();
			}
			rnd = new Random( System.currentTimeMillis() );

			reset();
			initialized = true;
		} else {
			g.setFont(fnt);

			if( useBackBuffer ) {
				realGraphics = g;
				g = backBuffer.getGraphics();
				g.setFont(fnt);
			}

			if( !playing && !gameOver ) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, width, height);
				g.setColor(0);
				g.drawString("Drop Off", width / 2 - this.fnt.stringWidth("Drop Off") / 2, this.fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawString("Вправо или Влево", width / 2 - this.fnt.stringWidth("Вправо или Влево") / 2, this.fnt.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
				g.drawString("Или клавиши 4 & 6 - ", width / 2 - this.fnt.stringWidth("Или клавиши 4 & 6 - ") / 2, this.fnt.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
				g.drawString("движение мячика", width / 2 - this.fnt.stringWidth("движение мячика") / 2, this.fnt.getHeight() * 4, Graphics.TOP | Graphics.LEFT);
				g.drawString("Держись как можно больше!", width / 2 - this.fnt.stringWidth("Держись как можно больше!") / 2, this.fnt.getHeight() * 5, Graphics.TOP | Graphics.LEFT);
				g.drawString(">>Начать<<", width / 2 - this.fnt.stringWidth(">>Начать<<") / 2, this.fnt.getHeight() * 6, Graphics.TOP | Graphics.LEFT);
			}

			if( gameOver ) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, width, height);
				g.setColor(0);
				g.drawString("Drop Off", width / 2 - this.fnt.stringWidth("Drop Off") / 2, this.fnt.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawString("Ваш счет: " + score, width / 2 - this.fnt.stringWidth("Ваш счет: " + score) / 2, this.fnt.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
				g.drawString(">>Рестарт<<", width / 2 - this.fnt.stringWidth(">>Рестарт<<") / 2, this.fnt.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
			}

			if( playing ) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, width, height);
				g.setColor(0);

				for( int counter = 0; counter < platformCount; counter++ ) {
					g.drawLine(platforms[counter].leftX, platforms[counter].y, platforms[counter].leftX
						+ platforms[counter].leftWidth, platforms[counter].y);
					g.drawLine(platforms[counter].rightX, platforms[counter].y, platforms[counter].rightX
						+ platforms[counter].rightWidth, platforms[counter].y);
				}
				g.fillRoundRect(ballX, ballY, ballWidth, ballHeight, ballWidth, ballHeight);
				g.drawString("Счет: " + score, scoreX, scoreY, Graphics.TOP | Graphics.LEFT);
			}

			if( useBackBuffer ) {
				realGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void update() {
		try {
			this.repaint();
		} catch( Exception e ) {
		}

		if( playing && !gameOver ) {
			// the ball was pushed off the top of the screen
			if( ballY < -(ballHeight / 2) ) {
				gameOver = true;
				midlet.resetCommands();
				playing = false;
			}

			// Points per tick grow as platformDelay falls: 1 at the start value 18, up to 19 once
			// it reaches 0.
			score += 19 - (int) platformDelay;
			ballY += fallSpeed;

			// Keeps the ball on the screen floor when no row catches it.
			if( ballY + ballHeight > height ) {
				ballY = height - ballHeight;
			}
			for( int counter = 0; counter < platformCount; counter++ ) {
				// The ball is over a row if it overlaps the left or right segment horizontally; if
				// the row's y then lies between the ball's top and bottom, the ball is set one
				// pixel above it, which is how a rising row carries the ball up.
				if( ((ballX + ballWidth >= platforms[counter].leftX) && (ballX
					< (platforms[counter].leftX + platforms[counter].leftWidth)))
					|| ((ballX + ballWidth > platforms[counter].rightX) && (ballX < (platforms[counter].rightX + platforms[counter].rightWidth))) ) {
					if( (ballY <= platforms[counter].y)
						&& ((ballY + ballHeight) >= platforms[counter].y) ) {
						ballY = platforms[counter].y - ballHeight - 1;
					}
				}
			}
			if( movingRight ) {
				ballX += moveStep;
			}
			if( movingLeft ) {
				ballX -= moveStep;
			}
			if( (ballX + ballWidth) > width ) {
				ballX = width - ballWidth;
			}
			if( ballX < 0 ) {
				ballX = 0;
			}
			// Each time speedupInterval ms pass, the interval shrinks by 70 from its start of
			// 3300, rows wait one ms less between steps, and the spawn line moves down by
			// fallSpeed/2+1.
			if( System.currentTimeMillis() - lastSpeedupTime > speedupInterval ) {
				speedupInterval -= 70;

				// The one-time fall boost comes on the 36th speedup (3300-36*70=780); with
				// fallSpeed 3 it becomes 3+0+1=4.
				if( (speedupInterval < 800) && !speedBoosted ) {
					fallSpeed += (fallSpeed / 6) + 1;
					speedBoosted = true;
				}
				if( speedupInterval < 1 ) {
					speedupInterval = 1;
				}
				lastSpeedupTime = System.currentTimeMillis();
				platformDelay -= 1;
				if( platformDelay < 0 ) {
					platformDelay = 0;
				}
				spawnLine += (fallSpeed / 2) + 1;
				if( spawnLine > (height - (ballHeight * 3)) ) {
					spawnLine = height - ((ballHeight * 4) + 2);
				}
			}
			// counter advances only when no row is erased, because erasePlatform shifts the next
			// row into the current slot.
			for( int counter = 0; counter < platformCount; ) {
				// a platform that rose past the spawn line adds a new one at the bottom
				if( (platforms[counter].y <= spawnLine)
					&& !platforms[counter].spawnedNext ) {
					int leftX = 0;
					// The gap starts at a random x in 0..width-gapWidth-1 and is always gapWidth
					// wide, and the right segment fills the rest; on a 180-wide screen leftWidth
					// is 0..124.
					int leftWidth = randomInt((width - gapWidth));
					int rightX = (leftX + leftWidth)
						+ gapWidth;
					int rightWidth = width - rightX;
					platforms[platformCount] = new Platform(leftX,
					                                        rightX, leftWidth,
					                                        rightWidth, height);
					platformCount += 1;
					platforms[counter].spawnedNext = true;
				}
				// A row moves up by fallSpeed only after platformDelay ms have passed since its
				// own last move, so a smaller delay raises rows more often.
				if( System.currentTimeMillis()
					- platforms[counter].lastMoveTime > platformDelay ) {
					platforms[counter].y -= fallSpeed;
					platforms[counter].lastMoveTime = System.currentTimeMillis();
				}
				// Rows that reach the top are removed.
				if( platforms[counter].y < 1 ) {
					erasePlatform(counter);
					continue;
				}
				counter++;
			}
		}

		// The one-millisecond wait gives a short pause between ticks.
		synchronized( this ) {
			try {
				this.wait(1);
			} catch( Exception e ) {
			}
		}
	}

	/**
	 * Removes a row by shifting later entries down one slot, so the live rows stay packed in
	 * 0..platformCount-1 in spawn order.
	 */
	private void erasePlatform(int idx) {
		for( int i = idx; i < (platformCount - 1); i++ ) {
			platforms[i] = platforms[i + 1];
		}
		platforms[platformCount - 1] = null;
		platformCount -= 1;
	}

	public void keyReleased(int keyCode) {
		// Besides KEY_NUM6 and KEY_NUM4, the other codes also count as right and left.
		if((keyCode == -4) || (keyCode == 5) || (keyCode == KEY_NUM6) ) {
			this.movingRight = false;
		}
		if((keyCode == -3) || (keyCode == 2) || (keyCode == KEY_NUM4) ) {
			movingLeft = false;
		}
	}

	/**
	 * A press sets the flag and a release clears it, so the ball moves every tick while the key is
	 * held; holding both directions cancels out.
	 */
	public void keyPressed(int keyCode) {
		if((keyCode == -4) || (keyCode == 5) || (keyCode == KEY_NUM6) ) {
			movingRight = true;
		}
		if((keyCode == -3) || (keyCode == 2) || (keyCode == KEY_NUM4) ) {
			movingLeft = true;
		}
	}

	/**
	 * Starts a new board with one random row, the starting delays and intervals, and the ball
	 * centred at the top.
	 */
	public void reset() {
		speedBoosted = false;
		score = 0;

		startTime = System.currentTimeMillis();

		int leftX = 0;
		int leftWidth = randomInt((width - gapWidth));

		int rightX = (leftX + leftWidth) + gapWidth;
		int rightWidth = width - rightX;
		for( int i = 0; i < 15; i++ ) {
			platforms[i] = null;
		}
		platforms[0] = new Platform(leftX, rightX, leftWidth,
		                            rightWidth, height);
		platformCount = 1;
		lastSpeedupTime = System.currentTimeMillis();
		// The spawn line starts just below the top, so the first new row appears once the starting
		// row has risen near it.
		spawnLine = fallSpeed + 5;
		platformDelay = 18;
		speedupInterval = 3300;
		ballX = (width / 2) - (ballWidth / 2);
		ballY = 0;
		gameOver = false;
	}

	// scales a value laid out for a 180x177 screen to the given size
	private int scale(int size, int baseSize, int baseValue)
	{
		// Multiplying by 10000 before dividing keeps four digits of the ratio, e.g. height 320
		// with base 177 and value 3 gives 320*10000/177=18079, then 18079*3/10000=5.
		return size * 10000 / baseSize * baseValue / 10000;
	}

	/**
	 * lim must be positive; Random.nextInt() can be negative, so a negative remainder is shifted
	 * into 0..lim-1.
	 */
	public int randomInt(int lim) {
		int result = rnd.nextInt() % lim;
		if( result < 0 ) {
			result += lim;
		}
		return result;
	}
}
