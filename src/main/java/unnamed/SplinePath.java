/*
 * Builds an open or closed 3D path through up to 500 control points and samples it by distance
 * along the path as a cubic Hermite curve. Callers add points with addPoint, then call
 * computeCurve to derive tangents before any evaluation. evaluateSegment maps a distance to a
 * segment through cumulative lengths, then computes the position and, optionally, the velocity.
 * Handles are up to 20 cursors that hold a wrapped distance and cache their point and segment
 * until they move. projectPoint bisects a zone's distance range to place a horizontal point along
 * the path.
 */
package unnamed;

public final class SplinePath {
    /**
     * Holds flat x,y,z triples, so point i starts at index i*3. The 1500 slots give room for 500
     * points.
     */
    private int[] positions;
    private int[] tangents;
    private int[] curvePoints;
    /**
     * These arrays are indexed by a segment's starting point. segmentLengths[i] is the distance
     * from point i to the next point, or to point 0 for the closing segment. segmentScales[i] is
     * its reciprocal relative to 65536. cumulativeDistances[i] is the path distance at which point
     * i is reached.
     */
    private int[] segmentLengths;
    private int[] segmentScales;
    private int[] cumulativeDistances;
    private byte[] flagsA;
    private byte[] flagsB;
    private byte[] flagsC;
    private int totalLength;
    private int pointCount;
    private int[] handleSegments = new int[20];
    private int[] handlePositions = new int[20];
    private int[][] handleTangents = new int[20][3];
    private int[][] handlePoints = new int[20][3];
    private int[][] handleNormals = new int[20][3];
    private byte[] dirtyFlags = new byte[20];
    private int handleCount;
    /**
     * These scratch arrays are shared by every instance. evaluateSegment and computeCurve use A
     * through D. projectPoint keeps its samples in E and F, so the evaluateSegment calls inside
     * its loop do not overwrite them.
     */
    private static int[] scratchA = new int[3];
    private static int[] scratchB = new int[3];
    private static int[] scratchC = new int[3];
    private static int[] scratchD = new int[3];
    private static int[] scratchE = new int[3];
    private static int[] scratchF = new int[3];

    public SplinePath() {
        reset();
    }

    /**
     * totalLength is not cleared here; addPoint zeroes it when the first point arrives.
     */
    public final void reset() {
        positions = new int[1500];
        tangents = new int[1500];
        curvePoints = new int[1500];
        segmentLengths = new int[500];
        segmentScales = new int[500];
        cumulativeDistances = new int[500];
        flagsA = new byte[500];
        flagsB = new byte[500];
        flagsC = new byte[500];
        pointCount = 0;
    }

    public final void addPoint(int x, int y, int z, int flagA, int flagB, int flagC) {
        int[] pts = positions;
        int[] lengths = segmentLengths;
        int[] scales = segmentScales;
        int base;

        if (pointCount == 0) {
            totalLength = 0;
        } else {
            // The new point closes the segment that starts at the previous point, so the length
            // and its reciprocal are stored at index prev.
            int prev = pointCount - 1;
            base = prev * 3;
            int[] delta = scratchA;
            delta[0] = pts[base] - x;
            delta[1] = pts[base + 1] - y;
            delta[2] = pts[base + 2] - z;
            int len = FixedMath.sqrt(FixedMath.length(delta));

            lengths[prev] = len;
            scales[prev] = FixedMath.divide(65536, len);
            totalLength += len;
        }

        base = pointCount;
        int i = base * 3;
        pts[i] = x;
        pts[i + 1] = y;
        pts[i + 2] = z;

        // Flags are stored as bytes, so values outside -128..127 are truncated.
        flagsA[base] = (byte) flagA;
        flagsB[base] = (byte) flagB;
        flagsC[base] = (byte) flagC;
        // A point's cumulative distance is the path length before it. For example, if the two
        // segments before it measure 3 and 4, the third point gets 7.
        cumulativeDistances[base] = totalLength;
        pointCount++;
    }

