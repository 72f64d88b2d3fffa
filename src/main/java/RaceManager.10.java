import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public class RaceManager {
	
	private static Graphics3D g3d = Graphics3D.getInstance();
	private Camera mCamera;
    private Transform camTransform = new Transform();
    private Background bg;
    
    public Track m_Track;
    public Kart[] m_Karts;
    public PhysicalEntity[] m_physicalEntities; 
    
    public Gate[] missionDoors;
    
    public OffroadElement[] m_StaticElements;    
    public OnRoadElement[] m_StaticItems, m_DynamicItems, m_RespawnableItems, m_SpawnableItems;
    
    public TrackHelper[] trackHelpers;
    public TrackHelper[] m_bridge;
    
    public AI[] m_AI;   
	private int m_NearestPoint[][];
	
	private SimpleObject gate;	
	private SimpleObject[] gatePillars = new SimpleObject[2];
	
	private int respawn;
	public boolean[] renderKart;
	   
	//external camera variables
	private static Vector3D camPos;
	private static Vector3D camDir;
	private static Vector3D camDist;
    public boolean camAnim;
    
    //steering wheel animation
    public int facing;
    public boolean rotateLeft;
    public int frameX;
    public static int frameBase = 40;
    
    //scrolling background layers
    private Image img_bgLayer1;
    private Image img_bgLayer2;
    private Image img_bgLayer3;
    private float bgScrollAngle;
   
    public void update(float frame){  
    	Vector3D slope = new Vector3D();
    	
    	for (int i = 0; i < m_physicalEntities.length; i++){
    		m_NearestPoint[i] = checkNearestPointEx(m_physicalEntities[i]);
    		m_physicalEntities[i].update(frame);
    	}
    	
    	for (int i = 0; i < m_physicalEntities.length; i++){
    		for (int j = i+1; j < m_physicalEntities.length; j++){
    			if ( (m_NearestPoint[i][0] == m_NearestPoint[j][0] || m_NearestPoint[i][0]-1 == m_NearestPoint[j][0] || m_NearestPoint[i][0]+1 == m_NearestPoint[j][0]) && (m_NearestPoint[i][1] == m_NearestPoint[j][1]) ){
    				checkPhysicalCollisions(m_physicalEntities[i], m_physicalEntities[j]);
    			}
    		}    		
    	}
   	
    	for (int i = 0; i < trackHelpers.length; i++){
    		trackHelpers[i].update(frame);
    	}
    	
    	for (int i = 0; i < missionDoors.length; i++){
    		missionDoors[i].update(frame);
    	}
    	
    	for (int i = 0; i < m_bridge.length; i++){
			m_bridge[i].update(frame);
		}
    	
    	for (int i = 0; i < m_Karts.length; i++){			
			for (int j = 0; j < m_bridge.length; j++){
				checkBridgeCollisions(m_Karts[i], m_bridge[j]);
			}
		}		
		
    	for (int i = 0; i < m_Karts.length; i++){			
			
			if (!m_Karts[i].isSleeping()){
				if (!m_Karts[i].isOnShortcut){
					int temp = m_Karts[i].nearestPoint[0]-1;
					if (temp < 0) temp = 0;
					if (m_Track.mainRoadTextureNr[temp] >= 8 && m_Track.mainRoadTextureNr[temp] <= 10 && m_Karts[i].isGrass == false && m_Karts[i].vAltitudeVelocity.quaterLength() == 0) m_Karts[i].startSlowdown(15, true);
					if (m_Track.mainRoadTextureNr[temp] >= 4 && m_Track.mainRoadTextureNr[temp] <= 6 && m_Karts[i].isGrass == false) m_Karts[i].isOnRocks = true;
					else m_Karts[i].isOnRocks = false;
				} else {
					int temp = m_Karts[i].nearestPoint[0]-1;
					if (temp < 0) temp = 0;
					if (m_Karts[i].nearestPoint[1]-1 >= 0){
						TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(m_Karts[i].nearestPoint[1]-1);
					
						if (sc.mainRoadTextureNr[temp] >= 8 && sc.mainRoadTextureNr[temp] <= 10) m_Karts[i].startSlowdown(15, true);
						if (sc.mainRoadTextureNr[temp] >= 4 && sc.mainRoadTextureNr[temp] <= 6) m_Karts[i].isOnRocks = true;
						else m_Karts[i].isOnRocks = false;
					}
				}
			
				for (int j = 0; j < missionDoors.length; j++){
					checkDoorCollsions(missionDoors[j], m_Karts[i]);
				}
			
				for (int j = 0; j < trackHelpers.length; j++){
					checkTrackHelpersInteractions(m_Karts[i], trackHelpers[j]);				
				}
				
				for (int j = 0; j < m_StaticElements.length; j++){
					if ( Math.abs(m_NearestPoint[i][0] - m_StaticElements[j].nearestPoint[0]) <= 1 && (m_NearestPoint[i][1] == m_StaticElements[j].nearestPoint[1]))
						checkKartOffroadCollisions(m_Karts[i], m_StaticElements[j], frame);
				}	
				
				if (GameLogic.gameMode != 2){
					for (int j = 0; j < m_StaticItems.length; j++){				
						if ( Math.abs(m_NearestPoint[i][0] - m_StaticItems[j].nearestPoint[0]) <= 1 && (m_NearestPoint[i][1] == m_StaticItems[j].nearestPoint[1]) && m_StaticItems[j].active ){
							checkKartItemCollisions(m_Karts[i], m_StaticItems[j]);						
						}
					}
															
					if (GameLogic.gameItems){
						for (int j = 0; j < m_RespawnableItems.length; j++){
							if ( Math.abs(m_NearestPoint[i][0] - m_RespawnableItems[j].nearestPoint[0]) <= 1 && (m_NearestPoint[i][1] == m_RespawnableItems[j].nearestPoint[1]) && m_RespawnableItems[j].active )
								checkKartRespawnableItemCollisions(m_Karts[i], m_RespawnableItems[j]);					
						}
						for (int j = 0; j < m_SpawnableItems.length; j++){
							if ( Math.abs(m_NearestPoint[i][0] - m_SpawnableItems[j].nearestPoint[0]) <= 1 && (m_NearestPoint[i][1] == m_SpawnableItems[j].nearestPoint[1]) && m_SpawnableItems[j].active )
								checkKartSpawnableItemCollisions(m_Karts[i], m_SpawnableItems[j]);
						}
						
						for (int j = 0; j < m_DynamicItems.length; j++){
							if ( Math.abs(m_NearestPoint[i][0] - m_DynamicItems[j].nearestPoint[0]) <= 1 && (m_NearestPoint[i][1] == m_DynamicItems[j].nearestPoint[1]) && m_DynamicItems[j].active )
								checkKartDynamicItemCollisions(m_Karts[i], m_DynamicItems[j], i);
						}
					}
				}
				checkRaceState(m_Karts[i], m_NearestPoint[i]);
			
				dropItem(new Vector3D(m_Karts[i].getPosition()), new Vector3D(m_Karts[i].getDirection()), m_Karts[i].getDroppedItem(), m_Karts[i].isPlayer, i);
			
				if (m_Karts[i].activateFatality && m_Karts[i].isFatality){
					for (int j = 0; j < m_Karts.length; j++){
						m_Karts[j].isScarred = true;
						m_Karts[j].activateFatality = true;
					}
				m_Karts[i].isScarred = false;
				m_Karts[i].activateFatality = false;
				}
			}
    	}
    
    	if (m_Karts[0].isAutopilot && m_AI[0].sleeping){
    		m_AI[0].setAwake();
    	}
    	if (!m_Karts[0].isAutopilot && !m_AI[0].sleeping  && GameLogic.gameState == 6){
    		m_AI[0].setSleep();
    	}
    	
    	for (int i = 0; i < m_physicalEntities.length; i++){
    		checkTrackCollisions(m_physicalEntities[i], m_NearestPoint[i]);
    		m_physicalEntities[i].setPhysicalConstraints(frame);
    	}
    	
    	for (int i = 0; i < m_physicalEntities.length; i++){
    		float height = checkGroundLevel(slope, m_physicalEntities[i].getPosition(), m_NearestPoint[i]) ;
    		if (height != m_physicalEntities[i].getPosition().gety()){
    			m_physicalEntities[i].setGround(height, slope);
    			m_physicalEntities[i].setGroundConstrains(frame);    			
    		}
    		m_Karts[i].updateShadow();
    	}
    	
    	if (GameLogic.gameMode != 2){
			for (int i = 0; i < m_StaticItems.length; i++){
				if (m_StaticItems[i].positionChanged){
					int[] nearestItemPoint = checkNearestPoint(m_StaticItems[i].getPosition());
					updateLevel(m_StaticItems[i], nearestItemPoint);
					m_StaticItems[i].setNearestPoint(nearestItemPoint);
					m_StaticItems[i].update();
					m_StaticItems[i].positionChanged = false;
				}
				if (m_StaticItems[i].shown){				
					if (m_StaticItems[i].animFrame >= 3){
						if(m_StaticItems[i].animRepeat >= 3){
							m_StaticItems[i].animFrame = 1;
							m_StaticItems[i].animRepeat = 0;
							m_StaticItems[i].shown = false;
						} else {
							m_StaticItems[i].animFrame = 1;
							m_StaticItems[i].animRepeat += 1;
						}
					} else m_StaticItems[i].animFrame += 1;
				} else m_StaticItems[i].animFrame = 0;									
			}	
				
						
			if (GameLogic.gameItems){
				respawn--;
				if (respawn < 1){
					for (int i = 0; i < m_RespawnableItems.length; i++){ 
						if (!m_RespawnableItems[i].active){
							m_RespawnableItems[i].respawntime -= 1;
							if (m_RespawnableItems[i].respawntime < 1) m_RespawnableItems[i].Respawn();
						}
						if (m_RespawnableItems[i].positionChanged){
							m_RespawnableItems[i].update();
							m_RespawnableItems[i].positionChanged = false;
						}
					}
					for (int i = 0; i < m_DynamicItems.length; i++){
						if (m_DynamicItems[i].active){
							m_DynamicItems[i].respawntime -= 1;
							if (m_DynamicItems[i].respawntime < 1) m_DynamicItems[i].triggerWall(); 
						}
					}
					respawn = 5;
				}
			
			
				for (int i = 0; i < m_RespawnableItems.length; i++){ 
					if (m_RespawnableItems[i].shown){
						m_RespawnableItems[i].animFrame += 1;
						if (m_RespawnableItems[i].animFrame > 3) {
							m_RespawnableItems[i].animFrame = 0;
							m_RespawnableItems[i].shown = false;
						}
					}
					if (m_RespawnableItems[i].positionChanged){
						m_RespawnableItems[i].update();
						m_RespawnableItems[i].positionChanged = false;
					}
				}
			
				for (int i = 0; i < m_DynamicItems.length; i++){
					if (m_DynamicItems[i].active){
						m_DynamicItems[i].vectSet = false;
						for (int j = 0; j < m_Karts.length; j++){
							checkNearestEnemyPosition(m_DynamicItems[i], m_Karts[j], j);
						}
						m_DynamicItems[i].updatePosition();
						int[] nearestItemPoint = checkNearestPoint(m_DynamicItems[i].getPosition());
						m_DynamicItems[i].setNearestPoint(nearestItemPoint);
						updateLevel(m_DynamicItems[i], nearestItemPoint);
					
						m_DynamicItems[i].vPosition.add(new Vector3D(0, -10,0));
						checkActiveItemCollisions(m_DynamicItems[i],nearestItemPoint);
					
						m_DynamicItems[i].animFrame++;
						if (m_DynamicItems[i].respawntime < 3 ){
							if (m_DynamicItems[i].animFrame > 8) m_DynamicItems[i].animFrame = 7;
						} else if (m_DynamicItems[i].respawntime < 10 ){
							if (m_DynamicItems[i].animFrame > 7) m_DynamicItems[i].animFrame = 3;
						} else if (m_DynamicItems[i].animFrame > 2) m_DynamicItems[i].animFrame = 0;
						m_DynamicItems[i].update();
					} 
				}
			
				for (int i = 0; i < m_SpawnableItems.length; i++){
					if (m_SpawnableItems[i].active){
						m_SpawnableItems[i].updateframe++;
						if (m_SpawnableItems[i].updateframe < 13) m_SpawnableItems[i].animFrame = m_SpawnableItems[i].updateframe/3;
						else if (m_SpawnableItems[i].updateframe > 35){
							m_SpawnableItems[i].animFrame ++;
							m_SpawnableItems[i].updateframe = 16;
							if (m_SpawnableItems[i].animFrame > 4) m_SpawnableItems[i].animFrame = 3;
						}
					}
					if (m_SpawnableItems[i].positionChanged){
						m_SpawnableItems[i].updateframe = 0;
						int[] nearestItemPoint = checkNearestPoint(m_SpawnableItems[i].getPosition());
						updateLevel(m_SpawnableItems[i], nearestItemPoint);
						m_SpawnableItems[i].setNearestPoint(nearestItemPoint);
						m_SpawnableItems[i].vPosition.add(new Vector3D(0, -10 * Track.mScale,0));
						m_SpawnableItems[i].update();
						m_SpawnableItems[i].positionChanged = false;
					}
				}			
			}
		}
    
		if (GameLogic.gameMode != 3){
			//helpers       
			for (int i = 1; i < m_Karts.length; i++) {
				if (m_Karts[i].actPos < m_Karts[0].actPos) {
					m_Karts[i].invisibleHelperBoost =  1.0f + Stats.helperBoost[GameLogic.gameDifficulty] * (m_Karts[0].actPos - m_Karts[i].actPos);
				}else{
					m_Karts[i].invisibleHelperBoost = 1.0f - Stats.helperSlowDown[GameLogic.gameDifficulty] * (m_Karts[i].actPos - m_Karts[0].actPos);
					if (m_Karts[i].invisibleHelperBoost < Stats.helperSlowDownMax[GameLogic.gameDifficulty]) m_Karts[i].invisibleHelperBoost = Stats.helperSlowDownMax[GameLogic.gameDifficulty];
				}
			}
		}
		 
    	checkPosition();
    			 
    	if (camAnim) setAnim(frame);
    	else setView(m_Karts[0]);
    	 
    	if (m_Karts[0].isAutopilot) updateSteeringWheel(m_Karts[0].isTurn);
    	 
    	vibrateCameraUpdate(frame);
    }
    
  
	public void paint(Graphics g) {
		
		int bgk;
		int bk;
		
		bk = 40;   		   		
		
		bgk = (int)(img_bgLayer1.getWidth() - (bgScrollAngle/360.0f * img_bgLayer1.getWidth()));
 		g.drawImage(img_bgLayer1, -bgk, bk, 0);
 		if (-bgk+img_bgLayer1.getWidth() < 240)
			g.drawImage(img_bgLayer1, -bgk+img_bgLayer1.getWidth(), bk, 0);
		else if (-bgk > 0)
			g.drawImage(img_bgLayer1, -bgk-img_bgLayer1.getWidth(), bk, 0);		

		bk = 30;   		   		
		
		bgk = (int)(bgScrollAngle/360.0f * (240+img_bgLayer2.getWidth())) - img_bgLayer2.getWidth();
 		g.drawImage(img_bgLayer2, bgk, bk, 0);
 		
 		if (GameLogic.gameWorld != 1){
 			bk = 60;   		   		
 			
 			bgk = (int)(img_bgLayer3.getWidth() - (double)(bgScrollAngle/360.0 * img_bgLayer3.getWidth())*4.0);
 		
 			g.drawImage(img_bgLayer3, -bgk, bk, 0);
 			g.drawImage(img_bgLayer3, -bgk+img_bgLayer3.getWidth(), bk, 0);
 			g.drawImage(img_bgLayer3, -bgk+img_bgLayer3.getWidth()*2, bk, 0);
 			g.drawImage(img_bgLayer3, -bgk+img_bgLayer3.getWidth()*3, bk, 0);
 		
 			if (-bgk+img_bgLayer3.getWidth()*2< 240){
 				for (int i = 1; i <= 4; i++)
 					g.drawImage(img_bgLayer3, -bgk+img_bgLayer3.getWidth()*i, bk, 0);
 			}
 			if (-bgk > 0){
 				for (int i = 1; i <= 4; i++)
 					g.drawImage(img_bgLayer3, -bgk-img_bgLayer3.getWidth()*i, bk, 0);
 			}
 		}
         		
        try {
			g3d.setCamera(mCamera, camTransform);
		} catch (Exception e){}
		        		 		
		try {			
			g3d.bindTarget(g);    	
		} catch (IllegalStateException e) {
	        g3d.releaseTarget();
	        return;
		}	
			
		g3d.clear(bg);    			 				
		m_Track.renderMainRoad(g3d, m_NearestPoint);
    	m_Track.renderShortcut(g3d, m_NearestPoint);
    	
    	if (isInRange(gate.getPosition(), MainCanvas.VISIBILITY_EXTENDED_RANGE) && (m_NearestPoint[0][1] == 0) && ((m_NearestPoint[0][0] < 2 * m_Track.numInterpolationSteps) || (m_NearestPoint[0][0] > m_Track.iPoints.length - (3* m_Track.numInterpolationSteps)))){
    		gate.render(g3d);
    		gatePillars[0].render(g3d);
    		gatePillars[1].render(g3d);
    	}
    	
    	for (int i = 0; i < trackHelpers.length; i++){	
    		if (isInRange(trackHelpers[i].getPosition(), MainCanvas.VISIBILITY_VERY_SHORT_RANGE))
    			trackHelpers[i].render(g3d);
    	}
    	
    	for (int i = 0; i < missionDoors.length; i++){
    		if (isInRange(missionDoors[i].getPosition(), MainCanvas.VISIBILITY_RANGE))
    			missionDoors[i].render(g3d);
    	}
    	
    	for (int i = 0; i < m_bridge.length; i++){
    		if (isInRange(m_bridge[i].getPosition(), MainCanvas.VISIBILITY_LONG_RANGE))
    			m_bridge[i].render(g3d);
    	}
    	    	
    	for (int i = 0; i < m_Karts.length; i++){
    		if (isInRange(m_Karts[i].getPosition(), MainCanvas.VISIBILITY_RANGE)){ 			
    			m_Karts[i].setTransformations();
    			if (Math.abs(m_Karts[i].nearestPoint[0] - m_Karts[0].nearestPoint[0]) % m_Track.iPoints.length <= 1) m_Karts[i].renderShadow(g3d);
    			renderKart[i] = true;
    		}else{
    			renderKart[i] = false;
    		}
    	}

    	for (int i = 0; i < m_Karts.length; i++){
    		if (renderKart[i]) m_Karts[i].render(g3d);
    	}

    	for (int i = 0; i < m_StaticElements.length; i++){
    		if (isInRange(m_StaticElements[i].vPosition, MainCanvas.VISIBILITY_SHORT_RANGE))
    			m_StaticElements[i].render(g3d);
    	}
    	
    	if (GameLogic.gameMode != 2){    		
    		for (int i = 0; i < m_StaticItems.length; i++){
    			if ((m_StaticItems[i].active || m_StaticItems[i].shown) && isInRange(m_StaticItems[i].vPosition, MainCanvas.VISIBILITY_SHORT_RANGE)) 
    				m_StaticItems[i].render(g3d);
    		}

    		if (GameLogic.gameItems){
    			for (int i = 0; i < m_DynamicItems.length; i++){
    				if (m_DynamicItems[i].active && isInRange(m_DynamicItems[i].vPosition, MainCanvas.VISIBILITY_EXTENDED_RANGE))
    					m_DynamicItems[i].render(g3d);
    			}
    			for (int i = 0; i < m_RespawnableItems.length; i++){
    				if ((m_RespawnableItems[i].active || m_RespawnableItems[i].shown) && isInRange(m_RespawnableItems[i].vPosition, MainCanvas.VISIBILITY_SHORT_RANGE))
    					m_RespawnableItems[i].render(g3d);
    			}
    			for (int i = 0; i < m_SpawnableItems.length; i++){
    				if (m_SpawnableItems[i].active && isInRange(m_SpawnableItems[i].vPosition, MainCanvas.VISIBILITY_SHORT_RANGE))
    					m_SpawnableItems[i].render(g3d);
    			}
    		}
    	} 
    	m_Track.renderRoadWalls(g3d, m_NearestPoint);    	

    	try{m_Track.renderRoadWalls(g3d, m_NearestPoint);} catch (Exception e){}

		try {
			g3d.releaseTarget();
		} catch (Exception e) {}  
	}

	private boolean isInRange(Vector3D pos, float dist){
		camDist.set(pos);
		camDist.sub(camPos);
		
		if (camDist.quaterLength() < dist*dist){
			if (dist == MainCanvas.VISIBILITY_LONG_RANGE) return true;
			if (camDir.isFdir(camDist)) return true;
		}
			
		return false;
	}
	
	
	public void checkPosition(){
		int position;
		for (int j = 0; j < m_Karts.length; j++){
			position = 0;
			for (int i = 0; i < m_Karts.length; i++){
				if (m_Karts[i].actPos > m_Karts[j].actPos) position++;
			}
			m_Karts[j].kartPosition = position;
		}
	}
	
	 private void updateSteeringWheel(byte turn){
    	 facing += turn;
    	 
    	 if (facing < 0){			   
			  rotateLeft = true;
			  if (facing<-3) facing = -3;
			  frameX = (facing * -1) * frameBase;			   
    		  if (turn == 0) facing += 1;		    		  
		  }else if (facing > 0){
			  rotateLeft = false;
			  if (facing>3) facing = 3; 
			  frameX = facing * frameBase;
			  if (turn == 0) facing -= 1;			   
		  }else{
			  frameX = 0;
		  }		
     }
}
