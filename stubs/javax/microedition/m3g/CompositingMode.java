// Stand-in for the M3G (JSR-184) renderer: blending and depth settings, kept as set.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
	public static final int ALPHA = 64;

	private int m_blending;
	private float m_alphaThreshold;
	private boolean m_depthTest, m_depthWrite, m_alphaWrite;

	public void setBlending(int mode) { m_blending = mode; }
	public void setAlphaThreshold(float threshold) { m_alphaThreshold = threshold; }
	public void setDepthTestEnable(boolean enable) { m_depthTest = enable; }
	public void setDepthWriteEnable(boolean enable) { m_depthWrite = enable; }
	public void setAlphaWriteEnable(boolean enable) { m_alphaWrite = enable; }
}
