// Stand-in for the M3G (JSR-184) renderer: per-vertex data in 8- or 16-bit components, kept as set.
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
	private int m_vertexCount;
	private int m_componentCount;
	private int m_componentSize;
	private byte[] m_bytes;
	private short[] m_shorts;

	public VertexArray(int numVertices, int numComponents, int componentSize)
	{
		if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
				|| componentSize < 1 || componentSize > 2) throw new IllegalArgumentException();
		m_vertexCount = numVertices;
		m_componentCount = numComponents;
		m_componentSize = componentSize;
		if (componentSize == 1) m_bytes = new byte[numVertices * numComponents];
		else m_shorts = new short[numVertices * numComponents];
	}

	private void check(int firstVertex, int numVertices, int length, int size)
	{
		if (m_componentSize != size) throw new IllegalStateException();
		if (numVertices < 0 || length < numVertices * m_componentCount) throw new IllegalArgumentException();
		if (firstVertex < 0 || firstVertex + numVertices > m_vertexCount) throw new IndexOutOfBoundsException();
	}

	public void set(int firstVertex, int numVertices, short[] values)
	{
		check(firstVertex, numVertices, values.length, 2);
		System.arraycopy(values, 0, m_shorts, firstVertex * m_componentCount, numVertices * m_componentCount);
	}

	public void set(int firstVertex, int numVertices, byte[] values)
	{
		check(firstVertex, numVertices, values.length, 1);
		System.arraycopy(values, 0, m_bytes, firstVertex * m_componentCount, numVertices * m_componentCount);
	}

	public void get(int firstVertex, int numVertices, short[] values)
	{
		check(firstVertex, numVertices, values.length, 2);
		System.arraycopy(m_shorts, firstVertex * m_componentCount, values, 0, numVertices * m_componentCount);
	}

	public void get(int firstVertex, int numVertices, byte[] values)
	{
		check(firstVertex, numVertices, values.length, 1);
		System.arraycopy(m_bytes, firstVertex * m_componentCount, values, 0, numVertices * m_componentCount);
	}

	public int getVertexCount() { return m_vertexCount; }
	public int getComponentCount() { return m_componentCount; }
	public int getComponentType() { return m_componentSize; }
}
