/**
 * 12-bit fixed-point arithmetic: 4096 is 1.0. Angles are radians in the same format.
 */
public final class FixedMath {
    /**
     * 3.14159 times 4096, rounded.
     */
    public static final int PI = 12868;
    /** A radian angle times this gives one of 36 rotation frames (36 / 2PI). */
    public static final int angleFrameScale = 23468;
    /** Step length of a body walked out of the ground. */
    public static final int scale = 4096;
    /** Step length of a wheel pushed out of the ground. */
    public static final int unit = 1024;
    /** Share of the wheel spin and the ground speed that a rolling wheel keeps. */
    public static final int gain = 2048;
    /** Mass unit of the springs: their force is shared out in proportion to it. */
    public static final int massScale = 4096;

    public static final int toFixed(int value) {
        // Overflows outside -524288..524287, whose shift leaves the int range.
        return value << 12;
    }

    public static final int toInt(int value) {
        // The shift floors, so -1 (about -0.0002) gives -1, not 0.
        return value >> 12;
    }

    /** whole plus fraction ten-thousandths, e.g. (4, 7123) is 4.7123. */
    public static final int fromDecimal(int whole, int fraction) {
        // The fraction is truncated: (38, 5410) adds 2215, not 2215.9.
        return (whole << 12) + fraction * 4096 / 10000;
    }

    public static final int multiply(int a, int b) {
        // The product is formed in long, so it cannot overflow before the shift. The shift floors
        // negative results.
        return (int) (((long) a * b) >> 12);
    }

    public static final int divide(int a, int b) {
        // A b of 0 throws ArithmeticException.
        return (int) (((long) a << 12) / b);
    }

    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** Square root of a fixed-point value; negative values give 0. */
    public static final int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // Rooting value times 4096 keeps 12 fraction bits. 2500.0 is 10240000, shifted
        // 41943040000, whose root 204800 is 50.0.
        long square = (long) value << 12;
        long root = square;
        long next = (root + 1) >> 1;
        // Newton's steps fall until they stop decreasing. root is then the floor of the true root.
        while (next < root) {
            root = next;
            next = (root + square / root) >> 1;
        }
        return (int) root;
    }

    /** Sine of a radian angle, by a Taylor series after reducing the angle to -PI/2..PI/2. */
    public static final int sin(int angle) {
        // % keeps the sign, so the angle lies in -2PI..2PI before it is folded to -PI..PI.
        angle %= 2 * PI;
        if (angle > PI) {
            angle -= 2 * PI;
        } else if (angle < -PI) {
            angle += 2 * PI;
        }
        // sin(PI - a) equals sin(a), which brings the angle into -PI/2..PI/2, where five series
        // terms suffice.
        if (angle > PI / 2) {
            angle = PI - angle;
        } else if (angle < -PI / 2) {
            angle = -PI - angle;
        }
        int square = multiply(angle, angle);
        int term = angle;
        int sum = angle;
        for (int n = 2; n <= 10; n += 2) {
            // Each term is the previous one times -a² / (n(n+1)), up to the a^11 term.
            term = -multiply(term, square) / (n * (n + 1));
            sum += term;
        }
        return sum;
    }

    public static final int cos(int angle) {
        return sin(PI / 2 - angle);
    }

    /** Arc cosine in 0..PI, found by halving the interval where cos falls. */
    public static final int acos(int value) {
        int low = 0;
        int high = PI;
        while (high - low > 1) {
            int middle = (low + high) >> 1;
            // cos falls on 0..PI, so low stays on the last angle whose cosine is above value,
            // within one unit.
            if (cos(middle) > value) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /** Decimal text with four fraction digits, e.g. 6144 gives "1.5000". */
    public static final String toText(int value) {
        String sign = value < 0 ? "-" : "";
        // Taken in long, so Integer.MIN_VALUE also loses its sign.
        long magnitude = Math.abs((long) value);
        // Leading zeros pad the fraction to four digits. 2048 gives 5000, and 41 gives 100, shown
        // as "0100".
        String fraction = "0000" + (magnitude & 4095) * 10000 / 4096;
        return sign + (magnitude >> 12) + "." + fraction.substring(fraction.length() - 4);
    }
}
