/*
 * Coordinates the replay of two recorded videos and a timed painting track on one shared timeline.
 * Setup calls come first: setVidPlayers, setVideoResourceSets (which computes the overall start,
 * end and duration) and setPaintingResource; then play, pause, resume, seek and stop drive both
 * players together. Each player reports back through onPlayingProgress and onPlayerStatus.
 * Progress is converted to seconds since the overall start, the lower of the two becomes the
 * overall progress, and the player that is ahead is paused until the other catches up. A seek is
 * handed to an inner helper that moves the players one at a time and takes over all player events
 * until it finishes.
 */
package com.caldeno.minimeeting4android2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the event listener of both video players, registered in setVidPlayers, and of the
 * painting helper, registered in setPaintingResource.
 */
public class DualVideoAndPaintingRecordingPlayPresenter implements ICRCPlayerEventListener, PaintingResourcePlayHelper.PaintingHelperListener {
    /**
     * Overall states reported through UIDelegate.onPlayerStatus; they are separate from each
     * ICRCRecordVideoPlayer's own status codes.
     */
    public static final int DUAL_VID_AND_PIC_PLAYER_STATUS_STOPPED = 0;
    public static final int DUAL_VID_AND_PIC_PLAYER_STATUS_PAUSED = 1;
    public static final int DUAL_VID_AND_PIC_PLAYER_STATUS_PLAYING = 2;
    public static final int DUAL_VID_AND_PIC_PLAYER_STATUS_RESOLVING = 3;
    public static final int DUAL_VID_AND_PIC_PLAYER_STATUS_SEEKING = 4;

    /**
     * Callback the seeking helper fires once its job list is empty.
     */
    private interface CompleteListener {
        void onComplete();
    }

    /**
     * Delegate methods are called on whichever thread delivered the player or painting event; only
     * the commands sent to the players go through dispatchToUIThread.
     */
    public interface UIDelegate {
        void onPlayerStatusDesp(int statusDesp);
        void onPlayerStatus(int status);
        void onPlayingProgress(int progress, int duration);
        void onPaintingStatus(boolean isShow);
        void onPaintingDownloadingProgress(int progress);
        void showPainting(Bitmap bitmap, String description);
    }

    private static final String TAG = "DualVidAndPicPP";

    /**
     * Given to the players in setVidPlayers and sent back with every event to select the matching
     * player and helper pair; any tag other than PLAYER_TAG_1 is treated as player 2.
     */
    private static final int PLAYER_TAG_1 = 0;
    private static final int PLAYER_TAG_2 = 1;

    /**
     * The last user action, kept in mLastUIAction, decides whether a stopped player loads its next
     * video and whether a paused pair counts as playing or paused.
     */
    private static final int UI_ACTION_STOP = 0;
    private static final int UI_ACTION_PLAY = 1;
    private static final int UI_ACTION_PAUSE = 2;
    private static final int UI_ACTION_RESUME = 3;
    private static final int UI_ACTION_SEEK = 4;

    private ICRCRecordVideoPlayer mVideoPlayer1 = null;
    private ICRCRecordVideoPlayer mVideoPlayer2 = null;
    private VideoRecordingsResourceModel.VideoRecordingResourceSet mVidSet1 = null;
    private VideoRecordingsResourceModel.VideoRecordingResourceSet mVidSet2 = null;
    private VideoResourcePlayHelper mVidResHelper1 = new VideoResourcePlayHelper();
    private VideoResourcePlayHelper mVidResHelper2 = new VideoResourcePlayHelper();
    private ImageRecordingsResourcesModel.ImageResourceSet mImageResourceSet = null;
    private PaintingResourcePlayHelper mPaintingResHelper = new PaintingResourcePlayHelper();
    /**
     * Image resource that matches the current overall time; it is replaced only through
     * setSuitableIR, which frees the previous bitmap.
     */
    private ImageRecordingsResourcesModel.ImageResource mSuitableIR;
    /**
     * While this helper is working, onPlayingProgress and onPlayerStatus forward every event to it
     * and skip their own logic.
     */
    private VideoSeekingOneByOneHelper mVideoSeekingHelper = new VideoSeekingOneByOneHelper();

    private UIDelegate mUIListener = null;
    /**
     * Earlier of the two helpers' start dates; seek_vid and onPlayingProgress measure every
     * position from it, so it must be set before those run.
     */
    private Date mOverallStartDate;
    private Date mOverallEndDate;
    /**
     * Whole seconds between mOverallStartDate and mOverallEndDate, or 0 when either is missing.
     */
    private long mOverallDuration = 0;
    private int mDualVidAndPicPlayerStatus = DUAL_VID_AND_PIC_PLAYER_STATUS_STOPPED;
    private int mLastUIAction = UI_ACTION_STOP;
    /**
     * Must be an Activity, because dispatchToUIThread casts it to post player commands.
     */
    private Context mContext = null;

    public DualVideoAndPaintingRecordingPlayPresenter(UIDelegate uiDelegate, Context context) {
        mUIListener = uiDelegate;
        mContext = context;
    }

