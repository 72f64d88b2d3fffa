/*
 * Simulates a box-shaped kart or obstacle one time step at a time on a track whose y axis is up,
 * tracking heading, steering angle and several separate velocity parts. Input methods only set
 * flags such as accelerationInput, turnInput and the jump/handbrake state. update(frame) turns
 * those flags into engine force, steering, a rotated facing direction and an engine velocity, adds
 * the decaying collision and slope-slide velocities, handles altitude, and moves vPosition by
 * frame times that sum plus the vertical velocity. Callers report contacts through setGround and
 * the trigger methods, and setPhysicalConstraints then rolls the move back to vOldPosition or pins
 * the entity to the ground. setHeight, setWidth and setLength must run before init, and init must
 * run before setBoundingBox.
 */
import java.util.Stack;

/* Physical entity is a basic physics library for creating objects that can be
 * simulated as a movable object.
 * It is assumed that all objects simulated by this library are 3D objects in shape of a rectangular prism
 * It has functions used to simulate objects to turns can be performed.
 * Currently, this library handles collisions between other objects as well as the track
 * 
 * This library assumes that GL z axis is facing back, y axis is facing up and x axis is facing right
 */

public class PhysicalEntity extends TrackObject {

    private float collisionModifier;
    /**
     * Unit facing direction in the xz plane. calculateDirection rotates it each frame by speed
     * over turning radius, or rebuilds it from objectRotation's y heading when not steering.
     */
    protected Vector3D vDirection;
    /**
     * Position copied at the start of each update, so setCollisionConstrains can redo the frame's
     * move from it.
     */
    public Vector3D vOldPosition;
    /**
     * Combined horizontal velocity, rebuilt every update as engine plus collision plus slope-slide
     * velocity; vertical speed is kept apart in vAltitudeVelocity.
     */
    public Vector3D vVelocity;
    /**
     * Engine velocity at the start of the frame. After a collision the new engine speed is capped
     * to this length, so a hit never speeds the entity up.
     */
    public Vector3D vOldEngineVelocity;
    /**
     * Vertical velocity. Any nonzero value is treated as airborne by brakePush, turn,
     * setGroundConstrains and the slope code.
     */
    public Vector3D vAltitudeVelocity;
    /**
     * Filled only for players, to detect the frame on which a fall ends for the landing sound.
     */
    private Vector3D oldvAltitudeVelocity;
    /**
     * Velocity change from triggerObjectCollision; calculateCollisions shrinks it each frame until
     * it drops under the cutoff.
     */
    private Vector3D vCollisionVelocity;
    private Vector3D vEngineVelocity;
    /**
     * Drift vectors are written only by calculateDrift and cleared by stopDrift. The force vectors
     * are scratch values rebuilt on every drift step.
     */
    private Vector3D vDriftForce;
    private Vector3D vFrictionForce;
    private Vector3D vDriftAcceleration;
    private Vector3D vDriftVelocity;
    private float mass;

    private float engineForce = 0.0f; //Product of mass and acceleration
    private float engineReactionForce = 0.0f;
    private float engineAcceleration = 0.0f; //a = F/m and this is used in calculations for easy switching

    /**
     * Height of the ground surface under the entity; the entity's center rests at groundLevel plus
     * half its height. init starts it at the initial center y, and setGround replaces it.
     */
    private float groundLevel;
    private Vector3D groundPlaneNormal;    //Normal of ground plane
    /**
     * Smoothed tilt normal. updateGroundPlane moves it toward groundPlaneNormal on the ground, or
     * toward the facing direction in the air; movementPlaneRot holds its angles in degrees.
     */
    private Vector3D movementPlaneNormal;
    /**
     * Sum of track and tire friction, refreshed only by setTrackFriction.
     */
    private float frictionCoefficient;
    private float trackFriction;
    private float tireFriction;

    /**
     * Only the y component is used here: the heading in degrees, which is 0 when facing -z and
     * negative when facing +x.
     */
    private Vector3D objectRotation; //only units that can be rotated are degrees
    private Vector3D momentOfInertia;
    public float height;                //used for collision response and axis of rotation
    private float width;                //used for collision response and axis of rotation
    private float length;               //used for collision response and axis of rotation

    private float turnBase;             //Distance of turnPivot from the center 
    private float maxTurnAngle;
    private float turningRadius;
    /**
     * Steering angle in degrees, with only its y component used. Positive is a left turn, and it
     * is clamped to plus or minus turnAngle.
     */
    private Vector3D currentTurnAngle;
    private float turningSpeed;
    /**
     * Speed-dependent steering limit, written by calculateTurnAngle on every update.
     */
    private float turnAngle;

    /**
     * maxNominalSpeed is fixed at init. maxCurrentSpeed can be changed through setCurrentMaxSpeed
     * and is the value the engine drag and speed cap use.
     */
    private float maxNominalSpeed;
    private float maxCurrentSpeed;
    private float maxEnginePull;
    /**
     * Negative brake force: -maxEnginePull times the brake factor given to init.
     */
    private float maxBrake;
    /**
     * Handbrake states. handbrakeActive is set by steering during a forward jump drift. Ending it
     * sets handbrakeReleased until the velocity has swung back onto the facing direction.
     * handbrakeProperlyEnded is true only when turnRelease ended it.
     */
    private boolean handbrakeActive = false;
    private boolean handbrakeReleased = false;
    private boolean handbrakeProperlyEnded = false;
    
    /**
     * 1 accelerate, -1 brake or reverse, 0 none.
     */
    private byte accelerationInput = 0;
    protected byte turnInput = 0;
    /**
     * 1 forward, -1 reverse, 0 stopped. accelerate sets it from input, and setVelocityCorrection
     * resets it to 0 when the entity stops.
     */
    protected byte drivingDirection = 0;

    /**
     * Eight corner offsets relative to the center, unrotated; getBoundingBox turns them into world
     * positions.
     */
    private Vector3D[] boundingBox = new Vector3D[8];

    private boolean isCollision;
    /**
     * Collision normals pushed by triggerCollision and popped all at once by
     * setCollisionConstrains.
     */
    private Stack<Vector3D> colVectors;
    private boolean driftActive;
    
    /**
     * A jump happens only on a fresh press: handbrakePush clears this flag and a release sets it
     * again.
     */
    private boolean jumpButtonReleased = true;
    private boolean isJumpDrift = false;
    private boolean isJumpTriggered = false;
    /**
     * Upward launch speed from init. Falling downward faster than this also stops engine updates
     * and ends a jump drift.
     */
    protected float jumpSpeed;
    private Vector3D vGravityVelocity;
    /**
     * Set by setGround when the ground normal changed sharply, so the entity can leave the ground
     * over a crest instead of being pinned to it.
     */
    private boolean hillJumpPossible = false;
    private boolean slippery = false;
    /**
     * accelerate ignores input while this is false; updateAltitude sets it back to true when it
     * pins the entity to the ground.
     */
    protected boolean canMove = true;

