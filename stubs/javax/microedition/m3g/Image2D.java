// Stand-in for the M3G (JSR-184) renderer: a texture image; only its format and size are kept.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D
{
	public static final int ALPHA = 96;
	public static final int LUMINANCE = 97;
	public static final int LUMINANCE_ALPHA = 98;
	public static final int RGB = 99;
	public static final int RGBA = 100;

	private int m_format;
	private int m_width;
	private int m_height;
	private boolean m_mutable;

	// image is an lcdui Image
	public Image2D(int format, Object image)
	{
		this(format, ((Image)image).getWidth(), ((Image)image).getHeight());
		m_mutable = false;
	}

	public Image2D(int format, int width, int height, byte[] image)
	{
		this(format, width, height);
		m_mutable = false;
	}

	public Image2D(int format, int width, int height, byte[] image, byte[] palette)
	{
		this(format, width, height);
		m_mutable = false;
	}

	public Image2D(int format, int width, int height)
	{
		if (format < ALPHA || format > RGBA || width <= 0 || height <= 0) throw new IllegalArgumentException();
		m_format = format;
		m_width = width;
		m_height = height;
		m_mutable = true;
	}

	public void set(int x, int y, int width, int height, byte[] image)
	{
		if (!m_mutable) throw new IllegalStateException();
	}

	public int getFormat() { return m_format; }
	public int getWidth() { return m_width; }
	public int getHeight() { return m_height; }
	public boolean isMutable() { return m_mutable; }
}