    /**
     * Both players are dereferenced here, so neither may be null; after this call their events
     * carry tags 0 and 1 into this presenter.
     */
    public void setVidPlayers(ICRCRecordVideoPlayer v1, ICRCRecordVideoPlayer v2) {
        mVideoPlayer1 = v1;
        mVideoPlayer1.setPlayerTag(PLAYER_TAG_1);
        mVideoPlayer1.setPlayEventListener(this);
        mVideoPlayer2 = v2;
        mVideoPlayer2.setPlayerTag(PLAYER_TAG_2);
        mVideoPlayer2.setPlayEventListener(this);
    }

    /**
     * Each helper learns its player tag, then the overall span is recomputed from both sets, so
     * this must run before play or seek.
     */
    public void setVideoResourceSets(VideoRecordingsResourceModel.VideoRecordingResourceSet set1, VideoRecordingsResourceModel.VideoRecordingResourceSet set2) {
        mVidSet1 = set1;
        mVidResHelper1.init(mVidSet1, PLAYER_TAG_1);
        mVidSet2 = set2;
        mVidResHelper2.init(mVidSet2, PLAYER_TAG_2);

        calcOverallDuration();
    }

    /**
     * The presenter also becomes the helper's listener, receiving download progress through
     * onProgress and state through onPaintingHelperStatus.
     */
    public void setPaintingResource(ImageRecordingsResourcesModel.ImageResourceSet resSet) {
        mImageResourceSet = resSet;
        mPaintingResHelper.setImgResSet(mImageResourceSet);
        mPaintingResHelper.setListener(this);
    }

    /**
     * Writes the index straight into both helpers; resetPresenter replaces the helpers, so the
     * index set here does not carry over and must be set again.
     */
    public void setRecordDateIdx(int idx) {
        mVidResHelper1.mRecordingDataIdx = idx;
        mVidResHelper2.mRecordingDataIdx = idx;
    }

    /**
     * Detaching the listener keeps a released player from reporting into this presenter; the
     * player is not stopped here.
     */
    private void resetVideoPlayer(ICRCRecordVideoPlayer player) {
        if (player != null) {
            player.setPlayEventListener(null);
            player.setVideoUserId("");
        }
    }

    private String getUIActionStr(int action) {
        String str = "Invalid UIAction : " + action;
        switch (action) {
            case UI_ACTION_STOP:
                str = "Stop";
                break;
            case UI_ACTION_PLAY:
                str = "Play";
                break;
            case UI_ACTION_PAUSE:
                str = "Pause";
                break;
            case UI_ACTION_RESUME:
                str = "Resume";
                break;
            case UI_ACTION_SEEK:
                str = "Seek";
                break;
        }
        return str;
    }

    /**
     * Values outside the five UI_ACTION constants are ignored and leave mLastUIAction unchanged.
     */
    private void setUIAction(int action) {
        if (action == UI_ACTION_STOP
                || action == UI_ACTION_PLAY
                || action == UI_ACTION_PAUSE
                || action == UI_ACTION_RESUME
                || action == UI_ACTION_SEEK) {
            mLastUIAction = action;
            Log.w(TAG, "[DualVidPresenter] UI Action: " + getUIActionStr(action));
        }
    }

    /**
     * Players are only detached, not stopped, and the player fields become null, so setVidPlayers
     * and setVideoResourceSets must be called again before play.
     */
    public void resetPresenter() {
        resetVideoPlayer(mVideoPlayer1);
        mVideoPlayer1 = null;
        resetVideoPlayer(mVideoPlayer2);
        mVideoPlayer2 = null;
        mVidSet1 = null;
        mVidSet2 = null;
        mImageResourceSet = null;
        mVidResHelper1 = new VideoResourcePlayHelper();
        mVidResHelper2 = new VideoResourcePlayHelper();
        mPaintingResHelper = new PaintingResourcePlayHelper();
        setUIAction(UI_ACTION_STOP);
        mDualVidAndPicPlayerStatus = DUAL_VID_AND_PIC_PLAYER_STATUS_STOPPED;
    }

    /**
     * STOP is recorded before the players stop so that, when they report STOPPED, onPlayerStatus
     * asks for no next URL and can report the overall STOPPED state; this method does not set the
     * status itself.
     */
    public void stop() {
        setUIAction(UI_ACTION_STOP);
        mPaintingResHelper.stop();
        stop_vid(mVideoPlayer1, true);
        stop_vid(mVideoPlayer2, true);
    }

    /**
     * Moves both players to the overall position (seconds from the overall start), one after the
     * other, and reports PLAYING once both are there.
     */
    public void seek(int position) {
        setUIAction(UI_ACTION_SEEK);
        updatePlayerStatus(DUAL_VID_AND_PIC_PLAYER_STATUS_SEEKING);
        // addJob puts each job at the front of the list, so player 2's job, added last, runs
        // first: after these calls the list is [job2, job1].
        seek_vid(mVideoPlayer1, mVidResHelper1, position);
        seek_vid(mVideoPlayer2, mVidResHelper2, position);
        // start stops the players of all pending jobs and then works through the list; the
        // callback runs only after the last job is done and the helper has stopped working.
        mVideoSeekingHelper.start(new CompleteListener() {
            @Override
            public void onComplete() {
                updatePlayerStatus(DUAL_VID_AND_PIC_PLAYER_STATUS_PLAYING);
                // A player that reached its end while the other was still being sought moves on now.
                if (mVideoPlayer1.getPlayerStatus() == ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED) {
                    onPlayerStatus(PLAYER_TAG_1, ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED);
                }
                if (mVideoPlayer2.getPlayerStatus() == ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED) {
                    onPlayerStatus(PLAYER_TAG_2, ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED);
                }
            }
        });
    }

