/**
 * Moving body that keeps a scalar speed next to the velocity and position it gets from Body. Each
 * update runs the base step, adds speed to the travelled total and then lets accelerate pull speed
 * toward zero by Body.gravity. steerTowards rebuilds velocity along a target direction and
 * rescales speed by maxTurn.
 */
public final class HomingBody extends Body {
	int maxTurn, damping, speed, travelled, rangeSquared;

	public HomingBody(Vector2 position, Vector2 direction, int mass, int maxTurn, int damping) {
		super(position, direction, mass);
		this.maxTurn = maxTurn;
		this.damping = damping;
		rangeSquared = FixedMath.multiply(maxTurn, maxTurn);
	}

	public final void update() {
		super.update();
		travelled += speed;
		accelerate(Body.gravity);
	}

	/**
	 * Shrinks the magnitude of speed by delta without crossing zero: speed -10 with delta 4 gives
	 * -6, while speed 3 with delta 5 snaps to 0.
	 */
	public final void accelerate(int delta) {
		if (FixedMath.abs(speed) < delta) {
			speed = 0;
			return;
		}
		if (speed > 0) {
			speed -= delta;
		} else {
			speed += delta;
		}
	}

	public final void steerTowards(Vector2 target, Vector2 other, int blend) {
		int turn = FixedMath.multiply(speed, maxTurn);
		int dot = Vector2.dot(target, velocity);
		int mixed;
		int scaleX = FixedMath.multiply(mixed =
					FixedMath.multiply(turn + dot, FixedMath.gain), blend)
				+ FixedMath.multiply(dot, 4096 - blend);
		int newSpeed = FixedMath.multiply(mixed, blend)
				+ FixedMath.multiply(turn, 4096 - blend);
		int oldX = velocity.x;
		int oldY = velocity.y;
		velocity.x = FixedMath.multiply(target.x, scaleX);
		velocity.y = FixedMath.multiply(target.y, scaleX);
		velocity.x += FixedMath.multiply(FixedMath.multiply(
					target.x, dot) - oldX, damping);
		velocity.y += FixedMath.multiply(FixedMath.multiply(
					target.y, dot) - oldY, damping);
		speed = FixedMath.divide(newSpeed, maxTurn);
	}
}
