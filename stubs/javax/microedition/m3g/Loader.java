// Stand-in for the M3G (JSR-184) renderer: loads PNG images only, as one Image2D each.
package javax.microedition.m3g;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Loader
{
	private Loader() {}

	// The PNG is read through lcdui, so it is found in the MIDlet's jar
	public static Object3D[] load(String name) throws IOException
	{
		if (name == null) throw new NullPointerException();
		return toImage2D(Image.createImage(name));
	}

	public static Object3D[] load(byte[] data, int offset) throws IOException
	{
		if (data == null) throw new NullPointerException();
		try
		{
			return toImage2D(Image.createImage(data, offset, data.length - offset));
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("not a PNG image");
		}
	}

	private static Object3D[] toImage2D(Image image)
	{
		return new Object3D[] { new Image2D(Image2D.RGBA, image) };
	}
}
