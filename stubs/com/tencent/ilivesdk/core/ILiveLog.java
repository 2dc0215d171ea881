// Stand-in for the Tencent iLive SDK class ILiveLog, written for this project; it does only what the app needs here.
package com.tencent.ilivesdk.core;

import android.util.Log;

public class ILiveLog {
    public enum TILVBLogLevel {
        OFF
    }

    private ILiveLog() {
    }

    public static void setLogLevel(TILVBLogLevel level) {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
