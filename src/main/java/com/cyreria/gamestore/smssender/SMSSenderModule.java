package com.cyreria.gamestore.smssender;

import com.cyreria.gamestore.common.GameStore;
import com.cyreria.gamestore.common.IGamesStore;
import com.cyreria.gamestore.common.Module;
import com.cyreria.gamestore.common.Params;
import com.cyreria.gamestore.common.Resources;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SMSSenderModule extends Module implements Resources, Params, Runnable {
	public static final int SMS_SENDING_TIMEOUT = 10000;
	
	private String smsNumber 	= "";
	private String smsMessage	= "";
	
	//GameStore module which have inited this module
	private int callingModule;

	private String message;
	
	//OPERATION_STATUS
	private int status;
	
	private final byte 
		PARAM_CALL_MODULE		= 0,
		PARAM_SMS_NUMBER		= 1,
		PARAM_SMS_MESSAGE		= 2; 

	//STATE
	private byte STATE_SENDING	= 0;
	
	public boolean initActive(Object[] params) {
		// Any other array, including null, keeps the previous number and text (empty strings at
		// first), yet the module still moves to the sending state.
		if (params != null && params.length == 3) {			
			callingModule = ((Integer)params[PARAM_CALL_MODULE]).intValue();
			
			smsNumber = (String) params[PARAM_SMS_NUMBER];
			
			smsMessage = (String) params[PARAM_SMS_MESSAGE];
		}
		
		this.setState(STATE_SENDING);		
		return true;
	}
	
	public void run() {
		sendSMS(smsNumber, smsMessage);
	}
	
	public void initState(byte state) {
		if (state == STATE_SENDING) {
			new Thread(this).start();
		}
	}
	
	public void destroy(){
	}
	
	public MessageConnection openConn(String SMSC) throws Exception {
		MessageConnection messageConnection = null;
		try {
			try {
				messageConnection = (MessageConnection) Connector.open(SMSC);

			} catch (Exception e) {
				throw e;
			}
		} catch (Throwable t) {
			throw t;
		}
		return messageConnection;
	}

	public void sentPartOfSMS(MessageConnection messageConnection, String message)throws Exception {
		TextMessage textMessage = (TextMessage) messageConnection
				.newMessage(MessageConnection.TEXT_MESSAGE);
		textMessage.setPayloadText(message);
		int numberOfSegments = messageConnection.numberOfSegments(textMessage);
		// Zero segments means the payload cannot be sent; after a two-second pause the exception
		// makes sendSMS report SMS_SEND_EXCEPTION.
		if (numberOfSegments == 0) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			throw new Exception("numberOfSegments = 0");
		} else {
			messageConnection.send(textMessage);
		}
	}

	public void sendSMS(String SMSC, String message) {
		String s = "sms://" + SMSC;
		MessageConnection messageConnection = null;
		
		try {
			messageConnection = openConn(s);
			sentPartOfSMS(messageConnection, message); // send message
			
			status = IGamesStore.SMS_SEND_OK;
			// The callback runs on the sending thread, not on the thread that called initState.
			GameStore.instance.getModule(callingModule).smsSenderCallback(status);
		} catch (Exception e) {
			status = IGamesStore.SMS_SEND_EXCEPTION;
			GameStore.instance.getModule(callingModule).smsSenderCallback(status);
		} finally {
			try {
				if (messageConnection!=null) messageConnection.close();
			} catch (Exception ex) {}
		}
	}

	public boolean isEnabled() {
		return true;
	}

	public int getOperationResult() {
		return status;
	}

	public String getOperationDetails() {
		return message;
	}
}
