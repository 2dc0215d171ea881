// Stand-in for the Tencent iLive SDK class ILiveSDK, written for this project; it does only what the app needs here.
package com.tencent.ilivesdk;

import android.content.Context;

public class ILiveSDK {
    private static final ILiveSDK INSTANCE = new ILiveSDK();

    private ILiveSDK() {
    }

    public static ILiveSDK getInstance() {
        return INSTANCE;
    }

    public void initSdk(Context context, int appId, int accountType) {
    }
}
