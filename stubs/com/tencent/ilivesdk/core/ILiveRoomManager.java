// Stand-in for the Tencent iLive SDK class ILiveRoomManager, written for this project; it does only what the app needs here.
package com.tencent.ilivesdk.core;

import android.os.Handler;
import android.os.Looper;

import com.tencent.ilivesdk.ILiveCallBack;

import java.util.ArrayList;
import java.util.List;

public class ILiveRoomManager {
    private static final ILiveRoomManager INSTANCE = new ILiveRoomManager();

    private boolean micEnabled;
    private final List<String> recordings = new ArrayList<String>();

    private ILiveRoomManager() {
    }

    public static ILiveRoomManager getInstance() {
        return INSTANCE;
    }

    /** Keeps the state; returns 0 (success) as the SDK does. */
    public synchronized int enableMic(boolean enable) {
        micEnabled = enable;
        return 0;
    }

    /** Not in the SDK: the state last set with enableMic. */
    public synchronized boolean isMicEnabled() {
        return micEnabled;
    }

    /** Remembers the recording named by option.getFileName() and succeeds. */
    public void startRecordVideo(ILiveRecordOption option, final ILiveCallBack callBack) {
        synchronized (this) {
            recordings.add(option == null ? null : option.getFileName());
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSuccess(null);
                }
            }
        });
    }

    /**
     * Gives a new mutable list of the file names of the recordings started since the last stop,
     * or onError("AVSDK", 1003, "no recording started") when none was started.
     */
    public void stopRecordVideo(final ILiveCallBack<List<String>> callBack) {
        final List<String> ids;
        synchronized (this) {
            ids = new ArrayList<String>(recordings);
            recordings.clear();
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callBack == null) {
                    return;
                }
                if (ids.isEmpty()) {
                    callBack.onError("AVSDK", 1003, "no recording started");
                } else {
                    callBack.onSuccess(ids);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