    /**
     * Each point's tangent is the normalized difference between the unit directions to its next
     * and previous neighbours. On an open path, the missing neighbour at either end counts as a
     * zero vector.
     */
    public final void computeCurve(boolean closed) {
        int[] pts = positions;
        int[] tan = tangents;
        int[] curve = curvePoints;
        int[] next = scratchA;
        int[] prev = scratchB;
        int[] diff = scratchC;
        // With two or more points, p starts at 1 and steps modulo pointCount until it returns to
        // 1, so every index from 0 to pointCount-1 is visited once.
        int p = 1;
        do {
            int nextIdx = (p + 1) % pointCount;
            int prevIdx = (p - 1 + pointCount) % pointCount;
            int base = p * 3;
            int nextBase = nextIdx * 3;
            int prevBase = prevIdx * 3;
            if (!closed && p == pointCount - 1) {
                next[0] = 0;
                next[1] = 0;
                next[2] = 0;
            } else {
                next[0] = pts[nextBase] - pts[base];
                next[1] = pts[nextBase + 1] - pts[base + 1];
                next[2] = pts[nextBase + 2] - pts[base + 2];
                FixedMath.normalize(next);
            }
            if (!closed && p == 0) {
                prev[0] = 0;
                prev[1] = 0;
                prev[2] = 0;
            } else {
                prev[0] = pts[prevBase] - pts[base];
                prev[1] = pts[prevBase + 1] - pts[base + 1];
                prev[2] = pts[prevBase + 2] - pts[base + 2];
                FixedMath.normalize(prev);
            }
            diff[0] = next[0] - prev[0];
            diff[1] = next[1] - prev[1];
            diff[2] = next[2] - prev[2];
            FixedMath.normalize(diff);
            System.arraycopy(diff, 0, tan, base, 3);
        } while ((p = (p + 1) % pointCount) != 1);
        // The closing segment from the last point back to the first is measured only here, so a
        // closed path's totalLength includes it only after this call.
        if (closed) {
            int lastIdx = pointCount - 1;
            int lastBase = lastIdx * 3;
            next[0] = pts[0] - pts[lastBase];
            next[1] = pts[1] - pts[lastBase + 1];
            next[2] = pts[2] - pts[lastBase + 2];
            int len = FixedMath.sqrt(FixedMath.length(next));
            segmentLengths[lastIdx] = len;
            segmentScales[lastIdx] = FixedMath.divide(65536, len);
            totalLength += len;
        }
        // curvePoints holds each point's outgoing Hermite tangent, which is the unit tangent
        // scaled by the length of the segment starting there. On an open path, the last point's
        // length is still zero, so its entry is zero.
        for (int idx = 0; idx < pointCount; idx++) {
            int base = idx * 3;
            int len = segmentLengths[idx];
            curve[base] = FixedMath.multiply(tan[base], len);
            curve[base + 1] = FixedMath.multiply(tan[base + 1], len);
            curve[base + 2] = FixedMath.multiply(tan[base + 2], len);
        }
    }

    public final int getTotalLength() {
        return totalLength;
    }

    public final int getPointCount() {
        return pointCount;
    }

    public final int getDistance(int r) {
        return cumulativeDistances[r];
    }

    /**
     * Returns the cumulative distance of the first point whose flagC equals r. If none matches it
     * returns 0, which cannot be told apart from a match at the first point.
     */
    public final int getDistanceForFlag(int r) {
        for (int i = 0; i < pointCount; i++)
            if (flagsC[i] == r)
                return cumulativeDistances[i];
        return 0;
    }

    public final int getFlagA(int idx) {
        return flagsA[idx];
    }

    public final int getFlagB(int idx) {
        return flagsB[idx];
    }

    public final int getFlagC(int idx) {
        return flagsC[idx];
    }

    /**
     * Handle slots are never freed; indexes count up from 0 within the 20-slot arrays. Setting the
     * dirty bit makes the first query evaluate the curve.
     */
    public final int addHandle() {
        int i = handleCount++;
        handleSegments[i] = 0;
        handlePositions[i] = 0;
        handleTangents[i][0] = 0;
        handleTangents[i][1] = 0;
        handleTangents[i][2] = 0;
        handlePoints[i][0] = 0;
        handlePoints[i][1] = 0;
        handlePoints[i][2] = 0;
        handleNormals[i][0] = 0;
        handleNormals[i][1] = 0;
        handleNormals[i][2] = 0;
        dirtyFlags[i] = 1;
        return i;
    }

    public final int getHandleSegment(int h) {
        refreshHandle(h);
        return handleSegments[h];
    }

    /**
     * The dirty bit is set only when the wrapped position actually changes, so setting the same
     * position again keeps the cached point.
     */
    public final void setHandlePosition(int h, int pos) {
        int wrapped = wrapLength(pos);
        if (handlePositions[h] != wrapped) {
            handlePositions[h] = wrapped;
            dirtyFlags[h] |= 1;
        }
    }

    /**
     * Wraps by at most one lap in each direction. With totalLength 100, 130 becomes 30 and -20
     * becomes 80, but 250 stays 150.
     */
    public final int wrapLength(int len) {
        if (len > totalLength)
            len -= totalLength;
        if (len < 0)
            len += totalLength;
        return len;
    }

