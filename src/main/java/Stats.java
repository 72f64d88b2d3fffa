/**
 * Holds the game's fixed tuning data as static fields: character and kart ids, per-character kart
 * and AI stat tables, asset name pieces, race and mission line-ups, item weights, timings and
 * physics constants. Most tables are plain arrays indexed by the integer ids declared near the
 * top, so an id's value must stay in step with the position of its entry in every table it
 * indexes. The six calculate methods turn a small integer stat and a difficulty index from 0 to 2
 * into a physics value. Each adds a base to the stat times an impact factor and then scales the
 * sum, reading every factor by difficulty from a three-entry array. Apart from COLLISION_POWER,
 * GRAVITY_ACCELERATION, missionData and missionTracks, every field is final, though the elements
 * of a final array can still be changed.
 */
public class Stats
{
  public final static int targetFps = 12;
  /**
   * Three entries, the same count as the difficulty constants, all currently equal.
   */
  public final static float[] frame = new float[]{1.7f,1.7f,1.7f};
  public final static float cutoffLevel = 1.f; //when the race has ended consider player to be out of race when he gets to this place or lower!
    
  /**
   * Ids 0 to 9 match, in order, the ten entries of char_name, char_color, kartStats, KART_ROLL and
   * KART_DRIFT_ROLL. CHAR_NONE and CHAR_RANDOM share the value 10, so no comparison can tell them
   * apart. 10 is also one past the last index of those ten-entry tables, so it must be handled
   * before it is used as an index, or the lookup throws ArrayIndexOutOfBoundsException.
   */
  public final static int  CHAR_PACMAN=      0,
                           CHAR_DIG_DUG=     1,
                           CHAR_THE_PRINCE=  2,
                           CHAR_ICHIGO=      3,
                           CHAR_GALAGA_SHIP= 4,
                           CHAR_MR_DRILLER=  5,
                           CHAR_BLINKY=      6,
                           CHAR_PINKY=       7,
                           CHAR_INKY=        8,
                           CHAR_CLYDE=       9,
                           CHAR_NONE=        10,
                           CHAR_RANDOM=      10;
  
  /**
   * Ids 0 to 2 pick one of the three triples in each kartStats row. KART_NONE and KART_RANDOM
   * share 3, which is one past those triples, so it has to be resolved to a real tier before any
   * table lookup.
   */
  public final static int KART_BASE= 0,
                          KART_BETTER= 1,
                          KART_THE_BEST= 2,
                          KART_NONE= 3,
                          KART_RANDOM= 3;
  /**
   * Indices into each races entry: races[i][CHAR] holds the character ids and races[i][KART] the
   * kart ids, and the two lists have equal length in every entry.
   */
  public final static int CHAR= 0,
                          KART= 1;
  /**
   * These values are the difficulty argument of every calculate method and index their three-entry
   * factor arrays, so any other value throws ArrayIndexOutOfBoundsException there.
   */
  public final static int EASY_DIFFICULTY = 0,
                          MEDIUM_DIFFICULTY = 1,
                          HARD_DIFFICULTY = 2;
                          
  /**
   * Positions within each innermost kartStats triple, in the handling, acceleration, weight order
   * named on that table.
   */
  public final static int KART_S_HANDLING =0,//0,1,2,3 <->6
                          KART_S_ACCELERATION =1,//0,1,2 <->6
                          KART_S_WEIGHT =2;//0,1,2 <-> 60,20,60;
  /**
   * Positions within each innermost five-entry charStats array.
   */
  public final static int CHAR_S_ACCURACY=0,//0,1,2,3 <-> 0,2,3,4
                          CHAR_S_AGGRESIVITY=1,//0,1,2,3 <->[-0.1,0.3]
                          CHAR_S_ITEMITY=2,//0,1,2,3 <->[0.1,0.4]
                          CHAR_S_INSURANCE=3,//0,1,2,3 <->[0.1,0.4]
                          CHAR_S_DRIFTING=4;//0,1,2,3 <->?
  
