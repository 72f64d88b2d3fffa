/**
 * Static scenery sprite placed with a position, rotation and square scale (40 and non-tree by
 * default), holding a track point array the caller supplies.
 */
public class OffroadElement extends SimpleObject
{
    public int[] nearestPoint = new int[2];
	public boolean isTree;
	
	public void init(String image, Vector3D pos, Vector3D rot, float scale, boolean tree)
	{
		super.init(image, scale, scale, true, true);
		setPosition(pos);
		setRotation(rot);
        isTree = tree;
        update();
	}
	
	public void init(String image, Vector3D pos, Vector3D rot)
	{
		init(image, pos, rot, 40.0f, false);
	}
	
	public void setNearestPoint(int[] point)
	{ nearestPoint = point; }
}
