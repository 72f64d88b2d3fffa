// Stand-in for the M3G (JSR-184) renderer: a vertex buffer with its submesh, kept as set.
package javax.microedition.m3g;

public class Mesh extends Node
{
	private VertexBuffer m_vertices;
	private IndexBuffer m_submesh;
	private Appearance m_appearance;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
	{
		m_vertices = vertices;
		m_submesh = submesh;
		m_appearance = appearance;
	}
}