    /**
     * Accepted only from the overall STOPPED state; the overall status then moves to PLAYING
     * through the players' status events, not here.
     */
    public void play() {
        if (mDualVidAndPicPlayerStatus != DUAL_VID_AND_PIC_PLAYER_STATUS_STOPPED) {
            return ;
        }

        setUIAction(UI_ACTION_PLAY);

        // Forgets the previous painting so the first progress event selects one afresh.
        mSuitableIR = null;
        // Each player starts with its helper's next URL; the user id is set on the player after
        // play is issued.
        play_vid(mVideoPlayer1, mVidResHelper1.getNextUrlToPlay());
        mVideoPlayer1.setVideoUserId(mVidResHelper1.getUserId());
        play_vid(mVideoPlayer2, mVidResHelper2.getNextUrlToPlay());
        mVideoPlayer2.setVideoUserId(mVidResHelper2.getUserId());
    }

    /**
     * Accepted while playing or seeking; the overall PAUSED state is reported later, from the
     * players' status events.
     */
    public void pause() {
        if (!(mDualVidAndPicPlayerStatus == DUAL_VID_AND_PIC_PLAYER_STATUS_PLAYING
                || mDualVidAndPicPlayerStatus == DUAL_VID_AND_PIC_PLAYER_STATUS_SEEKING)) {
            return ;
        }
        setUIAction(UI_ACTION_PAUSE);

        pause_vid(mVideoPlayer1);
        pause_vid(mVideoPlayer2);
    }

    /**
     * Only a PAUSED presentation resumes; RESUME then makes isUIWantToPlay true for the catch-up
     * logic.
     */
    public void resume() {
        if (mDualVidAndPicPlayerStatus != DUAL_VID_AND_PIC_PLAYER_STATUS_PAUSED) {
            return;
        }
        setUIAction(UI_ACTION_RESUME);

        resume_vid(mVideoPlayer1);
        resume_vid(mVideoPlayer2);
    }

    /**
     * Download percentage from the painting helper, passed to the UI unchanged.
     */
    @Override
    public void onProgress(int percent) {
        mUIListener.onPaintingDownloadingProgress(percent);
    }

    /**
     * Takes the earlier of the two start dates and the later of the two end dates, using whichever
     * is present when one is null. Example: starts 10:00:00 and 10:00:30, ends 10:05:00 and
     * 10:04:00 give 10:00:00 to 10:05:00, a duration of 300 s.
     */
    private void calcOverallDuration() {
        Date start1 = mVidResHelper1.overallStartDate();
        Date start2 = mVidResHelper2.overallStartDate();
        mOverallStartDate = start1;
        if (mOverallStartDate == null && start2 != null) {
            mOverallStartDate = start2;
        } else if (mOverallStartDate != null && start2 == null) {

        } else if (mOverallStartDate == null && start2 == null) {

        } else if (1 == mOverallStartDate.compareTo(start2)) {
            // Date.compareTo returns 1 when the first date is later, so start2 is the earlier one
            // here.
            mOverallStartDate = start2;
        }

        Date end1 = mVidResHelper1.overallEndDate();
        Date end2 = mVidResHelper2.overallEndDate();
        mOverallEndDate = end1;
        if (mOverallEndDate == null && end2 != null) {
            mOverallEndDate = end2;
        } else if (mOverallEndDate != null && end2 == null) {

        } else if (mOverallEndDate == null && end2 == null) {

        } else if (-1 == mOverallEndDate.compareTo(end2)) {
            // -1 means the current end is earlier, so end2 becomes the overall end.
            mOverallEndDate = end2;
        }

        if (mOverallStartDate != null && mOverallEndDate != null) {
            // Integer division drops the fraction: a span of 299,900 ms gives 299 s.
            mOverallDuration = (mOverallEndDate.getTime() - mOverallStartDate.getTime()) / 1000;
        } else {
            mOverallDuration = 0;
        }
        Log.w(TAG, "[DualVidPresenter] [Overall] start date: " + mOverallStartDate + ", end date: " + mOverallEndDate);
    }

    private String getDualVidAndPicStateStr(int state) {
        String str = "Invalid state : " + state;
        switch (state) {
            case DUAL_VID_AND_PIC_PLAYER_STATUS_STOPPED:
                str = "stopped";
                break;
            case DUAL_VID_AND_PIC_PLAYER_STATUS_PAUSED:
                str = "paused";
                break;
            case DUAL_VID_AND_PIC_PLAYER_STATUS_PLAYING:
                str = "playing";
                break;
            case DUAL_VID_AND_PIC_PLAYER_STATUS_RESOLVING:
                str = "resolving";
                break;
            case DUAL_VID_AND_PIC_PLAYER_STATUS_SEEKING:
                str = "seeking";
                break;
        }

        return str;
    }

