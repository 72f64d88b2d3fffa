// Stand-in for the M3G (JSR-184) renderer: a texture, its filtering, wrapping and blending kept as set.
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
	public static final int FILTER_BASE_LEVEL = 208;
	public static final int FILTER_LINEAR = 209;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_ADD = 224;
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_DECAL = 226;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	private Image2D m_image;
	private int m_levelFilter = FILTER_BASE_LEVEL;
	private int m_imageFilter = FILTER_NEAREST;
	private int m_wrapS = WRAP_REPEAT;
	private int m_wrapT = WRAP_REPEAT;
	private int m_blending = FUNC_MODULATE;
	private int m_blendColor;

	public Texture2D(Image2D image) { setImage(image); }

	public void setImage(Image2D image)
	{
		if (!isPowerOfTwo(image.getWidth()) || !isPowerOfTwo(image.getHeight())) throw new IllegalArgumentException("texture size not a power of two");
		m_image = image;
	}
	public Image2D getImage() { return m_image; }

	private static boolean isPowerOfTwo(int n) { return (n & (n - 1)) == 0; }

	public void setFiltering(int levelFilter, int imageFilter)
	{
		if (levelFilter < FILTER_BASE_LEVEL || levelFilter > FILTER_NEAREST
				|| imageFilter < FILTER_LINEAR || imageFilter > FILTER_NEAREST) throw new IllegalArgumentException();
		m_levelFilter = levelFilter;
		m_imageFilter = imageFilter;
	}
	public int getLevelFilter() { return m_levelFilter; }
	public int getImageFilter() { return m_imageFilter; }

	public void setWrapping(int wrapS, int wrapT)
	{
		if (wrapS < WRAP_CLAMP || wrapS > WRAP_REPEAT || wrapT < WRAP_CLAMP || wrapT > WRAP_REPEAT) throw new IllegalArgumentException();
		m_wrapS = wrapS;
		m_wrapT = wrapT;
	}
	public int getWrappingS() { return m_wrapS; }
	public int getWrappingT() { return m_wrapT; }

	public void setBlending(int func)
	{
		if (func < FUNC_ADD || func > FUNC_REPLACE) throw new IllegalArgumentException();
		m_blending = func;
	}
	public int getBlending() { return m_blending; }

	public void setBlendColor(int rgb) { m_blendColor = rgb & 0xFFFFFF; }
	public int getBlendColor() { return m_blendColor; }
}
