// Stand-in for the M3G (JSR-184) renderer: a real 4x4 float matrix, row-major like the spec.
package javax.microedition.m3g;

public class Transform
{
	private float[] m = new float[16];

	public Transform() { setIdentity(); }

	public void setIdentity()
	{
		for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
	}

	public void set(Transform transform) { System.arraycopy(transform.m, 0, m, 0, 16); }
	/**
	 * Fewer than 16 floats throw an index exception here, not the IllegalArgumentException that
	 * M3G throws.
	 */
	public void set(float[] matrix) { System.arraycopy(matrix, 0, m, 0, 16); }

	// this = this * b
	private void mul(float[] b)
	{
		float[] r = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				r[i * 4 + j] = m[i * 4] * b[j] + m[i * 4 + 1] * b[4 + j] + m[i * 4 + 2] * b[8 + j] + m[i * 4 + 3] * b[12 + j];
		m = r;
	}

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
		// A zero axis gives NaN entries here, whereas M3G throws IllegalArgumentException for it.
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
}
