import java.util.Random;

public class RaceManager
  {

  public Track m_Track;
    //Track Elements
  public OffroadElement[]	m_StaticElements;
    public OnRoadElement[] m_StaticItems;
    public TrackHelper[] trackHelpers;
    public TrackHelper[] m_bridge;
    public TrackHelper[][] trackHelpersType;
    private int spawnableBalls = 15;
    private int spawnableItems = 10;
    private int spawnedBalls;
    public float scale;
	Random generator;
  
    public OnRoadElement[] m_SpawnableItems;
  	
		private OffroadElement[] m_pillars;
	int[] nearestPoint;
	
	private void initOffroads()
	{
		int sum = 0;
		int step = 1;
		for (int i=2; i<m_Track.mItemArray.length; i++)
		{
				sum += m_Track.mItemArray[i].size()/step;
		}
			m_StaticElements = new OffroadElement[sum];
			for(int si = 0, i=2; i<m_Track.mItemArray.length; i++)
			{		
					float scale = m_Track.mItemScale[i];
					for (int m=0; m<m_Track.mItemArray[i].size(); m+=step)
					{
							m_StaticElements[si] = new OffroadElement();
                            Vector3D tmp = (Vector3D)m_Track.mItemArray[i].elementAt(m);
                            tmp.sety( checkGroundLevel(null, tmp, checkNearestPoint(tmp))-3.0f);
							boolean isTree = false;
							if (i == 4|| i == 11|| i == 12|| i == 17 )
								isTree = true;
							m_StaticElements[si].init(strItemTextureIndex[i], tmp , null, scale, isTree);
							m_StaticElements[si].setNearestPoint(checkNearestPoint(tmp));
							if (++si >= sum)
								return;
					}
					
					
			}			
		
	
	}

  
  
	private void initPillars()
	{
		Vector3D move = new Vector3D();
		Vector3D v = new Vector3D();
		move.set(0.0f, 0.0f, 0.0f);
		m_pillars = new OffroadElement[m_bridge.length*8 ];
	 float scale = 80.0f;
		for(int i=0; i<m_pillars.length; i++)
		{ 
			 m_pillars[i] = new OffroadElement();			
       				
      int j = i%8;		
						
			 move = Vector3D.sub(m_Track.iPoints[m_bridge[i/8].nearestPoint[0]], m_Track.iPoints[m_bridge[i/8].nearestPoint[0]+1]);							
			 
			 move.normalize();
       
	     Vector3D moveFrac = new Vector3D(move);
	     Vector3D side = Vector3D.crossProduct(move, new Vector3D(0.0f, 1.0f, 0.0f));
	     Vector3D sideFrac = new Vector3D(side);		  
			 
	  	 move.scalarMul(150.0f);
	  	 moveFrac.scalarMul(300.0f);
			 side.scalarMul(165.0f);
	  	 sideFrac.scalarMul(50.0f);
       			 
       			
         if ( j >= 0 && j <= 1)
         {      
         	v = Vector3D.sub(m_Track.iPoints[m_bridge[i/8].nearestPoint[0]], side );		
           v = Vector3D.sub(v,move );			
        	 v = Vector3D.sub(v, sideFrac);  
          
           for (int k=0; k<j; k++)
           	v = Vector3D.add(v, moveFrac); 
         }		
         if ( j >= 2 && j <= 3)
         {      
         	v = Vector3D.sub(m_Track.iPoints[m_bridge[i/8].nearestPoint[0]], side );		
           v = Vector3D.sub(v,move );			
        	
          
           for (int k=2; k<j; k++)
           	v = Vector3D.add(v, moveFrac); 
         }		
         else if (j >= 4 && j <= 5)
         {

        	v = Vector3D.add(m_Track.iPoints[m_bridge[i/8].nearestPoint[0]], side );		
            v = Vector3D.sub(v,move );						
        
            
          
           for (int k=0; k<j-4; k++)
            v = Vector3D.add(v, moveFrac); 
         }   
         else if (j >= 6 && j <= 7)
         {      
         			
         	
        	 v = Vector3D.add(m_Track.iPoints[m_bridge[i/8].nearestPoint[0]], side );	
            v = Vector3D.sub(v,move ); 
			v = Vector3D.add(v, sideFrac);
            
           for (int k=2; k<j-4; k++)
            v = Vector3D.add(v, moveFrac); 
         }         
         
         			
			
		
			m_pillars[i].init("/Sprites/Onroad/pillar.png", v , null, scale, false);
			m_pillars[i].setNearestPoint(checkNearestPoint(v));
		}
		
		
	
	}

	
	private void initItems()
	{

        if (GameLogic.gameItems)
        {
              m_SpawnableItems = new OnRoadElement[spawnableItems];
              for(int i=0; i<m_SpawnableItems.length; i++)
              {      m_SpawnableItems[i] = new OnRoadElement();
              }
              for (int i = 0; i < spawnableItems; i++)
              {
                     m_SpawnableItems[i].init("/Sprites/Items/dughole.png",new Vector3D(30.0f,0.0f,30.0f),
                                   new Vector3D(0.0f, 0.0f, 0.0f), false, false, 2, 4);
              }

              m_RespawnableItems = new OnRoadElement[m_Track.mItemArray[1].size()];
              for( int i=0; i<m_RespawnableItems.length; i++ )
              {
                     m_RespawnableItems[i] = new OnRoadElement();
                     Vector3D tmp = (Vector3D)m_Track.mItemArray[1].elementAt(i);
                     if (GameLogic.gameMode == 5)
                     {
                           tmp.sety(checkGroundLevel(null, tmp, checkNearestPoint(tmp)));
                     }

                     m_RespawnableItems[i].init(strItemTextureIndex[1],tmp,null,true,true, 7,3);
                     nearestPoint = checkNearestPoint(m_RespawnableItems[i].getPosition());
                     m_RespawnableItems[i].setNearestPoint(nearestPoint);
                     m_RespawnableItems[i].update();
              }

              m_DynamicItems = new OnRoadElement[spawnableItems];
              for(int i=0; i<m_DynamicItems.length; i++)
              {
                     m_DynamicItems[i] = new OnRoadElement();
              }
              for(int i=0; i<spawnableItems; i++)
              {
                     m_DynamicItems[i].init("/Sprites/Items/katamari.png",new Vector3D(0.0f,0.0f,0.0f),
                                   new Vector3D(0.0f, 0.0f, 0.0f), false, false, 3, 8);
              }

       }

              //Balls Initialization
              spawnedBalls=m_Track.mItemArray[0].size();
              m_StaticItems = new OnRoadElement[spawnedBalls+spawnableBalls];
              for(int i=0;i<m_StaticItems.length;i++)
              {
                     m_StaticItems[i] = new OnRoadElement();
                     m_StaticItems[i].reverseAnim=true;
                     if(i<spawnedBalls)
                     {
                           Vector3D tmp = (Vector3D)m_Track.mItemArray[0].elementAt(i);
                           if( GameLogic.gameMode == 5)
                           {
                                  tmp.sety(checkGroundLevel(null, tmp, checkNearestPoint(tmp)));
                           }
                           else if ((GameLogic.gameMode == 1)&&(GameLogic.gameWorld==1)&&(GameLogic.gameTrack==1))
                           {
                                  // heights are kept as loaded on this track
                           }
                           else
                           {
                                  tmp.sety( checkGroundLevel(null, tmp, checkNearestPoint(tmp))  );
                           }

                           m_StaticItems[i].init(strItemTextureIndex[0],tmp,null, true,false,0,3);
                           nearestPoint = checkNearestPoint(m_StaticItems[i].getPosition());
                           m_StaticItems[i].setNearestPoint(nearestPoint);
                           m_StaticItems[i].update();

                     }
                     else
                           m_StaticItems[i].init(strItemTextureIndex[0],new Vector3D(0.0f,0.0f,0.0f),null,false,false,0,3);
              }

	}
	
	public void initHelpers()
	{
            Vector3D slope = new Vector3D();
            if (m_Track.mHelperArray == null)
            {
                        Vector3D move = new Vector3D();
                        // trackHelpers
                        trackHelpers = new TrackHelper[m_Track.iPoints.length / 6];
                        trackHelpersType = new TrackHelper[4][];

                        int len = trackHelpers.length / 3;
                        int add1 = 0;
                        int add2 = 0;

                        if (trackHelpers.length % 3 == 2)
                        {
                              add1 = 1;
                              add2 = 1;
                        }
                        else if (trackHelpers.length % 3 == 1)
                        {
                              add1 = 1;
                              add2 = 0;
                        }

                        trackHelpersType[0] = new TrackHelper[len + add1];
                        trackHelpersType[1] = new TrackHelper[len + add2];
                        trackHelpersType[2] = new TrackHelper[len];

                        int[] index = new int[4]; //fill index per helper type
                        Random r = new Random(System.currentTimeMillis());

                        for (int i = 0; i < trackHelpers.length; i++)
                        {
                              move.set(r.nextFloat() * 25.0f, r.nextFloat() * 25.0f, r.nextFloat() * 25.0f);
                              trackHelpers[i] = new TrackHelper();

                              trackHelpers[i].init(Vector3D.add(m_Track.iPoints[6 * i + 3], move), i%3, 0);
                              trackHelpers[i].nearestPoint = checkNearestPoint(trackHelpers[i].getPosition());

                              Vector3D tmp = new Vector3D(m_Track.iPoints[trackHelpers[i].nearestPoint[0]]);
                              tmp.sub(m_Track.iPoints[(trackHelpers[i].nearestPoint[0] + 1) % m_Track.iPoints.length]);
                              tmp.normalize();

                              float angle = (float) mMath.toDegrees(mMath.acos(tmp.getz()));
                              if (tmp.getx() < 0)
                              {
                                    angle = -angle;
                              }
                              trackHelpers[i].setTrackRotation(angle - 90.0f);

                              float height = checkGroundLevel(slope, trackHelpers[i].getPosition(), trackHelpers[i].nearestPoint);
                              trackHelpers[i].setGround(height, slope);
                              trackHelpersType[i%3][index[i%3]] = trackHelpers[i];
                              ++index[i%3];
                        }
            }
            else
            {
                  Vector3D tmp = new Vector3D();
                  int sum = (m_Track.mHelperArray[0].size()) + (m_Track.mHelperArray[1].size()) + (m_Track.mHelperArray[2].size());
                  trackHelpers = new TrackHelper[sum];
                  trackHelpersType = new TrackHelper[4][];
                  int len = trackHelpers.length / 3;

                  int index = 0;


                  trackHelpersType[1] = new TrackHelper[m_Track.mHelperArray[0].size()];
                  for( int i = 0; i < m_Track.mHelperArray[0].size(); i++ )
                  {
                        trackHelpers[index] = new TrackHelper();
                        
                        trackHelpers[index].init((Vector3D) m_Track.mHelperArray[0].elementAt(i), 1, 0);
                        trackHelpers[index].nearestPoint = checkNearestPoint(trackHelpers[index].getPosition());

                        if(trackHelpers[index].nearestPoint[1]==0)

                        {
                              tmp = new Vector3D(m_Track.iPoints[trackHelpers[index].nearestPoint[0]]);
                              tmp.sub(m_Track.iPoints[(trackHelpers[index].nearestPoint[0] + 1) % m_Track.iPoints.length]);
                              tmp.normalize();
                        }
                        else
                        {
                              TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(trackHelpers[index].nearestPoint[1] - 1);

                              tmp = new Vector3D(sc.iPoints[trackHelpers[index].nearestPoint[0]]);
                              tmp.sub(sc.iPoints[(trackHelpers[index].nearestPoint[0] + 1) % sc.iPoints.length]);
                              tmp.normalize();
                        }

                        float angle = (float) mMath.toDegrees(mMath.acos(tmp.getz()));

                        if (tmp.getx() < 0)
                        {
                              angle = -angle;
                        }

                        trackHelpers[index].setTrackRotation(angle - 90.0f);

                        float height = checkGroundLevel(slope, trackHelpers[index].getPosition(), trackHelpers[index].nearestPoint);

                        trackHelpers[index].setGround(height, slope);
                        trackHelpersType[1][i] = trackHelpers[index];
                        ++index;
                  }

                  trackHelpersType[0] = new TrackHelper[m_Track.mHelperArray[2].size()];
                  for( int i = 0; i < m_Track.mHelperArray[2].size(); i++ )
                  {
                        trackHelpers[index] = new TrackHelper();
                        trackHelpers[index].init((Vector3D) m_Track.mHelperArray[2].elementAt(i), 0, 0);
                        trackHelpers[index].nearestPoint = checkNearestPoint(trackHelpers[index].getPosition());

                        tmp = new Vector3D(m_Track.iPoints[trackHelpers[index].nearestPoint[0]]);
                        tmp.sub(m_Track.iPoints[(trackHelpers[index].nearestPoint[0] + 1) % m_Track.iPoints.length]);
                        tmp.normalize();

                        float angle = (float) mMath.toDegrees(mMath.acos(tmp.getz()));

                        if (tmp.getx() < 0)
                        {
                              angle = -angle;
                        }
                        trackHelpers[index].setTrackRotation(angle - 90.0f);

                        float height = checkGroundLevel(slope, trackHelpers[index].getPosition(), trackHelpers[index].nearestPoint);

                        trackHelpers[index].setGround(height, slope);
                        trackHelpersType[0][i] = trackHelpers[index];
                        ++index;
                  }

                  trackHelpersType[2] = new TrackHelper[m_Track.mHelperArray[1].size()];
                  for( int i = 0; i < m_Track.mHelperArray[1].size(); i++ )
                  {
                        trackHelpers[index] = new TrackHelper();
                        trackHelpers[index].init((Vector3D) m_Track.mHelperArray[1].elementAt(i), 2, 0);
                        trackHelpers[index].nearestPoint = checkNearestPoint(trackHelpers[index].getPosition());

                        if(trackHelpers[index].nearestPoint[1]==0)

                        {
                              tmp = new Vector3D(m_Track.iPoints[trackHelpers[index].nearestPoint[0]]);
                              tmp.sub(m_Track.iPoints[(trackHelpers[index].nearestPoint[0] + 1) % m_Track.iPoints.length]);
                              tmp.normalize();
                        }
                        else
                        {
                              TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(trackHelpers[index].nearestPoint[1] - 1);

                              tmp = new Vector3D(sc.iPoints[trackHelpers[index].nearestPoint[0]]);
                              tmp.sub(sc.iPoints[(trackHelpers[index].nearestPoint[0] + 1) % sc.iPoints.length]);
                              tmp.normalize();
                        }

                        float angle = (float) mMath.toDegrees(mMath.acos(tmp.getz()));

                        if (tmp.getx() < 0)
                        {
                              angle = -angle;
                        }

                        trackHelpers[index].setTrackRotation(angle - 90.0f);

                        float height = checkGroundLevel(slope, trackHelpers[index].getPosition(), trackHelpers[index].nearestPoint);

                        trackHelpers[index].setGround(height, slope);
                        trackHelpersType[2][i] = trackHelpers[index];
                        ++index;
                  }
            }
        }

	public void initBridge()
	{
            Vector3D move = new Vector3D();
            m_bridge = new TrackHelper[m_Track.mArchPos.length];
            Random r = new Random(System.currentTimeMillis());
            for (int i = 0; i < m_bridge.length; i++)
            {
                  move.set(0.0f, 0.0f, 0.0f);
                  m_bridge[i] = new TrackHelper();
                  int[]temp = checkNearestPoint(m_Track.mArchPos[i]);
                  m_bridge[i].init(m_Track.iPoints[temp[0]], 3,i);
                  m_bridge[i].nearestPoint = checkNearestPoint(m_bridge[i].getPosition());

                  Vector3D tmp = new Vector3D(m_Track.iPoints[m_bridge[i].nearestPoint[0]]);
                  tmp.sub(m_Track.iPoints[m_bridge[i].nearestPoint[0] + 1]);
                  tmp.normalize();

                  float angle = (float) mMath.toDegrees(mMath.acos(tmp.getz()));

                  if (tmp.getx() < 0)
                  {
                        angle = -angle;
                  }
                  m_bridge[i].setTrackRotation(angle - 90.0f);

                  Vector3D slope = new Vector3D();
                  float height = checkGroundLevel(slope, m_bridge[i].getPosition(), m_bridge[i].nearestPoint);

                  m_bridge[i].setGround(height, slope);
            }
        }

	public Gate[] missionDoors;
	
	public int getDoorNumber()
	{
		return missionDoors.length;
	}
	
	private void initDoors()
	{
            missionDoors = new Gate[m_Track.mGatePos.length];

            for (int i = 0; i < missionDoors.length; i++)
            {
                  missionDoors[i] = new Gate();

						missionDoors[i].init(m_Track.mGatePos[i], i);
                  missionDoors[i].nearestPoint = checkNearestPoint(missionDoors[i].getPosition());

                  Vector3D tmp = new Vector3D(m_Track.iPoints[missionDoors[i].nearestPoint[0]]);
                  tmp.sub(m_Track.iPoints[(missionDoors[i].nearestPoint[0] + 1) % m_Track.iPoints.length]);
                  tmp.normalize();

                  float angle = (float) mMath.toDegrees(mMath.acos(tmp.getz()));
                  if (tmp.getx() < 0)
                  {
                        angle = -angle;
                  }

                  missionDoors[i].setTrackRotation(angle - 180.0f);

                  Vector3D slope = new Vector3D();
                  float height = checkGroundLevel(slope, missionDoors[i].getPosition(), missionDoors[i].nearestPoint);

                  missionDoors[i].setGround(height, slope);
            }
        }
	private float pointFromLine(Vector3D point, float a, float b)
	{
		return (float) (Math.abs(a*point.getx()-point.getz()+b)*mMath.invSqrt(1+a*a));
	}
	
	private Vector3D wallCollsion(Vector3D objectPos, Vector3D leftWallPos, Vector3D rightWallPos, float distance)
	{
		float a1 = (leftWallPos.getz()-rightWallPos.getz())/(leftWallPos.getx()-rightWallPos.getx());
		float b1 = rightWallPos.getz() - a1*rightWallPos.getx();
		float dist = pointFromLine(objectPos, a1, b1);
		
		if(dist > distance)
			return null;
		
		float a2 = -1.0f/a1;
		float b2 = leftWallPos.getz() - a2*leftWallPos.getx();
		float a3 = a2;
		float b3 = rightWallPos.getz() - a3*rightWallPos.getx();
		Vector3D dif = Vector3D.sub(leftWallPos, rightWallPos);
		dist = dif.length();
		dist *= 1.05f; //increase error margin
		
		float len = pointFromLine(objectPos, a2, b2) + pointFromLine(objectPos, a3, b3);
		
		if (len > dist)
			return null;
		
		dif.normalize();
		
		return dif;
		
	}
	
	private Vector3D radialCollsion(Vector3D loc, float range, Kart kart)
	{
		Vector3D dist = Vector3D.sub(kart.getPosition(), loc);
		Vector3D oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
		oldPos.scalarDiv(2.0f);
		oldPos = Vector3D.sub(kart.getPosition(), oldPos);
		Vector3D oldDist = Vector3D.sub(loc, oldPos);

		float test = range*range;
		if(dist.quaterLength() < test)
			return Vector3D.normalize(dist);
		else if(oldDist.quaterLength() < test)
			return Vector3D.normalize(oldDist);

		return null;
	}
	
	private void checkDoorCollsions(Gate door, Kart kart)
	{
		Vector3D check;
		
		if (Math.abs(door.nearestPoint[0] - kart.nearestPoint[0]) <= 1)
		{

			check = wallCollsion(kart.getPosition(), door.getLeftPillarLocation(), door.getRightPillarLocation(), door.getGateDepth());
			if(check != null)
			{
				if(kart.getAltitude() >= door.getGateHeight())
				{
					if (kart.getAltitude() < door.getGateTop())
					{
						kart.triggerCollision(check);
					}
				}
				else
				{
					int cd = kart.getCurrentDoor();
					if (cd + 1 == door.getGateId())
						kart.setCurrentDoor(cd+1);
                    else if (kart.isPlayer)
                    {
                        if (cd != door.getGateId())
                                MissionManager.setFail();
                    }
				}
			}
			check = radialCollsion(door.getLeftPillarLocation(), door.getPillarWidth(), kart);
			if(check != null)
			{
				kart.triggerCollision(check);
				return;
			}
					
			check = radialCollsion(door.getRightPillarLocation(), door.getPillarWidth(), kart);
			if(check != null)
			{
				kart.triggerCollision(check);
				return;
			}
		
		}			
	}
       public OnRoadElement[] m_RespawnableItems;
       public OnRoadElement[] m_DynamicItems;
  public void dropItem(Vector3D position,Vector3D direction,int type,boolean isPlayer,int owner)
        {
               if(type==0)
               {
                     for(int x=0;x<spawnableBalls+spawnedBalls;x++)
                     {
                            if(!m_StaticItems[x].active)
                            {
                                  //finds empty ball slot
                                  Random r = new Random(System.currentTimeMillis());
                                  Vector3D pos=new Vector3D(position.getx() + r.nextFloat()*20,0,position.getz() + r.nextFloat()*20);
                                  pos.sety(checkGroundLevel(null, pos, checkNearestPoint(pos)));
                                  m_StaticItems[x].setPosition(pos, direction);
                                  m_StaticItems[x].itemActivate();
                                  if(isPlayer)
                                  {
                                        SoundManager.playSfx(14);
                                  }

                                  return;
                            }
                     }
               }
               else if( type==3 )
               {
                     for(int x=0;x<spawnableItems;x++)
                     {

                            if(!m_SpawnableItems[x].active)
                            {

                                  position.sety(checkGroundLevel(null, position, checkNearestPoint(position)));
                                  m_SpawnableItems[x].setPosition(position, direction);
                                  m_SpawnableItems[x].itemActivate();
                                  if(isPlayer)
                                  {
                                        SoundManager.playSfx(3);
                                  }
                                  return;
                            }
                            if(x==spawnableItems-1)
                            {
                                  int random = generator.nextInt(spawnableItems);
                                  m_SpawnableItems[random].setPosition(position,direction);

                                  if(isPlayer)
                                  {
                                        SoundManager.playSfx(3);
                                  }
                                  return;
                            }
                     }

               }
               else if( type==2 )
               {
                     for(int x=0;x<spawnableItems;x++)
                     {
                            if(!m_DynamicItems[x].active)
                            {
                                  m_DynamicItems[x].setPosition(position, direction);
                                  m_DynamicItems[x].itemActivate();
                                  m_DynamicItems[x].respawntime=90;
                                  m_DynamicItems[x].owner = owner;
                                  if(isPlayer)
                                  {
                                        SoundManager.playSfx(13);
                                  }
                                  return;
                            }
                            if(x==spawnableItems)
                            {
                                  m_DynamicItems[x].setPosition(position, direction);
                                  m_DynamicItems[x].itemActivate();
                                  m_DynamicItems[x].respawntime=90;

                                  if(isPlayer)
                                  {
                                        SoundManager.playSfx(13);
                                  }
                            }
                     }
               }
        }

}
