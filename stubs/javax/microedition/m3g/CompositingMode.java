// Stand-in for the M3G (JSR-184) renderer: blending and depth settings, kept as set.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int MODULATE = 66;
	public static final int MODULATE_X2 = 67;
	public static final int REPLACE = 68;

	private int m_blending = REPLACE;
	private float m_alphaThreshold;
	private boolean m_depthTest = true, m_depthWrite = true, m_colorWrite = true, m_alphaWrite = true;
	private float m_depthOffsetFactor, m_depthOffsetUnits;

	public void setBlending(int mode)
	{
		if (mode < ALPHA || mode > REPLACE) throw new IllegalArgumentException();
		m_blending = mode;
	}
	public int getBlending() { return m_blending; }

	public void setAlphaThreshold(float threshold)
	{
		if (threshold < 0 || threshold > 1) throw new IllegalArgumentException();
		m_alphaThreshold = threshold;
	}
	public float getAlphaThreshold() { return m_alphaThreshold; }

	public void setDepthTestEnable(boolean enable) { m_depthTest = enable; }
	public boolean isDepthTestEnabled() { return m_depthTest; }

	public void setDepthWriteEnable(boolean enable) { m_depthWrite = enable; }
	public boolean isDepthWriteEnabled() { return m_depthWrite; }

	public void setColorWriteEnable(boolean enable) { m_colorWrite = enable; }
	public boolean isColorWriteEnabled() { return m_colorWrite; }

	public void setAlphaWriteEnable(boolean enable) { m_alphaWrite = enable; }
	public boolean isAlphaWriteEnabled() { return m_alphaWrite; }

	public void setDepthOffset(float factor, float units) { m_depthOffsetFactor = factor; m_depthOffsetUnits = units; }
	public float getDepthOffsetFactor() { return m_depthOffsetFactor; }
	public float getDepthOffsetUnits() { return m_depthOffsetUnits; }
}
