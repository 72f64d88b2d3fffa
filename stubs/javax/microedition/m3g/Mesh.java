// Stand-in for the M3G (JSR-184) renderer: a vertex buffer with its submeshes, kept as set.
package javax.microedition.m3g;

public class Mesh extends Node
{
	private VertexBuffer m_vertices;
	private IndexBuffer[] m_submeshes;
	private Appearance[] m_appearances;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
	{
		this(vertices, new IndexBuffer[] { submesh }, new Appearance[] { appearance });
	}

	public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances)
	{
		if (vertices == null) throw new NullPointerException();
		if (submeshes.length == 0 || (appearances != null && appearances.length < submeshes.length)) throw new IllegalArgumentException();
		for (int i = 0; i < submeshes.length; i++) if (submeshes[i] == null) throw new NullPointerException();
		m_vertices = vertices;
		m_submeshes = submeshes;
		m_appearances = new Appearance[submeshes.length];
		if (appearances != null) System.arraycopy(appearances, 0, m_appearances, 0, submeshes.length);
	}

	public VertexBuffer getVertexBuffer() { return m_vertices; }
	public int getSubmeshCount() { return m_submeshes.length; }
	public IndexBuffer getIndexBuffer(int index) { return m_submeshes[index]; }
	public Appearance getAppearance(int index) { return m_appearances[index]; }
	public void setAppearance(int index, Appearance appearance) { m_appearances[index] = appearance; }
}
