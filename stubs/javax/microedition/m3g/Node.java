// Stand-in for the M3G (JSR-184) renderer: scene graph node.
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
	private boolean m_rendering = true;
	private boolean m_picking = true;
	private float m_alphaFactor = 1.0f;
	private int m_scope = -1;

	public void setRenderingEnable(boolean enable) { m_rendering = enable; }
	public boolean isRenderingEnabled() { return m_rendering; }

	public void setPickingEnable(boolean enable) { m_picking = enable; }
	public boolean isPickingEnabled() { return m_picking; }

	public void setAlphaFactor(float alphaFactor)
	{
		if (alphaFactor < 0 || alphaFactor > 1) throw new IllegalArgumentException();
		m_alphaFactor = alphaFactor;
	}
	public float getAlphaFactor() { return m_alphaFactor; }

	public void setScope(int scope) { m_scope = scope; }
	public int getScope() { return m_scope; }

	public Node getParent() { return null; }
}
