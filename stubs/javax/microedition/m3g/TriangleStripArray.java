// Stand-in for the M3G (JSR-184) renderer: triangle strips, explicit or from consecutive indices.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
	private int[] m_indices;
	private int[] m_stripLengths;

	public TriangleStripArray(int[] indices, int[] stripLengths)
	{
		int n = check(stripLengths);
		if (indices.length < n) throw new IllegalArgumentException();
		m_indices = new int[n];
		System.arraycopy(indices, 0, m_indices, 0, n);
	}

	public TriangleStripArray(int firstIndex, int[] stripLengths)
	{
		int n = check(stripLengths);
		if (firstIndex < 0 || firstIndex + n > 65536) throw new IllegalArgumentException();
		m_indices = new int[n];
		for (int i = 0; i < n; i++) m_indices[i] = firstIndex + i;
	}

	private int check(int[] stripLengths)
	{
		if (stripLengths.length == 0) throw new IllegalArgumentException();
		int n = 0;
		for (int i = 0; i < stripLengths.length; i++)
		{
			if (stripLengths[i] < 3) throw new IllegalArgumentException();
			n += stripLengths[i];
		}
		m_stripLengths = new int[stripLengths.length];
		System.arraycopy(stripLengths, 0, m_stripLengths, 0, stripLengths.length);
		return n;
	}

	// Number of indices when the strips are split into separate triangles
	public int getIndexCount()
	{
		int n = 0;
		for (int i = 0; i < m_stripLengths.length; i++) n += (m_stripLengths[i] - 2) * 3;
		return n;
	}

	public void getIndices(int[] indices)
	{
		if (indices.length < getIndexCount()) throw new IllegalArgumentException();
		int k = 0, s = 0;
		for (int i = 0; i < m_stripLengths.length; i++)
		{
			for (int j = 0; j < m_stripLengths[i] - 2; j++)
			{
				// every other triangle is flipped to keep the winding
				indices[k++] = m_indices[s + j + (j & 1)];
				indices[k++] = m_indices[s + j + 1 - (j & 1)];
				indices[k++] = m_indices[s + j + 2];
			}
			s += m_stripLengths[i];
		}
	}
}
