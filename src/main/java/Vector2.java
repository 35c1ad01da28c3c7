/**
 * Mutable pair of FixedMath values; the accessors and toString convert through FixedMath, and dot
 * adds the fixed-point products of matching components.
 */
public final class Vector2 {

	public int x, y;

	public Vector2() {
	}


	public Vector2(int x, int y) {
		this.x = x;
		this.y = y;


	}


	public Vector2(Vector2 other) {
		x = other.x;
		y = other.y;


	}


	public final int getX() {
		return FixedMath.toInt(x);
	}


	public final int getY() {
		return FixedMath.toInt(y);
	}


	public static final int dot(Vector2 first, Vector2 second) {
		return FixedMath.multiply(first.x, second.x)
			   + FixedMath.multiply(first.y, second.y);
	}


	public final String toString() {
		return "X: " + FixedMath.toText(x) + "  Y: " + FixedMath.toText(y);
	}
}
