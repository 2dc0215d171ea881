package com.caldeno.minimeeting4android2;

import android.content.Context;
import android.util.Log;

import com.tencent.TIMLogLevel;
import com.tencent.TIMManager;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveLog;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.rtmp.TXLiveBase;

public class InitBusinessHelper {
    private static String TAG = "InitBusinessHelper";
    private static String appVer = "1.0";
    private static boolean appInited = false;

    // Tencent SDK app id and account type of the application
    private static final int SDK_APP_ID = 0; // placeholder
    private static final int ACCOUNT_TYPE = 0; // placeholder

    private InitBusinessHelper ()
    {}

    /**
     * The context is kept in a static field, so pass the application context, not an activity. Only
     * the first call initialises the SDKs.
     */
    public static void initApp(Context applicationContext) {
        if (appInited) return;
        appInited = true;
        TencentCOSHelper.appContext = applicationContext;

        //初始化腾讯云SDK
        TIMManager.getInstance().disableBeaconReport(); // 禁止sdk上报数据到Beacon后台。
        // SDK logging is switched off here and again for ILiveLog.
        TIMManager.getInstance().setLogLevel(TIMLogLevel.OFF);
        Log.w(TAG, "tencent ilive sdk version: "
                + ILVLiveManager.getInstance().getVersion());

        ILiveSDK.getInstance().initSdk(applicationContext,
                SDK_APP_ID, ACCOUNT_TYPE);

        ILiveLog.setLogLevel(ILiveLog.TILVBLogLevel.OFF);

        //初始化腾讯直播SDK
        TXLiveBase.setConsoleEnabled(true);
        TXLiveBase.setLogLevel(0);

    }
}
