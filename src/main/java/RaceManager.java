import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public class RaceManager {

    Vector3D sv_cam = new Vector3D();
    float sv_boostDist = 0;
    float sv_boostDistStep = 2 * Track.mScale;
    
    Vector3D startPos = new Vector3D(),
            stepPos = new Vector3D(),
            startTar = new Vector3D(),
            stepTar = new Vector3D(),
            bgDir = new Vector3D();
    
    final float camAnimStep1 = 20;
    
    final float camAnimWidthBase = 50;
    final float camAnimDistAdd = 20;
    
    final float camAnimStep5 = 20;
    
    final float camAnimStartHeight = 200;
    
    final float camAnimDistance = 2.5f*MainCanvas.CAMERA_POSITION_DISTANCE;
    
    // cached vectors
    Vector3D tc_trA = new Vector3D(), tc_trB = new Vector3D(), tc_trC = new Vector3D(), tc_trp = new Vector3D();

    Vector3D v0=new Vector3D(), v1=new Vector3D(), v2=new Vector3D();
    
    // cached vectors for the kart ground level calculation
    Vector3D ckgl_kartPos = new Vector3D(), ckgl_v[] = new Vector3D[30],
        ckgl_P1 = new Vector3D(), ckgl_P2 = new Vector3D(), ckgl_P3 = new Vector3D();
    
    private int[] crtn_pnr = new int[20];

    Vector3D wayDir = new Vector3D(), kartDir = new Vector3D();
        
    // cache vectors
    Vector3D cnpDist = new Vector3D();
    // Cachevariable
    int mBackgroundY = 0;

    // Cached graphics and camera objects
    private static Graphics3D g3d = Graphics3D.getInstance();
    private Camera mCamera;
    private Transform camTransform = new Transform();

    private Background bg;
    public Track m_Track;
    public Kart[] m_Karts;
    public PhysicalEntity[] m_physicalEntities;
    public Gate[] missionDoors;
    public OffroadElement[] m_StaticElements;
    public OnRoadElement[] m_StaticItems;
    public OnRoadElement[] m_DynamicItems;

    public OnRoadElement[] m_RespawnableItems;
    public OnRoadElement[] m_SpawnableItems;
    
    public TrackHelper[] trackHelpers;

    // additional track helpers for retrieval by type
    public TrackHelper[] m_bridge;
    public TrackHelper[][] trackHelpersType;
    public AI[] m_AI;
    private int[][] m_NearestPoint;
    private SimpleObject gate;
    private SimpleObject[] gatePillars = new SimpleObject[2];
    private int spawnableBalls = 15;
    private int spawnableItems = 10;
    private int spawnedBalls = 0;
    
    // minimap element
    public Image img_MiniMap;
    public float scale;
    public int mmapTx, mmapTy;

    // countdown for item respawn
    private int respawn;

    private final int FPS = 30;
    private long time;
    
    Random generator = new Random();
    
    // true if kart k is rendered
    public boolean[] renderKart;
    
    // camera control variables
    private static Vector3D camPos, camDir, camDist;
    public boolean camAnim = false;
    private static int camAnimStep = 0;
    private float frameCount;
    public int facing;
    public boolean rotateLeft;
    public int frameX;
    public static int frameBase = 40;
    
    private int mItemCollisionRadius;
    static final int lapRange = 3;
    
    /**
     * Offroad elements that are used as pillars.
     */
    private OffroadElement[] m_pillars;

    private static final String[] strItemTextureIndex = {"/Sprites/Onroad/gumball.png", "/Sprites/Onroad/item.png",
            "/Sprites/Offroad/fence.png", "/Sprites/Offroad/bush.png", "/Sprites/Offroad/tree.png",
            "/Sprites/Offroad/item_pacman_hay.png", "/Sprites/Offroad/item_ghost_light.png",
            "/Sprites/Offroad/item_ghost_promoboard.png", "/Sprites/Offroad/item_ghost_board.png",
            "/Sprites/Offroad/item_ghost_barrel.png", "/Sprites/Offroad/item_katamari_cow.png",
            "/Sprites/Offroad/item_katamari_mushroom.png", "/Sprites/Offroad/item_katamari_tree.png",
            "/Sprites/Offroad/item_katamari_cone.png", "/Sprites/Offroad/item_digdug_rock.png",
            "/Sprites/Offroad/item_digdug_bush.png", "/Sprites/Offroad/item_digdug_board.png",
            "/Sprites/Offroad/item_digdug_tree.png", "/Sprites/Offroad/item_digdug_crack.png"};
    public int[][] race;
    private Image img_bgLayer1;
    private Image img_bgLayer2;
    private Image img_bgLayer3;
    int[] nearestPoint;
    private float[] cameraMatrix = new float[16];
    private Vector3D sla_zaxis = new Vector3D();
    private Vector3D sla_xaxis = new Vector3D();
    private Vector3D sla_yaxis = new Vector3D();
    private float bgScrollAngle;
    
    public RaceManager(){
        Kart.clearData();
        SimpleObject.clear();
        
        // Free all sprite data from loader.
        SpriteLoader.free();
    }
    
    public void init(int[][] myRace)
    {
        race = myRace;
        init_00();
        Menu.incProgress();
        init_01();
        Menu.incProgress();
        init_02();
        Menu.incProgress();
        init_03();
        Menu.incProgress();
        init_04();
        Menu.incProgress();
        init_05();
    }
    
    public void init_00(){
        m_Track = new Track();
        try{
            if( GameLogic.gameMode == 1 )
                m_Track.init(Stats.missionTracks[GameLogic.gameWorld*3 + GameLogic.gameTrack]);
            else
                m_Track.init(Stats.TRACK_FILE_NAMES[GameLogic.gameWorld][GameLogic.gameTrack]);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void init_01(){
       Gate.clearGates();
       initBackground();
       initMiniMap();
    }
    
    public void init_02(){
        initPhysicalObjects(race);
        initAI(race[0]);
    }
    
    public void init_03(){
        try{
            mItemCollisionRadius = 250 + GameLogic.gameDifficulty*150;
            initOffroads();
            initBridge();
            initPillars();
            if( GameLogic.gameMode != 2 )
            initItems();
        }catch(Exception e){
            System.out.println("Init Offroads or Items Exception");
            e.printStackTrace();
        }
    }
    
    public void init_04(){
        try{ initHelpers(); initDoors(); } 
        catch (Exception e){ System.out.println("Init Helpers or Doors Exception"); e.printStackTrace(); }

        // Initialize nearestPoint caches
        m_NearestPoint = new int[ m_physicalEntities.length ][ 2 ];
    }
    
    public void init_05(){
        // initialize camera
        mCamera = new Camera();
        mCamera.setPerspective(MainCanvas.CAMERA_FOV, 1, 10, MainCanvas.VISIBILITY_LONG_RANGE);
        mCamera.setTranslation(0, 10, 100);
        
        // camera control variables
        camPos = new Vector3D(); camDir = new Vector3D(); camDist = new Vector3D();
        camAnim = false; camAnimStep = 0;
        Kart.beginIntro();
        
        PhysicalEntity.cutoffLevel = (float)Stats.frame[GameLogic.gameDifficulty];

        time = System.currentTimeMillis();
    }
    
    private void initBackground()
    {      
        int wnr = (GameLogic.gameWorld+1);
        int tnr = (GameLogic.gameTrack+1);
        try
        {
            img_bgLayer1 = Image.createImage( "/Sprites/Track/bg_layer_" + wnr + "_1" + ".png" );
            img_bgLayer2 = Image.createImage( "/Sprites/Track/bg_layer_" + wnr + "_2_" + tnr + ".png" );
            img_bgLayer3 = Image.createImage( "/Sprites/Track/bg_layer_" + wnr + "_3" + ".png" );
        }
        catch( Exception e )
        {
            System.out.println( "Error loading background image." );
        }
        
        bg = new Background();
        bg.setColor(9215516);
        bg.setColorClearEnable(false);
    }
    
    private void initMiniMap()
    {
        // get map dimensions
        float minx, maxx, miny, maxy;
        minx = maxx = m_Track.iPoints[0].getx();
        miny = maxy = m_Track.iPoints[0].getz();
        
        for(int i=0; i<m_Track.leftSideVertices.length-1; i+=3)
        {
            if(minx>m_Track.leftSideVertices[i]) minx = m_Track.leftSideVertices[i];
            if(maxx<m_Track.leftSideVertices[i]) maxx = m_Track.leftSideVertices[i];
            if(miny>m_Track.leftSideVertices[i+2]) miny = m_Track.leftSideVertices[i+2];
            if(maxy<m_Track.leftSideVertices[i+2]) maxy = m_Track.leftSideVertices[i+2];
        }
        
        for(int i=0; i<m_Track.rightSideVertices.length-1; i+=3)
        {
            if(minx>m_Track.rightSideVertices[i]) minx = m_Track.rightSideVertices[i];
            if(maxx<m_Track.rightSideVertices[i]) maxx = m_Track.rightSideVertices[i];
            if(miny>m_Track.rightSideVertices[i+2]) miny = m_Track.rightSideVertices[i+2];
            if(maxy<m_Track.rightSideVertices[i+2]) maxy = m_Track.rightSideVertices[i+2];
        }
        
        // Also the shortcuts
        for( int s = 0; s < m_Track.mShortcutsArray.size(); s++ )
        {
            TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt( s );
            
            for(int i=0; i<sc.leftSideVertices.length-1; i+=3)
            {
                if(minx>sc.leftSideVertices[i]) minx = sc.leftSideVertices[i];
                if(maxx<sc.leftSideVertices[i]) maxx = sc.leftSideVertices[i];
                if(miny>sc.leftSideVertices[i+2]) miny = sc.leftSideVertices[i+2];
                if(maxy<sc.leftSideVertices[i+2]) maxy = sc.leftSideVertices[i+2];
            }

            for(int i=0; i<sc.rightSideVertices.length-1; i+=3)
            {
                if(minx>sc.rightSideVertices[i]) minx = sc.rightSideVertices[i];
                if(maxx<sc.rightSideVertices[i]) maxx = sc.rightSideVertices[i];
                if(miny>sc.rightSideVertices[i+2]) miny = sc.rightSideVertices[i+2];
                if(maxy<sc.rightSideVertices[i+2]) maxy = sc.rightSideVertices[i+2];
            }
        }

        // fit minimap size to the track proportions
        int W = (int)(maxx-minx); int H = (int)(maxy-miny);
        
        if(H*GameLogic.HUD_MINIMAP_W>W*GameLogic.HUD_MINIMAP_H) GameLogic.HUD_MINIMAP_W = W*GameLogic.HUD_MINIMAP_H/H;
        else GameLogic.HUD_MINIMAP_H = H*GameLogic.HUD_MINIMAP_W/W;
        
        int x1, y1, x2, y2, x3, y3, x4, y4;

        // get scale factor for map
        if(GameLogic.HUD_MINIMAP_W>GameLogic.HUD_MINIMAP_H) scale = (float)(GameLogic.HUD_MINIMAP_H-2)/H;
        else scale = (float)(GameLogic.HUD_MINIMAP_W-2)/W;

        // get map image
        img_MiniMap = Image.createImage(GameLogic.HUD_MINIMAP_W, GameLogic.HUD_MINIMAP_H);
        Graphics map_Graphics = img_MiniMap.getGraphics();

        // scaling global translation
        mmapTx = -(int)(minx*scale); mmapTy = -(int)(miny*scale);

        // fill bg with yellow, made transparent below
        map_Graphics.setColor(0xFF, 0xFF, 0x0);
        map_Graphics.fillRect(0, 0, GameLogic.HUD_MINIMAP_W, GameLogic.HUD_MINIMAP_H);

        x3 = (int)(m_Track.leftSideVertices[m_Track.leftSideVertices.length-6]*scale);
        y3 = (int)(m_Track.leftSideVertices[m_Track.leftSideVertices.length-4]*scale);
        x4 = (int)(m_Track.rightSideVertices[m_Track.rightSideVertices.length-3]*scale);
        y4 = (int)(m_Track.rightSideVertices[m_Track.rightSideVertices.length-1]*scale);

        // draw colored borders
        for(int i=0; i<m_Track.roadVertices.length/6; i++)
        {
            x1 = x3; y1 = y3; x2 = x4; y2 = y4;

            x3 = (int)(m_Track.leftSideVertices[6*i+0]*scale);
            y3 = (int)(m_Track.leftSideVertices[6*i+2]*scale);
            x4 = (int)(m_Track.rightSideVertices[6*i+3]*scale);
            y4 = (int)(m_Track.rightSideVertices[6*i+5]*scale);
        
            map_Graphics.setColor(127, 127, 127);

            map_Graphics.fillTriangle(x1+mmapTx, y1+mmapTy, x2+mmapTx, y2+mmapTy, x3+mmapTx, y3+mmapTy);
            map_Graphics.fillTriangle(x2+mmapTx, y2+mmapTy, x3+mmapTx, y3+mmapTy, x4+mmapTx, y4+mmapTy);
            map_Graphics.setColor(0, 0, 0);
            map_Graphics.drawLine(x1+mmapTx, y1+mmapTy, x3+mmapTx, y3+mmapTy);
            map_Graphics.drawLine(x2+mmapTx, y2+mmapTy, x4+mmapTx, y4+mmapTy);
        }

        x3 = (int)(m_Track.roadVertices[m_Track.roadVertices.length-6]*scale);
        y3 = (int)(m_Track.roadVertices[m_Track.roadVertices.length-4]*scale);
        x4 = (int)(m_Track.roadVertices[m_Track.roadVertices.length-3]*scale);
        y4 = (int)(m_Track.roadVertices[m_Track.roadVertices.length-1]*scale);

        // draw white road middle
        for(int i=0; i<m_Track.roadVertices.length/6; i++)
        {
            x1 = x3; y1 = y3; x2 = x4; y2 = y4;

            x3 = (int)(m_Track.roadVertices[6*i+0]*scale);
            y3 = (int)(m_Track.roadVertices[6*i+2]*scale);
            x4 = (int)(m_Track.roadVertices[6*i+3]*scale);
            y4 = (int)(m_Track.roadVertices[6*i+5]*scale);
            
            map_Graphics.setColor(0xFF, 0xFF, 0xFF);
            map_Graphics.fillTriangle(x1+mmapTx, y1+mmapTy, x2+mmapTx, y2+mmapTy, x3+mmapTx, y3+mmapTy);
            map_Graphics.fillTriangle(x2+mmapTx, y2+mmapTy, x3+mmapTx, y3+mmapTy, x4+mmapTx, y4+mmapTy);
        }

        // draw start/finish line
        map_Graphics.setColor(255, 0, 0);
        x1 = (int)(m_Track.leftSideVertices[0]*scale);
        y1 = (int)(m_Track.leftSideVertices[2]*scale);
        x2 = (int)(m_Track.rightSideVertices[3]*scale);
        y2 = (int)(m_Track.rightSideVertices[5]*scale);
        map_Graphics.drawLine(x1+mmapTx, y1+mmapTy, x2+mmapTx, y2+mmapTy);

        // read back the pixels
        int[] rgb = new int[GameLogic.HUD_MINIMAP_W*GameLogic.HUD_MINIMAP_H];
        img_MiniMap.getRGB(rgb, 0, GameLogic.HUD_MINIMAP_W, 0, 0, GameLogic.HUD_MINIMAP_W, GameLogic.HUD_MINIMAP_H);

        // convert yellow to transparent, halfalpha the other colors
        for(int i=0; i<rgb.length; i++)
        {
            if(rgb[i]==-256) rgb[i] = 0;
            else rgb[i] &= 0x7fFFffFF;
        }

        img_MiniMap = Image.createRGBImage(rgb, GameLogic.HUD_MINIMAP_W, GameLogic.HUD_MINIMAP_H, true);
    }
    
    // constructs physical objects for each kart and sets them according to race
    private void initPhysicalObjects(int[][] race)
    {
        initKarts(race);

        // fill the entity array with the karts
        m_physicalEntities = new PhysicalEntity[m_Karts.length];

        for(int i=0; i<m_Karts.length; i++)
            m_physicalEntities[i] = m_Karts[i];
            
        // Set current position in the track to be the 0
        for( int i = 0; i < m_physicalEntities.length; i++ )
        {
            m_physicalEntities[i].prevNearestPoint[0] = 0;
            m_physicalEntities[i].prevNearestPoint[1] = 0;
        }
    }
    
    // constructs karts according to value range of parameter race; set additional stats
    private void initKarts(int[][] race)
    {
        // reset kart ids
        Kart.resetIndexes();
        Random r = new Random(System.currentTimeMillis());
        Kart.sun.set(1f+r.nextFloat()*2.5f,0f,1f+r.nextFloat()*2.5f);
        
        int[] ka = race[1], ca = race[0];
        Vector3D loctemp = new Vector3D(), vT, vCs, tmp, offset = new Vector3D();
        
        // initialize start position and turning information
        loctemp.set(m_Track.iPoints[0]); loctemp.add(new Vector3D(0, -4, 0));
        tmp = new Vector3D(m_Track.iPoints[1]); tmp.sub(m_Track.iPoints[0]);
        tmp.normalize();

        vT = Vector3D.sub(m_Track.iPoints[0], m_Track.iPoints[1]); vT.normalize();

        vCs = Vector3D.crossProduct(vT, new Vector3D(0, 1, 0));
        vCs.scalarMul(m_Track.iPointsWidth[0]*0.75f); offset.set(vCs); loctemp.add(vCs);
        vCs.scalarMul((float)2.0/(ka.length+1));

        gate = new SimpleObject();
        gatePillars[0] = new SimpleObject();
        gatePillars[1] = new SimpleObject();
        
        Vector3D P2 = new Vector3D(m_Track.iPoints[0]);
        Vector3D P_P = new Vector3D(m_Track.iPoints[0]);
        Vector3D mid = new Vector3D(m_Track.iPoints[0]);

        gatePillars[0].init("/Sprites/Onroad/pillar.png", 100.0f, m_Track.iPointsWidth[0], true, true);
        gatePillars[1].init("/Sprites/Onroad/pillar.png", 100.0f, m_Track.iPointsWidth[0], true, true);
        
        Vector3D temp = Vector3D.crossProduct(
                Vector3D.sub(m_Track.iPoints[0], m_Track.iPoints[1]), new Vector3D(0, 1, 0));
        temp.setLength(m_Track.iPointsWidth[0] + m_Track.roadSideWidth - 10*Track.mScale);
        P2.add(temp);
        P_P.sub(temp);

        gatePillars[0].setPosition(P2);
        gatePillars[1].setPosition(P_P);
        gatePillars[0].update();
        gatePillars[1].update();

        gate.init("/Sprites/Offroad/gate.png", false, true);
        gate.setSize((m_Track.iPointsWidth[0]+m_Track.roadSideWidth-10)*2.0f, (m_Track.iPointsWidth[0]+m_Track.roadSideWidth-10)*2.0f);
        mid.sety(mid.gety() + m_Track.iPointsWidth[0] - gate.getHeight()/2.0f);
        gate.setPosition(mid);
        
        float angle = (float)mMath.toDegrees(mMath.acos(tmp.getz()));
        
        if( tmp.getx() < 0 )
            angle = -angle;

        gate.setRotation(new Vector3D(0,angle,0));
        gate.update();
        
        m_Karts = new Kart[ka.length];
        renderKart = new boolean[ka.length];
        for(int i=0; i<m_Karts.length; i++)
        {
            int j = i;
            if(j==0) j = (m_Karts.length-1)/2;
            else if(j==(m_Karts.length-1)/2) j = 0;

            loctemp.sub(vCs);
            offset.sub(vCs);
            
            m_Karts[j] = new Kart();
            m_Karts[j].init(loctemp, tmp, offset,
                ka[j], ca[j],
                Stats.kartStats[ca[j]][ka[j]][0],
                Stats.kartStats[ca[j]][ka[j]][1],
                Stats.kartStats[ca[j]][ka[j]][2],
                GameLogic.gameDifficulty,
                ( j == 0 ),
                (Stats.KART_ROLL[ca[j]][ka[j]])/Track.mScale,
                (Stats.KART_DRIFT_ROLL[ca[j]][ka[j]])/Track.mScale
                );
            m_Karts[j].setTrackFriction(2);
        }
        
        // ground level calculation cache vectors
        for(int i=0; i<ckgl_v.length; i++) ckgl_v[i] = new Vector3D();
    }
    
    // constructs AI information for each kart
    public void initAI(int[] ch)
    {
        m_AI = new AI[ch.length];
        m_AI[0] = new AI();
        m_AI[0].init(m_Karts[0], this, 0.9f,0.0f,0.0f,0.1f,0);
        m_AI[0].setSleep();
        // Mission AI
        if( GameLogic.gameMode == 1 )
        {
            for(int i=1; i<m_AI.length; i++)
            {
                m_AI[i] = new AI();
                m_AI[i].init(m_Karts[i], this, aiMissionParameters[0],
                                               aiMissionParameters[1],
                                               aiMissionParameters[2],
                                               aiMissionParameters[3],
                                               aiMissionParameters[4]);
            }
        }
        else 
        {
            for(int i=1; i<m_AI.length; i++)
            {
                m_AI[i] = new AI();
                m_AI[i].init(m_Karts[i], this, Stats.charStats[GameLogic.gameDifficulty][ch[i]][0],
                                               Stats.charStats[GameLogic.gameDifficulty][ch[i]][1],
                                               Stats.charStats[GameLogic.gameDifficulty][ch[i]][2],
                                               Stats.charStats[GameLogic.gameDifficulty][ch[i]][3],
                                               Stats.charStats[GameLogic.gameDifficulty][ch[i]][4]);
            }
        }
    }
    
    /**
     * Camera shaking.
     */
    public static boolean vibrateCamera = false;
    public static float cameraFrameCounter = 0;
    
    /**
     * G-Forces for camera
     */
    public static boolean gForceCamera = false;
    public static Vector3D gForceCameraVector = new Vector3D();
    public static float gForceCameraFrameCounter = 0;
    
    /**
     * Whether the camera is on a shortcut.
     */
    private boolean cameraIsOnShortcut;
    
    /**
     * General purpose flags.
     */
    public boolean as;
    public boolean bs;
    public boolean cs;
    public boolean ds = false;
    
    /**
     * AI parameters for AI behavior during a mission.
     */
    public float[] aiMissionParameters = new float[5];
}
