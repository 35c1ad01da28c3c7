/*
 * Plays a splash animation from static state alone: initialize resets that state, loads two logo
 * images and paints an off-screen buffer, and each drawFrame call then advances one frame. A frame
 * copies the buffer to the screen and reveals the logo into the buffer in strips while a
 * foreground image slides across it. It also draws four coloured triangles that shrink toward a
 * centre point. A finished triangle is painted permanently into the buffer. release drops the
 * images, so initialize must run again before the next drawFrame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoAnimation {
	static int screenWidth;
	static int screenHeight;
	private static int frameCount = 0;
	static int startDelay, logoX, logoY, slideEnd, logoWidth, logoHeight;
	static int clipX, slideX, slideStep;
	static int[][] triangleXs;
	static int[][] triangleYs;
	static int[] trianglePhases;
	static int[] triangleTimers;
	static int[] projectedX;
	static int[] projectedY;
	static int perspective;
	static int[][] triangleColors;
	static int[] triangleShades;
	static int centerX, centerY;
	static Image buffer;
	static Image logoImage;
	static Image logoForeground;
	/**
	 * Six screen coordinates per triangle for four triangles; -100 in a triangle's first slot
	 * marks a final position that has not been saved yet.
	 */
	static int[] savedVertices = new int[24];

	public static final void resetState() {
		savedVertices = new int[24];
		for (int i = 0; i < 24; i++) {
			savedVertices[i] = -100;

		}
		startDelay= 40;
		slideStep = 10;
		frameCount = 0;
		triangleXs = new int[][] {
				{ -1248, 128, -1344 },
				{ 1696, 1216, 288 },
				{ 1376, -320, 1216 },
				{ -2240, -1344, -448 }
		};
		triangleYs = new int[][] {
				{ -1920, -1408, -896 },
				{ -1184, -224, -1248 },
				{ 1312, 576, -96 },
				{ 384, -736, 544 }
		};

		trianglePhases = new int[] { 2500, 2500, 2500, 2500 };
		triangleColors = new int[][] {
				{ 4, 150, 0xD1 },
				{ 0xDC, 0x33, 0x45 },
				{ 0xF2, 0xCF, 0x3F },
				{ 0x42, 0x9F, 0x5B }
		};
		// Negative timers stagger the start, so each triangle begins ten frames after the one
		// before it.
		triangleTimers = new int[] { 0, -10, -20, -30 };
		triangleShades = new int[] { 100, 100, 100, 100 };
	}

	/**
	 * Needs buffer and both images loaded first; the logo is centred horizontally at 55% of the
	 * height and the triangles are centred at 44%.
	 */
	private static final void layoutLogo() {
		logoWidth = logoImage.getWidth();
		logoHeight = logoImage.getHeight();
		logoX = (screenWidth - logoWidth) / 2;
		logoY = screenHeight * 55 / 100;
		clipX = logoX;
		slideX = logoX - logoForeground.getWidth();
		slideEnd = logoX + logoWidth;
		centerX = screenWidth >> 1;
		centerY = (screenHeight * 44 / 100);
		Graphics bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0x2B2A3C);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static final boolean initialize(int width, int height) {
		resetState();
		projectedX = new int[triangleXs[0].length];
		projectedY = new int[triangleXs[0].length];
		screenWidth = width;
		screenHeight = height;
		// Wider screens get a larger perspective factor, so the triangles project farther from the
		// centre.
		if (width > 150) {
			perspective = 1200;
		} else {
			perspective = 860;
		}
		buffer = Image.createImage(screenWidth, screenHeight);

		try {
			logoImage = Image.createImage("/mlogol.png");
			logoForeground = Image.createImage("/mlogoFg.png");
			layoutLogo();
		} catch (IOException e) {
			return false;
		}

		return true;
	}

	public static final void drawFrame(Graphics graphics) {
		int clipLeft = 0;
		int clipWidth = 0;
		boolean slideActive = false;
		frameCount++;
		Graphics bufferGraphics = buffer.getGraphics();
		// The reveal starts once frameCount reaches startDelay. Each frame copies one
		// slideStep-wide column of the logo into the buffer and moves the foreground by the same
		// amount, until slideX reaches the logo's right edge.
		if (frameCount >= startDelay && slideX < slideEnd) {
			bufferGraphics.setClip(clipX, logoY, slideStep, logoHeight);
			bufferGraphics.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
			slideX += slideStep;
			clipX += slideStep;
			// Limits the foreground to the part that overlaps the logo's horizontal span.
			clipLeft = Math.max(slideX, logoX);
			clipWidth = Math.min(slideX + logoForeground.getWidth(), slideEnd) - clipLeft;
			slideActive = true;
		}

		graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (slideActive) {
			graphics.setClip(clipLeft, logoY, clipWidth, logoHeight);
			graphics.drawImage(logoForeground, slideX, logoY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}

		for (int tri = 0, i = triangleTimers.length; tri < i; tri++) {
			// Post-increment: the test against zero uses the old timer and the test against 1000
			// uses the new one, so a timer parked at 1000 is skipped on every later frame.
			if (triangleTimers[tri]++ < 0 || triangleTimers[tri] >= 1000) {
				continue;
			}
			int[] phaseX = triangleXs[tri];
			int[] phaseY = triangleYs[tri];
			// Example for the first vertex on its first frame: phase 2500 gives depth 6103, the
			// vertex (-1248, -1920) adds 1521 and 3600 for z 11224, and perspective 1200 places it
			// 133 pixels left of centerX. Phase grows by 200 per frame, so z grows and the
			// triangle shrinks toward the centre.
			int depth = (trianglePhases[tri] * trianglePhases[tri]) >> 10;
			int vertex = phaseX.length - 1;
			while (vertex >= 0) {
				int z = ((phaseX[vertex] * phaseX[vertex]) >> 10)
						+ ((phaseY[vertex] * phaseY[vertex]) >> 10)
						+ depth;
				projectedX[vertex] = centerX + perspective * phaseX[vertex] / z;
				projectedY[vertex] = centerY + perspective * phaseY[vertex] / z;
				--vertex;
			}
			// Shade is a brightness out of 1024: a component of 0xDC at shade 100 draws as 21. It
			// rises by 50 per frame and is capped at 1024, which gives full colour.
			int shade = triangleShades[tri];
			graphics.setColor(
					(triangleColors[tri][0] * shade) >> 10,
					(triangleColors[tri][1] * shade) >> 10,
					(triangleColors[tri][2] * shade) >> 10);
			drawTriangle(graphics,
					projectedX[1], projectedY[1],
					projectedX[2], projectedY[2],
					projectedX[0], projectedY[0]);
			shade += 50;
			if (shade > 1024) {
				shade = 1024;
			}
			triangleShades[tri] = shade;
			trianglePhases[tri] += 200;
			// Phase passes 9200 after 34 frames, and the timer is then parked at 1000 so this
			// triangle stops animating.
			if (trianglePhases[tri] > 9200) {
				triangleTimers[tri] = 1000;
				if (savedVertices[tri * 6] == -100) {
					savedVertices[(tri * 6)] = projectedX[1];
					savedVertices[(tri * 6) + 1] = projectedY[1];
					savedVertices[(tri * 6) + 2] = projectedX[2];
					savedVertices[(tri * 6) + 3] = projectedY[2];
					savedVertices[(tri * 6) + 4] = projectedX[0];
					savedVertices[(tri * 6) + 5] = projectedY[0];
				}
				// Earlier in this frame the buffer clip may have been narrowed to the reveal
				// strip, so it is widened before the triangle is baked in.
				bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
				bufferGraphics.setColor(
						(triangleColors[tri][0] * shade) >> 10,
						(triangleColors[tri][1] * shade) >> 10,
						(triangleColors[tri][2] * shade) >> 10);
				drawTriangle(bufferGraphics,
						savedVertices[tri * 6], savedVertices[(tri * 6) + 1],
						savedVertices[(tri * 6) + 2], savedVertices[(tri * 6) + 3],
						savedVertices[(tri * 6) + 4], savedVertices[(tri * 6) + 5]);

			}

		}
	}

	/**
	 * Fills a triangle by drawing lines from the first vertex to successive points along the
	 * opposite edge. It steps along that edge's longer axis so the fan leaves no gaps.
	 */
	public static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		int sx1 = x2;
		int sy1 = y2;

		if (Math.abs(x3 - x2) > Math.abs(y3 - y2)) {
			if (x2 <= x3) {

			} else {
				// Swaps the edge ends so the loop runs upward; sx1 and sy1 then hold the start
				// point used for interpolation.
				x2 = x3;
				y2 = y3;
				x3 = sx1;
				y3 = sy1;
				sx1 = x2;
				sy1 = y2;
			}

			for (int x = x2; x <= x3; x++) {
				graphics.drawLine(x1, y1, x, y2);
				// Computes the edge's y for the next column: for the edge (0,0) to (4,2), after x
				// = 0 this gives 2 - 6/4 = 1.
				y2 = y3 - (((y3 - sy1) * (x3 - x - 1)) / (x3 - sx1));
			}
		} else {
			if (y2 <= y3) {

			} else {
				x2 = x3;
				y2 = y3;
				x3 = sx1;
				y3 = sy1;
				sx1 = x2;
				sy1 = y2;
			}
			for (int y = y2; y <= y3; y++) {
				graphics.drawLine(x1, y1, x2, y);
				x2 = x3 - (((x3 - sx1) * (y3 - y - 1)) / (y3 - sy1));
			}
		}

	}

	public static final void release() {
		logoForeground = null;
		logoImage = null;
		buffer = null;
		savedVertices = null;
	}
}
