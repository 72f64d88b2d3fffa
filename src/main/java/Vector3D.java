/* Mutable 3D float vector.
 * Instance methods change this vector; static methods return a new vector
 * and leave their arguments alone.
 */
public class Vector3D {

    private float x;
    private float y;
    private float z;

    public Vector3D() {
    }

    public Vector3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3D(Vector3D v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3D v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public float getx() { return x; }
    public float gety() { return y; }
    public float getz() { return z; }

    public void setx(float x) { this.x = x; }
    public void sety(float y) { this.y = y; }
    public void setz(float z) { this.z = z; }

    public void add(Vector3D v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public void sub(Vector3D v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public void scalarMul(float s) {
        x *= s;
        y *= s;
        z *= s;
    }

    public void scalarDiv(float s) {
        x /= s;
        y /= s;
        z /= s;
    }

    public void reverse() {
        x = -x;
        y = -y;
        z = -z;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    // squared length, cheap for distance comparisons
    public float quaterLength() {
        return x * x + y * y + z * z;
    }

    // unit length; a zero vector stays zero
    public void normalize() {
        float len = length();
        if (len != 0.0f) {
            x /= len;
            y /= len;
            z /= len;
        }
    }

    // keeps the direction; a zero vector stays zero
    public void setLength(float l) {
        float len = length();
        if (len != 0.0f) {
            scalarMul(l / len);
        }
    }

    public float dotProduct(Vector3D v) {
        return x * v.x + y * v.y + z * v.z;
    }

    // this = this x v (right-handed)
    public void crossProduct(Vector3D v) {
        float nx = y * v.z - z * v.y;
        float ny = z * v.x - x * v.z;
        float nz = x * v.y - y * v.x;
        x = nx;
        y = ny;
        z = nz;
    }

    // true if v points into the half-space this vector faces (angle < 90 degrees)
    public boolean isFdir(Vector3D v) {
        return dotProduct(v) > 0.0f;
    }

    // cosine of the angle to v: 1 same way, -1 opposite; 0 if either is zero
    public float FBdir(Vector3D v) {
        float len = length() * v.length();
        if (len == 0.0f) {
            return 0.0f;
        }
        return dotProduct(v) / len;
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }

    public static Vector3D add(Vector3D a, Vector3D b) {
        return new Vector3D(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Vector3D sub(Vector3D a, Vector3D b) {
        return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Vector3D scalarMul(float s, Vector3D v) {
        return new Vector3D(s * v.x, s * v.y, s * v.z);
    }

    public static Vector3D reverse(Vector3D v) {
        return new Vector3D(-v.x, -v.y, -v.z);
    }

    public static Vector3D normalize(Vector3D v) {
        Vector3D r = new Vector3D(v);
        r.normalize();
        return r;
    }

    public static float dotProduct(Vector3D a, Vector3D b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    public static Vector3D crossProduct(Vector3D a, Vector3D b) {
        Vector3D r = new Vector3D(a);
        r.crossProduct(b);
        return r;
    }
}
