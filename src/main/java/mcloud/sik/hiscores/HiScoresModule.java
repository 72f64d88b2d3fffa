/*
 * Implements a high-score client whose server address and app name come from JAD attributes, and
 * runs a small state machine over asynchronous network packets and SMS. Each outgoing request sets
 * connectionInProgress and a state before sending. receiveNetworkPacket clears the flag, and
 * parsePacket uses the state to pick the follow-up, such as resuming a deferred request once a
 * game id arrives. Identity (uid, gid, pin, nick) is loaded lazily from the "auth" RMS record and
 * written back whenever it changes. Scores that cannot be sent yet are queued in the "pending" RMS
 * record, and outcomes are reported through SIK.instance.sikUser.notifyNetworkOperation.
 */
package mcloud.sik.hiscores;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import mcloud.sik.common.IHardwareUser;
import mcloud.sik.common.Module;
import mcloud.sik.common.NetProtocol;
import mcloud.sik.common.Params;
import mcloud.sik.common.Resources;
import mcloud.sik.common.SIK;

public class HiScoresModule extends Module implements Runnable, Resources, Params, IHardwareUser {

	//Cached settings
	private String serverLink;
	private String appName = null;
	/**
	 * Set before each async send and cleared by receiveNetworkPacket, which ignores any callback
	 * that arrives while it is false; waitForConnectionToFinish polls it from other calls.
	 */
	private volatile boolean connectionInProgress = false;

	
	private boolean enabled;
	/**
	 * -1 means not yet known; getGid fills gid, uid, pin and nick from RMS while gid is still -1.
	 */
	private int uid = -1;
	private int gid = -1;
	private String pin;
	private String nick;
	private String category = null; 
	/**
	 * One score taken from the pending queue, held until trueSendHS sends it; while non-null,
	 * popPendingData returns true without touching RMS.
	 */
	private HighscoreResult gotPending;
	private String param;
	
	//States
	private static final byte STATE_IDLE = 0;
	private static final byte STATE_SEND_SCORES = 1;
	private static final byte STATE_ASK_GUID = 2;
	private static final byte STATE_WAIT_UID = 3;
	private static final byte STATE_ASK_GUID_IN_REG = 4;
	private static final byte STATE_WAIT_SMS = 5;
	private static final byte STATE_REQUEST_NEAREST = 6;
        private static final byte STATE_REQUEST_PORTION = 7;
	private static final byte STATE_ASK_GUID_IN_REQNEAR = 8;
        private static final byte STATE_ASK_GUID_IN_FB = 9;

	public int uploadStatus = 5;
	public long lastTime;
	public long elapsedTime = 0;
	static final int TIME_OUT_MS = 45000;

        public HttpConnThread httpThread;
        public static boolean connectionOpened;

	public HiScoresModule() {
		String tmp;

		//Caching variables...

		tmp = (String) SIK.getResource(5, true);
		if (tmp != null){
			serverLink = SIK.instance.sikUser.getJadAttribute(tmp);
		}
		if (serverLink != null && serverLink.trim().length() == 0){
			serverLink = null;
		}

		if (serverLink != null){
			if (serverLink.indexOf("http://") == -1){
				serverLink = "http://" + serverLink;
			}
			String host = serverLink.substring(7, serverLink.length());
			if (host.indexOf("/") == -1){
				serverLink += "/";
			} else if (host.indexOf("/") != host.length() - 1){
				if (host.charAt(host.length() - 1) == '/'){
					serverLink = serverLink.substring(0, serverLink.length() - 1);
				}
			}
		}
		tmp = (String) SIK.getResource(8, true);
		if (tmp != null){
			appName = SIK.instance.sikUser.getJadAttribute(tmp);
		}

		if ("".equals(appName)){
			appName = null;
		}

		// Both values must resolve; otherwise sendHS and sendPendingData report an error without
		// contacting the server.
		enabled = (appName != null && serverLink != null);
		state = STATE_IDLE;
	}

	public boolean initActive(Object[] params) {
		return true;
	}

	public void initState(byte state) {
	}
	
