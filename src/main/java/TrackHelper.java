import javax.microedition.m3g.Graphics3D;

/* A helper on the road: a slow (type 0), boost (1) or jump (2) pad, or a bridge (3) over the road.
 * Its model lies along x (the road's direction after setTrackRotation), its base on the ground.
 */
public class TrackHelper extends TrackObject {

	private static final String[] MODEL_NAMES = {"slow", "boost", "jump", "bridge"};
	private static final float USED_BLINK_LENGTH = 10.0f;

	public int num;                  // bridge number: its pillars are RaceManager.m_pillars[num*8 .. num*8+7]
	private int type;
	private SimpleObject model;
	private Vector3D planeRot = new Vector3D();
	private float usedTime;          // frames left of the blink after a kart used the pad

	public void init(Vector3D pos, int type, int num) {
		this.type = type;
		this.num = num;
		vPosition.set(pos);
		objectInfo = MODEL_NAMES[type] + " " + num;

		model = new SimpleObject();
		model.init("/Meshes/Other/" + MODEL_NAMES[type] + ".vam", "/Meshes/Other/" + MODEL_NAMES[type] + ".png", 1.0f, false, true);
		model.setPosition(vPosition);
		model.update();
	}

	public int getType() {
		return type;
	}

	// squared radius around the pad's centre within which a kart uses it
	public float getCollisionRadius() {
		// Half the model width scaled by HELPER_ACTIVE_SIZE. For the jump pad, JUMP_AREA_SCALE
		// multiplies the squared value, so the radius grows by its square root: a scale of 4
		// doubles it.
		float r = model.getWidth() / 2.0f * Stats.HELPER_ACTIVE_SIZE;
		if (type == 2) return r * r * Stats.JUMP_AREA_SCALE;
		return r * r;
	}

	public void setTrackRotation(float rot) {
		planeRot.sety(rot);
		// Only y changes here and only x and z in setGround, so the two calls keep each other's
		// rotation in either order.
		model.setPlaneRotation(planeRot);
		model.update();
	}

	public void setGround(float h, Vector3D planeNorm) {
		model.setPosition(vPosition);
		model.setGroundLevel(h - model.getHeight());
		vPosition.sety(h);
		// asin needs each component in [-1, 1], as a unit normal gives. A flat ground normal (0,
		// 1, 0) gives no tilt about z or x.
		planeRot.setz((float)-mMath.toDegrees(mMath.asin(planeNorm.getx())));
		planeRot.setx((float)mMath.toDegrees(mMath.asin(planeNorm.getz())));
		model.setPlaneRotation(planeRot);
		model.update();
	}

	public void used() {
		// From 10, (int)usedTime & 2 hides the model at 10, 7, 6, 3 and 2 and shows it at 9, 8, 5,
		// 4, 1 and 0.
		usedTime = USED_BLINK_LENGTH;
	}

	public void update(float frame) {
		// Clamped so a long frame step ends at 0 rather than below, and the model stays drawn.
		if (usedTime > 0) usedTime = Math.max(usedTime - frame, 0.0f);
	}

	public void render(Graphics3D g3d) {
		// blinks while just used
		if (!sleeping && ((int)usedTime & 2) == 0) model.render(g3d);
	}
}