    /**
     * The UI is notified on every call, even when the status does not change.
     */
    private void updatePlayerStatus(int status) {
        Log.w(TAG, "[Overall] player status from " + mDualVidAndPicPlayerStatus + " to " + status);
        Log.w(TAG, "[DualVidPresenter] [Overall] player status from " + getDualVidAndPicStateStr(mDualVidAndPicPlayerStatus) + " to " + getDualVidAndPicStateStr(status));
        mDualVidAndPicPlayerStatus = status;
        mUIListener.onPlayerStatus(mDualVidAndPicPlayerStatus);
    }

    @Override
    public void onPlayingProgress(int playerTag, int progress, int totalTime) {
        ICRCRecordVideoPlayer currentPlayer = playerTag == PLAYER_TAG_1 ? mVideoPlayer1 : mVideoPlayer2;
        ICRCRecordVideoPlayer anotherPlayer = playerTag == PLAYER_TAG_1 ? mVideoPlayer2 : mVideoPlayer1;
        VideoResourcePlayHelper currentPlayerHelper = playerTag == PLAYER_TAG_1 ? mVidResHelper1 : mVidResHelper2;
        VideoResourcePlayHelper anotherPlayerHelper = playerTag == PLAYER_TAG_1 ? mVidResHelper2 : mVidResHelper1;
        int anotherPlayerTag = playerTag == PLAYER_TAG_1 ? PLAYER_TAG_2 : PLAYER_TAG_1;

        // Progress goes into the helper before the seeking check, so the helper's position stays
        // current during seeks as well.
        currentPlayerHelper.setPlayingProgress(progress);
        // While seeking, the players' events belong to the seeking helper.
        if (mVideoSeekingHelper.isWorking()) {
            mVideoSeekingHelper.onPlayingProgress(playerTag, progress, totalTime);
            return;
        }
        // Both players are put on the same scale of seconds since the overall start; only then can
        // they be compared.
        int currentProgressToSameRef =(int)currentPlayerHelper.getPlayingProgressToRefDate(mOverallStartDate);
        int anotherProgressToSameRef =(int)anotherPlayerHelper.getPlayingProgressToRefDate(mOverallStartDate);
        // Overall progress is the lower of the two. Example: player 1 at 40 s and player 2 at 37 s
        // give 37 s; the branch below pauses player 1 and resumes player 2.
        int m_progress = currentProgressToSameRef > anotherProgressToSameRef ? anotherProgressToSameRef : currentProgressToSameRef;
        Log.i(TAG, "[DualVidPresenter] player_" + playerTag + " progress " + currentProgressToSameRef + ", player_" + anotherPlayerTag + " progress " + anotherProgressToSameRef + ", overall_progress " + m_progress);


        // Picks the painting for the overall start plus m_progress seconds; this needs
        // mOverallStartDate to be set.
        ImageRecordingsResourcesModel.ImageResource newSuitableIR = mPaintingResHelper.getImageResourceSuitableForDate(new Date(mOverallStartDate.getTime() + (m_progress*1000)));
        setSuitableIR(newSuitableIR);
        // Runs on every progress event, so a painting that was downloading is shown on a later
        // tick once it is ready.
        showPainting();

        mUIListener.onPlayingProgress(m_progress, (int)mOverallDuration);
        Log.i(TAG, "[DualVidPresenter] update [Overall] progress: " + m_progress + "/" + mOverallDuration);

        // keep both players in step: the one ahead waits for the other
        if (currentProgressToSameRef > anotherProgressToSameRef) {
            Log.i(TAG, "[DualVidPresenter] should pause player_" + playerTag
                    + ", resume player_" + anotherPlayerTag);
            // Both commands go to the UI thread; runOnUiThread runs them at once when already on
            // that thread, otherwise it queues them.
            dispatchToUIThread(new Runnable() {
                @Override
                public void run() {
                    currentPlayer.pause();
                    anotherPlayer.resume();
                }
            });
        } else if (currentProgressToSameRef < anotherProgressToSameRef) {
            // The current player is behind, so the other one waits.
            Log.i(TAG, "[DualVidPresenter] should pause player_" + anotherPlayerTag);
            dispatchToUIThread(new Runnable() {
                @Override
                public void run() {
                    anotherPlayer.pause();
                }
            });
        } else {
            // Equal positions: the other player, which may have been paused to wait, resumes so
            // both run together.
            Log.i(TAG, "[DualVidPresenter] should resume player_" + anotherPlayerTag);
            dispatchToUIThread(new Runnable() {
                @Override
                public void run() {
                    anotherPlayer.resume();
                }
            });
        }
    }

