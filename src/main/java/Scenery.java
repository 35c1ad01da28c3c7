/*
 * Holds one level's terrain. loadLevel reads a height table through GameAssets, converts it to
 * fixed point and derives a smoothed unit direction for each sample. Queries take a fixed-point
 * world x and clamp it to the loaded samples, so positions beyond either end read the first or
 * last sample. Drawing tiles the background across the camera view and then draws the obstacle
 * sprites listed in the GameAssets tables.
 */
import javax.microedition.lcdui.Graphics;

public final class Scenery {
	/**
	 * initHeights reads only the first entry of this table and of segmentFlags, so every sample
	 * gets the same friction and solid flag.
	 */
	final static int[] segmentTypes = {
		GameAssets.one,
		GameAssets.half,
		GameAssets.one,
		GameAssets.half
	};
	final static boolean[] segmentFlags = {true, true, true, false};
	private int[] heights;
	private Vector2[] points;
	private int[] segmentFrictions;
	private boolean[] solid;
	private int count; // number of height samples
	public int cameraX;
	public int cameraY;
	private int viewWidth;

	public Scenery(int viewWidth, int height) {
		this.viewWidth = viewWidth;
		return;
	}

	public final void loadLevel(int level) {
		GameAssets.loadTable("l" + level + ".din");
		// Fixed capacity of 1500 samples; the level table must not be longer.
		heights = new int[1500];
		points = new Vector2[1500];
		segmentFrictions = new int[1500];
		solid = new boolean[1500];

		for (int i = 0; i < 1500; i++) {
			points[i] = new Vector2();
		}

		// Converts the loaded table to fixed point in place, before initHeights copies it.
		for (int i = 0; i < GameAssets.offsetTable.length; i++) {
			GameAssets.offsetTable[i] = FixedMath.toFixed(GameAssets.offsetTable[i]);
		}
		count = GameAssets.offsetTable.length;
		initHeights();
		smoothPoints();
	}

	private final void initHeights() {
		for (int i = 0; i < count; i++) {
			heights[i] = GameAssets.offsetTable[i];
			segmentFrictions[i] = segmentTypes[0];
			solid[i] = segmentFlags[0];

		}
	}

	/**
	 * For each sample, sums the offsets from the window start to every sample strictly inside a
	 * window of up to five on each side, then normalises the sum. For i = 0 with enough samples,
	 * the window is 0 to 5 and x sums to toFixed(1+2+3+4).
	 */
	private final void smoothPoints() {
		// iterate points
		for (int i = 0; i < count; i++) {
			points[i].x = 0;
			points[i].y = 0;
			int end, start;

			// figure end point to smooth against
			if ((end = i + 5) >= count) {
				end = count - 1;
			}
			// figure starting point to smooth against
			if ((start = i - 5) < 0) {
				start = 0;
			}

			// accumulate direction along the terrain
			for (int s = start + 1; s < end; s++) {
				points[i].x += FixedMath.toFixed(s) - FixedMath.toFixed(start);
				points[i].y += heights[s] - heights[start];
			}

			// calculate length of the direction
			int length;
			// A zero length copies the direction stored at sample 0 instead of dividing.
			if ((length = FixedMath.sqrt(points[i].x * FixedMath.toInt(points[i].x)
							+ points[i].y * FixedMath.toInt(points[i].y))) == 0) {
				points[i].x = getPointX(0);
				points[i].y = getPointY(0);
			} else {
				// normalize direction
				int inv = FixedMath.divide(4096, length);
				points[i].x = FixedMath.multiply(points[i].x, inv);
				points[i].y = FixedMath.multiply(points[i].y, inv);
			}
		}
	}

	/**
	 * Converts a fixed-point world x to an integer sample index clamped to 0..count-1.
	 */
	private final int clampIndex(int i) {
		int clamped;
		if ((clamped = FixedMath.toInt(i)) < 0) {
			clamped = 0;
		} else if (clamped > (count - 1)) {
			clamped = count - 1;
		}
		return clamped;
	}

	public final void draw(Graphics graphics) {
		drawBackground(graphics);
		for (int i = 0; i < GameAssets.flagByte; i++) {
			drawSprite(graphics, i);
		}
	}

	// draw the background
	private final void drawBackground(Graphics graphics) {
		int width = GameAssets.bgImage.getWidth();
		// calculate starting x
		int start = cameraX / width * width - width;
		int end = cameraX + viewWidth;

		// draw entire background
		for (int x = start; x <= end; x += width) {
			graphics.setClip(x, -80, GameAssets.bgImage.getWidth(),
					GameAssets.bgImage.getHeight());
			graphics.drawImage(GameAssets.bgImage, x, -80, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawSprite(Graphics graphics, int index) {

		graphics.setClip(GameAssets.xTable[index], GameAssets.yTable[index],
						GameAssets.obstacleSprite.getWidth(
								GameAssets.widthTable[index]),
						GameAssets.obstacleSprite.getWidth(
								GameAssets.widthTable[index]));
		GameAssets.obstacleSprite.drawAnchored(graphics, GameAssets.widthTable[index],
										  GameAssets.xTable[index], GameAssets.yTable[index]);
	}

	public final int getHeight(int i) {
		return heights[clampIndex(i)];
	}


	public final int getFriction(int i) {
		return segmentFrictions[clampIndex(i)];
	}


	public final int getPointX(int i) {
		return points[clampIndex(i)].x;
	}


	public final int getPointY(int i) {
		return points[clampIndex(i)].y;
	}


	/**
	 * The normal pairs the negated x of the stored direction with its unchanged y.
	 */
	public final int getNormalX(int i) {
		return -points[clampIndex(i)].x;
	}


	public final int getNormalY(int i) {
		return points[clampIndex(i)].y;
	}

}
