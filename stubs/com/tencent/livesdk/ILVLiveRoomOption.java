// Stand-in for the Tencent iLive SDK class ILVLiveRoomOption, written for this project; it does only what the app needs here.
package com.tencent.livesdk;

import com.tencent.ilivesdk.ILiveMemStatusLisenter;
import com.tencent.ilivesdk.core.ILiveRoomOption;

public class ILVLiveRoomOption extends ILiveRoomOption {
    private final String identifier;

    public ILVLiveRoomOption(String identifier) {
        this.identifier = identifier;
    }

    /** The account entering the room with this option. */
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public ILVLiveRoomOption controlRole(String controlRole) {
        super.controlRole(controlRole);
        return this;
    }

    @Override
    public ILVLiveRoomOption authBits(long authBits) {
        super.authBits(authBits);
        return this;
    }

    @Override
    public ILVLiveRoomOption cameraId(int cameraId) {
        super.cameraId(cameraId);
        return this;
    }

    @Override
    public ILVLiveRoomOption videoRecvMode(int videoRecvMode) {
        super.videoRecvMode(videoRecvMode);
        return this;
    }

    @Override
    public ILVLiveRoomOption roomDisconnectListener(onRoomDisconnectListener listener) {
        super.roomDisconnectListener(listener);
        return this;
    }

    @Override
    public ILVLiveRoomOption setRoomMemberStatusLisenter(ILiveMemStatusLisenter listener) {
        super.setRoomMemberStatusLisenter(listener);
        return this;
    }
}
