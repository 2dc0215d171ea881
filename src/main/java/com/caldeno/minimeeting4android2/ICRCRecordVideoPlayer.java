/*
 * Contract for a recorded-video player drawn into a CRCRecordVideoView. It plays an object by id,
 * seeks, pauses, resumes and stops, and reports through an ICRCPlayerEventListener using the tag
 * set by setPlayerTag.
 */
package com.caldeno.minimeeting4android2;

import android.content.Context;

public interface ICRCRecordVideoPlayer {
    /**
     * Values returned by getPlayerStatus. They do not match ICRCRecordImagePlayer's codes.
     */
    int CRC_RECORD_VID_PLAYER_STATUS_STOPPED = 0;
    int CRC_RECORD_VID_PLAYER_STATUS_PLAYING = 1;
    int CRC_RECORD_VID_PLAYER_STATUS_PAUSED = 2;
    int CRC_RECORD_VID_PLAYER_STATUS_BUFFERING = 3;
    int CRC_RECORD_VID_PLAYER_STATUS_SEEKING = 4;
    int CRC_RECORD_VID_PLAYER_STATUS_PLAY_STARTED = 5;

    /**
     * The names DualVideoAndPaintingRecordingPlayPresenter reads, joined to the codes above.
     */
    int PLAYER_STATUS_STOPPED = CRC_RECORD_VID_PLAYER_STATUS_STOPPED;
    int PLAYER_STATUS_PLAYING = CRC_RECORD_VID_PLAYER_STATUS_PLAYING;
    int PLAYER_STATUS_PAUSED = CRC_RECORD_VID_PLAYER_STATUS_PAUSED;
    /**
     * These are aliases: RESOLVING is code 5, the same as PLAY_STARTED. The two seeking names map
     * to SEEKING (4) and BUFFERING (3), so a status of 3 reads as seeking while paused.
     */
    int PLAYER_STATUS_RESOLVING = CRC_RECORD_VID_PLAYER_STATUS_PLAY_STARTED;
    int PLAYER_STATUS_SEEKING_DURING_PLAYING = CRC_RECORD_VID_PLAYER_STATUS_SEEKING;
    int PLAYER_STATUS_SEEKING_DURING_PAUSED = CRC_RECORD_VID_PLAYER_STATUS_BUFFERING;

    void setCRCVideoView(CRCRecordVideoView video, Context context);

    void setVideoUserId(String userId);

    void setPlayerTag(int playerTag);

    void setPlayEventListener(ICRCPlayerEventListener listener);

    int getTag();

    void play(String objId);

    /**
     * Takes a playback position, compared with the last seek target.
     */
    boolean isPositionLaterThanSeek(int pos);

    void seek(int progressTime);

    void pause();

    void resume();

    void stop(boolean clearLastGoodQuality);

    int getPlayerStatus();

    void destroy();
}
