// Stand-in for the M3G (JSR-184) renderer: a camera whose perspective parameters are kept as set.
package javax.microedition.m3g;

public class Camera extends Node
{
	private float m_fovy, m_aspectRatio, m_near, m_far;

	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
		m_fovy = fovy; m_aspectRatio = aspectRatio; m_near = near; m_far = far;
	}
}
