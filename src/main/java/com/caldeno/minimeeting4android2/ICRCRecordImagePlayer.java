package com.caldeno.minimeeting4android2;

import android.content.Context;

public interface ICRCRecordImagePlayer {
    /**
     * These values differ from ICRCRecordVideoPlayer's (STOPPED is 2 here, 0 there). Compare a
     * status only with its own interface's constants.
     */
    int CRC_RECORD_IMAGE_PLAYER_STATUS_DOWNLOADING = 0;
    int CRC_RECORD_IMAGE_PLAYER_STATUS_PLAYING = 1;
    int CRC_RECORD_IMAGE_PLAYER_STATUS_STOPPED = 2;

    void setCRCVideoView(CRCRecordVideoView video, Context context);

    void setVideoUserId(String userId);

    void setPlayerTag(int playerTag);

    void setPlayEventListener(ICRCPlayerEventListener listener);

    void play(String objId);

    void seek(int progressTime);

    void pause();

    void resume();

    void stop(boolean clearLastGoodQuality);

    int getPlayerStatus();

    void destroy();
}
