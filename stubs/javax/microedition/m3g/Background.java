// Stand-in for the M3G (JSR-184) renderer: clear colour and clear flag, kept as set.
package javax.microedition.m3g;

public class Background extends Object3D
{
	private int m_color;
	private boolean m_colorClear;

	public void setColor(int argb) { m_color = argb; }
	public void setColorClearEnable(boolean enable) { m_colorClear = enable; }
}
