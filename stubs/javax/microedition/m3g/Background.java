// Stand-in for the M3G (JSR-184) renderer: clear colour and background image, kept as set.
package javax.microedition.m3g;

public class Background extends Object3D
{
	public static final int BORDER = 32;
	public static final int REPEAT = 33;

	private int m_color;
	private boolean m_colorClear = true;
	private boolean m_depthClear = true;
	private Image2D m_image;
	private int m_modeX = BORDER, m_modeY = BORDER;
	private int m_cropX, m_cropY, m_cropWidth, m_cropHeight;

	public void setColor(int argb) { m_color = argb; }
	public int getColor() { return m_color; }

	public void setColorClearEnable(boolean enable) { m_colorClear = enable; }
	public boolean isColorClearEnabled() { return m_colorClear; }

	public void setDepthClearEnable(boolean enable) { m_depthClear = enable; }
	public boolean isDepthClearEnabled() { return m_depthClear; }

	public void setImage(Image2D image)
	{
		m_image = image;
		if (image != null) setCrop(0, 0, image.getWidth(), image.getHeight());
	}
	public Image2D getImage() { return m_image; }

	public void setImageMode(int modeX, int modeY)
	{
		if (modeX < BORDER || modeX > REPEAT || modeY < BORDER || modeY > REPEAT) throw new IllegalArgumentException();
		m_modeX = modeX;
		m_modeY = modeY;
	}
	public int getImageModeX() { return m_modeX; }
	public int getImageModeY() { return m_modeY; }

	public void setCrop(int cropX, int cropY, int width, int height)
	{
		if (width < 0 || height < 0) throw new IllegalArgumentException();
		m_cropX = cropX; m_cropY = cropY; m_cropWidth = width; m_cropHeight = height;
	}
	public int getCropX() { return m_cropX; }
	public int getCropY() { return m_cropY; }
	public int getCropWidth() { return m_cropWidth; }
	public int getCropHeight() { return m_cropHeight; }
}
