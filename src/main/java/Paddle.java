/**
 * Turns forward and backward input into a fixed-point speed and a small integer angle; isStopped
 * compares the speed's magnitude with stopThreshold.
 */
public final class Paddle {
	int speed, maxSpeed, frictionFactor, stopThreshold;
	int angle;

	public Paddle() {
		angle = 0;
		maxSpeed = GameAssets.quarter;
		frictionFactor = GameAssets.quarter;
		stopThreshold = GameAssets.hundredth;
	}


	public Paddle(int maxSpeed, int frictionFactor, int unused) {
		this();
		this.maxSpeed = maxSpeed;
		this.frictionFactor = frictionFactor;
	}


	/**
	 * Forward raises angle by 4 while it is below 46, so from 0 it tops out at 48. Backward lowers
	 * it by 4 while above 4. Both can apply in one call, forward first. With neither, friction
	 * scales speed down and angle decays by 1 toward 2.
	 */
	public final void applyInput(boolean forward, boolean backward) {
		if (forward) {
			// forward input
			speed = FixedMath.multiply(speed, GameAssets.one - maxSpeed) + maxSpeed;
			if (angle < 46) {
				angle +=
							  4;
			}
		}
		if (backward) {
			// backward input
			speed = FixedMath.multiply(speed, GameAssets.one - maxSpeed)
					- FixedMath.multiply(GameAssets.one, maxSpeed);
			if (angle > 4) {
				angle -=
							  4;
			}
		}
		if (!forward && !backward) {
			// apply friction
			speed = FixedMath.multiply(speed, GameAssets.one - frictionFactor);
			if (angle > 2) {
				angle--;
			}
		}
	}


	public final boolean isStopped() {
		if (FixedMath.abs(speed) < stopThreshold) {
			return true;
		}
		return false;
	}
}
