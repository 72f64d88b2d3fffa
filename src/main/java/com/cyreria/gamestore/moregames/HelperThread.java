package com.cyreria.gamestore.moregames;

import com.cyreria.gamestore.common.GameStore;
import com.cyreria.gamestore.common.Params;
import com.cyreria.gamestore.common.Resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * This thread will download data from server
 * type of dowload: game list
 * details of game
 * screenshot of game
 * local images
 */

public class HelperThread extends Thread implements Params {
	 
	public static final byte REQUEST_ALL_DATA				= 0;
	public static final byte REQUEST_GAME_DATA				= 1;
	public static final byte REQUEST_SCREENSHOT		= 2;	
	public static final byte INIT_MODULE					= 4;
	
	public static final byte RESULT_OK					= 0;
	public static final byte RESULT_INCORRECT_SETTINGS	= 1;
	
	//aborted because not enough memory
	public static final byte RESULT_LOW_MEMORY			= 2;
	
	private MoreGamesModule gsModuleMoreGames;
	
	private String serverLink;
	
	private String catalogueVersion;
	
	private String contentSize;
	
	/**
	 * Abort current operation
	 * set this value to true from another thread. Current operations 
	 * which perform reading from stream, will end by throwing exception 
	 * but this value will reset to false.
	 */
	public boolean currentOperationAborted = false;

	public void setServerLink(String serverLink) {
		this.serverLink = serverLink;		
		if (this.serverLink != null) {
			if (this.serverLink.indexOf("http://") == -1) this.serverLink = "http://" + this.serverLink;
			String str = this.serverLink.substring(7, this.serverLink.length());
			if (str.indexOf("/") == -1) this.serverLink = this.serverLink + "/"; 
			else {
				if (str.indexOf("/") != str.length() - 1 && str.charAt(str.length() - 1) == '/') this.serverLink = this.serverLink.substring(0, this.serverLink.length() - 1);
			}
		}
	}

	public void setCatalogueVersion(String catalogueVersion) {
		this.catalogueVersion = catalogueVersion;
	}

	public void setContentSize(String contentSize) {
		this.contentSize = contentSize;
	}

	public HelperThread(MoreGamesModule gsModuleMore) {
		this.gsModuleMoreGames = gsModuleMore;
	}
	
	public HelperThread(MoreGamesModule gsModuleMore, String serverLink, String catalogueVersion, String contentSize) {
		this.gsModuleMoreGames = gsModuleMore;
		this.serverLink = serverLink;
		// Unlike setServerLink, this only makes sure the link ends with a slash.
		if (this.serverLink.charAt(this.serverLink.length() - 1) != '/') this.serverLink = this.serverLink + "/";
		
		this.catalogueVersion = catalogueVersion;
		this.contentSize = contentSize;
	}

	private final Object lock = new Object();

	//holds requests for server
	public Vector tasksQueue = new Vector();
	
	//current operation
	public static byte currentOperation = -1;
	
	public Object[] gameDownloading = null;
	
	public String link = null;
	
	//same as request timeout
	public static final int HTTP_TIMEOUT = 40000;
	
	public static final int SMS_SENDING_TIMEOUT = 10000;
	  
	/**
	 * REQUEST_ALL_DATA jumps to the head of the queue; other tasks run in arrival order. notify
	 * wakes run() if it is waiting for work.
	 */
	public void addNewTask(byte newOperation, Object data){
		synchronized(lock){
			Object[] task = new Object[2];
			task[0] = new Byte(newOperation);
			task[1] = data;
			if (newOperation == REQUEST_ALL_DATA) tasksQueue.insertElementAt(task, 0);
			else tasksQueue.addElement(task);
				
			lock.notify();
		}
	}
	
	/**
	 * A null queue tells run() to return once it wakes.
	 */
	public void abortAllTasks(){
		synchronized(lock){
			tasksQueue = null;
			lock.notify();
		}
	}
	
	public boolean isRunning = true;
	