    /**
     * Forward is -z and up is +y in world space; heading angles are measured from this forward
     * vector.
     */
    public static final float absoluteForwardX = 0;
    public static final float absoluteForwardY = 0;
    public static final float absoluteForwardZ = -1;
    public static final float absoluteUpX = 0;
    public static final float absoluteUpY = 1;
    public static final float absoluteUpZ = 0;
    public static final int TYPE_VEHICLE = 0;
    public static final int TYPE_OBSTACLE = 1;
    protected int entityType;
    private float variableCollisionModifier;
    private float staticCollisionModifier;
    public int[] prevNearestPoint = new int[2];
    /**
     * Shared by every entity. It scales the speed, turn, collision and slide thresholds below
     * which values snap to zero.
     */
    public static float cutoffLevel = 1.0f;
    private float handbrakeTurnAngle = 0.0f;
    /**
     * A boosted entity gets three times its forward engine force in calculateEngineAcceleration.
     */
    public void setBoosted(boolean b){
        boosted = b;
    }
    /**
     * A slowed entity gets a quarter of its forward engine force, unless it is also boosted.
     */
    public void setSlowed(boolean s){
        slowed = s;
    }
 /*********************************************************************************************
  * OBJECT INITIALIZATION ROUTINES ****************************************************************
  ***************************************************************************************************/
    PhysicalEntity() {
        // Every vector field gets its own new object; sizes, mass and limits come later from the
        // setters and init.
        this.objectRotation     = new Vector3D();
        this.vVelocity          = new Vector3D();
        this.vPosition          = new Vector3D();
        this.vDirection         = new Vector3D();
        this.vOldPosition       = new Vector3D();
        this.vOldEngineVelocity = new Vector3D();
        this.currentTurnAngle   = new Vector3D();
        this.momentOfInertia    = new Vector3D();
        this.vVelocity          = new Vector3D();
        this.vCollisionVelocity = new Vector3D();
        this.oldvAltitudeVelocity = new Vector3D();
        this.vEngineVelocity    = new Vector3D();
        this.vDriftForce        = new Vector3D();
        this.vFrictionForce     = new Vector3D();
        this.vDriftAcceleration = new Vector3D();
        this.vDriftVelocity     = new Vector3D();
        this.vAltitudeVelocity  = new Vector3D();
        this.vGravityVelocity   = new Vector3D();
        this.groundPlaneNormal      = new Vector3D();
        this.movementPlaneNormal      = new Vector3D();
        this.movementPlaneRot       = new Vector3D();
        this.colVectors         = new Stack<Vector3D>();
        // Default label kept until a caller sets objectInfo.
        this.objectInfo = "Unamed Entity";
    }
    
    /**
     * Scales the jump timing used to derive jumpSpeed in init.
     */
    private float jumpScale = 1.6f;

    /**
     * Sets engine, speed, steering and mass limits and places the entity at pos facing dir.
     * Height, width and length must already be set, because the moment of inertia is taken from
     * them. setBoundingBox must come afterwards, because init replaces all eight corners with new
     * zero vectors.
     */
    public void init(float m, Vector3D pos,Vector3D dir, float engine, float brake, float v, float mt, float ts, float tf) {
        maxEnginePull = engine;  //This property has no meaning for non-moving objects
        maxCurrentSpeed = v;
        maxNominalSpeed = v; //This variable should never be changed as it used for calculating change in velocity of object
        maxTurnAngle = mt;
        turningSpeed = ts;
        maxBrake = -1 * maxEnginePull * brake; 
        mass = m;
        // Box formula I = m(a² + b²)/12 about each axis. For mass 12 with height 1 and length 2,
        // the x value is 1·(1 + 4) = 5.
        momentOfInertia.setx((1 / 12f) * mass * (height * height + length * length));
        momentOfInertia.sety((1 / 12f) * mass * (width * width + length * length));
        momentOfInertia.setz((1 / 12f) * mass * (height * height + width * width));
        tireFriction = tf;
        vPosition.set(pos);        //Center of object initial position 
        vOldPosition.set(pos);          //Initial old position
        this.setDirection(dir);      //Initial moving direction
        groundLevel = pos.gety();
        float timeout = (8.0f)*jumpScale;
        // With timeout 8·1.6 = 12.8 and a half of 6.4, this is g²·40.96/5.4, about 7.59·g². It is
        // positive because the denominator 1 − 6.4 is negative.
        jumpSpeed = -((Stats.GRAVITY_ACCELERATION*Stats.GRAVITY_ACCELERATION)*(timeout/2f)*(timeout/2f))/(1-(timeout/2f));
        for (int i = 0; i < 8; i++) {
            boundingBox[i] = new Vector3D();
        }
    }

    /**
     * Puts the shared cutoff back to 1 for every entity.
     */
    public static void resetCutoffLevel() {
        cutoffLevel = 1f;
    }

    public final int getType() {
        return entityType;
    }

    protected final void setHeight(float h) {
        height = h;
    }

    protected final float getHeight() {
        return height;
    }

    protected final void setWidth(float w) {
        width = w;
    }

    protected final float getWidth() {
        return width;
    }

    protected final void setLength(float l) {
        length = l;
    }

    protected final float getLength() {
        return length;
    }

    /**
     * Keeps the passed vector objects rather than copies. bb may hold at most eight entries, and
     * corners beyond its length stay as they were.
     */
    protected final void setBoundingBox(Vector3D[] bb) {
        for (int i = 0; i < bb.length; i++) {
            boundingBox[i] = bb[i];
        }
    }

    public Vector3D[] getBoundingBox() {  
        //Bounding box function must be called before collision functions are accessed
        Vector3D[] v = new Vector3D[8];
        for (int i = 0; i < 8; i++) {
            // Rotates each local corner about the y axis by the heading, then adds the position.
            // At heading 90 degrees the corner (1, 0, 0) ends at position plus (0, 0, −1).
            v[i] = new Vector3D( boundingBox[i].getx()*(float)mMath.cos(mMath.toRadians(objectRotation.gety())) +
                                (boundingBox[i].getz())*(float)mMath.sin(mMath.toRadians(objectRotation.gety()))+vPosition.getx(),
                    boundingBox[i].gety()+
                    vPosition.gety(),
                    -boundingBox[i].getx()*(float)mMath.sin(mMath.toRadians(objectRotation.gety()))+         //Rotate bounding box to account for angle
                    (boundingBox[i].getz())*(float)mMath.cos(mMath.toRadians(objectRotation.gety()))+vPosition.getz());    //Add object position to get absolute position
        }
        // Returns new vectors on every call, so callers can keep or change them.
        return v;
    }

    public void setVariableCollisionModifier(float mod) {
        variableCollisionModifier = mod;
    }

    /**
     * Whole-number modifier stored as a float.
     */
    public void setStaticCollisionModifier(int mod) {
        this.staticCollisionModifier = mod;
    }

    public float getTurningRadius() {
        return turningRadius;
    }
    
    public float getStaticCollisionModifier() {
        return staticCollisionModifier;
    }

    public float getVariableCollisionModifier() {
        return variableCollisionModifier;
    }

    protected void setTurnBase(float tb) {
        turnBase = tb;
    }

    public float getMass() {
        return mass;
    }

/*******************************************************************************************************
 * UNSAFE GET FUNCTIONS
 ************************************************************************************************************/
    public Vector3D getOldPosition() {
        // Returns the field itself, so changes made by a caller alter the rollback position.
        return vOldPosition;
    }

