// Stand-in for the Tencent IM SDK class TIMAvManager, written for this project; it does only what the app needs here.
package com.tencent.av;

public class TIMAvManager {
    public enum RecordType {
        VIDEO
    }

    private TIMAvManager() {
    }
}
