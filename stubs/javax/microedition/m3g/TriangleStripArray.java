// Stand-in for the M3G (JSR-184) renderer: triangle strips, explicit or from consecutive indices.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
	private int[] m_indices;
	private int[] m_stripLengths;

	public TriangleStripArray(int[] indices, int[] stripLengths)
	{
		int n = keepLengths(stripLengths);
		m_indices = new int[n];
		System.arraycopy(indices, 0, m_indices, 0, n);
	}

	public TriangleStripArray(int firstIndex, int[] stripLengths)
	{
		int n = keepLengths(stripLengths);
		m_indices = new int[n];
		for (int i = 0; i < n; i++) m_indices[i] = firstIndex + i;
	}

	// Returns the number of indices the strips use
	private int keepLengths(int[] stripLengths)
	{
		m_stripLengths = new int[stripLengths.length];
		System.arraycopy(stripLengths, 0, m_stripLengths, 0, stripLengths.length);
		int n = 0;
		for (int i = 0; i < stripLengths.length; i++) n += stripLengths[i];
		return n;
	}
}
