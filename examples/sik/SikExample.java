/*
 * A MIDlet that hosts the SIK and drives its hiscores module from a list. startApp registers this
 * object as the SIK user and gives the SIK a Hardware instance once, then shows the list. Each
 * pick runs act on a new thread, which fetches module 1 and calls the matching request. The module
 * reports back through notifyNetworkOperation and returnResultTable, and both append lines through
 * log. The list holds the fixed actions first and a rolling log after them.
 */
package sik;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import mcloud.sik.common.Hardware;
import mcloud.sik.common.NetProtocol.NetPacket;
import mcloud.sik.common.SIK;
import mcloud.sik.hiscores.HighscoreResult;
import mcloud.sik.hiscores.HiScoresModule;
import mcloud.sik.hiscores.IHSUser;

/**
 * The host's part of the SIK: the JAD attributes, the display, and a list that drives the hiscores
 * module (id 1). Below the actions, the list shows each status and table the module returns.
 */
public class SikExample extends MIDlet implements IHSUser, CommandListener
{
	/**
	 * commandAction and act use the index into this array as the action number, so the switch
	 * cases in act must follow this order.
	 */
	private static final String[] ACTIONS = { "Register", "Send score", "Send pending", "Nearest", "Portion", "Facebook" };
	/**
	 * Indexed by the result code in notifyNetworkOperation; code 1 takes its text from the SIK
	 * instead.
	 */
	private static final String[] RESULTS = { "ok", "connection error", "needs registration", "error" };
	private static final String NICK = "Player";
	private static final String CATEGORY = "main";
	/**
	 * At most this many log rows stay below the actions.
	 */
	private static final int LOG_LINES = 9;

	private List m_list;
	private final Random m_random = new Random();
	private final Command m_exit = new Command("Exit", Command.EXIT, 1);

	protected void startApp()
	{
		if (m_list == null)
		{
			SIK.instance.setSikUser(this);
			SIK.instance.setHardware(new Hardware());
			m_list = new List("SIK example", List.IMPLICIT, ACTIONS, null);
			m_list.addCommand(m_exit);
			m_list.setCommandListener(this);
		}
		// Unlike the setup above, the list is made current on every start, so a resume returns to
		// it.
		getDisplay().setCurrent(m_list);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == m_exit)
		{
			terminateApp();
			return;
		}
		// Log rows share the list with the actions. Picking a log row gives an index of at least
		// ACTIONS.length and does nothing.
		final int i = m_list.getSelectedIndex();
		if (i < ACTIONS.length)
		{
			// sendHS and sendPendingData wait for a running request: not on the UI thread
			new Thread()
			{
				public void run()
				{
					// i is final so the anonymous thread can read it.
					act(i);
				}
			}.start();
		}
	}

	private void act(int i)
	{
		// Module id 1 is cast to the hiscores module, so a different module at that id would throw
		// here.
		HiScoresModule hs = (HiScoresModule)SIK.instance.getModule(1);
		log("> " + ACTIONS[i]);
		switch (i)
		{
		case 0: hs.register(NICK); break;
		case 1:
			// Random score from 100 to 5000 in steps of 100: nextInt(50) gives 0 to 49, so 7 gives
			// 800.
			int score = 100 * (1 + m_random.nextInt(50));
			log("score " + score);
			hs.sendHS(score, CATEGORY);
			break;
		case 2: hs.sendPendingData(NICK); break;
		case 3: hs.requestNearest(CATEGORY, NetPacket.VIEW_NEIGHBOURS, 5); break;
		// Asks for 5 rows from offset 0, passing back the module's own parameter.
		case 4: hs.requestPortion(CATEGORY, NetPacket.VIEW_SCORES_DESC, 0, 5, hs.getParam()); break;
		case 5: hs.requestFaceBook(CATEGORY, NetPacket.VIEW_FB_DESC, NICK); break;
		}
	}

	/**
	 * Synchronized because worker threads and module callbacks may log at the same time. After
	 * each append, row ACTIONS.length (the oldest log line) is removed until the list fits. With 6
	 * actions and 9 lines, the tenth log line removes the first.
	 */
	private synchronized void log(String line)
	{
		System.out.println(line);
		m_list.append(line, null);
		while (m_list.size() > ACTIONS.length + LOG_LINES)
			m_list.delete(ACTIONS.length);
	}

	public void notifyNetworkOperation(int moduleId, int result, String extra)
	{
		// Result 1 shows string 2 of module 1; other codes use RESULTS. extra is appended only
		// when it is given.
		String text = result == 1 ? SIK.instance.getString(1, 2) : RESULTS[result];
		log("status " + result + ": " + text + (extra != null ? " " + extra : ""));
	}

	public void returnResultTable(String category, int view, HighscoreResult[] results, int position)
	{
		// position is the player's own place in the table.
		log("table " + category + ", you: " + position);
		for (int i = 0; i < results.length; i++)
			log(results[i].getPosition() + ". " + results[i].getName() + " " + results[i].getScore());
	}

	public Display getDisplay()
	{
		return Display.getDisplay(this);
	}

	public String getJadAttribute(String name)
	{
		return getAppProperty(name);
	}

	public String getLanguage()
	{
		return "en";
	}

	public void connectBuyURI(String uri)
	{
		try
		{
			platformRequest(uri);
		}
		catch (ConnectionNotFoundException e)
		{
		}
	}

	public void terminateApp()
	{
		notifyDestroyed();
	}
}
