/*
 * Builds one race and runs it frame by frame. init() loads the track, background, minimap, karts,
 * AI, scenery, bridges with their pillars, items, track helpers and mission doors in a fixed
 * order, then creates the camera. Each update() finds every entity's nearest track point, moves
 * the entities, resolves kart-to-kart, bridge, door, helper, scenery and item contacts, advances
 * laps and item timers, pushes entities back inside the track edges, snaps them to the ground,
 * ranks the karts and places the camera. paint() draws three scrolling 2D background layers and
 * then the 3D scene, culled by distance from the camera. The per-frame nearest-point pairs in
 * m_NearestPoint ([0] point index, [1] shortcut number plus one, or 0 for the main road) drive
 * most checks. The scratch vectors (ckgl_v, tc_*, v0 to v2, cnpDist) are shared and overwritten by
 * whichever check runs next.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/** Handles a race: ranking of the karts' positions along the track and
 * collision detection against the track boundaries.
 */
public class RaceManager {

    /**
     * Camera position, target and up vector handed to setLookAt by both setView and setAnim. They
     * are static, so every RaceManager shares them; setView replaces sv_u with a fresh (0,1,0) on
     * each call.
     */
    public static Vector3D sv_p = new Vector3D();
    public static Vector3D sv_t = new Vector3D();
    public static Vector3D sv_u = new Vector3D(0.0F, 1.0F, 0.0F);
    /**
     * Holds the kart's camera vector, scaled to the current camera distance and then subtracted
     * from the kart position to place the camera behind it.
     */
    Vector3D sv_cam = new Vector3D();
    /**
     * Extra distance added to MainCanvas.CAMERA_POSITION_DISTANCE by setView. It rises while
     * boosting and falls back afterwards, and it can go negative in the isKatamari state, which
     * pulls the camera closer than normal.
     */
    float sv_boostDist = 0;
    /**
     * Amount sv_boostDist changes per setView call. Example: with Track.mScale 1 the step is 2, so
     * relaxing after a boost (four steps per call) shrinks the distance by 8 per frame.
     */
    float sv_boostDistStep = 2 * Track.mScale;
    
    /**
     * Linear interpolation state for the intro fly-over. Each phase computes position = startPos +
     * stepPos * frameCount and target = startTar + stepTar * frameCount. bgDir is the horizontal
     * view direction used to scroll the background.
     */
    Vector3D startPos = new Vector3D(),
            stepPos = new Vector3D(),
            startTar = new Vector3D(),
            stepTar = new Vector3D(),
            bgDir = new Vector3D();
    
    /**
     * Length of phase 1 of the intro in frame units. The 0.05 step used in that phase covers the
     * full distance in exactly these 20 frames.
     */
    final float camAnimStep1 = 20;
    
    /**
     * Base width used to derive the lengths of phases 2 to 4 from the kart count. Example with 8
     * karts: step2 = 50*7/9 ≈ 38.9 and step3 = 50*3/9 ≈ 16.7, because (8-1)/2 is integer division
     * giving 3. step4 = step3 + camAnimDistAdd ≈ 36.7.
     */
    final float camAnimWidthBase = 50;
    final float camAnimDistAdd = 20;
    float camAnimStep2;
    float camAnimStep3;
    float camAnimStep4;
    
    /**
     * Length of the final intro phase, in which the camera settles into the normal chase position
     * and the target rises by CAMERA_TARGET_Y.
     */
    final float camAnimStep5 = 20;
    
    /**
     * Height above the ground of the last kart at which the intro camera starts.
     */
    final float camAnimStartHeight = 200;
    
    /**
     * Camera distance during the fly-over: 2.5 times the normal chase distance.
     */
    final float camAnimDistance = 2.5f*MainCanvas.CAMERA_POSITION_DISTANCE;
    int qp1;
    int qp2;
    
    // cached vectors
    Vector3D tc_trA = new Vector3D(), tc_trB = new Vector3D(), tc_trC = new Vector3D(), tc_trp = new Vector3D();

    /**
     * Edge vectors for the barycentric test in triangleCheck, kept as fields so the test allocates
     * nothing.
     */
    Vector3D v0=new Vector3D(), v1=new Vector3D(), v2=new Vector3D();
    
    // cached vectors for the kart ground level calculation
    Vector3D ckgl_kartPos = new Vector3D(), ckgl_v[] = new Vector3D[30],
        ckgl_P1 = new Vector3D(), ckgl_P2 = new Vector3D(), ckgl_P3 = new Vector3D();
    
    private int[] crtn_pnr = new int[20];

    /**
     * Used by checkTrackHelpersInteractions to compare the kart's heading (bounding box corner 6
     * minus corner 5) with the local track direction.
     */
    Vector3D wayDir = new Vector3D(), kartDir = new Vector3D();
        
    // cache vectors
    Vector3D cnpDist = new Vector3D();
    // Cachevariable
    int mBackgroundY = 0;

    // Cached graphics and camera objects
    private static Graphics3D g3d = Graphics3D.getInstance();
    /**
     * Created in init_05. setLookAt writes its transform every frame, and paint passes it to
     * Graphics3D.
     */
    private Camera mCamera;
    /**
     * Reused transform that setLookAt fills from cameraMatrix; paint also hands it to setCamera.
     */
    private Transform camTransform = new Transform();

    /**
     * Cleared in paint before the 3D pass. initBackground disables its colour clear, so only depth
     * is reset and the 2D layers drawn first stay visible behind the road.
     */
    private Background bg;
    public Track m_Track;
    public Kart[] m_Karts;
    /**
     * Holds the same objects as m_Karts, in the same order. Index i therefore names the same kart
     * in m_physicalEntities, m_Karts, m_NearestPoint and m_AI, and update relies on this when it
     * calls m_Karts[i].updateShadow inside the entity loop.
     */
    public PhysicalEntity[] m_physicalEntities;
    /**
     * One gate per track gate position, with ids matching their array index. Mission karts must
     * pass them in id order (see checkDoorCollsions).
     */
    public Gate[] missionDoors;
    /**
     * Roadside scenery built from track item groups 2 and up; it never moves after initOffroads.
     */
    public OffroadElement[] m_StaticElements;
    /**
     * Balls. The first spawnedBalls entries come from the track file; the remaining spawnableBalls
     * entries are spare slots that dropItem fills for dropped type 0 items.
     */
    public OnRoadElement[] m_StaticItems;
    /**
     * Projectiles dropped as item type 2. While active they home on the nearest kart ahead and
     * expire after Stats.katamariBallLifeLength countdown ticks.
     */
    public OnRoadElement[] m_DynamicItems;

    /**
     * Item boxes from track item group 1. After pickup they stay inactive until their respawn time
     * counts down in update.
     */
    public OnRoadElement[] m_RespawnableItems;
    /**
     * Trap items dropped as type 3; there are spawnableItems slots, reused in a random slot when
     * all are active.
     */
    public OnRoadElement[] m_SpawnableItems;
    
    public TrackHelper[] trackHelpers;

    // additional track helpers for retrieval by type
    public TrackHelper[] m_bridge;
    /**
     * Helpers grouped by type: index 0 slowdown, 1 boost, 2 jump, as checkTrackHelpersInteractions
     * handles them. Only slots 0 to 2 are filled by initHelpers.
     */
    public TrackHelper[][] trackHelpersType;
    /**
     * One AI per kart. m_AI[0] belongs to the player kart and sleeps except while that kart is on
     * autopilot.
     */
    public AI[] m_AI;
    /**
     * Nearest-point pair per entity, replaced with new arrays by checkNearestPointEx at the start
     * of each update. It is allocated in init_04, after the entities exist.
     */
    private int[][] m_NearestPoint;
    /**
     * Start/finish gate and its two pillars; paint draws them only when the player is near point 0
     * of the main road.
     */
    private SimpleObject gate;
    private SimpleObject[] gatePillars = new SimpleObject[2];
    /**
     * Number of spare ball slots appended after the track's own balls.
     */
    private int spawnableBalls = 15;
    /**
     * Capacity of both m_SpawnableItems and m_DynamicItems, and the loop bound dropItem uses for
     * them.
     */
    private int spawnableItems = 10;
    /**
     * Number of balls read from the track file; set in initItems and used by dropItem to find the
     * end of the ball array.
     */
    private int spawnedBalls = 0;
    
    // minimap element
    public Image img_MiniMap;
    /**
     * World-to-minimap pixel factor computed in initMiniMap. It is public, presumably so the HUD
     * can plot karts with the same mapping.
     */
    public float scale;
    /**
     * Pixel offsets that move the track's minimum x/z corner to the image origin; they are added
     * after multiplying by scale.
     */
    public int mmapTx, mmapTy;

    // countdown for item respawn
    private int respawn;

    private final int FPS = 30;
    private long time;
    
    /**
     * Shared random source for item drops and item-box rewards.
     */
    Random generator = new Random();
    
    // true if kart k is rendered
    public boolean[] renderKart;
    
    // camera control variables
    private static Vector3D camPos, camDir, camDist;
    /**
     * True while setAnim drives the camera. init_05 clears it and setAnim clears it again when its
     * last phase ends.
     */
    public boolean camAnim = false;
    /**
     * Current intro phase, 0 to 5. It is static, so it is reset in init_05 for each race.
     */
    private static int camAnimStep = 0;
    /**
     * Frames elapsed in the current intro phase; it advances by the fractional frame value passed
     * to setAnim.
     */
    private float frameCount;
    /**
     * Steering-wheel state for autopilot display: a value clamped to -3..3 by updateSteeringWheel,
     * whose sign sets rotateLeft and whose magnitude picks frameX.
     */
    public int facing;
    public boolean rotateLeft;
    public int frameX;
    /**
     * Pixel width of one steering-wheel frame; frameX = |facing| * frameBase.
     */
    public static int frameBase = 40;
    
    /**
     * A squared pickup radius, since it is compared against quaterLength. Example: difficulty 2
     * gives 250 + 2*150 = 550, a radius of about 23.5 units.
     */
    private int mItemCollisionRadius;
    /**
     * Number of points at each end of the main road inside which a wrap from the end to the start
     * counts as a lap (see checkRaceState).
     */
    static final int lapRange = 3;
    
    /**
     * Offroad elements that are used as pillars.
     */
    private OffroadElement[] m_pillars;

    /**
     * Sprite paths indexed by track item group: 0 balls, 1 item boxes, and 2 onward roadside
     * scenery, matched to mItemArray in initOffroads and initItems.
     */
    private static final String[] strItemTextureIndex = {"/Sprites/Onroad/gumball.png", "/Sprites/Onroad/item.png",
            "/Sprites/Offroad/fence.png", "/Sprites/Offroad/bush.png", "/Sprites/Offroad/tree.png",
            "/Sprites/Offroad/item_pacman_hay.png", "/Sprites/Offroad/item_ghost_light.png",
            "/Sprites/Offroad/item_ghost_promoboard.png", "/Sprites/Offroad/item_ghost_board.png",
            "/Sprites/Offroad/item_ghost_barrel.png", "/Sprites/Offroad/item_katamari_cow.png",
            "/Sprites/Offroad/item_katamari_mushroom.png", "/Sprites/Offroad/item_katamari_tree.png",
            "/Sprites/Offroad/item_katamari_cone.png", "/Sprites/Offroad/item_digdug_rock.png",
            "/Sprites/Offroad/item_digdug_bush.png", "/Sprites/Offroad/item_digdug_board.png",
            "/Sprites/Offroad/item_digdug_tree.png", "/Sprites/Offroad/item_digdug_crack.png"};
    /**
     * race[0] holds the character index and race[1] the kart index for each kart slot; both are
     * indexed by kart number.
     */
    public int[][] race;
    private Image img_bgLayer1;
    private Image img_bgLayer2;
    private Image img_bgLayer3;
    /**
     * Scratch holder for the last nearest point computed while placing items in initItems.
     */
    int[] nearestPoint;
    /**
     * Row-major 4x4 camera-to-world matrix: columns 0 to 2 are the camera's x, y and z axes and
     * column 3 is its position.
     */
    private float[] cameraMatrix = new float[16];
    /**
     * Camera axes built by setLookAt; kept as fields to avoid per-frame allocation.
     */
    private Vector3D sla_zaxis = new Vector3D();
    private Vector3D sla_xaxis = new Vector3D();
    private Vector3D sla_yaxis = new Vector3D();
    /**
     * Horizontal heading of the camera in degrees, 0 to 360, measured from -z; paint converts it
     * into background scroll offsets.
     */
    private float bgScrollAngle;
    
    /**
     * Drops static kart, object and sprite data left from a previous race before anything new is
     * loaded.
     */
    public RaceManager(){
        Kart.clearData();
        SimpleObject.clear();
        
        // Free all sprite data from loader.
        SpriteLoader.free();
    }
    
    /**
     * Runs the six init stages in order; later stages read fields filled by earlier ones, starting
     * with m_Track. Between stages it calls Menu.incProgress so loading progress can advance.
     */
    public void init(int[][] myRace)
    {
        race = myRace;
        // Must come first: every later stage reads m_Track.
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
        // Last, because it starts the kart intro and the camera after everything else exists.
        init_05();
    }
    
