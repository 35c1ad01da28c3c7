/*
 * Draws frames cut from one sprite-sheet image. Per-frame origin, width and height arrays locate
 * each frame in the sheet. Every draw clips to the frame's box on screen, shifts the sheet so the
 * frame fills that box, and then resets the clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public Image image;
	public int[] originX;
	public int[] originY;
	public int[] widths;
	public int[] heights;
	/**
	 * After each draw the clip is reset to this fixed 176 by 208 area, whatever the real screen
	 * size.
	 */
	private int screenWidth = 176;
	private int screenHeight = 208;

	/**
	 * Keeps the given array references; all four arrays are indexed by frame number.
	 */
	public final void setFrames(Image image, int frameCount, int[] frameIds,
							int[] originXs, int[] originYs, int[] widths, int[] heights) {
		this.image = image;
		this.originX = originXs;
		this.originY = originYs;
		this.widths = widths;
		this.heights = heights;

	}

	public final int getWidth(int index) {
		return widths[index];
	}


	public final int getHeight(int index) {
		return heights[index];
	}


	/**
	 * With originX 40 and x 10, the sheet is drawn at -30, so sheet column 40 appears at screen x
	 * 10 and the clip hides the rest.
	 */
	public final void drawAnchored(Graphics graphics, int frame, int x, int y) {
		graphics.setClip(x, y, widths[frame], heights[frame]);
		graphics.drawImage(image, x - originX[frame], y - originY[frame], Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}


	public final void drawOffset(Graphics graphics, int frame, int x, int y) {
		graphics.setClip(x, y, widths[frame], heights[frame]);
		graphics.drawImage(image, x - originX[frame], y - originY[frame], Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}


	/**
	 * Centres the frame on (x, y): a 20 by 10 frame at (50, 50) clips to (40, 45, 20, 10).
	 */
	public final void drawCentered(Graphics graphics, int frame, int x, int y) {
		graphics.setClip(x - widths[frame] / 2, y - heights[frame] / 2, widths[frame],
						heights[frame]);
		graphics.drawImage(image, x - originX[frame] - widths[frame] / 2, y - originY[frame] -
					  heights[frame] / 2, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}


	public final void drawCenteredAt(Graphics graphics, int frame, int x, int y) {
		graphics.setClip(x - widths[frame] / 2, y - heights[frame] / 2, widths[frame],
						heights[frame]);
		graphics.drawImage(image, x - originX[frame] - widths[frame] / 2, y - originY[frame] -
					  heights[frame] / 2, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
}
