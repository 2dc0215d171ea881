package com.caldeno.minimeeting4android2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;

public class CRCRecordVideoPlayerImpl implements ICRCRecordVideoPlayer, ITXLivePlayListener {

    final private static int INVALID_SEEKING_POSITION = -1;
    final private static int PLAYER_TAG_INVALID       = -1;

    final private static String TAG = "CRCRecordVidPlayerImpl";

    private CRCRecordVideoView mVideoView = null;
    private TXLivePlayer mTxLivePlayer = null;
    private Context mContext = null;
    private ICRCPlayerEventListener mListener = null;
    private int  mPlayerTag = PLAYER_TAG_INVALID;
    // status codes: 0 stopped, 1 playing, 2 paused, 3 buffering, 4 seeking, 5 start play
    private int  mPlayerStatus = 0;
    private int  mPositionToSeek = INVALID_SEEKING_POSITION;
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
        if (status != 0) {
            logI("Abort for status " + getPlayStatusStr(status));
            return;
        }

        updateStatus(5);

        if (mTxLivePlayer == null) {
            mTxLivePlayer = new TXLivePlayer(mContext);
            mTxLivePlayer.setPlayerView(mVideoView.mTxVideoView);
            mTxLivePlayer.setPlayListener(this);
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

    private String getPlayStatusStr(int status) {
        String statusStr = "Invalid play status: " + status;
        switch (status) {

            case 1 :
                statusStr = "playing";
                break;

            case 4 :
                statusStr = "seeking";
                break;

            case 3 :
                statusStr = "buffering";
                break;

            case 2 :
                statusStr = "paused";
                break;

            case 0 :
                statusStr = "stopped";
                break;

            case 5 :
                statusStr = "start play";
                break;
        }

        return statusStr;
    }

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
        if (2 != status) {
            logW("Abort for status " + getPlayStatusStr(status));
            // A player stopped by a seek has no TXLivePlayer left to resume.
            if (mTxLivePlayer != null) {
                logW("Resume anyway");
                mTxLivePlayer.resume();
            }
            return;
        }

        updateStatus(1);
        mTxLivePlayer.resume();
    }

    @Override
    public void pause() {
        logI("Try to pause");
        int status = getPlayerStatus();
        if ( (status == 0) || (status == 2) ) {
            logI("Abort for status " + getPlayStatusStr(status));
            return;
        }

        updateStatus(2);
        hideLoadingAnimation();
        mTxLivePlayer.pause();
    }

    @Override
    public void stop(boolean clearLastFrame) {
        logI("Try to stop");
        int status = getPlayerStatus();
        if (status == 0) {
            logI("Abort real stop for status " + getPlayStatusStr(status));
            updateStatus(0);
            return;
        }

        updateStatus(0);
        mTxLivePlayer.stopPlay(clearLastFrame);
        mTxLivePlayer.setPlayerView(null);
        mTxLivePlayer.setPlayListener(null);
        mTxLivePlayer = null;
    }

    private void stopPlayRtmp() {
        if (mTxLivePlayer != null) {
            mTxLivePlayer.stopPlay(true);
        }
    }

    @Override
    public void seek(int position) {
        logI("Try to seek " + position);
        int status = getPlayerStatus();
        if (status == 0) {
            logI("Abort for status " + getPlayStatusStr(status));
            return;
        }

        mPositionToSeek = position;
        updateStatus(4);
        mTxLivePlayer.seek(position);
    }

    @Override
    public boolean isPostionLaterThanSeek(int position) {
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
    @Override
    public void onPlayEvent(int event, Bundle param) {

        if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
            hideLoadingAnimation();
            logI("onPlayEvent, PLAY_EVT_PLAY_BEGIN");
            updateStatus(1);
        } else if (event == TXLiveConstants.PLAY_EVT_PLAY_PROGRESS) {
            int progress = param.getInt(TXLiveConstants.EVT_PLAY_PROGRESS);
            int duration = param.getInt(TXLiveConstants.EVT_PLAY_DURATION);
            logI("onPlayEvent, PLAY_EVT_PLAY_PROGRESS: " + progress + "/" + duration);

            updateProgress(progress, duration);
        }  else if (event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT) {
            stopPlayRtmp();
            logI("onPlayEvent, PLAY_ERR_NET_DISCONNECT");
            updateStatus(0);
        } else if (event == TXLiveConstants.PLAY_EVT_PLAY_END) {
            stopPlayRtmp();
            logI("onPlayEvent, PLAY_EVT_PLAY_END");
            updateStatus(0);
        } else if ( event == TXLiveConstants.PLAY_EVT_PLAY_LOADING){
            logI("onPlayEvent, PLAY_EVT_PLAY_LOADING");
            showLoadingAnimation();
            updateStatus(3);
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
        mVideoView.setUserId(id);
    }


}
