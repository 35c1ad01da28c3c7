import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the physics and the drawing take from FixedMath: 4096 is 1.0. */
public class FixedMathTest {
    @Test
    public void conversionsKeepTwelveFractionBits() {
        // 5410 ten-thousandths give 2215, truncated from 2215.9.
        assertEquals(4096 * 38 + 2215, FixedMath.fromDecimal(38, 5410));
        assertEquals(-3, FixedMath.toInt(FixedMath.toFixed(-3)));
        // toInt floors, so -1 stays -1 rather than 0.
        assertEquals(-1, FixedMath.toInt(-1));
        assertEquals("1.5000", FixedMath.toText(6144));
        assertEquals("-0.5000", FixedMath.toText(-2048));
    }

    @Test
    public void productsQuotientsAndRootsStayInFixedPoint() {
        assertEquals(FixedMath.toFixed(6), FixedMath.multiply(FixedMath.toFixed(2), FixedMath.toFixed(3)));
        // 1.0 divided by 4.0 is 0.25, which is 1024.
        assertEquals(1024, FixedMath.divide(4096, FixedMath.toFixed(4)));
        assertEquals(FixedMath.toFixed(50), FixedMath.sqrt(FixedMath.toFixed(2500)));
        assertEquals(0, FixedMath.sqrt(-5));
        assertEquals(7, FixedMath.abs(-7));
    }

    @Test
    public void anglesCoverTheCircle() {
        assertTrue(Math.abs(FixedMath.sin(FixedMath.PI / 2) - 4096) <= 2);
        assertTrue(Math.abs(FixedMath.cos(FixedMath.PI)) - 4096 <= 2);
        // -PI/6 gives -0.5, which is -2048.
        assertTrue(Math.abs(FixedMath.sin(-FixedMath.PI / 6) + 2048) <= 2);
        assertTrue(Math.abs(FixedMath.acos(0) - FixedMath.PI / 2) <= 2);
        // cos is flat near PI, so 12 fraction bits place acos(-1) only within about 0.02.
        assertTrue(Math.abs(FixedMath.acos(-4096) - FixedMath.PI) <= 100);
        assertTrue(FixedMath.acos(4096) <= 100);
        // A full turn scaled by angleFrameScale gives 36 frames.
        assertEquals(35, FixedMath.toInt(FixedMath.multiply(2 * FixedMath.PI - 1, FixedMath.angleFrameScale)));
    }

    @Test
    public void theGroundNormalPointsOutOfTheGround() {
        // Navigator turns the tangent (1, 0) by its fixed angle; up is negative y.
        int dirX = FixedMath.sin(FixedMath.fromDecimal(4, 7123));
        int dirY = FixedMath.cos(FixedMath.fromDecimal(4, 7123));
        // The normal is (dirY, dirX). 4.7123 is about 3PI/2, so cos is near 0 and sin near -4096,
        // which points up.
        int sx = FixedMath.multiply(4096, dirY);
        int sy = FixedMath.multiply(4096, dirX);
        assertTrue(Math.abs(sx) < 10);
        assertTrue(sy < -4080);
    }
}
