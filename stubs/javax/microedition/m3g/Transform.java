// Stand-in for the M3G (JSR-184) renderer: a real 4x4 float matrix, row-major like the spec.
package javax.microedition.m3g;

public class Transform
{
	private float[] m = new float[16];

	public Transform() { setIdentity(); }
	public Transform(Transform transform) { set(transform); }

	public void setIdentity()
	{
		for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
	}

	public void set(Transform transform) { System.arraycopy(transform.m, 0, m, 0, 16); }

	public void set(float[] matrix)
	{
		if (matrix.length < 16) throw new IllegalArgumentException();
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix)
	{
		if (matrix.length < 16) throw new IllegalArgumentException();
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	// this = this * b
	private void mul(float[] b)
	{
		float[] r = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				r[i * 4 + j] = m[i * 4] * b[j] + m[i * 4 + 1] * b[4 + j] + m[i * 4 + 2] * b[8 + j] + m[i * 4 + 3] * b[12 + j];
		m = r;
	}

	public void postMultiply(Transform transform) { mul(transform.m); }

	public void postTranslate(float tx, float ty, float tz)
	{
		for (int i = 0; i < 16; i += 4) m[i + 3] += m[i] * tx + m[i + 1] * ty + m[i + 2] * tz;
	}

	public void postScale(float sx, float sy, float sz)
	{
		for (int i = 0; i < 16; i += 4)
		{
			m[i] *= sx; m[i + 1] *= sy; m[i + 2] *= sz;
		}
	}

	// angle in degrees around the axis (ax, ay, az)
	public void postRotate(float angle, float ax, float ay, float az)
	{
		if (angle == 0) return;
		float len = (float)Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0) throw new IllegalArgumentException();
		ax /= len; ay /= len; az /= len;
		float c = (float)Math.cos(Math.toRadians(angle));
		float s = (float)Math.sin(Math.toRadians(angle));
		float t = 1 - c;
		mul(new float[] {
			t * ax * ax + c,      t * ax * ay - s * az, t * ax * az + s * ay, 0,
			t * ax * ay + s * az, t * ay * ay + c,      t * ay * az - s * ax, 0,
			t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c,      0,
			0, 0, 0, 1 });
	}

	public void postRotateQuat(float qx, float qy, float qz, float qw)
	{
		float len = (float)Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
		if (len == 0) throw new IllegalArgumentException();
		qx /= len; qy /= len; qz /= len; qw /= len;
		mul(new float[] {
			1 - 2 * (qy * qy + qz * qz), 2 * (qx * qy - qz * qw),     2 * (qx * qz + qy * qw),     0,
			2 * (qx * qy + qz * qw),     1 - 2 * (qx * qx + qz * qz), 2 * (qy * qz - qx * qw),     0,
			2 * (qx * qz - qy * qw),     2 * (qy * qz + qx * qw),     1 - 2 * (qx * qx + qy * qy), 0,
			0, 0, 0, 1 });
	}

	public void transpose()
	{
		for (int i = 0; i < 4; i++)
			for (int j = i + 1; j < 4; j++)
			{
				float f = m[i * 4 + j]; m[i * 4 + j] = m[j * 4 + i]; m[j * 4 + i] = f;
			}
	}

	// Gauss-Jordan with partial pivoting
	public void invert()
	{
		float[] a = new float[16];
		System.arraycopy(m, 0, a, 0, 16);
		Transform inv = new Transform();
		float[] b = inv.m;
		for (int c = 0; c < 4; c++)
		{
			int p = c;
			for (int r = c + 1; r < 4; r++) if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) p = r;
			if (a[p * 4 + c] == 0) throw new ArithmeticException("singular matrix");
			for (int k = 0; k < 4; k++)
			{
				float f = a[c * 4 + k]; a[c * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = f;
				f = b[c * 4 + k]; b[c * 4 + k] = b[p * 4 + k]; b[p * 4 + k] = f;
			}
			float d = a[c * 4 + c];
			for (int k = 0; k < 4; k++) { a[c * 4 + k] /= d; b[c * 4 + k] /= d; }
			for (int r = 0; r < 4; r++)
			{
				if (r == c) continue;
				float f = a[r * 4 + c];
				for (int k = 0; k < 4; k++) { a[r * 4 + k] -= f * a[c * 4 + k]; b[r * 4 + k] -= f * b[c * 4 + k]; }
			}
		}
		m = b;
	}

	// Multiplies each 4-component (x, y, z, w) vector in place
	public void transform(float[] vectorArray)
	{
		if (vectorArray.length % 4 != 0) throw new IllegalArgumentException();
		for (int v = 0; v < vectorArray.length; v += 4)
		{
			float x = vectorArray[v], y = vectorArray[v + 1], z = vectorArray[v + 2], w = vectorArray[v + 3];
			for (int i = 0; i < 4; i++)
				vectorArray[v + i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
		}
	}
}
