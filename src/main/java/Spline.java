/* One segment of a natural cubic spline through evenly spaced points:
 * f(u) = a + b*u + c*u^2 + d*u^3 for u in [0, 1].
 */
public class Spline {

    private float a, b, c, d;

    public Spline(float a, float b, float c, float d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public float eval(float u) {
        return ((d * u + c) * u + b) * u + a;
    }

    /* Segments of the natural cubic spline through x[0..n] (n + 1 points):
     * segment i runs from x[i] (u = 0) to x[i+1] (u = 1); the second derivative is 0 at both ends.
     */
    public static Spline[] calculateNaturalCubic(int n, float[] x) {
        if (n < 1) {
            return new Spline[0];
        }
        // solve the tridiagonal system for the derivatives D[i] at the points
        float[] gamma = new float[n + 1];
        float[] delta = new float[n + 1];
        float[] D = new float[n + 1];

        gamma[0] = 0.5f;
        for (int i = 1; i < n; i++) {
            gamma[i] = 1.0f / (4.0f - gamma[i - 1]);
        }
        gamma[n] = 1.0f / (2.0f - gamma[n - 1]);

        delta[0] = 3.0f * (x[1] - x[0]) * gamma[0];
        for (int i = 1; i < n; i++) {
            delta[i] = (3.0f * (x[i + 1] - x[i - 1]) - delta[i - 1]) * gamma[i];
        }
        delta[n] = (3.0f * (x[n] - x[n - 1]) - delta[n - 1]) * gamma[n];

        D[n] = delta[n];
        for (int i = n - 1; i >= 0; i--) {
            D[i] = delta[i] - gamma[i] * D[i + 1];
        }

        Spline[] s = new Spline[n];
        for (int i = 0; i < n; i++) {
            s[i] = new Spline(x[i], D[i],
                    3.0f * (x[i + 1] - x[i]) - 2.0f * D[i] - D[i + 1],
                    2.0f * (x[i] - x[i + 1]) + D[i] + D[i + 1]);
        }
        return s;
    }
}
