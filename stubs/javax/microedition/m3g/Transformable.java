// Stand-in for the M3G (JSR-184) renderer: translation, orientation, scale and a general matrix.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
	private float m_tx, m_ty, m_tz;
	private float m_sx = 1, m_sy = 1, m_sz = 1;
	private Transform m_orientation = new Transform();
	private Transform m_transform = new Transform();

	public void setTranslation(float tx, float ty, float tz) { m_tx = tx; m_ty = ty; m_tz = tz; }
	public void translate(float tx, float ty, float tz) { m_tx += tx; m_ty += ty; m_tz += tz; }

	public void getTranslation(float[] xyz)
	{
		xyz[0] = m_tx; xyz[1] = m_ty; xyz[2] = m_tz;
	}

	public void setOrientation(float angle, float ax, float ay, float az)
	{
		m_orientation.setIdentity();
		m_orientation.postRotate(angle, ax, ay, az);
	}

	public void postRotate(float angle, float ax, float ay, float az)
	{
		m_orientation.postRotate(angle, ax, ay, az);
	}

	public void preRotate(float angle, float ax, float ay, float az)
	{
		Transform r = new Transform();
		r.postRotate(angle, ax, ay, az);
		r.postMultiply(m_orientation);
		m_orientation.set(r);
	}

	public void setScale(float sx, float sy, float sz) { m_sx = sx; m_sy = sy; m_sz = sz; }
	public void scale(float sx, float sy, float sz) { m_sx *= sx; m_sy *= sy; m_sz *= sz; }

	public void getScale(float[] xyz)
	{
		xyz[0] = m_sx; xyz[1] = m_sy; xyz[2] = m_sz;
	}

	public void setTransform(Transform transform)
	{
		if (transform == null) m_transform.setIdentity();
		else m_transform.set(transform);
	}

	public void getTransform(Transform transform) { transform.set(m_transform); }

	// T * R * S * M, as the spec composes them
	public void getCompositeTransform(Transform transform)
	{
		transform.setIdentity();
		transform.postTranslate(m_tx, m_ty, m_tz);
		transform.postMultiply(m_orientation);
		transform.postScale(m_sx, m_sy, m_sz);
		transform.postMultiply(m_transform);
	}
}
