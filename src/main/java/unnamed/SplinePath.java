package unnamed;

public final class SplinePath {
    private int[] positions;
    private int[] tangents;
    private int[] curvePoints;
    private int[] segmentLengths;
    private int[] segmentScales;
    private int[] cumulativeDistances;
    private byte[] flagsA;
    private byte[] flagsB;
    private byte[] flagsC;
    private int totalLength;
    private int pointCount;
    private int[] handleResults = new int[20];
    private int[] handlePositions = new int[20];
    private int[][] handleIn = new int[20][3];
    private int[][] handleSamples = new int[20][3];
    private int[][] handleNormals = new int[20][3];
    private byte[] dirtyFlags = new byte[20];
    private int handleCount;
    private static int[] scratchA = new int[3];
    private static int[] scratchB = new int[3];
    private static int[] scratchC = new int[3];
    private static int[] scratchD = new int[3];
    private static int[] scratchE = new int[3];
    private static int[] scratchF = new int[3];

    public SplinePath() {
        reset();
    }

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

        flagsA[base] = (byte) flagA;
        flagsB[base] = (byte) flagB;
        flagsC[base] = (byte) flagC;
        cumulativeDistances[base] = totalLength;
        pointCount++;
    }

    public final void computeCurve(boolean closed) {
        int[] pts = positions;
        int[] tan = tangents;
        int[] curve = curvePoints;
        int[] next = scratchA;
        int[] prev = scratchB;
        int[] diff = scratchC;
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

    public final int addHandle() {
        int i = handleCount++;
        handleResults[i] = 0;
        handlePositions[i] = 0;
        handleIn[i][0] = 0;
        handleIn[i][1] = 0;
        handleIn[i][2] = 0;
        handleSamples[i][0] = 0;
        handleSamples[i][1] = 0;
        handleSamples[i][2] = 0;
        handleNormals[i][0] = 0;
        handleNormals[i][1] = 0;
        handleNormals[i][2] = 0;
        dirtyFlags[i] = 1;
        return i;
    }

    public final int getHandleResult(int h) {
        refreshHandle(h);
        return handleResults[h];
    }

    public final void setHandlePosition(int h, int pos) {
        int wrapped = wrapLength(pos);
        if (handlePositions[h] != wrapped) {
            handlePositions[h] = wrapped;
            dirtyFlags[h] |= 1;
        }
    }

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

    public final int[] getHandleSamples(int h) {
        refreshHandle(h);
        return handleSamples[h];
    }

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

    private void refreshHandle(int h) {
        if ((dirtyFlags[h] & 1) != 0) {
            handleResults[h] = evaluateSegment(handlePositions[h], handleSamples[h], handleIn[h], null);
            dirtyFlags[h] &= ~1;
        }
    }

    public final void projectPoint(int[] result, int px, int pz, int area) {
        int nextCommand = area + 1;
        int numberOfzones = flagsC[pointCount - 1] + 1;
        if (nextCommand >= numberOfzones) {
            nextCommand -= numberOfzones;
        }
        int startingDistance = getDistanceForFlag(area);
        int endingDistance;
        if ((endingDistance = getDistanceForFlag(nextCommand)) == 0) {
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
            int tempDistance = (endingDistance + startingDistance) >> 1;
            if (d1 < d2)
                endingDistance = tempDistance;
            else
                startingDistance = tempDistance;

        } while (Math.abs(startingDistance - endingDistance) > 65);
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
        int t = FixedMath.multiply(targetDist - cumulativeDistances[seg], segmentScales[seg]);
        int[] tan = tangents;
        int[] scaled = scratchA;
        int[] curPos = scratchB;
        int[] nextPos = scratchC;
        int[] curCurve = scratchD;

        int s0 = segmentLengths[seg];
        scaled[0] = FixedMath.multiply(tan[nextBase], s0);
        scaled[1] = FixedMath.multiply(tan[nextBase + 1], s0);
        scaled[2] = FixedMath.multiply(tan[nextBase + 2], s0);

        System.arraycopy(positions, nextBase, nextPos, 0, 3);
        System.arraycopy(positions, segBase, curPos, 0, 3);
        System.arraycopy(curvePoints, segBase, curCurve, 0, 3);

        if (posOut != null) {

            int[] out = posOut;
            int tt = t;
            int[] sc = scaled;
            int[] np = nextPos;
            int[] cc = curCurve;
            int[] cp = curPos;
            int px0 = cp[0];
            int py0 = cp[1];
            int pz0 = cp[2];
            int px1 = np[0];
            int py1 = np[1];
            int pz1 = np[2];
            int cx0 = cc[0];
            int cy0 = cc[1];
            int cz0 = cc[2];
            int nx1 = sc[0];
            int ny1 = sc[1];
            int nz1 = sc[2];
            int qx = (px0 << 1) + px1 * -2 + cx0 + nx1;
            int qy = (py0 << 1) + py1 * -2 + cy0 + ny1;
            int qz = (pz0 << 1) + pz1 * -2 + cz0 + nz1;
            int kx = px0 * -3 + px1 * 3 + cx0 * -2 - nx1;
            int ky = py0 * -3 + py1 * 3 + cy0 * -2 - ny1;
            int kz = pz0 * -3 + pz1 * 3 + cz0 * -2 - nz1;
            int lx = cx0;
            int ly = cy0;
            int lz = cz0;
            int bx = px0;
            int by = py0;
            int bz = pz0;
            long l2 = FixedMath.multiply(tt, tt);
            long l3 = FixedMath.multiply(tt, (int) l2);
            long l4 = tt;
            out[0] = (int) (l3 * qx + l2 * kx + l4 * lx >> 16) + bx;
            out[1] = (int) (l3 * qy + l2 * ky + l4 * ly >> 16) + by;
            out[2] = (int) (l3 * qz + l2 * kz + l4 * lz >> 16) + bz;

        }

        if (velOut != null) {
            int[] out = velOut;
            int tt = t;
            int[] sc = scaled;
            int[] np = nextPos;
            int[] cc = curCurve;
            int[] cp = curPos;
            int px0 = cp[0];
            int py0 = cp[1];
            int pz0 = cp[2];
            int px1 = np[0];
            int py1 = np[1];
            int pz1 = np[2];
            int cx0 = cc[0];
            int cy0 = cc[1];
            int cz0 = cc[2];
            int nx1 = sc[0];
            int ny1 = sc[1];
            int nz1 = sc[2];
            int qx = px0 * 6 + px1 * -6 + cx0 * 3 + nx1 * 3;
            int qy = py0 * 6 + py1 * -6 + cy0 * 3 + ny1 * 3;
            int qz = pz0 * 6 + pz1 * -6 + cz0 * 3 + nz1 * 3;
            int kx = px0 * -6 + px1 * 6 + cx0 * -4 + nx1 * -2;
            int ky = py0 * -6 + py1 * 6 + cy0 * -4 + ny1 * -2;
            int kz = pz0 * -6 + pz1 * 6 + cz0 * -4 + nz1 * -2;
            int lx = cx0;
            int ly = cy0;
            int lz = cz0;
            long l2 = FixedMath.multiply(tt, tt);
            long l3 = tt;
            out[0] = (int) (l2 * qx + l3 * kx >> 16) + lx;
            out[1] = (int) (l2 * qy + l3 * ky >> 16) + ly;
            out[2] = (int) (l2 * qz + l3 * kz >> 16) + lz;
        }

        return seg;
    }
}
