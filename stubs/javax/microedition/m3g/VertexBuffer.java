// Stand-in for the M3G (JSR-184) renderer: the vertex arrays of a mesh with their scale and bias, kept as set.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
	private static final int MAX_TEXTURE_UNITS = 2;

	private VertexArray m_positions;
	private float[] m_positionScaleBias = new float[4];
	private VertexArray[] m_texCoords = new VertexArray[MAX_TEXTURE_UNITS];
	private float[][] m_texScaleBias = new float[MAX_TEXTURE_UNITS][4];
	private VertexArray m_normals;
	private VertexArray m_colors;
	private int m_defaultColor = 0xFFFFFFFF;

	private static void keepScaleBias(float[] to, float scale, float[] bias)
	{
		to[0] = scale;
		for (int i = 1; i < 4; i++) to[i] = (bias != null && i <= bias.length) ? bias[i - 1] : 0;
	}

	private static VertexArray giveScaleBias(VertexArray array, float[] from, float[] scaleBias, int n)
	{
		if (scaleBias != null && array != null) System.arraycopy(from, 0, scaleBias, 0, n + 1);
		return array;
	}

	public void setPositions(VertexArray positions, float scale, float[] bias)
	{
		if (positions != null && positions.getComponentCount() != 3) throw new IllegalArgumentException();
		m_positions = positions;
		keepScaleBias(m_positionScaleBias, scale, bias);
	}

	public VertexArray getPositions(float[] scaleBias)
	{
		return giveScaleBias(m_positions, m_positionScaleBias, scaleBias, 3);
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
	{
		if (index < 0 || index >= MAX_TEXTURE_UNITS) throw new IndexOutOfBoundsException();
		if (texCoords != null && texCoords.getComponentCount() == 4) throw new IllegalArgumentException();
		m_texCoords[index] = texCoords;
		keepScaleBias(m_texScaleBias[index], scale, bias);
	}

	public VertexArray getTexCoords(int index, float[] scaleBias)
	{
		if (index < 0 || index >= MAX_TEXTURE_UNITS) throw new IndexOutOfBoundsException();
		VertexArray a = m_texCoords[index];
		return giveScaleBias(a, m_texScaleBias[index], scaleBias, a == null ? 0 : a.getComponentCount());
	}

	public void setNormals(VertexArray normals)
	{
		if (normals != null && normals.getComponentCount() != 3) throw new IllegalArgumentException();
		m_normals = normals;
	}
	public VertexArray getNormals() { return m_normals; }

	public void setColors(VertexArray colors)
	{
		if (colors != null && (colors.getComponentType() != 1 || colors.getComponentCount() < 3)) throw new IllegalArgumentException();
		m_colors = colors;
	}
	public VertexArray getColors() { return m_colors; }

	public void setDefaultColor(int argb) { m_defaultColor = argb; }
	public int getDefaultColor() { return m_defaultColor; }

	public int getVertexCount()
	{
		return m_positions != null ? m_positions.getVertexCount() : 0;
	}
}
