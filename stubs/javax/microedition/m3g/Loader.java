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
		return new Object3D[] { new Image2D(Image2D.RGBA, Image.createImage(name)) };
	}
}
