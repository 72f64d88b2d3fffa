// Stand-in for the M3G (JSR-184) renderer: culling, shading and winding, kept as set.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
	public static final int CULL_BACK = 160;
	public static final int CULL_FRONT = 161;
	public static final int CULL_NONE = 162;
	public static final int SHADE_FLAT = 164;
	public static final int SHADE_SMOOTH = 165;
	public static final int WINDING_CCW = 168;
	public static final int WINDING_CW = 169;

	private int m_culling = CULL_BACK;
	private int m_shading = SHADE_SMOOTH;
	private int m_winding = WINDING_CCW;
	private boolean m_twoSidedLighting, m_localCameraLighting, m_perspectiveCorrection;

	public void setCulling(int mode)
	{
		if (mode < CULL_BACK || mode > CULL_NONE) throw new IllegalArgumentException();
		m_culling = mode;
	}
	public int getCulling() { return m_culling; }

	public void setShading(int mode)
	{
		if (mode != SHADE_FLAT && mode != SHADE_SMOOTH) throw new IllegalArgumentException();
		m_shading = mode;
	}
	public int getShading() { return m_shading; }

	public void setWinding(int mode)
	{
		if (mode != WINDING_CCW && mode != WINDING_CW) throw new IllegalArgumentException();
		m_winding = mode;
	}
	public int getWinding() { return m_winding; }

	public void setTwoSidedLightingEnable(boolean enable) { m_twoSidedLighting = enable; }
	public boolean isTwoSidedLightingEnabled() { return m_twoSidedLighting; }

	public void setLocalCameraLightingEnable(boolean enable) { m_localCameraLighting = enable; }
	public boolean isLocalCameraLightingEnabled() { return m_localCameraLighting; }

	public void setPerspectiveCorrectionEnable(boolean enable) { m_perspectiveCorrection = enable; }
	public boolean isPerspectiveCorrectionEnabled() { return m_perspectiveCorrection; }
}