    /**
     * The heading is the angle between v and forward (0, 0, −1), negated when v points toward +x.
     * So (1, 0, 0) gives −90, (−1, 0, 0) gives 90 and (0, 0, 1) gives 180. v must have nonzero
     * length.
     */
    public void setDirection(Vector3D v) {
        vDirection.set(v);
        if (v.getx() > 0) {
            objectRotation.sety(-(float)mMath.toDegrees(mMath.acos((v.getx()*absoluteForwardX+v.getz()*absoluteForwardZ)/(v.length()))));
        } else {
            objectRotation.sety((float)mMath.toDegrees(mMath.acos((v.getx()*absoluteForwardX+v.getz()*absoluteForwardZ)/(v.length()))));
        }
    }

    public Vector3D getDirection() {
        // While reversing, the reported direction points backward; otherwise the live field is
        // returned.
        if (drivingDirection == -1) {
            return Vector3D.reverse(vDirection);
        }
        return vDirection;
    }

    public void setTrackFriction(float f) {
        this.trackFriction = f;
        // tireFriction comes from init, so calling this before init leaves out the tire part.
        frictionCoefficient = this.trackFriction+this.tireFriction;
    }

    public byte getForwardBackward() {
        return drivingDirection;
    }

    /**
     * Returns the live vector, which every update overwrites.
     */
    public Vector3D getVelocity() {
        return vVelocity;
    }
    
    protected void setCurrentMaxSpeed(float mv) {
        maxCurrentSpeed = mv;
    }

    protected float getCurrentMaxSpeed() {
        return this.maxCurrentSpeed;
    }

    protected float getNominalMaxSpeed() {
        return this.maxNominalSpeed;
    }

    public float getSpeed() {
        return vVelocity.length();
    }
    private boolean boosted = false;
    private boolean slowed = false;
    public boolean isOnShortcut = false;
    public Vector3D actualSpeed = new Vector3D();

    protected Vector3D getCollisionVelocity() {
        // Returns a copy, so callers can't change the decaying collision velocity.
        return new Vector3D(vCollisionVelocity);
    }

    protected Vector3D getEngineVelocity() {
        return vEngineVelocity;
    }

    protected Vector3D getDriftVelocity() {
        return vDriftVelocity;
    }
    
    protected Vector3D getGravityVelocity() {
        return new Vector3D(vGravityVelocity);
    }
    
    /**
     * Replaces any vertical velocity with v pointing upward.
     */
    protected void initiateJump(float v) {
        vAltitudeVelocity.set(new Vector3D(0,v,0));
    }
    protected Vector3D getAltitudeVelocity() {
        return vAltitudeVelocity;
    }

    protected float getEngineAcceleration() {
        return engineAcceleration;
    }
    
    protected Vector3D getMovementPlaneNormal(){
        return movementPlaneNormal;
    }
    
    protected Vector3D getMovementPlaneRotation(){
        return movementPlaneRot;
    }

    protected boolean isSlippery() {
        return slippery;
    }

    protected void setSlippery(boolean s) {
        this.slippery = s;
    }

    protected Vector3D getEntityRotation() {
        return objectRotation;
    }

    protected Vector3D getCurrentTurnAngle() {
        return currentTurnAngle;
    }

    protected boolean getIsJumpDrift() {
        return this.isJumpDrift;
    }
        
    protected boolean isHandbrakeActive(){
        return this.handbrakeActive;
    }
    
    protected boolean isHandbrakeReleased(){
        return this.handbrakeReleased;
    }
    
    protected boolean isHandbrakeProperlyEnded(){
        return this.handbrakeProperlyEnded;
    }
    
    /**
     * Apex height of a launch at this speed, v²/(2g); with speed 10 and g 10 that is 5.
     */
    protected float calculateMaxHeight(float speed){
        return (speed*speed)/(2*Stats.GRAVITY_ACCELERATION);
    }

/********************************************************************************************************
 * UNSAFE GET FUNCTION END
 ******************************************************************************************************************/
    /* Stops the entity completely (0), applies full brakes (1) or applies a quarter
     * of the brake force (2).
     */
    protected void stopKart(int v) {
        // Case 0 may first update the heading through setCartRotation, then zeroes speed, force
        // and input. Cases 1 and 2 only set a negative force, so the entity slows over later
        // frames.
        switch (v){
            case 0:{ //Full stop
                setCartRotation();
                vEngineVelocity.setLength(0);
                engineForce = 0.0f;
                accelerationInput = 0;
            }
            break;
            case 1:{
                engineForce = maxBrake;
            }
            break;
            case 2:  engineForce = maxBrake/4;
            break;
            default: System.out.println("Unable to stop entity. Unknown value.");
            break;
        }
    }

    public boolean isEngineActive() {
        // Any nonzero force counts, so a negative braking force also reports true.
        if (this.engineForce != 0) {
            return true;
        }
        return false;
    }

 /***********************************************************************************************************
  * COLISION FUNCTIONS*********************************************************************************************
  ************************************************************************************************************/
    protected void clearCollisions(){
        // Drops pending normals without applying them.
        isCollision = false;
        colVectors.removeAllElements();
    }
    
    public void triggerCollision(Vector3D v) {
        isCollision = true;
        // Copies v, so later changes by the caller don't alter the queued normal.
        colVectors.push(new Vector3D(v));
    }

    public void triggerTrackCollision(Vector3D v, float dot) {
        // Pushes the entity back along v by dot; for example, dot 0.3 with v (1, 0, 0) moves it
        // 0.3 toward −x.
        Vector3D u = Vector3D.scalarMul(dot * 1.0f, v);
        vPosition.sub(u);
        // Hitting the track during a drift cuts drift speed by a third and slows the engine
        // velocity by a fixed 1.7·1.2·g·μ. The drift ends once its speed falls under 0.2.
        if (vDriftVelocity.length() > 0) {
            vDriftVelocity.scalarDiv(1.5f);
            vEngineVelocity.add(Vector3D.scalarMul(-1.7f*Stats.GRAVITY_ACCELERATION*this.frictionCoefficient*1.2f, Vector3D.normalize(vEngineVelocity)));
            if(vDriftVelocity.length() < 0.2f) stopDrift();
        }
        // Ending the handbrake here leaves handbrakeReleased set, so calculateEngineVelocity
        // swings the velocity back onto the facing direction; this does not count as a proper end.
        if (handbrakeActive) {
            handbrakeActive = false;
            handbrakeReleased = true;
            handbrakeProperlyEnded = false;
        }
    }