    /**
     * Loads the track file. Mission mode indexes missionTracks by gameWorld*3 + gameTrack, which
     * lays out three mission tracks per world; other modes use a [world][track] table. A load
     * exception is only printed and init goes on.
     */
    public void init_00(){
        m_Track = new Track();
        try{
            if( GameLogic.gameMode == GameLogic.MISSION_MODE )
                m_Track.init(Stats.missionTracks[GameLogic.gameWorld*3 + GameLogic.gameTrack]);
            else
                m_Track.init(Stats.TRACK_FILE_NAMES[GameLogic.gameWorld][GameLogic.gameTrack]);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void init_01(){
       // Clears gate data held statically by Gate before this race's doors are created in init_04.
       Gate.clearGates();
       initBackground();
       initMiniMap();
    }
    
    public void init_02(){
        // Karts must exist before initAI, which binds one AI to each kart. Karts are also needed
        // by init_03, because initKarts allocates the ckgl_v scratch vectors that ground-height
        // queries use.
        initPhysicalObjects(race);
        initAI(race[0]);
    }
    
    public void init_03(){
        try{
            // Set before items are placed, since the pickup checks use it each frame. Higher
            // difficulty widens the squared radius by 150 per level.
            mItemCollisionRadius = 250 + GameLogic.gameDifficulty*150;
            // Order matters: initPillars reads m_bridge, so initBridge must run first. All four
            // steps share one try, so an exception in one skips the ones after it.
            initOffroads();
            initBridge();
            initPillars();
            // Trial mode creates no items. update and paint repeat the same test before touching
            // any item array.
            if( GameLogic.gameMode != GameLogic.TRIAL_MODE )
            initItems();
        }catch(Exception e){
            System.out.println("Init Offroads or Items Exception");
            e.printStackTrace();
        }
    }
    
    public void init_04(){
        // Both helpers and doors resolve their nearest track points through checkNearestPoint,
        // which needs the finished track. One exception skips whatever remains of the two.
        try{ initHelpers(); initDoors(); } 
        catch (Exception e){ System.out.println("Init Helpers or Doors Exception"); e.printStackTrace(); }

        // Initialize nearestPoint caches
        m_NearestPoint = new int[ m_physicalEntities.length ][ 2 ];
    }
    
    public void init_05(){
        // initialize camera
        mCamera = new Camera();
        // Field of view from MainCanvas, aspect ratio 1, near plane 10 and far plane at the long
        // visibility range, so nothing beyond VISIBILITY_LONG_RANGE is rendered.
        mCamera.setPerspective(MainCanvas.CAMERA_FOV, 1, 10, MainCanvas.VISIBILITY_LONG_RANGE);
        mCamera.setTranslation(0, 10, 100);
        
        // camera control variables
        camPos = new Vector3D(); camDir = new Vector3D(); camDist = new Vector3D();
        // Both are reset here because camAnimStep is static and may hold a value from a previous
        // race.
        camAnim = false; camAnimStep = 0;
        // Starts the karts' intro state; how this interacts with camAnim is decided outside the
        // shown code.
        Kart.beginIntro();
        
        // The physics cutoff level depends on the chosen difficulty.
        PhysicalEntity.cutoffLevel = Stats.frame[GameLogic.gameDifficulty];

        // Timestamp taken once the race is ready.
        time = System.currentTimeMillis();
    }
    
    private void initBackground()
    {      
        // World and track numbers are 1-based in file names. Example: gameWorld 0 and gameTrack 2
        // load bg_layer_1_1.png, bg_layer_1_2_3.png and bg_layer_1_3.png, so only the middle layer
        // differs per track.
        int wnr = (GameLogic.gameWorld+1);
        int tnr = (GameLogic.gameTrack+1);
        try
        {
            // The first and third layers depend only on the world; the second also on the track.
            img_bgLayer1 = Image.createImage( "/Sprites/Track/bg_layer_" + wnr + "_1" + ".png" );
            img_bgLayer2 = Image.createImage( "/Sprites/Track/bg_layer_" + wnr + "_2_" + tnr + ".png" );
            img_bgLayer3 = Image.createImage( "/Sprites/Track/bg_layer_" + wnr + "_3" + ".png" );
        }
        catch( Exception e )
        {
            // A failed load leaves the remaining layer images null, and paint reads their widths
            // without checking.
            System.out.println( "Error loading background image." );
        }
        
        bg = new Background();
        bg.setColor(9215516);
        // Only depth is cleared by Graphics3D.clear. The background images paint draws first
        // therefore remain under the 3D scene instead of being overwritten by this colour.
        bg.setColorClearEnable(false);
    }
    
    /**
     * Renders the minimap once per race: grey road edges with black outlines, a white road centre
     * and a red start line. Yellow fill is later turned transparent and every other pixel half
     * transparent.
     */
    private void initMiniMap()
    {
        // get map dimensions
        float minx, maxx, miny, maxy;
        // Starts the bounding box at point 0 so that min and max have valid values before the
        // first comparison.
        minx = maxx = m_Track.iPoints[0].getx();
        miny = maxy = m_Track.iPoints[0].getz();
        
        // Vertex arrays are packed x,y,z triples; stepping by 3 reads x at i and z at i+2, so the
        // box is in the ground plane.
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
        
        // Shrinks one side of the HUD box to match the track's proportions. Example: track W=1000,
        // H=500 and a 60x60 box: 500*60 is not greater than 1000*60, so the height becomes
        // 500*60/1000 = 30, giving a 60x30 map.
        if(H*GameLogic.HUD_MINIMAP_W>W*GameLogic.HUD_MINIMAP_H) GameLogic.HUD_MINIMAP_W = W*GameLogic.HUD_MINIMAP_H/H;
        else GameLogic.HUD_MINIMAP_H = H*GameLogic.HUD_MINIMAP_W/W;
        
        int x1, y1, x2, y2, x3, y3, x4, y4;

        // get scale factor for map
        if(GameLogic.HUD_MINIMAP_W>GameLogic.HUD_MINIMAP_H) scale = (float)(GameLogic.HUD_MINIMAP_H-2)/H;
        else scale = (float)(GameLogic.HUD_MINIMAP_W-2)/W;

        // get map image
        img_MiniMap = Image.createImage(GameLogic.HUD_MINIMAP_W, GameLogic.HUD_MINIMAP_H);
        // Drawing goes into a mutable image, which is read back as ARGB below.
        Graphics map_Graphics = img_MiniMap.getGraphics();

        // scaling global translation
        mmapTx = -(int)(minx*scale); mmapTy = -(int)(miny*scale);

        // fill bg with yellow, made transparent below
        map_Graphics.setColor(0xFF, 0xFF, 0x0);
        // Background colour that marks "no track"; the read-back loop turns exactly this colour
        // transparent.
        map_Graphics.fillRect(0, 0, GameLogic.HUD_MINIMAP_W, GameLogic.HUD_MINIMAP_H);

        // Seeds the previous edge with the last point's vertices, so the first loop iteration
        // draws the segment that closes the loop from the last point back to point 0.
        x3 = (int)(m_Track.leftSideVertices[m_Track.leftSideVertices.length-6]*scale);
        y3 = (int)(m_Track.leftSideVertices[m_Track.leftSideVertices.length-4]*scale);
        x4 = (int)(m_Track.rightSideVertices[m_Track.rightSideVertices.length-3]*scale);
        y4 = (int)(m_Track.rightSideVertices[m_Track.rightSideVertices.length-1]*scale);

        // draw colored borders
        for(int i=0; i<m_Track.roadVertices.length/6; i++)
        {
            // The previous point's edge becomes the first two quad corners; the current point
            // supplies the other two.
            x1 = x3; y1 = y3; x2 = x4; y2 = y4;

            // Each point has two vertices per side (6 values). The left edge uses the first vertex
            // of its pair and the right edge the second, the same vertices checkTrackCollisions
            // treats as boundaries.
            x3 = (int)(m_Track.leftSideVertices[6*i+0]*scale);
            y3 = (int)(m_Track.leftSideVertices[6*i+2]*scale);
            x4 = (int)(m_Track.rightSideVertices[6*i+3]*scale);
            y4 = (int)(m_Track.rightSideVertices[6*i+5]*scale);
        
            map_Graphics.setColor(127, 127, 127);

            // A quad between consecutive points is filled as two triangles sharing the x2/x3
            // diagonal.
            map_Graphics.fillTriangle(x1+mmapTx, y1+mmapTy, x2+mmapTx, y2+mmapTy, x3+mmapTx, y3+mmapTy);
            map_Graphics.fillTriangle(x2+mmapTx, y2+mmapTy, x3+mmapTx, y3+mmapTy, x4+mmapTx, y4+mmapTy);
            map_Graphics.setColor(0, 0, 0);
            map_Graphics.drawLine(x1+mmapTx, y1+mmapTy, x3+mmapTx, y3+mmapTy);
            map_Graphics.drawLine(x2+mmapTx, y2+mmapTy, x4+mmapTx, y4+mmapTy);
        }

        // Same closing trick for the road surface, using the last point's two road vertices.
        x3 = (int)(m_Track.roadVertices[m_Track.roadVertices.length-6]*scale);
        y3 = (int)(m_Track.roadVertices[m_Track.roadVertices.length-4]*scale);
        x4 = (int)(m_Track.roadVertices[m_Track.roadVertices.length-3]*scale);
        y4 = (int)(m_Track.roadVertices[m_Track.roadVertices.length-1]*scale);

        // draw white road middle
        for(int i=0; i<m_Track.roadVertices.length/6; i++)
        {
            // White road quads are drawn over the grey edge band, so only the roadside strip stays
            // grey.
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
        // Start line across point 0, from the left edge vertex to the right edge vertex.
        x1 = (int)(m_Track.leftSideVertices[0]*scale);
        y1 = (int)(m_Track.leftSideVertices[2]*scale);
        x2 = (int)(m_Track.rightSideVertices[3]*scale);
        y2 = (int)(m_Track.rightSideVertices[5]*scale);
        map_Graphics.drawLine(x1+mmapTx, y1+mmapTy, x2+mmapTx, y2+mmapTy);

        // read back the pixels
        int[] rgb = new int[GameLogic.HUD_MINIMAP_W*GameLogic.HUD_MINIMAP_H];
        // Reads back ARGB pixels so transparency can be added; MIDP drawing itself cannot write
        // alpha.
        img_MiniMap.getRGB(rgb, 0, GameLogic.HUD_MINIMAP_W, 0, 0, GameLogic.HUD_MINIMAP_W, GameLogic.HUD_MINIMAP_H);

        // convert yellow to transparent, halfalpha the other colors
        for(int i=0; i<rgb.length; i++)
        {
            // -256 is 0xFFFFFF00, the opaque yellow fill as returned by getRGB; it becomes fully
            // transparent. Other pixels have their top alpha bit cleared, taking alpha from 0xFF
            // to 0x7F (about half opacity).
            if(rgb[i]==-256) rgb[i] = 0;
            else rgb[i] &= 0x7fFFffFF;
        }

        // The final image keeps the alpha channel (processAlpha true) and replaces the drawing
        // image.
        img_MiniMap = Image.createRGBImage(rgb, GameLogic.HUD_MINIMAP_W, GameLogic.HUD_MINIMAP_H, true);
    }
    
    // constructs physical objects for each kart and sets them according to race
    private void initPhysicalObjects(int[][] race)
    {
        // Creates the karts and the start gate. The entity array below only wraps these karts, in
        // the same order.
        initKarts(race);

        // fill the entity array with the karts
        m_physicalEntities = new PhysicalEntity[m_Karts.length];

        // Copies references, not karts, so physics updates through either array affect the same
        // objects.
        for(int i=0; i<m_Karts.length; i++)
            m_physicalEntities[i] = m_Karts[i];
            
        // Set current position in the track to be the 0
        for( int i = 0; i < m_physicalEntities.length; i++ )
        {
            // Every entity starts on main-road point 0 as its previous nearest point.
            m_physicalEntities[i].prevNearestPoint[0] = 0;
            m_physicalEntities[i].prevNearestPoint[1] = 0;
        }
    }
    
    // constructs karts according to value range of parameter race; set additional stats
    private void initKarts(int[][] race)
    {
        // reset kart ids
        Kart.resetCutoffLevel();
        // Places the start gate and pillars, then lines the karts up across point 0. It also
        // allocates the 30 ckgl_v scratch vectors that every ground-level and roadside check
        // fills, so it must run before any checkGroundLevel call. A fresh time-seeded Random gives
        // the sun a random x/z direction between 1 and 3.5 per axis.
        Random r = new Random(System.currentTimeMillis());
        Kart.sun.set(1f+r.nextFloat()*2.5f,0f,1f+r.nextFloat()*2.5f);
        
        // ka holds kart model indices and ca character indices, one per kart slot.
        int[] ka = race[1], ca = race[0];
        Vector3D loctemp = new Vector3D(), vT, vCs, tmp, offset = new Vector3D();
        
        // initialize start position and turning information
        loctemp.set(m_Track.iPoints[0]); loctemp.add(new Vector3D(0, -4, 0));
        // Forward direction of the start straight, from point 0 towards point 1, normalised; karts
        // and the gate are oriented by it.
        tmp = new Vector3D(m_Track.iPoints[1]); tmp.sub(m_Track.iPoints[0]);
        tmp.normalize();

        // vT points backwards (point 0 minus point 1); its cross product with up gives the
        // sideways axis for the grid.
        vT = Vector3D.sub(m_Track.iPoints[0], m_Track.iPoints[1]); vT.normalize();

        vCs = Vector3D.crossProduct(vT, new Vector3D(0, 1, 0));
        // Moves the first grid position 0.75 of the road half-width to one side. vCs is then
        // shrunk to the spacing between karts.
        vCs.scalarMul(m_Track.iPointsWidth[0]*0.75f); offset.set(vCs); loctemp.add(vCs);
        // Spacing = 1.5 * width / (n+1). Example: width 100 and 4 karts: the first position is at
        // +75 and the spacing 30, so karts sit at +45, +15, -15 and -45.
        vCs.scalarMul((float)2.0/(ka.length+1));

        gate = new SimpleObject();
        gatePillars[0] = new SimpleObject();
        gatePillars[1] = new SimpleObject();
        
        // Pillars stand on either side of point 0, and the gate hangs at its centre.
        Vector3D leftPillarPos = new Vector3D(m_Track.iPoints[0]);
        Vector3D rightPillarPos = new Vector3D(m_Track.iPoints[0]);
        Vector3D mid = new Vector3D(m_Track.iPoints[0]);

        gatePillars[0].init("/Sprites/Onroad/pillar.png", 100.0f, m_Track.iPointsWidth[0], true, true);
        gatePillars[1].init("/Sprites/Onroad/pillar.png", 100.0f, m_Track.iPointsWidth[0], true, true);
        
        // Sideways vector across the start line, set to road width plus roadside minus 10*mScale,
        // so the pillars stand just inside the roadside edge.
        Vector3D temp = Vector3D.crossProduct(
                Vector3D.sub(m_Track.iPoints[0], m_Track.iPoints[1]), new Vector3D(0, 1, 0));
        temp.setLength(m_Track.iPointsWidth[0] + m_Track.roadSideWidth - 10*Track.mScale);
        leftPillarPos.add(temp);
        rightPillarPos.sub(temp);

        gatePillars[0].setPosition(leftPillarPos);
        gatePillars[1].setPosition(rightPillarPos);
        gatePillars[0].update();
        gatePillars[1].update();

        // The gate sprite spans both pillars: its size is twice the half-width used for pillar
        // placement (here without the mScale factor).
        gate.init("/Sprites/Offroad/gate.png", false, true);
        gate.setSize((m_Track.iPointsWidth[0]+m_Track.roadSideWidth-10)*2.0f, (m_Track.iPointsWidth[0]+m_Track.roadSideWidth-10)*2.0f);
        // Raises the gate centre so its top lines up with the road width above point 0, minus half
        // the sprite height.
        mid.sety(mid.gety() + m_Track.iPointsWidth[0] - gate.getHeight()/2.0f);
        gate.setPosition(mid);
        
        // Yaw of the forward direction about the y axis: acos of its z component, made negative
        // when x is negative. Example: (1,0,0) gives acos(0) = 90 degrees; (-1,0,0) gives -90.
        float angle = (float)mMath.toDegrees(mMath.acos(tmp.getz()));
        
        if( tmp.getx() < 0 )
            angle = -angle;

        gate.setRotation(new Vector3D(0,angle,0));
        gate.update();
        
        m_Karts = new Kart[ka.length];
        renderKart = new boolean[ka.length];
        for(int i=0; i<m_Karts.length; i++)
        {
            // Swaps slot 0 with the middle slot (n-1)/2, so the player kart (index 0) starts
            // mid-grid. Example with 4 karts: kart 1 takes the first position (+45), kart 0 the
            // second (+15), and karts 2 and 3 the rest.
            int j = i;
            if(j==0) j = (m_Karts.length-1)/2;
            else if(j==(m_Karts.length-1)/2) j = 0;

            // Each kart takes the next grid position; offset tracks the same lateral shift
            // relative to point 0.
            loctemp.sub(vCs);
            offset.sub(vCs);
            
            m_Karts[j] = new Kart();
            // Kart stats come from Stats by [character][kart]. The sixth-from-last argument is
            // true only for index 0, the player, and the roll values are divided by Track.mScale.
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
            // Every kart starts with the same track friction value.
            m_Karts[j].setTrackFriction(2);
        }
        
        // ground level calculation cache vectors
        for(int i=0; i<ckgl_v.length; i++) ckgl_v[i] = new Vector3D();
    }
    
    // constructs AI information for each kart
    public void initAI(int[] ch)
    {
        // AI 0 drives the player kart only on autopilot, so it is created asleep; update wakes it
        // when autopilot starts.
        m_AI = new AI[ch.length];
        // Its fixed parameters differ from any opponent's.
        m_AI[0] = new AI();
        m_AI[0].init(m_Karts[0], this, 0.9f,0.0f,0.0f,0.1f,0);
        // Starts asleep so the player keeps control at race start.
        m_AI[0].setSleep();
        // Mission AI
        if( GameLogic.gameMode == GameLogic.MISSION_MODE )
        {
            // Every mission opponent shares the five parameters in aiMissionParameters, which
            // callers can set before init runs.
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
            // Outside missions, each opponent's parameters come from Stats.charStats, indexed by
            // difficulty and that kart's character.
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
    /**
     * Shake strength: set to the player's speed on impact, reduced each frame by
     * vibrateCameraUpdate, and used as the power of vibrateCameraPosition.
     */
    public static float cameraFrameCounter = 0;
    
    /**
     * G-Forces for camera
     */
    public static boolean gForceCamera = false;
    /**
     * The player's speed vector captured on impact; gForceCameraPosition turns it into a position
     * offset for the camera.
     */
    public static Vector3D gForceCameraVector = new Vector3D();
    /**
     * Frames the g-force offset has left: 4 after scenery hits and 8 after bridge pillar hits.
     */
    public static float gForceCameraFrameCounter = 0;
    
    /**
     * Whether the camera is on a shortcut.
     */
    private boolean cameraIsOnShortcut;
    
    /**
     * Start countdown flags: each step's light or sound is given once.
     */
    public boolean count3Shown;
    public boolean count2Beeped;
    public boolean count1Beeped;
    public boolean goPlayed = false;
    
    /**
     * AI parameters for AI behavior during a mission.
     */
    public float[] aiMissionParameters = new float[5];

	
	private void initOffroads()
	{
		// Counts the elements to create from item group 2 upward. step 1 keeps every element; a
		// larger step would keep every step-th one.
		int sum = 0;
		int step = 1;
		for (int i=2; i<m_Track.mItemArray.length; i++)
		{
				// Integer division per group keeps the count in line with the m += step loop
				// below.
				sum += m_Track.mItemArray[i].size()/step;
		}
			m_StaticElements = new OffroadElement[sum];
			for(int si = 0, i=2; i<m_Track.mItemArray.length; i++)
			{		
					// Each item group has its own sprite scale read from the track.
					float scale = m_Track.mItemScale[i];
					for (int m=0; m<m_Track.mItemArray[i].size(); m+=step)
					{
							m_StaticElements[si] = new OffroadElement();
                            // The position vector is taken straight from the track's list, so
                            // setting y below changes the stored track data as well.
                            Vector3D tmp = (Vector3D)m_Track.mItemArray[i].elementAt(m);
                            // Sinks the element 3 units below the road surface height found at its
                            // position.
                            tmp.sety( checkGroundLevel(null, tmp, checkNearestPoint(tmp))-3.0f);
							// Groups 4, 11, 12 and 17 are treated as trees, which use a separate
							// collision distance in checkKartOffroadCollisions.
							boolean isTree = false;
							if (i == 4|| i == 11|| i == 12|| i == 17 )
								isTree = true;
							m_StaticElements[si].init(strItemTextureIndex[i], tmp , null, scale, isTree);
							m_StaticElements[si].setNearestPoint(checkNearestPoint(tmp));
							// Stops once the array is full, which also ends both loops.
							if (++si >= sum)
								return;
					}
					
					
			}			
		
	
	}

  
  
	private void initPillars()
	{
		// Builds eight pillars per bridge. Pillars 0 to 3 form one rectangle on one side of the
		// road and 4 to 7 another on the opposite side; checkBridgeCollisions tests karts against
		// these two rectangles.
		Vector3D move = new Vector3D();
		Vector3D v = new Vector3D();
		move.set(0.0f, 0.0f, 0.0f);
		// Pillar i belongs to bridge i/8 and is corner i%8 of that bridge, so
		// checkBridgeCollisions finds them at bridge.num*8 onward.
		m_pillars = new OffroadElement[m_bridge.length*8 ];
	 float scale = 80.0f;
		for(int i=0; i<m_pillars.length; i++)
		{ 
			 m_pillars[i] = new OffroadElement();			
       				
      // Corner index within the bridge's eight pillars.
      int j = i%8;		
						
			 // Unit vector along the track at the bridge (point n minus point n+1, so it points
			 // backwards). side is perpendicular to it in the ground plane.
			 move = Vector3D.sub(m_Track.iPoints[m_bridge[i/8].nearestPoint[0]], m_Track.iPoints[m_bridge[i/8].nearestPoint[0]+1]);							
			 
			 move.normalize();
       
	     Vector3D moveFrac = new Vector3D(move);
	     // side is the road's lateral axis; move/moveFrac measure along the track and
	     // side/sideFrac across it.
	     Vector3D side = Vector3D.crossProduct(move, new Vector3D(0.0f, 1.0f, 0.0f));
	     Vector3D sideFrac = new Vector3D(side);		  
			 
	  	 // Distances: corners start 150 back along move, rows are 300 apart along the track, inner
	  	 // columns are 165 to each side and outer columns 50 further out.
	  	 move.scalarMul(150.0f);
	  	 moveFrac.scalarMul(300.0f);
			 side.scalarMul(165.0f);
	  	 sideFrac.scalarMul(50.0f);
       			 
       			
         // Corners 0 and 1 form the outer column on the -side (lateral -215), at -150 and +150
         // along the track.
         if ( j >= 0 && j <= 1)
         {      
         	v = Vector3D.sub(m_Track.iPoints[m_bridge[i/8].nearestPoint[0]], side );		
           v = Vector3D.sub(v,move );			
        	 v = Vector3D.sub(v, sideFrac);  
          
           for (int k=0; k<j; k++)
           	v = Vector3D.add(v, moveFrac); 
         }		
         // Corners 2 and 3 form the inner column on the -side (lateral -165); the else-if chain
         // below belongs to this if, not to the first one.
         if ( j >= 2 && j <= 3)
         {      
         	v = Vector3D.sub(m_Track.iPoints[m_bridge[i/8].nearestPoint[0]], side );		
           v = Vector3D.sub(v,move );			
        	
          
           for (int k=2; k<j; k++)
           	v = Vector3D.add(v, moveFrac); 
         }		
         else if (j >= 4 && j <= 5)
         {

        	// Corners 4 and 5 form the inner column on the +side (lateral +165).
        	v = Vector3D.add(m_Track.iPoints[m_bridge[i/8].nearestPoint[0]], side );		
            v = Vector3D.sub(v,move );						
        
            
          
           for (int k=0; k<j-4; k++)
            v = Vector3D.add(v, moveFrac); 
         }   
         else if (j >= 6 && j <= 7)
         {      
         			
         	
        	 // Corners 6 and 7 form the outer column on the +side (lateral +215).
        	 v = Vector3D.add(m_Track.iPoints[m_bridge[i/8].nearestPoint[0]], side );	
            v = Vector3D.sub(v,move ); 
			v = Vector3D.add(v, sideFrac);
            
           // Starting k at 2 with bound j-4 adds no moveFrac for corner 6 and one for corner 7,
           // matching the other pairs.
           for (int k=2; k<j-4; k++)
            v = Vector3D.add(v, moveFrac); 
         }         
         
         			
			
		
			// Pillars use a fixed sprite scale of 80 and record their nearest point for later
			// lookups.
			m_pillars[i].init("/Sprites/Onroad/pillar.png", v , null, scale, false);
			m_pillars[i].setNearestPoint(checkNearestPoint(v));
		}
		
		
	
	}

	
	private void initItems()
	{

        // Item boxes, traps and projectiles exist only when items are enabled; balls, created
        // below, exist in every mode that reaches this method.
        if (GameLogic.gameItems)
        {
              // Trap slots are created up front with a placeholder position; dropItem later moves
              // and activates them.
              m_SpawnableItems = new OnRoadElement[spawnableItems];
              for(int i=0; i<m_SpawnableItems.length; i++)
              {      m_SpawnableItems[i] = new OnRoadElement();
              }
              for (int i = 0; i < spawnableItems; i++)
              {
                     m_SpawnableItems[i].init("/Sprites/Items/dughole.png",new Vector3D(30.0f,0.0f,30.0f),
                                   new Vector3D(0.0f, 0.0f, 0.0f), false, false, 2, 4);
              }

              // One item box per position in track item group 1.
              m_RespawnableItems = new OnRoadElement[m_Track.mItemArray[1].size()];
              for( int i=0; i<m_RespawnableItems.length; i++ )
              {
                     m_RespawnableItems[i] = new OnRoadElement();
                     Vector3D tmp = (Vector3D)m_Track.mItemArray[1].elementAt(i);
                     // In mirror mode the stored heights are replaced by the ground height under
                     // the box; other modes keep the loaded height.
                     if (GameLogic.gameMode == GameLogic.MIRROR_MODE)
                     {
                           tmp.sety(checkGroundLevel(null, tmp, checkNearestPoint(tmp)));
                     }

                     m_RespawnableItems[i].init(strItemTextureIndex[1],tmp,null,true,true, 7,3);
                     nearestPoint = checkNearestPoint(m_RespawnableItems[i].getPosition());
                     m_RespawnableItems[i].setNearestPoint(nearestPoint);
                     m_RespawnableItems[i].update();
              }

              // Projectile slots are created up front at the origin; dropItem activates them with
              // an owner and lifetime.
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
              // Track balls come first, then spare slots for dropped balls; dropItem searches the
              // whole range for an inactive slot.
              m_StaticItems = new OnRoadElement[spawnedBalls+spawnableBalls];
              for(int i=0;i<m_StaticItems.length;i++)
              {
                     m_StaticItems[i] = new OnRoadElement();
                     m_StaticItems[i].reverseAnim=true;
                     // Track balls are placed and bound to their nearest point; spare slots start
                     // at the origin until dropItem positions them.
                     if(i<spawnedBalls)
                     {
                           Vector3D tmp = (Vector3D)m_Track.mItemArray[0].elementAt(i);
                           // Heights are re-snapped to the ground except on the one mission track
                           // singled out below.
                           if( GameLogic.gameMode == GameLogic.MIRROR_MODE)
                           {
                                  tmp.sety(checkGroundLevel(null, tmp, checkNearestPoint(tmp)));
                           }
                           else if ((GameLogic.gameMode == GameLogic.MISSION_MODE)&&(GameLogic.gameWorld==GameLogic.GHOST_WORLD)&&(GameLogic.gameTrack==1))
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
            // Shared slope output reused for every helper's ground query.
            Vector3D slope = new Vector3D();
            // Without helper positions in the track file, helpers are generated along the road;
            // otherwise they are read from the file's three helper lists.
            if (m_Track.mHelperArray == null)
            {
                        Vector3D move = new Vector3D();
                        // trackHelpers
                        trackHelpers = new TrackHelper[m_Track.iPoints.length / 6];
                        trackHelpersType = new TrackHelper[4][];

                        // Splits helpers between the three types as i%3 assigns them. Example: 11
                        // helpers gives len 3 with remainder 2, so type 0 gets 4 (i = 0,3,6,9),
                        // type 1 gets 4 (1,4,7,10) and type 2 gets 3 (2,5,8).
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

                        // Per-type write positions in trackHelpersType.
                        for (int i = 0; i < trackHelpers.length; i++)
                        {
                              // Random jitter of 0 to 25 per axis, so generated helpers don't sit
                              // exactly on the centre line.
                              move.set(r.nextFloat() * 25.0f, r.nextFloat() * 25.0f, r.nextFloat() * 25.0f);
                              trackHelpers[i] = new TrackHelper();

                              // Helper i sits at point 6i+3, the middle of its block of six
                              // points, with type i%3.
                              trackHelpers[i].init(Vector3D.add(m_Track.iPoints[6 * i + 3], move), i%3, 0);
                              trackHelpers[i].nearestPoint = checkNearestPoint(trackHelpers[i].getPosition());

                              Vector3D tmp = new Vector3D(m_Track.iPoints[trackHelpers[i].nearestPoint[0]]);
                              tmp.sub(m_Track.iPoints[(trackHelpers[i].nearestPoint[0] + 1) % m_Track.iPoints.length]);
                              tmp.normalize();

                              // Same yaw formula as the start gate, taken from the backward track
                              // direction; the -90 turns the helper across the road.
                              float angle = (float) mMath.toDegrees(mMath.acos(tmp.getz()));
                              if (tmp.getx() < 0)
                              {
                                    angle = -angle;
                              }
                              // The modulo on the next index lets a helper on the last point use
                              // point 0 as its neighbour.
                              trackHelpers[i].setTrackRotation(angle - 90.0f);

                              // Each helper gets the road height and the plane normal under its
                              // position.
                              float height = checkGroundLevel(slope, trackHelpers[i].getPosition(), trackHelpers[i].nearestPoint);
                              trackHelpers[i].setGround(height, slope);
                              trackHelpersType[i%3][index[i%3]] = trackHelpers[i];
                              ++index[i%3];
                        }
            }
            else
            {
                  Vector3D tmp = new Vector3D();
                  // Total helper count across the file's three lists; helpers are appended in the
                  // order type 1, type 0, type 2, using one running index.
                  int sum = (m_Track.mHelperArray[0].size()) + (m_Track.mHelperArray[1].size()) + (m_Track.mHelperArray[2].size());
                  trackHelpers = new TrackHelper[sum];
                  trackHelpersType = new TrackHelper[4][];
                  int len = trackHelpers.length / 3;

                  int index = 0;


                  // List 0 of the file holds type 1 (boost) helpers.
                  trackHelpersType[1] = new TrackHelper[m_Track.mHelperArray[0].size()];
                  for( int i = 0; i < m_Track.mHelperArray[0].size(); i++ )
                  {
                        trackHelpers[index] = new TrackHelper();
                        
                        trackHelpers[index].init((Vector3D) m_Track.mHelperArray[0].elementAt(i), 1, 0);
                        trackHelpers[index].nearestPoint = checkNearestPoint(trackHelpers[index].getPosition());

                        // A helper on a shortcut takes its direction from that shortcut's points;
                        // nearestPoint[1] is the shortcut number plus one.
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

                  // List 2 holds type 0 (slowdown) helpers. This loop always takes the direction
                  // from the main road, even when the nearest point lies on a shortcut.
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

                  // List 1 holds type 2 (jump) helpers; like type 1, they may sit on shortcuts.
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

	/**
	 * Creates one bridge helper per arch position in the track, snapped to the main-road point
	 * nearest the arch. The bridge's array index is passed as its number, which initPillars and
	 * checkBridgeCollisions use to locate its eight pillars.
	 */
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
                  // Type 3 marks a bridge; the third argument stores i as the bridge number.
                  m_bridge[i].init(m_Track.iPoints[temp[0]], 3,i);
                  // Recomputed from the snapped position, so it matches the point used for
                  // placement.
                  m_bridge[i].nearestPoint = checkNearestPoint(m_bridge[i].getPosition());

                  Vector3D tmp = new Vector3D(m_Track.iPoints[m_bridge[i].nearestPoint[0]]);
                  tmp.sub(m_Track.iPoints[m_bridge[i].nearestPoint[0] + 1]);
                  tmp.normalize();

                  float angle = (float) mMath.toDegrees(mMath.acos(tmp.getz()));

                  if (tmp.getx() < 0)
                  {
                        angle = -angle;
                  }
                  // Same yaw as the helpers, turned by -90 degrees to lie across the road.
                  m_bridge[i].setTrackRotation(angle - 90.0f);

                  Vector3D slope = new Vector3D();
                  float height = checkGroundLevel(slope, m_bridge[i].getPosition(), m_bridge[i].nearestPoint);

                  m_bridge[i].setGround(height, slope);
            }
        }
	
	/**
	 * Number of mission doors on this track; it is 0 when the track file lists none.
	 */
	public int getDoorNumber()
	{
		return missionDoors.length;
	}
	
	private void initDoors()
	{
            // One door per gate position; the door's id equals its array index, which fixes the
            // order karts must pass them in.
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

                  // Doors face along the track, so they are turned by -180 degrees rather than the
                  // -90 used for helpers.
                  missionDoors[i].setTrackRotation(angle - 180.0f);

                  Vector3D slope = new Vector3D();
                  float height = checkGroundLevel(slope, missionDoors[i].getPosition(), missionDoors[i].nearestPoint);

                  missionDoors[i].setGround(height, slope);
            }
        }
	/**
	 * Distance in the x/z plane from a point to the line z = a*x + b: |a*x - z + b| / sqrt(1 +
	 * a^2). Example: a = 0, b = 10 and a point with z = 4 gives |-4 + 10| = 6.
	 */
	private float pointFromLine(Vector3D point, float a, float b)
	{
		return Math.abs(a*point.getx()-point.getz()+b)*mMath.invSqrt(1+a*a);
	}
	
	/**
	 * Tests whether an object is within distance of the wall between two pillars and between the
	 * pillars along it. It returns the unit vector from the right pillar to the left one, or null
	 * for no contact. Example: pillars (0,0) and (10,10) give a1 = 1 and b1 = 0; object (5,4) is
	 * 0.71 from the line. Its distances to the two perpendiculars through the pillars are 6.36 and
	 * 7.78, summing to 14.14, which is within 1.05 times the 14.14 pillar gap, so it counts as a
	 * hit.
	 */
	private Vector3D wallCollsion(Vector3D objectPos, Vector3D leftWallPos, Vector3D rightWallPos, float distance)
	{
		float a1 = (leftWallPos.getz()-rightWallPos.getz())/(leftWallPos.getx()-rightWallPos.getx());
		float b1 = rightWallPos.getz() - a1*rightWallPos.getx();
		// First test: how far the object is from the line through both pillars.
		float dist = pointFromLine(objectPos, a1, b1);
		
		if(dist > distance)
			return null;
		
		// Perpendicular lines through each pillar. A point between the pillars has distances to
		// them that add up to the pillar gap, and a point outside the span adds up to more.
		float a2 = -1.0f/a1;
		float b2 = leftWallPos.getz() - a2*leftWallPos.getx();
		float a3 = a2;
		float b3 = rightWallPos.getz() - a3*rightWallPos.getx();
		Vector3D dif = Vector3D.sub(leftWallPos, rightWallPos);
		dist = dif.length();
		// Five percent slack so a point right at a pillar still counts as between them.
		dist *= 1.05f; //increase error margin
		
		// Sum of distances to both perpendiculars, compared with the slackened gap.
		float len = pointFromLine(objectPos, a2, b2) + pointFromLine(objectPos, a3, b3);
		
		if (len > dist)
			return null;
		
		// The wall's direction, normalised, is what callers pass to triggerCollision.
		dif.normalize();
		
		return dif;
		
	}
	
	/**
	 * Circle test against a point, made at the kart's current position and at the midpoint between
	 * its old and new positions. A fast kart that stepped over the circle this frame is still
	 * caught. range is squared before comparing with quaterLength.
	 */
	private Vector3D radialCollsion(Vector3D loc, float range, Kart kart)
	{
		Vector3D dist = Vector3D.sub(kart.getPosition(), loc);
		// Midpoint = current - (current - old)/2.
		Vector3D oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
		oldPos.scalarDiv(2.0f);
		oldPos = Vector3D.sub(kart.getPosition(), oldPos);
		Vector3D oldDist = Vector3D.sub(loc, oldPos);

		// Squared radius, matching quaterLength.
		float test = range*range;
		if(dist.quaterLength() < test)
			return Vector3D.normalize(dist);
		else if(oldDist.quaterLength() < test)
			return Vector3D.normalize(oldDist);

		return null;
	}
	
	/**
	 * Handles a mission door: a kart crossing the opening is either stopped by the crossbar or
	 * counted as passing through, and its pillars push karts away. Only karts within one track
	 * point of the door are considered.
	 */
	private void checkDoorCollsions(Gate door, Kart kart)
	{
		Vector3D check;
		
		// Cheap proximity filter by nearest-point index before any geometry.
		if (Math.abs(door.nearestPoint[0] - kart.nearestPoint[0]) <= 1)
		{

			// The gate depth is the allowed distance from the pillar line.
			check = wallCollsion(kart.getPosition(), door.getLeftPillarLocation(), door.getRightPillarLocation(), door.getGateDepth());
			if(check != null)
			{
				// At or above the gate height the kart hits the top bar, but only below the gate
				// top; above that it clears the door entirely.
				if(kart.getAltitude() >= door.getGateHeight())
				{
					if (kart.getAltitude() < door.getGateTop())
					{
						kart.triggerCollision(check);
					}
				}
				else
				{
					// A kart below the bar passes through. Only the door whose id is current+1
					// advances the count, so doors must be passed in id order.
					int cd = kart.getCurrentDoor();
					if (cd + 1 == door.getGateId())
						kart.setCurrentDoor(cd+1);
                    else if (kart.isPlayer)
                    {
                        // For the player, passing any door other than the next one or the current
                        // one fails the mission; AI karts just don't advance.
                        if (cd != door.getGateId())
                                MissionManager.setFail();
                    }
				}
			}
			// Pillar contacts return after the first hit, so only one pillar can push the kart per
			// call.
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
  /**
   * Places an item dropped by a kart. Type 0 is a ball, type 3 a trap and type 2 a homing
   * projectile owned by the kart at index owner. update calls this every frame for every awake
   * kart with getDroppedItem(); any type other than 0, 2 and 3 falls through and does nothing.
   */
  public void dropItem(Vector3D position,Vector3D direction,int type,boolean isPlayer,int owner)
        {
               // Balls use the first inactive slot across both track balls and spare slots; if
               // every slot is active the drop is lost.
               if(type==0)
               {
                     for(int x=0;x<spawnableBalls+spawnedBalls;x++)
                     {
                            if(!m_StaticItems[x].active)
                            {
                                  //finds empty ball slot
                                  Random r = new Random(System.currentTimeMillis());
                                  // Scatters the ball 0 to 20 units in x and z from the kart, then
                                  // sets its height to the ground under that spot.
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
                     // Traps take the first inactive slot and are placed on the ground at the
                     // kart's position.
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
                            // Reached only if every earlier slot was active and the last one is
                            // too: a random slot is moved to the new position instead.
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
                     // Projectiles take the first inactive slot and get a fresh lifetime and the
                     // dropping kart as owner, so they never hit their owner.
                     for(int x=0;x<spawnableItems;x++)
                     {
                            if(!m_DynamicItems[x].active)
                            {
                                  m_DynamicItems[x].setPosition(position, direction);
                                  m_DynamicItems[x].itemActivate();
                                  m_DynamicItems[x].respawntime=Stats.katamariBallLifeLength;
                                  m_DynamicItems[x].owner = owner;
                                  if(isPlayer)
                                  {
                                        SoundManager.playSfx(13);
                                  }
                                  return;
                            }
                            // When every slot is active, the last slot is taken over and restarted
                            // with the new position, lifetime and owner.
                            if(x==spawnableItems-1)
                            {
                                  m_DynamicItems[x].setPosition(position, direction);
                                  m_DynamicItems[x].itemActivate();
                                  m_DynamicItems[x].respawntime=Stats.katamariBallLifeLength;
                                  m_DynamicItems[x].owner = owner;

                                  if(isPlayer)
                                  {
                                        SoundManager.playSfx(13);
                                  }
                            }
                     }
               }
        }


    // -------------------------------------------------------------------------
    // Camera placement
    // -------------------------------------------------------------------------

    private void setLookAt(Vector3D pos, Vector3D target, Vector3D up) {
        // Horizontal viewing angle, used to scroll the background
        bgDir.set(target);
        bgDir.sub(pos);
        bgDir.sety(0.0F);
        bgDir.normalize();
        // Angle between the horizontal view direction and -z, in degrees, mirrored to 360 minus
        // the angle when x is positive so the range is 0 to 360. Example: direction (0,0,-1) gives
        // 0, (-1,0,0) gives 90 and (1,0,0) gives 270. The division by length is 1 after
        // normalisation.
        bgScrollAngle = (float) mMath.toDegrees(mMath.acos((bgDir.getx() * 0.0F + bgDir.getz() * -1.0F) / bgDir.length()));
        if (bgDir.getx() > 0.0F) {
            bgScrollAngle = 360.0F - bgScrollAngle;
        }
        // camPos and camDir are read by isInRange for culling in paint, so they must match the
        // camera placed here.
        camPos.set(pos);
        camDir.set(target);
        camDir.sub(camPos);
        // Build the camera-to-world matrix from the look-at axes
        sla_zaxis.set(pos);
        // z axis points from target to camera, because an M3G camera looks down its own -z axis.
        sla_zaxis.sub(target);
        sla_zaxis.normalize();
        sla_xaxis.set(up);
        sla_xaxis.crossProduct(sla_zaxis);
        sla_xaxis.normalize();
        sla_yaxis.set(sla_zaxis);
        sla_yaxis.crossProduct(sla_xaxis);
        // Fills the matrix row by row: rows hold the x, y and z components of the three axes, and
        // the fourth column holds the camera position.
        cameraMatrix[0] = sla_xaxis.getx();
        cameraMatrix[1] = sla_yaxis.getx();
        cameraMatrix[2] = sla_zaxis.getx();
        cameraMatrix[3] = pos.getx();
        cameraMatrix[4] = sla_xaxis.gety();
        cameraMatrix[5] = sla_yaxis.gety();
        cameraMatrix[6] = sla_zaxis.gety();
        cameraMatrix[7] = pos.gety();
        cameraMatrix[8] = sla_xaxis.getz();
        cameraMatrix[9] = sla_yaxis.getz();
        cameraMatrix[10] = sla_zaxis.getz();
        cameraMatrix[11] = pos.getz();
        cameraMatrix[12] = 0.0F;
        cameraMatrix[13] = 0.0F;
        cameraMatrix[14] = 0.0F;
        cameraMatrix[15] = 1.0F;
        // The camera node's general transform is replaced by the look-at matrix.
        camTransform.set(cameraMatrix);
        mCamera.setTransform(camTransform);
        // A zero-angle orientation and zero translation reset the node's own rotation and
        // translation components, so only the matrix set above positions the camera.
        mCamera.setOrientation(0.0F, 1.0F, 1.0F, 1.0F);
        mCamera.setTranslation(0.0F, 0.0F, 0.0F);
    }

    private void setView(Kart vehicle) {
        // Chase camera for a kart. The distance stretches or shrinks with the player's state, the
        // result is pushed off the track edges, and camera shake and g-force offsets are added
        // before setLookAt.
        sv_cam.set(vehicle.getCameraVector());
        // Stretch or shrink the camera distance depending on the kart's state
        if (!m_Karts[0].isBoosted && !m_Karts[0].isInvincible) {
            // A set trap pulls the distance to 0.1x speed once deployed, or grows it towards 0.5x
            // speed before that.
            if (m_Karts[0].isTrapSet) {
                if (m_Karts[0].isTrapDeployed) {
                    sv_boostDist = vehicle.vVelocity.length() * 0.1F;
                } else if (!m_Karts[0].isTrapDeployed) {
                    sv_boostDist += sv_boostDistStep;
                    if (sv_boostDist > vehicle.vVelocity.length() * 0.5F) {
                        sv_boostDist = vehicle.vVelocity.length() * 0.5F;
                    }
                }
            } else if (m_Karts[0].isKatamari) {
                // In the isKatamari state the camera moves in, down to -0.5x speed, closer than
                // the base distance.
                sv_boostDist -= sv_boostDistStep;
                if (sv_boostDist < vehicle.vVelocity.length() * -0.5F) {
                    sv_boostDist = vehicle.vVelocity.length() * -0.5F;
                }
            } else if (sv_boostDist >= 0.0F) {
                // Otherwise a positive extra distance shrinks four steps per call but not below
                // 0.4x the speed, so at speed the camera settles slightly back.
                sv_boostDist -= sv_boostDistStep * 4.0F;
                if (sv_boostDist < vehicle.vVelocity.length() * 0.4F) {
                    sv_boostDist = vehicle.vVelocity.length() * 0.4F;
                }
            } else {
                // A negative distance (left from the isKatamari state) recovers four steps per
                // call.
                sv_boostDist += sv_boostDistStep * 4.0F;
            }
        } else {
            // Boost or invincibility grows the distance by 1.1 steps per call up to 0.8x speed.
            // Example: step 2 and speed 100 reach the 80 limit after about 37 calls.
            sv_boostDist += sv_boostDistStep * 1.1F;
            if (sv_boostDist > vehicle.vVelocity.length() * 0.8F) {
                sv_boostDist = vehicle.vVelocity.length() * 0.8F;
            }
        }
        // Camera sits behind the kart along its camera vector at base plus extra distance.
        sv_cam.scalarMul(MainCanvas.CAMERA_POSITION_DISTANCE + sv_boostDist);
        sv_p.set(vehicle.getPosition());
        sv_p.sub(sv_cam);
        // May move sv_p so the camera stays inside the track edges; it must run before sv_p is
        // used below.
        checkCameraCollisions();
        // Looks at a point CAMERA_TARGET_Y above the kart, not at the kart itself.
        sv_t.set(vehicle.getPosition());
        sv_t.sety(sv_t.gety() + MainCanvas.CAMERA_TARGET_Y);
        sv_u = new Vector3D(0.0F, 1.0F, 0.0F);
        // Impact shake moves the target, while the g-force offset below moves the position.
        if (vibrateCamera) {
            sv_t.add(vibrateCameraPosition(cameraFrameCounter));
        }
        // The g-force offset is applied after the wall check, so it can take the camera slightly
        // outside the edge.
        if (gForceCamera) {
            sv_p.add(gForceCameraPosition(gForceCameraVector));
        }
        // Shake the camera on rough ground or while boosting
        if ((m_Karts[0].showGrass || m_Karts[0].showMud || m_Karts[0].isOnRocks || m_Karts[0].isBoosted)
                && m_Karts[0].isPlayer) {
            // Shake on grass, mud, rocks or boost, only for the player's kart: a random 0 to
            // speed*amplitude offset per axis on the target.
            Random r = new Random();
            Vector3D vibrate = new Vector3D();
            vibrate.set(r.nextFloat() * m_Karts[0].actualSpeed.length() * Stats.camShakeAmplitude,
                    r.nextFloat() * m_Karts[0].actualSpeed.length() * Stats.camShakeAmplitude,
                    r.nextFloat() * m_Karts[0].actualSpeed.length() * Stats.camShakeAmplitude);
            sv_t.add(vibrate);
        }
        // An exception in setLookAt is logged with all inputs, and the previous camera transform
        // stays in place for this frame.
        try {
            setLookAt(sv_p, sv_t, sv_u);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(" in setLookAt.").toString());
            System.out.println(new StringBuffer().append("p: ").append(sv_p).toString());
            System.out.println(new StringBuffer().append("t: ").append(sv_t).toString());
            System.out.println(new StringBuffer().append("u: ").append(sv_u).toString());
            System.out.println(new StringBuffer().append("cameraVector: ").append(vehicle.getCameraVector()).toString());
            System.out.println(new StringBuffer().append("kartPosition: ").append(vehicle.getPosition()).toString());
        }
    }

    // Intro camera fly-over from the last kart along the grid to the first kart
    private void setAnim(float frame) {
        // Intro fly-over in five timed phases: descend to in front of the last kart, sweep along
        // the grid to the middle kart, swing the view to kart 0, move behind kart 0, then settle
        // into the chase position. All ground queries pass main-road point 0 as the nearest point;
        // where the position isn't over those triangles, checkGroundLevel returns the position's
        // own height.
        int[] nearestPoint = {0, 0};
        switch (camAnimStep) {
            // Phase 0 runs for one call: camera above the last kart at camAnimStartHeight, looking
            // at it, and phase lengths 2 to 4 computed from the kart count.
            case 0:
                camAnimStep++;
                frameCount = 0.0F;
                // See camAnimWidthBase for a worked example of these three lengths.
                camAnimStep2 = camAnimWidthBase * (m_Karts.length - 1) / (m_Karts.length + 1);
                camAnimStep3 = camAnimWidthBase * ((m_Karts.length - 1) / 2) / (m_Karts.length + 1);
                camAnimStep4 = camAnimWidthBase * ((m_Karts.length - 1) / 2) / (m_Karts.length + 1) + camAnimDistAdd;
                sv_p.set(m_Karts[m_Karts.length - 1].getPosition());
                sv_p.sety(checkGroundLevel(null, sv_p, nearestPoint));
                sv_p.sety(sv_p.gety() + camAnimStartHeight);
                sv_t.set(m_Karts[m_Karts.length - 1].getPosition());
                sv_t.sety(checkGroundLevel(null, sv_t, nearestPoint));
                break;
            // Phase 1: move from above the last kart to a point in front of it, 2.5x the chase
            // distance away.
            case 1:
                if (frameCount < camAnimStep1) {
                    // For the first 10 frames, start and step are recomputed from the kart's
                    // current position, so the path follows any movement of the kart.
                    if (frameCount < 10.0F) {
                        sv_cam.set(m_Karts[m_Karts.length - 1].getCameraVector());
                        sv_cam.setx(-sv_cam.getx());
                        sv_cam.setz(-sv_cam.getz());
                        sv_cam.scalarMul(camAnimDistance);
                        startPos.set(m_Karts[m_Karts.length - 1].getPosition());
                        startPos.sety(checkGroundLevel(null, startPos, nearestPoint));
                        startPos.sety(startPos.gety() + camAnimStartHeight);
                        stepPos.set(m_Karts[m_Karts.length - 1].getPosition());
                        stepPos.sety(checkGroundLevel(null, stepPos, nearestPoint));
                        stepPos.sub(sv_cam);
                        stepPos.sub(startPos);
                        // A step of 0.05 per frame covers the whole path in camAnimStep1 = 20
                        // frames.
                        stepPos.scalarMul(0.05F);
                        sv_t.set(m_Karts[m_Karts.length - 1].getPosition());
                        sv_t.sety(checkGroundLevel(null, sv_t, nearestPoint));
                    }
                    // Position = start + step * frameCount.
                    sv_p.set(stepPos);
                    sv_p.scalarMul(frameCount);
                    sv_p.add(startPos);
                    break;
                }
                // At the end of each phase the next phase's start and step are computed, and sv_p
                // keeps its last value for this frame.
                camAnimStep++;
                frameCount = 0.0F;
                startPos.set(sv_p);
                // The camera vector is negated in x and z, so the camera stands in front of the
                // kart looking back at it.
                sv_cam.set(m_Karts[(m_Karts.length - 1) / 2].getCameraVector());
                sv_cam.setx(-sv_cam.getx());
                sv_cam.setz(-sv_cam.getz());
                sv_cam.scalarMul(camAnimDistance);
                stepPos.set(m_Karts[(m_Karts.length - 1) / 2].getPosition());
                stepPos.sety(checkGroundLevel(null, stepPos, nearestPoint));
                stepPos.sub(sv_cam);
                stepPos.sub(startPos);
                // Dividing by the phase length lets frameCount run from 0 to camAnimStep2 to cover
                // the path.
                stepPos.scalarMul(1.0F / camAnimStep2);
                startTar.set(sv_t);
                stepTar.set(m_Karts[(m_Karts.length - 1) / 2].getPosition());
                stepTar.sety(checkGroundLevel(null, stepTar, nearestPoint));
                stepTar.sub(startTar);
                stepTar.scalarMul(1.0F / camAnimStep2);
                break;
            // Phase 2: position and target move together from the last kart to the middle kart.
            case 2:
                if (frameCount < camAnimStep2) {
                    sv_p.set(stepPos);
                    sv_p.scalarMul(frameCount);
                    sv_p.add(startPos);
                    sv_t.set(stepTar);
                    sv_t.scalarMul(frameCount);
                    sv_t.add(startTar);
                    break;
                }
                // Phase 3 keeps the position and only turns the target to kart 0.
                camAnimStep++;
                frameCount = 0.0F;
                startTar.set(sv_t);
                stepTar.set(m_Karts[0].getPosition());
                stepTar.sety(checkGroundLevel(null, stepTar, nearestPoint));
                stepTar.sub(startTar);
                stepTar.scalarMul(1.0F / camAnimStep3);
                break;
            // Phase 3: target interpolation towards kart 0 over camAnimStep3 frames.
            case 3:
                if (frameCount < camAnimStep3) {
                    sv_t.set(stepTar);
                    sv_t.scalarMul(frameCount);
                    sv_t.add(startTar);
                    break;
                }
                // Phase 4 takes the camera behind kart 0; the camera vector is not negated here.
                camAnimStep++;
                frameCount = 0.0F;
                startPos.set(sv_p);
                // Still at the enlarged intro distance.
                sv_cam.set(m_Karts[0].getCameraVector());
                sv_cam.scalarMul(camAnimDistance);
                stepPos.set(m_Karts[0].getPosition());
                stepPos.sety(checkGroundLevel(null, stepPos, nearestPoint));
                stepPos.sub(sv_cam);
                stepPos.sub(startPos);
                stepPos.scalarMul(1.0F / camAnimStep4);
                break;
            // Phase 4: position moves behind kart 0 over camAnimStep4 frames.
            case 4:
                if (frameCount < camAnimStep4) {
                    sv_p.set(stepPos);
                    sv_p.scalarMul(frameCount);
                    sv_p.add(startPos);
                    break;
                }
                // Phase 5 closes in to the normal chase distance.
                camAnimStep++;
                frameCount = 0.0F;
                startPos.set(sv_p);
                // Normal chase distance, matching what setView uses once the intro ends.
                sv_cam.set(m_Karts[0].getCameraVector());
                sv_cam.scalarMul(MainCanvas.CAMERA_POSITION_DISTANCE);
                stepPos.set(m_Karts[0].getPosition());
                stepPos.sety(checkGroundLevel(null, stepPos, nearestPoint));
                stepPos.sub(sv_cam);
                stepPos.sub(startPos);
                stepPos.scalarMul(0.05F);
                startTar.set(m_Karts[0].getPosition());
                startTar.sety(checkGroundLevel(null, startTar, nearestPoint));
                // The target rises by CAMERA_TARGET_Y over camAnimStep5 frames, reaching the same
                // aim point setView uses.
                stepTar.set(0.0F, MainCanvas.CAMERA_TARGET_Y / camAnimStep5, 0.0F);
                break;
            // Phase 5: final blend; afterwards update hands the camera to setView.
            case 5:
                if (frameCount < camAnimStep5) {
                    sv_p.set(stepPos);
                    sv_p.scalarMul(frameCount);
                    sv_p.add(startPos);
                    sv_t.set(stepTar);
                    sv_t.scalarMul(frameCount);
                    sv_t.add(startTar);
                    break;
                }
                // Ends the intro; from the next update, setView drives the camera.
                camAnim = false;
                break;
            default:
                break;
        }
        // frameCount advances after the phase logic, so each phase starts at frameCount 0 on its
        // first interpolated frame.
        frameCount += frame;
        setLookAt(sv_p, sv_t, sv_u);
    }

    // -------------------------------------------------------------------------
    // Track boundary collisions
    // -------------------------------------------------------------------------

    private void checkTrackCollisions(PhysicalEntity entity, int[] nearestPoint) {
        // Pushes an entity back inside the road edges and records whether a kart is on the
        // roadside strip. Main road and shortcuts are handled by separate branches with the same
        // structure. Sleeping entities are skipped.
        int nearShortcutNr = -1;
        int nearShortcutSide = -1;
        int nearShortcutPoint = -1;
        boolean coll = false;
        float colT = 0.0F;
        // On the main road, points wrap around the closed loop; on shortcuts they are clamped.
        if (!entity.isOnShortcut) {
            if (!entity.isSleeping()) {
                // Only karts get their boost ended or their track section set; other entities are
                // just pushed.
                Kart k = entity.getType() == PhysicalEntity.TYPE_VEHICLE ? (Kart) entity : null;
                Vector3D[] kbb = entity.getBoundingBox();
                Vector3D kartPos = new Vector3D(entity.getPosition());
                Vector3D dist = new Vector3D();
                // Neighbouring track points, wrapping around the closed track
                int p1 = nearestPoint[0] - 1;
                // Wrap uses length-1, so index -1 becomes length-2.
                if (p1 < 0) {
                    p1 += m_Track.iPoints.length - 1;
                } else if (p1 > m_Track.iPoints.length - 1) {
                    p1 -= m_Track.iPoints.length - 1;
                }
                // pp1 is computed with the same wrap.
                int pp1 = p1 - 1;
                if (pp1 < 0) {
                    pp1 += m_Track.iPoints.length - 1;
                } else if (pp1 > m_Track.iPoints.length - 1) {
                    pp1 -= m_Track.iPoints.length - 1;
                }
                dist.set(kartPos);
                dist.sub(m_Track.iPoints[p1]);
                float len1 = dist.length();
                int p2 = nearestPoint[0] + 1;
                if (p2 > m_Track.iPoints.length - 1) {
                    p2 -= m_Track.iPoints.length - 1;
                } else if (p2 < 0) {
                    p2 += m_Track.iPoints.length - 1;
                }
                dist.set(kartPos);
                dist.sub(m_Track.iPoints[p2]);
                float len2 = dist.length();
                // Picks the segment between the nearest point and whichever neighbour is closer.
                // Example: nearest 10 with the kart closer to 11 gives segment 10 to 11.
                if (len1 > len2) {
                    p1 = nearestPoint[0];
                } else {
                    p2 = nearestPoint[0];
                }
                Vector3D vP1L = null;
                Vector3D vP1R = null;
                Vector3D vNL = null;
                Vector3D vNR = null;
                int[] tmpNr = new int[2];
                // If the kart lies inside a roadside triangle, that triangle's segment replaces
                // the guess above.
                if (checkRoadsideTriangeNr(kartPos, nearestPoint, tmpNr)) {
                    p1 = tmpNr[0];
                    p2 = tmpNr[1];
                }
                // Left boundary line through the first vertex of each left pair (6 shorts per
                // point).
                vP1L = new Vector3D(m_Track.leftSideVertices[p1 * 2 * 3 + 0], m_Track.leftSideVertices[p1 * 2 * 3 + 1],
                        m_Track.leftSideVertices[p1 * 2 * 3 + 2]);
                Vector3D vP2L = new Vector3D(m_Track.leftSideVertices[p2 * 2 * 3 + 0],
                        m_Track.leftSideVertices[p2 * 2 * 3 + 1], m_Track.leftSideVertices[p2 * 2 * 3 + 2]);
                // Normal of the left boundary in the ground plane; a negative dot product below is
                // taken as a corner past the edge.
                vNL = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2L, vP1L), new Vector3D(0.0F, 1.0F, 0.0F)));
                // Bounding box corners 4 to 7 are tested against the left edge and 0 to 3 against
                // the right edge.
                for (int i = 0; i < 4; i++) {
                    Vector3D vKP = new Vector3D(kbb[4 + i]);
                    float dot = Vector3D.dotProduct(vNL, Vector3D.sub(vKP, vP1L));
                    Vector3D.sub(m_Track.iPoints[p1], vKP);
                    // A corner past the edge but still on a roadside strip is allowed; only
                    // corners outside both road and roadside trigger the push.
                    if (dot < colT && checkIfOnRoadside(vKP, nearestPoint) == -1) {
                        entity.triggerTrackCollision(vNL, dot);
                        // The push moves the entity, so the box is re-read before the next corner
                        // is tested.
                        kbb = entity.getBoundingBox();
                        if (k != null) {
                            k.endBoost();
                        }
                    }
                }
                // Right boundary uses the second vertex of each right pair (offset +3).
                vP1R = new Vector3D(m_Track.rightSideVertices[p1 * 2 * 3 + 0 + 3],
                        m_Track.rightSideVertices[p1 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p1 * 2 * 3 + 2 + 3]);
                Vector3D vP2R = new Vector3D(m_Track.rightSideVertices[p2 * 2 * 3 + 0 + 3],
                        m_Track.rightSideVertices[p2 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p2 * 2 * 3 + 2 + 3]);
                vNR = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1R, vP2R), new Vector3D(0.0F, 1.0F, 0.0F)));
                // Right edge against corners 0 to 3.
                for (int i = 0; i < 4; i++) {
                    Vector3D vKP = new Vector3D(kbb[0 + i]);
                    float dot = Vector3D.dotProduct(vNR, Vector3D.sub(vKP, vP1R));
                    Vector3D.sub(m_Track.iPoints[p1], vKP);
                    if (dot < colT && checkIfOnRoadside(vKP, nearestPoint) == -1) {
                        entity.triggerTrackCollision(vNR, dot);
                        kbb = entity.getBoundingBox();
                        if (k != null) {
                            k.endBoost();
                        }
                    }
                }
                // Track section 1 (roadside) applies only away from shortcut mouths; near one, the
                // roadside is counted as road.
                if (k != null) {
                    // Near a shortcut entry or exit the roadside doesn't count as off-road
                    boolean closeScL = false;
                    boolean closeScR = false;
                    for (int i = 0; i < m_Track.mShortcutsArray.size(); i++) {
                        TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(i);
                        // && binds tighter than ||: the kart is near a mouth on the right if it is
                        // in the start window with startSide 1 or in the end window with endSide
                        // 1. The next test does the same for side 0.
                        if (nearestPoint[0] >= sc.startPoints[0] && nearestPoint[0] <= sc.startPoints[3]
                                && sc.startSide == 1 || nearestPoint[0] >= sc.endPoints[0]
                                && nearestPoint[0] <= sc.endPoints[3] && sc.endSide == 1) {
                            closeScR = true;
                        }
                        if (nearestPoint[0] >= sc.startPoints[0] && nearestPoint[0] <= sc.startPoints[3]
                                && sc.startSide == 0 || nearestPoint[0] >= sc.endPoints[0]
                                && nearestPoint[0] <= sc.endPoints[3] && sc.endSide == 0) {
                            closeScL = true;
                        }
                    }
                    // Roadside only when checkIfOnRoadside finds a side and no shortcut mouth is
                    // close on either side.
                    if (checkIfOnRoadside(kartPos, nearestPoint) > -1 && !closeScL && !closeScR) {
                        k.setTrackSection(1);
                    } else {
                        k.setTrackSection(0);
                    }
                }
            }
        } else {
            // nearestPoint[1] is the shortcut number plus one.
            TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(nearestPoint[1] - 1);
            if (!entity.isSleeping()) {
                Kart k = entity.getType() == PhysicalEntity.TYPE_VEHICLE ? (Kart) entity : null;
                Vector3D[] kbb = entity.getBoundingBox();
                Vector3D kartPos = new Vector3D(entity.getPosition());
                Vector3D dist = new Vector3D();
                // Shortcuts are open paths, so points are clamped instead of wrapped
                if (nearestPoint[0] == 0) {
                    // These writes go into the caller's array (m_NearestPoint[i] from update), so
                    // the clamped index is also what the ground check later in the same frame
                    // sees.
                    nearestPoint[0] = 1;
                }
                if (nearestPoint[0] >= sc.iPoints.length - 1) {
                    nearestPoint[0] = sc.iPoints.length - 2;
                }
                // Clamped rather than wrapped, because a shortcut is an open path.
                int p1 = nearestPoint[0] - 1;
                if (p1 < 0) {
                    p1 = 0;
                } else if (p1 > sc.iPoints.length - 1) {
                    p1 = sc.iPoints.length - 1;
                }
                dist.set(kartPos);
                dist.sub(sc.iPoints[p1]);
                float len1 = dist.length();
                int p2 = nearestPoint[0] + 1;
                if (p2 > sc.iPoints.length - 1) {
                    p2 = sc.iPoints.length - 1;
                } else if (p2 < 0) {
                    p2 += sc.iPoints.length - 1;
                }
                dist.set(kartPos);
                dist.sub(sc.iPoints[p2]);
                float len2 = dist.length();
                if (len1 > len2) {
                    p1 = nearestPoint[0];
                } else {
                    p2 = nearestPoint[0];
                }
                Vector3D vP1L = null;
                Vector3D vP1R = null;
                Vector3D vNL = null;
                Vector3D vNR = null;
                vP1L = new Vector3D(sc.leftSideVertices[p1 * 2 * 3 + 0], sc.leftSideVertices[p1 * 2 * 3 + 1],
                        sc.leftSideVertices[p1 * 2 * 3 + 2]);
                Vector3D vP2L = new Vector3D(sc.leftSideVertices[p2 * 2 * 3 + 0], sc.leftSideVertices[p2 * 2 * 3 + 1],
                        sc.leftSideVertices[p2 * 2 * 3 + 2]);
                vNL = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2L, vP1L), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int i = 0; i < 4; i++) {
                    Vector3D vKP = new Vector3D(kbb[4 + i]);
                    float dot = Vector3D.dotProduct(vNL, Vector3D.sub(vKP, vP1L));
                    Vector3D.sub(sc.iPoints[p1], vKP);
                    // On a shortcut any corner past the edge is pushed; there is no roadside
                    // exemption.
                    if (dot < colT) {
                        entity.triggerTrackCollision(vNL, dot);
                        kbb = entity.getBoundingBox();
                        if (k != null) {
                            k.endBoost();
                        }
                    }
                }
                vP1R = new Vector3D(sc.rightSideVertices[p1 * 2 * 3 + 0 + 3], sc.rightSideVertices[p1 * 2 * 3 + 1 + 3],
                        sc.rightSideVertices[p1 * 2 * 3 + 2 + 3]);
                Vector3D vP2R = new Vector3D(sc.rightSideVertices[p2 * 2 * 3 + 0 + 3],
                        sc.rightSideVertices[p2 * 2 * 3 + 1 + 3], sc.rightSideVertices[p2 * 2 * 3 + 2 + 3]);
                vNR = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1R, vP2R), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int i = 0; i < 4; i++) {
                    Vector3D vKP = new Vector3D(kbb[4 + i]);
                    float dot = Vector3D.dotProduct(vNR, Vector3D.sub(vKP, vP1R));
                    Vector3D.sub(sc.iPoints[p1], vKP);
                    if (dot < colT) {
                        entity.triggerTrackCollision(vNR, dot);
                        kbb = entity.getBoundingBox();
                        if (k != null) {
                            k.endBoost();
                        }
                    }
                }
                // The shortcut branch sets the track section from the roadside test alone.
                if (k != null) {
                    if (checkIfOnRoadside(kartPos, nearestPoint) > -1) {
                        k.setTrackSection(1);
                    } else {
                        k.setTrackSection(0);
                    }
                }
            }
        }
    }


	/** Checks, if the rightSide or the leftSide of a track has
	 * been hit by a physical object.
	 *
	 * @param entity object which can be hit
	 * @param nearestPoint nearest track segment: [0] iPoint index, [1] shortcut number (0 = no shortcut)
	 * @return true, if a collision of a physical entity (e.g. Kart) with
	 * the outer boundaries of the track was noticed.
	 */

	private boolean checkLightTrackCollisions(PhysicalEntity entity,
			int[] nearestPoint) {
		// Lighter edge check that moves the entity one unit along the edge normal per offending
		// corner instead of calling the physics response. It returns true if any corner was moved.
		boolean coll = false;
		if (!entity.isSleeping()) {
			int p1;
			int p2;
			Vector3D[] iPoints = m_Track.iPoints;
			short[] leftSideVertices = m_Track.leftSideVertices;
			short[] rightSideVertices = m_Track.rightSideVertices;

			TrackShortcut sc;
			// On a shortcut the shortcut's own point and vertex arrays replace the main road's.
			if (entity.isOnShortcut) {
				sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(nearestPoint[1]-1);
				iPoints = sc.iPoints;
				leftSideVertices = sc.leftSideVertices;
				rightSideVertices = sc.rightSideVertices;
			}

			Vector3D[] kbb = entity.getBoundingBox ();
			Vector3D entityPos = new Vector3D(entity.getPosition());

			Vector3D dist = new Vector3D(); // ermittle richtiges iPointsegment als das vorherige oder nachfolgende des besten Kandidaten

			// Same closer-neighbour segment choice as checkTrackCollisions.
			p1 = nearestPoint[0]-1;
			if(p1 < 0) p1 += iPoints.length -1;
			else if(p1 > iPoints.length-1) p1 -= iPoints.length-1;
			dist.set(entityPos);
			dist.sub(iPoints[p1]);			float len1 = dist.length();

			p2 = nearestPoint[0]+1;
			if(p2 > iPoints.length-1) p2 -= iPoints.length-1;
			else if (p2 < 0) p2 += iPoints.length-1;
			dist.set(entityPos);
			dist.sub(iPoints[p2]);
			float len2 = dist.length();

			// The nearest point plus its closer neighbour form the segment tested below.
			if(len1 > len2) p1 = nearestPoint[0];
			else 			p2 = nearestPoint[0];

			Vector3D vP1L = null, vP1R=null, vNL = null, vNR = null;
			try {
				vP1L = new Vector3D(leftSideVertices[p1*2*3+0], leftSideVertices [p1*2*3+1], leftSideVertices [p1*2*3+2]);
				Vector3D vP2L = new Vector3D(leftSideVertices[p2*2*3+0], leftSideVertices [p2*2*3+1], leftSideVertices [p2*2*3+2]);
				vNL = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub (vP2L, vP1L), new Vector3D (0.0f, 1.0f, 0.0f)));
				//  a corner beyond the boundary pushes the vehicle back along the normal;
				//  on ordinary tracks only beyond road width plus roadside, on shortcuts always
				for(int i=0; i<4; i++) {
					Vector3D vKP = new Vector3D(kbb[4+i]);

					float dot = Vector3D.dotProduct (vNL, Vector3D.sub(vKP, vP1L));
					Vector3D vD = Vector3D.sub(iPoints[p1], vKP);
					// On the main road a corner must also be farther from the segment's start
					// point than road width plus roadside, so corners over the roadside are left
					// alone.
					if ((dot < 0) &&
							(entity.isOnShortcut || vD.length() > m_Track.iPointsWidth[p1] + m_Track.roadSideWidth)
					) {
						// Subtracting -1 times the normal adds the normal: a one-unit step, so
						// four corners can move the entity up to four units per side.
						Vector3D pos = Vector3D.sub (entity.getPosition (), Vector3D.scalarMul (-1.0f, vNL));
						entity.setPosition (pos);
						coll = true;
					}
				}
			} catch (Exception e) {
				System.out.println("Exception in light track collision handling in "+entity.getInfo());
			}

			try {
				vP1R = new Vector3D(rightSideVertices[p1*2*3+0+3], rightSideVertices [p1*2*3+1+3], rightSideVertices [p1*2*3+2+3]);
				Vector3D vP2R = new Vector3D(rightSideVertices[p2*2*3+0+3], rightSideVertices [p2*2*3+1+3], rightSideVertices[p2*2*3+2+3]);
				vNR = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1R, vP2R), new Vector3D (0.0f, 1.0f, 0.0f)));
				for(int i=0; i<4; i++) {
					Vector3D vKP = new Vector3D(kbb[4+i]);
					float dot = Vector3D.dotProduct (vNR, Vector3D.sub(vKP, vP1R));
					Vector3D vD = Vector3D.sub(iPoints[p1], vKP);
					if ((dot < 0) && (entity.isOnShortcut ||
							(vD.length() > (m_Track.iPointsWidth[p1] + m_Track.roadSideWidth)))
					) {
						Vector3D pos = Vector3D.sub (entity.getPosition (), Vector3D.scalarMul (-1.0f, vNR));
						entity.setPosition (pos);
						coll = true;
					}
				}
			} catch (Exception e) {
				System.out.println("Exception in light track collision handling in "+entity.getInfo());
			}
		}

		// True if any corner on either side was pushed.
		return coll;
	}

	/** Checks, if the rightSide or the leftSide of a track has
	 * been hit by a physical object.
	 *
	 * @param entity object which can be hit
	 * @param nearestPoint iPoint index of the nearest track segment
	 * @return -1 : wenn ok
	 *          0 : track left kickback
	 *          1 : track right kickback
	 */

	private int checkMainRoadCollision(PhysicalEntity entity, int nearestPoint, float collTolerance) {
		// Reports whether any bounding box corner is within collTolerance of the main road's edges
		// without moving anything. It returns 0 for the left edge, 1 for the right and -1 for
		// none. With a positive tolerance, corners still inside the road but within that distance
		// of an edge also count. Example: tolerance 30 and a corner 25 inside the left edge
		// returns 0.
		int p1;
		int p2;

		Vector3D[] kbb = entity.getBoundingBox ();
		Vector3D kartPos = new Vector3D(entity.getPosition());

		Vector3D dist = new Vector3D(); // ermittle richtiges iPointsegment als das vorherige oder nachfolgende des besten Kandidaten

		// Same segment choice as the other edge checks, always on the main road.
		p1 = nearestPoint-1;
		if(p1 < 0) p1 += m_Track.iPoints.length -1;
		else if(p1 > m_Track.iPoints.length-1) p1 -= m_Track.iPoints.length-1;
		dist.set(kartPos);
		dist.sub(m_Track.iPoints[p1]);			float len1 = dist.length();

		p2 = nearestPoint+1;
		if(p2 > m_Track.iPoints.length-1) p2 -= m_Track.iPoints.length-1;
		else if (p2 < 0) p2 += m_Track.iPoints.length-1;
		dist.set(kartPos);
		dist.sub(m_Track.iPoints[p2]);
		float len2 = dist.length();

		if(len1 > len2) p1 = nearestPoint;
		else 			p2 = nearestPoint;

		Vector3D vP1L = null, vP1R=null, vNL = null, vNR = null;
		try {
			vP1L = new Vector3D(m_Track.leftSideVertices[p1*2*3+0], m_Track.leftSideVertices [p1*2*3+1], m_Track.leftSideVertices [p1*2*3+2]);
			Vector3D vP2L = new Vector3D(m_Track.leftSideVertices[p2*2*3+0], m_Track.leftSideVertices [p2*2*3+1], m_Track.leftSideVertices [p2*2*3+2]);
			vNL = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub (vP2L, vP1L), new Vector3D (0.0f, 1.0f, 0.0f)));
			for(int i=0; i<4; i++) {
				Vector3D vKP = new Vector3D(kbb[4+i]);
				float dot = Vector3D.dotProduct (vNL, Vector3D.sub(vKP, vP1L));
				Vector3D.sub(m_Track.iPoints[p1], vKP);
				// First offending left corner returns at once; the right edge is tested only if no
				// left corner qualified.
				if (dot < collTolerance) {
					return 0;
				}
			}
		} catch (Exception e) {
			System.out.println("Exception in checkMainRoadCollision(left) handling in "+entity.getInfo());
		}

		try {
			vP1R = new Vector3D(m_Track.rightSideVertices[p1*2*3+0+3], m_Track.rightSideVertices [p1*2*3+1+3], m_Track.rightSideVertices [p1*2*3+2+3]);
			Vector3D vP2R = new Vector3D(m_Track.rightSideVertices[p2*2*3+0+3], m_Track.rightSideVertices [p2*2*3+1+3], m_Track.rightSideVertices[p2*2*3+2+3]);
			vNR = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1R, vP2R), new Vector3D (0.0f, 1.0f, 0.0f)));
			for(int i=0; i<4; i++) {
				Vector3D vKP = new Vector3D(kbb[4+i]);
				float dot = Vector3D.dotProduct (vNR, Vector3D.sub(vKP, vP1R));
				Vector3D.sub(m_Track.iPoints[p1], vKP);
				if (dot < collTolerance) {
					return 1;
				}
			}
		} catch (Exception e) {
			System.out.println("Exception in checkMainRoadCollision(right) handling in "+entity.getInfo());
			return -1;
		}
		// Every corner lies more than collTolerance inside both edges.
		return -1;
	}

	/** Checks, if the way of a shortcut has been left by the entity
	 *
	 * @param scNr index of the shortcut in mShortcutsArray
	 * @return -1 : wenn ok
	 *          0 : track left kickback
	 *          1 : track right kickback
	 */
	private int checkShortcutCollision(PhysicalEntity entity, int nearestPoint, int scNr) {
		// Reports whether any corner is within 7 units of the shortcut's edges: 0 left, 1 right,
		// -1 none or sleeping. checkNearestPointEx needs -1 here before it moves an entity onto
		// the shortcut, so the kart must be clearly inside the shortcut.
		float collTolerance = 7.0f;
		TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(scNr);
		int p1;
		int p2;

		if (!entity.isSleeping()) {
			Kart k = null;
			if (entity.getType() == PhysicalEntity.TYPE_VEHICLE)
				k = (Kart) entity;

			Vector3D[] kbb = entity.getBoundingBox();
			Vector3D kartPos = new Vector3D(entity.getPosition());

			Vector3D dist = new Vector3D(); // ermittle richtiges Segment als das vorherige oder nachfolgende des besten Kandidaten

			// Clamp to 1..length-2 so both neighbours exist; this changes only the local copy.
			if (nearestPoint == 0) nearestPoint = 1;
			if (nearestPoint >= (sc.iPoints.length-1)) nearestPoint = sc.iPoints.length - 2;

			p1 = nearestPoint - 1;
			if (p1 < 0) p1 = 0;
			else if (p1 > sc.iPoints.length - 1) p1 = sc.iPoints.length-1;
			dist.set(kartPos);
			dist.sub(sc.iPoints[p1]);
			float len1 = dist.length();

			p2 = nearestPoint + 1;
			if (p2 > sc.iPoints.length - 1)
				p2 = sc.iPoints.length-1;
			else if (p2 < 0) p2 += sc.iPoints.length - 1;
			dist.set(kartPos);
			dist.sub(sc.iPoints[p2]);
			float len2 = dist.length();

			if (len1 > len2)
				p1 = nearestPoint;
			else
				p2 = nearestPoint;

			Vector3D vP1L = null, vP1R = null, vNL = null, vNR = null;

			vP1L = new Vector3D(sc.leftSideVertices[p1 * 2 * 3 + 0], sc.leftSideVertices[p1 * 2 * 3 + 1], sc.leftSideVertices[p1 * 2 * 3 + 2]);
			Vector3D vP2L = new Vector3D(sc.leftSideVertices[p2 * 2 * 3 + 0], sc.leftSideVertices[p2 * 2 * 3 + 1], sc.leftSideVertices[p2 * 2 * 3 + 2]);
			vNL = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2L, vP1L), new Vector3D(0.0f, 1.0f, 0.0f)));
			for (int i = 0; i < 4; i++) {
				Vector3D vKP = new Vector3D(kbb[4 + i]);
				float dot = Vector3D.dotProduct(vNL, Vector3D.sub(vKP, vP1L));
				Vector3D.sub(sc.iPoints[p1], vKP);
				// Corners are taken from 4 to 7 for both edges.
				if (dot < collTolerance) {
					return 0;
				}
			}

			vP1R = new Vector3D(sc.rightSideVertices[p1 * 2 * 3 + 0 + 3], sc.rightSideVertices[p1 * 2 * 3 + 1 + 3], sc.rightSideVertices[p1 * 2 * 3 + 2 + 3]);
			Vector3D vP2R = new Vector3D(sc.rightSideVertices[p2 * 2 * 3 + 0 + 3], sc.rightSideVertices[p2 * 2 * 3 + 1 + 3], sc.rightSideVertices[p2 * 2 * 3 + 2 + 3]);
			vNR = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1R, vP2R), new Vector3D(0.0f, 1.0f, 0.0f)));
			for (int i = 0; i < 4; i++) {
				Vector3D vKP = new Vector3D(kbb[4 + i]);
				float dot = Vector3D.dotProduct(vNR, Vector3D.sub(vKP, vP1R));
				Vector3D.sub(sc.iPoints[p1], vKP);
				if (dot < collTolerance) {
					return 1;
				}
			}
		}

		// Sleeping entities and karts well inside the shortcut both return -1.
		return -1;
	}
	/**
	 * updates actPos of a kart. Necessary for AI based rank calculation.
	 *
	 * @param kart to check the position of
	 * @param nearestPoint the point of the path the kart is nearest to: [0] iPoint index, [1] shortcut number (0 = no shortcut)
	 */
	private void checkRaceState(Kart kart, int[] nearestPoint) {
		// Updates lap count and progress from the new nearest point. The comparison is against
		// kart.nearestPoint, which still holds the previous frame's pair until the last line.
		if (nearestPoint[1]==0) {
			// Crossing from the last lapRange points to the first lapRange points adds a lap, and
			// the reverse removes one. Example: 300 points and lapRange 3: previous 298 (> 296)
			// and now 1 (< 3) gives lap+1.
			if (nearestPoint[0] < lapRange && kart.nearestPoint[0] > m_Track.iPoints.length - 1 - lapRange) kart.lap++;
			if (nearestPoint[0] > m_Track.iPoints.length - 1 - lapRange && kart.nearestPoint[0] < lapRange) kart.lap--;
			// Progress is laps times points plus the point index, so one number orders karts
			// across laps.
			kart.actPos = kart.lap * m_Track.iPoints.length + nearestPoint[0];
		} else {
			TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(nearestPoint[1]-1);
			// On a shortcut the index is mapped proportionally onto the main-road span it
			// bypasses, using integer arithmetic. Example: start 100, end 160, 30 shortcut points
			// and index 15 give 100 + 15*60/30 = 130.
			kart.actPos = kart.lap * m_Track.iPoints.length + sc.startPoints[0] + nearestPoint[0]*(sc.endPoints[0]-sc.startPoints[0])/sc.iPoints.length;
		}

		// bestPos keeps the highest progress reached, so backing up doesn't lower it.
		if (kart.actPos>kart.bestPos) kart.bestPos = kart.actPos;
		// Stores the caller's array itself; update replaces m_NearestPoint[i] with a new array
		// each frame, so next frame's comparison sees this frame's values.
		kart.nearestPoint = nearestPoint;
	}
	/**
	 * Checks whether p lies inside the triangle A, B, C, projected onto the x/z plane.
	 */

	private boolean triangleCheck(Vector3D A, Vector3D B, Vector3D C, Vector3D p) {
		// Heights are dropped so the test works in the x/z plane. The fields are reused, so the
		// arguments may be the shared ckgl_v vectors.
		tc_trA.set(A.getx(), 0, A.getz());
		tc_trB.set(B.getx(), 0, B.getz());
		tc_trC.set(C.getx(), 0, C.getz());
		tc_trp.set(p.getx(), 0, p.getz());

		// v0 = C-A and v1 = B-A are the triangle edges, and v2 = p-A.
		v0.set(tc_trC);
		v0.sub(tc_trA);
		v1.set(tc_trB);
		v1.sub(tc_trA);
		v2.set(tc_trp);
		v2.sub(tc_trA);

		// Compute dot products
		float dot00 = Vector3D.dotProduct(v0, v0);
		float dot01 = Vector3D.dotProduct(v0, v1);
		float dot02 = Vector3D.dotProduct(v0, v2);
		float dot11 = Vector3D.dotProduct(v1, v1);
		float dot12 = Vector3D.dotProduct(v1, v2);

		// Compute barycentric coordinates
		float invDenom = 1.0f / (dot00 * dot11 - dot01 * dot01);
		// u weights the C edge and v the B edge. Example: A=(0,0), B=(0,10), C=(10,0) and p=(2,3)
		// give u=0.2 and v=0.3, sum 0.5, so p is inside. The strict comparisons put points on an
		// edge outside, and a collinear triangle makes the denominator zero so it doesn't pass.
		float u = (dot11 * dot02 - dot01 * dot12) * invDenom;
		float v = (dot00 * dot12 - dot01 * dot02) * invDenom;

		// Check if point is in triangle
		return (u > 0) && (v > 0) && (u + v < 1);
	}


	/**
	 * Returns the road height under kartPos and, when slope is not null, writes the surface normal
	 * into it. It loads road, left and right strips for five points around the nearest one, finds
	 * the triangle under the position, and solves that triangle's plane for y. If no triangle
	 * contains the position, the position's own y comes back and slope is left unchanged.
	 */
	private float checkGroundLevel(Vector3D slope, Vector3D kartPos,
			int[] nearestPoint) {
		// Set position
		ckgl_kartPos.set(kartPos);

		// d is the fixed constant of the plane equation ax + by + cz + d = 0, chosen as 10 so the
		// determinant solution scales a, b and c.
		float h = 0, D, X, Z, X1, Y1, Z1, X2, Y2, Z2, X3, Y3, Z3, a, b, c, d = 10f;
		int d1 = 0, d2 = 0, d3 = 0, prev, prevprev, next, nextnext;
		boolean chk;

		// Check on road or on shortcut
		if (nearestPoint[1] == 0) {

			// Main road: neighbours wrap around the loop.
			if (nearestPoint[0] == 0)
				prev = m_Track.iPoints.length - 1;
			else
				prev = nearestPoint[0] - 1;
			if (prev == 0)
				prevprev = m_Track.iPoints.length - 1;
			else
				prevprev = prev - 1;

			if (nearestPoint[0] == m_Track.iPoints.length - 1)
				next = 0;
			else
				next = nearestPoint[0] + 1;
			if (next == m_Track.iPoints.length - 1)
				nextnext = 0;
			else
				nextnext = next + 1;
			// Slots 0 to 9 hold the road strip, 10 to 19 the left roadside and 20 to 29 the right
			// roadside, two vertices per point for prevprev, prev, nearest, next and nextnext. An
			// out-of-range index ends in the catch below, which returns height 0.
			try {
				// ON ROAD
				ckgl_v[0].set(m_Track.roadVertices[prevprev * 2 * 3 + 0],
						m_Track.roadVertices[prevprev * 2 * 3 + 1],
						m_Track.roadVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[1].set(
						m_Track.roadVertices[prevprev * 2 * 3 + 0 + 3],
						m_Track.roadVertices[prevprev * 2 * 3 + 1 + 3],
						m_Track.roadVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[2].set(m_Track.roadVertices[prev * 2 * 3 + 0],
						m_Track.roadVertices[prev * 2 * 3 + 1],
						m_Track.roadVertices[prev * 2 * 3 + 2]);
				ckgl_v[3].set(
						m_Track.roadVertices[prev * 2 * 3 + 0 + 3],
						m_Track.roadVertices[prev * 2 * 3 + 1 + 3],
						m_Track.roadVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[4].set(
						m_Track.roadVertices[nearestPoint[0] * 2 * 3 + 0],
						m_Track.roadVertices[nearestPoint[0] * 2 * 3 + 1],
						m_Track.roadVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[5].set(m_Track.roadVertices[nearestPoint[0] * 2 * 3
						+ 0 + 3],
						m_Track.roadVertices[nearestPoint[0] * 2 * 3 + 1 + 3],
						m_Track.roadVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
				ckgl_v[6].set(m_Track.roadVertices[next * 2 * 3 + 0],
						m_Track.roadVertices[next * 2 * 3 + 1],
						m_Track.roadVertices[next * 2 * 3 + 2]);
				ckgl_v[7].set(m_Track.roadVertices[next * 2 * 3 + 0 + 3],
						m_Track.roadVertices[next * 2 * 3 + 1 + 3],
						m_Track.roadVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[8].set(m_Track.roadVertices[nextnext * 2 * 3 + 0],
						m_Track.roadVertices[nextnext * 2 * 3 + 1],
						m_Track.roadVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[9].set(m_Track.roadVertices[nextnext * 2 * 3 + 0 + 3],
						m_Track.roadVertices[nextnext * 2 * 3 + 1 + 3],
						m_Track.roadVertices[nextnext * 2 * 3 + 2 + 3]);
				// LEFT
				ckgl_v[10].set(m_Track.leftSideVertices[prevprev * 2 * 3 + 0],
						m_Track.leftSideVertices[prevprev * 2 * 3 + 1],
						m_Track.leftSideVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[11].set(
						m_Track.leftSideVertices[prevprev * 2 * 3 + 0 + 3],
						m_Track.leftSideVertices[prevprev * 2 * 3 + 1 + 3],
						m_Track.leftSideVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[12].set(m_Track.leftSideVertices[prev * 2 * 3 + 0],
						m_Track.leftSideVertices[prev * 2 * 3 + 1],
						m_Track.leftSideVertices[prev * 2 * 3 + 2]);
				ckgl_v[13].set(
						m_Track.leftSideVertices[prev * 2 * 3 + 0 + 3],
						m_Track.leftSideVertices[prev * 2 * 3 + 1 + 3],
						m_Track.leftSideVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[14].set(m_Track.leftSideVertices[nearestPoint[0] * 2
						* 3 + 0],
						m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 1],
						m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[15].set(m_Track.leftSideVertices[nearestPoint[0] * 2
						* 3 + 0 + 3],
						m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 1
								+ 3],
						m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 2
								+ 3]);
				ckgl_v[16].set(m_Track.leftSideVertices[next * 2 * 3 + 0],
						m_Track.leftSideVertices[next * 2 * 3 + 1],
						m_Track.leftSideVertices[next * 2 * 3 + 2]);
				ckgl_v[17].set(m_Track.leftSideVertices[next * 2 * 3 + 0 + 3],
						m_Track.leftSideVertices[next * 2 * 3 + 1 + 3],
						m_Track.leftSideVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[18].set(m_Track.leftSideVertices[nextnext * 2 * 3 + 0],
						m_Track.leftSideVertices[nextnext * 2 * 3 + 1],
						m_Track.leftSideVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[19].set(
						m_Track.leftSideVertices[nextnext * 2 * 3 + 0 + 3],
						m_Track.leftSideVertices[nextnext * 2 * 3 + 1 + 3],
						m_Track.leftSideVertices[nextnext * 2 * 3 + 2 + 3]);
				// RIGHT
				ckgl_v[20].set(m_Track.rightSideVertices[prevprev * 2 * 3 + 0],
						m_Track.rightSideVertices[prevprev * 2 * 3 + 1],
						m_Track.rightSideVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[21].set(
						m_Track.rightSideVertices[prevprev * 2 * 3 + 0 + 3],
						m_Track.rightSideVertices[prevprev * 2 * 3 + 1 + 3],
						m_Track.rightSideVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[22].set(m_Track.rightSideVertices[prev * 2 * 3 + 0],
						m_Track.rightSideVertices[prev * 2 * 3 + 1],
						m_Track.rightSideVertices[prev * 2 * 3 + 2]);
				ckgl_v[23].set(
						m_Track.rightSideVertices[prev * 2 * 3 + 0 + 3],
						m_Track.rightSideVertices[prev * 2 * 3 + 1 + 3],
						m_Track.rightSideVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[24].set(m_Track.rightSideVertices[nearestPoint[0] * 2
						* 3 + 0],
						m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 1],
						m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[25].set(m_Track.rightSideVertices[nearestPoint[0] * 2
						* 3 + 0 + 3],
						m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 1
								+ 3],
						m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 2
								+ 3]);
				ckgl_v[26].set(m_Track.rightSideVertices[next * 2 * 3 + 0],
						m_Track.rightSideVertices[next * 2 * 3 + 1],
						m_Track.rightSideVertices[next * 2 * 3 + 2]);
				ckgl_v[27].set(m_Track.rightSideVertices[next * 2 * 3 + 0 + 3],
						m_Track.rightSideVertices[next * 2 * 3 + 1 + 3],
						m_Track.rightSideVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[28].set(
						m_Track.rightSideVertices[nextnext * 2 * 3 + 0],
						m_Track.rightSideVertices[nextnext * 2 * 3 + 1],
						m_Track.rightSideVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[29].set(
						m_Track.rightSideVertices[nextnext * 2 * 3 + 0 + 3],
						m_Track.rightSideVertices[nextnext * 2 * 3 + 1 + 3],
						m_Track.rightSideVertices[nextnext * 2 * 3 + 2 + 3]);
			} catch (Exception ex) {
				// A bad index gives height 0 instead of an exception in the physics loop.
				System.out.println("Exception in ground checking at "
						+ kartPos);
				return 0f;
			}
		} else {
			// Shortcut
			TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray
					.elementAt(nearestPoint[1] - 1);

			// Shortcut: neighbours are clamped at both ends instead of wrapped.
			if (nearestPoint[0] == 0)
				prev = 0;
			else
				prev = nearestPoint[0] - 1;
			if (prev == 0)
				prevprev = 0;
			else
				prevprev = prev - 1;

			// >= handles indices past the end as well as the last one.
			if (nearestPoint[0] >= sc.iPoints.length - 1)
				next = sc.iPoints.length - 1;
			else
				next = nearestPoint[0] + 1;
			if (next == sc.iPoints.length - 1)
				nextnext = sc.iPoints.length - 1;
			else
				nextnext = next + 1;
			try {
				// ON ROAD
				ckgl_v[0].set(sc.roadVertices[prevprev * 2 * 3 + 0],
						sc.roadVertices[prevprev * 2 * 3 + 1],
						sc.roadVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[1].set(sc.roadVertices[prevprev * 2 * 3 + 0 + 3],
						sc.roadVertices[prevprev * 2 * 3 + 1 + 3],
						sc.roadVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[2].set(sc.roadVertices[prev * 2 * 3 + 0],
						sc.roadVertices[prev * 2 * 3 + 1],
						sc.roadVertices[prev * 2 * 3 + 2]);
				ckgl_v[3].set(sc.roadVertices[prev * 2 * 3 + 0 + 3],
						sc.roadVertices[prev * 2 * 3 + 1 + 3],
						sc.roadVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[4].set(
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 0],
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 1],
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[5].set(
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 0 + 3],
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 1 + 3],
						sc.roadVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
				ckgl_v[6].set(sc.roadVertices[next * 2 * 3 + 0],
						sc.roadVertices[next * 2 * 3 + 1],
						sc.roadVertices[next * 2 * 3 + 2]);
				ckgl_v[7].set(sc.roadVertices[next * 2 * 3 + 0 + 3],
						sc.roadVertices[next * 2 * 3 + 1 + 3],
						sc.roadVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[8].set(sc.roadVertices[nextnext * 2 * 3 + 0],
						sc.roadVertices[nextnext * 2 * 3 + 1],
						sc.roadVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[9].set(sc.roadVertices[nextnext * 2 * 3 + 0 + 3],
						sc.roadVertices[nextnext * 2 * 3 + 1 + 3],
						sc.roadVertices[nextnext * 2 * 3 + 2 + 3]);
				// LEFT
				ckgl_v[10].set(sc.leftSideVertices[prevprev * 2 * 3 + 0],
						sc.leftSideVertices[prevprev * 2 * 3 + 1],
						sc.leftSideVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[11].set(sc.leftSideVertices[prevprev * 2 * 3 + 0 + 3],
						sc.leftSideVertices[prevprev * 2 * 3 + 1 + 3],
						sc.leftSideVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[12].set(sc.leftSideVertices[prev * 2 * 3 + 0],
						sc.leftSideVertices[prev * 2 * 3 + 1],
						sc.leftSideVertices[prev * 2 * 3 + 2]);
				ckgl_v[13].set(sc.leftSideVertices[prev * 2 * 3 + 0 + 3],
						sc.leftSideVertices[prev * 2 * 3 + 1 + 3],
						sc.leftSideVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[14].set(
						sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 0],
						sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 1],
						sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[15].set(sc.leftSideVertices[nearestPoint[0] * 2 * 3
						+ 0 + 3],
						sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3],
						sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
				ckgl_v[16].set(sc.leftSideVertices[next * 2 * 3 + 0],
						sc.leftSideVertices[next * 2 * 3 + 1],
						sc.leftSideVertices[next * 2 * 3 + 2]);
				ckgl_v[17].set(sc.leftSideVertices[next * 2 * 3 + 0 + 3],
						sc.leftSideVertices[next * 2 * 3 + 1 + 3],
						sc.leftSideVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[18].set(sc.leftSideVertices[nextnext * 2 * 3 + 0],
						sc.leftSideVertices[nextnext * 2 * 3 + 1],
						sc.leftSideVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[19].set(sc.leftSideVertices[nextnext * 2 * 3 + 0 + 3],
						sc.leftSideVertices[nextnext * 2 * 3 + 1 + 3],
						sc.leftSideVertices[nextnext * 2 * 3 + 2 + 3]);
				// RIGHT
				ckgl_v[20].set(sc.rightSideVertices[prevprev * 2 * 3 + 0],
						sc.rightSideVertices[prevprev * 2 * 3 + 1],
						sc.rightSideVertices[prevprev * 2 * 3 + 2]);
				ckgl_v[21].set(sc.rightSideVertices[prevprev * 2 * 3 + 0 + 3],
						sc.rightSideVertices[prevprev * 2 * 3 + 1 + 3],
						sc.rightSideVertices[prevprev * 2 * 3 + 2 + 3]);
				ckgl_v[22].set(sc.rightSideVertices[prev * 2 * 3 + 0],
						sc.rightSideVertices[prev * 2 * 3 + 1],
						sc.rightSideVertices[prev * 2 * 3 + 2]);
				ckgl_v[23].set(sc.rightSideVertices[prev * 2 * 3 + 0 + 3],
						sc.rightSideVertices[prev * 2 * 3 + 1 + 3],
						sc.rightSideVertices[prev * 2 * 3 + 2 + 3]);
				ckgl_v[24].set(sc.rightSideVertices[nearestPoint[0] * 2 * 3
						+ 0],
						sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 1],
						sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 2]);
				ckgl_v[25].set(sc.rightSideVertices[nearestPoint[0] * 2 * 3
						+ 0 + 3],
						sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3],
						sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
				ckgl_v[26].set(sc.rightSideVertices[next * 2 * 3 + 0],
						sc.rightSideVertices[next * 2 * 3 + 1],
						sc.rightSideVertices[next * 2 * 3 + 2]);
				ckgl_v[27].set(sc.rightSideVertices[next * 2 * 3 + 0 + 3],
						sc.rightSideVertices[next * 2 * 3 + 1 + 3],
						sc.rightSideVertices[next * 2 * 3 + 2 + 3]);
				ckgl_v[28].set(sc.rightSideVertices[nextnext * 2 * 3 + 0],
						sc.rightSideVertices[nextnext * 2 * 3 + 1],
						sc.rightSideVertices[nextnext * 2 * 3 + 2]);
				ckgl_v[29].set(sc.rightSideVertices[nextnext * 2 * 3 + 0 + 3],
						sc.rightSideVertices[nextnext * 2 * 3 + 1 + 3],
						sc.rightSideVertices[nextnext * 2 * 3 + 2 + 3]);
			} catch (Exception ex) {
				System.out.println("Exception in shortcut ground checking at "
						+ kartPos);
				return 0f;
			}
		}

		// Check with triangles if nearest point is over
		chk = false;
		// Consecutive vertex triples form a triangle strip along each 10-vertex block. Start
		// indices 0 to 7, 11 to 17 and 21 to 27 are tested; the jumps below skip triples that
		// would mix two blocks.
		for (int i = 0; i < ckgl_v.length - 2; i++) {
			d1 = i;
			d2 = i + 1;
			d3 = i + 2;

			if (triangleCheck(ckgl_v[d1], ckgl_v[d2], ckgl_v[d3], ckgl_kartPos)) {
				chk = true;
				break;
			}
			// After i=7 the loop continues at 11, and after 17 at 21.
			if (i == 7)
				i = 10;
			if (i == 17)
				i = 20;
		}

		// WorkAround: check surrounding roads if not found
		if (chk == false && nearestPoint[1] == 1) {
			// Retry only when the first shortcut was nearest: reload main-road triangles around
			// the position's freshly computed nearest point.
			int tmp[] = new int[2];
			// Fresh search; tmp[0] is used as a main-road index in the loads below.
			tmp = checkNearestPoint(ckgl_kartPos);
			if (tmp[0] == 0)
				prev = m_Track.iPoints.length - 1;
			else
				prev = tmp[0] - 1;
			if (prev == 0)
				prevprev = m_Track.iPoints.length - 1;
			else
				prevprev = prev - 1;

			if (tmp[0] == m_Track.iPoints.length - 1)
				next = 0;
			else
				next = tmp[0] + 1;
			if (next == m_Track.iPoints.length - 1)
				nextnext = 0;
			else
				nextnext = next + 1;
			// ON ROAD
			ckgl_v[0].set(m_Track.roadVertices[prevprev * 2 * 3 + 0],
					m_Track.roadVertices[prevprev * 2 * 3 + 1],
					m_Track.roadVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[1].set(m_Track.roadVertices[prevprev * 2 * 3 + 0 + 3],
					m_Track.roadVertices[prevprev * 2 * 3 + 1 + 3],
					m_Track.roadVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[2].set(m_Track.roadVertices[prev * 2 * 3 + 0],
					m_Track.roadVertices[prev * 2 * 3 + 1],
					m_Track.roadVertices[prev * 2 * 3 + 2]);
			ckgl_v[3].set(m_Track.roadVertices[prev * 2 * 3 + 0 + 3],
					m_Track.roadVertices[prev * 2 * 3 + 1 + 3],
					m_Track.roadVertices[prev * 2 * 3 + 2 + 3]);
			ckgl_v[4].set(m_Track.roadVertices[tmp[0] * 2 * 3 + 0],
					m_Track.roadVertices[tmp[0] * 2 * 3 + 1],
					m_Track.roadVertices[tmp[0] * 2 * 3 + 2]);
			ckgl_v[5].set(m_Track.roadVertices[tmp[0] * 2 * 3 + 0 + 3],
					m_Track.roadVertices[tmp[0] * 2 * 3 + 1 + 3],
					m_Track.roadVertices[tmp[0] * 2 * 3 + 2 + 3]);
			ckgl_v[6].set(m_Track.roadVertices[next * 2 * 3 + 0],
					m_Track.roadVertices[next * 2 * 3 + 1],
					m_Track.roadVertices[next * 2 * 3 + 2]);
			ckgl_v[7].set(m_Track.roadVertices[next * 2 * 3 + 0 + 3],
					m_Track.roadVertices[next * 2 * 3 + 1 + 3],
					m_Track.roadVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[8].set(m_Track.roadVertices[nextnext * 2 * 3 + 0],
					m_Track.roadVertices[nextnext * 2 * 3 + 1],
					m_Track.roadVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[9].set(m_Track.roadVertices[nextnext * 2 * 3 + 0 + 3],
					m_Track.roadVertices[nextnext * 2 * 3 + 1 + 3],
					m_Track.roadVertices[nextnext * 2 * 3 + 2 + 3]);
			// LEFT
			ckgl_v[10].set(m_Track.leftSideVertices[prevprev * 2 * 3 + 0],
					m_Track.leftSideVertices[prevprev * 2 * 3 + 1],
					m_Track.leftSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[11].set(m_Track.leftSideVertices[prevprev * 2 * 3 + 0 + 3],
					m_Track.leftSideVertices[prevprev * 2 * 3 + 1 + 3],
					m_Track.leftSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[12].set(m_Track.leftSideVertices[prev * 2 * 3 + 0],
					m_Track.leftSideVertices[prev * 2 * 3 + 1],
					m_Track.leftSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[13].set(m_Track.leftSideVertices[prev * 2 * 3 + 0 + 3],
					m_Track.leftSideVertices[prev * 2 * 3 + 1 + 3],
					m_Track.leftSideVertices[prev * 2 * 3 + 2 + 3]);
			ckgl_v[14].set(m_Track.leftSideVertices[tmp[0] * 2 * 3 + 0],
					m_Track.leftSideVertices[tmp[0] * 2 * 3 + 1],
					m_Track.leftSideVertices[tmp[0] * 2 * 3 + 2]);
			ckgl_v[15].set(m_Track.leftSideVertices[tmp[0] * 2 * 3 + 0 + 3],
					m_Track.leftSideVertices[tmp[0] * 2 * 3 + 1 + 3],
					m_Track.leftSideVertices[tmp[0] * 2 * 3 + 2 + 3]);
			ckgl_v[16].set(m_Track.leftSideVertices[next * 2 * 3 + 0],
					m_Track.leftSideVertices[next * 2 * 3 + 1],
					m_Track.leftSideVertices[next * 2 * 3 + 2]);
			ckgl_v[17].set(m_Track.leftSideVertices[next * 2 * 3 + 0 + 3],
					m_Track.leftSideVertices[next * 2 * 3 + 1 + 3],
					m_Track.leftSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[18].set(m_Track.leftSideVertices[nextnext * 2 * 3 + 0],
					m_Track.leftSideVertices[nextnext * 2 * 3 + 1],
					m_Track.leftSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[19].set(
					m_Track.leftSideVertices[nextnext * 2 * 3 + 0 + 3],
					m_Track.leftSideVertices[nextnext * 2 * 3 + 1 + 3],
					m_Track.leftSideVertices[nextnext * 2 * 3 + 2 + 3]);
			// RIGHT
			ckgl_v[20].set(m_Track.rightSideVertices[prevprev * 2 * 3 + 0],
					m_Track.rightSideVertices[prevprev * 2 * 3 + 1],
					m_Track.rightSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[21].set(
					m_Track.rightSideVertices[prevprev * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[prevprev * 2 * 3 + 1 + 3],
					m_Track.rightSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[22].set(m_Track.rightSideVertices[prev * 2 * 3 + 0],
					m_Track.rightSideVertices[prev * 2 * 3 + 1],
					m_Track.rightSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[23].set(m_Track.rightSideVertices[prev * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[prev * 2 * 3 + 1 + 3],
					m_Track.rightSideVertices[prev * 2 * 3 + 2 + 3]);
			ckgl_v[24].set(m_Track.rightSideVertices[tmp[0] * 2 * 3 + 0],
					m_Track.rightSideVertices[tmp[0] * 2 * 3 + 1],
					m_Track.rightSideVertices[tmp[0] * 2 * 3 + 2]);
			ckgl_v[25].set(
					m_Track.rightSideVertices[tmp[0] * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[tmp[0] * 2 * 3 + 1 + 3],
					m_Track.rightSideVertices[tmp[0] * 2 * 3 + 2 + 3]);
			ckgl_v[26].set(m_Track.rightSideVertices[next * 2 * 3 + 0],
					m_Track.rightSideVertices[next * 2 * 3 + 1],
					m_Track.rightSideVertices[next * 2 * 3 + 2]);
			ckgl_v[27].set(m_Track.rightSideVertices[next * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[next * 2 * 3 + 1 + 3],
					m_Track.rightSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[28].set(
					m_Track.rightSideVertices[nextnext * 2 * 3 + 0],
					m_Track.rightSideVertices[nextnext * 2 * 3 + 1],
					m_Track.rightSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[29].set(
					m_Track.rightSideVertices[nextnext * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[nextnext * 2 * 3 + 1 + 3],
					m_Track.rightSideVertices[nextnext * 2 * 3 + 2 + 3]);

			// Same strip scan over the reloaded main-road triangles.
			for (int i = 0; i < ckgl_v.length - 2; i++) {
				d1 = i;
				d2 = i + 1;
				d3 = i + 2;

				if (triangleCheck(ckgl_v[d1], ckgl_v[d2], ckgl_v[d3], ckgl_kartPos)) {
					chk = true;
					break;
				}
				if (i == 7)
					i = 10;
				if (i == 17)
					i = 20;
			}
		}

		// WorkAround 2: Get the 3 closest points on the left side and on the
		// right side, and build the triangle from the side with the closest
		// point
		if (!chk) {

			// LEFT
			float dista1 = 10000000f, dista2 = 10000000f, dista3 = 10000000f;
			// Fallback: the three left-strip vertices nearest the position, keeping a sorted top
			// three. This chooses d1 to d3, but with chk still false the method returns the
			// position's own height below.
			int a1 = 0, a2 = 0, a3 = 0;
			float dista;
			// ckgl_v.length/3 = 10, so this scans slots 10 to 19 (left strip).
			for (int i = ckgl_v.length / 3; i < 2 * (ckgl_v.length / 3); i++) {
				dista = Vector3D.sub(kartPos, ckgl_v[i]).length();
				if (dista < dista1) {
					a3 = a2;
					a2 = a1;
					a1 = i;
					dista3 = dista2;
					dista2 = dista1;
					dista1 = dista;
				} else if (dista < dista2) {
					a3 = a2;
					a2 = i;
					dista3 = dista2;
					dista2 = dista;
				} else if (dista < dista3) {
					a3 = i;
					dista3 = dista;
				}
			}
			// RIGHT
			float distb1 = 10000000f, distb2 = 10000000f, distb3 = 10000000f;
			int b1 = 0, b2 = 0, b3 = 0;
			// Slots 20 to 29, the right strip.
			for (int i = 2 * (ckgl_v.length / 3); i < ckgl_v.length; i++) {
				dista = Vector3D.sub(kartPos, ckgl_v[i]).length();
				if (dista < distb1) {
					b3 = b2;
					b2 = b1;
					b1 = i;
					distb3 = distb2;
					distb2 = distb1;
					distb1 = dista;
				} else if (dista < distb2) {
					b3 = b2;
					b2 = i;
					distb3 = distb2;
					distb2 = dista;
				} else if (dista < distb3) {
					b3 = i;
					distb3 = dista;
				}
			}

			// A or B, Left or Right, better ?
			if (dista1 > distb1) {
				// The side whose closest vertex is nearer wins.
				d1 = b1;
				d2 = b2;
				d3 = b3;
			} else {
				d1 = a1;
				d2 = a2;
				d3 = a3;
			}
		}

		// Get the points of the chosen triangle
		X = ckgl_kartPos.getx();
		// Only x and z of the position enter the plane equation; its own height is irrelevant.
		Z = ckgl_kartPos.getz();

		Y1 = ckgl_v[d1].gety();
		Y2 = ckgl_v[d2].gety();
		Y3 = ckgl_v[d3].gety();

		X1 = ckgl_v[d1].getx();
		X2 = ckgl_v[d2].getx();
		X3 = ckgl_v[d3].getx();
		Z1 = ckgl_v[d1].getz();
		Z2 = ckgl_v[d2].getz();
		Z3 = ckgl_v[d3].getz();

		// Calculate the value of Y with the formula
		// ax + by +cz +d = 0
		Vector3D planeNorm = null;
		// A normal is built only when the caller asked for a slope.
		if (slope != null)
			planeNorm = new Vector3D();
		// A flat triangle needs no solve: height is the common y and the normal points straight
		// up.
		if (Y1 == Y2 && Y2 == Y3) {
			h = Y1;
			if (slope != null)
				planeNorm.sety(1f);
		} else {
			boolean risen = false;
			// Cramer's rule for a, b, c with d fixed. Example: P1=(0,5,0), P2=(10,5,0) and
			// P3=(0,15,10) give D=-500, a=0, b=-2, c=2, the plane y = z + 5; at Z=4, h =
			// -(2*4+10)/(-2) = 9.
			d = 10f;
			// D is the determinant of the three points as rows; it is zero when the plane passes
			// through the origin.
			D = X1 * Y2 * Z3 + X2 * Y3 * Z1 + X3 * Y1 * Z2 - X2 * Y1 * Z3 - X1
					* Y3 * Z2 - X3 * Y2 * Z1;

			// Degenerate determinant: shift the points up by one and retry
			if (D == 0f) {
				// Lifting all three points by 1 moves the plane off the origin; the height is
				// lowered by 1 again after solving.
				Y1++;
				Y2++;
				Y3++;

				D = X1 * Y2 * Z3 + X2 * Y3 * Z1 + X3 * Y1 * Z2 - X2 * Y1 * Z3
						- X1 * Y3 * Z2 - X3 * Y2 * Z1;
				risen = true;
			}

			// a, b and c are the plane coefficients scaled by -d/D.
			a = (-d / D)
					* (Y2 * Z3 + Y3 * Z1 + Y1 * Z2 - Y1 * Z3 - Y3 * Z2 - Y2
							* Z1);
			b = (-d / D)
					* (X1 * Z3 + X2 * Z1 + X3 * Z2 - X2 * Z3 - X1 * Z2 - X3
							* Z1);
			c = (-d / D)
					* (X1 * Y2 + X2 * Y3 + X3 * Y1 - X2 * Y1 - X1 * Y3 - X3
							* Y2);

			// Solve ax + by + cz + d = 0 for y at the position's x and z; b is the y coefficient.
			h = -(a * X + c * Z + d) / b;

			if (risen)
				h--;

			// NORMAL FROM PLANE MATH
			if (slope != null) {
				// Uses the possibly lifted Y values; lifting doesn't change the normal.
				ckgl_P1.set(X1, Y1, Z1);
				ckgl_P2.set(X2, Y2, Z2);
				ckgl_P3.set(X3, Y3, Z3);

				planeNorm = Vector3D.crossProduct(Vector3D.sub(ckgl_P2, ckgl_P1), Vector3D
						.sub(ckgl_P3, ckgl_P1));
				planeNorm.normalize();
				// The normal is flipped to point upward whatever the winding of the triangle.
				if (planeNorm.gety() < 0f)
					planeNorm.reverse();
			}
		}
		// A vertical triangle (b = 0) or other bad input gives height 0 with a log line.
		if (Float.isNaN(h) || Float.isInfinite(h)) {
			h = 0f;
			System.out.println("ERROR in check ground at " + kartPos);
		}
		// Only a found triangle yields the computed height and slope.
		if (chk) {
			if (slope != null)
				slope.set(planeNorm);
		} else {
			// No containing triangle: the caller gets the position's current height, which update
			// treats as no change.
			return kartPos.gety();
		}
		return h;
	}

	
	/**
	 * int nearestPoint[]
	 * [0] nearest trackpoint index
	 * [1] 0 for main trackpoints, otherwise shortcut index + 1
	 * 
	 * @param pos kart position
	 * @param nearestPoint nearest point of the kart
	 * @return 0 if on the left roadside, 1 if on the right roadside, -1 if on neither
	 */
	private int checkIfOnRoadside(Vector3D pos, int nearestPoint[]) {
		//KART'S ALGAE CHECK
		ckgl_kartPos.set(pos);
		// Tells whether pos lies on the left roadside strip (0), the right roadside strip (1) or
		// neither (-1). Only the two side strips for five points around the nearest one are
		// loaded. It shares ckgl_v and ckgl_kartPos with checkGroundLevel, so it overwrites their
		// contents.
		int next, prev, nextnext, prevprev;
		int retVal = -1;
		
		// Main road wraps around the loop; the shortcut branch below clamps instead.
		if (nearestPoint[1] == 0) {
			prev = nearestPoint[0] == 0 ? m_Track.iPoints.length - 1 : nearestPoint[0] - 1;
			prevprev = prev == 0 ? m_Track.iPoints.length - 1 : prev -1;
			
			next = nearestPoint[0] == m_Track.iPoints.length - 1 ? 0 : nearestPoint[0] + 1;
			nextnext = next == m_Track.iPoints.length - 1 ? 0 : next + 1;
			
			// Slots 0 to 9: left strip, two vertices for each of the five points.
			ckgl_v[0].set(m_Track.leftSideVertices[prevprev * 2 * 3 + 0], m_Track.leftSideVertices[prevprev * 2 * 3 + 1], m_Track.leftSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[1].set(m_Track.leftSideVertices[prevprev * 2 * 3 + 0 + 3], m_Track.leftSideVertices[prevprev * 2 * 3 + 1 + 3], m_Track.leftSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[2].set(m_Track.leftSideVertices[prev * 2 * 3 + 0], m_Track.leftSideVertices[prev * 2 * 3 + 1], m_Track.leftSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[3].set(m_Track.leftSideVertices[prev * 2 * 3 + 0 + 3], m_Track.leftSideVertices[prev * 2 * 3 + 1 + 3], m_Track.leftSideVertices[prev * 2 * 3 + 2 + 3]);
			
			ckgl_v[4].set(m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 0], m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 1], m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 2]);
			ckgl_v[5].set(m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 0 + 3], m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3], m_Track.leftSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
			
			ckgl_v[6].set(m_Track.leftSideVertices[next * 2 * 3 + 0], m_Track.leftSideVertices[next * 2 * 3 + 1], m_Track.leftSideVertices[next * 2 * 3 + 2]);
			ckgl_v[7].set(m_Track.leftSideVertices[next * 2 * 3 + 0 + 3], m_Track.leftSideVertices[next * 2 * 3 + 1 + 3], m_Track.leftSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[8].set(m_Track.leftSideVertices[nextnext * 2 * 3 + 0], m_Track.leftSideVertices[nextnext * 2 * 3 + 1], m_Track.leftSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[9].set(m_Track.leftSideVertices[nextnext * 2 * 3 + 0 + 3], m_Track.leftSideVertices[nextnext * 2 * 3 + 1 + 3], m_Track.leftSideVertices[nextnext * 2 * 3 + 2 + 3]);
			
			// Slots 10 to 19: right strip.
			ckgl_v[10].set(m_Track.rightSideVertices[prevprev * 2 * 3 + 0], m_Track.rightSideVertices[prevprev * 2 * 3 + 1], m_Track.rightSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[11].set(m_Track.rightSideVertices[prevprev * 2 * 3 + 0 + 3], m_Track.rightSideVertices[prevprev * 2 * 3 + 1 + 3], m_Track.rightSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[12].set(m_Track.rightSideVertices[prev * 2 * 3 + 0], m_Track.rightSideVertices[prev * 2 * 3 + 1], m_Track.rightSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[13].set(m_Track.rightSideVertices[prev * 2 * 3 + 0 + 3], m_Track.rightSideVertices[prev * 2 * 3 + 1 + 3], m_Track.rightSideVertices[prev * 2 * 3 + 2 + 3]);
			
			ckgl_v[14].set(m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 0], m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 1], m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 2]);
			ckgl_v[15].set(m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 0 + 3], m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3], m_Track.rightSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
			
			ckgl_v[16].set(m_Track.rightSideVertices[next * 2 * 3 + 0], m_Track.rightSideVertices[next * 2 * 3 + 1], m_Track.rightSideVertices[next * 2 * 3 + 2]);
			ckgl_v[17].set(m_Track.rightSideVertices[next * 2 * 3 + 0 + 3], m_Track.rightSideVertices[next * 2 * 3 + 1 + 3], m_Track.rightSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[18].set(m_Track.rightSideVertices[nextnext * 2 * 3 + 0], m_Track.rightSideVertices[nextnext * 2 * 3 + 1], m_Track.rightSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[19].set(m_Track.rightSideVertices[nextnext * 2 * 3 + 0 + 3], m_Track.rightSideVertices[nextnext * 2 * 3 + 1 + 3], m_Track.rightSideVertices[nextnext * 2 * 3 + 2 + 3]);
		} else {
			TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(nearestPoint[1] - 1);
			
			// Shortcut neighbours are clamped at the ends.
			prev = nearestPoint[0] == 0 ? 0 : nearestPoint[0] - 1;
			prevprev = prev == 0 ? 0 : prev -1;
			
			next = nearestPoint[0] >= sc.iPoints.length - 1 ? sc.iPoints.length - 1 : nearestPoint[0] + 1;
			nextnext = next == sc.iPoints.length - 1 ? sc.iPoints.length - 1 : next + 1;
			
			ckgl_v[0].set(sc.leftSideVertices[prevprev * 2 * 3 + 0], sc.leftSideVertices[prevprev * 2 * 3 + 1], sc.leftSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[1].set(sc.leftSideVertices[prevprev * 2 * 3 + 0 + 3], sc.leftSideVertices[prevprev * 2 * 3 + 1 + 3], sc.leftSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[2].set(sc.leftSideVertices[prev * 2 * 3 + 0], sc.leftSideVertices[prev * 2 * 3 + 1], sc.leftSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[3].set(sc.leftSideVertices[prev * 2 * 3 + 0 + 3], sc.leftSideVertices[prev * 2 * 3 + 1 + 3], sc.leftSideVertices[prev * 2 * 3 + 2 + 3]);
			
			ckgl_v[4].set(sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 0], sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 1], sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 2]);
			ckgl_v[5].set(sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 0 + 3], sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3], sc.leftSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
			
			ckgl_v[6].set(sc.leftSideVertices[next * 2 * 3 + 0], sc.leftSideVertices[next * 2 * 3 + 1], sc.leftSideVertices[next * 2 * 3 + 2]);
			ckgl_v[7].set(sc.leftSideVertices[next * 2 * 3 + 0 + 3], sc.leftSideVertices[next * 2 * 3 + 1 + 3], sc.leftSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[8].set(sc.leftSideVertices[nextnext * 2 * 3 + 0], sc.leftSideVertices[nextnext * 2 * 3 + 1], sc.leftSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[9].set(sc.leftSideVertices[nextnext * 2 * 3 + 0 + 3], sc.leftSideVertices[nextnext * 2 * 3 + 1 + 3], sc.leftSideVertices[nextnext * 2 * 3 + 2 + 3]);
			
			ckgl_v[10].set(sc.rightSideVertices[prevprev * 2 * 3 + 0], sc.rightSideVertices[prevprev * 2 * 3 + 1], sc.rightSideVertices[prevprev * 2 * 3 + 2]);
			ckgl_v[11].set(sc.rightSideVertices[prevprev * 2 * 3 + 0 + 3], sc.rightSideVertices[prevprev * 2 * 3 + 1 + 3], sc.rightSideVertices[prevprev * 2 * 3 + 2 + 3]);
			ckgl_v[12].set(sc.rightSideVertices[prev * 2 * 3 + 0], sc.rightSideVertices[prev * 2 * 3 + 1], sc.rightSideVertices[prev * 2 * 3 + 2]);
			ckgl_v[13].set(sc.rightSideVertices[prev * 2 * 3 + 0 + 3], sc.rightSideVertices[prev * 2 * 3 + 1 + 3], sc.rightSideVertices[prev * 2 * 3 + 2 + 3]);
			
			ckgl_v[14].set(sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 0], sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 1], sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 2]);
			ckgl_v[15].set(sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 0 + 3], sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 1 + 3], sc.rightSideVertices[nearestPoint[0] * 2 * 3 + 2 + 3]);
			
			ckgl_v[16].set(sc.rightSideVertices[next * 2 * 3 + 0], sc.rightSideVertices[next * 2 * 3 + 1], sc.rightSideVertices[next * 2 * 3 + 2]);
			ckgl_v[17].set(sc.rightSideVertices[next * 2 * 3 + 0 + 3], sc.rightSideVertices[next * 2 * 3 + 1 + 3], sc.rightSideVertices[next * 2 * 3 + 2 + 3]);
			ckgl_v[18].set(sc.rightSideVertices[nextnext * 2 * 3 + 0], sc.rightSideVertices[nextnext * 2 * 3 + 1], sc.rightSideVertices[nextnext * 2 * 3 + 2]);
			ckgl_v[19].set(sc.rightSideVertices[nextnext * 2 * 3 + 0 + 3], sc.rightSideVertices[nextnext * 2 * 3 + 1 + 3], sc.rightSideVertices[nextnext * 2 * 3 + 2 + 3]);
		}
		
		int d1 = 0, d2 = 0, d3 = 0;
		
		// Length 30 - 12 = 18 limits the scan to the 20 loaded vertices: start indices 0 to 7 and
		// 11 to 17.
		for (int i = 0; i < ckgl_v.length - 2 - 10; i++) {
			d1 = i;
			d2 = i + 1;
			d3 = i + 2;
			if (triangleCheck(ckgl_v[d1], ckgl_v[d2], ckgl_v[d3], ckgl_kartPos)) {
				// Starting index below 10 means the left strip.
				retVal = i < 10 ? 0 : 1;
				break;
			}
			//skip the triangles joining the left and the right side
			if (i == 7) i = 10;
		}
		
		return retVal;
	}

	
	/**
	 * Finds which roadside triangle, over seven points from three before to three after the
	 * nearest one, contains the position. It writes the two track point indices bounding that
	 * triangle into surrPoints and returns true; false means none did. checkTrackCollisions uses
	 * this to pick the boundary segment.
	 */
	private boolean checkRoadsideTriangeNr(Vector3D position, int[] nearestPoint, int[] surrPoints) {
		ckgl_kartPos.set(position);
		// First of the seven points; the point indices in surrPoints are counted from it.
		int ppprev = 0;
		
		if(nearestPoint[1] == 0) {
			int prev, prevprev;
			if(nearestPoint[0] == 0) {
				prev = 										// prev
						m_Track.iPoints.length - 1;
			} else {
				prev = nearestPoint[0] - 1;
			}
			if(prev == 0) {
				prevprev = 									// prev prev
						m_Track.iPoints.length - 1;	
			} else {
				prevprev = prev - 1;
			}
			{
				// Main-road indices wrap around the loop.
				if(prevprev == 0) {
					ppprev = 									// prev prev prev
							m_Track.iPoints.length - 1;
				} else {
					ppprev = prevprev - 1;
				}
			}
			int next ,nextnext ,nnnext;
			if(nearestPoint[0] == m_Track.iPoints.length - 1) {
				next = 0;
			} else {
				next = nearestPoint[0] + 1;	//  next
			}
			if(next == m_Track.iPoints.length - 1) {
				nextnext = 0;
			} else {
				nextnext = next + 1;		//  next next
			}
			if(nextnext == m_Track.iPoints.length - 1) {
				nnnext = 0;
			} else {
				nnnext = nextnext + 1;		//  next next next
			}
				// Slots 0 to 13 hold the left strip, two vertices per point from ppprev to nnnext.
				ckgl_v[0].set(m_Track.leftSideVertices[ppprev*2*3+0+0*3], m_Track.leftSideVertices[ppprev*2*3+1+0*3], m_Track.leftSideVertices[ppprev*2*3+2+0*3]);
				ckgl_v[1].set(m_Track.leftSideVertices[ppprev*2*3+0+1*3], m_Track.leftSideVertices[ppprev*2*3+1+1*3], m_Track.leftSideVertices[ppprev*2*3+2+1*3]);
				ckgl_v[2].set(m_Track.leftSideVertices[prevprev*2*3+0+0*3], m_Track.leftSideVertices[prevprev*2*3+1+0*3], m_Track.leftSideVertices[prevprev*2*3+2+0*3]);
				ckgl_v[3].set(m_Track.leftSideVertices[prevprev*2*3+0+1*3], m_Track.leftSideVertices[prevprev*2*3+1+1*3], m_Track.leftSideVertices[prevprev*2*3+2+1*3]);
				ckgl_v[4].set(m_Track.leftSideVertices[prev*2*3+0+0*3], m_Track.leftSideVertices[prev*2*3+1+0*3], m_Track.leftSideVertices[prev*2*3+2+0*3]);
				ckgl_v[5].set(m_Track.leftSideVertices[prev*2*3+0+1*3], m_Track.leftSideVertices[prev*2*3+1+1*3], m_Track.leftSideVertices[prev*2*3+2+1*3]);
				ckgl_v[6].set(m_Track.leftSideVertices[nearestPoint[0]*2*3+0+0*3], m_Track.leftSideVertices[nearestPoint[0]*2*3+1+0*3], m_Track.leftSideVertices[nearestPoint[0]*2*3+2+0*3]);
				ckgl_v[7].set(m_Track.leftSideVertices[nearestPoint[0]*2*3+0+1*3], m_Track.leftSideVertices[nearestPoint[0]*2*3+1+1*3], m_Track.leftSideVertices[nearestPoint[0]*2*3+2+1*3]);
				ckgl_v[8].set(m_Track.leftSideVertices[next*2*3+0+0*3], m_Track.leftSideVertices[next*2*3+1+0*3], m_Track.leftSideVertices[next*2*3+2+0*3]);
				ckgl_v[9].set(m_Track.leftSideVertices[next*2*3+0+1*3], m_Track.leftSideVertices[next*2*3+1+1*3], m_Track.leftSideVertices[next*2*3+2+1*3]);
				ckgl_v[10].set(m_Track.leftSideVertices[nextnext*2*3+0+0*3], m_Track.leftSideVertices[nextnext*2*3+1+0*3], m_Track.leftSideVertices[nextnext*2*3+2+0*3]);
				ckgl_v[11].set(m_Track.leftSideVertices[nextnext*2*3+0+1*3], m_Track.leftSideVertices[nextnext*2*3+1+1*3], m_Track.leftSideVertices[nextnext*2*3+2+1*3]);
				ckgl_v[12].set(m_Track.leftSideVertices[nnnext*2*3+0+0*3], m_Track.leftSideVertices[nnnext*2*3+1+0*3], m_Track.leftSideVertices[nnnext*2*3+2+0*3]);
				ckgl_v[13].set(m_Track.leftSideVertices[nnnext*2*3+0+1*3], m_Track.leftSideVertices[nnnext*2*3+1+1*3], m_Track.leftSideVertices[nnnext*2*3+2+1*3]);
				// Slots 14 to 27 hold the right strip in the same order.
				ckgl_v[14].set(m_Track.rightSideVertices[ppprev*2*3+0+0*3], m_Track.rightSideVertices[ppprev*2*3+1+0*3], m_Track.rightSideVertices[ppprev*2*3+2+0*3]);
				ckgl_v[15].set(m_Track.rightSideVertices[ppprev*2*3+0+1*3], m_Track.rightSideVertices[ppprev*2*3+1+1*3], m_Track.rightSideVertices[ppprev*2*3+2+1*3]);
				ckgl_v[16].set(m_Track.rightSideVertices[prevprev*2*3+0+0*3], m_Track.rightSideVertices[prevprev*2*3+1+0*3], m_Track.rightSideVertices[prevprev*2*3+2+0*3]);
				ckgl_v[17].set(m_Track.rightSideVertices[prevprev*2*3+0+1*3], m_Track.rightSideVertices[prevprev*2*3+1+1*3], m_Track.rightSideVertices[prevprev*2*3+2+1*3]);
				ckgl_v[18].set(m_Track.rightSideVertices[prev*2*3+0+0*3], m_Track.rightSideVertices[prev*2*3+1+0*3], m_Track.rightSideVertices[prev*2*3+2+0*3]);
				ckgl_v[19].set(m_Track.rightSideVertices[prev*2*3+0+1*3], m_Track.rightSideVertices[prev*2*3+1+1*3], m_Track.rightSideVertices[prev*2*3+2+1*3]);
				ckgl_v[20].set(m_Track.rightSideVertices[nearestPoint[0]*2*3+0+0*3], m_Track.rightSideVertices[nearestPoint[0]*2*3+1+0*3], m_Track.rightSideVertices[nearestPoint[0]*2*3+2+0*3]);
				ckgl_v[21].set(m_Track.rightSideVertices[nearestPoint[0]*2*3+0+1*3], m_Track.rightSideVertices[nearestPoint[0]*2*3+1+1*3], m_Track.rightSideVertices[nearestPoint[0]*2*3+2+1*3]);
				ckgl_v[22].set(m_Track.rightSideVertices[next*2*3+0+0*3], m_Track.rightSideVertices[next*2*3+1+0*3], m_Track.rightSideVertices[next*2*3+2+0*3]);
				ckgl_v[23].set(m_Track.rightSideVertices[next*2*3+0+1*3], m_Track.rightSideVertices[next*2*3+1+1*3], m_Track.rightSideVertices[next*2*3+2+1*3]);
				ckgl_v[24].set(m_Track.rightSideVertices[nextnext*2*3+0+0*3], m_Track.rightSideVertices[nextnext*2*3+1+0*3], m_Track.rightSideVertices[nextnext*2*3+2+0*3]);
				ckgl_v[25].set(m_Track.rightSideVertices[nextnext*2*3+0+1*3], m_Track.rightSideVertices[nextnext*2*3+1+1*3], m_Track.rightSideVertices[nextnext*2*3+2+1*3]);
				ckgl_v[26].set(m_Track.rightSideVertices[nnnext*2*3+0+0*3], m_Track.rightSideVertices[nnnext*2*3+1+0*3], m_Track.rightSideVertices[nnnext*2*3+2+0*3]);
				ckgl_v[27].set(m_Track.rightSideVertices[nnnext*2*3+0+1*3], m_Track.rightSideVertices[nnnext*2*3+1+1*3], m_Track.rightSideVertices[nnnext*2*3+2+1*3]);
		} else {
			// On a shortcut only five points per side are loaded, into slots 0 to 19.
			TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(nearestPoint[1] - 1);
			
			int prev, prevprev;
			if(nearestPoint[0] == 0) {
				prev = 0;
			} else {
				prev = nearestPoint[0] - 1;
			}
			if(prev == 0) {
				prevprev = 0;
			} else {
				prevprev = prev - 1;
			}
			
			int next ,nextnext;
			if(nearestPoint[0] >= sc.iPoints.length - 1) {
				next = sc.iPoints.length - 1;
			} else {
				next = nearestPoint[0] + 1;
			}
			if(next == sc.iPoints.length - 1) {
				nextnext = sc.iPoints.length - 1;
			} else {
				nextnext = next + 1;
			}
			
			ckgl_v[0].set(sc.leftSideVertices[prevprev*2*3+0+0*3], sc.leftSideVertices[prevprev*2*3+1+0*3], sc.leftSideVertices[prevprev*2*3+2+0*3]);
			ckgl_v[1].set(sc.leftSideVertices[prevprev*2*3+0+1*3], sc.leftSideVertices[prevprev*2*3+1+1*3], sc.leftSideVertices[prevprev*2*3+2+1*3]);
			ckgl_v[2].set(sc.leftSideVertices[prev*2*3+0+0*3], sc.leftSideVertices[prev*2*3+1+0*3], sc.leftSideVertices[prev*2*3+2+0*3]);
			ckgl_v[3].set(sc.leftSideVertices[prev*2*3+0+1*3], sc.leftSideVertices[prev*2*3+1+1*3], sc.leftSideVertices[prev*2*3+2+1*3]);
			ckgl_v[4].set(sc.leftSideVertices[nearestPoint[0]*2*3+0+0*3], sc.leftSideVertices[nearestPoint[0]*2*3+1+0*3], sc.leftSideVertices[nearestPoint[0]*2*3+2+0*3]);
			ckgl_v[5].set(sc.leftSideVertices[nearestPoint[0]*2*3+0+1*3], sc.leftSideVertices[nearestPoint[0]*2*3+1+1*3], sc.leftSideVertices[nearestPoint[0]*2*3+2+1*3]);
			ckgl_v[6].set(sc.leftSideVertices[next*2*3+0+0*3], sc.leftSideVertices[next*2*3+1+0*3], sc.leftSideVertices[next*2*3+2+0*3]);
			ckgl_v[7].set(sc.leftSideVertices[next*2*3+0+1*3], sc.leftSideVertices[next*2*3+1+1*3], sc.leftSideVertices[next*2*3+2+1*3]);
			ckgl_v[8].set(sc.leftSideVertices[nextnext*2*3+0+0*3], sc.leftSideVertices[nextnext*2*3+1+0*3], sc.leftSideVertices[nextnext*2*3+2+0*3]);
			ckgl_v[9].set(sc.leftSideVertices[nextnext*2*3+0+1*3], sc.leftSideVertices[nextnext*2*3+1+1*3], sc.leftSideVertices[nextnext*2*3+2+1*3]);
			ckgl_v[10].set(sc.rightSideVertices[prevprev*2*3+0+0*3], sc.rightSideVertices[prevprev*2*3+1+0*3], sc.rightSideVertices[prevprev*2*3+2+0*3]);
			ckgl_v[11].set(sc.rightSideVertices[prevprev*2*3+0+1*3], sc.rightSideVertices[prevprev*2*3+1+1*3], sc.rightSideVertices[prevprev*2*3+2+1*3]);
			ckgl_v[12].set(sc.rightSideVertices[prev*2*3+0+0*3], sc.rightSideVertices[prev*2*3+1+0*3], sc.rightSideVertices[prev*2*3+2+0*3]);
			ckgl_v[13].set(sc.rightSideVertices[prev*2*3+0+1*3], sc.rightSideVertices[prev*2*3+1+1*3], sc.rightSideVertices[prev*2*3+2+1*3]);
			ckgl_v[14].set(sc.rightSideVertices[nearestPoint[0]*2*3+0+0*3], sc.rightSideVertices[nearestPoint[0]*2*3+1+0*3], sc.rightSideVertices[nearestPoint[0]*2*3+2+0*3]);
			ckgl_v[15].set(sc.rightSideVertices[nearestPoint[0]*2*3+0+1*3], sc.rightSideVertices[nearestPoint[0]*2*3+1+1*3], sc.rightSideVertices[nearestPoint[0]*2*3+2+1*3]);
			ckgl_v[16].set(sc.rightSideVertices[next*2*3+0+0*3], sc.rightSideVertices[next*2*3+1+0*3], sc.rightSideVertices[next*2*3+2+0*3]);
			ckgl_v[17].set(sc.rightSideVertices[next*2*3+0+1*3], sc.rightSideVertices[next*2*3+1+1*3], sc.rightSideVertices[next*2*3+2+1*3]);
			ckgl_v[18].set(sc.rightSideVertices[nextnext*2*3+0+0*3], sc.rightSideVertices[nextnext*2*3+1+0*3], sc.rightSideVertices[nextnext*2*3+2+0*3]);
			ckgl_v[19].set(sc.rightSideVertices[nextnext*2*3+0+1*3], sc.rightSideVertices[nextnext*2*3+1+1*3], sc.rightSideVertices[nextnext*2*3+2+1*3]);
		}
		
		int d1 = 0, d2 = 0, d3 = 0;
		
		// Start indices 0 to 11 cover the left strip and 15 to 25 the right, skipping triples that
		// straddle the two blocks.
		for(int i = 0; i < ckgl_v.length - 2 - 2; i++) {
			d1 = i;
			d2 = i + 1;
			d3 = i + 2;
			
			if(triangleCheck(ckgl_v[d1], ckgl_v[d2], ckgl_v[d3], ckgl_kartPos)) {
				// there is a hit
				if(i >= 14) {
					// Right-strip hits are shifted back by 14 so the same vertex-to-point
					// arithmetic applies.
					d1 -= 14;
					d3 -= 14;
				}
				
				// Two vertices per point, so vertex d sits at point ppprev + d/2. Example: hit at
				// i=5 gives points ppprev+2 and ppprev+3.
				surrPoints[0] = (ppprev + (d1 >> 1));
				surrPoints[1] = (ppprev + (d3 >> 1));
				
				// Wraps past the end of the loop back to the start.
				if(surrPoints[0] > (m_Track.iPoints.length - 1)) {
					surrPoints[0] -= m_Track.iPoints.length;
				}
				if(surrPoints[1] > (m_Track.iPoints.length - 1)) {
					surrPoints[1] -= m_Track.iPoints.length;
				}
				return true;
			}
			// After i=11 the loop continues at 15.
			if(i == 11) {
				i = 14;
			}
		}

		return false;
	}

	/**
	 * Kart-to-kart contact test and response. It first checks whether any footprint corner of
	 * either kart lies inside the other's footprint, then decides which kart counts as the victim
	 * and calls triggerObjectCollision on both. It returns true on contact.
	 */
	private boolean checkPhysicalCollisions(PhysicalEntity physicalEntity, PhysicalEntity physicalEntity2) {
		int i;

		// A sleeping entity takes part in no contact.
		if(!physicalEntity.isSleeping() && !physicalEntity2.isSleeping()) {
			Vector3D dist = new Vector3D();
			boolean collision = false;

			Vector3D[] kbb1 = physicalEntity.getBoundingBox();
			Vector3D[] kbb2 = physicalEntity2.getBoundingBox();

			dist.set(physicalEntity.getPosition());
			dist.sub(physicalEntity2.getPosition());

			// this check is used to optimize collisions checks
			if(dist.quaterLength() < 15 * 15 * Track.mScale * Track.mScale) {
				// Coarse distance check first: centres must be closer than 15*mScale, compared as
				// a squared value.
				for(i = 0; i < 4; i++) {	// box 1, point i
					if(!collision) {
					Vector3D vKP = new Vector3D(kbb1[i]);	// tested point
					boolean kol = true;

					// A corner is inside the other box if it is on the inner side (dot > 0) of all
					// four edges, corners 0 to 3 taken in order around the footprint.
					for(int j = 0; j < 4; j++) {	// box 2, bok j
						Vector3D vP1 = kbb2[j];			//punkt       VP1------VP2
						Vector3D vP2;									//punkt
						if(j == 3) {
							vP2 = kbb2[0];
						} else {
 							vP2 = kbb2[j + 1];
						}
						Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));	// przy zalozeniu ze wysokosc boxa = 1
						float dot = Vector3D.dotProduct(vN, Vector3D.sub(vKP, vP1));	// testowany punkt wzgledem boku

						// Any edge with the corner on or outside it rules that corner out.
						if(dot <= 0) {
							kol = false;
						}
					}
					// One inside corner is enough; the !collision guard skips the rest of the
					// corners.
					if(kol) {
						collision = true;
					}
				}
				}

				// Reverse test: the second box's corners against the first box, catching overlaps
				// where no corner of the first box is inside the second.
				for(i = 0; i < 4; i++) {	// box 2, point i
					if(!collision) {
					Vector3D vKP = new Vector3D(kbb2[i]);	// tested point
					boolean kol = true;

					for(int j = 0; j < 4; j++) {	// box 1, bok j
						Vector3D vP1 = kbb1[j];			//punkt       VP1------VP2
						Vector3D vP2;									//punkt
						if(j == 3) {
							vP2 = kbb1[0];
						} else {
 							vP2 = kbb1[j + 1];
						}
						Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));	// przy zalozeniu ze wysokosc boxa = 1
						float dot = Vector3D.dotProduct(vN, Vector3D.sub(vKP, vP1));	// testowany punkt wzgledem boku

						if(dot <= 0) {
							kol = false;
						}
					}
					if(kol) {
						collision = true;
						break;
					}
				}

				}

				// The victim is chosen by comparing each kart's forward axis (corner 6 minus
				// corner 5) with the direction towards the other, through FBdir.
				if(collision) {
					boolean victim1 = false, victim2 = false;
					// collision
					Vector3D d = new Vector3D();
					// Forward axis of the second entity, compared with dist (from it towards the
					// first).
					d.set(kbb2[6]);
					d.sub(kbb2[5]);
					float a2 = d.FBdir(dist);

					d.set(kbb1[6]);
					d.sub(kbb1[5]);
					float a1 = d.FBdir(Vector3D.reverse(dist));

					// The larger FBdir value makes the other kart the victim.
					if(a1 > a2) {
						victim2 = true;
					} else {
						victim1 = true;
					}

					Kart e1;
					Kart e2;

					// An entity with its engine off can't make the other one the victim.
					if(!physicalEntity.isEngineActive()) {
						victim2 = false;
					}
					if(!physicalEntity2.isEngineActive()) {
						victim1 = false;
					}

					// Only two vehicles exchange responses; each receives the other's velocity,
					// mass and state flags.
					if(physicalEntity.getType() == PhysicalEntity.TYPE_VEHICLE) {
						e1 = (Kart)physicalEntity;
						if(physicalEntity2.getType() == PhysicalEntity.TYPE_VEHICLE) {
							e2 = (Kart)physicalEntity2;
							e1.triggerObjectCollision(dist, e2.getVelocity(), e1.getStaticCollisionModifier(), e2.getStaticCollisionModifier(), e1.getVariableCollisionModifier(), e2.getVariableCollisionModifier(), e2.getMass(), victim1, e2.getScarred(), e2.getInvincibility(), e2.getAutopilot(), e2.getKatamari());
							e2.triggerObjectCollision(Vector3D.reverse(dist), e1.getVelocity(), e1.getStaticCollisionModifier(), e2.getStaticCollisionModifier(), e1.getVariableCollisionModifier(), e2.getVariableCollisionModifier(), e1.getMass(), victim2, e1.getScarred(), e1.getInvincibility(), e1.getAutopilot(), e1.getKatamari());
						}
					}

					// Reports contact even when neither entity is a vehicle and nothing was
					// applied.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Targeting for a projectile: among karts other than its owner that lie ahead of its
	 * direction, keeps the closest one as attackPos. update clears vectSet before scanning all
	 * karts each frame.
	 */
	private void checkNearestEnemyPosition(OnRoadElement onRoadElement, Kart kart, int kartNumber) {
		if(kartNumber != onRoadElement.owner) {
			// Karts behind the projectile's direction are ignored.
			if(Vector3D.sub(kart.getPosition(), onRoadElement.getPosition()).isFdir(onRoadElement.vDirection)) {
				// The first qualifying kart is taken outright; later ones replace it only if
				// closer.
				if(!onRoadElement.vectSet) {
					onRoadElement.attackPos = kart.getPosition();
					onRoadElement.attackDist = Vector3D.sub(kart.getPosition(), onRoadElement.getPosition());
					onRoadElement.vectSet = true;
				} else {
					Vector3D dist = Vector3D.sub(kart.getPosition(), onRoadElement.getPosition());
					// Lengths are compared on the stored offset, which is updated together with
					// the target.
					if(dist.length() < onRoadElement.attackDist.length()) {
						onRoadElement.attackPos = kart.getPosition();
						onRoadElement.attackDist.set(dist);
					}
				}
			}
		}
	}

	private void checkKartItemCollisions(Kart kart, OnRoadElement onRoadElement) {
		// Ball pickup: within one track point, kart not scarred and ball active. The single &
		// evaluates both sides, with the same result as &&.
		if(
				(Math.abs(onRoadElement.nearestPoint[0] - kart.nearestPoint[0]) <= 1)
				&
				!kart.isScarred
				&&
				onRoadElement.active
		) {
			// Pickup
			Vector3D dist = Vector3D.sub(kart.getPosition(), onRoadElement.getPosition());
			Vector3D oldPos;

			// Midpoint between old and new kart positions, so fast karts don't skip past a ball.
			oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
			oldPos.scalarDiv(2f);
			oldPos = Vector3D.sub(kart.getPosition(), oldPos);

			Vector3D oldDist = Vector3D.sub(onRoadElement.getPosition(), oldPos);

			// Both distances are squared and compared with the squared pickup radius.
			if(dist.quaterLength() < mItemCollisionRadius
					|| oldDist.quaterLength() < mItemCollisionRadius
					) {

				if(onRoadElement.active) {
					// A kart at MAX_COLLECTIBLES only triggers the pickup animation; the ball
					// stays active.
					if(kart.collectibleCounter < Kart.MAX_COLLECTIBLES) {
						onRoadElement.itemDeActivate();
						onRoadElement.setShown();

						kart.gatherCollectible();
						if(kart.isPlayer) {
							SoundManager.playSfx(15);
						}
					} else {
						// Full kart: the animation plays but the ball stays in place.
						onRoadElement.setShown();
					}
				}
			}
		}
	}


	/**
	 * Applies a track helper to a kart: type 0 slows it, type 1 boosts it if driving along the
	 * track and not handbraking, and type 2 makes it jump if driving forward along the track,
	 * otherwise bounces it off. Only karts within one point of the helper, below
	 * Stats.TRACK_HELPERS_HEIGHT and within its collision radius are affected.
	 */
	private void checkTrackHelpersInteractions(Kart kart, TrackHelper helper) {
		// Cheap index filter; only the point index is compared, not whether kart and helper share
		// a shortcut.
		if ((Math.abs(kart.nearestPoint[0] - helper.nearestPoint[0]) <= 1)) {
			if (!kart.isSleeping() && !helper.isSleeping()) {
				// Current distance and distance from the old/new midpoint, both compared squared
				// with the helper's radius.
				Vector3D dist = Vector3D.sub(kart.getPosition(), helper.getPosition());
				// 0.5 * (current + old) is the same midpoint the item checks compute in three
				// steps.
				Vector3D oldDist = Vector3D.sub(Vector3D.scalarMul(0.5f, Vector3D.add(kart.getPosition(), kart.getOldPosition())), helper
						.getPosition());
				// Karts high enough above the road pass over the helper.
				if ((dist.quaterLength() < helper.getCollisionRadius() || oldDist.quaterLength() < helper
						.getCollisionRadius())
						&& kart.getAltitude() < Stats.TRACK_HELPERS_HEIGHT) {
					// Types follow the helper's type id: 0 slowdown, 1 boost, 2 jump.
					switch (helper.getType()) {
					// Slowdown applies whatever the driving direction.
					case 0:
						kart.startSlowdown(Stats.trackHelperSlowLength, false);
						break;

					// The track direction comes from the helper's own point and the next one, on
					// the main road or its shortcut.
					case 1:

						if (helper.nearestPoint[1] == 0) {
							wayDir.set(m_Track.iPoints[(helper.nearestPoint[0] + 1) % m_Track.iPoints.length]);
							wayDir.sub(m_Track.iPoints[helper.nearestPoint[0]]);
						} else {
							TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(
									helper.nearestPoint[1] - 1);
							wayDir.set(sc.iPoints[(helper.nearestPoint[0] + 1) % sc.iPoints.length]);
							wayDir.sub(sc.iPoints[helper.nearestPoint[0]]);
						}

						kartDir.set(kart.getBoundingBox()[6]);
						kartDir.sub(kart.getBoundingBox()[5]);

						// isFdir tells whether the kart faces along the track; driving the wrong
						// way or handbraking gives no boost.
						if (kartDir.isFdir(wayDir) && !kart.isHandbrakeActive()) {
							kart.startBoost(Stats.trackHelperBoostLenght);
						}
						break;

					// Jump helper: the same direction test plus forward gear are needed to jump.
					case 2:

						if (helper.nearestPoint[1] == 0) {
							wayDir.set(m_Track.iPoints[(helper.nearestPoint[0] + 1) % m_Track.iPoints.length]);
							wayDir.sub(m_Track.iPoints[helper.nearestPoint[0]]);
						} else {
							TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(
									helper.nearestPoint[1] - 1);
							wayDir.set(sc.iPoints[(helper.nearestPoint[0] + 1) % sc.iPoints.length]);
							wayDir.sub(sc.iPoints[helper.nearestPoint[0]]);
						}

						kartDir.set(kart.getBoundingBox()[6]);
						kartDir.sub(kart.getBoundingBox()[5]);

						// Facing along the track in forward gear jumps and leaves the switch;
						// every other case falls through to the bounce.
						if (kartDir.isFdir(wayDir)) {
							if (kart.getForwardBackward() == 1) {
								kart.initiateJump();
								break;
							}
						}
						// Bounce away from the helper along the line between kart and helper.
						kart.triggerCollision(Vector3D.normalize(dist));
						break;

					default:
						break;
					}
					// Every hit, whatever the type, marks the helper as used.
					helper.used();
				}
			}
		}
	}

	/**
	 * Item box pickup: deactivates the box, starts its respawn timer and gives the kart an item.
	 * Missions draw from MissionManager.itemProbability, random boxes use per-position
	 * percentages, and fixed boxes give the item their flag names.
	 */
	private void checkKartRespawnableItemCollisions(Kart kart, OnRoadElement element) {
		// Scarred karts can't collect boxes.
		if ((Math.abs(element.nearestPoint[0] - kart.nearestPoint[0]) <= 1) & !kart.isScarred) {
			Vector3D dist = Vector3D.sub(kart.getPosition(), element.getPosition());
			Vector3D oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
			oldPos.scalarDiv(2f);
			oldPos = Vector3D.sub(kart.getPosition(), oldPos);
			Vector3D oldDist = Vector3D.sub(element.getPosition(), oldPos);
			if (((dist.quaterLength() < mItemCollisionRadius) || (oldDist.quaterLength() < mItemCollisionRadius))
					&& element.active) {
				element.itemDeActivate();
				element.setShown();
				// The box stays inactive until update counts this down to below 1.
				element.setRespawnTime(Stats.respawntimeLength);
				if (kart.isPlayer) {
					SoundManager.playSfx(20);
					SoundManager.vibration(250);
				}
				// Mission rewards ignore the box's own flags.
				if (GameLogic.gameMode == GameLogic.MISSION_MODE) {
					// random runs from 1 to itemProbability[5]; the table holds cumulative
					// thresholds and the first one reaching random picks item i+1. Example:
					// thresholds {30,50,70,80,90,100} and random 55 give item 3.
					int random = generator.nextInt(MissionManager.itemProbability[5]) + 1;

					// If random exceeds every threshold the loop ends without an item.
					for (int i = 0; i < MissionManager.itemProbability.length; i++) {
						if (random <= MissionManager.itemProbability[i]) {
							kart.setItem(i + 1, 0);
							return;
						}
					}
				} else if (element.random) {
					// random runs 0 to 99, and the per-item percentages are summed until the sum
					// reaches it, so a row summing to 100 always yields an item.
					int random = generator.nextInt(100);
					int sum = 0;
					// Ghost mode uses table row 6 for every kart.
					if (GameLogic.gameMode == GameLogic.GHOST_MODE) {
						for (int i = 0; i < Stats.randomItemProbability[GameLogic.gameDifficulty][6].length; i++) {
							sum += Stats.randomItemProbability[GameLogic.gameDifficulty][6][i];
							if (random <= sum) {
								kart.setItem(i + 1, 0);
								return;
							}
						}
					} else {
						// Other modes use the row for the kart's current race position, so karts
						// further back can get different odds.
						for (int i = 0; i < Stats.randomItemProbability[GameLogic.gameDifficulty][kart.kartPosition].length; i++) {
							sum += Stats.randomItemProbability[GameLogic.gameDifficulty][kart.kartPosition][i];
							if (random <= sum) {
								kart.setItem(i + 1, 0);
								return;
							}
						}
					}
				} else {
					// Fixed boxes give one specific item; traps come with a count of 3, the others
					// with 1.
					if (element.boost) {
						kart.setItem(1, 1);
					} else if (element.atack) {
						kart.setItem(2, 1);
					} else if (element.trap) {
						kart.setItem(3, 3);
					} else if (element.fatality) {
						kart.setItem(4, 1);
					} else if (element.invincibility) {
						kart.setItem(5, 1);
					} else if (element.autopilot) {
						kart.setItem(6, 1);
					}
				}
			}
		}
	}

	/**
	 * Trap contact: any kart within range deactivates the trap, including the one that dropped it,
	 * since no owner is checked. Only a trap-flagged item affects a kart that is not invincible.
	 */
	private void checkKartSpawnableItemCollisions(Kart kart, OnRoadElement element) {
		if ((Math.abs(element.nearestPoint[0] - kart.nearestPoint[0]) <= 1)) {
			Vector3D dist = Vector3D.sub(kart.getPosition(), element.getPosition());
			Vector3D oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
			oldPos.scalarDiv(2f);
			oldPos = Vector3D.sub(kart.getPosition(), oldPos);
			Vector3D oldDist = Vector3D.sub(element.getPosition(), oldPos);

			if ((dist.quaterLength() < mItemCollisionRadius) || (oldDist.quaterLength() < mItemCollisionRadius)) {
				// Deactivated even when the kart is invincible or the item isn't a trap.
				element.itemDeActivate();
				// Effect 0 for 25; invincible karts lose nothing but still use up the trap.
				if (element.trap && !kart.isInvincible) {
					kart.startEffect(0, 25);
					if (kart.isPlayer) {
						SoundManager.playSfx(8);
						SoundManager.vibration(450);
					}
				}
			}
		}
	}

	/**
	 * Projectile contact with a kart other than its owner. The radius is widened by 250 on the
	 * squared scale, and the item must carry the attack flag.
	 */
	private void checkKartDynamicItemCollisions(Kart kart, OnRoadElement dynamicItem, int kartNum) {
		if ((Math.abs(dynamicItem.nearestPoint[0] - kart.nearestPoint[0]) <= 1)) {
			// Owner immunity relies on kartNum being the kart's index, as update passes it.
			if (dynamicItem.active && kartNum != dynamicItem.owner) {
				Vector3D distance = Vector3D.sub(kart.getPosition(), dynamicItem.getPosition());
				Vector3D oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
				oldPos.scalarDiv(2f);
				oldPos = Vector3D.sub(kart.getPosition(), oldPos);
				Vector3D oldDist = Vector3D.sub(dynamicItem.getPosition(), oldPos);

				// Example: squared radius 550 plus 250 gives 800, a radius of about 28 units
				// instead of 23.5.
				if (((distance.quaterLength() < (mItemCollisionRadius + 250))
						|| (oldDist.quaterLength() < (mItemCollisionRadius + 250))) && dynamicItem.atack) {
					if (!kart.isInvincible) {
						kart.startEffect(0, 20);
						if (kart.isPlayer) {
							SoundManager.playSfx(8);
							SoundManager.vibration(2000);
						}
					}
					// The projectile is told it hit a kart whether or not the kart was invincible.
					dynamicItem.triggerKart();
				}
			}
		}
	}

	/**
	 * Roadside scenery contact: pushes the kart directly away from the element and starts camera
	 * shake for the player. Sleeping, invincible and autopilot karts pass through scenery.
	 */
	private void checkKartOffroadCollisions(Kart kart, OffroadElement item, float frame) {
		if (kart.isSleeping() || kart.isInvincible || kart.isAutopilot) return;

		Vector3D dist = Vector3D.sub(item.getPosition(), kart.getPosition());
		// Midpoint between old and new positions, as in the item checks.
		Vector3D oldPos = Vector3D.sub(kart.getPosition(), kart.getOldPosition());
		oldPos.scalarDiv(2f);
		oldPos = Vector3D.sub(kart.getPosition(), oldPos);
		Vector3D oldDist = Vector3D.sub(item.getPosition(), oldPos);
		// A frame factor above 1 means a longer step this update, so the squared threshold widens
		// in proportion; below 1 it stays unscaled.
		float mult = Math.max(1f, frame);
		float collisionDist = 0f;

		// Trees have their own collision distance.
		if (item.isTree) {
			collisionDist = item.getTreeCollisionQuaterDist();
		} else {
			collisionDist = item.getCollisionQuaterDist();
		}

		// Current position is tested first; the midpoint test only runs if it misses.
		if (dist.quaterLength() < collisionDist * mult) {
			if (kart.isPlayer) {
				// Starts the shake only if none is running, so repeated contact doesn't restart it
				// at a new strength.
				if (!vibrateCamera) {
					vibrateCamera = true;
					cameraFrameCounter = kart.actualSpeed.length();
				}
				// Captures the player's velocity once for a 4-frame camera offset.
				if (!gForceCamera) {
					gForceCameraVector.set(m_Karts[0].actualSpeed);
					gForceCamera = true;
					gForceCameraFrameCounter = 4.0F;
				}
				SoundManager.playSfx(8);
			}

			// dist points from kart to element; reversing it pushes the kart away.
			kart.triggerCollision(Vector3D.normalize(Vector3D.reverse(dist)));
		}

		else if (oldDist.quaterLength() < collisionDist * mult) {
			if (kart.isPlayer) {
				if (!vibrateCamera) {
					vibrateCamera = true;
					cameraFrameCounter = kart.actualSpeed.length();
				}
				if (!gForceCamera) {
					gForceCameraVector.set(m_Karts[0].actualSpeed);
					gForceCamera = true;
					gForceCameraFrameCounter = 4.0F;
				}
				SoundManager.playSfx(8);
			}

			// Midpoint hit: pushed along the reversed midpoint-to-element direction instead.
			kart.triggerCollision(Vector3D.normalize(Vector3D.reverse(oldDist)));
		}
	}

	// Each bridge owns eight pillars in m_pillars, starting at bridge.num * 8.
	private void checkBridgeCollisions(Kart kart, TrackHelper bridge) {
		// Handles contact with the eight pillars of one bridge. kart.side remembers which face of
		// a pillar block the kart hit last; while it is set, a kart inside a block is pushed out
		// through that same face. Otherwise the face is chosen from where the kart is inside the
		// block.
		if (kart.isSleeping()) {
			return;
		}
		Vector3D vect1 = new Vector3D();
		Vector3D vect2 = new Vector3D();

		// A kart that already hit a block keeps being pushed through the remembered face until it
		// is out.
		if (kart.side > 0) {// if the kart is on bridge
			// Each block is the rectangle of pillars 0-1-3-2 (or 4-5-7-6), tested as two triangles
			// split along the 0-3 (or 4-7) diagonal.
			if (triangleCheck(m_pillars[((bridge.num) * 8) + 0].vPosition,
					m_pillars[((bridge.num) * 8) + 2].vPosition, m_pillars[((bridge.num) * 8) + 3].vPosition,
					kart.vPosition)
					|| triangleCheck(m_pillars[((bridge.num) * 8) + 4].vPosition,
							m_pillars[((bridge.num) * 8) + 6].vPosition, m_pillars[((bridge.num) * 8) + 7].vPosition,
							kart.vPosition)
					|| triangleCheck(m_pillars[((bridge.num) * 8) + 0].vPosition,
							m_pillars[((bridge.num) * 8) + 1].vPosition, m_pillars[((bridge.num) * 8) + 3].vPosition,
							kart.vPosition)
					|| triangleCheck(m_pillars[((bridge.num) * 8) + 4].vPosition,
							m_pillars[((bridge.num) * 8) + 5].vPosition, m_pillars[((bridge.num) * 8) + 7].vPosition,
							kart.vPosition)) {
				// side 1 pushes along the normal of edge 0 to 1, side 2 edge 0 to 2, side 3 edge 2
				// to 0 and side 4 edge 1 to 0. Both blocks share these directions because their
				// edges are parallel.
				if (kart.side == 1) {
					vect1 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 1].vPosition,
									m_pillars[((bridge.num) * 8) + 0].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect1);
				}
				if (kart.side == 2) {
					vect2 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 2].vPosition,
									m_pillars[((bridge.num) * 8) + 0].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect2);
				}
				if (kart.side == 3) {
					vect2 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 0].vPosition,
									m_pillars[((bridge.num) * 8) + 2].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect2);
				}
				if (kart.side == 4) {
					vect1 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 0].vPosition,
									m_pillars[((bridge.num) * 8) + 1].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect1);
				}
				if (kart.isPlayer) {
					if (!vibrateCamera) {
						vibrateCamera = true;
						cameraFrameCounter = kart.actualSpeed.length();
					}
					if (!gForceCamera) {
						gForceCameraVector.set(m_Karts[0].actualSpeed);
						gForceCamera = true;
						gForceCameraFrameCounter = 8.0F;
					}
					SoundManager.playSfx(8);
				}
				kart.isBridgeCollision = true;
				return;
			}
		}
		// New contact check runs only within five track points of the bridge.
		if (Math.abs(bridge.nearestPoint[0] - kart.nearestPoint[0]) <= 5) {
			// Half of the block on the 0-2-3 side of its 0-3 diagonal.
			if (triangleCheck(m_pillars[((bridge.num) * 8) + 0].vPosition,
					m_pillars[((bridge.num) * 8) + 2].vPosition, m_pillars[((bridge.num) * 8) + 3].vPosition,
					kart.vPosition)
					|| triangleCheck(m_pillars[((bridge.num) * 8) + 4].vPosition,
							m_pillars[((bridge.num) * 8) + 6].vPosition, m_pillars[((bridge.num) * 8) + 7].vPosition,
							kart.vPosition)) {

				// Also inside 2-3-1 means the kart is in the quarter next to face 2-3: pushed
				// along the normal of edge 0 to 1 and remembered as side 1.
				if (triangleCheck(m_pillars[((bridge.num) * 8) + 2].vPosition,
						m_pillars[((bridge.num) * 8) + 3].vPosition, m_pillars[((bridge.num) * 8) + 1].vPosition,
						kart.vPosition)
						|| triangleCheck(m_pillars[((bridge.num) * 8) + 6].vPosition,
								m_pillars[((bridge.num) * 8) + 7].vPosition,
								m_pillars[((bridge.num) * 8) + 5].vPosition, kart.vPosition)) {
					// Normal of the long edge pushes the kart sideways out of the block.
					vect1 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 1].vPosition,
									m_pillars[((bridge.num) * 8) + 0].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect1);
					if (kart.isPlayer) {
						if (!vibrateCamera) {
							vibrateCamera = true;
							cameraFrameCounter = kart.actualSpeed.length();
						}
						if (!gForceCamera) {
							gForceCameraVector.set(m_Karts[0].actualSpeed);
							gForceCamera = true;
							gForceCameraFrameCounter = 8.0F;
						}
						SoundManager.playSfx(8);
					}
					kart.side = 1;
					kart.isBridgeCollision = true;
					return;
				} else {
					// Only in 0-2-3: the quarter next to face 0-2, pushed along the normal of edge
					// 0 to 2 and remembered as side 2.
					vect2 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 2].vPosition,
									m_pillars[((bridge.num) * 8) + 0].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect2);
					if (kart.isPlayer) {
						if (!vibrateCamera) {
							vibrateCamera = true;
							cameraFrameCounter = kart.actualSpeed.length();
						}
						if (!gForceCamera) {
							gForceCameraVector.set(m_Karts[0].actualSpeed);
							gForceCamera = true;
							gForceCameraFrameCounter = 8.0F;
						}
						SoundManager.playSfx(8);
					}
					kart.side = 2;
					kart.isBridgeCollision = true;
					return;
				}
			} else if (triangleCheck(m_pillars[((bridge.num) * 8) + 0].vPosition,
					m_pillars[((bridge.num) * 8) + 1].vPosition, m_pillars[((bridge.num) * 8) + 3].vPosition,
					kart.vPosition)
					|| triangleCheck(m_pillars[((bridge.num) * 8) + 4].vPosition,
							m_pillars[((bridge.num) * 8) + 5].vPosition, m_pillars[((bridge.num) * 8) + 7].vPosition,
							kart.vPosition))
			{
				// Inside 0-1-3 but not 2-3-1: the quarter next to face 0-1, pushed along the
				// normal of edge 1 to 0 as side 4.
				if (!triangleCheck(m_pillars[((bridge.num) * 8) + 2].vPosition,
						m_pillars[((bridge.num) * 8) + 3].vPosition, m_pillars[((bridge.num) * 8) + 1].vPosition,
						kart.vPosition)
						&& !triangleCheck(m_pillars[((bridge.num) * 8) + 6].vPosition,
								m_pillars[((bridge.num) * 8) + 7].vPosition,
								m_pillars[((bridge.num) * 8) + 5].vPosition, kart.vPosition)) {
					// Side 4 normal, opposite to side 1's.
					vect1 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 0].vPosition,
									m_pillars[((bridge.num) * 8) + 1].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect1);
					if (kart.isPlayer) {
						if (!vibrateCamera) {
							vibrateCamera = true;
							cameraFrameCounter = kart.actualSpeed.length();
						}
						if (!gForceCamera) {
							gForceCameraVector.set(m_Karts[0].actualSpeed);
							gForceCamera = true;
							gForceCameraFrameCounter = 8.0F;
						}
						SoundManager.playSfx(8);
					}
					kart.side = 4;
					kart.isBridgeCollision = true;
					return;
				} else {
					// Inside both 0-1-3 and 2-3-1: the quarter next to face 1-3, pushed along the
					// normal of edge 2 to 0 as side 3.
					vect2 = Vector3D.normalize(Vector3D.crossProduct(
							Vector3D.sub(m_pillars[((bridge.num) * 8) + 0].vPosition,
									m_pillars[((bridge.num) * 8) + 2].vPosition), new Vector3D(0.0F, 1.0F, 0.0F)));
					kart.triggerCollision(vect2);
					if (kart.isPlayer) {
						if (!vibrateCamera) {
							vibrateCamera = true;
							cameraFrameCounter = kart.actualSpeed.length();
						}
						if (!gForceCamera) {
							gForceCameraVector.set(m_Karts[0].actualSpeed);
							gForceCamera = true;
							gForceCameraFrameCounter = 8.0F;
						}
						SoundManager.playSfx(8);
					}
					kart.side = 3;
					kart.isBridgeCollision = true;
					return;
				}
			}
		}
	}


	/** Checks active item collisions */
	private void checkActiveItemCollisions(OnRoadElement dynamicItem, int[] nearestPoint) {
		// Bounces a projectile off the road edges: when it comes within ccDist of an edge, it
		// steps back by its direction and the direction is mirrored about the edge normal. On
		// shortcuts the nearest point is searched again and written into the caller's array.
		Vector3D itemPos = new Vector3D(dynamicItem.getPosition());
		Vector3D dist = new Vector3D();
		// Projectiles bounce 20 units before reaching the edge.
		float ccDist = 20;

		if (nearestPoint[1] == 0) { // if it isn't additional map part

			// DETERMINE WHERE THE CAR IS MORE FALLING <p1,p2>, if p1 or p2
			int p1 = nearestPoint[0] - 1;
			// Only underflow is wrapped here, since p1 can't exceed the range when nearestPoint[0]
			// is valid.
			if (p1 < 0) {
				p1 += m_Track.iPoints.length - 1;
			}
			dist.set(itemPos);
			dist.sub(m_Track.iPoints[p1]);
			float len1 = dist.length();

			int p2 = nearestPoint[0] + 1;
			if (p2 > m_Track.iPoints.length - 1) {
				p2 -= (m_Track.iPoints.length - 1);
			}
			dist.set(itemPos);
			dist.sub(m_Track.iPoints[p2]);
			float len2 = dist.length();

			// Same closer-neighbour segment choice as the kart edge checks.
			if (len1 > len2) {
				p1 = nearestPoint[0];
			} else {
				p2 = nearestPoint[0];
			}

			// LEFT SIDE //
			Vector3D vP1 = new Vector3D(m_Track.leftSideVertices[p1 * 2 * 3 + 0],
					m_Track.leftSideVertices[p1 * 2 * 3 + 1], m_Track.leftSideVertices[p1 * 2 * 3 + 2]);

			Vector3D vP2 = new Vector3D(m_Track.leftSideVertices[p2 * 2 * 3 + 0],
					m_Track.leftSideVertices[p2 * 2 * 3 + 1], m_Track.leftSideVertices[p2 * 2 * 3 + 2]);

			// Edge normal in the ground plane; dot below ccDist means the item is within 20 units
			// of the edge or past it.
			Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));

			float dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			Vector3D vD = Vector3D.sub(m_Track.iPoints[p1], itemPos);

			// Only the first edge hit is handled per call; the method returns after reflecting.
			if (dot < ccDist) {
				// Reflect the item's direction off the side
				Vector3D r = dynamicItem.getDirection();
				// Steps back by one direction vector so the item leaves the wall before moving on.
				dynamicItem.vPosition.sub(r);
				// Mirror reflection r' = r - 2(n·r)n. Example: n=(1,0,0) and r=(-3,0,4) give
				// r'=(3,0,4).
				float n = 2 * Vector3D.dotProduct(vN, r);
				vN.scalarMul(n);
				r.sub(vN);
				dynamicItem.updateDirection(r);
				return;
			}

			// RIGHT SIDE //
			vP1 = new Vector3D(m_Track.rightSideVertices[p1 * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[p1 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p1 * 2 * 3 + 2 + 3]);

			vP2 = new Vector3D(m_Track.rightSideVertices[p2 * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[p2 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p2 * 2 * 3 + 2 + 3]);

			vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1, vP2), new Vector3D(0, 1, 0)));

			dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			vD = Vector3D.sub(m_Track.iPoints[p1], itemPos);

			if (dot < ccDist) {
				Vector3D r = dynamicItem.getDirection();
				dynamicItem.vPosition.sub(r);
				float n = 2 * Vector3D.dotProduct(vN, r);
				vN.scalarMul(n);
				r.sub(vN);
				dynamicItem.updateDirection(r);
				return;
			}

		} else { // if the item is on a shortcut

			// DETERMINE THE NEAREST POINT //
			float minLen = 1.0E9f;
			// Searches every shortcut's points except each one's last, and overwrites the caller's
			// pair with the result.
			for (int j = 0; j < m_Track.mShortcutsArray.size(); j++) {
				TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(j);
				for (int i = 0; i < sc.iPoints.length - 1; i++) {
					cnpDist.set(itemPos);
					cnpDist.sub(sc.iPoints[i]);
					float len = cnpDist.quaterLength();
					if (len < minLen) {
						minLen = len;
						nearestPoint[0] = i;
						nearestPoint[1] = j + 1;
					}
				}
			}
			TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(nearestPoint[1] - 1);

			// Clamped to 1..length-2 so both neighbours exist.
			if (nearestPoint[0] == 0) {
				nearestPoint[0] = 1;
			}
			if (nearestPoint[0] >= sc.iPoints.length - 1) {
				nearestPoint[0] = sc.iPoints.length - 2;
			}

			// DETERMINE WHERE THE CAR IS MORE FALLING <p1,p2>, if p1 or p2
			int p1 = nearestPoint[0] - 1;
			if (p1 < 0) {
				p1 = 0;
			} else if (p1 > sc.iPoints.length - 1) {
				p1 = sc.iPoints.length - 1;
			}
			dist.set(itemPos);
			dist.sub(sc.iPoints[p1]);
			float len1 = dist.length();

			int p2 = nearestPoint[0] + 1;
			if (p2 > sc.iPoints.length - 1) {
				p2 = sc.iPoints.length - 1;
			} else if (p2 < 0) {
				p2 += (sc.iPoints.length - 1);
			}
			dist.set(itemPos);
			dist.sub(sc.iPoints[p2]);
			float len2 = dist.length();

			if (len1 > len2) {
				p1 = nearestPoint[0];
			} else {
				p2 = nearestPoint[0];
			}

			// LEFT SIDE //
			Vector3D vP1 = new Vector3D(sc.leftSideVertices[p1 * 2 * 3 + 0], sc.leftSideVertices[p1 * 2 * 3 + 1],
					sc.leftSideVertices[p1 * 2 * 3 + 2]);

			Vector3D vP2 = new Vector3D(sc.leftSideVertices[p2 * 2 * 3 + 0], sc.leftSideVertices[p2 * 2 * 3 + 1],
					sc.leftSideVertices[p2 * 2 * 3 + 2]);

			Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));

			float dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			Vector3D vD = Vector3D.sub(sc.iPoints[p1], itemPos);

			if (dot < ccDist) {
				Vector3D r = dynamicItem.getDirection();
				dynamicItem.vPosition.sub(r);
				float n = 2 * Vector3D.dotProduct(vN, r);
				vN.scalarMul(n);
				r.sub(vN);
				dynamicItem.updateDirection(r);
				return;
			}

			// RIGHT SIDE //
			vP1 = new Vector3D(sc.rightSideVertices[p1 * 2 * 3 + 0 + 3], sc.rightSideVertices[p1 * 2 * 3 + 1 + 3],
					sc.rightSideVertices[p1 * 2 * 3 + 2 + 3]);

			vP2 = new Vector3D(sc.rightSideVertices[p2 * 2 * 3 + 0 + 3], sc.rightSideVertices[p2 * 2 * 3 + 1 + 3],
					sc.rightSideVertices[p2 * 2 * 3 + 2 + 3]);

			vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1, vP2), new Vector3D(0, 1, 0)));

			dot = Vector3D.dotProduct(vN, Vector3D.sub(itemPos, vP1));

			vD = Vector3D.sub(sc.iPoints[p1], itemPos);

			if (dot < ccDist) {
				Vector3D r = dynamicItem.getDirection();
				dynamicItem.vPosition.sub(r);
				float n = 2 * Vector3D.dotProduct(vN, r);
				vN.scalarMul(n);
				r.sub(vN);
				dynamicItem.updateDirection(r);
				return;
			}

		}

	}

	/** Checks if camera is inside the track elements */
	private boolean checkCameraCollisions() {
		// Keeps the chase camera inside the track: if sv_p is within ccDist of an edge, it is
		// moved inward along the edge normal. It returns true if moved; only the first offending
		// edge is corrected.
		Vector3D cameraPos = new Vector3D(sv_p);
		Vector3D dist = new Vector3D();
		// Nearest point of the camera itself, not of the kart.
		int[] nearestPoint = checkNearestPoint(sv_p);
		// 20 units at mScale 1: the closest the camera may come to an edge.
		float ccDist = 20 * Track.mScale;

		// The shortcut branch is used when the camera is nearest a shortcut point or when the
		// player's kart is on a shortcut.
		if (nearestPoint[1] == 0 && m_Karts[0].isOnShortcut == false) { // if it isn't additional map part

			// DETERMINE WHERE THE CAR IS MORE FALLING <p1,p2>, if p1 or p2
			int p1 = nearestPoint[0] - 1;
			if (p1 < 0) {
				p1 += m_Track.iPoints.length - 1;
			}
			dist.set(cameraPos);
			dist.sub(m_Track.iPoints[p1]);
			float len1 = dist.length();

			int p2 = nearestPoint[0] + 1;
			if (p2 > m_Track.iPoints.length - 1) {
				p2 -= (m_Track.iPoints.length - 1);
			}
			dist.set(cameraPos);
			dist.sub(m_Track.iPoints[p2]);
			float len2 = dist.length();

			if (len1 > len2) {
				p1 = nearestPoint[0];
			} else {
				p2 = nearestPoint[0];
			}

			// LEFT SIDE //
			Vector3D vP1 = new Vector3D(m_Track.leftSideVertices[p1 * 2 * 3 + 0],
					m_Track.leftSideVertices[p1 * 2 * 3 + 1], m_Track.leftSideVertices[p1 * 2 * 3 + 2]);

			Vector3D vP2 = new Vector3D(m_Track.leftSideVertices[p2 * 2 * 3 + 0],
					m_Track.leftSideVertices[p2 * 2 * 3 + 1], m_Track.leftSideVertices[p2 * 2 * 3 + 2]);

			Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));

			float dot = Vector3D.dotProduct(vN, Vector3D.sub(cameraPos, vP1));

			Vector3D vD = Vector3D.sub(m_Track.iPoints[p1], cameraPos);

			// On the main road the camera is corrected only when farther from the centre point
			// than width plus half the roadside, so it can hang over the roadside.
			if (dot < ccDist && vD.length() > m_Track.iPointsWidth[p1] + m_Track.roadSideWidth / 2.0F) {
				// Moves the camera so it ends exactly ccDist inside the edge. Example: dot 5 with
				// ccDist 20 moves it 15 units along the normal.
				sv_p.add(Vector3D.scalarMul(Math.abs(dot - ccDist), vN));
				return true;
			}

			// RIGHT SIDE //
			vP1 = new Vector3D(m_Track.rightSideVertices[p1 * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[p1 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p1 * 2 * 3 + 2 + 3]);

			vP2 = new Vector3D(m_Track.rightSideVertices[p2 * 2 * 3 + 0 + 3],
					m_Track.rightSideVertices[p2 * 2 * 3 + 1 + 3], m_Track.rightSideVertices[p2 * 2 * 3 + 2 + 3]);

			vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1, vP2), new Vector3D(0, 1, 0)));

			dot = Vector3D.dotProduct(vN, Vector3D.sub(cameraPos, vP1));

			vD = Vector3D.sub(m_Track.iPoints[p1], cameraPos);

			if (dot < ccDist && vD.length() > m_Track.iPointsWidth[p1] + m_Track.roadSideWidth / 2.0F) {
				sv_p.add(Vector3D.scalarMul(Math.abs(dot - ccDist), vN));
				return true;
			}

		} else { // if a kart is on shortcut

			// DETERMINE THE NEAREST POINT //
			float minLen = 1.0E9f;
			// Nearest shortcut point of the camera across all shortcuts, as in
			// checkActiveItemCollisions.
			for (int j = 0; j < m_Track.mShortcutsArray.size(); j++) {
				TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(j);
				for (int i = 0; i < sc.iPoints.length - 1; i++) {
					cnpDist.set(cameraPos);
					cnpDist.sub(sc.iPoints[i]);
					float len = cnpDist.quaterLength();
					if (len < minLen) {
						minLen = len;
						nearestPoint[0] = i;
						nearestPoint[1] = j + 1;
					}
				}
			}
			TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(nearestPoint[1] - 1);

			if (nearestPoint[0] == 0) {
				nearestPoint[0] = 1;
			}
			if (nearestPoint[0] >= sc.iPoints.length - 1) {
				nearestPoint[0] = sc.iPoints.length - 2;
			}

			// DETERMINE WHERE THE CAR IS MORE FALLING <p1,p2>, if p1 or p2
			int p1 = nearestPoint[0] - 1;
			if (p1 < 0) {
				p1 = 0;
			} else if (p1 > sc.iPoints.length - 1) {
				p1 = sc.iPoints.length - 1;
			}
			dist.set(cameraPos);
			dist.sub(sc.iPoints[p1]);
			float len1 = dist.length();

			int p2 = nearestPoint[0] + 1;
			if (p2 > sc.iPoints.length - 1) {
				p2 = sc.iPoints.length - 1;
			} else if (p2 < 0) {
				p2 += (sc.iPoints.length - 1);
			}
			dist.set(cameraPos);
			dist.sub(sc.iPoints[p2]);
			float len2 = dist.length();

			if (len1 > len2) {
				p1 = nearestPoint[0];
			} else {
				p2 = nearestPoint[0];
			}

			// LEFT SIDE //
			Vector3D vP1 = new Vector3D(sc.leftSideVertices[p1 * 2 * 3 + 0], sc.leftSideVertices[p1 * 2 * 3 + 1],
					sc.leftSideVertices[p1 * 2 * 3 + 2]);

			Vector3D vP2 = new Vector3D(sc.leftSideVertices[p2 * 2 * 3 + 0], sc.leftSideVertices[p2 * 2 * 3 + 1],
					sc.leftSideVertices[p2 * 2 * 3 + 2]);

			Vector3D vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP2, vP1), new Vector3D(0, 1, 0)));

			float dot = Vector3D.dotProduct(vN, Vector3D.sub(cameraPos, vP1));

			Vector3D vD = Vector3D.sub(sc.iPoints[p1], cameraPos);

			if (dot < ccDist) {
				sv_p.add(Vector3D.scalarMul(Math.abs(dot - ccDist), vN));
				return true;
			}

			// RIGHT SIDE //
			vP1 = new Vector3D(sc.rightSideVertices[p1 * 2 * 3 + 0 + 3], sc.rightSideVertices[p1 * 2 * 3 + 1 + 3],
					sc.rightSideVertices[p1 * 2 * 3 + 2 + 3]);

			vP2 = new Vector3D(sc.rightSideVertices[p2 * 2 * 3 + 0 + 3], sc.rightSideVertices[p2 * 2 * 3 + 1 + 3],
					sc.rightSideVertices[p2 * 2 * 3 + 2 + 3]);

			vN = Vector3D.normalize(Vector3D.crossProduct(Vector3D.sub(vP1, vP2), new Vector3D(0, 1, 0)));

			dot = Vector3D.dotProduct(vN, Vector3D.sub(cameraPos, vP1));

			vD = Vector3D.sub(sc.iPoints[p1], cameraPos);

			if (dot < ccDist) {
				sv_p.add(Vector3D.scalarMul(Math.abs(dot - ccDist), vN));
				return true;
			}

		}
		return false;
	}

	/** Updates ground level of the item */
	private void updateLevel(OnRoadElement item, int[] nearestPoint) {
		// Re-bases the item's ground height on the road under its current position.
		item.setGroundLevel(checkGroundLevel(null, item.getPosition(), nearestPoint));
	}

	/** Returns the nearest point to the given position. */
	private int[] checkNearestPoint(Vector3D position) {
		// Brute-force nearest point by squared distance. Main-road indices 1 to length-2 are
		// searched first, then every shortcut point except each shortcut's last. A shortcut point
		// wins only if strictly closer. It returns a new {index, part} array, where part 0 is the
		// main road and j+1 is shortcut j.
		Vector3D dist = new Vector3D();
		dist.set(position);
		dist.sub(m_Track.iPoints[0]);
		float minLen = 1.0E9f;
		int nearestPoint = 0;
		int nearestPart = -1;

		// Index 0 is not part of this search, so it is returned only by the fallback below.
		for (int i = 1; i < m_Track.iPoints.length - 1; i++) {
			dist.set(position);
			dist.sub(m_Track.iPoints[i]);
			float len = dist.quaterLength();
			if (len < minLen) {
				minLen = len;
				nearestPoint = i;
				nearestPart = 0;
			}
		}

		// Shortcuts compete with the main road on the same minLen, so the overall nearest point
		// wins.
		for (int j = 0; j < m_Track.mShortcutsArray.size(); j++) {
			TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(j);
			for (int i = 0; i < sc.iPoints.length - 1; i++) {
				cnpDist.set(position);
				cnpDist.sub(sc.iPoints[i]);
				float len = cnpDist.quaterLength();
				// Strict comparison: a tie keeps the main-road point.
				if (len < minLen) {
					minLen = len;
					nearestPoint = i;
					nearestPart = j + 1;
				}
			}
		}

		// Reached only when no point was within the squared distance 1e9; falls back to a
		// main-road search from index 0.
		if (nearestPart == -1) {
			System.out.println("Wrong Nearest Part!");
			nearestPart = 0;
			nearestPoint = 0;
			cnpDist.set(position);
			cnpDist.sub(m_Track.iPoints[0]);
			minLen = cnpDist.quaterLength();
			for (int i = 1; i < m_Track.iPoints.length - 1; i++) {
				cnpDist.set(position);
				cnpDist.sub(m_Track.iPoints[i]);
				float len = cnpDist.quaterLength();
				if (len < minLen) {
					minLen = len;
					nearestPoint = i;
				}
			}
		}

		int[] tmp = new int[2];
		tmp[0] = nearestPoint;
		tmp[1] = nearestPart;
		return tmp;
	}

	/** Returns the nearest point to the given entity and updates its shortcut state. */
	private int[] checkNearestPointEx(PhysicalEntity entity) {
		// Nearest point for a moving entity, with hysteresis for shortcuts. An entity moves onto a
		// shortcut only near its mouth, with the main-road edges in contact and the kart well
		// inside the shortcut. It returns to the main road once it is well inside the main-road
		// edges again. The isOnShortcut flag is updated here.
		Vector3D position = entity.getPosition();
		Kart k = entity.getType()== PhysicalEntity.TYPE_VEHICLE ? (Kart) entity : null;
		// Squared search limit; a point farther than sqrt(1.9e8) ≈ 13800 units is not found.
		float minLen = 190000000.0f;
		int nearestPoint = 0;
		int nearestPart = -1;
		int[] tmpNearest = new int[2];

		// The main-road nearest point is always computed, because leaving a shortcut is judged
		// against it.
		for (int i = 0; i < m_Track.iPoints.length - 1; i++) {
			cnpDist.set(position);
			cnpDist.sub(m_Track.iPoints[i]);
			float len = cnpDist.quaterLength();
			if (len < minLen) {
				minLen = len;
				nearestPoint = i;
				nearestPart = 0;
			}
		}
		int roadNearestPoint = nearestPoint;

		// On the main road, only shortcuts whose start or end window (points startPoints[0..3] or
		// endPoints[0..3]) contains the road point are considered.
		if (!entity.isOnShortcut) {
			boolean closeToShortcut = false;
 
			for (int j = 0; j < m_Track.mShortcutsArray.size(); j++) {
				TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(j);

				// Check if kart is near shortcut entrance
				if ((roadNearestPoint >= sc.startPoints[0]) && (roadNearestPoint <= sc.startPoints[3])
						|| (roadNearestPoint >= sc.endPoints[0]) && (roadNearestPoint <= sc.endPoints[3])) {

					// A shortcut point closer than the road point marks the kart as close to this
					// shortcut.
					for (int i = 0; i < sc.iPoints.length - 1; i++) {
						cnpDist.set(position);
						cnpDist.sub(sc.iPoints[i]);
						float len = cnpDist.quaterLength();
						if (len < minLen) {
							minLen = len;
							nearestPoint = i;
							nearestPart = j + 1;
						}
					}

					// If no shortcut point was closer, being on the roadside of the shortcut's
					// start side also counts as close.
					if (nearestPart != 0) {
						closeToShortcut = true;
					} else {
						tmpNearest[0] = roadNearestPoint;
						tmpNearest[1] = 0;
						// checkIfOnRoadside returns 0 or 1 for the side; it is compared with the
						// shortcut's start side.
						if (checkIfOnRoadside(position, tmpNearest) == sc.startSide) {
							closeToShortcut = true;
						}
					}

					// Resets the search so the nearest shortcut point is found even if the road is
					// closer; it is needed for the shortcut edge test.
					minLen = 1.9e9f;

					for (int i = 0; i < sc.iPoints.length - 1; i++) {
						cnpDist.set(position);
						cnpDist.sub(sc.iPoints[i]);
						float len = cnpDist.quaterLength();
						if (len < minLen) {
							minLen = len;
							nearestPoint = i;
							nearestPart = j + 1;
						}
					}

					// A corner within 30*mScale of a main-road edge means the kart is leaving the
					// road, a precondition for switching.
					int roadResult = checkMainRoadCollision(entity, roadNearestPoint, 30 * Track.mScale);
					int scResult = checkShortcutCollision(entity, nearestPoint, j);

					// Switches only when leaving the road, clearly inside the shortcut (no corner
					// within 7 of its edges) and close to this shortcut; the break keeps this
					// shortcut's point.
					if ((roadResult > -1) && (scResult == -1) && (closeToShortcut)) {
						// Mark the entity as being on the shortcut
						entity.isOnShortcut = true;
						break;
					} else {
						nearestPart = 0;
						nearestPoint = roadNearestPoint;
					}
				}
			}

		} else {

			// Already on a shortcut: the nearest point is taken over all shortcuts.
			minLen = 1.9e9f;

			for (int j = 0; j < m_Track.mShortcutsArray.size(); j++) {
				TrackShortcut sc = (TrackShortcut) m_Track.mShortcutsArray.elementAt(j);

				for (int i = 0; i < sc.iPoints.length - 1; i++) {
					cnpDist.set(position);
					cnpDist.sub(sc.iPoints[i]);
					float len = cnpDist.quaterLength();
					if (len < minLen) {
						minLen = len;
						nearestPoint = i;
						nearestPart = j + 1;
					}
				}
			}

			// Check collision with the main road
			int mr = checkMainRoadCollision(entity, roadNearestPoint, 20 * Track.mScale);

			// -1 means every corner is more than 20*mScale inside the main road, so the kart is
			// back on it. The smaller tolerance than on entry leaves a band where neither switch
			// happens.
			if (mr == -1) {
				// Return to the main road
				entity.isOnShortcut = false;
				nearestPart = 0;
				nearestPoint = roadNearestPoint;
			}
		}

		// No point was found at all: the entity is moved to the nearest main-road point and
		// stopped.
		if (nearestPart == -1) {
			System.out.println("Wrong Nearest Part Ex!");
			nearestPart = 0;
			nearestPoint = 0;
			cnpDist.set(position);
			cnpDist.sub(m_Track.iPoints[0]);
			minLen = cnpDist.quaterLength();
			for (int i = 1; i < m_Track.iPoints.length - 1; i++) {
				cnpDist.set(position);
				cnpDist.sub(m_Track.iPoints[i]);
				float len = cnpDist.quaterLength();
				if (len < minLen) {
					minLen = len;
					nearestPoint = i;
				}
			}

			// Teleports the entity onto the track and stops it, so it doesn't stay lost off the
			// map.
			entity.setPosition(m_Track.iPoints[nearestPoint]);
			entity.stopKart(0);
		}

		// Folds main-road indices into 0..length-2, the range the search produces, and clears the
		// shortcut flag.
		if (nearestPart == 0) {
			if (nearestPoint < 0) {
				nearestPoint = m_Track.iPoints.length - 1 + nearestPoint;
			} else if (nearestPoint > m_Track.iPoints.length - 1 - 1) {
				nearestPoint = nearestPoint - (m_Track.iPoints.length - 1);
			}

			entity.isOnShortcut = false;
		}

		int[] tmp = new int[2];
		tmp[0] = nearestPoint;
		tmp[1] = nearestPart;
		return tmp;
	}

   
    /**
     * One physics and game step. The order matters: nearest points, movement, kart-to-kart
     * contact, object updates, bridge, door, helper, scenery and item contacts, race state, item
     * drops, edge collisions, ground heights, item timers, catch-up boosts, ranking and finally
     * the camera.
     */
    public void update(float frame){  
    	Vector3D slope = new Vector3D();
    	
    	// Nearest points are computed from the positions before this step's movement and reused by
    	// every check below.
    	for (int i = 0; i < m_physicalEntities.length; i++){
    		m_NearestPoint[i] = checkNearestPointEx(m_physicalEntities[i]);
    		m_physicalEntities[i].update(frame);
    	}
    	
    	// Each unordered pair is checked once (j > i).
    	for (int i = 0; i < m_physicalEntities.length; i++){
    		for (int j = i+1; j < m_physicalEntities.length; j++){
    			// Only entities on the same part whose point indices differ by at most one are
    			// tested.
    			if ( (m_NearestPoint[i][0] == m_NearestPoint[j][0] || m_NearestPoint[i][0]-1 == m_NearestPoint[j][0] || m_NearestPoint[i][0]+1 == m_NearestPoint[j][0]) && (m_NearestPoint[i][1] == m_NearestPoint[j][1]) ){
    				checkPhysicalCollisions(m_physicalEntities[i], m_physicalEntities[j]);
    			}
    		}    		
    	}
   	
    	// Helpers, doors and bridges update before karts are tested against them.
    	for (int i = 0; i < trackHelpers.length; i++){
    		trackHelpers[i].update(frame);
    	}
    	
    	for (int i = 0; i < missionDoors.length; i++){
    		missionDoors[i].update(frame);
    	}
    	
    	for (int i = 0; i < m_bridge.length; i++){
			m_bridge[i].update(frame);
		}
    	
    	// Bridge checks run for every kart; checkBridgeCollisions itself skips sleeping ones.
    	for (int i = 0; i < m_Karts.length; i++){			
			for (int j = 0; j < m_bridge.length; j++){
				checkBridgeCollisions(m_Karts[i], m_bridge[j]);
			}
		}		
		
    	// Sleeping karts skip surface effects, contacts, race state and drops.
    	for (int i = 0; i < m_Karts.length; i++){			
			
			if (!m_Karts[i].isSleeping()){
				if (!m_Karts[i].isOnShortcut){
					// Surface type is read from the segment before the nearest point, clamped at
					// 0.
					int temp = m_Karts[i].nearestPoint[0]-1;
					if (temp < 0) temp = 0;
					// Texture numbers 8 to 10 start a slowdown, unless the kart is on grass or
					// moving vertically.
					if (m_Track.mainRoadTextureNr[temp] >= 8 && m_Track.mainRoadTextureNr[temp] <= 10 && m_Karts[i].isGrass == false && m_Karts[i].vAltitudeVelocity.quaterLength() == 0) m_Karts[i].startSlowdown(15, true);
					// Texture numbers 4 to 6 set the rocks flag, which also drives camera shake in
					// setView.
					if (m_Track.mainRoadTextureNr[temp] >= 4 && m_Track.mainRoadTextureNr[temp] <= 6 && m_Karts[i].isGrass == false) m_Karts[i].isOnRocks = true;
					else m_Karts[i].isOnRocks = false;
				} else {
					int temp = m_Karts[i].nearestPoint[0]-1;
					if (temp < 0) temp = 0;
					// Guards against a shortcut flag without a shortcut index.
					if (m_Karts[i].nearestPoint[1]-1 >= 0){
						TrackShortcut sc = (TrackShortcut)m_Track.mShortcutsArray.elementAt(m_Karts[i].nearestPoint[1]-1);
					
						if (sc.mainRoadTextureNr[temp] >= 8 && sc.mainRoadTextureNr[temp] <= 10) m_Karts[i].startSlowdown(15, true);
						if (sc.mainRoadTextureNr[temp] >= 4 && sc.mainRoadTextureNr[temp] <= 6) m_Karts[i].isOnRocks = true;
						else m_Karts[i].isOnRocks = false;
					}
				}
			
				// Every door is tested; checkDoorCollsions filters by distance along the track.
				for (int j = 0; j < missionDoors.length; j++){
					checkDoorCollsions(missionDoors[j], m_Karts[i]);
				}
			
				for (int j = 0; j < trackHelpers.length; j++){
					checkTrackHelpersInteractions(m_Karts[i], trackHelpers[j]);				
				}
				
				// Scenery is filtered to the same part and within one point before the distance
				// test.
				for (int j = 0; j < m_StaticElements.length; j++){
					if ( Math.abs(m_NearestPoint[i][0] - m_StaticElements[j].nearestPoint[0]) <= 1 && (m_NearestPoint[i][1] == m_StaticElements[j].nearestPoint[1]))
						checkKartOffroadCollisions(m_Karts[i], m_StaticElements[j], frame);
				}	
				
				// Trial mode has no items, so item arrays are not touched.
				if (GameLogic.gameMode != GameLogic.TRIAL_MODE){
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
				// Lap and progress update after all contacts this frame.
				checkRaceState(m_Karts[i], m_NearestPoint[i]);
			
				// Called every frame; getDroppedItem decides whether anything is dropped, and
				// dropItem ignores type values it doesn't handle.
				dropItem(new Vector3D(m_Karts[i].getPosition()), new Vector3D(m_Karts[i].getDirection()), m_Karts[i].getDroppedItem(), m_Karts[i].isPlayer, i);
			
				// A fatality marks every kart as scarred and affected, then clears both flags on
				// the kart that triggered it.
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
    
    	// The player's AI is woken only for autopilot.
    	if (m_Karts[0].isAutopilot && m_AI[0].sleeping){
    		m_AI[0].setAwake();
    	}
    	// It is put back to sleep after autopilot only during the race phase.
    	if (!m_Karts[0].isAutopilot && !m_AI[0].sleeping  && GameLogic.gameState == GameLogic.DURING_RACE){
    		m_AI[0].setSleep();
    	}
    	
    	// Edge pushes are applied after movement and contacts, and physical constraints after
    	// that.
    	for (int i = 0; i < m_physicalEntities.length; i++){
    		checkTrackCollisions(m_physicalEntities[i], m_NearestPoint[i]);
    		m_physicalEntities[i].setPhysicalConstraints(frame);
    	}
    	
    	// Heights use the possibly clamped nearest points from checkTrackCollisions.
    	for (int i = 0; i < m_physicalEntities.length; i++){
    		float height = checkGroundLevel(slope, m_physicalEntities[i].getPosition(), m_NearestPoint[i]) ;
    		// checkGroundLevel returns the current y when no triangle is found, so this comparison
    		// skips grounding in that case.
    		if (height != m_physicalEntities[i].getPosition().gety()){
    			m_physicalEntities[i].setGround(height, slope);
    			m_physicalEntities[i].setGroundConstrains(frame);    			
    		}
    		// Uses index i into m_Karts, which works because both arrays hold the same karts in
    		// the same order.
    		m_Karts[i].updateShadow();
    	}
    	
    	// Item upkeep, skipped entirely in trial mode.
    	if (GameLogic.gameMode != GameLogic.TRIAL_MODE){
			for (int i = 0; i < m_StaticItems.length; i++){
				// A moved ball is re-grounded and given a new nearest point once, then the flag is
				// cleared.
				if (m_StaticItems[i].positionChanged){
					int[] nearestItemPoint = checkNearestPoint(m_StaticItems[i].getPosition());
					updateLevel(m_StaticItems[i], nearestItemPoint);
					m_StaticItems[i].setNearestPoint(nearestItemPoint);
					m_StaticItems[i].update();
					m_StaticItems[i].positionChanged = false;
				}
				// Pickup animation: frames 0, 1, 2, 3, then 1 to 3 repeated until animRepeat
				// reaches 3, after which the ball is hidden.
				if (m_StaticItems[i].shown){				
					// Frame 3 wraps back to 1 and counts a repeat.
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
				
						
			// Respawn and lifetime timers tick once every five update calls, not every frame.
			if (GameLogic.gameItems){
				// Counts down to the next timer tick.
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
					// Five calls until the next tick.
					respawn = 5;
				}
			
			
				// Box pickup animation runs frames 1 to 3 once and then hides.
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
			
				// Active projectiles retarget, move, re-ground and bounce off edges each frame.
				for (int i = 0; i < m_DynamicItems.length; i++){
					if (m_DynamicItems[i].active){
						// Cleared so checkNearestEnemyPosition chooses a fresh target every frame.
						m_DynamicItems[i].vectSet = false;
						for (int j = 0; j < m_Karts.length; j++){
							checkNearestEnemyPosition(m_DynamicItems[i], m_Karts[j], j);
						}
						// Moves the item using the target picked above.
						m_DynamicItems[i].updatePosition();
						int[] nearestItemPoint = checkNearestPoint(m_DynamicItems[i].getPosition());
						m_DynamicItems[i].setNearestPoint(nearestItemPoint);
						updateLevel(m_DynamicItems[i], nearestItemPoint);
					
						// Lowered by 10 after grounding, before the edge test; spawnable items
						// below use 10*mScale instead.
						m_DynamicItems[i].vPosition.add(new Vector3D(0, -10,0));
						// Bounces off the edges using the item's new nearest point, which may be
						// replaced on shortcuts.
						checkActiveItemCollisions(m_DynamicItems[i],nearestItemPoint);
					
						// Animation speeds up as lifetime runs out: frames 0 to 2 while 10 or more
						// ticks remain, 3 to 7 below 10 and 7 to 8 below 3.
						m_DynamicItems[i].animFrame++;
						if (m_DynamicItems[i].respawntime < 3 ){
							if (m_DynamicItems[i].animFrame > 8) m_DynamicItems[i].animFrame = 7;
						} else if (m_DynamicItems[i].respawntime < 10 ){
							if (m_DynamicItems[i].animFrame > 7) m_DynamicItems[i].animFrame = 3;
						} else if (m_DynamicItems[i].animFrame > 2) m_DynamicItems[i].animFrame = 0;
						m_DynamicItems[i].update();
					} 
				}
			
				// Trap animation: frames 0 to 4 over the first 12 updates, then from update 36 one
				// frame change every 20 updates, alternating 4 and 3.
				for (int i = 0; i < m_SpawnableItems.length; i++){
					if (m_SpawnableItems[i].active){
						m_SpawnableItems[i].updateframe++;
						// updateframe/3 gives frames 0 to 4 for updateframe 1 to 12.
						if (m_SpawnableItems[i].updateframe < 13) m_SpawnableItems[i].animFrame = m_SpawnableItems[i].updateframe/3;
						else if (m_SpawnableItems[i].updateframe > 35){
							m_SpawnableItems[i].animFrame ++;
							m_SpawnableItems[i].updateframe = 16;
							if (m_SpawnableItems[i].animFrame > 4) m_SpawnableItems[i].animFrame = 3;
						}
					}
					// A newly placed trap restarts its animation and is re-grounded once.
					if (m_SpawnableItems[i].positionChanged){
						m_SpawnableItems[i].updateframe = 0;
						int[] nearestItemPoint = checkNearestPoint(m_SpawnableItems[i].getPosition());
						updateLevel(m_SpawnableItems[i], nearestItemPoint);
						m_SpawnableItems[i].setNearestPoint(nearestItemPoint);
						// Sunk 10*mScale below the ground height.
						m_SpawnableItems[i].vPosition.add(new Vector3D(0, -10 * Track.mScale,0));
						m_SpawnableItems[i].update();
						m_SpawnableItems[i].positionChanged = false;
					}
				}			
			}
		}
    
		// Catch-up boost for opponents, not used in ghost mode.
		if (GameLogic.gameMode != GameLogic.GHOST_MODE){
			//helpers       
			for (int i = 1; i < m_Karts.length; i++) {
				// Karts behind the player get 1 + helperBoost * gap, and karts level or ahead get
				// 1 - helperSlowDown * gap, floored at helperSlowDownMax. Example: helperBoost
				// 0.001 and a gap of 50 progress points give 1.05.
				if (m_Karts[i].actPos < m_Karts[0].actPos) {
					m_Karts[i].invisibleHelperBoost =  1.0f + Stats.helperBoost[GameLogic.gameDifficulty] * (m_Karts[0].actPos - m_Karts[i].actPos);
				}else{
					m_Karts[i].invisibleHelperBoost = 1.0f - Stats.helperSlowDown[GameLogic.gameDifficulty] * (m_Karts[i].actPos - m_Karts[0].actPos);
					if (m_Karts[i].invisibleHelperBoost < Stats.helperSlowDownMax[GameLogic.gameDifficulty]) m_Karts[i].invisibleHelperBoost = Stats.helperSlowDownMax[GameLogic.gameDifficulty];
				}
			}
		}
		 
    	// Ranks are computed after this frame's race state update.
    	checkPosition();
    			 
    	// Intro animation or chase camera; both end in setLookAt, which also sets the background
    	// scroll angle used by paint.
    	if (camAnim) setAnim(frame);
    	else setView(m_Karts[0]);
    	 
    	// The wheel display is driven only while the player's kart is on autopilot.
    	if (m_Karts[0].isAutopilot) updateSteeringWheel(m_Karts[0].turnInput);
    	 
    	// Shake and g-force counters decay after the camera used them this frame.
    	vibrateCameraUpdate(frame);
    }
    
  
	/**
	 * Draws the three 2D background layers scrolled by the camera heading, then the 3D scene over
	 * them. The colour clear is off (see initBackground), so the layers stay visible. 240 is used
	 * as the screen width for tiling.
	 */
	public void paint(Graphics g) {
		
		int bgk;
		int bk;
		
		bk = 40;   		   		
		
		// Layer 1 scrolls one image width per full turn. Example: width 480 at 90 degrees gives
		// bgk = 360, drawn at x = -360; its right edge at 120 is left of 240, so a second copy is
		// drawn at x = 120.
		bgk = (int)(img_bgLayer1.getWidth() - (bgScrollAngle/360.0f * img_bgLayer1.getWidth()));
 		g.drawImage(img_bgLayer1, -bgk, bk, 0);
 		// A second copy covers any gap on the right, or on the left when the image starts right of
 		// 0.
 		if (-bgk+img_bgLayer1.getWidth() < 240)
			g.drawImage(img_bgLayer1, -bgk+img_bgLayer1.getWidth(), bk, 0);
		else if (-bgk > 0)
			g.drawImage(img_bgLayer1, -bgk-img_bgLayer1.getWidth(), bk, 0);		

		bk = 30;   		   		
		
		// Layer 2 is drawn once and slides from x = -width to x = 240 over a full turn, so it is
		// on screen only for part of the turn.
		bgk = (int)(bgScrollAngle/360.0f * (240+img_bgLayer2.getWidth())) - img_bgLayer2.getWidth();
 		g.drawImage(img_bgLayer2, bgk, bk, 0);
 		
 		// Ghost-world tracks have no third layer.
 		if (GameLogic.gameWorld != GameLogic.GHOST_WORLD){
 			bk = 60;   		   		
 			
 			// Layer 3 scrolls four times faster than layer 1 and is tiled four times across.
 			bgk = (int)(img_bgLayer3.getWidth() - (bgScrollAngle/360.0 * img_bgLayer3.getWidth())*4.0);
 		
 			g.drawImage(img_bgLayer3, -bgk, bk, 0);
 			g.drawImage(img_bgLayer3, -bgk+img_bgLayer3.getWidth(), bk, 0);
 			g.drawImage(img_bgLayer3, -bgk+img_bgLayer3.getWidth()*2, bk, 0);
 			g.drawImage(img_bgLayer3, -bgk+img_bgLayer3.getWidth()*3, bk, 0);
 		
 			// Extra copies fill the right or left side when the four-tile strip doesn't cover the
 			// 240-pixel width.
 			if (-bgk+img_bgLayer3.getWidth()*2< 240){
 				for (int i = 1; i <= 4; i++)
 					g.drawImage(img_bgLayer3, -bgk+img_bgLayer3.getWidth()*i, bk, 0);
 			}
 			if (-bgk > 0){
 				for (int i = 1; i <= 4; i++)
 					g.drawImage(img_bgLayer3, -bgk-img_bgLayer3.getWidth()*i, bk, 0);
 			}
 		}
         		
        // Any exception from setCamera is ignored and rendering goes on.
        try {
			g3d.setCamera(mCamera, camTransform);
		} catch (Exception e){}
		        		 		
		// If the target can't be bound, the target is released and the 3D pass is skipped for this
		// frame.
		try {			
			g3d.bindTarget(g);    	
		} catch (IllegalStateException e) {
	        g3d.releaseTarget();
	        return;
		}	
			
		// Clears depth only, so the 2D background stays.
		g3d.clear(bg);    			 				
		// Roads first, so objects drawn after them appear on top.
		m_Track.renderMainRoad(g3d, m_NearestPoint);
    	m_Track.renderShortcut(g3d, m_NearestPoint);
    	
    	// Start gate only near the start line: player on the main road within its first 2 or last
    	// 3 interpolation blocks, and the gate within extended range in front of the camera.
    	if (isInRange(gate.getPosition(), MainCanvas.VISIBILITY_EXTENDED_RANGE) && (m_NearestPoint[0][1] == 0) && ((m_NearestPoint[0][0] < 2 * m_Track.numInterpolationSteps) || (m_NearestPoint[0][0] > m_Track.iPoints.length - (3* m_Track.numInterpolationSteps)))){
    		gate.render(g3d);
    		gatePillars[0].render(g3d);
    		gatePillars[1].render(g3d);
    	}
    	
    	// Each object type has its own culling distance, from very short for helpers to long for
    	// bridges.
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
    	    	
    	// Kart transforms and shadows come first, and kart bodies in a second loop, so shadows are
    	// drawn under every kart.
    	for (int i = 0; i < m_Karts.length; i++){
    		if (isInRange(m_Karts[i].getPosition(), MainCanvas.VISIBILITY_RANGE)){ 			
    			m_Karts[i].setTransformations();
    			// Shadows are drawn only for karts within one point of the player.
    			if (Math.abs(m_Karts[i].nearestPoint[0] - m_Karts[0].nearestPoint[0]) % m_Track.iPoints.length <= 1) m_Karts[i].renderShadow(g3d);
    			renderKart[i] = true;
    		}else{
    			renderKart[i] = false;
    		}
    	}

    	// renderKart from the first loop decides which karts are drawn.
    	for (int i = 0; i < m_Karts.length; i++){
    		if (renderKart[i]) m_Karts[i].render(g3d);
    	}

    	// Scenery uses the short range.
    	for (int i = 0; i < m_StaticElements.length; i++){
    		if (isInRange(m_StaticElements[i].vPosition, MainCanvas.VISIBILITY_SHORT_RANGE))
    			m_StaticElements[i].render(g3d);
    	}
    	
    	if (GameLogic.gameMode != GameLogic.TRIAL_MODE){    		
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
    	// Walls are drawn after karts, scenery and items.
    	m_Track.renderRoadWalls(g3d, m_NearestPoint);    	

    	try{m_Track.renderRoadWalls(g3d, m_NearestPoint);} catch (Exception e){}

		// Release errors are ignored.
		try {
			g3d.releaseTarget();
		} catch (Exception e) {}  
	}

	/**
	 * Visibility test for culling: within dist of the camera position and in front of the view
	 * direction. Long-range objects skip the facing test. It uses camPos and camDir from the last
	 * setLookAt.
	 */
	private boolean isInRange(Vector3D pos, float dist){
		camDist.set(pos);
		camDist.sub(camPos);
		
		// Squared distances, so dist is squared here.
		if (camDist.quaterLength() < dist*dist){
			// Bridges use VISIBILITY_LONG_RANGE and are kept even behind the camera.
			if (dist == MainCanvas.VISIBILITY_LONG_RANGE) return true;
			if (camDir.isFdir(camDist)) return true;
		}
			
		return false;
	}
	
	
	/**
	 * Rank = number of karts with strictly more progress, so 0 is first and karts with equal
	 * actPos share a rank. Example: actPos {500, 620, 500} gives ranks 1, 0, 1.
	 */
	public void checkPosition(){
		int position;
		for (int j = 0; j < m_Karts.length; j++){
			position = 0;
			for (int i = 0; i < m_Karts.length; i++){
				// Compares every pair, n² work for n karts.
				if (m_Karts[i].actPos > m_Karts[j].actPos) position++;
			}
			m_Karts[j].kartPosition = position;
		}
	}
	
	 /**
	  * Steering-wheel display: input accumulates into facing, clamped to -3..3. Without input it
	  * eases one step per call back towards 0. frameX is |facing| * frameBase and rotateLeft gives
	  * the direction. Example: facing 2 and no input give frameX 80, then facing 1.
	  */
	 private void updateSteeringWheel(byte turn){
    	 facing += turn;
    	 
    	 // Clamping after adding lets a held turn saturate at three frames.
    	 if (facing < 0){			   
			  rotateLeft = true;
			  if (facing<-3) facing = -3;
			  frameX = (facing * -1) * frameBase;			   
    		  // frameX is computed before the relax step, so the current frame still shows the
    		  // full turn.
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

	/**
	 * G-force camera offset: the captured velocity scaled by 0.1 per remaining frame. When its
	 * squared length passes 250, the vector is multiplied by 250 divided by that squared length.
	 * Example: length 20 (squared 400) is scaled by 0.625 to length 12.5.
	 */
	private Vector3D gForceCameraPosition(Vector3D vector){
		Vector3D gvector = new Vector3D();
		gvector.set(vector);
		gvector.scalarMul(gForceCameraFrameCounter*0.1f);
		float length = gvector.quaterLength(); 
		// quaterLength is the squared length, so the clamp acts on squared values.
		if(length > 250.0f){
			gvector.scalarMul(250.0f/length);
		}
		return gvector;
	}
	/**
	 * Random camera offset for impact shake. Strength is the counter times (g-force frames + 1)
	 * times Stats.camShakeAmplitude, capped at 5, and each axis gets a random 0 to power, so the
	 * offset is always non-negative.
	 */
	public static Vector3D vibrateCameraPosition(float power){
		// The g-force counter amplifies the shake while both effects run.
		power = power*(gForceCameraFrameCounter+1.0f)*Stats.camShakeAmplitude; 
		if(power > 5){
			power = 5;
		}
		Random r = new Random();
		Vector3D vibrate = new Vector3D();
		// A new Random each call; offsets are drawn independently per axis.
		vibrate.set(r.nextFloat()*power, r.nextFloat()*power, r.nextFloat()*power);
		return vibrate;
	}
	/**
	 * Decays both camera effects once per update and ends each when its counter drops below 0.
	 */
	public static void vibrateCameraUpdate(float frame){
		if(vibrateCamera){
			// Shake fades at Stats.camShakeSuppression per frame unit.
			cameraFrameCounter-=frame*Stats.camShakeSuppression;

			if(cameraFrameCounter < 0){
				cameraFrameCounter = 0;
				vibrateCamera = false;
			}
		}		
		if(gForceCamera){
			// G-force frames count down one per frame unit.
			gForceCameraFrameCounter-=frame;

			if(gForceCameraFrameCounter < 0){
				gForceCameraFrameCounter = 0;
				gForceCamera = false;
			}
		}
	}
}
