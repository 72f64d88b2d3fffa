// Stand-in for the M3G (JSR-184) renderer: a light whose mode, colour and intensity are kept as set.
package javax.microedition.m3g;

public class Light extends Node
{
	public static final int AMBIENT = 128;
	public static final int DIRECTIONAL = 129;
	public static final int OMNI = 130;
	public static final int SPOT = 131;

	private int m_mode = DIRECTIONAL;
	private int m_color = 0xFFFFFF;
	private float m_intensity = 1.0f;

	public void setMode(int mode)
	{
		if (mode < AMBIENT || mode > SPOT) throw new IllegalArgumentException();
		m_mode = mode;
	}
	public int getMode() { return m_mode; }

	public void setColor(int rgb) { m_color = rgb & 0xFFFFFF; }
	public int getColor() { return m_color; }

	public void setIntensity(float intensity) { m_intensity = intensity; }
	public float getIntensity() { return m_intensity; }
}
