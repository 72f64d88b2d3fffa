/*
 * A MIDlet that hosts the GameStore SDK. startApp registers itself as the SDK parent once, then
 * builds a menu list and a score form. Picks and commands arrive in commandAction, which either
 * starts the More games module or calls hiscores. hiscores packs the request code, name, score,
 * count and start into an Object array for startModule. For every request except the WAP page, a
 * background thread polls getOperationResult every 200 ms until it leaves the in-progress state,
 * then shows the module's text for that result in an alert that returns to the menu. The
 * IGamesStore methods give the SDK the JAD attributes, the language, the display, platform
 * requests and termination.
 */
package gamestore;

import com.cyreria.gamestore.common.GameStore;
import com.cyreria.gamestore.common.IGamesStore;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The host's part of the GameStore SDK: the JAD attributes, the language, the display, platform requests,
 * and a menu that starts the modules (tell-a-friend, in More games, starts the SMS sender).
 */
public class GameStoreExample extends MIDlet implements IGamesStore, CommandListener, Runnable
{
	/**
	 * The order matters: commandAction maps the selected index 0 to 4 onto these entries.
	 */
	private static final String[] ITEMS = { "More games", "Send score", "Nearest scores", "Top 10", "Hiscores page" };

	private List m_menu;
	private Form m_scoreForm;
	private TextField m_name;
	private TextField m_score;
	private final Command m_exit = new Command("Exit", Command.EXIT, 1);
	private final Command m_send = new Command("Send", Command.OK, 1);
	private final Command m_back = new Command("Back", Command.BACK, 1);

	protected void startApp()
	{
		// startApp runs again after a resume from pause, so the screens are built and the parent
		// is set only on the first start, and a resume keeps whatever screen was current.
		if (m_menu == null)
		{
			// Set before any module in this class is queried or started.
			GameStore.instance.setParent(this);
			m_menu = new List("GameStore example", List.IMPLICIT, ITEMS, null);
			m_menu.addCommand(m_exit);
			m_menu.setCommandListener(this);
			m_name = new TextField("Name", "Player", 12, TextField.ANY);
			m_score = new TextField("Score", "1000", 9, TextField.NUMERIC);
			m_scoreForm = new Form("Send score");
			m_scoreForm.append(m_name);
			m_scoreForm.append(m_score);
			m_scoreForm.addCommand(m_send);
			m_scoreForm.addCommand(m_back);
			m_scoreForm.setCommandListener(this);
			getDisplay().setCurrent(m_menu);
		}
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
		}
		else if (c == m_back)
		{
			getDisplay().setCurrent(m_menu);
		}
		else if (c == m_send)
		{
			// Send uses the same count 5 and start 1 as the nearest-scores request, with only the
			// request code changed.
			hiscores(HISCORES_SEND_SCORES, 5, 1);
		}
		else if (c == List.SELECT_COMMAND)
		{
			switch (m_menu.getSelectedIndex())
			{
			case 0:
				// Short-circuit: startModule is tried only when the module is enabled, and both a
				// disabled module and a false return end in the same alert.
				if (!GameStore.instance.isModuleEnabled(MOREGAMES_MODULE) || !GameStore.instance.startModule(MOREGAMES_MODULE, null))
					show("More games", "More games is off.");
				break;
			case 1:
				getDisplay().setCurrent(m_scoreForm);
				break;
			case 2:
				hiscores(HISCORES_REQUEST_NEAREST, 5, 1);
				break;
			case 3:
				hiscores(HISCORES_REQUEST_PORTION, 10, 1);
				break;
			case 4:
				hiscores(HISCORES_GOTO_WAP, 0, 0);
				break;
			}
		}
	}

	// starts a HiScores request with the player's name and score; run() waits for its result
	private void hiscores(int request, int count, int from)
	{
		if (!GameStore.instance.isModuleEnabled(HISCORES_MODULE))
		{
			show("Hiscores", "Hiscores are off.");
			return;
		}
		// An empty field counts as score 0. The 9-character NUMERIC field keeps the text within
		// int range (at most 999999999), so "1000" parses to 1000.
		int score = m_score.getString().length() > 0 ? Integer.parseInt(m_score.getString()) : 0;
		// The module reads its arguments by position: request, name, score, count, first entry.
		// The ints are boxed because the array holds objects.
		GameStore.instance.startModule(HISCORES_MODULE, new Object[] { new Integer(request), m_name.getString(),
				new Integer(score), new Integer(count), new Integer(from) });
		// The WAP request is not polled, so only the other requests start the waiting thread.
		if (request != HISCORES_GOTO_WAP) new Thread(this).start();
	}

	public void run()
	{
		int result;
		// Polling runs on a background thread so the UI thread stays free. Any result other than
		// in-progress ends the loop, error codes included.
		while ((result = GameStore.instance.getOperationResult(HISCORES_MODULE)) == HISCORES_UPLOAD_IN_PROGRESS)
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
			}
		}
		// The module turns the final result code into the text shown.
		show("Hiscores", GameStore.instance.getString(HISCORES_MODULE, result));
	}

	private void show(String title, String text)
	{
		Alert a = new Alert(title, text, null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		// The alert stays until the player dismisses it, then the display goes to the menu
		// whatever screen came before.
		getDisplay().setCurrent(a, m_menu);
	}

	/*
	 * IGamesStore
	 */

	public String getJadAttribute(String atr)
	{
		// A null attribute name returns null instead of being passed to getAppProperty.
		return atr == null ? null : getAppProperty(atr);
	}

	public void connectBuyURI(String uri)
	{
		try
		{
			// A URI the platform cannot handle throws a checked exception. It is rethrown
			// unchecked because this method declares none.
			platformRequest(uri);
		}
		catch (ConnectionNotFoundException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	// the example ships English resources only
	public String getLanguage()
	{
		return "en";
	}

	public void terminateApp()
	{
		// Calls destroyApp before notifyDestroyed so shutdown goes through the MIDlet's own
		// cleanup hook first.
		destroyApp(true);
		notifyDestroyed();
	}

	public Display getDisplay()
	{
		return Display.getDisplay(this);
	}

	public void drawMessage(Graphics g, String msg, boolean isMessageBox, boolean logEvent)
	{
		g.setColor(0);
		// Draws in black, horizontally centred with its baseline at (120, 160).
		g.drawString(msg, 120, 160, Graphics.HCENTER | Graphics.BASELINE);
	}
}
