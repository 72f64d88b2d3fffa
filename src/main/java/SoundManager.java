/*
 * Plays game audio through static media players: loadAll creates a realized, prefetched player for
 * each name in Constant.sfxName, playSfx starts one of them, and playMusic swaps the single
 * looping music player. Flags set through the setters gate music, effects and vibration, and init
 * must supply the MIDlet before vibration is used. checkMusic restarts music that stopped without
 * pauseMusic. The confirmation methods start track 1, and checkConfirmation stops it once a second
 * has passed.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class SoundManager 
{
	private final static String extension[] = { ".mid" , ".wav", ".amr" };
	private final static String contentType[]= {"audio/midi","audio/x-wav", "audio/amr" };
	
	public static Player m_sound[];

	public static Player music;
	public static Player sfx;
	
	private static boolean playMusic = false, playSound = false, vibrate = false;
	
	public static boolean isPlayMusic()
	{
		return playMusic;
	}

	public static void setPlayMusic(boolean playMusic)
	{
		SoundManager.playMusic = playMusic;
	}

	public static boolean isPlaySound()
	{
		return playSound;
	}

	public static void setPlaySound(boolean playSound)
	{
		SoundManager.playSound = playSound;
	}

	public static boolean isVibrate()
	{
		return vibrate;
	}

	public static void setVibrate(boolean vibrate)
	{
		SoundManager.vibrate = vibrate;
	}

	private static boolean isPaused = false;
	
	private static int prevSfx = -1, numberOfSounds;
	
	private static VolumeControl vcMusic, vcSfx;
	
	/**
	 * Levels on the VolumeControl scale of 0 to 100.
	 */
	private static int volMusic = 10, volSfx = 20;	

	private static final long CONF_DURATION = 1000L;
	private static long confZero;
	
	private static MIDlet midlet;
	
	public static void init(MIDlet app)
	{
		midlet = app;
	}
	
	public static void loadAll()
	{
		// Effect 2 loads a MIDI file; every other effect loads an AMR file, the third extension.
		int sfxTypeIndex = 2;
		numberOfSounds = Constant.sfxName.length;
		m_sound = new Player[numberOfSounds];
		for(int i = 0; i < numberOfSounds; i++)
		{
			try
			{
				m_sound[i] = Manager.createPlayer(new Object().getClass().getResourceAsStream("/Audio/" + Constant.sfxName[i] + (i == 2 ? extension[0] : extension[sfxTypeIndex])), (i == 2 ? contentType[0] : contentType[sfxTypeIndex]));
				// Prefetching acquires resources now, so start in playSfx can begin with less
				// delay.
				m_sound[i].realize();
				m_sound[i].prefetch();
				Thread.yield();
				try
				{
					Thread.sleep(10);
				}
				catch(Exception e)
				{
					System.out.println("sound1" + e);
				}
			}
			catch (Exception e)
			{
				System.out.println("sound2" + e);
			}
		}
	}

	/**
	 * Always releases the current player first, even with music off, so -1 or disabled music
	 * simply stops playback. Passing 0 picks the menu theme; any other value picks the theme named
	 * for the current world.
	 */
	public static void playMusic(int musicToPlay)
	{
		if(music != null)
		{
			try
			{
				music.stop();
				music.deallocate();
				music.close();
				music = null;
				Thread.sleep(50);
			}
			catch(Exception e)
			{
				System.out.println("PlayMusic exception while removing current playe.!");
			}
		}
		if(!playMusic) return;
		if (musicToPlay != -1)
		{
			try
			{
				String path = "";
				if (musicToPlay == 0) path = "/Audio/PacManMenuTheme" + extension[0];
				else path = "/Audio/PacManCupTheme_" + Stats.worldName[GameLogic.gameWorld] + extension[0];
				
				InputStream is = new Object().getClass().getResourceAsStream(path);
				music = Manager.createPlayer(is, contentType[0]);
				// A loop count of -1 repeats until stopped.
				music.setLoopCount(-1);
				music.realize();
				music.prefetch();
				
				vcMusic = (VolumeControl)music.getControl("VolumeControl");
				vcMusic.setLevel(volMusic);
				
				music.start();
			}
			catch (Exception e)
			{
				System.out.println("playmusic error");
				System.out.println(e);
			}
		}
	}
	
	public static void pauseMusic()
	{
		if (music != null)
		{	
			try
			{
				music.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
			isPaused = true;
		}
	}
	
	public static void resumeMusic()
	{
		if (music != null)
		{
			try
			{
				if (music.getState() != Player.STARTED) music.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			isPaused = false;
		}
	}
	
	public static void playSfx(int sfxToPlay)
	{
		//Consider the sfx number
		if (sfxToPlay >= Constant.sfxName.length) return;
		if(!playSound) return;

		try
		{
			sfx = m_sound[sfxToPlay];
			vcSfx = (VolumeControl)sfx.getControl("VolumeControl");
			vcSfx.setLevel(volSfx);			
			// While effect 2 is playing, no effect starts, including effect 2 itself.
			if (m_sound[2] == null || m_sound[2].getState() != Player.STARTED)
			{
				sfx.start();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void stopAllSfx()
	{
		if(!playSound) return;
		if(m_sound == null) return;
		
		for(int i = 0; i<m_sound.length; i++ )
		{
			try
			{
				if(m_sound[i].getState() == Player.STARTED)
				{
					m_sound[i].stop();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void vibration(int duration)
	{
		if(vibrate) 
		{
			Display.getDisplay(midlet).vibrate(duration);
		}
	}
	
	//getting interrupted by another player
	
	public static void checkMusic()
	{
		// Music stopped by pauseMusic stays stopped; otherwise a player that is no longer STARTED
		// is restarted at the set volume.
		if (isPaused) return;
		if (music != null)
		{
			if (music.getState() != Player.STARTED) 
			{
				try
				{
					vcMusic = (VolumeControl)music.getControl("VolumeControl");
					vcMusic.setLevel(volMusic);
					music.start();
				}
				catch(Exception e) {}
			}
		}
	}
	
	// Confirmation music handling
	
	private static boolean confStarted = false;
	
	public static void startConfirmation()
	{
		// Repeat calls while running keep the first start time.
		if (confStarted) return;
		playMusic(-1);
		playMusic(1);
		confZero = System.currentTimeMillis();
		confStarted = true;
	}
	
	public static void checkConfirmation()
	{
		if (!confStarted) return;
		if (System.currentTimeMillis() - confZero >= CONF_DURATION) 
		{
			playMusic(-1);
			confStarted = false;
		}
	}
	
	public static void stopConfirmation()
	{
		// Only clears the flag; the confirmation music keeps playing.
		if (confStarted) confStarted = false;
	}
}
