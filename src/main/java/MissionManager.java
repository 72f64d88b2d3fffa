/*
 * Runs one mission race as a per-frame state machine on top of GameLogic. The constructor picks
 * the mission record from world and track, init builds the kart list, lap count, collectible
 * limits and boss AI tuning, and update advances through camera intro, message, countdown, race
 * and results. checkEndCondition decides both whether the mission ends and whether it passed,
 * after which checkUnlocks opens the next mission in the menu. Static fields carry across
 * instances, so a replayed mission skips its description and the long intro shows only until the
 * first mission ends. paintHUD picks overlays from the current state and the mission's flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MissionManager extends GameLogic
{
	private Mission currentMission;
	private int missionId;
	public static boolean firstMissionPassed = false;
	/**
	 * Running totals of the mission's item weights, so each item's share is the gap to the
	 * previous entry; bigGums 2, katamaris 3, drillers 0 gives 2, 5, 5.
	 */
	public static int[] itemProbability;
	
	/**
	 * -1 means no mission yet, so the first setMission after resetPrev never counts as a restart.
	 */
	private static int prevMission = -1;
	private static boolean restart = false; 
	
	public static void resetPrev(){
		prevMission = -1;
	}

	/**
	 * prevMission must be compared before it is overwritten, otherwise every call would look like
	 * a restart.
	 */
	private void setMission(int m)
	{
		if(prevMission == m){
			restart=true;
		}else{
			restart=false;
		}
		
		prevMission = m;
		
		missionId = m;
		currentMission = Stats.missionData[m];
		itemProbability = new int[ 6 ];
		itemProbability [0] = currentMission.bigGums;
		itemProbability [1] = itemProbability[0] + currentMission.katamaris;
		itemProbability [2] = itemProbability[1] + currentMission.drillers;
		itemProbability [3] = itemProbability[2] + currentMission.fatalities;
		itemProbability [4] = itemProbability[3] + currentMission.invincibilities;
		itemProbability [5] = itemProbability[4] + currentMission.autopilots;
	}
    
    public MissionManager()
    {
    	// autoFail is static and may still be set by an earlier mission, so each new manager
    	// clears it.
    	autoFail = false;
        // Assumes three tracks per world, so world 1, track 2 selects mission index 5.
        setMission(gameWorld*3 + gameTrack);
    }

	public void release()
	{
		super.release();
		itemProbability = null;
	}

	public int getMissionId()
	{
		return missionId;
	}

    public void init()
    {
    	// large temporary allocation, dropped at the end of init
    	int[] tab = new int[500000];
    	tab[499999] = 1;
        firstFinish = false;
		gameItems = true;
		save = false;
		
        gameLaps = currentMission.missionLaps;
        gameState = RACE_IDLE;
        gameDifficulty = Stats.MEDIUM_DIFFICULTY;
        race = new int[2][];
        
	 	// Kart limits are static, so they stay in force for every kart until the next init: gum
	 	// missions count from 0 up to 100, others start with 5 and stop at 10.
	 	if (currentMission.gums)
	 	{
	 		Kart.MAX_COLLECTIBLES = 100;
	 		Kart.BEGIN_COLLECTIBLES = 0;
	 	}
	 	else
	 	{
	 		Kart.MAX_COLLECTIBLES = 10;
	 		Kart.BEGIN_COLLECTIBLES = 5;
	 	}

	    // race[0] holds character ids and race[1] kart ids, with a second slot only when a boss
	    // races.
	    if (currentMission.boss)
	    {
	 		race[0] = new int[2];
	 		race[1] = new int[2];
	    }
	    else
	    {
	        race[0] = new int[1];
	 		race[1] = new int[1];
	    }
	    
    	 race[1][0] = gameKart;
	 	 race[0][0] = gameChar;


	 	if (currentMission.boss)
	 	{
	 		race[1][1] = currentMission.bossKart;
	 		race[0][1] = currentMission.bossChar;
	 	}
	 	
		// One or two karts depending on the boss flag; the finish arrays are sized to match.
		nrActiveKarts = race[1].length;
	 	nrFinishedKarts = 0;
		
		kartsFinished = new boolean[nrActiveKarts];
		kartsOrder = new int[nrActiveKarts];
		kartsTimes = new String[nrActiveKarts];
		initHUD();
       
        m_RaceManager = new RaceManager();
        // Boss tuning goes into the AI parameters in a fixed slot order, 0 to 4.
        m_RaceManager.aiMissionParameters[0] = currentMission.bossAccuracy;
        m_RaceManager.aiMissionParameters[1] = currentMission.bossAggressivity;
        m_RaceManager.aiMissionParameters[2] = currentMission.bossItemity;
        m_RaceManager.aiMissionParameters[3] = currentMission.bossInsurance;
        m_RaceManager.aiMissionParameters[4] = currentMission.bossDrifting;
        m_RaceManager.race = race;
		
        timer = 0;
        raceTime = 0;
        timeStr = GameFrame.timeToStr(raceTime);
        timeDisp = timeStr;
		playerLaps = 1;
		tab = null;
    }

	/**
	 * Static, so any code can force the current mission to fail; checkEndCondition checks it
	 * before any other rule.
	 */
	private static boolean autoFail = false;
	public static void setFail(){
		autoFail = true;
		System.out.println("MISSION AUTO FAIL!");
	}

	/**
	 * Does nothing on failure or when the next mission is already open, leaving save false so no
	 * second save happens later.
	 */
	private void checkUnlocks()
	{
		if (!pass)
		{
			return;
		}

		int mis_id = getMissionId();

		if (!m_GameFrame.m_Menu.menuMiss_s[mis_id + 1])
		{
			// Passing this mission also routes the results screen to the congratulations state.
			if (mis_id == Stats.MISSION_04_03)
			{
				firstFinish = true;
			}
			m_GameFrame.m_Menu.menuMiss_s[mis_id + 1] = true;
			save = true;
		}
	}

    /**
     * Returns true once the state reaches NO_RACE; the race manager is updated every frame in
     * every state, with the frame step scaled by the difficulty factor.
     */
    public boolean update(float frame)
    {
		boolean finish = false;
        switch(gameState)
        {
    		case NO_RACE:
    		{
    			finish = true;
    			break;
    		}
        	case RACE_IDLE: // inicjalizacja poziomu, ustalenie kamery
        	{
        		gameState = BEFORE_RACE_CAM_ANIM;
        		m_RaceManager.camAnim = true;
                timer = MainCanvas.m_CurrTime;
                break;
        	}
        	case BEFORE_RACE_CAM_ANIM: // intro - obrot kamery dookola auta
        	{
        		SoundManager.playSfx(4);
				timeStr = GameFrame.timeToStr(currentMission.missionTime);
				timeDisp = timeStr;
        		// Pressing fire cuts the camera animation short.
        		if(m_GameFrame.isKeyDown(Canvas.FIRE))
        			m_RaceManager.camAnim = false;
        		if(m_RaceManager.camAnim == false)
        		{
        			Kart.endIntro();
        			timer = MainCanvas.m_CurrTime;
        			// Until some mission has ended, the full intro message is shown; after that
        			// only the mission description, and an immediate replay of the same mission
        			// goes straight to the countdown.
        			if (!firstMissionPassed)
        			{
        				gameState = BEFORE_MISSION_INTRO;
        			}
        			else
        			{
        				if (!restart){
        					gameState = BEFORE_MISSION_DESCRIPTION;
        				}
        				else {
        					timer = MainCanvas.m_CurrTime;
        					gameState = BEFORE_RACE_COUNT;
        				}
        			}
        		}
    			break;
        	}
        	case BEFORE_MISSION_INTRO:
        	{
        		m_GameFrame.showMessage(Text.getText(218) + " % %" + Text.getText(283),
        				Text.getText(282) + " " + (missionId + 1) + ": " + " % %" + Text.getText(Text.Mission_summary[missionId]) + " % %" + Text.getText(283));
        		gameState = BEFORE_RACE_COUNT;
        		raceTimer = MainCanvas.m_CurrTime;
        		timeStr = GameFrame.timeToStr(currentMission.missionTime);
        		timeDisp = timeStr;
        		break;
        	}
        	case BEFORE_MISSION_DESCRIPTION:
        	{
        		m_GameFrame.showMessage(Text.getText(282) + " " + (missionId + 1) + ": " + " % %" + Text.getText(Text.Mission_summary[missionId]) + " % %" + Text.getText(283));
        		timer = MainCanvas.m_CurrTime;
    			gameState = BEFORE_RACE_COUNT;
        		raceTimer = MainCanvas.m_CurrTime;
        		timeStr = GameFrame.timeToStr(currentMission.missionTime);
        		break;
        	}
        	case BEFORE_RACE_COUNT:
        	{
        		// Waits BEFORE_RACE_TIME from the moment the intro or message step set timer.
        		if(MainCanvas.m_CurrTime - timer > BEFORE_RACE_TIME)
        		{
        			gameState = DURING_RACE;
        			m_RaceManager.m_Karts[0].acceleratePush();
        			raceTimer = MainCanvas.m_CurrTime;
        		}
        		break;
        	}
        	case DURING_RACE: // wyscig
        	{
        		// The display counts down: remaining time is missionTime minus elapsed race time.
        		raceTime = MainCanvas.m_CurrTime - raceTimer;
        		timeStr = GameFrame.timeToStr(currentMission.missionTime - raceTime);
				timeDisp = timeStr;
        		
	        	// Dividing by the number of track points gives completed laps: 100 points and
	        	// bestPos 250 give 2; playerLaps only grows and never exceeds missionLaps.
	        	if(m_RaceManager.m_Karts[0].bestPos/m_RaceManager.m_Track.iPoints.length > playerLaps)
	        		playerLaps = Math.min(currentMission.missionLaps, m_RaceManager.m_Karts[0].bestPos/m_RaceManager.m_Track.iPoints.length);
	        	
	        	if(checkEndCondition())
				{
	        		if(pass)
	        			SoundManager.playSfx(23);
	        		else SoundManager.playSfx(2);
				
	        		m_RaceManager.m_AI[0].setAwake();
					// Records the result for the menu shown after the race.
					m_GameFrame.m_Menu.menuAfter_s[0] = pass;
					checkUnlocks();
					gameState = AFTER_RACE_INFO;
					timer = MainCanvas.m_CurrTime;
                    
					m_GameFrame.saveSettings();
				}
        		updateControll();
	        	break;
        	}
        	case AFTER_RACE_INFO:
        	{
        		// After the race the clock shows elapsed time instead of remaining time.
        		raceTime = MainCanvas.m_CurrTime - raceTimer;
        		timeStr = GameFrame.timeToStr(raceTime);
				updateControll();
        		
        		// The results stay up for at least AFTER_RACE_TIME before a key press can leave
        		// them.
        		if(m_GameFrame.isKeyDown(GameFrame.KEY_ANY) && (MainCanvas.m_CurrTime - timer) > AFTER_RACE_TIME)
        		{
        			timer = MainCanvas.m_CurrTime;
        			
        			if(save)
        				m_GameFrame.saveSettings();
					// Leaves finish false this frame; the congratulations state sets NO_RACE, and
					// the next update then returns true.
					if (firstFinish){
						gameState = AFTER_RACE_CONGRATS;
						break;
					}
					gameState = NO_RACE;
					finish = true;
        		}
        		break;
        	}
        	case AFTER_RACE_CONGRATS:
        	{
        		m_GameFrame.showMessage(Text.getText(200));
        		gameState = NO_RACE;
        		break;
        	}
        }

		blink = !blink;

        m_RaceManager.update(frame * Stats.frame[gameDifficulty]);

        return finish;
	}
    
	/**
	 * First collects end triggers, then clears pass for each unmet goal, then lets the border rule
	 * force a failure and the auto-win rules force a pass, in that order. With minGums 10 and
	 * maxGums 20, a count of 21 ends the race and fails it; a count of exactly 20 does not end it
	 * through the gum trigger, but fails it if something else ends it. pass only has meaning when
	 * true is returned.
	 */
	protected boolean checkEndCondition()
	{
		if(autoFail){
			pass = false;
			firstMissionPassed = true;
			return true;
		}
		
		boolean end = false;

		// pass starts true and each goal check below can only clear it.
		pass = true;

		if(currentMission.timer && (currentMission.missionTime - raceTime) <= 0)
			end = true;

		if(currentMission.laps && m_RaceManager.m_Karts[0].lap > currentMission.missionLaps)
			end = true;

		if(currentMission.gums && m_RaceManager.m_Karts[0].getCollectibleCount() > currentMission.maxGums)
			end = true;

		if(currentMission.boss && m_RaceManager.m_Karts[1].lap > currentMission.missionLaps)
			end = true;

		if(currentMission.doors && m_RaceManager.m_Karts[0].getCurrentDoor() >= m_RaceManager.getDoorNumber() - 1)
			end = true;

		if(currentMission.drifts && m_RaceManager.m_Karts[0].getDriftBoostCounter() >= currentMission.minDrifts)
			end = true;

		if(end && currentMission.gums && (m_RaceManager.m_Karts[0].getCollectibleCount() < currentMission.minGums || m_RaceManager.m_Karts[0].getCollectibleCount() >= currentMission.maxGums))
			pass = false;
		
		if(end && currentMission.boss && m_RaceManager.m_Karts[1].actPos > m_RaceManager.m_Karts[0].actPos)
			pass = false;

		if(end && currentMission.drifts && m_RaceManager.m_Karts[0].getDriftBoostCounter() < currentMission.minDrifts)
			pass = false;

		if(end && currentMission.doors && m_RaceManager.m_Karts[0].getCurrentDoor() < m_RaceManager.getDoorNumber() - 1)
			pass = false;

		// A lap-win mission fails unless the player has gone past the last lap.
		if(currentMission.lapWin && m_RaceManager.m_Karts[0].lap <= currentMission.missionLaps)
			pass = false;
		
		// Keeps pass false while the race continues, so an unfinished race is never reported as
		// passed.
		if(!end)
			pass = false;
		
		// Leaving track section 0 ends the mission at once as a failure.
		if(currentMission.borders && m_RaceManager.m_Karts[0].getTrackSection() != 0)
		{
			pass = false;
			end = true;
		}

		// Checked after the border rule, so a gum count in [minGums, maxGums) wins even in the
		// same frame as leaving the track.
		if(currentMission.gumAutoWin && m_RaceManager.m_Karts[0].getCollectibleCount() >= currentMission.minGums && m_RaceManager.m_Karts[0].getCollectibleCount() < currentMission.maxGums)
		{
			end = true;
			pass = true;
		}
		if(currentMission.driftAutoWin && m_RaceManager.m_Karts[0].getDriftBoostCounter() >= currentMission.minDrifts)
		{
			end = true;
			pass = true;
		}
		
		// Final position is taken and the short intro enabled only when the mission actually ends.
		if(end)
		{
			playerFinalPos = checkPosition();
			firstMissionPassed = true;
		}

		return end;
	}
	
	protected void paintHUD(Graphics g)
	{
		paintHUDboost(g);
		paintHUDautopilot(g);
		
		if(gameState == BEFORE_RACE_COUNT || gameState == DURING_RACE)
			paintHUDstartLights(g);
		
		paintHUDstripes(g);
		paintHUDminimap(g);
		paintHUDavatar(g);
		paintHUDcollectedItem(g);
		// The lap-finished notice is drawn only when no wrong-way warning is shown.
		if(gameState == DURING_RACE && currentMission.boss)
			if(!paintHUDwrongWay(g))
				paintHUDlapFinished(g);
		
		// Relies on the numeric order of the state constants: everything strictly between NO_RACE
		// and AFTER_RACE_INFO counts as the active mission.
		if(gameState < AFTER_RACE_INFO && gameState > NO_RACE)
		{
			if(currentMission.drifts)
				paintHUDPerformedDrifts(g);
			if(currentMission.doors)
				paintHUDcollectedDoors(g);
		}
		
		if(currentMission.laps && gameState < AFTER_RACE_INFO && gameState > NO_RACE)
			paintHUDlap(g);
		
		if(currentMission.boss && gameState != NO_RACE)
			paintHUDplayerPosition(g);

		paintHUDgumNumber(g);
		
		if(currentMission.timer && (gameState == DURING_RACE || gameState == BEFORE_MISSION_INTRO || gameState == BEFORE_MISSION_DESCRIPTION || gameState == BEFORE_RACE_COUNT))
			paintHUDraceTime(g);
		
		if(gameState == AFTER_RACE_INFO)
		{
			paintHUDafterRaceInfo(g);
			if(MainCanvas.m_CurrTime - timer > AFTER_RACE_TIME)
				paintHUDpressInfo(g);
		}

		if(gameState < AFTER_RACE_INFO && gameState > NO_RACE)
			paintHUDpauseArrow(g);
		
		if(gameState == NO_RACE)
			paintHUDshade(g);
	}

}
