package unnamed;

// 16.16 fixed point. Squared lengths (length, fed to sqrt) carry 8 fraction bits instead of 16,
// so that they fit an int: |v| up to 2896 units (any two points within ±800 units are safe).
final class FixedMath {

    static int mul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    static int multiply(int a, int b) {
        return mul(a, b);
    }

    static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    static int divide(int a, int b) {
        return div(a, b);
    }

    // v: a squared length as length() gives it (24.8); returns the length in 16.16.
    // A 16.16 value x has the 16.16 root sqrt(x) >> 4.
    static int sqrt(int v) {
        if (v <= 0)
            return 0;
        long n = (long) v << 24;
        long root = 0;
        long bit = 1L << 54;
        while (bit > n)
            bit >>= 2;
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    // x*x + y*y + z*z of a 16.16 vector, with 8 fraction bits (see above).
    static int length(int[] v) {
        long x = v[0];
        long y = v[1];
        long z = v[2];
        return (int) (x * x + y * y + z * z >> 24);
    }

    static void normalize(int[] v) {
        int len = hypot(hypot(v[0], v[1]), v[2]);
        if (len == 0)
            return;
        v[0] = div(v[0], len);
        v[1] = div(v[1], len);
        v[2] = div(v[2], len);
    }

    static int normalize(int min, int max, int v) {
        return div(v - min, max - min);
    }

    static int progress(int start, int end, int t) {
        if (t <= start)
            return 0;
        if (t >= end)
            return 65536;
        return div(t - start, end - start);
    }

    // max * sqrt(1 + (min / max)^2): keeps its precision for short and long distances alike.
    static int hypot(int dx, int dz) {
        int a = dx < 0 ? -dx : dx;
        int b = dz < 0 ? -dz : dz;
        if (a < b) {
            int t = a;
            a = b;
            b = t;
        }
        if (a == 0)
            return 0;
        int r = div(b, a);
        return mul(a, sqrt(65536 + mul(r, r)) >> 4);
    }

    // Direction of (dx, dz) from +x towards +z, in 16.16 radians within (0, 2*PI]: never 0 for a
    // non-zero vector, so a sign put on it (SplinePath.projectPoint: the side of the track) stays.
    // atan on [0, 1]: PI/4*r + r*(1-r)*(0.2447 + 0.0663*r), error below 0.002.
    static int angle(int dx, int dz) {
        if ((dx | dz) == 0)
            return 0;
        int ax = dx < 0 ? -dx : dx;
        int az = dz < 0 ? -dz : dz;
        int r = ax >= az ? div(az, ax) : div(ax, az);
        int a = mul(r, 51472) + mul(mul(r, 65536 - r), 16037 + mul(r, 4345));
        if (az > ax)
            a = 102944 - a;
        if (dx < 0)
            a = 205887 - a;
        if (dz <= 0)
            a = 411775 - a;
        return a;
    }
}
