/**
 * A particle: fixed-point position and velocity, and a mass that the springs share their force by.
 */
public class Body {
    /** Added to every body's downward velocity each update. */
    public static int gravity = FixedMath.fromDecimal(0, 611);
    public Vector2 position;
    public Vector2 velocity;
    public int mass;

    public Body(Vector2 position, Vector2 velocity, int mass) {
        this.position = position;
        this.velocity = velocity;
        this.mass = mass;
    }

    public void update() {
        // Gravity enters the velocity before the move, so each step already falls by it.
        // fromDecimal(0, 611) is 250, about 0.061.
        velocity.y += gravity;
        position.x += velocity.x;
        position.y += velocity.y;
    }

    /** Keeps only the velocity along the unit tangent, times friction (4096 keeps all of it). */
    public final void place(int tangentX, int tangentY, int friction) {
        // Dot product of velocity and tangent, then scaled by friction. The tangent must have
        // length 4096, or the result is scaled as well.
        int along = FixedMath.multiply(FixedMath.multiply(velocity.x, tangentX)
                + FixedMath.multiply(velocity.y, tangentY), friction);
        velocity.x = FixedMath.multiply(tangentX, along);
        velocity.y = FixedMath.multiply(tangentY, along);
    }
}