    public void triggerObjectCollision(Vector3D dist, Vector3D v, float opMass, float myPower, float opPower, float myMod, float opMod) {
        Vector3D dir = Vector3D.normalize(dist);  //direction of collision normal
        Vector3D un = Vector3D.normalize(dir); //unit normal
        // Horizontal perpendicular to the normal when the normal has no y part; normal (1, 0, 0)
        // gives (0, 0, 1).
        Vector3D ut = new Vector3D(-1 * un.getz(), un.gety(), un.getx());
        float v1n = un.dotProduct(vVelocity);
        float v1t = ut.dotProduct(vVelocity);
        float v2n = un.dotProduct(v);
        // When this entity moves along the normal and the other moves against it, the hit is
        // skipped unless both normal speeds are exactly equal and opposite.
        if (v1n > 0 && v2n < 0) {
            if (v1n != -1 * v2n) {
                return;
            }
        }
        // The power difference scales the bounce. It is floored at −10 and then used by absolute
        // value, so a negative difference gives a factor of at most 10.
        float mod = Math.max((opPower * opMod) - (myPower) - (myMod), -10);
        triggerCollision(dir);
        // One-dimensional elastic formula for the normal speed. Mass 1 against mass 3, with v1n 4
        // and v2n 0, gives (4·(1−3) + 0)/4 = −2, a rebound.
        float v1n_prime = (v1n * (mass - opMass) + 2 * opMass * v2n) / (mass + opMass);
        Vector3D newV = Vector3D.scalarMul(Math.abs(mod), Vector3D.add(Vector3D.scalarMul(v1n_prime, un), Vector3D.scalarMul(v1t, ut)));
        // Clamps the result between half and all of the nominal top speed, so a length of 0.2
        // times top speed is raised to 0.5 times.
        float newlength = Math.max(Math.min(newV.length(), maxNominalSpeed), maxNominalSpeed / 2);
        newV.setLength(newlength);
        // Stored as a difference, so adding it to the current velocity in update gives roughly
        // newV; calculateCollisions then decays it frame by frame.
        vCollisionVelocity = Vector3D.sub(newV, vVelocity);
    }
    public boolean isPlayer = false;
/**************************************************************************************************************
 * USER INPUT FUNCTION
 **************************************************************************************************************/
    public void smartAcceleratePush(){
        // Pressing accelerate while already moving forward is read as a jump press instead.
        if (vVelocity.length() != 0 && (drivingDirection == 1)) {
            handbrakePush();
        } else {
            acceleratePush();
            if(isPlayer){
                // Only players play this sound.
                SoundManager.playSfx(4);
            }
        }
    }

    public void smartAccelerateRelease(){
        accelerationInput = 0;
        // Also re-arms the jump, which shares this button.
        this.jumpButtonReleased = true;
    }

    public void acceleratePush() {
        accelerationInput = 1;
    }

    public void accelerateRelease() {
        accelerationInput = 0;
    }

    public void brakePush() {
        // Ignored while there is any vertical velocity.
        if (vAltitudeVelocity.quaterLength() != 0.0f) {
            return; //No brakes if jumping
        }
        accelerationInput = -1;
        // Braking ends a handbrake drift without counting as a proper end.
        if (handbrakeActive) {
            handbrakeActive = false;
            handbrakeReleased = true;
            handbrakeProperlyEnded = false;
        }
    }

    public void brakeRelease() {
        accelerationInput = 0;
    }

    public void handbrakePush() {
        // No jump from a standstill.
        if (vEngineVelocity.quaterLength() == 0.0f) {
            return;
        }
        // One jump per press; holding the button does nothing more.
        if(jumpButtonReleased){
            handbrakeProperlyEnded = false;
            isJumpDrift = true;
            isJumpTriggered = true;
            if (vAltitudeVelocity.quaterLength() == 0.0f) {
                // oldHeight is the previous ground level minus the new one, so it is negative when
                // the ground has just risen. The launch gains that rise, capped at 2: oldHeight
                // −0.5 adds 0.5, −3 adds 2, and any positive value adds 0.
                vAltitudeVelocity.set(0.0f,jumpSpeed+Math.min(2,-Math.min(0, oldHeight)),0.0f);
                if(isPlayer){
                    SoundManager.playSfx(12);
                }
                // Marks an uphill jump, so updateAltitude lifts the entity by the ground rise.
                if(oldHeight < 0){
                    upHillJump = true;
                }
            }
            jumpButtonReleased = false;
        }
    }

    public void handbrakeRelease() {
        jumpButtonReleased = true;
    }

    public void turnPush(byte direction) { //<0 right 0 middle >0 left
        turnInput = direction;
    }

    public void turnRelease() {
        turnInput = 0;
        // The only place the handbrake ends properly: letting go of steering while the drift is
        // still held.
        if(handbrakeActive && !handbrakeReleased){
            handbrakeActive = false;
            handbrakeReleased = true;
            handbrakeProperlyEnded = true;
        }
    }

    Vector3D groundNormalChange = new Vector3D();
    /**
     * Clears acceleration, brake and steering input and re-arms the jump.
     */
    public void release() {
            smartAccelerateRelease();
            brakeRelease();
            turnRelease();
            turnRelease();
    }
    
 /********************************************************************************************************
  * PHYSICAL FUNCTIONS
  *********************************************************************************************************/
    public void setGround(float lvl, Vector3D planeNorm) {
        // A ground-normal change of length 0.25 or more enables a hill jump. Going from (0, 1, 0)
        // to (0.3, 0.95, 0) gives about 0.30.
        groundNormalChange.set(groundPlaneNormal);
        groundNormalChange.sub(planeNorm);
        float dif = groundNormalChange.length();
        if (dif >= 0.25f) {
            hillJumpPossible = true;
        } else {
            hillJumpPossible = false;
        }
        // Positive when stepping down, negative when the ground rises.
        oldHeight = groundLevel-lvl;
        groundLevel = lvl;
        groundPlaneNormal.set(planeNorm);
    }

    protected float getGroundLevel() {
        return groundLevel;
    }

