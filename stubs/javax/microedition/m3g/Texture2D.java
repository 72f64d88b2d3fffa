// Stand-in for the M3G (JSR-184) renderer: a texture, its filtering and blending kept as set.
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_REPLACE = 228;

	private Image2D m_image;
	private int m_levelFilter;
	private int m_imageFilter;
	private int m_blending;

	public Texture2D(Image2D image) { m_image = image; }

	public void setFiltering(int levelFilter, int imageFilter)
	{
		m_levelFilter = levelFilter;
		m_imageFilter = imageFilter;
	}

	public void setBlending(int func) { m_blending = func; }
}
