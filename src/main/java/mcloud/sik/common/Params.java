package mcloud.sik.common;

/**
 * Constants shared by the SIK, its modules and the host.
 * The callers still use the plain literals; these names document them.
 */
public interface Params {

    // Module ids (SIK.getModule)
    int HISCORES_MODULE = 1;
    int SMSSENDER_MODULE = 2;

    // Results given to ISIKUser.notifyNetworkOperation(HISCORES_MODULE, result, extra)
    int NET_OK = 0;
    int NET_ERROR_CONNECTION = 1;
    int NET_NEED_REGISTRATION = 2;
    int NET_ERROR = 3;

    // Result given to IHardwareUser.receiveNetworkPacket when the request threw
    int NET_RESULT_EXCEPTION = 1;

    // SMS sending statuses (SMSSenderModule)
    int SMS_SEND_OK = 1;
    int SMS_SEND_ERROR = 2;

    // Main loop period and key repeat delay of the SIK, ms
    int PARAM_SLEEP_TIMEOUT = 100;
    int PARAM_KEY_REPEATED_TIMEOUT = 200;
}