    private void reallignVelocity() {
        // Keeps the engine speed but points it along the facing direction, or backward while
        // reversing.
        if (this.drivingDirection != -1) {
            vEngineVelocity.set(Vector3D.scalarMul(vEngineVelocity.length(), vDirection));
        } else {
            vEngineVelocity.set(Vector3D.scalarMul(-vEngineVelocity.length(), vDirection));
        }
    }
    private boolean noTurn = false;
    private boolean turnBlock = false;
    private void turn(float frame) {
        // During a handbrake jump drift, the steering angle changes four times more slowly.
        if(this.handbrakeActive && this.isJumpDrift){
            frame/=4f;
        }
        // Airborne without a jump drift, steering eases back to zero at the plain rate. The
        // velocity follows the facing direction unless a handbrake state is pending.
        if (!isJumpDrift && vAltitudeVelocity.quaterLength()!=0f){ //Straighten slowly while jumping without a jump drift
            if (currentTurnAngle.gety() > 0) {
                currentTurnAngle.sety(Math.max(currentTurnAngle.gety() - (turningSpeed * frame), 0f));
                if (!handbrakeReleased && !handbrakeActive) {
                    reallignVelocity();
                }
            } else if (currentTurnAngle.gety() < 0) {
                currentTurnAngle.sety(Math.min(currentTurnAngle.gety() + (turningSpeed * frame), 0f));
                if (!handbrakeReleased && !handbrakeActive) {
                    reallignVelocity();
                }
            }
        } else if ((turnInput > 0 && drivingDirection != -1) || (turnInput < 0 && drivingDirection == -1)) {//Left turn
            // Steering during a forward jump drift engages the handbrake.
            if(isJumpDrift && drivingDirection == 1){
                handbrakeActive = true;
                handbrakeReleased = false;
                handbrakeTurnAngle = this.currentTurnAngle.gety();
            }
            // With the handbrake on, the angle is held once it reaches the limit, even if
            // turnAngle has since shrunk below it.
            if (handbrakeActive && Math.abs(currentTurnAngle.gety()) >= turnAngle) { //Handbrake active prevents faster turns while drifting
            } else {
                // Steering against the current angle moves ten times faster. Counter-steering from
                // −10 with speed 2 and frame 1 reaches +10 in one step, before the clamp.
                if (currentTurnAngle.gety() < 0) {
                    currentTurnAngle.sety(currentTurnAngle.gety() + (turningSpeed * frame * 10f));
                } else {
                    currentTurnAngle.sety(currentTurnAngle.gety() + (turningSpeed * frame));  //Prevent super fast turns
                }
                if (currentTurnAngle.gety() > turnAngle) {
                    currentTurnAngle.sety(turnAngle);
                }
            }
        } else if ((turnInput < 0 && drivingDirection != -1) || (turnInput > 0 && drivingDirection == -1)) { //Right turn
            if(isJumpDrift && drivingDirection == 1){
                handbrakeActive = true;
                handbrakeReleased = false;
                handbrakeTurnAngle = this.currentTurnAngle.gety();
            }
            if (handbrakeActive && Math.abs(currentTurnAngle.gety()) >= turnAngle) { //Handbrake active prevents faster turns while drifting
            } else {
                if (currentTurnAngle.gety() > 0) {
                    currentTurnAngle.sety(currentTurnAngle.gety() - (turningSpeed * frame * 10f));
                } else {
                    currentTurnAngle.sety(currentTurnAngle.gety() - (turningSpeed * frame));  //Prevent super fast turns
                }
                if (currentTurnAngle.gety() < -turnAngle) {
                    currentTurnAngle.sety(-turnAngle);
                }
            }
        } else { //unturn 
            // With no input the angle returns to zero ten times faster than it grows, and never
            // overshoots past zero.
            if (currentTurnAngle.gety() > 0) {
                currentTurnAngle.sety(Math.max(currentTurnAngle.gety() - (turningSpeed * frame * 10f), 0f));
                if (!handbrakeReleased && !handbrakeActive) {
                    reallignVelocity();
                }
            } else if (currentTurnAngle.gety() < 0) {
                currentTurnAngle.sety(Math.min(currentTurnAngle.gety() + (turningSpeed * frame * 10f), 0f));
                if (!handbrakeReleased && !handbrakeActive) {
                    reallignVelocity();
                }
            }
        }
        // Tiny angles snap to zero. With turningSpeed 4, cutoff 1 and frame 1, anything under 2
        // degrees is cleared.
        if (currentTurnAngle.length() < ((turningSpeed*cutoffLevel*Math.min(1,frame))/2f)) { //Stops too slow turns
            currentTurnAngle.setLength(0);
        }
        if (currentTurnAngle.gety() != 0) {
            // Bicycle-style radius turnBase / tan(angle). A base of 2 at 45 degrees gives radius
            // 2, and smaller angles give larger radii.
            turningRadius = Math.abs(turnBase / (float) Math.tan(mMath.toRadians(currentTurnAngle.gety())));
        } else {
            turningRadius = 0.0f;
        }
    } 
  
    private void accelerate(float frame) {
        // Without input, engineForce keeps its last value.
        if(canMove){
            if (accelerationInput > 0) {                  //Front Acceleration
                if (drivingDirection != -1) {
                    engineForce = maxEnginePull;
                    drivingDirection = 1;
                } else {
                    // Pressing accelerate while reversing brakes instead.
                    engineForce = maxBrake;
                }
            } else if (accelerationInput < 0) {      //Back Acceleration
                if (drivingDirection != 1) {
                    // Reverse pulls with half the engine force; brake input while moving forward
                    // brakes.
                    engineForce = maxEnginePull / 2;
                    drivingDirection = -1;
                } else {                      //Braking
                    engineForce = maxBrake;
                }
            }
        }
    }
    
    private void calculateEngineAcceleration() {
        if (drivingDirection==-1) {
            // Reverse drag grows linearly with speed. With a force of pull/2, the entity stops
            // gaining speed at half of maxCurrentSpeed.
            engineReactionForce = ((vVelocity.length()*maxEnginePull)/maxCurrentSpeed);
            engineAcceleration = (engineForce-engineReactionForce)/(mass);
        } else {
            float force = engineForce;
            // Boost wins over slowed if both are set.
            if(boosted){
                force *= 3f;
            }else if(slowed){
                force /= 4f;
            }
            // Forward drag grows with the square of speed relative to maxCurrentSpeed. Pull 100,
            // mass 10 and max 20 at speed 10 give drag 25 and acceleration 7.5.
            engineReactionForce = ((vVelocity.length()/maxCurrentSpeed)*(vVelocity.length()/maxCurrentSpeed)*maxEnginePull);
            engineAcceleration = (force-engineReactionForce)/(mass);
        } 
    }

    private void calculateDirection(float frame){
        // Rotates by angular speed times frame, which is speed over radius in radians. Speed 10,
        // radius 5 and frame 0.1 turn 0.2 rad, about 11.5 degrees; a positive angle turns from −z
        // toward −x, which is left.
        if (currentTurnAngle.gety() != 0 && !turnBlock) {
            float tempX = vDirection.getx();
            float tempZ = vDirection.getz();
            float angle;
            if(currentTurnAngle.gety()>0){
                angle = (vEngineVelocity.length()/turningRadius)*frame;
            }else{
                angle = -(vEngineVelocity.length()/turningRadius)*frame;
            }
            // noTurn halves the rotation once the handbrake slide passes handbrakeMaxAngle;
            // turnBlock stops the rotation entirely.
            if(noTurn){
                angle/=2;
            }
            vDirection.setx(tempX*(float)mMath.cos(angle)+tempZ*(float)mMath.sin(angle));
            vDirection.setz(-tempX*(float)mMath.sin(angle)+tempZ*(float)mMath.cos(angle));
        } else if (!turnBlock) {
            // Without steering, the direction is rebuilt from the heading, which keeps it in step
            // with objectRotation.
            vDirection.set(absoluteForwardX * (float)mMath.cos(mMath.toRadians(objectRotation.gety()))+absoluteForwardZ*(float)mMath.sin(mMath.toRadians(objectRotation.gety())),
                            absoluteForwardY, -absoluteForwardX*(float)mMath.sin(mMath.toRadians(objectRotation.gety()))+absoluteForwardZ*(float)mMath.cos(mMath.toRadians(objectRotation.gety())));
        }
        vDirection.normalize();
    }

    /**
     * Slide angles, in degrees, between engine velocity and facing that trigger noTurn and
     * turnBlock.
     */
    private float handbrakeMaxAngle = 60;
    
    private float handbrakeBlockAngle = 80f;
    
