// Stand-in for the M3G (JSR-184) renderer: a camera whose projection parameters are kept as set.
package javax.microedition.m3g;

public class Camera extends Node
{
	public static final int GENERIC = 48;
	public static final int PARALLEL = 49;
	public static final int PERSPECTIVE = 50;

	private int m_type = GENERIC;
	private float[] m_params = new float[4];
	private Transform m_generic = new Transform();

	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
		if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0) throw new IllegalArgumentException();
		keep(PERSPECTIVE, fovy, aspectRatio, near, far);
	}

	public void setParallel(float fovy, float aspectRatio, float near, float far)
	{
		if (fovy <= 0 || aspectRatio <= 0) throw new IllegalArgumentException();
		keep(PARALLEL, fovy, aspectRatio, near, far);
	}

	public void setGeneric(Transform transform)
	{
		m_type = GENERIC;
		m_generic.set(transform);
	}

	private void keep(int type, float fovy, float aspectRatio, float near, float far)
	{
		m_type = type;
		m_params[0] = fovy; m_params[1] = aspectRatio; m_params[2] = near; m_params[3] = far;
	}

	// Fills params (fovy, aspect, near, far) for PERSPECTIVE and PARALLEL
	public int getProjection(float[] params)
	{
		if (params != null && m_type != GENERIC) System.arraycopy(m_params, 0, params, 0, 4);
		return m_type;
	}

	// Fills the 4x4 projection matrix
	public int getProjection(Transform transform)
	{
		if (transform == null) return m_type;
		if (m_type == GENERIC)
		{
			transform.set(m_generic);
			return m_type;
		}
		float fovy = m_params[0], aspect = m_params[1], near = m_params[2], far = m_params[3];
		float[] m = new float[16];
		if (m_type == PERSPECTIVE)
		{
			float h = (float)Math.tan(Math.toRadians(fovy / 2));
			m[0] = 1 / (aspect * h); m[5] = 1 / h;
			m[10] = -(near + far) / (far - near); m[11] = -2 * near * far / (far - near);
			m[14] = -1;
		}
		else
		{
			m[0] = 2 / (aspect * fovy); m[5] = 2 / fovy;
			m[10] = -2 / (far - near); m[11] = -(near + far) / (far - near);
			m[15] = 1;
		}
		transform.set(m);
		return m_type;
	}
}
