/*
 * Plays back a recorded meeting on a full-screen page with two video views, a painting image, a
 * play/pause button, a seek bar and elapsed and total time labels. Pressing play while stopped
 * starts a chain: video resources are resolved first, then painting resources. Only when both
 * succeed are the two players created, the shared presenter wired to them and playback started.
 * The single UI state in mPlayerStatus gates this chain, and resolver callbacks are dropped unless
 * it is RESOLVING. The presenter reports status, progress and paintings back through the
 * UIDelegate methods, which move onto the UI thread before touching views; finish() stops the
 * presenter and destroys the players.
 */
package com.caldeno.minimeeting4android2;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.TIMManager;
import com.tencent.TIMUserStatusListener;
import com.tencent.rtmp.TXLiveBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RecordPlayingActivity extends AppCompatActivity implements
        IVideoRecordingsResourceCustomer,
        IImageRecordingResourcesCustomer,
        DualVideoAndPaintingRecordingPlayPresenter.UIDelegate,
        SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "RecordPlayingActivity";
    /**
     * UI-side play states, kept apart from the presenter's own status codes. onPlayerStatus maps
     * presenter codes onto these, and RESOLVING exists only on this side, while resources are
     * being fetched.
     */
    private static final int UI_PLAYER_STATUS_STOPPED = 0;
    private static final int UI_PLAYER_STATUS_PAUSED = 1;
    private static final int UI_PLAYER_STATUS_PLAYING = 2;
    private static final int UI_PLAYER_STATUS_RESOLVING = 3;
    private static final int UI_PLAYER_STATUS_SEEKING = 4;

    /**
     * Index into the globally cached meeting record list; onCreate overwrites the -1 with the
     * intent extra, or 0 when the extra is absent.
     */
    private int mRecordDataIdx = -1;
    private int mPlayerStatus = UI_PLAYER_STATUS_STOPPED; //UI Status
    private VideoRecordingsResourceModel mVideoRecordingsResourceModel;
    private ImageRecordingsResourcesModel mImageRecordingsResourcesModel;
    private ICRCRecordVideoPlayer mVideoPlayer1;
    private ICRCRecordVideoPlayer mVideoPlayer2;
    private DualVideoAndPaintingRecordingPlayPresenter mPlayPresenter = null;

    private ImageButton mIBPlayOrPause = null;
    private TextView mTVCurrentProgress = null;
    private TextView mTVDuration = null;
    private SeekBar mSeekBar = null;
    private ImageView mPaintingAreaIV = null;
    private TextView mPaintingDespTV = null;
    private ProgressBar mPaintingDownloadingPB = null;

    /**
     * True only while a drag that began during playback is under way; cleared when the seek is
     * sent or when PLAYING is reported again.
     */
    private boolean mIsSeekBarSeeking = false;
    /**
     * Target position, in the same seconds the bar uses, of the pending seek; only user moves
     * during such a drag update it.
     */
    private int mSeekingPosition = 0;
    /**
     * Set for any drag whatever the play state; while set, presenter progress updates leave the
     * thumb where the finger is.
     */
    private boolean mIsDraggingSeekBar = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Keeps the screen on during playback; cleanUpBeforeFinish clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.record_play);
        mRecordDataIdx = getIntent().getIntExtra(Constants.k_str_recording_data_idx_key, 0);

        runTests();
        configUI();

        Log.i(TAG, "using tencent liteav sdk version: " + TXLiveBase.getSDKVersionStr());

        // On forced logout or an expired signature, shows a non-cancellable alert whose OK closes
        // this activity and then notifies RecordingsFragment's static dismiss helper.
        // showAlertOnUI posts to the UI thread, so the thread the callback arrives on does not
        // matter. The listener is removed again in cleanUpBeforeFinish.
        TIMManager.getInstance().setUserStatusListener(new TIMUserStatusListener() {
            @Override
            public void onForceOffline() {
                showAlertOnUI(getString(R.string.accountLoggedOnAnotherDevice), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onExit();
                        RecordingsFragment.dismissHelper.onDismissActivity();
                    }
                });
            }

            @Override
            public void onUserSigExpired() {
                showAlertOnUI(getString(R.string.accountSigOutdated), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onExit();
                        RecordingsFragment.dismissHelper.onDismissActivity();
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        // Leaving the foreground pauses rather than stops, so the presenter keeps its position.
        playerPause();
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    /**
     * Creates the presenter once, then resets and re-feeds it on every successful resolve, so a
     * replay after STOPPED starts from the freshly fetched resources. Up to two video sets are
     * passed and missing ones become null: one set gives (set0, null), an empty list gives (null,
     * null), and sets past the second are not passed. It must run after initPlayers, because it
     * hands the players over.
     */
    private void setupPlayPresenter() {
        if (mPlayPresenter == null) {//One Time
            mPlayPresenter = new DualVideoAndPaintingRecordingPlayPresenter(this, this);
        }

        mPlayPresenter.resetPresenter();
        mPlayPresenter.setPaintingResource(mImageRecordingsResourcesModel.getImageResourceSet());
        mPlayPresenter.setVidPlayers(mVideoPlayer1, mVideoPlayer2);
        List<VideoRecordingsResourceModel.VideoRecordingResourceSet> vidResSetList = mVideoRecordingsResourceModel.getVidResSetList();
        if (vidResSetList.size() > 1) {
            mPlayPresenter.setVideoResourceSets(vidResSetList.get(0), vidResSetList.get(1));
        } else if (vidResSetList.size() == 1) {
            mPlayPresenter.setVideoResourceSets(vidResSetList.get(0), null);
        } else {
            mPlayPresenter.setVideoResourceSets(null, null);
        }

        mPlayPresenter.setRecordDateIdx(mRecordDataIdx);
    }

    /**
     * Enters RESOLVING before requesting anything, because every resolver callback drops results
     * that arrive in any other state.
     */
    private void prepareRecordingResourcesThenPlay() {
        mPlayerStatus = UI_PLAYER_STATUS_RESOLVING;
        prepareVideoResources();
    }

    private void prepareVideoResources() {
        // A new model per attempt, keyed by the record's order number; results return through
        // getVidResStatusUpdate and getVidResResolveCompleted.
        mVideoRecordingsResourceModel = new VideoRecordingsResourceModel(getMeetingRecordData().getOrdernum(), this);
        mVideoRecordingsResourceModel.getResources();
    }

    private void preparePaintingResources() {
        // Requested only after the videos resolve; results return through
        // getImageResourcesStatusUpdate and getImageResourcesResult.
        mImageRecordingsResourcesModel = new ImageRecordingsResourcesModel(getMeetingRecordData(), this, this);
        mImageRecordingsResourcesModel.getImageResources();
    }

    private void prepareRecordingResourcesFailed() {
        // Back to STOPPED so the button can restart the whole chain; the failure message stays on
        // the status line.
        mPlayerStatus = UI_PLAYER_STATUS_STOPPED;
    }

    /**
     * Order matters: the players must exist before the presenter is given them, and play needs a
     * configured presenter. The UI state stays RESOLVING until the presenter reports PLAYING.
     */
    private void prepareRecordingResourcesSucc() {
        initPlayers();
        setupPlayPresenter();
        playerPlay();
    }

    private CRCMeetingRecordsData.DataBean getMeetingRecordData() {
        // The index must fall within the cached list, otherwise get throws.
        return GlobalDataStore.recordsData.getCache().getData().get(mRecordDataIdx);
    }

    /**
     * Each player is bound once to its own view, with this activity passed along, and is reused on
     * later replays.
     */
    private void initPlayers() {
        if (mVideoPlayer1 == null) {
            mVideoPlayer1 = new CRCRecordVideoPlayerImpl();
            mVideoPlayer1.setCRCVideoView((CRCRecordVideoView) findViewById(R.id.crc_record_video_view_1st), this);
        }
        if (mVideoPlayer2 == null) {
            mVideoPlayer2 = new CRCRecordVideoPlayerImpl();
            mVideoPlayer2.setCRCVideoView((CRCRecordVideoView) findViewById(R.id.crc_record_video_view_2nd), this);
        }
    }

    /**
     * Must run before any callback fires, because the status and progress callbacks write to the
     * views cached here.
     */
    private void configUI() {
        findViewById(R.id.cl_record_cover_middle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCoverBars();
            }
        });
        findViewById(R.id.imageButton_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExit();
            }
        });
        findViewById(R.id.imageButton_playOrPause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayOrPause();
            }
        });
        mIBPlayOrPause = (ImageButton)findViewById(R.id.imageButton_playOrPause);
        mTVCurrentProgress = (TextView)findViewById(R.id.tv_current_time);
        mTVDuration = (TextView)findViewById(R.id.tv_total_time);
        mSeekBar = (SeekBar)findViewById(R.id.seekBar);
        mPaintingAreaIV = (ImageView)findViewById(R.id.imageView_painting);
        mPaintingDespTV = (TextView)findViewById(R.id.tv_painting_desp);
        mPaintingDownloadingPB = (ProgressBar)findViewById(R.id.pb_downloading_painting);

        mSeekBar.setOnSeekBarChangeListener(this);
    }

    private void onPlayOrPause() {
        // The single button drives the state machine: STOPPED starts resolving, PLAYING pauses and
        // PAUSED resumes. Taps during RESOLVING or SEEKING are ignored.
        switch (mPlayerStatus) {
            case UI_PLAYER_STATUS_STOPPED:
                prepareRecordingResourcesThenPlay();
                break;
            case UI_PLAYER_STATUS_PLAYING:
                playerPause();
                break;
            case UI_PLAYER_STATUS_PAUSED:
                playerResume();
                break;
            default:
                break;
        }
    }

    private void playerPause() {
        // The null check lets onStop call this before any playback was ever set up.
        if (mPlayPresenter == null) {
            return;
        }
        mPlayPresenter.pause();
    }

    private void playerPlay() {
        mPlayPresenter.play();
    }

    private void playerResume() {
        // Reached only from PAUSED, a state set only from presenter callbacks, so the presenter
        // exists here.
        mPlayPresenter.resume();
    }

    private void onExit() {
        finish();
    }

    private void toggleCoverBars() {
        // Reads the top bar's visibility and applies the opposite to both bars and the caption, so
        // the three flip together; a visible top bar makes all three INVISIBLE.
        int expectedVisible = findViewById(R.id.cl_record_cover_top_bar).getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        findViewById(R.id.cl_record_cover_top_bar).setVisibility(expectedVisible);
        findViewById(R.id.cl_record_cover_bottom_bar).setVisibility(expectedVisible);
        mPaintingDespTV.setVisibility(expectedVisible);
    }

    @Override
    public void finish() {
        Log.i(TAG, "finish");
        // Playback is released before the framework finish runs.
        cleanUpBeforeFinish();
        super.finish();
        cleanUpAfterFinish();
    }

    private void cleanUpBeforeFinish() {
        // Each release is null-checked because finish can come before any play, for example when
        // the exit button is pressed at once.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Detaching the listener means a later logout event no longer raises an alert on this
        // finishing activity.
        TIMManager.getInstance().setUserStatusListener(null);
        if (mPlayPresenter != null) {
            mPlayPresenter.stop();
            mPlayPresenter.resetPresenter();
        }
        if (mVideoPlayer1 != null) {
            mVideoPlayer1.destroy();
        }
        if (mVideoPlayer2 != null) {
            mVideoPlayer2.destroy();
        }
    }

    private void cleanUpAfterFinish() {
    }

    private void showStatus(final String status) {
        // Posts to the UI thread so callers on any thread can use it; an empty string clears the
        // status line.
        dispatchToUIThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "" + status);
                ((TextView)findViewById(R.id.tv_status)).setText(status);
            }
        });
    }

    private void setUIStatusOnUIThread(final int status) {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run() {
                setUIStatus(status);
            }
        });
    }

    private void showAlertOnUI(final String reason, final DialogInterface.OnClickListener l) {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "alert " + reason);
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordPlayingActivity.this);
                // With no listener, OK only closes the dialog. The dialog cannot be cancelled, so
                // the user must press OK, which is what runs the exit in the logout handlers.
                if (l == null) {
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    builder.setPositiveButton(R.string.OK, l);
                }
                AlertDialog dialog = builder.create();
                dialog.setMessage(reason);
                dialog.setTitle("");
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    private void paintingIsDownloading() {
        mPaintingDownloadingPB.setVisibility(View.VISIBLE);
    }

    private void paintingIsNotDownloading() {
        mPaintingDownloadingPB.setVisibility(View.INVISIBLE);
    }

    /**
     * Produces a readable name for logging only; codes outside the five states are reported with
     * their number.
     */
    private String strUIStatusOf(int status) {
        switch (status) {
            case UI_PLAYER_STATUS_PAUSED:
                return "UI_PAUSED";
            case UI_PLAYER_STATUS_SEEKING:
                return "UI_SEEKING";
            case UI_PLAYER_STATUS_RESOLVING:
                return "UI_RESOLVING";
            case UI_PLAYER_STATUS_PLAYING:
                return "UI_PLAYING";
            case UI_PLAYER_STATUS_STOPPED:
                return "UI_STOPPED";
            default:
                return "Unknow UI Status:" + status;
        }
    }

    /**
     * Updates widgets for the new state and stores it last. The store must come last because the
     * PLAYING branch checks the previous state, clearing the status text only on the first PLAYING
     * after RESOLVING. PLAYING also ends any seek by resetting the seek fields, and STOPPED resets
     * the bar, time label and painting. Call it only on the UI thread.
     */
    private void setUIStatus(int status) {
        Log.w(TAG, "[setUIStatus] :" + strUIStatusOf(status));
        switch (status) {
            case UI_PLAYER_STATUS_PAUSED:
                mIBPlayOrPause.setImageResource(R.drawable.start);
                break;
            case UI_PLAYER_STATUS_PLAYING:
                if (mPlayerStatus == UI_PLAYER_STATUS_RESOLVING) {
                    showStatus("");
                }
                mIBPlayOrPause.setImageResource(R.drawable.suspend);
                hideSeekingAnimation();
                mIsSeekBarSeeking = false;
                mSeekingPosition = 0;
                break;
            case UI_PLAYER_STATUS_STOPPED:
                mIBPlayOrPause.setImageResource(R.drawable.start);
                mPaintingDespTV.setText("");
                mPaintingAreaIV.setImageBitmap(null);
                mSeekBar.setProgress(0);
                mTVCurrentProgress.setText("00:00:00");
                break;
            case UI_PLAYER_STATUS_RESOLVING:
                break;
            case UI_PLAYER_STATUS_SEEKING:
                showSeekingAnimation();
                break;
            default:
                break;
        }
        mPlayerStatus = status;
    }

    @Override
    public void getVidResStatusUpdate(int strResId) {
        // Updates arriving outside a play attempt are dropped, so they cannot overwrite the status
        // line during playback.
        if (mPlayerStatus != UI_PLAYER_STATUS_RESOLVING) {
            return;
        }
        showStatus(getString(strResId));
    }

    @Override
    public void getVidResResolveCompleted(boolean succ, int strResId) {
        if (mPlayerStatus != UI_PLAYER_STATUS_RESOLVING) {
            return;
        }
        showStatus(getString(strResId));
        if (!succ) {
            prepareRecordingResourcesFailed();
            return;
        }
        preparePaintingResources();
    }

    @Override
    public void getImageResourcesStatusUpdate(int strResId) {
        if (mPlayerStatus != UI_PLAYER_STATUS_RESOLVING) {
            return;
        }
        showStatus(getString(strResId));
    }

    @Override
    public void getImageResourcesResult(boolean succ, int strResId) {
        if (mPlayerStatus != UI_PLAYER_STATUS_RESOLVING) {
            return;
        }
        showStatus(getString(strResId));
        if (!succ) {
            prepareRecordingResourcesFailed();
            return;
        }
        prepareRecordingResourcesSucc();
    }

    @Override
    public void onPlayerStatusDesp(int strResId) {
        showStatus(getString(strResId));
    }

    @Override
    public void onPlayerStatus(int status) {
        switch (status) {
            case DualVideoAndPaintingRecordingPlayPresenter.DUAL_VID_AND_PIC_PLAYER_STATUS_PAUSED:
                setUIStatusOnUIThread(UI_PLAYER_STATUS_PAUSED);
                break;
            case DualVideoAndPaintingRecordingPlayPresenter.DUAL_VID_AND_PIC_PLAYER_STATUS_PLAYING:
                setUIStatusOnUIThread(UI_PLAYER_STATUS_PLAYING);
                break;
            case DualVideoAndPaintingRecordingPlayPresenter.DUAL_VID_AND_PIC_PLAYER_STATUS_SEEKING:
                setUIStatusOnUIThread(UI_PLAYER_STATUS_SEEKING);
                break;
            case DualVideoAndPaintingRecordingPlayPresenter.DUAL_VID_AND_PIC_PLAYER_STATUS_STOPPED:
                setUIStatusOnUIThread(UI_PLAYER_STATUS_STOPPED);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayingProgress(int progress, final int duration) {
        final int safe_progress = progress >= 0 ? progress : 0;

        dispatchToUIThread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                // GMT keeps the millisecond Date from being shifted by the device's time zone
                // offset, so the label shows a pure duration.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                mTVCurrentProgress.setText(sdf.format(new Date(safe_progress*1000)));
                mTVDuration.setText(sdf.format(new Date(duration*1000)));
                if (!mIsDraggingSeekBar) {
                    mSeekBar.setProgress(safe_progress);
                }
                mSeekBar.setMax(duration);
            }
        });
    }

    @Override
    public void showPainting(final Bitmap bitmap, final String desp) {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run() {
                mPaintingDespTV.setText(desp);
                mPaintingAreaIV.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onPaintingStatus(boolean beginDownload) {
        if (beginDownload) {
            paintingIsDownloading();
        } else {
            showStatus("");
            paintingIsNotDownloading();
        }
    }

    @Override
    public void onPaintingDownloadingProgress(int percentage) {
        // Shows a percentage label, for example 42 appends "(42%)" to the downloading text.
        showStatus(getString(R.string.downloadingPic) + "(" + percentage + "%)");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        mTVCurrentProgress.setText(sdf.format(new Date(progress*1000)));
        if (!mIsSeekBarSeeking) {
            return;
        }
        if (!fromUser) {
            return;
        }
        mSeekingPosition = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsDraggingSeekBar = true;
        if (UI_PLAYER_STATUS_PLAYING != mPlayerStatus) {
            return;
        }
        mIsSeekBarSeeking = true;
        mSeekingPosition = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mIsDraggingSeekBar = false;
        if (!mIsSeekBarSeeking) {
            return;
        }
        setUIStatus(UI_PLAYER_STATUS_SEEKING);
        mIsSeekBarSeeking = false;
        mPlayPresenter.seek(mSeekingPosition);
    }

    private int calculateDpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5, truncated to 26.
        final float scale = getResources().getDisplayMetrics().density;
        return  (int) (dp * scale + 0.5f);
    }

    /**
     * Hooks called by setUIStatus for SEEKING and PLAYING; both have empty bodies.
     */
    private void showSeekingAnimation() {}
    private void hideSeekingAnimation() {}

    private void dispatchToUIThread(Runnable action) {
        // The one path for UI-thread work; runOnUiThread runs the action at once when already on
        // the UI thread and posts it otherwise.
        runOnUiThread(action);
    }

    private void runTests() {
    }

    private void testVODPlayer() {
    }

}