  /**
   * Each id follows the pattern (first number − 1) * 3 + (second number − 1), so MISSION_03_02 is
   * 2 * 3 + 1 = 7. The twelve ids 0 to 11 are also the positions of the twelve missionData entries
   * and twelve missionTracks names.
   */
  public final static int MISSION_01_01 = 0,
                          MISSION_01_02 = 1,
                          MISSION_01_03 = 2,
                          MISSION_02_01 = 3,
                          MISSION_02_02 = 4,
                          MISSION_02_03 = 5,
                          MISSION_03_01 = 6,
                          MISSION_03_02 = 7,
                          MISSION_03_03 = 8,
                          MISSION_04_01 = 9,
                          MISSION_04_02 = 10,
                          MISSION_04_03 = 11;
  
  /**
   * Ten rows, one for each character id 0 to 9. Each row holds three triples, one for each kart id
   * 0 to 2, giving kartStats[character][kart][KART_S_...]. For example, row 1 with kart 2 gives
   * {4,4,3}: handling 4, acceleration 4, weight 3. Values run from 2 to 5, and these are the
   * integers the calculate methods expect as stats.
   */
  public final static int[][][] kartStats = {//handling,acceleration,weight
                                                 {{3,3,3},//0
                                                  {3,4,3},//1
                                                  {3,4,4},//2
                                                 },
                                                 {{4,2,3},
                                                  {4,3,3},
                                                  {4,4,3},
                                                 },
                                                 {{2,4,2},
                                                  {3,4,2},
                                                  {3,5,2},
                                                 },
                                                 {{3,3,2},
                                                  {4,3,2},
                                                  {5,3,2},
                                                 },
                                                 {{3,2,4},
                                                  {3,3,4},
                                                  {4,4,4},
                                                 },
                                                 {{3,2,3},
                                                  {3,2,4},
                                                  {3,3,5},
                                                 },
                                                 {{4,4,2},
                                                  {3,5,2},
                                                  {3,4,3},
                                                 },
                                                 {{4,4,2},
                                                  {3,5,2},
                                                  {3,4,3},
                                                 },
                                                 {{4,4,2},
                                                  {3,5,2},
                                                  {3,4,3},
                                                 },
                                                 {{4,4,2},
                                                  {3,5,2},
                                                  {3,4,3},
                                                 },
                                               };
  /**
   * Shaped 3 by 10 by 5: three blocks (the same count as the difficulty constants), ten entries
   * per block (the same count as the character ids) and five values indexed by CHAR_S_... Every
   * entry currently holds the same five values, so no choice of index changes the result.
   */
  public final static float[][][] charStats = {{{0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f}
                                                },
                                                {{0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f}
                                                },
                                                {{0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f},
                                                 {0.9f,0.01f,0.25f,0.05f,0.05f}
                                                },
                                               };
  public final static int charStatsIPointRange= 10;//size of the radius for which the ai looks when deciding to use item
  public final static float charStatsAttackRange= 100f;//size of the radius for which the ai looks when deciding to use attackItem
  /**
   * Five times charStatsAttackRange (500 against 100).
   */
  public final static float charStatsGhostAttackRange= 500f;//size of the radius for which the ai looks when deciding to use attackItem
  public final static float charStatsItemRange= 65;//size of the box for which the ai collectes items
  public final static float charStatsInsuranceRange= 30;//size of the box for which the ai reacts to items
  public final static float charStatsShortcutDiscoverProbability= 0.1f;
  public final static float charStatsCenterFactor= 0.15f;
  
  /**
   * A folder prefix ending in a slash, plus name suffixes that each begin with an underscore.
   * kart_adds has two entries.
   */
  public  final static String kart_kart = "Kart/",
                              kart_fw = "_fw",
                              kart_bw = "_bw",
                              kart_chasis = "_ch",
                              kart_add = "_add",
                              kart_adds[]= {"_v1","_v2"},
                              kart_empty= "empty";
  /**
   * char_name lists the ten character names in the same order as the ids 0 to 9, so char_name[id]
   * is valid only for those ten ids.
   */
  public  final static String char_char = "Character/",
                              char_name[]= {"PacMan","DigDug","thePrince","Ichigo","GalagaShip","MrDriller","Blinky","Pinky","Inky","Clyde"},
                              char_ghost= "Ghost",
                              char_scarred= "Scarred";

