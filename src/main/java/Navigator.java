/**
 * Moves and steers bodies over the terrain held in the static terrain field, which must be set
 * before any call. advance nudges a body along a direction taken from terrain data until it
 * reaches ground height, then places it using terrain values at its x. steer expects results
 * already filled by sampleTargets. It rotates the sampled direction, may push the body forward
 * while resampling, and then hands the results to HomingBody.steerTowards.
 */
public final class Navigator {
	private static final int step = FixedMath.toFixed(4);
	public static Scenery terrain;
	/**
	 * Shared work vector that probe overwrites on every sample.
	 */
	public static Vector2 scratch = new Vector2(0, 0);
	/**
	 * Sine and cosine of a fixed angle, used by correctHeading to rotate the sampled direction.
	 */
	private static int dirX = FixedMath.sin(FixedMath.fromDecimal(4, 7123));

	private static int dirY = FixedMath.cos(FixedMath.fromDecimal(4, 7123));

	public static final void advance(Body body) {
		walkToGround(body);
		body.place(terrain.getPointX(body.position.x),
				terrain.getPointY(body.position.x),
				terrain.getFriction(body.position.x));
	}

	private static final void walkToGround(Body body) {
		int stepX = FixedMath.multiply(terrain
				.getNormalY(body.position.x), FixedMath.scale);
		int stepY = FixedMath.multiply(terrain
				.getNormalX(body.position.x), FixedMath.scale);
		Vector2 pos = body.position;
		// Takes at most ten steps and stops as soon as y is at or below the terrain height;
		// otherwise the body stays where the tenth step left it.
		for (int iteration = 0; iteration < 10; iteration++) {
			pos.x += stepX;
			pos.y += stepY;
			int groundY = terrain.getHeight(pos.x);
			if (pos.y <= groundY) {
				return;
			}
		}
	}

	public static final boolean isBelowGround(Body body) {
		if (body.position.y > terrain.getHeight(body.position.x)) {
			return true;
		}
		return false;
	}

	public static final int sampleTargets(HomingBody body, Vector2[] results) {
		int sumX = 0;
		int sumY = 0;
		int sumPointX = 0;
		int sumPointY = 0;
		int count = 0;
		// Probes from maxTurn behind to maxTurn ahead of the body in steps of 4 units and keeps
		// the probes that are in range. If none qualify it returns -1 and leaves results
		// untouched. Otherwise results[0] gets the mean probe point, results[1] gets the
		// normalised sum of terrain directions, and it returns 2.
		for (int offset = -body.maxTurn; offset <= body.maxTurn; offset += step) {
			probe(body, offset, scratch);
			if (isWithinRange(body, scratch)) {
				sumX += scratch.x;
				sumY += scratch.y;
				sumPointX += terrain.getPointX(scratch.x);
				sumPointY += terrain.getPointY(scratch.x);
				count++;
			}
		}
		if (count == 0) {
			return -1;
		}
		int inv = FixedMath.divide(4096, count);
		results[0].x = FixedMath.multiply(sumX, inv);
		results[0].y = FixedMath.multiply(sumY, inv);
		int invLen = FixedMath.divide(4096, FixedMath
				.sqrt(FixedMath.multiply(sumPointX, sumPointX)
						+ FixedMath.multiply(sumPointY, sumPointY)));
		results[1].x = FixedMath.multiply(sumPointX, invLen);
		results[1].y = FixedMath.multiply(sumPointY, invLen);
		return 2;
	}

	private static final void probe(HomingBody body, int offset, Vector2 out) {
		int x = body.position.x - offset;
		int y;
		// The probe's y is the terrain height, but never lower than the body's own y.
		if ((y = terrain.getHeight(x)) < body.position.y) {
			y = body.position.y;
		}
		out.x = x;
		out.y = y;
	}

	private static final boolean isWithinRange(HomingBody body, Vector2 point) {
		int dx = point.x - body.position.x;
		int dy = point.y - body.position.y;
		int distSq;
		if ((distSq = FixedMath.multiply(dx, dx) + FixedMath.multiply(dy, dy)) >= 0
				&& body.rangeSquared <= distSq) {
			return false;
		}
		return true;
	}

	public static final void steer(HomingBody body, Vector2[] results) {
		if (correctHeading(body, results)) {
			body.steerTowards(results[1], results[0], terrain.getFriction(body.position.x));
		}
	}

	private static final boolean correctHeading(HomingBody body, Vector2[] results) {
		int sx = FixedMath.multiply(results[1].x, dirY)
				- FixedMath.multiply(results[1].y, dirX);
		int sy = FixedMath.multiply(results[1].y, dirY)
				+ FixedMath.multiply(results[1].x, dirX);
		int stepX = FixedMath.multiply(sx, FixedMath.unit);
		int stepY = FixedMath.multiply(sy, FixedMath.unit);
		// If the rotated step does not point against the velocity, the method returns false and
		// steer skips steering.
		if (FixedMath.multiply(stepX, body.velocity.x)
				+ FixedMath.multiply(stepY, body.velocity.y) >= 0) {
			return false;
		}
		Vector2 pos = body.position;
		// Moves the body by up to 20 rotated steps and resamples after each one; a failed sample
		// ends the loop early but still returns true.
		for (int iteration = 0; iteration < 20; iteration++) {
			pos.x += stepX;
			pos.y += stepY;
			if (sampleTargets(body, results) == -1) {
				break;
			}
			int nextSx = FixedMath.multiply(results[1].x, dirY)
					- FixedMath.multiply(results[1].y, dirX);
			int nextSy = FixedMath.multiply(results[1].y, dirY)
					+ FixedMath.multiply(results[1].x, dirX);
			stepX = FixedMath.multiply(nextSx, FixedMath.unit);
			stepY = FixedMath.multiply(nextSy, FixedMath.unit);
		}
		return true;
	}
}
