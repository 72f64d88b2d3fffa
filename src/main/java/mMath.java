/* Math helpers for CLDC 1.1, which has no asin/acos.
 * Angles are in radians unless the name says otherwise.
 */
public class mMath {

    public static double sin(double a) {
        return Math.sin(a);
    }

    public static double cos(double a) {
        return Math.cos(a);
    }

    // argument clamped to [-1, 1] (NaN counts as 1); error below 1e-7 rad
    public static double acos(double x) {
        if (!(x < 1.0)) {
            return 0.0;
        }
        if (x <= -1.0) {
            return Math.PI;
        }
        boolean neg = x < 0.0;
        if (neg) {
            x = -x;
        }
        // Abramowitz & Stegun 4.4.46
        double p = -0.0012624911;
        p = p * x + 0.0066700901;
        p = p * x - 0.0170881256;
        p = p * x + 0.0308918810;
        p = p * x - 0.0501743046;
        p = p * x + 0.0889789874;
        p = p * x - 0.2145988016;
        p = p * x + 1.5707963050;
        double r = Math.sqrt(1.0 - x) * p;
        return neg ? Math.PI - r : r;
    }

    public static double asin(double x) {
        return Math.PI / 2.0 - acos(x);
    }

    public static double toDegrees(double rad) {
        return rad * (180.0 / Math.PI);
    }

    public static double toRadians(double deg) {
        return deg * (Math.PI / 180.0);
    }

    public static float invSqrt(float x) {
        return (float) (1.0 / Math.sqrt(x));
    }
}
