// Stand-in for the Tencent LiteAV SDK class TXLiveConstants, written for this project; it does only what the app needs here.
package com.tencent.rtmp;

public class TXLiveConstants {
    public static final int PLAY_EVT_PLAY_BEGIN = 2004;
    public static final int PLAY_EVT_PLAY_PROGRESS = 2005;
    public static final int PLAY_EVT_PLAY_END = 2006;
    public static final int PLAY_EVT_PLAY_LOADING = 2007;
    public static final int PLAY_ERR_NET_DISCONNECT = -2301;

    /** Bundle key of PLAY_EVT_PLAY_PROGRESS: position in whole seconds (int). */
    public static final String EVT_PLAY_PROGRESS = "EVT_PLAY_PROGRESS";
    /** Bundle key of PLAY_EVT_PLAY_PROGRESS: duration in whole seconds (int). */
    public static final String EVT_PLAY_DURATION = "EVT_PLAY_DURATION";

    private TXLiveConstants() {
    }
}
