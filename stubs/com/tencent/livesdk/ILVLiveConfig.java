// Stand-in for the Tencent iLive SDK class ILVLiveConfig, written for this project; it does only what the app needs here.
package com.tencent.livesdk;

import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;

public class ILVLiveConfig {
    public interface ILVLiveMsgListener {
        void onNewTextMsg(ILVText text, String SenderId, TIMUserProfile userProfile);

        void onNewCustomMsg(ILVCustomCmd cmd, String id, TIMUserProfile userProfile);

        void onNewOtherMsg(TIMMessage message);
    }

    private ILVLiveMsgListener liveMsgListener;

    public ILVLiveConfig setLiveMsgListener(ILVLiveMsgListener listener) {
        this.liveMsgListener = listener;
        return this;
    }

    /** So a run can deliver messages and custom commands (onNewCustomMsg etc.). */
    public ILVLiveMsgListener getLiveMsgListener() {
        return liveMsgListener;
    }
}
