// Stand-in for the M3G (JSR-184) renderer: culling, shading and lighting flags, kept as set.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
	public static final int CULL_NONE = 162;
	public static final int SHADE_FLAT = 164;

	private int m_culling;
	private int m_shading;
	private boolean m_twoSidedLighting, m_localCameraLighting, m_perspectiveCorrection;

	/**
	 * Stores any value, unlike M3G, which throws IllegalArgumentException for an unknown culling
	 * mode.
	 */
	public void setCulling(int mode) { m_culling = mode; }
	public void setShading(int mode) { m_shading = mode; }
	public void setTwoSidedLightingEnable(boolean enable) { m_twoSidedLighting = enable; }
	public void setLocalCameraLightingEnable(boolean enable) { m_localCameraLighting = enable; }
	public void setPerspectiveCorrectionEnable(boolean enable) { m_perspectiveCorrection = enable; }
}
