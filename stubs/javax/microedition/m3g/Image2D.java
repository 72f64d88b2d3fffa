// Stand-in for the M3G (JSR-184) renderer: a texture image; only its format and size are kept.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D
{
	public static final int RGBA = 100;

	private int m_format;
	private int m_width;
	private int m_height;

	// image is an lcdui Image
	public Image2D(int format, Object image)
	{
		m_format = format;
		m_width = ((Image)image).getWidth();
		m_height = ((Image)image).getHeight();
	}

	public int getWidth() { return m_width; }
	public int getHeight() { return m_height; }
}
