// Stand-in for the Tencent IM SDK class TIMManager, written for this project; it does only what the app needs here.
package com.tencent;

public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();

    private TIMUserStatusListener userStatusListener;

    private TIMManager() {
    }

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    public void setLogLevel(TIMLogLevel level) {
    }

    public void disableBeaconReport() {
    }

    public synchronized void setUserStatusListener(TIMUserStatusListener listener) {
        userStatusListener = listener;
    }

    /** Not in the SDK: the listener last installed, so a run can deliver onForceOffline / onUserSigExpired. */
    public synchronized TIMUserStatusListener getUserStatusListener() {
        return userStatusListener;
    }
}
