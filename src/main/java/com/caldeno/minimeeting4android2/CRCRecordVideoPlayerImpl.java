/*
 * Plays a recorded video through a TXLivePlayer into a CRCRecordVideoView and reports status
 * changes and progress to one listener, tagged with this player's tag. The status lives in one
 * lock-guarded field: play only starts from stopped, while pause, seek and resume check it first.
 * The TXLivePlayer is created lazily on play with this object as its event listener, and its play
 * events move the status between playing, buffering and stopped. stop detaches and drops the
 * player so the next play builds a new one. setCRCVideoView must come before play, and pause, seek
 * and stop expect a live player whenever the status is not stopped.
 */
package com.caldeno.minimeeting4android2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;

public class CRCRecordVideoPlayerImpl implements ICRCRecordVideoPlayer, ITXLivePlayListener {

    /**
     * Sentinel for "no seek requested"; while it holds, isPositionLaterThanSeek returns true for
     * any position of zero or more.
     */
    final private static int INVALID_SEEKING_POSITION = -1;
    final private static int PLAYER_TAG_INVALID       = -1;

    final private static String TAG = "CRCRecordVidPlayerImpl";

    private CRCRecordVideoView mVideoView = null;
    private TXLivePlayer mTxLivePlayer = null;
    private Context mContext = null;
    private ICRCPlayerEventListener mListener = null;
    /**
     * Appears in every log line and is passed as the player id in each listener callback.
     */
    private int  mPlayerTag = PLAYER_TAG_INVALID;
    /**
     * Starting as stopped is what lets the first play call pass its status check.
     */
    private int  mPlayerStatus = CRC_RECORD_VID_PLAYER_STATUS_STOPPED;
    private int  mPositionToSeek = INVALID_SEEKING_POSITION;
    /**
     * Guards only reads and writes of mPlayerStatus; listener callbacks run outside it.
     */
    private Object status_lock = new Object();

    public CRCRecordVideoPlayerImpl() {

    }

    @Override
    public void setCRCVideoView(CRCRecordVideoView videoView, Context context) {
        mVideoView = videoView;
        mContext = context;
    }

    @Override
    public void setPlayEventListener(ICRCPlayerEventListener listener) {
        mListener = listener;
    }

    @Override
    public void play(String rtmpUrl) {
        logI("Try to play:" + rtmpUrl);
        int status = getPlayerStatus();
        if (rtmpUrl == null) {
            return;
        }
        if (mVideoView == null) {
            logI("video view is null!");
            return;
        }
        if (status != CRC_RECORD_VID_PLAYER_STATUS_STOPPED) {
            logI("Abort for status " + getPlayStatusStr(status));
            return;
        }

        // The status moves out of stopped before the player is built, so a second play call during
        // startup is rejected.
        updateStatus(CRC_RECORD_VID_PLAYER_STATUS_PLAY_STARTED);

        if (mTxLivePlayer == null) {
            mTxLivePlayer = new TXLivePlayer(mContext);
            // Renders into the TXCloudVideoView held by the view.
            mTxLivePlayer.setPlayerView(mVideoView.mTxVideoView);
            mTxLivePlayer.setPlayListener(this);
            // Uses software decoding.
            mTxLivePlayer.enableHardwareDecode(false);
        }
        // play type 4: VOD mp4
        mTxLivePlayer.startPlay(rtmpUrl, 4);
        showLoadingAnimation();
    }

    public void showLoadingAnimation() {
        mVideoView.showLoadingProgressBar();
    }

    public void hideLoadingAnimation() {
        mVideoView.hideLoadingProgressBar();
    }

