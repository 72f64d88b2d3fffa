/*
 * Runs one race as a per-frame state machine on top of GameLogic. init builds the grid of
 * characters and karts for the chosen mode and resets the timers, lap times and finish tables.
 * update is then called once per frame and moves gameState from the camera intro through the
 * countdown, the race, and the info, summary, unlock and message screens, returning true once the
 * state is NO_RACE. During the race, checkEndCondition decides when to stop, winCondition sets
 * pass, and checkUnlocks records the menu flags the result opens. checkInfos fills the finish
 * order as karts cross the line, and paintHUD draws the overlays that match the current state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameManager extends GameLogic {
	/**
	 * Counts cup races passed, raised when the summary screen is left. When it reaches 3 the
	 * cup-end message is shown and it goes back to 0. It is static, so it carries over from one
	 * race to the next.
	 */
	public static int cupCounter;
	
	public void init() {
		Kart.MAX_COLLECTIBLES = 10;
		Kart.BEGIN_COLLECTIBLES = 5;

		gameState = RACE_IDLE;

		// Three tracks per world. For example, world 2 track 1 gives race index 7 in Stats.races
		// and in KartUnlocks.
		gameRace = gameWorld * 3 + gameTrack;
		gameLaps = gameLapsSet;
		gameItems = gameItemsSet;
		
		// Ghost and trial modes replace the chosen track's layout with a fixed one, and trial
		// always runs 3 laps.
		if (gameMode == GHOST_MODE) {
			gameRace = Stats.RACE_GHOST;

		}
		if (gameMode == TRIAL_MODE) {
			gameRace = Stats.RACE_TRIAL;
			gameLaps = 3;

		}
		
		// Only cup mode keeps the chosen difficulty. Difficulty later scales the frame step passed
		// to RaceManager.update.
		if (gameMode != CUP_MODE) {
			gameDifficulty = Stats.MEDIUM_DIFFICULTY;

		}
		
		// Row 0 holds character ids and row 1 holds kart ids, one column per kart. Column 0 is the
		// player, and the column count comes from the layout.
		race = new int[2][Stats.races[gameRace][0].length];
		
		nrActiveKarts = race[0].length;
		
		// Last-man-standing has one lap per rival. For example, 4 karts give 3 laps, and
		// checkEndCondition drops one rival at a time.
		if (gameMode == LMS_MODE) {
			gameLaps = nrActiveKarts - 1;
			
		}
		
		race[0][0] = gameChar;
		race[1][0] = gameKart;
		
		boolean repeated;
		
		// Copies rivals from the layout, with j skipping a layout entry whose character equals the
		// player's so the player is not duplicated. For example, layout characters {3,0,5} with
		// player 0 give columns 1 and 2 the values 3 (j=0) and 5 (j skips 1 and reads 2).
		for (int i=1, j =0; i<nrActiveKarts; i++, j++) {
			if (Stats.races[gameRace][0][j] == gameChar)
				j++;
			
			race[0][i] = Stats.races[gameRace][0][j];
			race[1][i] = Stats.races[gameRace][1][j];
			
		}

		// A random character is rerolled from 0..9 until no other column holds it. The loop only
		// ends if some id in that range is still free.
		for (int i=1; i<nrActiveKarts; i++) {
			if (race[0][i] == Stats.CHAR_RANDOM) {
				do {
					repeated = false;
					
					race[0][i] = mRandom.nextInt(10);
					for (int j=0; j<nrActiveKarts; j++) {
						if (race[0][i] == race[0][j] && i!=j)
							repeated = true;
						
					}
					
				} while (repeated);
				
			}

			// A random kart is one of the three kart types, 0..2.
			if (race[1][i] == Stats.KART_RANDOM)
				race[1][i] = mRandom.nextInt(3);
			
		}
				
		// kartsOrder lists kart indices in the order they finished, and kartsTimes holds timeStr
		// at the moment each was recorded. Both are filled from index 0 by nrFinishedKarts.
		nrFinishedKarts = 0;
		kartsFinished = new boolean[nrActiveKarts];
		kartsOrder = new int[nrActiveKarts];
		kartsTimes = new String[nrActiveKarts];
		
		initHUD();
		
		m_RaceManager = new RaceManager();
		// RaceManager gets the same array, not a copy, so both read one grid.
		m_RaceManager.race = race;

		timer = 0;
		
		raceTime = 0;
		playerActLapTime = 0;
		// One slot per lap, indexed by playerLaps-1 when a lap is completed.
		playerLapTimes = new long[gameLaps];
		
		timeStr = GameFrame.timeToStr(raceTime);		
		timeDisp = timeStr;
		
		playerLaps = 1;
		
		// These flags drive the after-race branching in update and must not keep the previous
		// race's values.
		timeout = false;
		firstFinish = false;
		save = false;
		
	}
	
	/**
	 * The state blocks are separate ifs, not else-ifs. A state set in one block is handled by the
	 * blocks below it in the same call, for example RACE_IDLE moves straight into the camera
	 * block.
	 */
	public boolean update(float frame) {
		boolean finish = false;
		
		// NO_RACE set by a message or name screen is reported on the next call through this check.
		if (gameState == NO_RACE)
			finish = true;
		
		if (gameState == RACE_IDLE) {
			gameState = BEFORE_RACE_CAM_ANIM;
			m_RaceManager.camAnim = true;
			
			timer = MainCanvas.m_CurrTime;
			
		}
		
		// After the finish, the clock, controls and checkInfos keep running so rivals still
		// finishing are recorded. A key press only counts after AFTER_RACE_TIME has passed since
		// timer, which the finish set.
		if (gameState == AFTER_RACE_INFO) {
			raceTime = MainCanvas.m_CurrTime - raceTimer;
			timeStr = GameFrame.timeToStr(raceTime);
			
			updateControll();		
			checkInfos();

			if (m_GameFrame.isKeyDown(GameFrame.KEY_ANY)) {
				if (MainCanvas.m_CurrTime - timer > AFTER_RACE_TIME) {
					if (save)
						m_GameFrame.saveSettings();
					
					// A failed race that timed out, or any failed last-man-standing or ghost race,
					// ends here with no summary. Every other result goes to the summary, and timer
					// restarts so the summary gets its own key delay.
					if (!pass && (timeout || gameMode == LMS_MODE || gameMode == GHOST_MODE)) {
						gameState = NO_RACE;
						finish = true;
						
					} else {
						timer = MainCanvas.m_CurrTime;
						gameState = AFTER_RACE_SUMMARY;
					
					}
					
				}
				
			}
			
		}

		if (gameState == AFTER_RACE_SUMMARY) {
			raceTime = MainCanvas.m_CurrTime - raceTimer;
			timeStr = GameFrame.timeToStr(raceTime);
			
			updateControll();
			checkInfos();
			
			if (m_GameFrame.isKeyDown(GameFrame.KEY_ANY)) {
				if (MainCanvas.m_CurrTime - timer > AFTER_RACE_TIME) {
					if (pass && gameMode == CUP_MODE)
						cupCounter++;
					
					// With no unlocks, the next screen is congrats after the last world is first
					// cleared, the cup-end message on the third pass, name entry for a trial high
					// score, or the end. With unlocks, the unlock screen comes first and repeats
					// the congrats and cup checks itself.
					if (unlock == 0)
						if (firstFinish)
							gameState = AFTER_RACE_CONGRATS;
						
						else {
							if (cupCounter == 3) {
								gameState = AFTER_RACE_CUP;
								cupCounter = 0;
							}
								
							else
								if (gameMode != TRIAL_MODE) {
									gameState = NO_RACE;
									finish = true;
								
								} else {
									if (highscore)
										gameState = AFTER_RACE_NAME;
									
									else {
										gameState = NO_RACE;
										finish = true;
										
									}
										
								}

						}
					
					else {
						timer = MainCanvas.m_CurrTime;
						gameState = AFTER_RACE_UNLOCK;
					
					}
					
				}
				
			}
			
		}
		
		if (gameState == AFTER_RACE_UNLOCK) {
			raceTime = MainCanvas.m_CurrTime - raceTimer;
			timeStr = GameFrame.timeToStr(raceTime);
			
			updateControll();
			checkInfos();
			
			if (m_GameFrame.isKeyDown(GameFrame.KEY_ANY)) {
				if (MainCanvas.m_CurrTime - timer > AFTER_RACE_TIME) {
					if (firstFinish)
						gameState = AFTER_RACE_CONGRATS;
						
					else if (cupCounter == 3) {
						gameState = AFTER_RACE_CUP;
						cupCounter = 0;
					}
						
					else {
						gameState = NO_RACE;
						finish = true;
						
					}
						
				}
				
			}
			
		}
		
		// Name entry and the message screens run once and then set NO_RACE. finish is returned by
		// the next call.
		if (gameState == AFTER_RACE_NAME) {
			m_GameFrame.enterName();
			gameState = NO_RACE;
			
		}
			
		if (gameState == AFTER_RACE_CUP) {
			m_GameFrame.showMessage(Text.getText(Text.End[gameWorld]));
			gameState = NO_RACE;
			
		}
			
		if (gameState == AFTER_RACE_CONGRATS) {
			m_GameFrame.showMessage(Text.getText(199));
			gameState = NO_RACE;

		}
			
		// Animacja zelsci przy wjezdzie
		if (gameState == BEFORE_RACE_CAM_ANIM) {
			// The sound is requested on every frame spent in the intro.
			SoundManager.playSfx(4);
			
			if (m_GameFrame.isKeyDown(GameFrame.KEY_ANY)) {		
				m_RaceManager.camAnim = false;
				
			}
			
			// Once camAnim is false, whether a key cleared it or not, the intro ends and the
			// countdown timer starts.
			if (!m_RaceManager.camAnim) {	
				Kart.endIntro();
						
				timer = MainCanvas.m_CurrTime;
				gameState = BEFORE_RACE_COUNT;
				
			}
			
		}
		
		// Odliczanie
		if (gameState == BEFORE_RACE_COUNT) {
			// Time left to the start in m_CurrTime units. For example, timer 5000,
			// BEFORE_RACE_TIME 3000 and now 7200 give 800, which is inside the final 1000.
			long toStart = timer + BEFORE_RACE_TIME - MainCanvas.m_CurrTime;
			
			//Kolko ma sie wcisnac jak sie zapala ostatnie swiatlo
			if (toStart < 1000) {
				if (m_GameFrame.isKeyUp(Canvas.UP))
					m_RaceManager.m_Karts[0].startSlowdown(60, true);
					
			}
		
			// Start wyscigu
			if (toStart < 0) {
				// A kart already slowed during the countdown gets the longer start slowdown once
				// the race begins.
				if (m_RaceManager.m_Karts[0].isSlowed)
					m_RaceManager.m_Karts[0].startSlowdown(Stats.startSlowDownLength, true);

				gameState = DURING_RACE;				
				m_RaceManager.m_Karts[0].acceleratePush();
				// raceTimer is the zero point for every later raceTime.
				raceTimer = MainCanvas.m_CurrTime;
				
				// Rival 0 is skipped in both loops. In ghost mode each rival kart gets eatGhost,
				// and otherwise each rival AI checks its own start boost.
				if (GameLogic.gameMode == GHOST_MODE) {
					for (int i=1; i<m_RaceManager.m_Karts.length; i++)
						m_RaceManager.m_Karts[i].eatGhost();
					
				} else {
					for (int i=1; i<m_RaceManager.m_AI.length; i++)
						m_RaceManager.m_AI[i].checkStartBoost();
				
				}
								
			}
			
		}
		
		// Wyscig
		if (gameState == DURING_RACE) {		
			//Liczenie czasu wyscigu
			raceTime = MainCanvas.m_CurrTime - raceTimer;
			timeStr = GameFrame.timeToStr(raceTime);		
			timeDisp = timeStr;
		
			//Sprawdzanie boosta na starcie
			if (m_GameFrame.isKeyUp(Canvas.UP)) {				
				// The start boost shrinks linearly with the delay after the start. For example,
				// raceTime 250 gives (1 - 0.25) * startBoostMaxLength, which is 75% of the
				// maximum.
				if (raceTime < Stats.startBoostTimeGap && !m_RaceManager.m_Karts[0].isSlowed) {
					float boost = (1 - raceTime / 1000f) * Stats.startBoostMaxLength;
					m_RaceManager.m_Karts[0].startBoost(boost);
					
				}

			}
			
			//Okrazenie
			if (m_RaceManager.m_Karts[0].bestPos / m_RaceManager.m_Track.iPoints.length > playerLaps) {
				playerLapTimes[playerLaps-1] = raceTime - playerActLapTime;
				
				// Lap 1 always becomes the best lap, because playerBestLapTime still holds the
				// previous race's value.
				if (playerLapTimes[playerLaps-1] < playerBestLapTime || playerLaps == 1) {
					playerBestLapTime = playerLapTimes[playerLaps-1];
					playerBestLap = playerLaps;
					
				}
				
				playerActLapTime = raceTime;
				playerLaps = m_RaceManager.m_Karts[0].bestPos / m_RaceManager.m_Track.iPoints.length;

			}
					
			//Checking the end condition of the race
			if (checkEndCondition()) {
				m_RaceManager.m_AI[0].setAwake();
				
				timer = MainCanvas.m_CurrTime;
				playerTime = MainCanvas.m_CurrTime - raceTimer;
				
				pass = winCondition(); 
				
				m_GameFrame.m_Menu.menuAfter_s[0] = pass;				
				checkUnlocks();
				
				gameState = AFTER_RACE_INFO;
				if (gameMode == TRIAL_MODE &&  !timeout)
					highscore = m_GameFrame.m_Menu.checkHighScore(playerTime);

			}
	
			updateControll();		
			checkInfos();
			
		}	
		
		//Nastepna klatka
		blink = !blink;
				
		// The race simulation advances in every state, including the screens, with the frame step
		// scaled by the difficulty factor.
		m_RaceManager.update(Stats.frame[gameDifficulty] * frame);
		
		return finish;
		
	}

	/**
	 * Sets playerFinalPos and win (first place) before any mode check, so checkUnlocks sees them
	 * even after a timeout. It returns pass, playing sound 23 on pass and sound 2 on fail.
	 */
	protected boolean winCondition() {
		playerFinalPos = checkPosition();
		
		if (playerFinalPos == 1)
			win = true;
		
		else win = false;
		
		// On timeout the shown time is pinned to the limit and the race always fails.
		if (timeout) {
			timeDisp = GameFrame.timeToStr(TIME_LIMIT);
			
			return false;
			
		}
		
		if (gameMode == CUP_MODE || gameMode == MIRROR_MODE) {
			// Cup and mirror modes pass the top half, rounded up. For example, 8 karts give (9)>>1
			// = 4, so places 1 to 4 pass, and 5 karts give 3.
			if (playerFinalPos <= (m_RaceManager.m_Karts.length + 1) >> 1) {
				SoundManager.playSfx(23);
				
				return true;
				
			} else {
			   	SoundManager.playSfx(2);
			
				return false;
	
			}
			
		}
		
		if (gameMode == LMS_MODE) {
			if (playerFinalPos == 1) {
				SoundManager.playSfx(23);
				
				return true;
				
			} else {
			   	SoundManager.playSfx(2);
				
				return false;
	
			}
			
		}
		
		if (gameMode == GHOST_MODE) {
			// In ghost mode, pass means the laps were completed rather than the race ending
			// because the player was eaten.
			if (m_RaceManager.m_Karts[0].lap > gameLaps) {
				SoundManager.playSfx(23);
				
				return true;
	
			} else {
			   	SoundManager.playSfx(2);
					
				return false;
					
			}
				
		}
		
		if (gameMode == TRIAL_MODE) {
			SoundManager.playSfx(23);
			
			return true;
			
		}
		
		// Any mode not handled above fails.
		SoundManager.playSfx(2);
		
		return false;
		
	}
	
	/**
	 * Returns true when the race is over. Along the way, last-man-standing mode records
	 * eliminations into the finish tables.
	 */
	protected boolean checkEndCondition() {
		if (raceTime > TIME_LIMIT) {
			timeout = true;
			
			return true;
		
		}

		// Counts awake rivals on a lower lap than the player and on the same lap. playerLap is
		// raised to 1 so a lap value below 1 before the first crossing compares as lap 1.
		if (gameMode == LMS_MODE) {
			int lessLap = 0;
			int sameLap = 0;
			int lastOne = 0;
			
			int playerLap = m_RaceManager.m_Karts[0].lap;
			if (playerLap < 1) playerLap = 1;
			
			for (int i=1; i<m_RaceManager.m_Karts.length; i++) {	
				if (!m_RaceManager.m_Karts[i].isSleeping()) {
					if (m_RaceManager.m_Karts[i].lap < playerLap) {
						lessLap++;
						lastOne = i;
						
					}
					
					if (m_RaceManager.m_Karts[i].lap == playerLap)
						sameLap++;
					
				}
			
			}
			
			// No awake rival is on or behind the player's lap, so the player is recorded and the
			// race ends. With two karts, the rival not yet recorded is appended after the player.
			if (lessLap == 0 && sameLap == 0) {
				kartsOrder[nrFinishedKarts] = 0;
				kartsTimes[nrFinishedKarts] = timeStr; 
				nrFinishedKarts++;
				
				if (nrActiveKarts == 2)
					for (int i=1; i<m_RaceManager.m_Karts.length; i++) {
						if (!kartsFinished[i]) {
							kartsOrder[nrFinishedKarts] = i;
							kartsTimes[nrFinishedKarts] = timeStr; 
							nrFinishedKarts++;
							
						}
						
					}
				
				return true;
				
			}

			// A rival is dropped only when exactly one is behind. It is put to sleep with its AI,
			// recorded, and removed from the active count, and when only the player is left the
			// player is recorded too.
			if (lessLap == 1) {
				m_RaceManager.m_Karts[lastOne].setSleep();
				m_RaceManager.m_AI[lastOne].setSleep();
				
				kartsFinished[lastOne] = true;
				kartsOrder[nrFinishedKarts] = lastOne;
				kartsTimes[nrFinishedKarts] = timeStr; 
				nrFinishedKarts++;
				nrActiveKarts--;
				
				if (nrActiveKarts == 1) {
					kartsOrder[nrFinishedKarts] = 0;
					kartsTimes[nrFinishedKarts] = timeStr; 
					nrFinishedKarts++;

				}
				
			}
			
		}
		
		if (gameMode == GHOST_MODE && m_RaceManager.m_Karts[0].eaten)
			return true;
		
		// In every mode, completing gameLaps ends the race.
		if (m_RaceManager.m_Karts[0].lap > gameLaps)
			return true;
		
		return false;
		
	}

	/**
	 * Cup and mirror modes only. It appends each kart, the player included, the first time its lap
	 * goes past gameLaps, using kartsFinished to avoid adding a kart twice.
	 */
	private void checkInfos() {
		if (gameMode == CUP_MODE || gameMode == MIRROR_MODE)
			for (int i=0; i<m_RaceManager.m_Karts.length; i++)
				if (!kartsFinished[i] && m_RaceManager.m_Karts[i].lap > gameLaps) {
					kartsFinished[i] = true;
			
					kartsOrder[nrFinishedKarts] = i;
					kartsTimes[nrFinishedKarts] = timeStr; 
					nrFinishedKarts++;
			
				}
		
	}
	
	/**
	 * unlock counts new entries in unlockStr. Slot 0 is the header and slots 1..unlock are the
	 * names. Only passed cup races unlock anything, and a changed flag sets save.
	 */
	private void checkUnlocks() {
		unlock = 0;
				
		if (!pass)
			return;
		
		if (gameMode != CUP_MODE)
			return;
			
		unlockStr[0] = Text.getText(238);
		
		// Clearing the third track opens the next world's first track, except in the last world.
		// Earlier tracks silently open the next track, which sets save without adding to unlock.
		if (gameTrack == 2) {
			// worldy
			if (gameWorld != DIGDUG_WORLD && m_GameFrame.m_Menu.menuRace_s[gameWorld + 1][0] == false) {
				m_GameFrame.m_Menu.menuRace_s[gameWorld + 1][0] = true;
				
				unlock++;
				
				unlockStr[unlock] = Text.getText(Text.CUPS[gameWorld + 1]);
			
			}		
			
		} else {
			if (!m_GameFrame.m_Menu.menuRace_s[gameWorld][gameTrack+1]) {
				m_GameFrame.m_Menu.menuRace_s[gameWorld][gameTrack+1] = true;
				
				save=true;
			
			}
			
		}
		
		// world 1
		if (gameWorld == PACMAN_WORLD) {
			// wszystkie mapy zaliczone = nowy tryb
			if (gameTrack == 2 && m_GameFrame.m_Menu.menuMode_s[TRIAL_MODE] == false) {
				m_GameFrame.m_Menu.menuMode_s[TRIAL_MODE] = true;
				
				unlock++;
				
				unlockStr[unlock] = Text.getText(28);
			
			}
				
			// zwyciestwa dla postaci = nowa postac
			if (gameChar == Stats.CHAR_PACMAN && !m_GameFrame.m_Menu.menuChars_s[Stats.CHAR_MR_DRILLER] && win && !CharUnlocks[PACMAN_WORLD][gameTrack]) {
				CharUnlocks[PACMAN_WORLD][gameTrack] = true;
				save = true;
				
				boolean ch = true;
				for (int i=0; i<CharUnlocks[PACMAN_WORLD].length; i++)
					if (CharUnlocks[PACMAN_WORLD][i] == false)
						ch = false;
				
				if (ch) {
					m_GameFrame.m_Menu.menuChars_s[Stats.CHAR_MR_DRILLER] = true;
					
					unlock++;
					
					unlockStr[unlock] = Text.getText(41);
				
				}
				
			}
				
		}
		
		// world 2
		if (gameWorld == GHOST_WORLD) {
			// wszystkie mapy zaliczone = nowy tryb
			if (gameTrack == 2 && m_GameFrame.m_Menu.menuMode_s[GHOST_MODE] == false) {
				m_GameFrame.m_Menu.menuMode_s[GHOST_MODE] = true;
				
				unlock++;
				
				unlockStr[unlock] = Text.getText(30);
			
			}
				
			// zwyciestwa dla postaci = nowa postac
			if (gameChar == Stats.CHAR_BLINKY && !m_GameFrame.m_Menu.menuChars_s[Stats.CHAR_INKY] && win && !CharUnlocks[GHOST_WORLD][gameTrack]) {
				CharUnlocks[GHOST_WORLD][gameTrack] = true;
				save = true;
				
				boolean ch = true;
				for (int i=0; i<CharUnlocks[GHOST_WORLD].length; i++)
					if (CharUnlocks[GHOST_WORLD][i] == false)
						ch = false;
				
				if (ch) {
					m_GameFrame.m_Menu.menuChars_s[Stats.CHAR_INKY] = true;
					m_GameFrame.m_Menu.menuChars_s[Stats.CHAR_PINKY] = true;
					m_GameFrame.m_Menu.menuChars_s[Stats.CHAR_CLYDE] = true;
					
					unlock++;
					
					unlockStr[unlock] = Text.getText(44) + ", " + Text.getText(43) + ", " + Text.getText(45);
				
				}
				
			}
				
		}
		
		// world 3
		if (gameWorld == KATAMARI_WORLD) {
			// wszystkie mapy zaliczone = nowy tryb
			if (gameTrack == 2 && m_GameFrame.m_Menu.menuMode_s[LMS_MODE] == false) {
				m_GameFrame.m_Menu.menuMode_s[LMS_MODE] = true;
				
				unlock++;
				
				unlockStr[unlock] = Text.getText(31);
			
			}
				
			// zwyciestwa dla postaci = nowa postac
			if (gameChar == Stats.CHAR_THE_PRINCE && !m_GameFrame.m_Menu.menuChars_s[Stats.CHAR_ICHIGO] && win && !CharUnlocks[KATAMARI_WORLD][gameTrack]) {
				CharUnlocks[KATAMARI_WORLD][gameTrack] = true;
				save = true;
				
				boolean ch = true;
				for (int i=0; i<CharUnlocks[KATAMARI_WORLD].length; i++)
					if (CharUnlocks[KATAMARI_WORLD][i] == false)
						ch = false;
				
				if (ch) {
					m_GameFrame.m_Menu.menuChars_s[Stats.CHAR_ICHIGO] = true;
					
					unlock++;
					
					unlockStr[unlock] = Text.getText(39);
				
				}
				
			}
				
		}
		
		// world 4
		if (gameWorld == DIGDUG_WORLD) {
			// wszystkie mapy zaliczone = nowy tryb
			if (gameTrack == 2 && m_GameFrame.m_Menu.menuMode_s[MIRROR_MODE] == false) {
				m_GameFrame.m_Menu.menuMode_s[MIRROR_MODE] = true;
				
				unlock++;
				
				unlockStr[unlock] = Text.getText(32);
				
				// Opening mirror mode marks the first full clear, which later shows the congrats
				// message.
				firstFinish = true;
					
			}
	
			// zwyciestwa dla postaci = nowa postac
			if (gameChar == Stats.CHAR_DIG_DUG && !m_GameFrame.m_Menu.menuChars_s[Stats.CHAR_GALAGA_SHIP] && win && !CharUnlocks[DIGDUG_WORLD][gameTrack]) {
				CharUnlocks[DIGDUG_WORLD][gameTrack] = true;
				save = true;
					
				boolean ch = true;
				for (int i=0; i<CharUnlocks[DIGDUG_WORLD].length; i++)
					if (CharUnlocks[DIGDUG_WORLD][i] == false)
						ch = false;
					
				if (ch) {
					m_GameFrame.m_Menu.menuChars_s[Stats.CHAR_GALAGA_SHIP] = true;
						
					unlock++;
					
					unlockStr[unlock] = Text.getText(40);
					
				}
					
			}
	
		}
		
		// Characters above 6 share row 6 of the kart unlock tables.
		int ku = gameChar;
			
		if (ku > 6) ku = 6;

			// zwyciestwa dla kazdego toru = nowy kart
		if (gameKart != Stats.KART_THE_BEST && !m_GameFrame.m_Menu.menuKarts_hs[ku][gameKart] && !KartUnlocks[ku][gameWorld * 3 + gameTrack]) {
			KartUnlocks[ku][gameWorld * 3 + gameTrack] = true;
			save = true;
			
			boolean u=true;
			for (int i=0; i<KartUnlocks[ku].length; i++)
				if (KartUnlocks[ku][i] == false)
					u = false;
			
			if (u) {			
				for (int i=0; i<KartUnlocks[ku].length; i++)
					KartUnlocks[ku][i] = false;
				
				m_GameFrame.m_Menu.menuKarts_hs[ku][gameKart] = true;
				
				unlock++;
				
				unlockStr[unlock] = Text.getText(Text.kartNames[gameChar][gameKart+1]);
			
			}
			
		}
		
		// A colon is added to the header only when more than one unlock is listed.
		if (unlock > 1)
			unlockStr[0] += ":";
		
		if (unlock > 0)
			save = true;
		
	}
	
	/**
	 * Later calls draw over earlier ones, so the order sets layering, and the shade drawn last in
	 * NO_RACE covers everything. The lap counter and pause arrow use the numeric order of the
	 * state constants, showing only for states between NO_RACE and AFTER_RACE_INFO.
	 */
	protected void paintHUD(Graphics g) {
		paintHUDboost(g);
		paintHUDautopilot(g);
				
		if (gameState == BEFORE_RACE_COUNT || gameState == DURING_RACE)
			paintHUDstartLights(g);
			
		paintHUDstripes(g);
		
		paintHUDminimap(g);
	
		if (gameState>NO_RACE && gameState<AFTER_RACE_INFO)
			paintHUDlap(g);
		
		paintHUDgumNumber(g);
		
		paintHUDcollectedItem(g);
		
		paintHUDraceTime(g);
	
		if (gameState == AFTER_RACE_SUMMARY)
			paintHUDshade(g);
		
		paintHUDavatar(g);
	
		if (gameState != NO_RACE && gameMode != GHOST_MODE && gameMode != TRIAL_MODE)
			paintHUDplayerPosition(g);
		
		paintHUDkartsFinished(g);
		
		// The lap-finished notice is drawn only when the wrong-way warning is not shown.
		if (gameState == DURING_RACE)
			if (!paintHUDwrongWay(g))
				paintHUDlapFinished(g);
		
		if (gameState == AFTER_RACE_INFO) {
			paintHUDafterRaceInfo(g);
			
			if (MainCanvas.m_CurrTime - timer > AFTER_RACE_TIME)
				paintHUDpressInfo(g);
			
		} if (gameState == AFTER_RACE_SUMMARY) {
			paintHUDafterRaceSummary(g);
			
			if (MainCanvas.m_CurrTime - timer > AFTER_RACE_TIME)
				paintHUDpressInfo(g);
			
		} if (gameState == AFTER_RACE_UNLOCK) {
			paintHUDshade(g);
			
			paintHUDafterRaceUnlock(g);
			
			if (MainCanvas.m_CurrTime - timer > AFTER_RACE_TIME)
				paintHUDpressInfo(g);
			
		} if (gameState<AFTER_RACE_INFO && gameState>NO_RACE)
			paintHUDpauseArrow(g);
	
		if (gameState == NO_RACE)
			paintHUDshade(g);
		
	}

}
