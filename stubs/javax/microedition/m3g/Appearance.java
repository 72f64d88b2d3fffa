// Stand-in for the M3G (JSR-184) renderer: the render state bundle, kept as set.
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	private static final int MAX_TEXTURE_UNITS = 2;

	private Texture2D[] m_textures = new Texture2D[MAX_TEXTURE_UNITS];
	private CompositingMode m_compositingMode;
	private PolygonMode m_polygonMode;
	private int m_layer;

	public void setTexture(int index, Texture2D texture)
	{
		if (index < 0 || index >= MAX_TEXTURE_UNITS) throw new IndexOutOfBoundsException();
		m_textures[index] = texture;
	}

	public Texture2D getTexture(int index)
	{
		if (index < 0 || index >= MAX_TEXTURE_UNITS) throw new IndexOutOfBoundsException();
		return m_textures[index];
	}

	public void setCompositingMode(CompositingMode compositingMode) { m_compositingMode = compositingMode; }
	public CompositingMode getCompositingMode() { return m_compositingMode; }

	public void setPolygonMode(PolygonMode polygonMode) { m_polygonMode = polygonMode; }
	public PolygonMode getPolygonMode() { return m_polygonMode; }

	public void setLayer(int layer)
	{
		if (layer < -63 || layer > 63) throw new IndexOutOfBoundsException();
		m_layer = layer;
	}
	public int getLayer() { return m_layer; }
}