    /**
     * Values outside the listed cases keep the fallback text, e.g. 99 gives "Invalid play status:
     * 99".
     */
    private String getPlayStatusStr(int status) {
        String statusStr = "Invalid play status: " + status;
        switch (status) {

            case CRC_RECORD_VID_PLAYER_STATUS_PLAYING :
                statusStr = "playing";
                break;

            case CRC_RECORD_VID_PLAYER_STATUS_SEEKING :
                statusStr = "seeking";
                break;

            case CRC_RECORD_VID_PLAYER_STATUS_BUFFERING :
                statusStr = "buffering";
                break;

            case CRC_RECORD_VID_PLAYER_STATUS_PAUSED :
                statusStr = "paused";
                break;

            case CRC_RECORD_VID_PLAYER_STATUS_STOPPED :
                statusStr = "stopped";
                break;

            case CRC_RECORD_VID_PLAYER_STATUS_PLAY_STARTED :
                statusStr = "start play";
                break;
        }

        return statusStr;
    }

    /**
     * The lock covers only the log and the assignment; the listener is notified after release, so
     * listener code never runs while holding status_lock.
     */
    private void updateStatus(int newStatus) {
        synchronized (status_lock) {
            logW("change status from " + getPlayStatusStr(mPlayerStatus) + " to " + getPlayStatusStr(newStatus));
            mPlayerStatus = newStatus;
        }

        updatePlayerStatus(mPlayerTag, newStatus);
    }

    private void updateProgress(int progress, int duration) {
        updatePlayingProgress(mPlayerTag, progress, duration);
    }

    private void updatePlayingProgress(int player, int progress, int duration) {
        if (mListener != null) {
            mListener.onPlayingProgress(player, progress, duration);
        }
    }

    private void updatePlayerStatus(int player, int status) {
        if (mListener != null) {
            mListener.onPlayerStatus(player, status);
        }
    }

    @Override
    public void resume( ) {
        logI("Try to resume");
        int status = getPlayerStatus();
        // Only a paused player goes through the normal path that also sets the status to playing.
        if (CRC_RECORD_VID_PLAYER_STATUS_PAUSED != status) {
            logW("Abort for status " + getPlayStatusStr(status));
            // A player stopped by a seek has no TXLivePlayer left to resume.
            if (mTxLivePlayer != null) {
                logW("Resume anyway");
                mTxLivePlayer.resume();
            }
            return;
        }

        updateStatus(CRC_RECORD_VID_PLAYER_STATUS_PLAYING);
        mTxLivePlayer.resume();
    }

    @Override
    public void pause() {
        logI("Try to pause");
        int status = getPlayerStatus();
        // Proceeds from playing, buffering, seeking or start-play; from stopped or paused it does
        // nothing.
        if ( (status == CRC_RECORD_VID_PLAYER_STATUS_STOPPED) || (status == CRC_RECORD_VID_PLAYER_STATUS_PAUSED) ) {
            logI("Abort for status " + getPlayStatusStr(status));
            return;
        }

        updateStatus(CRC_RECORD_VID_PLAYER_STATUS_PAUSED);
        // A paused player sends no begin event to hide the spinner later, so it is hidden here.
        hideLoadingAnimation();
        mTxLivePlayer.pause();
    }

    @Override
    public void stop(boolean clearLastFrame) {
        logI("Try to stop");
        int status = getPlayerStatus();
        // Stopping an already stopped player still notifies the listener with stopped but leaves
        // the TXLivePlayer, which may be null, untouched.
        if (status == CRC_RECORD_VID_PLAYER_STATUS_STOPPED) {
            logI("Abort real stop for status " + getPlayStatusStr(status));
            updateStatus(CRC_RECORD_VID_PLAYER_STATUS_STOPPED);
            return;
        }

        updateStatus(CRC_RECORD_VID_PLAYER_STATUS_STOPPED);
        // The view and listener are detached before the reference is dropped, so the old player
        // delivers no further events to this object.
        mTxLivePlayer.stopPlay(clearLastFrame);
        mTxLivePlayer.setPlayerView(null);
        mTxLivePlayer.setPlayListener(null);
        mTxLivePlayer = null;
    }