    public final int getHandlePosition(int idx) {
        return handlePositions[idx];
    }

    public final int[] getHandlePoint(int h) {
        refreshHandle(h);
        return handlePoints[h];
    }

    /**
     * Returns the signed shortest distance from handle h1 to h2 around the loop. For example, with
     * totalLength 100 and positions 10 and 90, the raw delta of 80 exceeds 50 and becomes -20.
     * Unary minus binds before the shift, so the lower bound is (-totalLength)>>1.
     */
    public final int handleDelta(int h1, int h2) {
        int p1 = handlePositions[h1];
        int delta = handlePositions[h2] - p1;
        if (delta > totalLength >> 1)
            delta -= totalLength;
        else if (delta < -totalLength >> 1)
            delta += totalLength;

        return delta;
    }

    public final void moveHandle(int h, int delta) {
        setHandlePosition(h, handlePositions[h] + delta);
    }

    /**
     * Recomputes the cached segment, point and tangent only when bit 1 of the dirty flag is set,
     * then clears that bit.
     */
    private void refreshHandle(int h) {
        if ((dirtyFlags[h] & 1) != 0) {
            handleSegments[h] = evaluateSegment(handlePositions[h], handlePoints[h], handleTangents[h], null);
            dirtyFlags[h] &= ~1;
        }
    }

    /**
     * Points are grouped into zones by flagC, with zone numbers up to the last point's flagC. The
     * search runs from the start of zone area to the start of the next zone, wrapping to zone 0
     * after the last one.
     */
    public final void projectPoint(int[] result, int px, int pz, int area) {
        int nextZone = area + 1;
        int zoneCount = flagsC[pointCount - 1] + 1;
        if (nextZone >= zoneCount) {
            nextZone -= zoneCount;
        }
        int startingDistance = getDistanceForFlag(area);
        int endingDistance;
        // A next-zone start of 0 means the range wraps to the path start or no point matched, so
        // the path end is used instead.
        if ((endingDistance = getDistanceForFlag(nextZone)) == 0) {
            endingDistance = totalLength;
        }
        int[] v1 = scratchE;
        int[] v2 = scratchF;

        // bisect the distance range towards the point closest to (px, pz)
        do {
            evaluateSegment(startingDistance, v1, null, null);
            evaluateSegment(endingDistance, v2, null, null);
            int d1 = FixedMath.hypot(v1[0] - px, v1[2] - pz);
            int d2 = FixedMath.hypot(v2[0] - px, v2[2] - pz);
            int midDistance = (endingDistance + startingDistance) >> 1;
            // The end whose sample lies nearer to (px, pz) stays put, and the other end moves to
            // the midpoint. This halves the range until it spans 65 or less.
            if (d1 < d2)
                endingDistance = midDistance;
            else
                startingDistance = midDistance;

        } while (Math.abs(startingDistance - endingDistance) > 65);
        // result[1] gets the distance at the middle of the final range. result[0] gets
        // FixedMath.angle of the x/z offset from the query point to the curve point. That angle is
        // negated when the x/z cross product of the offset with the curve velocity is negative, so
        // its sign tells which side of the path the point is on.
        int endDistance = (endingDistance + startingDistance) >> 1;
        result[1] = endDistance;
        evaluateSegment(endDistance, v1, v2, null);
        int dx = v1[0] - px;
        int dz = v1[2] - pz;
        int angle = FixedMath.angle(dx, dz);
        if (FixedMath.multiply(dx, v2[2]) - FixedMath.multiply(dz, v2[0]) < 0)
            angle = -angle;
        result[0] = angle;
    }

    /**
     * Walks the segment lengths from point 0, wrapping past the last point, until the running sum
     * reaches targetDist. For example, with lengths 10, 20, 30 and target 25: 10 < 25 moves on to
     * index 1, and 10 + 20 = 30 is not below 25, so segment 1 is returned.
     */
    public final int findSegment(int targetDist) {
        int[] lengths = segmentLengths;
        int accum = 0;
        int idx = 0;
        while (accum + lengths[idx] < targetDist) {
            accum += lengths[idx];
            if (++idx == pointCount)
                idx = 0;
        }
        return idx;
    }