	/**
	 * timer in milisecond describes how long operation can wait server to respond.
	 * after this time operation fails with time out
	 */
	public int timer;
	
	public int bytesLoaded, bytesNeedToDownload;
	public void run() {
		
		while(isRunning){
			bytesLoaded = 0;
			HttpConnection conn = null;
			
			DataInputStream dis = null;
			DataOutputStream dos = null;
			try{
				Object[] task;
				// Sleeps until a task arrives or the queue is closed.
				synchronized(lock){
					while ((tasksQueue != null) && (tasksQueue.size() == 0)) lock.wait();									 
				}
				
				synchronized(lock){
					if (tasksQueue == null) return; //queue is closed
					//removing data from vector
					task = (Object[])tasksQueue.elementAt(0);
					tasksQueue.removeElementAt(0);
					byte operation = ((Byte)task[0]).byteValue();
					if (operation == REQUEST_GAME_DATA || operation == REQUEST_SCREENSHOT) {
						gameDownloading = (Object[])task[1];
						// Game and screenshot requests need the game record; without it the
						// request ends as RESULT_INCORRECT_SETTINGS.
						if (gameDownloading == null) 
							throw new Exception();
					}
					
					gsModuleMoreGames.helperTaskStarted(operation, gameDownloading);
					
					timer = HTTP_TIMEOUT;
					currentOperation = operation;
				}

				// No network for this one; continue still runs the finally block, which resets
				// currentOperation.
				if (currentOperation == INIT_MODULE) {
					//downloads local images
					gsModuleMoreGames.loadResources();			
					continue;
				}
 				
				conn = (HttpConnection)Connector.open(serverLink, Connector.READ_WRITE);
				// A negative timer here fails the request before anything is sent.
				if (timer < 0)	throw new Exception();
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				// Request body is the operation byte and the catalogue version, then per
				// operation: all data adds lang and content size; game data adds code, lang and
				// content size; screenshot adds code and content size. The order must match what
				// the server reads.
				dos = conn.openDataOutputStream();

				//SEND PART
				//write to request data
				//command
				dos.writeByte(currentOperation);
			
				//send catalogue version
				dos.writeUTF(catalogueVersion);
				
				//command to download
				if (currentOperation == REQUEST_ALL_DATA) {
					//lang
					dos.writeUTF(GameStore.lang);
					
					dos.writeUTF(contentSize);
				} else if (currentOperation == REQUEST_GAME_DATA){
					dos.writeUTF((String)gameDownloading[MoreGamesModule.INDEX_CODE]);
					dos.writeUTF(GameStore.lang);
					dos.writeUTF(contentSize);
				} else if (currentOperation == REQUEST_SCREENSHOT) {
					dos.writeUTF((String)gameDownloading[MoreGamesModule.INDEX_CODE]);		
					dos.writeUTF(contentSize);
				}
												
				// Any status other than 200 ends in the catch as RESULT_INCORRECT_SETTINGS.
				int rc = conn.getResponseCode();

				if (rc == HttpConnection.HTTP_OK) {
					dis = conn.openDataInputStream();
					
					// The first four bytes give the payload size, checked against free heap before
					// anything is parsed.
					bytesNeedToDownload = readInt(dis);
					
					/**
					 * if needed memory is larger than current heap size, 
					 * try to free it
					 */
					long heapFreeSize = Runtime.getRuntime().freeMemory();
					// Old images are freed once, then free memory is measured again.
					if (heapFreeSize <= bytesNeedToDownload) {
						gsModuleMoreGames.freeOldImages();
						heapFreeSize = Runtime.getRuntime().freeMemory();
					}
					
					/**
					 * if needed memory is larger than current heap size, 
					 * operation will be aborted
					 */
					if (heapFreeSize <= bytesNeedToDownload) {
						
						// The screenshot slot gets the broken image so it is not requested as if
						// still pending.
						if (currentOperation == REQUEST_SCREENSHOT) gameDownloading[MoreGamesModule.INDEX_SCREENSHOT] = gsModuleMoreGames.imgBroken;
						
						/**
						 * if the module is waiting for the result of the current operation,
						 * inform with helper message result that helper failed
						 */
						if ((currentOperation == REQUEST_ALL_DATA && gsModuleMoreGames.state == MoreGamesModule.STATE_REQUEST_ALL_DATA) 
								|| ((currentOperation == REQUEST_GAME_DATA) && (gsModuleMoreGames.state == MoreGamesModule.STATE_REQUEST_GAME_DATA)) 
								|| ((currentOperation == REQUEST_SCREENSHOT) && (gsModuleMoreGames.state == MoreGamesModule.STATE_GAME_SCREEN))) {
							// Low memory is reported only if the module is still waiting on this
							// operation. The "aborted" message stops the catch from overwriting
							// the result.
							gsModuleMoreGames.lastHelperOperation = currentOperation;
							gsModuleMoreGames.lastHelperResult = RESULT_LOW_MEMORY;
						}
						
						throw new Exception("aborted");
					}
					
					if (currentOperation == REQUEST_ALL_DATA) {
						// The server sends four objects in this order: categories, games, nav and
						// category content. The abort flag is checked after each one.
						Object[] categoriesArr = (Object[])readObjectFromServer(dis);
						
						if (currentOperationAborted) throw new Exception("aborted");
						
						Object[] gamesArr = (Object[])readObjectFromServer(dis);
						
						if (currentOperationAborted) throw new Exception("aborted");						
				
						String nav = (String)readObjectFromServer(dis);
						
						if (currentOperationAborted) throw new Exception("aborted");						
						
						Object[] categoriesContent = (Object[])readObjectFromServer(dis);
						
						if (currentOperationAborted) throw new Exception("aborted");
						
						gsModuleMoreGames.mergeData(gamesArr, categoriesArr, nav, categoriesContent);					
					} else if (currentOperation == REQUEST_GAME_DATA) {
						//update details of game
						Object response;
						//object
						response = readObjectFromServer(dis);
						
						if (currentOperationAborted) throw new Exception("aborted");						
						
						// An empty string means the server has no details; clearing both fields
						// leaves the game without description or screenshot.
						if ("".equals(response)) {
							//empty response, no details for this game
							gameDownloading[MoreGamesModule.INDEX_DESCRIPTION] = null;
							gameDownloading[MoreGamesModule.INDEX_SCREENSHOT] = null;
						}
						else {
							Object[] newGame = (Object[])response;
							if (gsModuleMoreGames.games.containsKey(newGame[MoreGamesModule.INDEX_CODE])) {
								Object[] oldGame = (Object[])gsModuleMoreGames.games.get(newGame[MoreGamesModule.INDEX_CODE]);
								//keep old values where the server sent none
								if (newGame[MoreGamesModule.INDEX_LINK] == null || newGame[MoreGamesModule.INDEX_LINK].equals("")) newGame[MoreGamesModule.INDEX_LINK] = oldGame[MoreGamesModule.INDEX_LINK];
								if (newGame[MoreGamesModule.INDEX_ICON] == null || newGame[MoreGamesModule.INDEX_ICON].equals("")) newGame[MoreGamesModule.INDEX_ICON] = oldGame[MoreGamesModule.INDEX_ICON];
								
								if ("".equals(newGame[MoreGamesModule.INDEX_DESCRIPTION])) newGame[MoreGamesModule.INDEX_DESCRIPTION] = null;
								// "not" is the server's marker for "no screenshot".
								if ("".equals(newGame[MoreGamesModule.INDEX_SCREENSHOT]) || "not".equals(newGame[MoreGamesModule.INDEX_SCREENSHOT])) newGame[MoreGamesModule.INDEX_SCREENSHOT] = null;
							}
							
							gsModuleMoreGames.games.put(newGame[MoreGamesModule.INDEX_CODE], newGame);
						}							
					} else {
						//update screenshot for game
						Object screenshot;
						//object
						screenshot = readObjectFromServer(dis);						

						if ("not".equals(screenshot)) gameDownloading[MoreGamesModule.INDEX_SCREENSHOT] = null;
						else gameDownloading[MoreGamesModule.INDEX_SCREENSHOT] = screenshot;
					} 
					//request success
					gsModuleMoreGames.lastHelperOperation = currentOperation;
					gsModuleMoreGames.lastHelperResult = RESULT_OK;
				} else {
					//server did not answer with HTTP OK
					throw new Exception();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// An "aborted" message keeps whatever result was already set, or sets none.
				if (!"aborted".equals(e.getMessage())) {
					//request failed
					gsModuleMoreGames.lastHelperOperation = currentOperation;
					gsModuleMoreGames.lastHelperResult = RESULT_INCORRECT_SETTINGS;
				}
			} finally {
				// currentOperation is static, so this reset is seen by every instance; clearing
				// the abort flag keeps it from leaking into the next task.
				currentOperation = -1;
				currentOperationAborted = false;
				try {
					if (dos != null) 	dos.close();
					if (dis != null) 	dis.close();
					if (conn != null) 	conn.close();
				} catch (IOException ioe) {}
			}			
		} //end - while True			
	}

	/**
	 * Reads one typed object from the stream.
	 * type 0 = UTF string, 1 = image, 2 = raw bytes, 3 = object array;
	 * for types 1 and 2 the next 4 bytes are the length
	 */
	public Object readObjectFromServer(DataInputStream dis) throws IOException {		
		byte[] buffer = new byte[1];
		try {
			dis.read(buffer, 0, buffer.length);
			byte code = buffer[0];
			if (code == Resources.TYPE_STRING) {
				//NOTE: skips 2 bytes before the UTF string
				dis.readUnsignedShort();
				return dis.readUTF();
			}
			
			int length = readInt(dis);	
			
			// Counts the type byte and the four length bytes.
			bytesLoaded += 4 + 1;
			
			if ((code == Resources.TYPE_IMAGE) || (code == Resources.TYPE_STRING) || (code == Resources.TYPE_RAW)) {
				//byte array
				//read array from server
				byte[] bFromServer = new byte[length];
				for (int i = 0; i < bFromServer.length; i++) {
					dis.read(buffer, 0, 1);
					bFromServer[i] = buffer[0];
					bytesLoaded++;
				}
				
				if (code == Resources.TYPE_STRING) {
					return new String(bFromServer, 0, length, Resources.STRING_ENCODING);
				} 
				if (code == Resources.TYPE_IMAGE) {
					Image image = null;
					// Arrays of two bytes or fewer, and data that fails to decode, give a null
					// image.
					if (bFromServer.length > 2) {
						try {
							image = Image.createImage(bFromServer, 0, length);
						} catch (Throwable e) {
						}
					}
					return image;
				} 
				if (code == Resources.TYPE_RAW) {
					return bFromServer;
				} 
				return null;
			}	
			
			// Unknown types return null after their length has been consumed.
			if (code != Resources.TYPE_ARRAY) return null;
				
			//object array			
			int arraySize = readInt(dis);
			
			bytesLoaded += 4;
			
			// Elements are read recursively, so arrays may nest.
			Object[] array = new Object[arraySize];
			for (int i = 0; i < arraySize; i ++) {
				array[i] = readObjectFromServer(dis);
			}
			return array;	
		} catch (Error e) {
			throw new IOException(e.toString());
		}
	}
	
	/**
	 * Big-endian: bytes 00 00 01 2C give 300.
	 */
	public int readInt(DataInputStream dis) throws IOException {
		byte[] buffer = new byte[1];
		byte[] data = new byte[4];
		for (int j = 0; j < 4; j++) {
			dis.read(buffer, 0, 1);
			data[j] = buffer[0];
		}
	    int value = (data[0]&0xFF)<<24;
	    value += (data[1]&0xFF)<<16;
	    value += (data[2]&0xFF)<<8;
	    value += (data[3]&0xFF);
	    
	    return value;
	}
}