	/**
	 * Without a gid, viewId and count are stored and a gid is requested; the GAME_ID_RESPONSE
	 * branch of parsePacket then calls this again with the stored category, viewId and count.
	 */
	public void requestNearest(String cat, int viewId, int count) {
		this.category = cat;
		if (getGid() < 0){
			this.viewId = viewId;
			this.count = count;
			askForGid(STATE_ASK_GUID_IN_REQNEAR);
			return;
		}
		connectionInProgress = true;
		NetProtocol.NetPacket np = new NetProtocol.NetPacket(NetProtocol.NetPacket.PTYPE_USER_POSITION_REQUEST, new Object[]{
			appName, cat, new Integer(viewId), getParam(), new Integer(gid), new Integer(count)
		});
		state = STATE_REQUEST_NEAREST;
		SIK.instance.getHardware().sendAsyncNetworkPacket(serverLink, this, np);
	}

        /**
         * Sends at once, with no gid lookup, and uses the caller's param rather than getParam.
         */
        public void requestPortion(String cat, int viewId, int from, int count, String param) {
		this.category = cat;
		connectionInProgress = true;
		NetProtocol.NetPacket np = new NetProtocol.NetPacket(NetProtocol.NetPacket.PTYPE_REQUEST_SCORES_REQUEST, new Object[]{
			appName, cat, new Integer(viewId), param, new Integer(from), new Integer(count)
		});
		state = STATE_REQUEST_PORTION;
		SIK.instance.getHardware().sendAsyncNetworkPacket(serverLink, this, np);
        }

        /**
         * Uses the same deferral as requestNearest, keeping param in reqParam until the game id
         * arrives.
         */
        public void requestFaceBook(String cat, int viewId, String param) {
		this.category = cat;
		if (getGid() < 0){
			this.viewId = viewId;
			this.reqParam = param;
			askForGid(STATE_ASK_GUID_IN_FB);
			return;
		}
		connectionInProgress = true;
		NetProtocol.NetPacket np = new NetProtocol.NetPacket(NetProtocol.NetPacket.PTYPE_REQUEST_FACEBOOK_REQUEST, new Object[]{
			appName, cat, new Integer(viewId), param, new Integer(gid)
		});
		state = STATE_REQUEST_NEAREST;
		SIK.instance.getHardware().sendAsyncNetworkPacket(serverLink, this, np);
                
        }

        private int viewId;
        private int count;
        private String reqParam;
	
        // Reads a big-endian 32-bit integer byte by byte
        public static int readInt(DataInputStream dis) throws IOException {
            byte[] buffer = new byte[1];
            byte[] bytes = new byte[4];
            for (int i = 0; i < bytes.length; i++) {
                if (dis.read(buffer, 0, 1) < 1)
                    throw new EOFException();
                bytes[i] = buffer[0];
            }
            // Masking with 0xFF keeps each byte unsigned before shifting, e.g. bytes 00 00 01 02
            // give 256 + 2 = 258; a short stream throws EOFException.
            int data = (bytes[0] & 0xFF) << 24;
            data += (bytes[1] & 0xFF) << 16;
            data += (bytes[2] & 0xFF) << 8;
            data += (bytes[3] & 0xFF);
            return data;
        }
        
	public boolean isEnabled()
	{
		return enabled;
		
	}
	
	public void destroy()
	{
	}
	
	public int getOperationResult()
	{
		return uploadStatus;
	}

	public void run() {
        }
	
	/**
	 * Id 1 returns the HTTP thread's result, ids 2 to 4 map to resources 4, 3 and 2 and retry with
	 * the true flag when the false lookup is null, and any other id returns null.
	 */
	public String getString(int id){
		String res = null;
		switch (id){
                        case 1:
                            res = httpThread.result;
                            break;
			case 2:
				res = (String) SIK.getResource(4, false);
				if (res == null) {
					res = (String) SIK.getResource(4, true);
				}
				break;
			case 3:
				res = (String) SIK.getResource(3, false);
				if (res == null) {
					res = (String) SIK.getResource(3, true);
				}
				break;
			case 4:
				res = (String) SIK.getResource(2, false);
				if (res == null) {
					res = (String) SIK.getResource(2, true);
				}
				break;
		}
		return res;
	}

