/*
 * A numbered race gate made of two meshes, an arch and a number plate whose image is picked by
 * id+1. init must run first, because every other method reads the gateway mesh. setGround tilts
 * both meshes to the ground slope, and setTrackRotation turns the gate. Each of these recomputes
 * the two pillar positions. The static counter rises with each init and is reset by clearGates.
 * update does nothing, and render draws only while the gate is not sleeping.
 */
import javax.microedition.m3g.Graphics3D;

public class Gate extends TrackObject {
	
	private SimpleObject gateway;
	private SimpleObject number;
	private static int numberOfGates = 0;
	private int gateId;
	/**
	 * Rotations in degrees. x and z come from the ground slope in setGround, and y is the track
	 * heading.
	 */
	Vector3D        movementPlaneRot    =new Vector3D();
	Vector3D 		leftPillarLoc 		=new Vector3D();
	Vector3D 		rightPillarLoc 		=new Vector3D();
	/**
	 * The mesh width is split into sixths. For example, width 12 gives a 4/6 opening of 8 and a
	 * pillar width of 2/6, which is 4.
	 */
	private static final float pillarDiv = 6;
	
	public Gate() {
		vPosition = new Vector3D();
	}
                        
	public void init(Vector3D location, int id) {                            
		gateway = new SimpleObject();
		gateway.init(
			  "/Meshes/Other/missiongate.vam"
			, "/Meshes/Other/missiongate.png"
			, 5
			, false
			, true
		);
		number = new SimpleObject();
		number.init(
              "/Meshes/Other/gatenumber.vam"
            , "/Meshes/Other/mission_0" + (id + 1) + ".png"
            , 5
            , false
            , true
        );		
		vPosition.set(location);
		objectInfo = "gate " + id;
		gateId = id;
		numberOfGates++;
		updatePillars();
	}
	
	public int getGateId() {
		return gateId;
	}
	
	public static void clearGates() {
		numberOfGates = 0;
	}
	
	public void setGround(float h, Vector3D planeNorm)  {
		gateway.setPosition(vPosition);     
		gateway.setGroundLevel(h - gateway.getHeight());
		number.setPosition(vPosition);     
		// The number plate uses the arch's height for its ground offset so both meshes sit at the
		// same level.
		number.setGroundLevel(h - gateway.getHeight());
        vPosition.sety(h);
        // asin of the normal's x and z gives the tilt around z and x. A flat normal (0,1,0) gives
        // 0 for both.
        movementPlaneRot.setz((float)-mMath.toDegrees(mMath.asin(planeNorm.getx())));
        movementPlaneRot.setx((float)( mMath.toDegrees(mMath.asin(planeNorm.getz()))));
        gateway.setRotation(
                new Vector3D(
                        0.0f
                        , 0.0f
                        , 0.0f
                        )
        );    
        gateway.setPlaneRotation(movementPlaneRot);  
        gateway.update();        
        number.setRotation(
                new Vector3D(
                        0.0f
                        , 0.0f
                        , 0.0f
                        )
        );    
        number.setPlaneRotation(movementPlaneRot);  
        number.update();       
        
        updatePillars();
    }
    
    public void setTrackRotation(float rot) {
        movementPlaneRot.sety(rot);
        updatePillars();
    }
    
	private void updatePillars()	{
		// The heading vector is (-sin y, 0, -cos y), so y = 0 gives (0,0,-1). Crossing it with up
		// gives the sideways axis along x for that heading.
		Vector3D dir = new Vector3D(	0.0f * (float)mMath.cos(mMath.toRadians(movementPlaneRot.gety()))+
										-1.0f * (float)mMath.sin(mMath.toRadians(movementPlaneRot.gety())),
										0.0f,
										-0.0f * (float)mMath.sin(mMath.toRadians(movementPlaneRot.gety()))+
										 -1.0f*(float)mMath.cos(mMath.toRadians(movementPlaneRot.gety()))
		);   		
		dir.crossProduct(new Vector3D(0,1,0));
		dir.normalize();		
		
		// The pillars sit half the opening to each side of the centre along the sideways axis. For
		// example, an opening of 8 places them 4 to either side.
		leftPillarLoc = Vector3D.scalarMul(getGateWayWidth() / 2.0f, dir);
		leftPillarLoc.add(vPosition);		
		rightPillarLoc = Vector3D.scalarMul(-getGateWayWidth() / 2.0f, dir);
		rightPillarLoc.add(vPosition);		
	}
		
    /**
     * The gate depth and height use 0.75 of the mesh size, and the top uses 1.25 of the height.
     */
    public float getGateDepth() 	{    	
    	return gateway.getLength()*0.75f;
    }
    
    public float getGateHeight() 	{
    	return gateway.getHeight()*0.75f;
    }

    public float getGateTop() 	{
    	return gateway.getHeight()*1.25f;    	
    }
    
    public float getPillarWidth() 	{
    	return gateway.getWidth() * 2 / pillarDiv;    	
    }
    
    public float getGateWayWidth() 	{
    	return gateway.getWidth() * (4 / pillarDiv);
    }
    
    public Vector3D getLeftPillarLocation() {
    	return leftPillarLoc;
    }
    
    public Vector3D getRightPillarLocation() {
    	return rightPillarLoc;
    }
    
    public void update(float frame) {
    }

    public void render(Graphics3D g3d) {
      if(sleeping == false) {
          gateway.render(g3d);
          number.render(g3d);
      }
    }
}
