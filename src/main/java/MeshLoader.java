import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/* Loads the .vam meshes.
 *
 * A .vam file is binary, big-endian (as DataInputStream reads it):
 *   short n                      number of vertices
 *   n times: short x, y, z, s, t position, then texture coordinate (0..255 = 0..1)
 *   short m                      number of triangle strips
 *   m times: short length        the strips run over the vertices in file order
 */
public class MeshLoader {

	// buffers get {VertexBuffer, IndexBuffer, Appearance}, sizes the extents in x, y, z; positions are multiplied by scale
	public static boolean loadVam(String filepath, String texpath, Object[] buffers, float[] sizes, float scale) {
		try {
			InputStream is = MeshLoader.class.getResourceAsStream(filepath);
			if (is == null) {
				System.out.println("Unable to load mesh: " + filepath);
				return false;
			}
			DataInputStream in = new DataInputStream(is);

			int n = in.readShort();
			short[] pos = new short[n * 3];
			short[] tex = new short[n * 2];
			int[] min = {Short.MAX_VALUE, Short.MAX_VALUE, Short.MAX_VALUE};
			int[] max = {Short.MIN_VALUE, Short.MIN_VALUE, Short.MIN_VALUE};
			for (int i = 0; i < n; i++) {
				for (int c = 0; c < 3; c++) {
					short v = in.readShort();
					pos[i * 3 + c] = v;
					if (v < min[c]) min[c] = v;
					if (v > max[c]) max[c] = v;
				}
				tex[i * 2] = in.readShort();
				tex[i * 2 + 1] = in.readShort();
			}
			int[] strips = new int[in.readShort()];
			for (int i = 0; i < strips.length; i++) strips[i] = in.readShort();
			in.close();

			VertexArray vaPositions = new VertexArray(n, 3, 2);
			vaPositions.set(0, n, pos);
			VertexArray vaCoordinates = new VertexArray(n, 2, 2);
			vaCoordinates.set(0, n, tex);
			VertexBuffer vb = new VertexBuffer();
			vb.setPositions(vaPositions, scale, null);
			vb.setTexCoords(0, vaCoordinates, 1.0f / 255.0f, null);

			buffers[0] = vb;
			buffers[1] = new TriangleStripArray(0, strips);
			buffers[2] = createAppearance(texpath);

			for (int c = 0; c < 3; c++) sizes[c] = (max[c] - min[c]) * scale;
			return true;
		} catch (Exception e) {
			System.out.println("Unable to load mesh: " + filepath);
			e.printStackTrace();
			return false;
		}
	}

	// Textured two-sided appearance; without a texture (null path or missing file) the mesh is drawn untextured
	public static Appearance createAppearance(String texpath) {
		Appearance ap = new Appearance();
		PolygonMode pm = new PolygonMode();
		pm.setCulling(PolygonMode.CULL_NONE);
		pm.setShading(PolygonMode.SHADE_FLAT);
		pm.setPerspectiveCorrectionEnable(true);
		ap.setPolygonMode(pm);

		CompositingMode cm = new CompositingMode();
		cm.setDepthTestEnable(true);
		cm.setDepthWriteEnable(true);
		cm.setAlphaThreshold(0.5f);
		ap.setCompositingMode(cm);

		if (texpath != null) {
			Image2D img = SpriteLoader.LoadSprite(texpath);
			if (img != null) {
				Texture2D texture = new Texture2D(img);
				texture.setBlending(Texture2D.FUNC_REPLACE);
				texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
				ap.setTexture(0, texture);
			}
		}
		return ap;
	}
}
