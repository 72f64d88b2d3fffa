/* Settings and objectives of one mission (see Stats.missionData and
 * MissionManager.checkEndCondition).
 */
public class Mission {

    // objectives
    public final boolean lapWin;          // passed only with more than missionLaps laps done
    public final boolean gums;            // collect between minGums and maxGums gums (starting from 0)
    public final boolean drifts;          // perform minDrifts drift boosts
    public final boolean boss;            // race a boss kart, finish ahead of it
    public final boolean doors;           // drive through all the gates
    public final boolean gumAutoWin;      // passed as soon as the gum count is in range
    public final boolean driftAutoWin;    // passed as soon as minDrifts is reached
    public final int minDrifts;
    public final int minGums;
    public final int maxGums;             // reaching it fails
    public final boolean timer;           // the mission ends when missionTime runs out
    public final boolean laps;            // the mission ends after missionLaps laps
    public final int missionTime;         // ms
    public final int missionLaps;
    public final boolean borders;         // leaving the road fails

    // item box weights, in item order
    public final int bigGums;
    public final int katamaris;
    public final int drillers;
    public final int fatalities;
    public final int invincibilities;
    public final int autopilots;

    // boss driver (AI parameters, character, kart)
    public final float bossAccuracy;
    public final float bossAggressivity;
    public final float bossItemity;
    public final float bossInsurance;
    public final float bossDrifting;
    public final int bossChar;
    public final int bossKart;

    public Mission(boolean lapWin, boolean gums, boolean drifts, boolean boss, boolean doors,
                   boolean gumAutoWin, boolean driftAutoWin,
                   int minDrifts, int minGums, int maxGums,
                   boolean timer, boolean laps, int missionTime, int missionLaps, boolean borders,
                   int bigGums, int katamaris, int drillers, int fatalities, int invincibilities, int autopilots,
                   float bossAccuracy, float bossAggressivity, float bossItemity, float bossInsurance,
                   float bossDrifting, int bossChar, int bossKart) {
        this.lapWin = lapWin;
        this.gums = gums;
        this.drifts = drifts;
        this.boss = boss;
        this.doors = doors;
        this.gumAutoWin = gumAutoWin;
        this.driftAutoWin = driftAutoWin;
        this.minDrifts = minDrifts;
        this.minGums = minGums;
        this.maxGums = maxGums;
        this.timer = timer;
        this.laps = laps;
        this.missionTime = missionTime;
        this.missionLaps = missionLaps;
        this.borders = borders;
        this.bigGums = bigGums;
        this.katamaris = katamaris;
        this.drillers = drillers;
        this.fatalities = fatalities;
        this.invincibilities = invincibilities;
        this.autopilots = autopilots;
        this.bossAccuracy = bossAccuracy;
        this.bossAggressivity = bossAggressivity;
        this.bossItemity = bossItemity;
        this.bossInsurance = bossInsurance;
        this.bossDrifting = bossDrifting;
        this.bossChar = bossChar;
        this.bossKart = bossKart;
    }
}
