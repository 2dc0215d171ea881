// Stand-in for the Tencent LiteAV SDK class TXLiveBase, written for this project; it does only what the app needs here.
package com.tencent.rtmp;

public class TXLiveBase {
    public static final String VERSION = "0.0.0-standin";

    private TXLiveBase() {
    }

    public static void setConsoleEnabled(boolean enabled) {
    }

    public static void setLogLevel(int level) {
    }

    public static String getSDKVersionStr() {
        return VERSION;
    }
}