  /**
   * One integer per character, in id order 0 to 9, matching the labels beside each value.
   */
  public static final int[] char_color = {16045644,//PAC-man
                                          12906997,//DIG-DUG
                                          1409081,//The Prince
                                          15408921,//Ichigo
                                          12632767,//Galaga Ship
                                          15880323,//Mr driller
                                          15018022,//Blinky
                                          14557581,//Pinky
                                          2206433,//Inky
                                          14987041//Clyde
                                          };
  /**
   * These follow the twelve mission ids 0 to 11 and are the indices of the last two races entries.
   * Entry 12 has a single character and kart slot. Entry 13 has five, the first four being ids 6
   * to 9 in the order 7, 6, 8, 9, then CHAR_NONE.
   */
  public static final int RACE_TRIAL=12,
                          RACE_GHOST=13;

  //per race: {characters},{karts}
  public final static int[][][] races = {
                                                //0,1,2
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_BASE,KART_BASE,KART_BASE,KART_BASE}},
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_BASE,KART_BASE,KART_BASE,KART_BASE}},
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_BASE,KART_BASE,KART_BASE,KART_BASE}},
                                                                                     //3,4,5
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_BASE,KART_BASE,KART_BASE,KART_BASE}},
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_BASE,KART_BASE,KART_BASE,KART_BASE}},
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_BASE,KART_BASE,KART_BASE,KART_BASE}},
                                                                                     //6,7,8
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_BETTER,KART_BETTER,KART_BETTER,KART_BETTER}},
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_BETTER,KART_BETTER,KART_BETTER,KART_BETTER}},
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_BETTER,KART_BETTER,KART_BETTER,KART_BETTER}},
                                                                                     //9,10,11
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_THE_BEST,KART_THE_BEST,KART_THE_BEST,KART_THE_BEST}},
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_THE_BEST,KART_THE_BEST,KART_THE_BEST,KART_THE_BEST}},
                                                    {{CHAR_NONE,CHAR_NONE,CHAR_NONE,CHAR_NONE},{KART_THE_BEST,KART_THE_BEST,KART_THE_BEST,KART_THE_BEST}},
                                                                                     //12,13
                                                    {{CHAR_NONE},{KART_NONE}},
                                                    {{CHAR_PINKY,CHAR_BLINKY,CHAR_INKY,CHAR_CLYDE,CHAR_NONE},{KART_NONE,KART_NONE,KART_NONE,KART_NONE,KART_NONE}},
                                                                                     //end
                                                   };

  /**
   * Four rows of three names. Entry [w][t] is the name built from w + 1 and t + 1, so [2][1] is
   * "03_02.dat".
   */
  public  final static String[][] TRACK_FILE_NAMES = {{"01_01.dat","01_02.dat","01_03.dat"},{"02_01.dat","02_02.dat","02_03.dat"},{"03_01.dat","03_02.dat","03_03.dat"},{"04_01.dat","04_02.dat","04_03.dat"}};
  /**
   * Four names, the same count as the rows of TRACK_FILE_NAMES.
   */
  public  final static String[] worldName = {"pac","ghost","kat","dig"};

  /**
   * Each array has three entries, the same count as the difficulty constants. The boost and the
   * slowdown cap rise along the array, while the per-step slowdown stays at 0.01.
   */
  public final static float[] helperBoost={0.01f,0.03f,0.05f},
                              helperSlowDown={0.01f,0.01f,0.01f},
                              helperSlowDownMax={0.4f,0.7f,0.9f};
  public final static float scarredSlowDown=0.5f;
  public final static float ghostsBoost=1.4f;
  

  public final static float startBoostMaxLength=60.f,
                             startSlowDownLength=20.f;
  public final static long   startBoostTimeGap=333;

  /**
   * Eleven values starting at 1.0 that rise by 0.1 every second entry. Entry i equals 1 + 0.1 *
   * ((i + 1) / 2) with integer division, so entry 4 is 1 + 0.1 * 2 = 1.2 and entry 10 is 1.5.
   */
  public final static float[] colectibleSpeedup= new float[]{1.f,1.1f,1.1f,1.2f,1.2f,1.3f,1.3f,1.4f,1.4f,1.5f,1.5f};
  /**
   * Eight entries, one for each column named in the randomItemProbability comment. Only the last
   * two, Fatality and the ghost-mode entry, are 3; all others are 1.
   */
  public final static int[] multipleItemUse= new int[]{1,1,1,1,1,1,3,3};
  /**
   * Shaped 3 by 7 by 8: three blocks of seven rows, each row holding one weight per item column.
   * The rows do not share a common total: the first row of each block sums to 110 and the third
   * row of the first block to 105. The second and third blocks are identical and differ from the
   * first only in their third and fourth rows.
   */
  public final static int[][][] randomItemProbability = {// None,Boost,Katamati,Autopilot,Trap,Invincibility,Fatality, < fatality ghost mode
                                                            {{5 ,25,65,0 ,0 ,10,0 ,5 },
                                                             {10,20,50,0 ,5 ,10,5 ,10},
                                                             {20,15,15,5 ,10,10,15,15},
                                                             {15,15,5 ,10,20,10,15,20},
                                                             {20,25,0 ,15,10,10,10,10},
                                                             {10,10,10,10,10,10,10,30},
                                                             {10,10,10,50,10,0 ,5 ,5 },
                                                            },
                                                            {{5 ,25,65,0 ,0 ,10,0 ,5 },
                                                             {10,20,50,0 ,5 ,10,5 ,10},
                                                             {20,15,20,5 ,5 ,10,15,15},
                                                             {15,20,5 ,10,15,10,15,20},
                                                             {20,25,0 ,15,10,10,10,10},
                                                             {10,10,10,10,10,10,10,30},
                                                             {10,10,10,50,10,0 ,5 ,5 },
                                                            },
                                                            {{5 ,25,65,0 ,0 ,10,0 ,5 },
                                                             {10,20,50,0 ,5 ,10,5 ,10},
                                                             {20,15,20,5 ,5 ,10,15,15},
                                                             {15,20,5 ,10,15,10,15,20},
                                                             {20,25,0 ,15,10,10,10,10},
                                                             {10,10,10,10,10,10,10,30},
                                                             {10,10,10,50,10,0 ,5 ,5 },
                                                            },
                                                        };
  
  //some structure about missions
  public static Mission[] missionData = {
                                           new Mission(true , false, false, false, false, false, false, 0, 0, 0 , true , false, 40000 , 3, false, 1, 0 , 0, 0, 0, 0, 0f , 0f  , 0f  , 0f  , 0f  , 10, 3),//MISSION_01_01
                                           new Mission(false, true , false, false, false, true , false, 0, 8, 15, true , true , 90000 , 2, false, 1, 0 , 0, 1, 1, 1, .5f, .5f , .5f , .5f , .5f , 10, 3),//MISSION_01_02
                                           new Mission(false, false, false, true , false, false, false, 5, 5, 15, false, true , 10000 , 1, false, 1, 0 , 0, 0, 0, 0, .9f, .01f, .25f, .05f, .05f, 3 , 1),//MISSION_01_03
                                           new Mission(false, false, false, false, true , false, false, 5, 5, 15, true , true , 60000 , 1, false, 1, 0 , 0, 0, 0, 0, .5f, .5f , .5f , .5f , .5f , 10, 3),//MISSION_02_01
                                           new Mission(false, true , false, false, false, true , false, 5, 5, 15, true , true , 60000 , 1, false, 0, 0 , 0, 0, 0, 0, .5f, .5f , .5f , .5f , .5f , 10, 3),//MISSION_02_02
                                           new Mission(false, false, false, true , false, false, false, 5, 5, 15, false, true , 10000 , 2, false, 1, 10, 0, 0, 0, 0, .9f, .01f, .25f, .05f, .05f, 8 , 0),//MISSION_02_03
                                           new Mission(false, false, false, false, true , false, false, 5, 5, 15, true , true , 50000 , 1, false, 1, 0 , 0, 1, 1, 1, .5f, .5f , .5f , .5f , .5f , 10, 3),//MISSION_03_01
                                           new Mission(true , false, false, false, false, false, false, 5, 5, 15, true , true , 120000, 2, false, 1, 1 , 1, 1, 1, 0, .5f, .5f , .5f , .5f , .5f , 10, 3),//MISSION_03_02
                                           new Mission(false, false, false, true , false, false, false, 5, 5, 15, false, true , 10000 , 2, false, 1, 1 , 1, 0, 0, 0, .9f, .01f, .25f, .05f, .05f, 2 , 2),//MISSION_03_03
                                           new Mission(false, false, true , false, false, false, false, 6, 5, 15, true , false, 60000 , 0, false, 1, 1 , 1, 1, 1, 1, .5f, .5f , .5f , .5f , .5f , 10, 3),//MISSION_04_01
                                           new Mission(false, false, false, false, true , false, false, 5, 5, 15, true , true , 75000 , 1, false, 0, 0 , 0, 0, 0, 2, .5f, .5f , .5f , .5f , .5f , 10, 3),//MISSION_04_02
                                           new Mission(false, false, false, true , false, false, false, 5, 5, 15, false, true , 10000 , 3, false, 0, 3 , 3, 0, 1, 2, .9f, .01f, .25f, .05f, .05f, 1 , 1),//MISSION_04_03
                                      
                                        };

  
  
  //!!!!!!!IMPORTANT!!!!!!!
  //mission ids must match the corresponding index in missionData array.
  //different missions can have diifferent tracks or different settings on the same track, so different independent missions all have to be entered here
  public static String[] missionTracks = { "mi_01_01.dat","mi_01_02.dat","mi_01_03.dat",
                                           "mi_02_01.dat","mi_02_02.dat","mi_02_03.dat",
                                           "mi_03_01.dat","mi_03_02.dat","mi_03_03.dat",
                                           "mi_04_01.dat","mi_04_02.dat","mi_04_03.dat",
                                         };
  
  
  
  public final static float       minFrame=2.2f;     //the time (in seff.fps) below which we start having problems with movement
  public final static int         frameTestLength=30;//number of frames for which we keep track of the fps values (we then calculate the average from this array)
  public final static int         maxFpsTestDuartion=50;
  
  //player
  //--------
  public final static float       trackHelperBoostLenght=20.f,//if this value is changed the visual representation must be updadet as well
                                  itemBoostLength=50.0f,
                                  itemKatamatiLength=90.0f,
                                  itemAutopilotLength=120.0f,
                                  itemFatalityLength=120.0f,
                                  itemGhostModeFatalityLength=180.0f,
                                  itemTrapAnimationLength=4.0f,
                                  
                                  itemInvincibilitynLength=120.0f,
                                  itemBlinkLength=10.f;
                                  
  public final static int         respawntimeLength=10;
                                  
  public final static float       trackHelperSlowLength=15.f;//if this value is changed the visual representation must be updadet as well
 
  
  /**
   * Stored as an int, unlike the float lengths around it.
   */
  public final static int         katamariBallLifeLength=90; 
   
  public final static float       eatenGhostAnimationLength=30.f;
  public final static float       gumCollisionPowerFactor=0.25f,gumGhostCollisionPowerFactor=0.6f;
  public final static float camShakeAmplitude  =0.05f,
                            camShakeSuppression=1.5f;//a higher value means that it's kept longer
  
  
  //default physical values re velocity, acceleration,, etc
  //-----------------------------
  public final static float       WHEEL_TURN_SCALE = 12.5f;
  /**
   * TURN_SPEED_PENALTY equals SLOWED_MULTIPLIER (0.85), and DRIFT_BOOST_TIMER_MULTIPLIER equals
   * BOOST_MULTIPLIER and ghostsBoost (1.4).
   */
  public final static float       SLOWED_MULTIPLIER = 0.85f,//how much slower will the player get when outside of the road
                                  BOOST_MULTIPLIER = 1.4f,
                                  DRIFT_BOOST_TIMER_MULTIPLIER = 1.4f,
                                  TURN_SPEED_PENALTY = 0.85f;
  public final static float       TELEPORT_TRESHOLD_SPEED = 0.5f,
                                  TELEPORT_TRESHOLD_TIME = 30.f,
                                  TELEPORT_GHOST_RESPAWN_TIME = 90.f;
  public final static int         TIRE_TRIAL_LENGTH= 3;
  /**
   * Computed once, when Stats is initialized, from whatever Track.mScale holds at that moment.
   * Reading it therefore requires Track to be initializable at that point.
   */
  public final static float  TRACK_HELPERS_HEIGHT = 1.f*Track.mScale;
  
  public final static float       JUMP_AREA_SCALE = 4.0f;
  
  public final static              float MIN_DRIFT_TIME_FOR_BOOST=17.0f;

  /**
   * Ten rows, one per character id 0 to 9, with three values each. Only the row at index 4 is
   * negative (-0.6); every other value is 0.1.
   */
  public final static float[][] KART_ROLL = new float[][]{{0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {-0.6f,-0.6f,-0.6f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f}};
  /**
   * Same shape as KART_ROLL, again with only index 4 negative, here at -0.9 instead of -0.6.
   */
  public final static float[][] KART_DRIFT_ROLL = new float[][]{{0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {-0.9f,-0.9f,-0.9f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f},
                                                           {0.1f,0.1f,0.1f}};
  public final static float ROLL_SHADOW_SHIFT = -0.05f;
  public final static float ROLL_SHADOW_SCALE = 0.33f;
  
  
  
  
  /**
   * Not final, so any code can reassign it at run time, and every reader then sees the new value.
   */
  public static int COLLISION_POWER = 1;
  public final static int     TURN_ANGLE_SCALE = 2;
  public final static float   TURNING_MOMENTUM_FACTOR = 10f;
  
  //this could be put in the Entity class of the kart
  public static float     GRAVITY_ACCELERATION = 0.5f*Track.mScale;
  public final static float   DRIFT_TURN_FACTOR = 0.05f;
  /**
   * Below DRIFT_TURN_BLOCK_ANGLE (80), so the maximum drift turn stays under the blocking angle.
   */
  public final static float   MAX_DRIFT_TURN_ANGLE = 60.f;
  public final static float   DRIFT_TURN_BLOCK_ANGLE = 80.f;
  public final static float   DRIFT_SMOOTHNESS = 5.f;
  public final static float   JUMP_SCALE = 1.6f;
  public final static float   BOOST_ACCELERATION_MULTPLIER = 3.f,
                              SLOWDOWN_DEACCELERATION_MULTPLIER = 4.0f;
  
  public final static float   FLYING_TRESHOLD = 0.25f;
  public final static float   MAX_ALTITUDE = 2.0f;
  
  /**
   * Three rising speeds, 10, 13 and 16, the same count as both the kart tiers and the difficulty
   * constants.
   */
  public final static float[] MAX_SPEED = new float[]{10.0f,13.f,16.0f};
  public final static float HELPER_ACTIVE_SIZE = 1.0f;


    //Kart stats are: Handling,Acceleration,Weight
  //-----------------------
  private final static float[] INITIAL_BRAKE_FACTOR = new float[]{3.0f,3.0f,3.0f};
    /**
     * Each brake-factor array has three entries read by difficulty. All three difficulties
     * currently use the same values, so only WEIGHT and HANDLING change the result.
     */
    private final static float[] BRAKE_FACTOR_WEIGHT_IMPACT = new float[]{0.25f,0.25f,0.25f};
    private final static float[] BRAKE_FACTOR_HANDLING_IMPACT = new float[]{0.25f,0.25f,0.25f};
    private final static float[] BRAKE_FACTOR_MULTPLICATION_FACTOR = new float[]{1.0f,1.0f,1.0f};
  /**
   * Computes (base + WEIGHT * weightImpact + HANDLING * handlingImpact) * multiplier. For weight 3
   * and handling 3 at difficulty 0: (3.0 + 0.75 + 0.75) * 1.0 = 4.5. Neither stat is
   * range-checked, so out-of-table values, including negatives, are used as given.
   */
  public static float calculateBrakeFactor(int WEIGHT, int HANDLING, int difficulty){
    return  (INITIAL_BRAKE_FACTOR[difficulty]+WEIGHT*BRAKE_FACTOR_WEIGHT_IMPACT[difficulty]+HANDLING*BRAKE_FACTOR_HANDLING_IMPACT[difficulty])*BRAKE_FACTOR_MULTPLICATION_FACTOR[difficulty];
    
  }
  //-----------------------
  private final static float[] INITIAL_ENGINE_PULL = new float[]{10.f,11.f,12.f};
    /**
     * Unlike the brake arrays, these values differ by difficulty: the base rises 10, 11, 12 and
     * the multiplier 4.0, 4.1, 4.2.
     */
    private final static float[] ENGINE_PULL_ACCELERATION_IMPACT = new float[]{1.2f,1.2f,1.2f};
    private final static float[] ENGINE_PULL_MULTPLICATION_FACTOR = new float[]{4.0f,4.1f,4.2f};
  /**
   * Both the base and the stat term are multiplied by Track.mScale on every call, so the result
   * follows the current scale. For acceleration 4 at difficulty 1: (11 + 4 * 1.2) * 4.1 = 15.8 *
   * 4.1 = 64.78 times Track.mScale.
   */
  public static float calculateEnginePull(int ACCELERATION, int difficulty){
    return  (INITIAL_ENGINE_PULL[difficulty]*Track.mScale+ACCELERATION*ENGINE_PULL_ACCELERATION_IMPACT[difficulty]*Track.mScale)*ENGINE_PULL_MULTPLICATION_FACTOR[difficulty];
    
  }
  //-----------------------
  private final static float[] INITIAL_MASS = new float[]{60.f,60.f,60.f};
    private final static float[] MASS_WEIGHT_IMPACT = new float[]{16.f,16.f,16.f};
    private final static float[] MASS_MULTPLICATION_FACTOR = new float[]{1.2f,1.2f,1.2f};
  /**
   * Computes (60 + WEIGHT * 16) * 1.2 for every difficulty. Weight 2 gives (60 + 32) * 1.2 =
   * 110.4, and weight 5 gives (60 + 80) * 1.2 = 168.
   */
  public static float calculateMass(int WEIGHT, int difficulty){
    return  (INITIAL_MASS[difficulty]+WEIGHT*MASS_WEIGHT_IMPACT[difficulty])*MASS_MULTPLICATION_FACTOR[difficulty];
    
  }
  //-----------------------
  private final static float[] INITIAL_TIRE_FRICTION = new float[]{0.6f,0.6f,0.6f};
    private final static float[] TIRE_FRICTION_HANDLING_IMPACT = new float[]{0.13f,0.13f,0.13f};
    private final static float[] TIRE_FRICTION_MULTPLICATION_FACTOR = new float[]{1.0f,1.0f,1.0f};
  /**
   * Computes (0.6 + HANDLING * 0.13) * 1.0 at every difficulty, so each handling point adds 0.13.
   * Handling 4 gives 0.6 + 0.52 = 1.12.
   */
  public static float calculateTireFriction(int HANDLING, int difficulty){
    return  (INITIAL_TIRE_FRICTION[difficulty]+HANDLING*TIRE_FRICTION_HANDLING_IMPACT[difficulty])*TIRE_FRICTION_MULTPLICATION_FACTOR[difficulty];
    
  }
  //-----------------------
  private final static float[] INITIAL_TURN_ANGLE = new float[]{1.0f,1.0f,1.0f};
    private final static float[] TURN_ANGLE_HANDLING_IMPACT = new float[]{0.15f,0.15f,0.15f};
    private final static float[] TURN_ANGLE_MULTPLICATION_FACTOR = new float[]{1.75f,1.75f,1.75f};
  /**
   * Computes (1.0 + HANDLING * 0.15) * 1.75 at every difficulty. Handling 3 gives 1.45 * 1.75 =
   * 2.5375.
   */
  public static float calculateTurnAngle(int HANDLING, int difficulty){
    return  (INITIAL_TURN_ANGLE[difficulty]+HANDLING*TURN_ANGLE_HANDLING_IMPACT[difficulty])*TURN_ANGLE_MULTPLICATION_FACTOR[difficulty];
    
  }
  //-----------------------
  private final static float[] INITIAL_TURNINIG_SPEED = new float[]{1.0f,1.0f,1.0f};
    private final static float[] TURNINIG_SPEED_HANDLING_IMPACT = new float[]{0.15f,0.15f,0.15f};
    private final static float[] TURNINIG_SPEED_MULTPLICATION_FACTOR = new float[]{1.8f,1.8f,1.8f};
  /**
   * Same form as calculateTurnAngle, but with a multiplier of 1.8 instead of 1.75. Handling 5
   * gives (1.0 + 0.75) * 1.8 = 3.15.
   */
  public static float calculateTurningSpeed(int HANDLING, int difficulty){
    return  (INITIAL_TURNINIG_SPEED[difficulty]+HANDLING*TURNINIG_SPEED_HANDLING_IMPACT[difficulty])*TURNINIG_SPEED_MULTPLICATION_FACTOR[difficulty];
    
  }
}
