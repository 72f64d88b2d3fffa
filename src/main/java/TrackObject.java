/* Base of every object placed on the track (karts, gates, track helpers).
 */
public abstract class TrackObject {

    public Vector3D vPosition = new Vector3D();
    protected String objectInfo;              // name used in debug output
    protected boolean sleeping = false;       // a sleeping object is neither updated nor drawn
    public int[] nearestPoint = new int[2];   // {track point index, 0 = main road or shortcut number + 1}

    public Vector3D getPosition() {
        return vPosition;
    }

    public void setPosition(Vector3D pos) {
        vPosition.set(pos);
    }

    public String getInfo() {
        return objectInfo;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public void setSleep() {
        sleeping = true;
    }

    public abstract void update(float frame);

    // h: ground height under the object, planeNorm: normal of the ground there
    public abstract void setGround(float h, Vector3D planeNorm);
}
