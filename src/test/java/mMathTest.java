/*
 * Compares mMath's acos and asin with Math's, including arguments just outside [-1, 1], which must
 * be clamped to the ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class mMathTest {

    // a normalized dot product may come out just over 1 or under -1 from rounding
    @Test
    public void acosAndAsinClampTheirArgument() {
        // A zero delta: once clamped to 1, the result must be exactly 0.
        assertEquals(0.0, mMath.acos(1.0000001), 0.0);
        assertEquals(Math.PI, mMath.acos(-1.0000001), 1e-6);
        assertEquals(Math.PI / 2, mMath.asin(1.01), 1e-6);
        assertEquals(-Math.PI / 2, mMath.asin(-1.01), 1e-6);
    }

    @Test
    public void acosAndAsinAreAccurate() {
        for (double x = -1.0; x <= 1.0; x += 0.01) {
            assertEquals(Math.acos(x), mMath.acos(x), 1e-4);
            assertEquals(Math.asin(x), mMath.asin(x), 1e-4);
        }
    }
}
