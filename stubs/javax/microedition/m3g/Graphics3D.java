// Stand-in for the M3G (JSR-184) renderer: keeps the target and camera; renders nothing.
package javax.microedition.m3g;

public class Graphics3D
{
	private static Graphics3D m_instance;

	private Object m_target;
	private Camera m_camera;
	private Transform m_cameraTransform = new Transform();

	private Graphics3D() {}

	public static Graphics3D getInstance()
	{
		if (m_instance == null) m_instance = new Graphics3D();
		return m_instance;
	}

	public void bindTarget(Object target) { m_target = target; }
	public void releaseTarget() { m_target = null; }

	public void setCamera(Camera camera, Transform transform)
	{
		m_camera = camera;
		m_cameraTransform.set(transform);
	}

	public void clear(Background background) {}
	/**
	 * Draws nothing, unlike M3G, which renders the node into the bound target.
	 */
	public void render(Node node, Transform transform) {}
	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {}
}