    // Evaluates the cubic Hermite curve at the given distance; returns the segment index.
    private int evaluateSegment(int targetDist, int[] posOut, int[] velOut, int[] accelOut) {
        int seg = findSegment(targetDist);
        int nextIdx = seg + 1;
        if (nextIdx >= pointCount)
            nextIdx = 0;
        int segBase = seg * 3;
        int nextBase = nextIdx * 3;
        // t runs from 0 at the segment start toward 65536 at its end. It is the distance past the
        // segment's cumulative start multiplied by the stored reciprocal length.
        int t = FixedMath.multiply(targetDist - cumulativeDistances[seg], segmentScales[seg]);
        int[] tan = tangents;
        int[] scaled = scratchA;
        int[] curPos = scratchB;
        int[] nextPos = scratchC;
        int[] curCurve = scratchD;

        // The end tangent is the next point's unit tangent scaled by this segment's length, the
        // same scaling curvePoints applies to the start tangent, so both Hermite tangents share
        // units.
        int s0 = segmentLengths[seg];
        scaled[0] = FixedMath.multiply(tan[nextBase], s0);
        scaled[1] = FixedMath.multiply(tan[nextBase + 1], s0);
        scaled[2] = FixedMath.multiply(tan[nextBase + 2], s0);

        System.arraycopy(positions, nextBase, nextPos, 0, 3);
        System.arraycopy(positions, segBase, curPos, 0, 3);
        System.arraycopy(curvePoints, segBase, curCurve, 0, 3);

        if (posOut != null) {
            int px0 = curPos[0];
            int py0 = curPos[1];
            int pz0 = curPos[2];
            int px1 = nextPos[0];
            int py1 = nextPos[1];
            int pz1 = nextPos[2];
            int cx0 = curCurve[0];
            int cy0 = curCurve[1];
            int cz0 = curCurve[2];
            int nx1 = scaled[0];
            int ny1 = scaled[1];
            int nz1 = scaled[2];
            // These are the Hermite coefficients in power form. q = 2p0 - 2p1 + m0 + m1 is the
            // cubic term and k = -3p0 + 3p1 - 2m0 - m1 is the quadratic term, giving p(t) = q t^3
            // + k t^2 + m0 t + p0.
            int qx = (px0 << 1) + px1 * -2 + cx0 + nx1;
            int qy = (py0 << 1) + py1 * -2 + cy0 + ny1;
            int qz = (pz0 << 1) + pz1 * -2 + cz0 + nz1;
            int kx = px0 * -3 + px1 * 3 + cx0 * -2 - nx1;
            int ky = py0 * -3 + py1 * 3 + cy0 * -2 - ny1;
            int kz = pz0 * -3 + pz1 * 3 + cz0 * -2 - nz1;
            long t2 = FixedMath.multiply(t, t);
            long t3 = FixedMath.multiply(t, (int) t2);
            // The terms are summed as longs before shifting back by 16, so large coordinates
            // multiplied by powers of t do not overflow int during the sum.
            posOut[0] = (int) (t3 * qx + t2 * kx + (long) t * cx0 >> 16) + px0;
            posOut[1] = (int) (t3 * qy + t2 * ky + (long) t * cy0 >> 16) + py0;
            posOut[2] = (int) (t3 * qz + t2 * kz + (long) t * cz0 >> 16) + pz0;
        }

        if (velOut != null) {
            int px0 = curPos[0];
            int py0 = curPos[1];
            int pz0 = curPos[2];
            int px1 = nextPos[0];
            int py1 = nextPos[1];
            int pz1 = nextPos[2];
            int cx0 = curCurve[0];
            int cy0 = curCurve[1];
            int cz0 = curCurve[2];
            int nx1 = scaled[0];
            int ny1 = scaled[1];
            int nz1 = scaled[2];
            // These are the derivative's coefficients, 3q and 2k, so velOut = 3q t^2 + 2k t + m0.
            // This is a rate per unit of t, not per unit of path distance.
            int qx = px0 * 6 + px1 * -6 + cx0 * 3 + nx1 * 3;
            int qy = py0 * 6 + py1 * -6 + cy0 * 3 + ny1 * 3;
            int qz = pz0 * 6 + pz1 * -6 + cz0 * 3 + nz1 * 3;
            int kx = px0 * -6 + px1 * 6 + cx0 * -4 + nx1 * -2;
            int ky = py0 * -6 + py1 * 6 + cy0 * -4 + ny1 * -2;
            int kz = pz0 * -6 + pz1 * 6 + cz0 * -4 + nz1 * -2;
            long t2 = FixedMath.multiply(t, t);
            velOut[0] = (int) (t2 * qx + (long) t * kx >> 16) + cx0;
            velOut[1] = (int) (t2 * qy + (long) t * ky >> 16) + cy0;
            velOut[2] = (int) (t2 * qz + (long) t * kz >> 16) + cz0;
        }

        return seg;
    }
}