	private String generateHash(int score, int gid, String nick) {
		
		// Plain concatenation of gid, score and nick, e.g. gid 12, score 340, nick "xy" gives
		// "12340xy".
		return "" + gid + "" + score + nick;
	}

	/**
	 * Polls the flag every 200 ms and gives up after 100 completed waits, about 20 seconds, even
	 * if a connection is still open; interrupted waits do not count toward the limit.
	 */
	private synchronized void waitForConnectionToFinish(){
		int t = 100;
		while(connectionInProgress){
			try {
				wait(200);
				t--;
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			if (t <= 0){
				break;
			}
		}
	}
	public void sendHS(int score, String cat) {
		waitForConnectionToFinish();
		if (!isEnabled()){
			notifyError();
			return;
		}
		// With no gid, the score is queued and a gid requested; with a gid but no uid it is queued
		// and code 2 reported; only a known uid sends it straight away.
		if (getGid() == -1){
			askForGid(STATE_ASK_GUID);
			savePendingData(score, cat);
		} else if (uid == -1){
			savePendingData(score, cat);
			SIK.instance.sikUser.notifyNetworkOperation(1, 2, null);
		} else {
			trueSendHS(score, cat);
		}
	}
	
	private void trueSendHS(int score, String cat){
		this.category = cat;
		NetProtocol.NetPacket pack = makeSendHSPacket(score, cat);
		connectionInProgress = true;
		state = STATE_SEND_SCORES;
		SIK.instance.getHardware().sendAsyncNetworkPacket(serverLink, this, pack);
	}
	
	private void askForGid(byte state){
		NetProtocol.NetPacket np = makeAskGuidPacket();
		connectionInProgress = true;
		// The passed state tells parsePacket which request to resume when the game id arrives.
		this.state = state;
		SIK.instance.getHardware().sendAsyncNetworkPacket(serverLink, this, np);
	}
	
	public void sendPendingData(String nick) {
		waitForConnectionToFinish();
		if (!isEnabled()){
			notifyError();
			return;
		}

		// Moves the first queued entry into gotPending; an empty queue is reported as success with
		// nothing sent.
		if (!popPendingData()){
			notifyOk(null);
			return;
		} else {
			if (getGid() == -1){
				askForGid(STATE_ASK_GUID);
			} else {
				// An empty nick keeps the stored one; nick must not be null here.
				if (!nick.equals("")){
					this.nick = nick;
				}
				sendPendingIfExists();
			}
		}
	}

	/**
	 * Sends one queued score per call; parsePacket calls this again after each scores list
	 * response, so the queue drains one reply at a time.
	 */
	private void sendPendingIfExists(){
		if (uid < 0 || !popPendingData()){
			notifyOk(null);
			return;
		}
		trueSendHS(gotPending.getScore(), gotPending.getName());
		gotPending = null;
	}
	
	private void notifyOk(String extra) {
		SIK.instance.sikUser.notifyNetworkOperation(1, 0, extra);
		
	}
	private void notifyError(){
		SIK.instance.sikUser.notifyNetworkOperation(1, 3, null);
		
	}
	//<score>:<category>:<score>:<category>:...
	private boolean popPendingData(){
		if (gotPending != null){
			return true;
		}
		String data = SIK.instance.readDataFromRMS("pending");
		if (data == null || data.length() == 0){
			return false;
		}
		int score = Integer.parseInt(data.substring(0, data.indexOf(":")));
		data = data.substring(data.indexOf(":")+1);
		String cat = data.substring(0, data.indexOf(":"));
		data = data.substring(data.indexOf(":") + 1);
		SIK.instance.writeDataToRMS("pending",data );
		gotPending = new HighscoreResult(0, cat, score);
		return true;
	}

	public void register(String nick) {
		// getGid runs first so that a uid stored in RMS is loaded before the check; an existing
		// uid makes registration fail.
		int gid = getGid();
		if (uid >= 0){
			notifyError();
			return;
		}
		this.nick = nick;
		//Obtain a gid first
		if (gid < 0){
			askForGid(STATE_ASK_GUID_IN_REG);
		} else {
			sendRegisteringSMS();
		}
	}

	private void sendRegisteringSMS() {
		String phonenum = SIK.instance.sikUser.getJadAttribute("SIK-Auth-SMSPhone");
		state = STATE_WAIT_SMS;
		// Sends "gid:pin"; notifySMSOperation then switches to STATE_WAIT_UID and starts pinging.
		SIK.instance.getHardware().sendSMS(phonenum, ""+getGid() + ":" + pin, this);
	}
	
	/**
	 * Leaves state unchanged, so in STATE_WAIT_UID each null response triggers another ping until
	 * a uid response arrives.
	 */
	private void ping(){
		connectionInProgress = true;
		SIK.instance.getHardware().sendAsyncNetworkPacket(serverLink, this, makePingPacket());
	}
	private NetProtocol.NetPacket makePingPacket(){
		NetProtocol.NetPacket pack = new NetProtocol.NetPacket();
		pack.type = NetProtocol.NetPacket.PTYPE_PING_REQUEST;
		pack.data = new Object[]{appName, new Integer(getGid())};
		return pack;
	}
	
	private NetProtocol.NetPacket makeAskGuidPacket(){
		return new NetProtocol.NetPacket(NetProtocol.NetPacket.PTYPE_GAME_ID_REQUEST, new Object[]{appName, SIK.instance.sikUser.getLanguage()});
	}
	
	private void savePendingData(int score, String category) {
		String old = SIK.instance.readDataFromRMS("pending");
		// Each entry ends with a colon, which is the layout popPendingData splits on.
		String data = "" + score + ":"+category +":";
		if (old == null){
			old = "";
		}
		SIK.instance.writeDataToRMS("pending", old + data);
	}
	


	public int getGid(){
		if (gid == -1){
			getAuthFromRMS();
		}
		return gid;
	}

	// Auth record format: <uid>:<gid>:<pin>:<nick>
	private void getAuthFromRMS() {
		try {
			String auth = SIK.instance.readDataFromRMS("auth");
			if (auth == null || auth.indexOf(":") < 0){
				return;
			}
			try {
				String str = auth.substring(0, auth.indexOf(":"));
				if (!str.equals("")){
					uid = Integer.parseInt(str);
				}
				auth = auth.substring(auth.indexOf(":") + 1);

				str = auth.substring(0, auth.indexOf(":"));
				if (!str.equals("")){
					gid = Integer.parseInt(str);
				}
				auth = auth.substring(auth.indexOf(":") + 1);
				
				str = auth.substring(0, auth.indexOf(":"));
				if (!str.equals("")){
					pin = str;
				}
				str = auth.substring(auth.indexOf(":") + 1);
				if (!str.equals("")){
					nick = str;
				}
			} catch (NumberFormatException ex) {ex.printStackTrace();}

		} catch (Throwable e) {
			System.out.println("Caught!");
			e.printStackTrace();
		}
	}

	private void writeAuthToRMS(){
		// An unknown uid is written as "-1", which reads back as -1.
		String auth = "" + uid + ":" + gid + ":" + pin + ":" +nick;
		SIK.instance.writeDataToRMS("auth", auth);
	}
	
	private NetProtocol.NetPacket makeSendHSPacket(int score, String category) {
		int gid = getGid();
		// Without a gid no packet is built and null is returned; the last field is always 10.
		if (gid == -1){
			return null;
		}

		/*
		 *  appName:category:gid:nick:score:hash:param:paramLen
		 */
		return new NetProtocol.NetPacket(NetProtocol.NetPacket.PTYPE_SEND_SCORES_REQUEST, new Object[]{
			appName, category, new Integer(gid), nick, new Integer(score), generateHash(score, gid, nick), getParam(), new Integer(10)
		});
	}

	public void receiveNetworkPacket(int result, NetProtocol.NetPacket packet) {
		if (!connectionInProgress){
			return;
		}
		connectionInProgress = false;
		// Result 1 reports code 1, any other non-200 reports code 3 with the result as text, and
		// both return to idle; only 200 reaches parsePacket.
		if (result == 1){
			SIK.instance.sikUser.notifyNetworkOperation(1, 1, null);
			state = STATE_IDLE;
			return;
		}
		if (result != 200) {
			SIK.instance.sikUser.notifyNetworkOperation(1, 3, result + "");
			state = STATE_IDLE;
			return;
		}
		//success
		parsePacket(packet);
	}

	public void notifySMSOperation(int res) {
		// Only 1 counts as a sent SMS; any other value reports an error and leaves the state
		// unchanged.
		if (res != 1){
			SIK.instance.sikUser.notifyNetworkOperation(1, 3, "Cannot send SMS");
			return;
		}
		state = STATE_WAIT_UID;
		ping();
	}
	
	private void parsePacket(NetProtocol.NetPacket packet){

		switch(packet.type){
			case NetProtocol.NetPacket.PTYPE_NULL_RESPONSE:
				// Keeps polling while waiting for the uid; in every other state a null response is
				// an error.
				if (state == STATE_WAIT_UID){
					ping();
					break;
				}
				state = STATE_IDLE;
				notifyError();
				break;
			case NetProtocol.NetPacket.PTYPE_GAME_ID_RESPONSE:
				gid = ((Integer)packet.data[0]).intValue();
				pin = (String) packet.data[1];
				// The gid and pin are persisted before any deferred request is resumed, so the
				// resumed call sees gid set.
				writeAuthToRMS();
				if (state == STATE_ASK_GUID_IN_REG){
					register(nick);
					break;
				}
                                if (state == STATE_ASK_GUID_IN_REQNEAR) {
                                    requestNearest(category, viewId, count);
                                    break;
                                }
                                if (state == STATE_ASK_GUID_IN_FB) {
                                    requestFaceBook(category, viewId, reqParam);
                                    break;
                                }
				// A plain STATE_ASK_GUID ends with code 2, and the queued score stays in RMS.
				state = STATE_IDLE;
				SIK.instance.sikUser.notifyNetworkOperation(1, 2, null);

				break;
			case NetProtocol.NetPacket.PTYPE_SCORES_LIST_RESPONSE:
				//We were sending Scores
				Object[] data = (Object[])packet.data[0];
				// Layout is position, count, then one triple per entry; e.g. a count of 2 gives a
				// loop limit of 2*3+2 = 8, so i = 2 and i = 5 read data[2..4] and data[5..7].
				int position = ((Integer)data[0]).intValue();
				int num = ((Integer)data[1]).intValue();
				HighscoreResult[] results = new HighscoreResult[num];
				num *= 3;
				num += 2;
				int j = 0;
				for (int i = 2; i < num; i+= 3, j++){
					results[j] = new HighscoreResult(((Integer)data[i]).intValue(), (String) data[i+1], 
						((Integer)data[i+2]).intValue());
				}
				((IHSUser)SIK.instance.sikUser).returnResultTable(category, 2, results, position);
				// State is reset before sendPendingIfExists, which may start another send and set
				// a new state.
				category = null;
				state = STATE_IDLE;
				sendPendingIfExists();
				break;
			case NetProtocol.NetPacket.PTYPE_UID_RESPONSE:
				// A uid is accepted only while waiting for one; otherwise it is reported as an
				// error.
				if (state == STATE_WAIT_UID){
					uid = ((Integer)packet.data[0]).intValue();
					writeAuthToRMS();
					state = STATE_IDLE;
					//notify success.
					notifyOk(null);
					break;
				}
				state = STATE_IDLE;
				notifyError();
				break;
			default:
				break;
		}
	}	public String getParam() {
            // Cached after the first lookup; a missing attribute becomes "", which is cached too,
            // so the attribute is read only once.
            if(param == null) {
                param = SIK.instance.sikUser.getJadAttribute("High-Scores-Param");
            }
            if(param == null)
                param = "";
            return param;
	}
}
