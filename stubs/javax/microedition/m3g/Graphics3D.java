// Stand-in for the M3G (JSR-184) renderer: keeps the target, viewport, camera and lights; renders nothing.
package javax.microedition.m3g;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
	public static final int ANTIALIAS = 2;
	public static final int DITHER = 4;
	public static final int TRUE_COLOR = 8;
	public static final int OVERWRITE = 16;

	private static Graphics3D m_instance;

	private Object m_target;
	private boolean m_depthBuffer;
	private int m_hints;
	private int m_vpX, m_vpY, m_vpWidth, m_vpHeight;
	private float m_depthNear = 0, m_depthFar = 1;
	private Camera m_camera;
	private Transform m_cameraTransform = new Transform();
	private Vector m_lights = new Vector();
	private Vector m_lightTransforms = new Vector();

	private Graphics3D() {}

	public static Graphics3D getInstance()
	{
		if (m_instance == null) m_instance = new Graphics3D();
		return m_instance;
	}

	public void bindTarget(Object target) { bindTarget(target, true, 0); }

	// The target is an lcdui Graphics or an Image2D; the viewport becomes the Graphics clip
	public void bindTarget(Object target, boolean depthBuffer, int hints)
	{
		if (target == null) throw new NullPointerException();
		if (m_target != null) throw new IllegalStateException("target already bound");
		if (target instanceof Graphics)
		{
			Graphics g = (Graphics)target;
			setViewport(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		}
		else if (target instanceof Image2D)
		{
			setViewport(0, 0, ((Image2D)target).getWidth(), ((Image2D)target).getHeight());
		}
		else throw new IllegalArgumentException();
		m_target = target;
		m_depthBuffer = depthBuffer;
		m_hints = hints;
	}

	public void releaseTarget() { m_target = null; }

	public Object getTarget() { return m_target; }
	public boolean isDepthBufferEnabled() { return m_depthBuffer; }
	public int getHints() { return m_hints; }

	public void setViewport(int x, int y, int width, int height)
	{
		if (width <= 0 || height <= 0) throw new IllegalArgumentException();
		m_vpX = x; m_vpY = y; m_vpWidth = width; m_vpHeight = height;
	}
	public int getViewportX() { return m_vpX; }
	public int getViewportY() { return m_vpY; }
	public int getViewportWidth() { return m_vpWidth; }
	public int getViewportHeight() { return m_vpHeight; }

	public void setDepthRange(float near, float far)
	{
		if (near < 0 || near > 1 || far < 0 || far > 1) throw new IllegalArgumentException();
		m_depthNear = near;
		m_depthFar = far;
	}
	public float getDepthRangeNear() { return m_depthNear; }
	public float getDepthRangeFar() { return m_depthFar; }

	public void setCamera(Camera camera, Transform transform)
	{
		m_camera = camera;
		if (transform == null) m_cameraTransform.setIdentity();
		else m_cameraTransform.set(transform);
	}

	public Camera getCamera(Transform transform)
	{
		if (transform != null) transform.set(m_cameraTransform);
		return m_camera;
	}

	public int addLight(Light light, Transform transform)
	{
		if (light == null) throw new NullPointerException();
		m_lights.addElement(light);
		m_lightTransforms.addElement(transform == null ? new Transform() : new Transform(transform));
		return m_lights.size() - 1;
	}

	public void resetLights()
	{
		m_lights.removeAllElements();
		m_lightTransforms.removeAllElements();
	}

	public int getLightCount() { return m_lights.size(); }

	public Light getLight(int index, Transform transform)
	{
		if (transform != null) transform.set((Transform)m_lightTransforms.elementAt(index));
		return (Light)m_lights.elementAt(index);
	}

	private void checkBound()
	{
		if (m_target == null) throw new IllegalStateException("no target bound");
	}

	public void clear(Background background) { checkBound(); }

	public void render(Node node, Transform transform)
	{
		if (node == null) throw new NullPointerException();
		checkBound();
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
	{
		render(vertices, triangles, appearance, transform, -1);
	}

	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int scope)
	{
		if (vertices == null || triangles == null || appearance == null) throw new NullPointerException();
		checkBound();
	}
}
