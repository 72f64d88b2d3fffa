// Stand-in for the M3G (JSR-184) renderer: the render state bundle, kept as set.
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	private static final int MAX_TEXTURE_UNITS = 2;

	private Texture2D[] m_textures = new Texture2D[MAX_TEXTURE_UNITS];
	private CompositingMode m_compositingMode;
	private PolygonMode m_polygonMode;

	public void setTexture(int index, Texture2D texture) { m_textures[index] = texture; }
	public void setCompositingMode(CompositingMode compositingMode) { m_compositingMode = compositingMode; }
	public void setPolygonMode(PolygonMode polygonMode) { m_polygonMode = polygonMode; }
}
