// Stand-in for the M3G (JSR-184) renderer: the vertex arrays of a mesh with their scale and bias, kept as set.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
	private static final int MAX_TEXTURE_UNITS = 2;

	private VertexArray m_positions;
	private float[] m_positionScaleBias = new float[4];
	private VertexArray[] m_texCoords = new VertexArray[MAX_TEXTURE_UNITS];
	private float[][] m_texScaleBias = new float[MAX_TEXTURE_UNITS][4];

	// to = scale, then the bias (missing components 0)
	private static void keepScaleBias(float[] to, float scale, float[] bias)
	{
		to[0] = scale;
		for (int i = 1; i < 4; i++) to[i] = (bias != null && i <= bias.length) ? bias[i - 1] : 0;
	}

	public void setPositions(VertexArray positions, float scale, float[] bias)
	{
		m_positions = positions;
		keepScaleBias(m_positionScaleBias, scale, bias);
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
	{
		m_texCoords[index] = texCoords;
		keepScaleBias(m_texScaleBias[index], scale, bias);
	}
}
