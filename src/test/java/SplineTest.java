import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SplineTest {

    // TrackShortcut builds its road from segment i at u = 0..1, which must run from point i to point i+1
    @Test
    public void splinePassesThroughItsPoints() {
        float[] x = { 0f, 30f, -10f, 40f, 5f };
        // Five values give 4 segments, each taking u over 0..1.
        Spline[] s = Spline.calculateNaturalCubic(x.length - 1, x);
        assertEquals(x.length - 1, s.length);
        for (int i = 0; i < s.length; i++) {
            assertEquals(x[i], s[i].eval(0f), 1e-3f);
            assertEquals(x[i + 1], s[i].eval(1f), 1e-3f);
        }
    }

    // neighbouring segments meet with the same slope (no kink in the road)
    @Test
    public void segmentsJoinSmoothly() {
        float[] x = { 0f, 30f, -10f, 40f };
        Spline[] s = Spline.calculateNaturalCubic(x.length - 1, x);
        // A finite difference with h = 0.001. The 0.5 tolerance allows for float rounding, which
        // gets divided by h.
        float h = 1e-3f;
        for (int i = 0; i < s.length - 1; i++) {
            float left = (s[i].eval(1f) - s[i].eval(1f - h)) / h;
            float right = (s[i + 1].eval(h) - s[i + 1].eval(0f)) / h;
            assertEquals(left, right, 0.5f);
        }
    }
}