    /**
     * Decisions use the status queried from both players, not the playerStatus argument, which is
     * only forwarded to the seeking helper.
     */
    @Override
    public void onPlayerStatus(int playerTag, int playerStatus) {
        ICRCRecordVideoPlayer currentPlayer = playerTag == PLAYER_TAG_1 ? mVideoPlayer1 : mVideoPlayer2;
        ICRCRecordVideoPlayer anotherPlayer = playerTag == PLAYER_TAG_1 ? mVideoPlayer2 : mVideoPlayer1;
        VideoResourcePlayHelper currentPlayerHelper = playerTag == PLAYER_TAG_1 ? mVidResHelper1 : mVidResHelper2;
        VideoResourcePlayHelper anotherPlayerHelper = playerTag == PLAYER_TAG_1 ? mVidResHelper2 : mVidResHelper1;
        int anotherPlayerTag = playerTag == PLAYER_TAG_1 ? PLAYER_TAG_2 : PLAYER_TAG_1;

        if (mVideoSeekingHelper.isWorking()) {
            mVideoSeekingHelper.onPlayerStatus(playerTag, playerStatus);
            return;
        }

        switch (currentPlayer.getPlayerStatus()) {
            case ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED: {
                Log.i(TAG, "Player_" + playerTag + " going to play next video...");
                // play the next video from the helper, unless the user stopped the replay
                String nextUrl = mLastUIAction == UI_ACTION_STOP ? null : currentPlayerHelper.getNextUrlToPlay();
                // runOnUiThread may run this play before or after the status check below,
                // depending on the calling thread.
                dispatchToUIThread(new Runnable() {
                    @Override
                    public void run() {
                        currentPlayer.play(nextUrl);
                    }
                });

                // The overall status comes from the pair of player states; the current player is
                // stopped here.
                switch (anotherPlayer.getPlayerStatus()) {
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED:
                        // The presentation counts as stopped only when both players are stopped
                        // and the user stopped it or both helpers have played everything.
                        // Otherwise the status is left alone, since the play just posted will
                        // report again.
                        if (mLastUIAction == UI_ACTION_STOP
                                || (currentPlayerHelper.isAllPlayed() && anotherPlayerHelper.isAllPlayed())) {
                            Log.i(TAG, "Both players are stopped and no video to play.");
                            updatePlayerStatus(DUAL_VID_AND_PIC_PLAYER_STATUS_STOPPED);
                        } else {
                            Log.i(TAG, "Both players are stopped and have video to play.");
                        }
                        break;
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_PAUSED: {
                        Log.i(TAG, "player_" + playerTag + " is stopped, player " + anotherPlayerTag + " is paused.");
                        // As in the PAUSED/PAUSED case, the other player's pause may be only the
                        // catch-up pause: after play, seek or resume, it plays on.
                        if (isUIWantToPlay()) {
                            dispatchToUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    anotherPlayer.resume();
                                }
                            });
                            updatePlayerStatus(DUAL_VID_AND_PIC_PLAYER_STATUS_PLAYING);
                        } else {
                            updatePlayerStatus(DUAL_VID_AND_PIC_PLAYER_STATUS_PAUSED);
                        }
                    }
                        break;
                    // The other player is still active, so the presentation keeps playing while
                    // this one loads its next video.
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_PLAYING:
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_RESOLVING:
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_SEEKING_DURING_PLAYING:
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_SEEKING_DURING_PAUSED:
                        updatePlayerStatus(DUAL_VID_AND_PIC_PLAYER_STATUS_PLAYING);
                        break;
                }
            }
                break;
            // The current player is paused; the result depends on why the other one is not
            // running.
            case ICRCRecordVideoPlayer.PLAYER_STATUS_PAUSED: {
                switch (anotherPlayer.getPlayerStatus()) {
                    // With one player paused and the other stopped, the presentation counts as
                    // paused.
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED:
                        updatePlayerStatus(DUAL_VID_AND_PIC_PLAYER_STATUS_PAUSED);
                        break;
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_PAUSED:
                        if (isUIWantToPlay()) {
                            updatePlayerStatus(DUAL_VID_AND_PIC_PLAYER_STATUS_PLAYING);
                        } else {
                            updatePlayerStatus(DUAL_VID_AND_PIC_PLAYER_STATUS_PAUSED);
                        }
                        break;
                    // The other player is active, so this pause is the catch-up wait from
                    // onPlayingProgress and the overall status stays as it is.
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_PLAYING:
                        break;
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_RESOLVING:
                        break;
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_SEEKING_DURING_PLAYING:
                        break;
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_SEEKING_DURING_PAUSED:
                        break;
                }
            }
                break;
            // The current player is active; the presentation is playing unless the other player is
            // paused.
            case ICRCRecordVideoPlayer.PLAYER_STATUS_PLAYING:
            case ICRCRecordVideoPlayer.PLAYER_STATUS_RESOLVING:
            case ICRCRecordVideoPlayer.PLAYER_STATUS_SEEKING_DURING_PLAYING:
            case ICRCRecordVideoPlayer.PLAYER_STATUS_SEEKING_DURING_PAUSED:
            {

                switch (anotherPlayer.getPlayerStatus()) {
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED:
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_PLAYING:
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_RESOLVING:
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_SEEKING_DURING_PLAYING:
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_SEEKING_DURING_PAUSED:
                        updatePlayerStatus(DUAL_VID_AND_PIC_PLAYER_STATUS_PLAYING);
                        break;
                    // A paused other player means a catch-up wait, so the status is not changed.
                    case ICRCRecordVideoPlayer.PLAYER_STATUS_PAUSED:
                        break;
                }
            }
                break;
            // Unrecognised player states are only logged.
            default:
                Log.w(TAG, "player_" + playerTag + " is " + currentPlayer.getPlayerStatus());
                break;
        }
    }

    /**
     * Unlike stop_vid and pause_vid, play_vid and resume_vid have no null check, so play and
     * resume need both players set.
     */
    private void play_vid(ICRCRecordVideoPlayer player, String url) {
        player.play(url);
    }

    /**
     * stop() passes true; the seeking jobs call the player's stop with false.
     */
    private void stop_vid(ICRCRecordVideoPlayer player, boolean isSync) {
        if (player == null) { return ; }
        player.stop(isSync);
    }

    private void pause_vid(ICRCRecordVideoPlayer player) {
        if (player == null) { return ; }
        player.pause();
    }

    /**
     * Converts an overall offset into a file and a position inside it. Example: seek2Sec 90 with
     * an overall start of 10:00:00 targets 10:01:30; the helper switches to the video covering
     * that moment and returns the offset within it. The job is then queued for the seeking helper.
     */
    private void seek_vid(ICRCRecordVideoPlayer player, VideoResourcePlayHelper helper, int seek2Sec) {
        Date seek2Date = new Date(mOverallStartDate.getTime() + seek2Sec*1000);
        Log.w(TAG, "[DualVidPresenter] seeking overall date: " + seek2Date + ", playerTag:" + player.getTag());
        int seek2SecAfter = helper.switchToSuitableVidOfDateAndGetConvertedPosition(seek2Date);
        Log.w(TAG, "[DualVidPresenter] switch vid res and jump to new position: " + seek2SecAfter + ", playerTag:" + player.getTag());
        String seekToUrl = helper.getUrlOfCurrentVidRes();
        Log.w(TAG, "[DualVidPresenter] switch to url: "+seekToUrl+", playerTag:" + player.getTag());
        // VideoSeekingJob is an inner class of the helper, so it has to be created through a
        // helper instance.
        VideoSeekingOneByOneHelper.VideoSeekingJob j = mVideoSeekingHelper.new VideoSeekingJob();
        j.player = player;
        j.urlToPlay = seekToUrl;
        j.positionToSeek = seek2SecAfter;
        mVideoSeekingHelper.addJob(j);
    }

    private void resume_vid(ICRCRecordVideoPlayer player) {
        player.resume();
    }

    /**
     * Moves players to their seek targets one at a time. A job passes through INIT, WAIT_FOR_STOP,
     * WAIT_FOR_PLAYING and WAIT_FOR_PAUSED_THEN_SEEK to WAIT_FOR_PLAYING_AFTER_SEEK, and reaches
     * DONE once progress arrives at the target. It receives player events only as the presenter
     * forwards them while isWorking is true.
     */
    private class VideoSeekingOneByOneHelper implements ICRCPlayerEventListener {
        private static final String TAG = "VidSeekOneByOneHelper";

        /**
         * True from start until the list empties in doJobs; it decides whether the presenter hands
         * events here.
         */
        private boolean mIsWorking = false;
        private CompleteListener completeListener = null;
        private List<VideoSeekingJob> list_job_pending = new ArrayList<>();
        private Map<String, VideoSeekingJob> map_tag_and_job_done = new HashMap<>();
        private VideoSeekingJob currentJob = null;

        VideoSeekingOneByOneHelper() {
            resetHelper();
        }

        /**
         * The completion listener must be stored before doJobs, because an empty list completes at
         * once.
         */
        private void start(CompleteListener complete) {
            Log.i(TAG, "Start working");
            mIsWorking = true;
            completeListener = complete;
            stopAllPlayers();
            doJobs();
        }

        /**
         * Stops every pending player first, so neither keeps playing from its old position while
         * the other job runs.
         */
        void stopAllPlayers() {
            for (VideoSeekingJob j : list_job_pending) {
                j.stop();
            }
        }

        /**
         * The helper is reset before the listener runs, so the listener's own onPlayerStatus calls
         * go through the presenter's normal logic instead of coming back here.
         */
        private void doJobs() {
            if (list_job_pending.size() == 0) {
                stop();
                if (completeListener != null) {
                    completeListener.onComplete();
                }
               return;
            }
            // Takes the first job; its player is told to stop, and the job moves on when STOPPED
            // arrives through onPlayerStatus.
            currentJob = list_job_pending.remove(0);
            currentJob.setStatus(VideoSeekingJob.JOB_STATUS_WAIT_FOR_STOP);
            currentJob.player.stop(false);
        }

        private void stop() {
            Log.i(TAG, "Stop working");
            resetHelper();
        }

        private void resetHelper() {
            list_job_pending.clear();
            map_tag_and_job_done.clear();
            mIsWorking = false;
        }

        private boolean isWorking() {
            return mIsWorking;
        }

        /**
         * Jobs without a player are dropped; front insertion means jobs run in the reverse order
         * of adding.
         */
        private void addJob(VideoSeekingJob j) {
            if (!j.isValid()) {
                return;
            }
            j.setStatus(VideoSeekingJob.JOB_STATUS_INIT);
            list_job_pending.add(0, j);
        }

        /**
         * Only progress from the current job's player counts; other players' events are ignored
         * while a seek is running.
         */
        @Override
        public void onPlayingProgress(int playerTag, int progress, int totalTime) {
            if (currentJob == null) { return; }
            if (playerTag != currentJob.player.getTag()) { return; }

            if (VideoSeekingJob.JOB_STATUS_WAIT_FOR_PLAYING_AFTER_SEEK == currentJob.jobStatus) {
                // The seek counts as done once playback has reached the target position; a seek to a
                // video's last second gives no progress past it.
                if (progress >= currentJob.positionToSeek) {
                    currentJob.setStatus(VideoSeekingJob.JOB_STATUS_DONE);
                    doJobs();
                }
            }
        }

        /**
         * Status events pass only when they belong to the current job's player and match the state
         * that job is waiting for, as decided by isInterested.
         */
        @Override
        public void onPlayerStatus(int playerTag, int status) {
            if (currentJob == null) {
                return;
            }
            if (playerTag != currentJob.player.getTag()) {
                return;
            }
            if (!currentJob.isInterested(status)) {
                return;
            }

            switch (status) {
                case ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED: {
                    // Without a URL or with position -1 the job ends right after the stop; seek's
                    // completion callback then forwards STOPPED so that player moves on to its
                    // next video.
                    if (currentJob.canSeek()) {
                        currentJob.setStatus(VideoSeekingJob.JOB_STATUS_WAIT_FOR_PLAYING);
                        currentJob.playUrl();
                    } else {
                        currentJob.setStatus(VideoSeekingJob.JOB_STATUS_DONE);
                        doJobs();
                    }
                }
                    break;
                // WAIT_FOR_PAUSED is never set in this class, so this branch changes nothing with
                // the shown code.
                case ICRCRecordVideoPlayer.PLAYER_STATUS_PAUSED: {
                    if (VideoSeekingJob.JOB_STATUS_WAIT_FOR_PAUSED == currentJob.jobStatus) {
                        currentJob.setStatus(VideoSeekingJob.JOB_STATUS_DONE);
                    }
                }
                    break;
                // Once the new URL is playing, the seek is scheduled; the position check then
                // moves over to progress events.
                case ICRCRecordVideoPlayer.PLAYER_STATUS_PLAYING: {
                    if (VideoSeekingJob.JOB_STATUS_WAIT_FOR_PLAYING == currentJob.jobStatus) {
                        currentJob.setStatus(VideoSeekingJob.JOB_STATUS_WAIT_FOR_PAUSED_THEN_SEEK);
                        currentJob.goSeek();
                    }
                }
                    break;
            }
        }

        /**
         * One player's seek request: the player, the URL to load and the position inside that
         * file.
         */
        private class VideoSeekingJob {
            private static final String TAG = "VideoSeekingJob";

            /**
             * INIT and DONE lie outside 0 to 4, so isInterested accepts no status event in either
             * state.
             */
            private static final int JOB_STATUS_INIT = 99;
            private static final int JOB_STATUS_WAIT_FOR_STOP = 0;
            private static final int JOB_STATUS_WAIT_FOR_PLAYING = 1;
            private static final int JOB_STATUS_WAIT_FOR_PLAYING_AFTER_SEEK = 2;

            private static final int JOB_STATUS_WAIT_FOR_PAUSED = 3;
            private static final int JOB_STATUS_WAIT_FOR_PAUSED_THEN_SEEK = 4;
            private static final int JOB_STATUS_DONE = 98;

            ICRCRecordVideoPlayer player = null;
            String urlToPlay = null;
            /**
             * -1 marks "no position", and canSeek then rejects the job.
             */
            int positionToSeek = -1;
            int jobStatus = JOB_STATUS_INIT;

            void playUrl() {
                player.play(urlToPlay);
            }
            // seek after a delay of 5 seconds
            void goSeek() {
                // A Handler built with no arguments uses the calling thread's Looper, so this must
                // run on a thread that has one. The status changes only when the runnable fires,
                // so progress events during the delay are ignored.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        player.seek(positionToSeek);
                        setStatus(JOB_STATUS_WAIT_FOR_PLAYING_AFTER_SEEK);
                    }
                }, 5*1000);
            }
            void pause() {
                player.pause();
            }
            void stop() {
                player.stop(false);
            }
            /**
             * A job needs a player, because every step calls into it.
             */
            boolean isValid() {
                if (player == null) {
                    return false;
                }
                return true;
            }
            /**
             * Both a URL and a position are needed; otherwise the job is finished as soon as its
             * player has stopped.
             */
            boolean canSeek() {
                if (urlToPlay == null) {
                    return false;
                }
                if (-1 == positionToSeek) {
                    return false;
                }
                return true;
            }
            private String getJobStatusStr(int status) {
                String str = "Invalid Job status: " + status;
                switch (status) {
                    case JOB_STATUS_INIT:
                        str = "INIT";
                        break;
                    case JOB_STATUS_DONE:
                        str = "DONE";
                        break;
                    case JOB_STATUS_WAIT_FOR_STOP:
                        str = "WAIT_FOR_STOP";
                        break;
                    case JOB_STATUS_WAIT_FOR_PLAYING:
                        str = "WAIT_FOR_PLAYING";
                        break;
                    case JOB_STATUS_WAIT_FOR_PLAYING_AFTER_SEEK:
                        str = "WAIT_FOR_PLAYING_AFTER_SEEK";
                        break;
                    case JOB_STATUS_WAIT_FOR_PAUSED:
                        str = "WAIT_FOR_PAUSED";
                        break;
                    case JOB_STATUS_WAIT_FOR_PAUSED_THEN_SEEK:
                        str = "WAIT_FOR_PAUSED_THEN_SEEK";
                        break;
                }
                return str;
            }
            /**
             * Only the three waiting states that expect a status event can accept one; all other
             * job states return false.
             */
            private boolean isInterested(int playerStatus) {
                switch (jobStatus) {
                    case JOB_STATUS_WAIT_FOR_STOP:
                        if (ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED == playerStatus) {
                            return true;
                        }
                        break;
                    case JOB_STATUS_WAIT_FOR_PLAYING:
                        if (ICRCRecordVideoPlayer.PLAYER_STATUS_PLAYING == playerStatus) {
                            return true;
                        }
                        break;
                    case JOB_STATUS_WAIT_FOR_PAUSED:
                        if (ICRCRecordVideoPlayer.PLAYER_STATUS_PAUSED == playerStatus) {
                            return true;
                        }
                        break;
                }
                return false;
            }
            void setStatus(int status) {
                logI( "change status from " + getJobStatusStr(jobStatus) + " to " + getJobStatusStr(status));
                jobStatus = status;
            }
            /**
             * Needs a non-null player, which addJob makes sure of for queued jobs.
             */
            void logI(String msg) {
                Log.i(TAG, "player_" + player.getTag() + ", " + msg);
            }
        }
    }

    /**
     * Steps in order: nothing matches, so clear the view; still downloading, so wait; not yet
     * fetched, so start the download; ready, so fetch the bitmap and show it.
     */
    private void showPainting() {
        if (mSuitableIR == null) {
            clearPainting();
            return ;
        }
        if (mSuitableIR.isDownloading()) {
            Log.i(TAG, "showPainting aborted for is downloading...");
            return;
        }
        // The painting helper downloads it, reporting its status and progress; it shows once it is in.
        if (!mSuitableIR.isReady()) {
            mPaintingResHelper.prepareImageResource(mSuitableIR);
            return;
        }
        // Only the finished image matters here; the requester string is passed to the UI as the
        // description.
        mSuitableIR.getImage(new ImageRecordingsResourcesModel.ImageResource.IGetImageCallback() {
            @Override
            public void onProgress(int progress) {
            }
            @Override
            public void onImage(Bitmap bm, String requester) {
                mUIListener.showPainting(bm, requester);
            }
        });
    }
    /**
     * A null bitmap with an empty description tells the UI to remove the painting.
     */
    private void clearPainting() {
        mUIListener.showPainting(null, "");
    }

    /**
     * The downloading flag goes to the UI; once downloading ends and the current painting is
     * ready, it is shown at once instead of waiting for the next progress event.
     */
    @Override
    public void onPaintingHelperStatus(int helperStatus) {
        boolean isDownloading = helperStatus == PaintingResourcePlayHelper.CRC_RECORD_IMAGE_HELPER_STATUS_DOWNLOADING;
        mUIListener.onPaintingStatus(isDownloading);
        if (!isDownloading && mSuitableIR != null && mSuitableIR.isReady()) {
            showPainting();
        }
    }

    /**
     * @return true if mSuitableIR has been changed
     */
    private boolean setSuitableIR(ImageRecordingsResourcesModel.ImageResource ir) {
        // Example: the current painting is A and B arrives; they differ, so A's bitmap is freed
        // and true is returned. A again returns false. Null always returns true and frees any
        // current bitmap.
        boolean changed = false;
        if (ir == null) {
            if (mSuitableIR != null) {
                mSuitableIR.clearBitmap();
            }
            mSuitableIR = ir;
            changed = true;
        } else {
            if (mSuitableIR != null) {
                if (!mSuitableIR.equals(ir)) {
                    mSuitableIR.clearBitmap();
                    changed = true;
                } else {
                    changed = false;
                }
            } else {
                changed = true;
            }
            mSuitableIR = ir;
        }
        return changed;
    }

    /**
     * PLAY, SEEK and RESUME mean the user expects playback, so a pause by one player is read as a
     * catch-up wait and not a user pause.
     */
    private boolean isUIWantToPlay() {
        switch (mLastUIAction) {
            case UI_ACTION_PLAY:
            case UI_ACTION_SEEK:
            case UI_ACTION_RESUME:
                Log.d(TAG, "[DualVidPresenter] isUIWantToPlay yes.");
                return true;
            case UI_ACTION_PAUSE:
            case UI_ACTION_STOP:
            default:
                Log.d(TAG, "[DualVidPresenter] isUIWantToPlay no.");
        }
        return false;
    }

    /**
     * Throws ClassCastException if the context given to the constructor is not an Activity.
     */
    private void dispatchToUIThread(Runnable runnable) {
        ((Activity)mContext).runOnUiThread(runnable);
    }
}