    /**
     * Unlike stop, keeps the player instance with its view and listener, so a later play reuses
     * it.
     */
    private void stopPlayRtmp() {
        if (mTxLivePlayer != null) {
            mTxLivePlayer.stopPlay(true);
        }
    }

    @Override
    public void seek(int position) {
        logI("Try to seek " + position);
        int status = getPlayerStatus();
        if (status == CRC_RECORD_VID_PLAYER_STATUS_STOPPED) {
            logI("Abort for status " + getPlayStatusStr(status));
            return;
        }

        // Kept after the seek completes, so later isPositionLaterThanSeek calls compare against
        // the latest requested position.
        mPositionToSeek = position;
        updateStatus(CRC_RECORD_VID_PLAYER_STATUS_SEEKING);
        mTxLivePlayer.seek(position);
    }

    @Override
    public boolean isPositionLaterThanSeek(int position) {
        // Strictly greater: after seeking to 30, position 30 gives false and 31 gives true.
        if (position > mPositionToSeek) {
            return true;
        } else {
            return  false;
        }
    }

    private void logI(String logs) {
        Log.i(TAG, "Player_" + mPlayerTag + " " + logs);
    }

    private void logW(String logs) {
        Log.w(TAG, "Player_" + mPlayerTag + " " + logs);
    }
    /**
     * Progress events leave the status as it is, so after a seek it stays seeking until a begin or
     * loading event arrives; events not listed here are ignored.
     */
    @Override
    public void onPlayEvent(int event, Bundle param) {

        if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
            hideLoadingAnimation();
            logI("onPlayEvent, PLAY_EVT_PLAY_BEGIN");
            updateStatus(CRC_RECORD_VID_PLAYER_STATUS_PLAYING);
        } else if (event == TXLiveConstants.PLAY_EVT_PLAY_PROGRESS) {
            // Bundle.getInt yields 0 for a missing key.
            int progress = param.getInt(TXLiveConstants.EVT_PLAY_PROGRESS);
            int duration = param.getInt(TXLiveConstants.EVT_PLAY_DURATION);
            logI("onPlayEvent, PLAY_EVT_PLAY_PROGRESS: " + progress + "/" + duration);

            updateProgress(progress, duration);
        }  else if (event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT) {
            // Stops playback but keeps the instance, and the stopped status lets a later play
            // reuse it.
            stopPlayRtmp();
            logI("onPlayEvent, PLAY_ERR_NET_DISCONNECT");
            updateStatus(CRC_RECORD_VID_PLAYER_STATUS_STOPPED);
        } else if (event == TXLiveConstants.PLAY_EVT_PLAY_END) {
            stopPlayRtmp();
            logI("onPlayEvent, PLAY_EVT_PLAY_END");
            updateStatus(CRC_RECORD_VID_PLAYER_STATUS_STOPPED);
        } else if ( event == TXLiveConstants.PLAY_EVT_PLAY_LOADING){
            logI("onPlayEvent, PLAY_EVT_PLAY_LOADING");
            showLoadingAnimation();
            updateStatus(CRC_RECORD_VID_PLAYER_STATUS_BUFFERING);
        }
    }

    @Override
    public void destroy() {
        logI("destroy");
        if (mTxLivePlayer != null){
            mTxLivePlayer.stopPlay(true);
            mTxLivePlayer = null;
        }

        if (mVideoView != null){
            mVideoView.onDestroy();
        }

    }

    @Override
    public void onNetStatus(Bundle status) {
    }

    @Override
    public int getTag(){
        return mPlayerTag;
    }

    @Override
    public void setPlayerTag(int tag) {
        mPlayerTag = tag;
    }

    @Override
    public int getPlayerStatus() {
        synchronized (status_lock) {
            return mPlayerStatus;
        }
    }

    @Override
    public void setVideoUserId(String id) {
        // Requires setCRCVideoView to have been called first.
        mVideoView.setUserId(id);
    }


}
