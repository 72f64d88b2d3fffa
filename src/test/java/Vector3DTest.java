import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vector3DTest {

    private static void assertVector(float x, float y, float z, Vector3D v) {
        assertEquals(x, v.getx(), 1e-5f);
        assertEquals(y, v.gety(), 1e-5f);
        assertEquals(z, v.getz(), 1e-5f);
    }

    // the camera look-at (RaceManager.setLookAt) builds x = up * z, y = z * x:
    // with a right-handed cross product the camera looking down -z gets x right and y up
    @Test
    public void crossProductIsRightHanded() {
        // x × y = z for a right-handed product.
        assertVector(0, 0, 1, Vector3D.crossProduct(new Vector3D(1, 0, 0), new Vector3D(0, 1, 0)));

        Vector3D z = new Vector3D(0, 0, 1);     // camera at +z looking at the origin
        Vector3D x = new Vector3D(0, 1, 0);     // up
        // crossProduct works in place: x becomes up × z = (1, 0, 0).
        x.crossProduct(z);
        // y starts as a copy of z, so z stays unchanged for y = z × x.
        Vector3D y = new Vector3D(z);
        y.crossProduct(x);
        assertVector(1, 0, 0, x);
        assertVector(0, 1, 0, y);
    }

    // karts standing still have zero velocity vectors that get normalized and resized
    @Test
    public void zeroVectorStaysZero() {
        Vector3D v = new Vector3D();
        // Normalizing a zero vector must leave 0, not the NaN that 0/0 gives in float.
        v.normalize();
        assertVector(0, 0, 0, v);
        v.setLength(5f);
        assertVector(0, 0, 0, v);
        assertVector(0, 0, 0, Vector3D.normalize(new Vector3D()));
        // A zero vector gives 0 against any direction.
        assertEquals(0f, v.FBdir(new Vector3D(1, 0, 0)), 0f);
    }
}