    /**
     * Weight of the old velocity direction against the facing direction when swinging back after
     * the handbrake; a larger value swings more slowly.
     */
    private float handbreakeReturnSmootheness = 5f;
    private void calculateEngineVelocity(float frame) {
    //Calculating engine velocity
        if (vAltitudeVelocity.gety() > -jumpSpeed) {
            if (handbrakeActive) {
                if(!turnBlock){
                    // The velocity keeps its speed but is nudged toward the facing direction by
                    // 0.05 of a unit each frame, so the slide angle grows as the facing keeps
                    // turning.
                    float len = vEngineVelocity.length();
                    vEngineVelocity.normalize();
                    vEngineVelocity.add(Vector3D.scalarMul(0.05f,vDirection));
                    vEngineVelocity.setLength(len+frame*engineAcceleration);
                    // Horizontal angle between velocity and facing, in degrees.
                    float angle = (float) mMath.toDegrees(mMath.acos(((vEngineVelocity.getx()*vDirection.getx()+
                                    (vEngineVelocity.getz()*vDirection.getz()))/
                                    (vEngineVelocity.length()*vDirection.length()))));
                    if(Math.abs(angle)>handbrakeMaxAngle){
                        noTurn = true;
                    }
                    if(Math.abs(angle)>handbrakeBlockAngle){
                        turnBlock = true;
                    }
                }
                else{
                    // Once blocked, the speed change is added straight along the facing direction.
                    vEngineVelocity.add(Vector3D.scalarMul(frame * engineAcceleration, Vector3D.normalize(vDirection)));
                }
            } else if(handbrakeReleased){
                // The velocity swings back to the facing. Blending 5 parts old direction with 1
                // part facing, from 90 degrees apart, turns it about 11.3 degrees per frame. It
                // snaps into line once the gap measured before the blend is under turningSpeed
                // degrees.
                noTurn = false;
                turnBlock = false;
                if(vEngineVelocity.length()>0){
                    float angle = (float)mMath.acos(((vDirection.getx()*vEngineVelocity.getx()+
                                    (vDirection.getz()*vEngineVelocity.getz()))/
                                    (vDirection.length()*vEngineVelocity.length())));
                    vEngineVelocity.set(Vector3D.scalarMul(vEngineVelocity.length(),Vector3D.normalize(Vector3D.add(Vector3D.scalarMul(handbreakeReturnSmootheness,Vector3D.normalize(vEngineVelocity)),vDirection))));
                    if(angle < mMath.toRadians(turningSpeed) ){
                        reallignVelocity();
                        handbrakeReleased = false;
                    }else{
                        setVelocityCorrection(frame);
                    }
                }else{
                    handbrakeReleased = false;
                }
            }else {
                if ((vEngineVelocity.quaterLength() == 0) && engineAcceleration > 0){ 
                    // Starting from rest, the velocity is seeded with one unit along the facing,
                    // reversed when reversing, so the normalization below has a direction.
                    vEngineVelocity.set(vDirection);    //Corrects rounding issue when forward motion starts
                    if (drivingDirection == -1) {
                        vEngineVelocity.reverse();
                    }
                }
                // When braking and quaterLength is below the square of this frame's speed change,
                // the velocity is zeroed instead of being carried past zero.
                if(engineAcceleration < 0 && vEngineVelocity.quaterLength() < ((frame * engineAcceleration)*(frame* engineAcceleration))){
                    vEngineVelocity.setLength(0);
                    engineAcceleration = 0;
                }else{
                    vEngineVelocity.add(Vector3D.scalarMul(frame*engineAcceleration,
                            Vector3D.normalize(vEngineVelocity)));
                }
                setVelocityCorrection(frame);
            }
        }
        //Velocity correction. Check for edge case where handbrake must still be active but we are stationary.
        if(vEngineVelocity.quaterLength()==0f && handbrakeActive){
                handbrakeActive = false;
                handbrakeReleased = true;
                handbrakeProperlyEnded = false;
                engineForce = 0;
        }
    }
    
    private void setVelocityCorrection(float frame){
    //Stop moving if speed is too low
        if (vEngineVelocity.length() < 0.5f*cutoffLevel) {
            vEngineVelocity.setLength(0);
            engineForce = 0;
            drivingDirection = 0;
            
    //Cap speed since back acceleration could go faster than cap
        } else if (vEngineVelocity.length() > maxCurrentSpeed) {
                // This cap also limits boosted speed, whose drag balance lies above
                // maxCurrentSpeed.
                vEngineVelocity.setLength(maxCurrentSpeed);
        }
        // The velocity is rotated by the same angle as the direction in calculateDirection, so it
        // keeps pace with the facing while steering.
        if(currentTurnAngle.gety() != 0){
            float tempX = vEngineVelocity.getx();
            float tempZ = vEngineVelocity.getz();
            float angle;
            if(currentTurnAngle.gety()>0){
                angle = (vEngineVelocity.length()/turningRadius)*frame;
            }else{
                angle = -(vEngineVelocity.length()/turningRadius)*frame;
            }
            vEngineVelocity.setx(tempX*(float)mMath.cos(angle)+tempZ*(float)mMath.sin(angle));
            vEngineVelocity.setz(-tempX*(float)mMath.sin(angle)+tempZ*(float)mMath.cos(angle));
        }
    }
    
    private void setCartRotation(){
        // The heading follows the direction only while moving and steering; otherwise
        // calculateDirection derives the direction from the heading.
        if(vEngineVelocity.quaterLength()!=0f){
           if(currentTurnAngle.gety() != 0){
                if (vDirection.getx() > 0) {
                    objectRotation.sety(-(float)mMath.toDegrees(mMath.acos((vDirection.getx()*absoluteForwardX+vDirection.getz()*absoluteForwardZ)/(vDirection.length()))));
                } else {
                    objectRotation.sety((float)mMath.toDegrees(mMath.acos((vDirection.getx()*absoluteForwardX+vDirection.getz()*absoluteForwardZ)/(vDirection.length()))));
                }
            }
        }
    }
    
    private void stopDrift(){
        // Clears every drift vector and puts the engine velocity back onto the facing direction.
        vDriftVelocity.setLength(0);
        vFrictionForce.setLength(0f);
        vDriftForce.setLength(0f);
        vDriftAcceleration.setLength(0f);
        reallignVelocity();
        driftActive = false;
    }
    
    /**
     * A drift starts when the outward force m·v²/R beats tire grip m·g·μ, that is when v² > g·μ·R;
     * with g·μ 5 and R 10, that means speeds above about 7.07. The drift velocity then grows by
     * the force difference over mass, divided by 1.5.
     */
    protected void calculateDrift(float frame){
        if (this.currentTurnAngle.gety() != 0) {
            if (this.currentTurnAngle.gety() > 0) {
                // The drift force points to the outside of the turn and friction to the inside.
                // Moving along −z in a left turn, the drift force points to +x.
                vDriftForce.setx(-vVelocity.getz());
                vDriftForce.setz(vVelocity.getx());
                //Force is perpendicular to the plane formed by the velocity 
                //and the turning radius
                vFrictionForce.setx(vVelocity.getz());
                vFrictionForce.setz(-vVelocity.getx());
            } else {
                vDriftForce.setx(vVelocity.getz());
                vDriftForce.setz(-vVelocity.getx());
                vFrictionForce.setx(-vVelocity.getz());
                vFrictionForce.setz(vVelocity.getx());
            }
            vDriftForce.normalize();
            vFrictionForce.normalize();
            float v = vVelocity.length();
            //centriptell acceleration is turn angle dependent 
            vDriftForce.scalarMul(mass *(v*v/turningRadius));
            vFrictionForce.scalarMul(mass * Stats.GRAVITY_ACCELERATION * frictionCoefficient);
            //Tire friction = coefficient * mass * gravity acceleration 
            vDriftAcceleration.set(Vector3D.sub(vDriftForce, vFrictionForce));
            vDriftAcceleration.scalarDiv(mass);
            vDriftAcceleration.scalarDiv(1.5f);
            if (vFrictionForce.length() < vDriftForce.length()) { //Check if drift by comparing friction and drift forces
                vDriftVelocity.add(Vector3D.scalarMul(frame, vDriftAcceleration));
                driftActive = true;
            } else if (vDriftVelocity.length() > 0) {
                // Below the grip limit, the drift decays by 0.4·g·μ·frame while still steering,
                // and by twice that when straight. It stops once a step would carry it past zero.
                float val = frame * Stats.GRAVITY_ACCELERATION * this.frictionCoefficient * 0.4f;
                if (val > vDriftVelocity.length()) {
                    stopDrift();
                } else {
                    vDriftVelocity.add(Vector3D.scalarMul(-val, Vector3D.normalize(vDriftVelocity)));
                }
            }
        } else if (vDriftVelocity.length() > 0) {
            float val = frame * Stats.GRAVITY_ACCELERATION * this.frictionCoefficient * 0.8f;
            if (val > vDriftVelocity.length()) {
                stopDrift();
            } else {
                vDriftVelocity.add(Vector3D.scalarMul(-val, Vector3D.normalize(vDriftVelocity)));
            }
        }
        if (vDriftVelocity.length() < 0.3f && driftActive) {
            stopDrift(); //Stop drift if velocity is too low
        }
    }
    
