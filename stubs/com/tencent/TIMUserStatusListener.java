// Stand-in for the Tencent IM SDK class TIMUserStatusListener, written for this project; it does only what the app needs here.
package com.tencent;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}
