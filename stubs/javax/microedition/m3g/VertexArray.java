// Stand-in for the M3G (JSR-184) renderer: per-vertex data, kept as set.
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
	private int m_componentCount;
	private short[] m_values;

	public VertexArray(int numVertices, int numComponents, int componentSize)
	{
		m_componentCount = numComponents;
		m_values = new short[numVertices * numComponents];
	}

	public void set(int firstVertex, int numVertices, short[] values)
	{
		System.arraycopy(values, 0, m_values, firstVertex * m_componentCount, numVertices * m_componentCount);
	}
}
