// Stand-in for the M3G (JSR-184) renderer: translation, orientation and a general matrix, kept as set.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
	private float m_tx, m_ty, m_tz;
	private Transform m_orientation = new Transform();
	private Transform m_transform = new Transform();

	public void setTranslation(float tx, float ty, float tz) { m_tx = tx; m_ty = ty; m_tz = tz; }

	public void setOrientation(float angle, float ax, float ay, float az)
	{
		m_orientation.setIdentity();
		m_orientation.postRotate(angle, ax, ay, az);
	}

	public void setTransform(Transform transform) { m_transform.set(transform); }
}
