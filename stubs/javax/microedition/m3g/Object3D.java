// Stand-in for the M3G (JSR-184) renderer: base class of all scene objects.
package javax.microedition.m3g;

public abstract class Object3D
{
	private int m_userID;
	private Object m_userObject;

	public void setUserID(int userID) { m_userID = userID; }
	public int getUserID() { return m_userID; }

	public void setUserObject(Object userObject) { m_userObject = userObject; }
	public Object getUserObject() { return m_userObject; }
}
