// Stand-in for the M3G (JSR-184) renderer: a billboard image with its crop rectangle, kept as set.
package javax.microedition.m3g;

public class Sprite3D extends Node
{
	private boolean m_scaled;
	private Image2D m_image;
	private Appearance m_appearance;
	private int m_cropX, m_cropY, m_cropWidth, m_cropHeight;

	public Sprite3D(boolean scaled, Image2D image, Appearance appearance)
	{
		m_scaled = scaled;
		setImage(image);
		m_appearance = appearance;
	}

	public boolean isScaled() { return m_scaled; }

	public void setAppearance(Appearance appearance) { m_appearance = appearance; }
	public Appearance getAppearance() { return m_appearance; }

	// A new image resets the crop to the whole image
	public void setImage(Image2D image)
	{
		if (image == null) throw new NullPointerException();
		m_image = image;
		setCrop(0, 0, Math.min(image.getWidth(), 1024), Math.min(image.getHeight(), 1024));
	}
	public Image2D getImage() { return m_image; }

	public void setCrop(int cropX, int cropY, int width, int height)
	{
		if (width < -1024 || width > 1024 || height < -1024 || height > 1024) throw new IllegalArgumentException();
		m_cropX = cropX; m_cropY = cropY; m_cropWidth = width; m_cropHeight = height;
	}
	public int getCropX() { return m_cropX; }
	public int getCropY() { return m_cropY; }
	public int getCropWidth() { return m_cropWidth; }
	public int getCropHeight() { return m_cropHeight; }
}
