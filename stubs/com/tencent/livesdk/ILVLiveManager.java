// Stand-in for the Tencent iLive SDK class ILVLiveManager, written for this project; it does only what the app needs here.
package com.tencent.livesdk;

import android.os.Handler;
import android.os.Looper;

import com.tencent.TIMMessage;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.view.AVRootView;

import java.util.HashSet;
import java.util.Set;

public class ILVLiveManager {
    public static final String VERSION = "0.0.0-standin";

    private static final ILVLiveManager INSTANCE = new ILVLiveManager();

    private ILVLiveConfig config;
    private AVRootView avRootView;
    /** Room ids created in this process and not yet released. */
    private final Set<Integer> createdRooms = new HashSet<Integer>();
    private Integer currentRoomId;
    private ILVLiveRoomOption roomOption;

    private ILVLiveManager() {
    }

    public static ILVLiveManager getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the fixed VERSION string here, where the SDK reports its real build version.
     */
    public String getVersion() {
        return VERSION;
    }

    public synchronized int init(ILVLiveConfig config) {
        this.config = config;
        return 0;
    }

    /** Not in the SDK: the config given to init, whose listener a run can deliver messages to. */
    public synchronized ILVLiveConfig getConfig() {
        return config;
    }

    public synchronized void setAvVideoView(AVRootView view) {
        this.avRootView = view;
    }

    /** Succeeds, or fails with ("IMSDK", 10021, ...) when this room id was created before and not released. */
    public int createRoom(final int roomId, final ILVLiveRoomOption option, final ILiveCallBack callBack) {
        final boolean taken;
        synchronized (this) {
            taken = createdRooms.contains(roomId);
            if (!taken) {
                createdRooms.add(roomId);
                enterRoom(roomId, option);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (taken) {
                    if (callBack != null) {
                        callBack.onError("IMSDK", 10021, "group id has been used: " + roomId);
                    }
                    return;
                }
                showSelf(option);
                if (callBack != null) {
                    callBack.onSuccess(null);
                }
            }
        });
        return 0;
    }

    public int joinRoom(final int roomId, final ILVLiveRoomOption option, final ILiveCallBack callBack) {
        synchronized (this) {
            enterRoom(roomId, option);
        }
        post(new Runnable() {
            @Override
            public void run() {
                showSelf(option);
                if (callBack != null) {
                    callBack.onSuccess(null);
                }
            }
        });
        return 0;
    }

    public int quitRoom(final ILiveCallBack callBack) {
        releaseRoom();
        post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSuccess(null);
                }
            }
        });
        return 0;
    }

    /**
     * The command is ignored here: no room member or target user receives it, and the callback
     * only gets an empty TIMMessage. The SDK instead sends the command to the room or the given
     * user.
     */
    public int sendCustomCmd(ILVCustomCmd cmd, final ILiveCallBack<TIMMessage> callBack) {
        final TIMMessage message = new TIMMessage();
        post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSuccess(message);
                }
            }
        });
        return 0;
    }

    public void shutdown() {
        releaseRoom();
    }

    public void onDestory() {
        releaseRoom();
    }

    private void enterRoom(int roomId, ILVLiveRoomOption option) {
        currentRoomId = roomId;
        roomOption = option;
    }

    private synchronized void releaseRoom() {
        if (currentRoomId != null) {
            createdRooms.remove(currentRoomId);
        }
        currentRoomId = null;
        roomOption = null;
    }

    /** As a camera would: the self account's video appears on sub-view 0 of the kept AVRootView. */
    private void showSelf(ILVLiveRoomOption option) {
        AVRootView root;
        synchronized (this) {
            root = avRootView;
        }
        if (root != null && option != null && option.getIdentifier() != null) {
            root.showUserOn(0, option.getIdentifier());
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
