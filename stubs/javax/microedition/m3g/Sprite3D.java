// Stand-in for the M3G (JSR-184) renderer: a billboard image with its crop rectangle, kept as set.
package javax.microedition.m3g;

public class Sprite3D extends Node
{
	private boolean m_scaled;
	private Image2D m_image;
	private Appearance m_appearance;
	private int m_cropX, m_cropY, m_cropWidth, m_cropHeight;

	// The crop starts as the whole image
	public Sprite3D(boolean scaled, Image2D image, Appearance appearance)
	{
		m_scaled = scaled;
		m_image = image;
		m_appearance = appearance;
		setCrop(0, 0, image.getWidth(), image.getHeight());
	}

	/**
	 * Any size is kept here, whereas M3G throws IllegalArgumentException when width or height
	 * exceeds its maximum crop size.
	 */
	public void setCrop(int cropX, int cropY, int width, int height)
	{
		m_cropX = cropX; m_cropY = cropY; m_cropWidth = width; m_cropHeight = height;
	}
}