    /**
     * Both checks use the snapshot update takes. Collision goes first because it rebuilds
     * vPosition, which the ground check then corrects.
     */
    public void setPhysicalConstraints(float frame) {
        setCollisionConstrains(frame);
        setGroundConstrains(frame);
    }

    private void setCollisionConstrains(float frame) {
        if (isCollision) {
            // A hit never lets the engine gain speed this frame.
            if(vEngineVelocity.length() > vOldEngineVelocity.length()){
                vEngineVelocity.setLength(vOldEngineVelocity.length());
            }
            Vector3D newV = new Vector3D(vVelocity);
            Vector3D colVector = new Vector3D();
            boolean validCollsion = false;
            // The loop empties the stack, so each normal is used once.
            while (!colVectors.empty()) {
                colVector.set(colVectors.pop());
                // For each normal where isFdir returns false, the velocity is projected onto the
                // horizontal line c × up. Normal (1, 0, 0) gives the line (0, 0, 1), so velocity
                // (3, 0, −4) becomes (0, 0, −4).
                if (!colVector.isFdir(Vector3D.normalize(newV))) {
                    Vector3D B = Vector3D.crossProduct(colVector, new Vector3D(0, 1, 0));
                    B.normalize();
                    Vector3D A = new Vector3D(newV);
                    newV.set(Vector3D.scalarMul((Vector3D.dotProduct(A, B) / Vector3D.dotProduct(B, B)), B));
                    validCollsion = true;
                } 
            }
            if (validCollsion) {
                // Redoes the move from the old position along the wall-sliding velocity.
                vPosition.set(vOldPosition);
                vPosition.add(Vector3D.scalarMul(frame, newV));
                calculateDirection(frame);
                if (vDriftVelocity.length() > 0) {
                    vDriftVelocity.scalarDiv(1.5f);
                    vEngineVelocity.add(Vector3D.scalarMul(-1*frame*Stats.GRAVITY_ACCELERATION*this.frictionCoefficient*1.2f, Vector3D.normalize(vEngineVelocity)));
                    if(vDriftVelocity.length() < 0.2f) stopDrift();
                }
                this.setVelocityCorrection(frame);
                this.setCartRotation();
                if (handbrakeActive) {
                    handbrakeActive = false;
                    handbrakeReleased = true;
                    handbrakeProperlyEnded = false;
                }
                // A wall hit also halves the slope-slide velocity.
                vGravityVelocity.scalarDiv(2);
            }
            isCollision = false;
        }
    }

    public void setGroundConstrains(float frame) {
        // If the bottom is below the ground, lift it onto the surface.
        if (vPosition.gety() - height / 2 < groundLevel) {
            vPosition.sety(groundLevel + height / 2);
            if (vAltitudeVelocity.quaterLength() != 0.0f) {
                if (!this.isJumpDrift) {
                    // Landing costs speed in proportion to the fall speed. With maxCurrentSpeed 20
                    // and g·frame near 0, a fall speed of 8 keeps 1 − 0.5/40·8 = 0.9 of the engine
                    // velocity. Jump drifts land without this loss.
                    float ratio = (1 - 0.5f / (2*this.maxCurrentSpeed-Stats.GRAVITY_ACCELERATION*frame) * vAltitudeVelocity.length()); 
                    vEngineVelocity.scalarMul(ratio);
                    this.setVelocityCorrection(frame);
                    this.setCartRotation();
                }
                // Only a downward velocity is zeroed; one that is still rising is kept.
                if (vAltitudeVelocity.gety() < 0) {
                    vAltitudeVelocity.setLength(0);
                    upHillJump = false;
                }
                this.isJumpDrift = false;
                this.isJumpTriggered = false; 
            }
        }
        // On the ground with no hill jump possible, the entity is pinned to the surface even when
        // above it, so it follows small steps down.
        if(vAltitudeVelocity.quaterLength()==0 && !hillJumpPossible){
            vPosition.sety(groundLevel+height/2);
        }
    }
    
     private void calculateCollisions(float frame){
        // Collision velocity decays by 0.5·g·μ per unit of frame, along its own direction.
        vCollisionVelocity.add(Vector3D.scalarMul(-frame*Stats.GRAVITY_ACCELERATION*this.frictionCoefficient*0.5f,Vector3D.normalize(vCollisionVelocity)));
        if(vCollisionVelocity.length() < 0.45f*cutoffLevel){
            vCollisionVelocity.setLength(0);
        }
    }
    
    private void updateGravityVelocity(float frame){
        if(vAltitudeVelocity.length() == 0){
            // On slippery ground the slide grows along the ground's horizontal tilt, faster with
            // less friction, up to maxNominalSpeed.
            if(slippery){
                // Normal minus up shares the normal's horizontal part, which points downhill.
                Vector3D dir = Vector3D.sub(groundPlaneNormal, new Vector3D(0,1,0));
                dir.normalize();
                dir.scalarMul(Stats.GRAVITY_ACCELERATION*frame/((this.frictionCoefficient)*2f));
                vGravityVelocity.add(dir);
                if(vGravityVelocity.length() > maxNominalSpeed){
                    vGravityVelocity.setLength(maxNominalSpeed);
                }
            }
            else{
                if(vEngineVelocity.length()!=0){
                    // On grippy ground while moving, l grows with the tilt and falls with
                    // friction, and the slide length moves halfway toward l each frame. A normal
                    // of (0.6, 0.8, 0) with μ 1 gives l ≈ 0.63.
                    float l = (Vector3D.sub(new Vector3D(0,1,0), groundPlaneNormal).length()/(this.frictionCoefficient));
                    float finl = (vGravityVelocity.length()+l)/2;
                    Vector3D grav = new Vector3D(groundPlaneNormal.getx(),0,groundPlaneNormal.getz());
                    grav.normalize();
                    grav.scalarMul(l*(mass/5f));
                    vGravityVelocity.add(grav);
                    vGravityVelocity.setLength(finl);
                }else{
                    // Standing still, the slide shrinks by a fifth each frame and snaps to zero
                    // below 0.4·cutoff.
                    vGravityVelocity.scalarMul(0.8f);
                    if(vGravityVelocity.length() < 0.4f*cutoffLevel){ //decelerating to 0 will prevent idle drift
                        vGravityVelocity.setLength(0);
                    }
                }
            }
        }else{
            //decay the slide velocity while the cart is in the air
            vGravityVelocity.scalarMul(0.8f);
            if(vGravityVelocity.length() < 0.4f*cutoffLevel){ //decelerating to 0 will prevent idle drift
                vGravityVelocity.setLength(0);
            }
        }
    }

