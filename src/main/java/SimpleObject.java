/*
 * Holds one drawable scene object, built either from a mesh file through MeshLoader.loadVam or
 * from a texture image, and draws it with M3G. An image becomes either a camera-facing Sprite3D or
 * a flat textured quad. The image's sprites and quad buffers are cached in static vectors keyed by
 * texture path plus the depth flag, so objects with equal keys share them. Callers construct the
 * object, call one init overload, then set position and direction; each frame, update rebuilds the
 * transform from those fields and render draws with it.
 */
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class SimpleObject 
{
	/**
	 * True when the object draws as a Sprite3D; the direction, rotation and plane rotation setters
	 * then do nothing.
	 */
	private boolean billboard;
	private boolean model;
	
	private Sprite3D objectSprite;
	
	/**
	 * Quads share these with every other object of the same key, so changing one of them affects
	 * all those objects.
	 */
	protected VertexBuffer objectVertices;
	protected IndexBuffer objectIndices;
	protected Appearance objectAppearance;
	
	/**
	 * Parallel caches: vertices, indices and appearances line up with quadPaths by index, and
	 * sprites lines up with billboardPaths, so each pair must grow together.
	 */
	private static Vector vertices = new Vector();
	private static Vector indices = new Vector();
	private static Vector appearances = new Vector();
	private static Vector sprites = new Vector();
	private static Vector quadPaths = new Vector();
	private static Vector billboardPaths = new Vector();
	
	
	protected Transform objectTrans;
	
	public Vector3D vPosition;
	protected Vector3D vDirection;
	protected Vector3D vRotation;
	protected Vector3D vPlaneRotation;
	
	/**
	 * For sprites and quads these start as the image aspect with the longer side 1.0 and become
	 * the scale applied in update; for meshes they are the sizes reported by loadVam.
	 */
	protected float width;
	protected float height;
	protected float length;
	/**
	 * Index of the frame cropped out of a billboard's image strip; lastAnimFrame decides how many
	 * frames the strip is split into.
	 */
	public int animFrame;
	
	/**
	 * Pixel size of the loaded image, used when cropping frames.
	 */
	private int widthInt;
	private int heightInt;
	
	public int lastAnimFrame;
	
	/**
	 * Model path, or texture path for sprites and quads; only printed when update fails.
	 */
	private String name;
		
    /**
     * Shared by all billboards, differing only in whether depth testing is on; configured once by
     * the static init.
     */
    private static Appearance appNoDepth = new Appearance();
	private static Appearance appDepth = new Appearance();
	
	//Initiation.
	private static boolean intiated = false;
	
	public boolean reverseAnim = false;
	
	/**
	 * Both modes discard fragments with alpha below 0.5 and alpha-blend the rest, so transparent
	 * parts of an image leave what is behind visible.
	 */
	private static void init()
	{
		if(!intiated)
		{
			CompositingMode cm1 = new CompositingMode();
			cm1.setDepthTestEnable(true);
			cm1.setDepthWriteEnable(true);
			cm1.setAlphaWriteEnable(true);
			cm1.setAlphaThreshold(0.5f);		
			cm1.setBlending(CompositingMode.ALPHA);	
			appDepth.setCompositingMode(cm1);

			CompositingMode cm2 = new CompositingMode();
			cm2.setDepthTestEnable(false);
			cm2.setDepthWriteEnable(true);
			cm2.setAlphaWriteEnable(true);
			cm2.setAlphaThreshold(0.5f);		
			cm2.setBlending(CompositingMode.ALPHA);	
			appNoDepth.setCompositingMode(cm2);
			
			intiated = true;
		}
	}
		
	/**
	 * Runs the static init so the shared billboard appearances exist before any sprite is built.
	 */
	SimpleObject()
	{
		vPosition = new Vector3D();
		
		objectTrans = new Transform();
		
		init();
	}
	
	public void init(String tex, boolean billboard, boolean depth)
	{
		init(null, tex, billboard, depth, 1.0f);
	}

	/**
	 * The factors are multiplied by Track.mScale and applied after loading; a non-positive result
	 * leaves the loaded size.
	 */
	public void init(String tex, float scaleX, float scaleY, boolean billboard, boolean depth)
	{
		init(null, tex, billboard, depth, 1.0f);
		reScale(scaleX * Track.mScale, scaleY * Track.mScale);
	}

	public void init(String tex, Vector3D loc, Vector3D dir, boolean billboard, boolean depth)
	{
		init(null, tex, billboard, depth, 1.0f);
		setPosition(loc);
		setDirection(dir);
	}

	public void init(String tex, Vector3D loc, Vector3D dir, float scaleX, float scaleY, boolean billboard, boolean depth)
	{
		init(null, tex, billboard, depth, 1.0f);
		setPosition(loc);
		setDirection(dir);
		reScale(scaleX * Track.mScale, scaleY * Track.mScale);
	}

	public void init(String filepath, String tex, boolean billboard, boolean depth)
	{
		init(filepath, tex, billboard, depth, 1.0f);
	}
	
	public void init(String filepath, String tex, float scale, boolean billboard, boolean depth)
	{
		init(filepath, tex, billboard, depth, scale);
	}
	
	public void init(String filepath, String tex, Vector3D loc, Vector3D dir, boolean billboard, boolean depth)
	{
		init(filepath, tex, billboard, depth, 1.0f);
		setPosition(loc);
		setDirection(dir);
	}

	public void init(String filepath, String tex, Vector3D loc, Vector3D dir, float scale, boolean billboard, boolean depth)
	{
		init(filepath, tex, billboard, depth, scale);
		setPosition(loc);
		setDirection(dir);
	}
	
	
	/**
	 * A non-null filepath selects a mesh and texpath is passed along as its texture; with a null
	 * filepath texpath is the image, and scale is then unused.
	 */
	public void init(String filepath, String texpath, boolean billboard, boolean depth, float scale)
	{
		
		if (filepath != null) name = filepath;
		else name = texpath;
				
		if (filepath != null)
		{
			loadModel(filepath, texpath, scale);
		}
		else
		{
			loadSprite(texpath, billboard, depth);
		}
	}
	
	private void loadSprite(String filepath, boolean billboard, boolean depth)
	{
		this.billboard = billboard;
		this.model = false;

		Image2D img = null;

		try
		{
			img = SpriteLoader.LoadSprite(filepath);
			
			width = img.getWidth();
			widthInt = img.getWidth();
			
			height = img.getHeight();
			heightInt = img.getHeight();

			// Keeps the aspect ratio with the longer side as 1.0: a 64 by 32 image gives width 1.0
			// and height 0.5.
			if(width < height)
			{
				width /= height;
				height = 1.0f;
			}
			else if(width > height)
			{
				height /= width;
				width = 1.0f;
			}
			else
			{
				width = 1.0f;
				height = 1.0f;
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		
		// shared by the objects with the same texture and depth setting
		String key = filepath + depth;
		
		if (billboard)
		{
			if(!billboardPaths.contains(key)) 
			{
				billboardPaths.addElement(key);
				
				// A scaled sprite takes its size from the transform, which update scales by width
				// and height.
				if (depth) sprites.addElement(new Sprite3D(true, img, appDepth));
				else sprites.addElement(new Sprite3D(true, img, appNoDepth));
			}
			// The index of key in billboardPaths is also its index in sprites, since both vectors
			// grow together.
			objectSprite = (Sprite3D)(sprites.elementAt(billboardPaths.indexOf(key)));
		}
		else
		{
			// Only non-billboards use these vectors, because every setter that reads them skips
			// billboards.
			vDirection = new Vector3D();
			vRotation = new Vector3D();
			vPlaneRotation = new Vector3D();
			
			if(!quadPaths.contains(key)) 
			{
				quadPaths.addElement(key);

				short v[] = new short[12];			
				short t[] = new short[8];			
				// One triangle strip of four vertices, ordered bottom right, bottom left, top
				// right, top left, giving two triangles that cover the rectangle; t holds a
				// texture coordinate pair for each vertex in the same order.
				int ind[] = {4};
	
				
				//Classic Vertices             
				v[3] = (short)((-width) * 100);
				v[4] = (short)((-height) * 100);
				v[5] = 0;

				v[0] = (short)((width) * 100);
				v[1] = (short)((-height) * 100);
				v[2] = 0;

				v[6] = (short)(width * 100);
				v[7] = (short)(height * 100);
				v[8] = 0;
				
				v[9] = (short)((-width) * 100);
				v[10] = (short)(height * 100);
				v[11] = 0;

				 //Classic texture coordinates
				t[2] = (short)(1 << 8);
				t[3] = (short)(1 << 8);
				
				t[0] = 0;
				t[1] = (short)(1 << 8);

				t[4] = 0;
				t[5] = 0;
			
				t[6] = (short)(1 << 8);
				t[7] = 0;


				VertexArray va = new VertexArray(v.length / 3, 3, 2);
				va.set(0, v.length / 3, v);
				float bias[] = {256.0f / 65280, 256.0f / 65280, 256.0f / 65280};
				
				VertexBuffer vert = new VertexBuffer();
				// Each stored short is multiplied by 0.005 and offset by the bias, so 100 becomes
				// about 0.5 and a quad of width 1.0 runs from about -0.5 to 0.5.
				vert.setPositions(va, 0.005f, bias);
				
				VertexArray texArray = new VertexArray(t.length / 2, 2, 2);
				texArray.set(0, t.length / 2, t);
				// The scale maps the stored 256 to about 1.004 and 0 to 0.
				vert.setTexCoords(0, texArray, 256.0f / 65280, null);
	
				vertices.addElement(vert);			
							
				indices.addElement(new TriangleStripArray(0, ind));
				
				Texture2D texture = new Texture2D(img);
				// FUNC_REPLACE takes the fragment color straight from the texture.
				texture.setBlending(Texture2D.FUNC_REPLACE);
				
				Appearance app = new Appearance();
	
				app.setTexture(0, texture);
				
				PolygonMode pm = new PolygonMode();
				pm.setPerspectiveCorrectionEnable(true);
				// Culling is off so the quad stays visible from both sides as it rotates.
				pm.setCulling(PolygonMode.CULL_NONE);
				pm.setLocalCameraLightingEnable(false);	
				pm.setTwoSidedLightingEnable(false);
				pm.setShading(PolygonMode.SHADE_FLAT);
				
				//Compositing
				CompositingMode cm = new CompositingMode();
				// Unlike billboards, each quad key gets its own compositing mode, with depth
				// testing following the depth flag.
				cm.setDepthTestEnable(depth);
				cm.setDepthWriteEnable(true);
				cm.setAlphaWriteEnable(true);
				cm.setAlphaThreshold(0.5f);
				cm.setBlending(CompositingMode.ALPHA);	
				
				app.setPolygonMode(pm);
				app.setCompositingMode(cm);
	
				appearances.addElement(app);	
			}
			
			// The same index selects the appearance, vertices and indices because all three
			// vectors are filled in step with quadPaths.
			objectAppearance = (Appearance)appearances.elementAt(quadPaths.indexOf(key));
			objectVertices = (VertexBuffer)vertices.elementAt(quadPaths.indexOf(key));
			objectIndices = (IndexBuffer)indices.elementAt(quadPaths.indexOf(key));
		}
	}
	
	/**
	 * loadVam fills buffers with vertex buffer, index buffer and appearance in that order, and
	 * sizes with width, height and length; on failure these fields stay unset and only a message
	 * is printed.
	 */
	private void loadModel(String filepath, String texpath, float scale)
	{
		model = true;
		
		Object[] buffers = new Object[3];
		float[] sizes = new float[3];
		
		if (MeshLoader.loadVam(filepath, texpath, buffers, sizes, scale))
		{
			vDirection = new Vector3D();
			vRotation = new Vector3D();
			vPlaneRotation = new Vector3D();
			
			billboard = false;
			objectVertices = (VertexBuffer)buffers[0];
			objectIndices = (IndexBuffer)buffers[1];
			objectAppearance = (Appearance)buffers[2];
			
			width = sizes[0];
			height = sizes[1]; 
			length = sizes[2]; 
		}
		else 
		{
			System.out.println("There was an error in simple object.");
		}
	}
	
	public boolean isBillboard()
	{
		return billboard;
	}

	public boolean isModel()
	{
		return model;
	}

	public float getHeight()
	{
		return height;
	}

	public float getWidth()
	{
		return width;
	}

	public float getLength()
	{
		return length;
	}

	/**
	 * Returns the squared half width: a width of 4 gives 4.
	 */
	public float getCollisionQuaterDist()
	{
		return (width / 2) * (width / 2);
	}
	
	/**
	 * Squared fifth of the width: a width of 10 gives 4.
	 */
	public float getTreeCollisionQuaterDist()
	{
		return (width / 5) * (width / 5);
	}
	
	public void setSize(float sX, float sY)
	{
		width = sX;
		height = sY;
	}

	/**
	 * Multiplies the current size; if either factor is zero or negative, neither side changes.
	 */
	public void reScale(float sX, float sY)
	{
		if ((sX > 0) && (sY > 0))
		{
			width   = width  * sX;
			height = height * sY;			
		}
	}
	
	/**
	 * Stores h plus half the height as y; update adds another half height when translating.
	 */
	public void setGroundLevel(float h)
	{
		vPosition.sety(height / 2 + h);
	}
	
	public void setPosition(Vector3D loc)
	{
		vPosition.set(loc);
	}
	
	/**
	 * Stores the normalized direction and, per axis, the angle in degrees between it and that
	 * axis: direction (0, 0, 1) gives rotation (90, 90, 0).
	 */
	public void setDirection(Vector3D dir)
	{
		if (!billboard) 
		{
			vDirection.set(dir);
			vDirection.normalize();

			vRotation.setx((float)mMath.toDegrees(mMath.acos(vDirection.getx())));
			vRotation.sety((float)mMath.toDegrees(mMath.acos(vDirection.gety())));
			vRotation.setz((float)mMath.toDegrees(mMath.acos(vDirection.getz())));
		}
	}

	/**
	 * Inverse of setDirection: each direction component is the cosine of the matching angle, so
	 * (90, 90, 0) yields about (0, 0, 1).
	 */
	public void setRotation(Vector3D rot)
	{
		if (!billboard) 
		{
			vRotation.set(rot);

			vDirection.setx((float)mMath.cos(mMath.toRadians(vRotation.getx())));
			vDirection.sety((float)mMath.cos(mMath.toRadians(vRotation.gety())));
			vDirection.setz((float)mMath.cos(mMath.toRadians(vRotation.getz())));
		}
	}

	public void setPlaneRotation(Vector3D rot)
	{
		if (!billboard)
		{
			vPlaneRotation.set(rot);
		}
	}

	/**
	 * Returns the stored vector itself, so changing it changes this object's plane rotation.
	 */
	public Vector3D getPlaneRotation()
	{
		return vPlaneRotation;
	}
	
	public Vector3D getPosition()
	{
		return new Vector3D(vPosition);
	}

	public Vector3D getDirection()
	{
		return new Vector3D(vDirection);
	}

	/**
	 * Must run after any change of position, rotation or size and before render, which only reads
	 * objectTrans. Rotations are plane X, Z, Y, then own X, Y, Z; since M3G post-multiplies, the
	 * last one listed acts first on the geometry.
	 */
	public void update() 
	{
		try
		{			
			objectTrans.setIdentity();
			
			objectTrans.postTranslate(vPosition.getx(), vPosition.gety() + height / 2, vPosition.getz());
			
			if (!billboard)
			{
				objectTrans.postRotate(vPlaneRotation.getx(), 1.0f, 0.0f, 0.0f);
				objectTrans.postRotate(vPlaneRotation.getz(), 0.0f, 0.0f, 1.0f);
				objectTrans.postRotate(vPlaneRotation.gety(), 0.0f, 1.0f, 0.0f);
	
				objectTrans.postRotate(vRotation.getx(), 1.0f, 0.0f, 0.0f);
				objectTrans.postRotate(vRotation.gety(), 0.0f, 1.0f, 0.0f);
				objectTrans.postRotate(vRotation.getz(), 0.0f, 0.0f, 1.0f);
			}
					
			// Only sprites and quads are scaled by width and height here; meshes keep the size
			// they were loaded with.
			if (!model) objectTrans.postScale(width, height, 1.0f);
		}
		catch (Exception e)
		{
			System.out.println("All's hell broken loose!");
			System.out.println("The evil one: " + name);
			System.out.println("height: " + height);
			System.out.println("width: " + width);
			System.out.println("position: " + vPosition);
			System.out.println("plane: " + vPlaneRotation);
			System.out.println("rotation: " + vRotation);
			e.printStackTrace();
		}
	}
	
	public void render(Graphics3D g3d)
	{
		if (billboard) 
		{
			// Crop the current animation frame out of the sprite strip
			if (lastAnimFrame == 8)
			{
				// lastAnimFrame is the last frame index, so the strip is split into one more part
				// than its value: with 8 and a 288-pixel image, frame 2 crops 32 pixels starting
				// at x 64.
				objectSprite.setCrop((widthInt / 9) * (animFrame), 0, widthInt / 9, heightInt);
			}
			else if (lastAnimFrame == 4)
			{
				objectSprite.setCrop((widthInt / 5) * (animFrame), 0, widthInt / 5, heightInt);
			}
			else if (lastAnimFrame == 3)
			{
				objectSprite.setCrop((widthInt / 4) * (animFrame), 0, widthInt / 4, heightInt);
			}
			else
			{
				// Any other lastAnimFrame value draws the whole image.
				objectSprite.setCrop(0, 0, widthInt, heightInt);
			}
			g3d.render(objectSprite, objectTrans);
		}
		else g3d.render(objectVertices, objectIndices, objectAppearance, objectTrans);
	}
	
	/**
	 * Objects built earlier keep their references; the next loadSprite for any key builds fresh
	 * entries.
	 */
	public static void clear()
	{
		vertices.removeAllElements();
		indices.removeAllElements();
		appearances.removeAllElements();
		sprites.removeAllElements();
		quadPaths.removeAllElements();
		billboardPaths.removeAllElements();
		try
		{
			Thread.sleep(250);
		}
		catch (Exception e) {}
		System.gc();
	}
}
