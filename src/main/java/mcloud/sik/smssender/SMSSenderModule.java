package mcloud.sik.smssender;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import mcloud.sik.common.Module;
import mcloud.sik.common.Params;
import mcloud.sik.common.Resources;
import mcloud.sik.common.SIK;

/**
 * Modul care trimite un SMS intr-un fir de executie separat
 */

public class SMSSenderModule extends Module implements Resources, Params, Runnable {
    public final static int SMS_SENDING_TIMEOUT = 10 * 1 * 1000; // in milisec, adica 10 sec

    private String smsNumber = ""; // numarul la care sa trimitem SMS-ul
    private String smsMessage = ""; // textul SMS-ului

    private int callingModule; // identificatorul modulului care cere trimiterea SMS-ului

    private String message; // mesajul de eroare
    private int status; // starea operatiei

    //--------------------------------------------------------
    private final byte PARAM_CALL_MODULE = 0;           // index parametru CALLING_MODULE
    private final byte PARAM_SMS_NUMBER = 1;            // index parametru SMS_NUMBER
    private final byte PARAM_SMS_MESSAGE = 2;            // index parametru SMS_MESSAGE

    private byte STATE_SENDING = 0; // starea de trimitere SMS-ului

    private boolean callbackOldStyle; // true - callback pe modul, false - notificare pe hardware

    //--------------------------------------------------------

    public SMSSenderModule() {
        // By default the result goes to the calling module's callback.
        callbackOldStyle = true;
    }

    /**
     * Initializeaza modulul pentru functionare activa
     * @param params parametrii de pornire.
     * @return intotdeauna true
     */
    public boolean initActive(Object[] params) {
        // Parameters are applied only when exactly three are given; otherwise the previous number,
        // text and calling module stay. Index 0 must be an Integer and 1 and 2 Strings, or the
        // casts throw.
        if (params != null && params.length == 3) {
            callingModule = ((Integer) params[PARAM_CALL_MODULE]).intValue();
            smsNumber = (String) params[PARAM_SMS_NUMBER];
            smsMessage = (String) params[PARAM_SMS_MESSAGE];
        }

        setState(STATE_SENDING);

        return true;
    }

    /**
     * Trimite SMS-ul configurat
     */
    public void run() {
        sendSMS(smsNumber, smsMessage);
    }

    /**
     * Porneste un nou fir de executie al starii curente
     */
    public void initState(byte newState) {
        if (newState == STATE_SENDING) {
            (new Thread(this)).start();
            return;
        }
    }

    /**
     * Operatie de distrugere a modulului
     */
    public void destroy() {
    }

    /**
     * Deschide conexiunea SMS
     * @param url adresa conexiunii (sms://numar)
     * @return conexiunea SMS
     * @throws Exception
     */
    private MessageConnection openConn(String url) throws Exception {

        try {

            return (MessageConnection) Connector.open(url);

        } catch (Exception ex) {

            throw ex;

        }
    }

    /**
     * Trimite parti ale sms-ului
     * @param smsconn
     * @param smsbody
     * @throws Exception
     */
    public void sentPartOfSMS(MessageConnection smsconn, String smsbody) throws Exception {
        TextMessage tmpmsg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
        tmpmsg.setPayloadText(smsbody);
        int segments = smsconn.numberOfSegments(tmpmsg);
        // Zero segments means the text cannot be sent. After a 2 second pause the exception makes
        // sendSMS report status 2.
        if (segments == 0) {
            try{
                Thread.sleep(2000);
            }catch(InterruptedException ie){}
            throw new Exception("numberOfSegments = 0");
        }
        smsconn.send(tmpmsg);
    }

    /**
     * Trimite SMS
     * @param number numarul destinatarului
     * @param messtxt mesajul
     */
    public void sendSMS(String number, String messtxt) {

        String url = "sms://" + number;
        MessageConnection smsconn = null;

        try {
            // deschide conexiune pentru SMS
            smsconn = openConn(url);
            // trimite SMS-ul
            sentPartOfSMS(smsconn, messtxt);

            // Status codes are 1 for sent and 2 for failed. Before any send finishes, the field
            // keeps its default of 0.
            status = 1; // trimis cu succes
            message = null;
            // The result goes to exactly one receiver: the calling module, or the hardware when
            // the old style is turned off.
            if(callbackOldStyle){
                SIK.instance.getModule(callingModule).smsSenderCallback(status);
            }else{
                SIK.instance.getHardware().notifySMSState(status);
            }

        } catch (Exception ex) {

            // On failure, message holds the exception text for getOperationDetails(). On success
            // it is null.
            status = 2; // trimitere esuata
            message = ex.toString();
            if(callbackOldStyle){
                SIK.instance.getModule(callingModule).smsSenderCallback(status);
            }else{
                SIK.instance.getHardware().notifySMSState(status);
            }

        } finally {

            // Close errors are ignored, so they never change the status already reported.
            try {
                // inchide conexiunea
                if (smsconn != null) {
                    smsconn.close();
                }
            } catch (Exception _ex) {
                // nu face nimic
            }
        }
    }

    /**
     * Determina daca modulul a fost activat
     * @return true - modulul este activat, false - altfel
     */
    public boolean isEnabled(){
        return true;
    }

    /**
     * Obtine codul de terminare a operatiei de trimitere
     * @return status
     */
    public int getOperationResult() {

        return status;
    }

    /**
     * Obtine textul explicativ al operatiei de trimitere
     * @return un mesaj
     */
    public String getOperationDetails() {

        return message;
    }

    /**
     * Setează modulul care face solicitarea de trimitere SMS
     * @param callingModule
     */
    public void setCallingModule(int callingModule) {
        this.callingModule = callingModule;
    }

    /**
     * Metodele de callback: true - se apeleaza callback-ul modulului, false - se notifica hardware-ul
     * @param callbackOldStyle
     */
    public void setCallbackOldStyle(boolean callbackOldStyle) {
        this.callbackOldStyle = callbackOldStyle;
    }
}
