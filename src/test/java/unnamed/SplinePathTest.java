package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplinePathTest {
    /**
     * This is one unit in 16.16.
     */
    private static final int U = 65536;
    // a 100x100 square around the origin: corners and mid-sides, one zone (flagC) per side
    private static final int[][] SQUARE = {{-50, -50}, {0, -50}, {50, -50}, {50, 0}, {50, 50}, {0, 50}, {-50, 50}, {-50, 0}};

    private static SplinePath square() {
        SplinePath path = new SplinePath();
        for (int i = 0; i < SQUARE.length; i++)
            path.addPoint(SQUARE[i][0] * U, 0, SQUARE[i][1] * U, 0, 0, i / 2);
        path.computeCurve(true);
        return path;
    }

    private static int[] point(int x, int z) {
        return new int[] {x * U, 0, z * U};
    }

    @Test
    public void closedLengthAndSegmentLookups() {
        SplinePath path = square();
        // There are eight 50-unit segments, counting the closing one from (-50, 0) back to the
        // first point.
        assertEquals(400 * U, path.getTotalLength());
        for (int k = 0; k < 8; k++) {
            int start = path.getDistance(k);
            int end = k == 7 ? path.getTotalLength() : path.getDistance(k + 1);
            assertEquals(50 * U * k, start);
            // a segment runs from just after its start distance up to and including its end
            assertEquals(k, path.findSegment(start + 1));
            assertEquals(k, path.findSegment((start + end) / 2));
            assertEquals(k, path.findSegment(end));
        }
        // Flag 2 starts at point 4, which is 200 units along.
        assertEquals(path.getDistance(4), path.getDistanceForFlag(2));
    }

    @Test
    public void handlesSampleTheCurveWrapAndMeasureTheShortWay() {
        SplinePath path = square();
        int h = path.addHandle();
        // A new handle sits at distance 0, on the first point.
        assertArrayEquals(point(-50, -50), path.getHandlePoint(h));
        for (int k = 0; k < 8; k++) {
            // A distance exactly on a start belongs to the segment before it. One raw unit further
            // is still reported as the corner point.
            path.setHandlePosition(h, path.getDistance(k) + 1);
            assertArrayEquals(point(SQUARE[k][0], SQUARE[k][1]), path.getHandlePoint(h));
            assertEquals(k, path.getHandleSegment(h));
        }
        // once round in 2-unit steps: every sample lies on the square or bulges a little outside
        path.setHandlePosition(h, 0);
        // 200 steps of 2 units make 400 units, exactly one lap. The -64 allows for raw rounding.
        for (int step = 0; step < 200; step++) {
            path.moveHandle(h, 2 * U);
            int[] s = path.getHandlePoint(h);
            int r = Math.max(Math.abs(s[0]), Math.abs(s[2]));
            assertEquals(0, s[1]);
            assertTrue("step " + step + " off the square: " + r, r > 50 * U - 64 && r < 56 * U);
        }
        // The handle ends at the total length and does not wrap to 0.
        assertEquals(path.getTotalLength(), path.getHandlePosition(h));
        path.moveHandle(h, 3 * U);
        assertEquals(0, path.getHandleSegment(h));
        int[] s = path.getHandlePoint(h);
        // Wrapped 3 units into segment 0, the point lies just past the corner, and the curve
        // bulges out beyond z = -50.
        assertTrue(s[0] > -50 * U && s[0] < -45 * U && s[2] < -50 * U);
        path.moveHandle(h, -6 * U);
        assertEquals(7, path.getHandleSegment(h));
        // From 3, moving -6 wraps back to total - 3, in segment 7.
        assertEquals(path.getTotalLength() - 3 * U, path.getHandlePosition(h));
        // handleDelta takes the short way round
        int other = path.addHandle();
        path.setHandlePosition(other, 7 * U);
        // With h at 397 and other at 7, forward is 10. With other at 240, forward would be 243, so
        // the backward 157 wins.
        assertEquals(10 * U, path.handleDelta(h, other));
        assertEquals(-10 * U, path.handleDelta(other, h));
        path.setHandlePosition(other, 240 * U);
        assertEquals(-157 * U, path.handleDelta(h, other));
    }

    // the distance of the curve point nearest to p, found by walking handle h from one distance to another
    private static int nearest(SplinePath path, int h, int[] p, int from, int to) {
        double best = Double.MAX_VALUE;
        int at = from;
        // The walk steps 1/32 of a unit.
        for (int d = from; d <= to; d += U / 32) {
            path.setHandlePosition(h, d);
            int[] s = path.getHandlePoint(h);
            double dist = Math.hypot(s[0] - p[0] * U, s[2] - p[1] * U);
            if (dist < best) {
                best = dist;
                at = d;
            }
        }
        return at;
    }

    @Test
    public void projectPointFindsDistanceAndSideWithinItsZone() {
        SplinePath path = square();
        int h = path.addHandle();
        int[] result = new int[2];
        int outsideSign = 0;
        for (int zone = 0; zone < 4; zone++) {
            int[] c = SQUARE[2 * zone];
            int[] m = SQUARE[2 * zone + 1];
            int end = zone == 3 ? path.getTotalLength() : path.getDistance(2 * zone + 2);
            // 5 units outside and inside the middle of the side, and the side's first quarter point
            // (inside the curve, which bulges out between corner and middle)
            int[][] beside = {{m[0] * 11 / 10, m[1] * 11 / 10}, {m[0] * 9 / 10, m[1] * 9 / 10}, {(c[0] + m[0]) / 2, (c[1] + m[1]) / 2}};
            int[] signs = new int[3];
            for (int i = 0; i < 3; i++) {
                path.projectPoint(result, beside[i][0] * U, beside[i][1] * U, zone);
                assertEquals(nearest(path, h, beside[i], path.getDistance(2 * zone), end), result[1], U / 16);
                if (i < 2)
                    assertEquals(path.getDistance(2 * zone + 1), result[1], U / 16);
                signs[i] = Integer.signum(result[0]);
            }
            // Outside and inside points lie on opposite sides, and the quarter point lies with the
            // inside one.
            assertTrue(signs[0] != 0 && signs[1] == -signs[0] && signs[2] == signs[1]);
            if (zone > 0)
                assertEquals(outsideSign, signs[0]);
            outsideSign = signs[0];
        }
    }

    @Test
    public void openPathWithLongLegs() {
        // a U of three 400-unit legs reaching +-300 units, not closed
        SplinePath path = new SplinePath();
        int[][] u = {{-200, -300}, {200, -300}, {200, 100}, {-200, 100}};
        for (int i = 0; i < 4; i++)
            path.addPoint(u[i][0] * U, 0, u[i][1] * U, 0, 0, 0);
        path.computeCurve(false);
        assertEquals(1200 * U, path.getTotalLength());
        // The very end lies in the last segment, 2.
        assertEquals(2, path.findSegment(path.getTotalLength()));
        int h = path.addHandle();
        // the end: within 1% of a leg (the 16.16 reciprocal of 400 units is coarse)
        path.setHandlePosition(h, path.getTotalLength());
        int[] s = path.getHandlePoint(h);
        assertEquals(2, path.getHandleSegment(h));
        // 4 units is 1% of a 400-unit leg.
        assertTrue(Math.hypot(s[0] - u[3][0] * U, s[2] - u[3][1] * U) < 4 * U);
    }
}
