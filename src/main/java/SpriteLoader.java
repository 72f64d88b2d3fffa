/*
 * Caches Image2D objects loaded by the M3G Loader in two parallel vectors keyed by path, so each
 * path loads once until free empties both. A failed load prints a message, returns null and is not
 * cached.
 */
import java.util.Vector;

import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;

public class SpriteLoader 
{
	private static Vector Images = new Vector();
	private static Vector Paths = new Vector();

	public static Image2D LoadSprite(String path)
	{
		if(!Paths.contains(path) )
		{
			try 
			{
				Images.addElement((Image2D)Loader.load(path)[0]);
			} 
			catch (Exception e) 
			{
				System.out.println("Unable to load sprite: " + path);
				e.printStackTrace();
				return null;
			}
			Paths.addElement(path);
		}
		return (Image2D)Images.elementAt(Paths.indexOf(path));
	}

	public static void free()
	{
		Images.removeAllElements();
		Paths.removeAllElements();
		try
		{
			Thread.sleep(250);
		}
		catch (Exception e) {}
		System.gc();
	}
}