    public float getAltitude(){
        // Height of the bottom above the ground; 0 when resting.
        return vPosition.gety()-height/2-groundLevel;
    }

    /**
     * Previous ground level minus the current one, set by setGround.
     */
    private float oldHeight = 0;

    private boolean upHillJump = false;
    public void updateAltitude(float frame){
        // Saved before this step for the landing-sound check in the next update.
        if(isPlayer) oldvAltitudeVelocity.set(vAltitudeVelocity);
        // During an uphill jump, lifts the entity by the ground rise so it does not sink into the
        // slope.
        if(upHillJump && oldHeight<0){
            vPosition.sety(vPosition.gety()-oldHeight);
        }
        // Predicts the next position from horizontal velocity alone, to see whether the ground
        // falls away.
        Vector3D pos = Vector3D.add(vPosition, Vector3D.scalarMul(frame, vVelocity));
        float h = pos.gety()-height/2-groundLevel;
        float grav = (Stats.GRAVITY_ACCELERATION*(frame * frame)/2f);
        // Gravity applies while airborne. It also starts when a hill jump is possible and the
        // predicted height exceeds one frame's free fall, g·frame²/2; with g 10 and frame 0.1 that
        // is 0.05.
        if(((h > grav && hillJumpPossible && vAltitudeVelocity.length() == 0) || vAltitudeVelocity.length() != 0)){
            vAltitudeVelocity.add(new Vector3D(0,-Stats.GRAVITY_ACCELERATION*frame,0));
        }else if ((!isJumpTriggered && canMove) || (!hillJumpPossible && vAltitudeVelocity.length() == 0)){
            // Otherwise the entity is set back on the ground and allowed to move again.
            vPosition.sety(groundLevel+height/2);
            vAltitudeVelocity.setLength(0);
            upHillJump = false;
            canMove = true;
        }else if (!hillJumpPossible && vAltitudeVelocity.length() == 0 && getAltitude() > 2){
            vAltitudeVelocity.add(new Vector3D(0,-Stats.GRAVITY_ACCELERATION*frame,0));
        }
        // Falling faster than the launch speed ends the jump drift.
        if(vAltitudeVelocity.gety() < -jumpSpeed){
            this.isJumpDrift = false;
        }
    }
    private Vector3D movementPlaneRot;
    public void updateGroundPlane(float frame){
        // With equal normals on the ground nothing changes; in the air the normal leans toward the
        // facing direction.
        if((groundPlaneNormal.getx() == movementPlaneNormal.getx() && groundPlaneNormal.gety() == movementPlaneNormal.gety() &&
                                                                groundPlaneNormal.getz() == movementPlaneNormal.getz()) || vAltitudeVelocity.quaterLength()!=0){
             if(vAltitudeVelocity.quaterLength()!=0){
                 Vector3D dir = new Vector3D(vDirection);
                 float val = 2;
                 if(drivingDirection==-1){
                     dir.reverse();
                     val*=2;
                 }
                 // The lean rate grows with speed and falls with mass. Reversing leans toward the
                 // back at half the rate.
                 Vector3D v = Vector3D.scalarMul((vVelocity.length()*frame)/((maxCurrentSpeed)*(mass*val)), Vector3D.sub(dir, movementPlaneNormal));
                 movementPlaneNormal.add(v);
                 movementPlaneNormal.normalize();
                 // Tilt angles in degrees: a normal of (0.5, 0.866, 0) gives z −30 and x 0.
                 movementPlaneRot.setz(-(float)mMath.toDegrees(mMath.asin(movementPlaneNormal.getx())));
                 movementPlaneRot.setx((float)mMath.toDegrees(mMath.asin(movementPlaneNormal.getz())));
             }
        }
        else{
            // Speed is taken as at least 5, so a stopped entity still settles onto a new slope.
            float vel = Math.max(vVelocity.length(),5);
            Vector3D v = Vector3D.scalarMul((vel/(mass))*frame, Vector3D.sub(groundPlaneNormal, movementPlaneNormal));
            // If the step comes out zero, the ground normal is copied outright.
            if(v.quaterLength() == 0){
                movementPlaneNormal.set(groundPlaneNormal);
            }
            movementPlaneNormal.add(v);
            movementPlaneNormal.normalize();
            movementPlaneRot.setz(-(float)mMath.toDegrees(mMath.asin(movementPlaneNormal.getx())));
            movementPlaneRot.setx((float)mMath.toDegrees(mMath.asin(movementPlaneNormal.getz())));
        }
    }
    private float turnAngleChange = 2.0f;

    /**
     * The steering limit falls with speed as 2·maxTurn/((v/vmax)² + 1). With maxTurnAngle 30 it is
     * 60 at rest, 48 at half speed and 30 at top speed; vmax is the larger of the nominal and
     * current top speeds.
     */
    public void calculateTurnAngle() {
        float maxSpeed = maxNominalSpeed;
        if(maxCurrentSpeed > maxSpeed) maxSpeed = maxCurrentSpeed;
        turnAngle = ((turnAngleChange * maxTurnAngle) / (((vEngineVelocity.length() / maxSpeed)
                * (vEngineVelocity.length() / maxSpeed)) * (turnAngleChange - 1) + 1));
    }
    
    /**
     * Order matters here. Old position and engine velocity are saved first for the collision
     * rollback. The turn limit precedes turn, which sets the radius that calculateDirection and
     * the velocity correction use. Engine force is set before acceleration is derived from it, and
     * acceleration before the velocity update.
     */
    public void update(float frame) {
        // Sleeping entities are not simulated at all.
        if(!sleeping){
            vOldPosition.set(vPosition);
            vOldEngineVelocity.set(vEngineVelocity);
            calculateTurnAngle();
            accelerate(frame);
            turn(frame);
            calculateEngineAcceleration();
            calculateDirection(frame);
            calculateEngineVelocity(frame);
            setCartRotation();
            // Horizontal velocity is built fresh each frame: engine first, then collision after
            // its decay, then slope slide.
            vVelocity.set(vEngineVelocity);
            calculateCollisions(frame);
            vVelocity.add(vCollisionVelocity);
            updateGroundPlane(frame);
            // Plays the landing sound for players when vertical speed has shrunk to exactly zero
            // since the value saved at the previous updateAltitude.
            if(isPlayer && Math.abs(oldvAltitudeVelocity.gety())-Math.abs(vAltitudeVelocity.gety()) > 0.0f && vAltitudeVelocity.gety() == 0){
                SoundManager.playSfx(1);
            }
            updateGravityVelocity(frame);
            updateAltitude(frame);
            vVelocity.add(vGravityVelocity);
            // Vertical velocity is added only here; it is never stored in vVelocity.
            vPosition.add(Vector3D.scalarMul(frame, Vector3D.add(vVelocity, vAltitudeVelocity)));
        }
    }
}
