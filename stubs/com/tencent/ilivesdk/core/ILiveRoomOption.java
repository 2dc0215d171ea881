// Stand-in for the Tencent iLive SDK class ILiveRoomOption, written for this project; it does only what the app needs here.
package com.tencent.ilivesdk.core;

import com.tencent.ilivesdk.ILiveMemStatusLisenter;

public class ILiveRoomOption {
    public interface onRoomDisconnectListener {
        void onRoomDisconnect(int errCode, String errMsg);
    }

    /**
     * These options are only stored and never read, so unlike the iLive SDK they set no role,
     * camera or rights.
     */
    private String controlRole;
    private long authBits;
    private int cameraId;
    private int videoRecvMode;
    private onRoomDisconnectListener roomDisconnectListener;
    private ILiveMemStatusLisenter memberStatusLisenter;

    public ILiveRoomOption controlRole(String controlRole) {
        this.controlRole = controlRole;
        return this;
    }

    public ILiveRoomOption authBits(long authBits) {
        this.authBits = authBits;
        return this;
    }

    public ILiveRoomOption cameraId(int cameraId) {
        this.cameraId = cameraId;
        return this;
    }

    public ILiveRoomOption videoRecvMode(int videoRecvMode) {
        this.videoRecvMode = videoRecvMode;
        return this;
    }

    public ILiveRoomOption roomDisconnectListener(onRoomDisconnectListener listener) {
        this.roomDisconnectListener = listener;
        return this;
    }

    public ILiveRoomOption setRoomMemberStatusLisenter(ILiveMemStatusLisenter listener) {
        this.memberStatusLisenter = listener;
        return this;
    }
}
