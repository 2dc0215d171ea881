package com.caldeno.minimeeting4android2;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMGroupSystemElem;
import com.tencent.TIMGroupSystemElemType;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMMessagePriority;
import com.tencent.TIMUserProfile;
import com.tencent.TIMUserStatusListener;
import com.tencent.av.TIMAvManager;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveMemStatusLisenter;
import com.tencent.ilivesdk.core.ILiveLog;
import com.tencent.ilivesdk.core.ILiveRecordOption;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.core.ILiveRoomOption;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.ilivesdk.view.AVVideoView;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveConfig;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVLiveRoomOption;
import com.tencent.livesdk.ILVText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Becomes the live SDK message listener once a room is created or joined, since both room paths
 * register this activity in a new ILVLiveConfig just before the room call; text and other messages
 * are only logged, while custom commands drive the pb heartbeat tracking.
 */
public class CallActivity extends AppCompatActivity implements ILVLiveConfig.ILVLiveMsgListener {

    private final String TAG = "CallActivity";
    /**
     * The UI's view of the mic state. It starts false, so the single toggleMic call after entering
     * the room turns the mic on, and each later button press flips it.
     */
    private boolean bUIMicEnabled = false;

    private AVRootView mRootView = null;
    /**
     * Self and peer ids as spelled by the SDK's video events. Both stay null until onUserVideoOn
     * sees a matching id, and a null selfAccount blocks the swap in
     * makeSureSelfVideoIsOnSmallView.
     */
    private String peerAccount = null;
    private String selfAccount = null;
    /**
     * Recording ids returned by stopRecordVideo; uploadRecordings takes them off the end one per
     * request, so the list shrinks to empty as the uploads finish.
     */
    private List<String> mRecordingsToUpload = null;
    /**
     * Shared with the flicker animation helper; it is turned on when the recording hint appears
     * and off when the hint is hidden, both from main-thread runnables.
     */
    private AVRecordingSwitch mSwitch = new AVRecordingSwitch();
    private int mTotalRecordsCount = 0;
    /**
     * Upload counter shown as "n/total". It is reset to 0 before the first upload and incremented
     * before each request, so the first upload shows 1.
     */
    private int mUploadingIdx = -1;
    /**
     * Status text for the upload in progress; uploadSucc or uploadFailed appends the outcome to it
     * before the next upload overwrites it.
     */
    private String mLastUploadingDesp = "";
    /**
     * Position of this meeting in GlobalDataStore.meetingData's cached list, taken from the
     * launching intent with 0 as the default; every getMeetingData call indexes with it.
     */
    private int meetingDataIdx = 0;
    /**
     * Non-null only while the end-time check runs; stopCheckMeetingEndTime stops and clears it, so
     * a second stop call returns at once.
     */
    private CRCUtils.CRCTimer timer; //end time check
    /**
     * Has no workers until setup in onCreate fills its map; finish() stops every worker and drops
     * the helper to null.
     */
    private CRC20AVPBConnectionHelper mConnectionHelper = new CRC20AVPBConnectionHelper();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cleared again in finish(), so the screen stays on only while this activity is running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.call_view);

        lockScreenOrientationToPortrait();

        showStatusRes(R.string.init___);

        configUI();

        // Must be read before the setup and the enter call below, because both reach
        // getMeetingData through the account getters.
        meetingDataIdx = getIntent().getIntExtra(Constants.const_str_meetingDataIdx_key, 0);

        checkPermission();

        // mRootView is assigned here and initTencentAVContext dereferences it right after, so
        // these two calls cannot swap order.
        useAVRootView();

        initTencentAVContext();

        // Heartbeat results map onto the two pad labels: quit and timeout both paint the
        // disconnected state and CONNECTED paints the connected one; any other status value is
        // ignored.
        mConnectionHelper.setup(getSelfAccount_lower(), getPeerAccount_lower(), new ConnectionStatusListener() {
            @Override
            public void connectionStatusUpdate(String userName, int status) {
                if (status == CRC20AVPBConnectionHelper.DISCONNECTED_PB_QUIT
                        || status == CRC20AVPBConnectionHelper.DISCONNECTED_PB_TIMEOUT) {
                    onPBLeavedAVRoom(userName);
                }
                else if (status == CRC20AVPBConnectionHelper.CONNECTED) {
                    onPBJoinedAVRoom(userName);
                }
            }
        });

        printMeetingDebugInfo();

        // Starts the whole entry chain with the server check-in, whose success creates the room;
        // nothing after this line waits for it.
        callHaibinEnterConference();

        // If the account is logged in elsewhere or its signature expires, the user can only
        // acknowledge, after which the activity finishes and the meetings list's dismiss hook
        // runs; finish() later removes this listener.
        TIMManager.getInstance().setUserStatusListener(new TIMUserStatusListener() {
            @Override
            public void onForceOffline()
            {
                showAlertOnUI(getString(R.string.accountLoggedOnAnotherDevice), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                        MeetingsFragment.dismissHelper.onDismissActivity();
                    }
                });
            }

            @Override
            public void onUserSigExpired()
            {
                showAlertOnUI(getString(R.string.accountSigOutdated), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                        MeetingsFragment.dismissHelper.onDismissActivity();
                    }
                });
            }
        });
    }

    /**
     * Hides the end-time alert and wires the four buttons. Hang-up starts the exit chain rather
     * than finishing at once, so the pb exit notice, recording stop and uploads all run first.
     */
    private void configUI()
    {
        hideEndAlertTextView();

        Button btnOnhook = findViewById(R.id.btn_onhook);
        btnOnhook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitMeetingProcess();
            }
        });

        Button btnMic = findViewById(R.id.button_mute);
        btnMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                toggleMic();
            }
        });

        Button btnQRCode = findViewById(R.id.button_QRCode);
        btnQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showQRCode();
            }
        });

        Button btnInfo = findViewById(R.id.button_info);
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showInfo();
            }
        });
    }

    private void lockScreenOrientationToPortrait()
    {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void useAVRootView()
    {
        mRootView = findViewById(R.id.av_root_view);
    }

    /**
     * Flag handed to CRCUtils.addFlickerAnimationOn through the ICRCSwitch interface. Its private
     * turnOn and turnOff stay reachable from the enclosing activity, which is the only code that
     * flips it.
     */
    private static class AVRecordingSwitch implements CRCUtils.ICRCSwitch
    {
        private boolean mIsOn = false;

        @Override
        public boolean isOn()
        {
            return mIsOn;
        }

        private void turnOn()
        {
            mIsOn = true;
        }

        private void turnOff()
        {
            mIsOn = false;
        }
    }

    /**
     * Binds the root view to the live manager before any room is entered, then fixes the layout of
     * the view slots; the numeric gravity and the zero sub sizes are passed straight to
     * AVRootView.
     */
    private void initTencentAVContext()
    {
        Log.w(TAG, "initTencentAVContext");

        //global engine init
        ILVLiveManager.getInstance().setAvVideoView(mRootView);

        //update ui
        {
            mRootView.setAutoOrientation(false);

            mRootView.setGravity(2);
            mRootView.setSubMarginY(0);
            mRootView.setSubMarginX(0);
            mRootView.setSubPadding(0);
            mRootView.setSubWidth(0);
            mRootView.setSubHeight(0);

            // Runs once the root view has built its slot views: the self cover image is hidden,
            // and slot 0 gets rotation turned off plus a first-frame log hook.
            mRootView.setSubCreatedListener(new AVRootView.onSubViewCreatedListener() {
                @Override
                public void onSubViewCreated()
                {
                    Log.w(TAG, "onSubViewCreated.");

                    findViewById(R.id.self_video_cover).setVisibility(View.INVISIBLE);

                    final int idx = 0;
                    AVVideoView videoView = mRootView.getViewByIndex(idx);
                    videoView.setRotate(false);
                    videoView.setRecvFirstFrameListener(new AVVideoView.RecvFirstFrameListener() {
                        @Override
                        public void onFirstFrameRecved(int width, int height, int angle, String identifier)
                        {
                            Log.w(TAG, "onFirstFrameRecved of video view idx: " + idx  + ", for user: " + identifier);
                        }
                    });
                }
            });
        }

        printMemberAccounts();
    }

    /**
     * Reached from SDK callbacks in the exit chain, so the status update and the quit call are
     * posted to the main thread.
     */
    private void leaveTencentConferenceRoomOnUI()
    {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                leaveTencentConferenceRoom();
            }
        });
    }

    private void leaveTencentConferenceRoom()
    {
        showStatusRes(R.string.leaveRoom___);

        // On success the chain goes on to the server check-out and finish; on failure the alert's
        // OK still runs the check-out, so both outcomes end in the exit HTTP call.
        ILVLiveManager.getInstance().quitRoom(new ILiveCallBack() {
            @Override
            public void onSuccess(Object data)
            {
                ILiveLog.d(TAG, "CRC20|quitRoom->success");
                showStatusRes(R.string.leaveRoom___,R.string.success);

                leaveTencentAVRoomSuccess();
            }

            @Override
            public void onError(String module, int errCode, String errMsg)
            {
                showStatusRes(R.string.leaveRoom___,R.string.failed);

                ILiveLog.d(TAG, "CRC20|quitRoom->failed:" + module + "|" + errCode + "|" + errMsg);

                showAlertOnUI("Quit tencent room failed, " + CRCUtils.formatErrorDescription(module, errCode, errMsg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        callHaibinLeaveConference();
                    }
                });
            }
        });
    }

    /**
     * Sleeps on a new background thread so the main thread is not blocked, then posts the join to
     * the main thread; an interrupt only ends the wait early and the join still happens.
     */
    private void joinTencentConferenceRoomOnUIWithDelay(final long delayInMS)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(delayInMS);
                }
                catch (Exception e) {
                }

                dispatchToUIThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        joinTencentConferenceRoom();
                    }
                });
            }
        }).start();
    }

    /**
     * Joins the room whose id is the meeting id, first re-initialising the live manager with this
     * activity as message listener so custom commands arrive after joining. Success continues
     * exactly as after a create, while failure alerts and then checks out.
     */
    private void joinTencentConferenceRoom()
    {
        showStatusRes(R.string.joinRoomForAlreadyCreated___);

        int classid = getMeetingData().getId();
        {
            ILVLiveConfig config = new ILVLiveConfig();
            config.setLiveMsgListener(this);
            ILVLiveManager.getInstance().init(config);
        }

        ILVLiveManager.getInstance().joinRoom(classid, getDefaultLiveRoomOption(), new ILiveCallBack() {

            @Override
            public void onSuccess(Object data)
            {
                showStatusRes(R.string.joinRoomForAlreadyCreated___, R.string.success);
                enterTencentAVRoomSuccessOnUI();
            }

            @Override
            public void onError(String module, int errCode, String errMsg)
            {
                showStatusRes(R.string.joinRoomForAlreadyCreated___, R.string.failed);

                showAlertOnUI("Join Room Failed!" + CRCUtils.formatErrorDescription(module, errCode, errMsg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        callHaibinLeaveConference();
                    }
                });
            }
        });
    }

    /**
     * Only delays: the join runs 5000 ms later, with no other work done first.
     */
    private void cleanUpThenTryJoinTencentConferenceRoom()
    {
        joinTencentConferenceRoomOnUIWithDelay(5000);
    }

    /**
     * The room id is the meeting id, so both parties meet in the same room; the live manager is
     * re-initialised with this activity as message listener before createRoom.
     */
    private void createTencentConferenceRoom()
    {
        showStatusRes(R.string.createRoom___);
        showProcessingAnimation();

        int classid = getMeetingData().getId();
        {
            ILVLiveConfig config = new ILVLiveConfig();
            config.setLiveMsgListener(this);
            ILVLiveManager.getInstance().init(config);
        }

        ILVLiveManager.getInstance().createRoom(classid, getDefaultLiveRoomOption(), new ILiveCallBack() {

            @Override
            public void onSuccess(Object data)
            {
                showStatusRes(R.string.createRoom___,  R.string.success);
                enterTencentAVRoomSuccessOnUI();
            }

            @Override
            public void onError(String module, int errCode, String errMsg)
            {
                // Only this exact module and code pair leads to a join instead of a failure: the
                // status switches to the join text and a join is scheduled 5 seconds later. Any
                // other error, including other codes from the same module, alerts and then checks
                // out.
                if ("IMSDK".equals(module) && 10021 == errCode)
                {
                    showStatusRes(R.string.joinRoomForAlreadyCreated___);

                    dispatchToUIThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            cleanUpThenTryJoinTencentConferenceRoom();
                        }
                    });

                    return;
                }

                //otherwise failed
                {
                    showStatusRes(R.string.createRoom___, R.string.failed);
                    showAlertOnUI("Create Room Failed!" + CRCUtils.formatErrorDescription(module, errCode, errMsg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            callHaibinLeaveConference();
                        }
                    });
                }
            }
        });
    }

    /**
     * 用户状态变化处理处理
     * @param status 状态id: 3 video on, 4 video off; other ids are ignored
     * @param users 相关的成员id
     * @return always false
     */
    private Boolean onMemStatusUpdate(int status, String[] users)
    {
        switch (status)
        {
            case 1:
                break;
            case 2:
                break;
            case 3:
                onUserVideoOn(users);
                break;
            case 4:
                onUserVideoOff(users);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onNewTextMsg(ILVText text, String s, TIMUserProfile timUserProfile)
    {
        Log.i(TAG, "onNewTextMsg from " + s + ", " + text.getText());
    }

    @Override
    public void onNewCustomMsg(ILVCustomCmd customCmd, String id, TIMUserProfile userProfile)
    {
        Log.i(TAG, "onNewCustomMsg " + id + ": " + CRCUtils.getCustomCmdDesp(customCmd.getCmd()) + ", param: " + customCmd.getParam());

        // The sender id goes straight to the helper, which ignores any sender that is not one of
        // the two pb names from setup.
        mConnectionHelper.recvCmd(customCmd.getCmd(), id); //without checking
    }

    @Override
    public void onNewOtherMsg(TIMMessage message)
    {
        Log.i(TAG, "onNewOtherMsg " + message.getSender() + ": " + message.getMsgUniqueId() + ", " + message.getMsgId());

        // Logs each element of a message that is neither text nor a command. Null elements are
        // skipped, custom element bytes become strings in the platform default charset, and group
        // system elements only have their subtype read.
        for (int i = 0; i < message.getElementCount(); ++i)
        {
            if (message.getElement(i) == null)
            {
            }
            else
            {
                TIMElem elem = message.getElement(i);
                TIMElemType elemType = elem.getType();

                Log.i(TAG, "[" + i + "] type:" + elemType);

                if (elemType == TIMElemType.Custom)
                {
                    TIMCustomElem customElem = (TIMCustomElem)elem;

                    Log.i(TAG, "desc: " + customElem.getDesc() + ", data:" + new String(customElem.getData()) + ", ext:" + new String(customElem.getExt()) + ", sound:" + new String(customElem.getSound()));
                }

                if (elemType == TIMElemType.GroupSystem)
                {
                    TIMGroupSystemElemType subType = TIMGroupSystemElemType.TIM_GROUP_SYSTEM_DELETE_GROUP_TYPE;

                    TIMGroupSystemElem systemElem = (TIMGroupSystemElem)elem;
                    subType = systemElem.getSubtype();
                }
            }
        }
    }

    /**
     * Fired through the room option below when the room drops; after the user confirms, the server
     * check-out runs and, on success, ends the activity.
     */
    private void onTencentAVRoomDisconnect(int errCode, String errMsg)
    {
        showAlertOnUI(CRCUtils.formatErrorDescription(getString(R.string.roomDisconnected), errCode, errMsg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                callHaibinLeaveConference();
            }
        });
    }

    /**
     * Used by both create and join, so both paths attach the same disconnect handler and
     * member-status listener; authBits(-1L) sets every bit of the 64-bit mask.
     */
    private ILVLiveRoomOption getDefaultLiveRoomOption()
    {
        ILVLiveRoomOption hostOption = new ILVLiveRoomOption(GlobalDataStore.selfAccountData.getCache().getData().getAccount())
                .controlRole("default")
                .authBits(-1L)
                .cameraId(0) //front
                .videoRecvMode(1)
                .roomDisconnectListener(new ILiveRoomOption.onRoomDisconnectListener() {
                    @Override
                    public void onRoomDisconnect(int errCode, String errMsg) {
                        onTencentAVRoomDisconnect(errCode, errMsg);
                    }
                }).setRoomMemberStatusLisenter(new ILiveMemStatusLisenter() {
                    @Override
                    public boolean onEndpointsUpdateInfo(int eventid, String[] updateList)
                    {
                        // The value returned to the SDK comes from onMemStatusUpdate, which is
                        // false for every event id.
                        return processRoomMemberStatusUpdate(eventid, updateList);
                    }
                });

        return hostOption;
    }

    private boolean processRoomMemberStatusUpdate(int eventid, String[] updateList)
    {
        Log.w(TAG,"onEndpointsUpdateInfo: " + eventid);
        for (String identifier : updateList){
            Log.w(TAG, "update: " + identifier);
        }

        return onMemStatusUpdate(eventid, updateList);
    }

    /**
     * Matches ids case-insensitively against the lowercased self and peer accounts and keeps the
     * SDK's own spelling, so later findUserViewIndex calls use the exact id; ids matching neither
     * are only logged. Example: an event id "U1" with self account "u1" sets selfAccount to "U1".
     */
    private void onUserVideoOn(String[] userList)
    {
        Log.w(TAG, "====onUserVideoOn===");
        for (String identifier : userList)
        {
            Log.w(TAG, identifier);
        }
        Log.w(TAG, "====onUserVideoOn===");

        if (userList == null){
            return;
        }

        for (int i = 0; i < userList.length; i++){
            Log.w(TAG, "AVVideoIdx of " + userList[i] + " is " + mRootView.findUserViewIndex(userList[i], 1));

            String identifier = userList[i].toLowerCase();
            if (identifier.equals(getSelfAccount_lower())) {
                selfAccount = userList[i];
            } else if (identifier.equals(getPeerAccount_lower())) {
                peerAccount = userList[i];
            }
        }

        makeSureSelfVideoIsOnSmallView();
    }

    /**
     * Swaps only when self's view sits at index 0, moving it to index 1; while selfAccount is null
     * the index stays -1 and nothing moves. It runs after both video-on and video-off events, so
     * the placement is checked again on each one.
     */
    private void makeSureSelfVideoIsOnSmallView()
    {
        int selfAVIdx = -1;

        if (selfAccount != null)
        {
            selfAVIdx = mRootView.findUserViewIndex(selfAccount, 1);
        }

        if (0 == selfAVIdx)
        {
            dispatchToUIThread(new Runnable() {
                @Override
                public void run()
                {
                    final int fromIdx = 0;
                    final int toId = 1;

                    Log.w(TAG, "Going to swap self video to index " + toId);

                    findViewById(R.id.self_video_cover).setVisibility(View.INVISIBLE);

                    mRootView.swapVideoView(fromIdx, toId);
                }
            });
        }
    }

    /**
     * Only logs and then runs the self-view placement check again; peerAccount and selfAccount
     * keep their values.
     */
    private void onUserVideoOff(String[] userList)
    {
        Log.w(TAG, "====onUserVideoOff===");
        for (String identifier : userList)
        {
            Log.w(TAG, identifier);
        }
        Log.w(TAG, "====onUserVideoOff===");

        makeSureSelfVideoIsOnSmallView();
    }

    private void printMemberAccounts()
    {
        Log.w(TAG, "Self : " + getSelfAccount_lower() + ", peer : " + getPeerAccount_lower());
    }

    /**
     * The lowercased forms are what the connection helper uses to derive pb names; the underlying
     * account must be non-null, since toLowerCase is called on it.
     */
    private String getPeerAccount_lower()
    {
        return getPeerAccount().toLowerCase();
    }

    private String getSelfAccount_lower()
    {
        return getSelfAccount().toLowerCase();
    }

    /**
     * Picks whichever meeting party is not self: when tuser's account equals self ignoring case
     * the peer is user, otherwise tuser. Example: self "u1", tuser "U1" and user "u2" give peer
     * "u2"; if self matches neither party, tuser is returned.
     */
    private String getPeerAccount()
    {
        String peerAccount = null;

        String selfAccount = getSelfAccount();

        if (getMeetingData().getTuser().getAccount().equalsIgnoreCase(selfAccount))
        {
            peerAccount = getMeetingData().getUser().getAccount();
        }
        else
        {
            peerAccount = getMeetingData().getTuser().getAccount();
        }

        return peerAccount;
    }

    /**
     * Read from the global account cache on each call, so it reflects whatever account is cached
     * at that moment.
     */
    private String getSelfAccount()
    {
        return GlobalDataStore.selfAccountData.getCache().getData().getAccount();
    }

    private void printMeetingDebugInfo()
    {
        Log.d(TAG, "user " + getMeetingData().getUser().getAccount() + ", tuser " + getMeetingData().getTuser().getAccount());
    }

    //@param user : pb user on avroom
    private void onPBJoinedAVRoom(String user)
    {
        updatePadConnectionStatus(user, Color.rgb(0x04, 0x9F, 0xD9), getString(R.string.padConnected));
    }

    //@param user : pb user on avroom
    private void onPBLeavedAVRoom(String user)
    {
        updatePadConnectionStatus(user, Color.RED, getString(R.string.padDisconnected));
    }

    /**
     * Updates whichever pad label belongs to the given pb name, comparing it case-insensitively
     * with the pb names derived from the peer and self accounts; both labels change if both match.
     * A null name, or one matching neither, changes nothing.
     */
    private void updatePadConnectionStatus(String user, int color, String desp)
    {
        Log.d(TAG, "updatePadConnectionStatus " + user + " " + desp); //update pb's status

        if (user == null)
        {
            return;
        }

        {
            if (user.equalsIgnoreCase(CRCUtils.getPbUserOf(getPeerAccount()))) { //pad
                findViewById(R.id.textView_peer_pad_connection).setBackgroundColor(color);
                ((TextView)(findViewById(R.id.textView_peer_pad_connection))).setText(desp);
            }

            if (user.equalsIgnoreCase(CRCUtils.getPbUserOf(getSelfAccount()))) {
                findViewById(R.id.selfPadConnection).setBackgroundColor(color);
                ((TextView)(findViewById(R.id.selfPadConnection))).setText(desp);
            }
        }
    }

    private void processTextMsg(MessageEvent.SxbMsgInfo sxbMsg)
    {
        if (sxbMsg.data != null && (sxbMsg.data instanceof ILVText))
        {
            ILVText data = (ILVText)sxbMsg.data;
        }
    }

    private void processCmdMsg(MessageEvent.SxbMsgInfo sxbMsg)
    {
        if (sxbMsg.data != null && (sxbMsg.data instanceof ILVCustomCmd))
        {
            ILVCustomCmd data = (ILVCustomCmd)sxbMsg.data;
        }
    }

    private void processOtherMsg(MessageEvent.SxbMsgInfo sxbMsg)
    {
        if (sxbMsg.data != null && (sxbMsg.data instanceof TIMMessage))
        {
            TIMMessage data = (TIMMessage)sxbMsg.data;
        }
    }

    /**
     * Runs after a create or join succeeds, in this order on the main thread: start recording,
     * start the end-time check, hide the spinner, then the first toggleMic, which turns the mic on
     * because bUIMicEnabled starts false.
     */
    private void enterTencentAVRoomSuccessOnUI()
    {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                startRecording();

                startCheckMeetingEndTime();

                hideProcessingAnimation();

                toggleMic();
            }
        });

    }

    private void leaveTencentAVRoomSuccess()
    {
        callHaibinLeaveConference();
    }

    private boolean isMeetingEnded()
    {
        // Only a negative time left counts as ended; exactly zero still counts as running.
        return getMeetingTimeLeft() < 0;
    }

    private boolean shouldAlertEndTime()
    {
        // True for anything under 300000 ms left, negative values included, so the alert keeps
        // refreshing after the end time as well.
        return 1000*60*5 > getMeetingTimeLeft(); //five minutes
    }

    private void alertEndTime()
    {
        // Integer division truncates toward zero before one is added, so the minutes round up
        // while time remains. Example: 270000 ms gives 4500, then 4, then 5 minutes; -30000 gives
        // -500, 0, then 1; -150000 gives -2500, -2, then -1, which is clamped to 0 below.
        long timeLeft = getMeetingTimeLeft() / 60 / 1000 + 1;
        if (timeLeft < 0)
        {
            timeLeft = 0;
        }
        String alert = getString(R.string.meetingTimeupAlertPrefix) + " " + timeLeft + " " + getString(R.string.minutes) + ".";

        ((TextView)findViewById(R.id.textView_meeting_end_alert)).setText(alert);

        showEndAlertTextView();
    }

    private void showEndAlertTextView()
    {
        findViewById(R.id.textView_meeting_end_alert).setVisibility(View.VISIBLE);
    }

    private void hideEndAlertTextView()
    {
        findViewById(R.id.textView_meeting_end_alert).setVisibility(View.INVISIBLE);
    }

    /**
     * The alert has no cancel path; its OK posts exitMeetingProcess, so a time-up exit goes
     * through the same pb notice, recording stop and upload chain as a hang-up.
     */
    private void endMeetingForTimeup()
    {
        showAlertOnUI(getString(R.string.meetingTimeup), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dispatchToUIThread(new Runnable() {
                                                    @Override
                                                    public void run()
                                                    {
                                                        exitMeetingProcess();
                                                    }
                                                });
                                            }
                                        });
    }

    private void stopCheckMeetingEndTime()
    {
        if (timer == null) return;

        timer.stop();
        timer = null;
    }

    /**
     * Each timeout refreshes the end alert first; once the end time has passed it stops and clears
     * the timer before raising the time-up alert, so no further check runs after that.
     */
    private void startCheckMeetingEndTime()
    {
        timer = new CRCUtils.CRCTimer(Constants.k_meeting_time_check_milliSeconds, new CRCUtils.CRCTimeoutListener() {
            @Override
            public void onTimeout()
            {
                if (shouldAlertEndTime()) alertEndTime();
                if (!isMeetingEnded()) return;

                stopCheckMeetingEndTime();
                endMeetingForTimeup();
            }
        });

        timer.fire();
    }

    /**
     * The end time is taken as epoch milliseconds, the same unit as System.currentTimeMillis, so
     * the result is the milliseconds left and goes negative after the end.
     */
    private long getMeetingTimeLeft()
    {
        long now = System.currentTimeMillis();
        long end = getMeetingData().getEndtime();

        return end - now;
    }

    /**
     * Checks in with the server using the meeting's order number. Success posts room creation to
     * the main thread, while app errors, HTTP errors and exceptions each alert and finish without
     * the exit call, since no room has been created yet.
     */
    private void callHaibinEnterConference()
    {
        showStatusRes(R.string.checkinCallRecallServer___);
        showProcessingAnimation();

        String url = Constants.serverUrl() + "/api/conference/enter.json" + "?cn=" + getMeetingData().getOrdernum();
        HaibinHttpRequestHelper helper = new HaibinHttpRequestHelper(url, HaibinHttpReqResult.class,
                new IHttpResponseCallback() {
                    @Override
                    public void onHttpRequestSucc(Object response)
                    {
                        showStatusRes(R.string.checkinCallRecallServer___, R.string.success);
                        dispatchToUIThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                createTencentConferenceRoom();
                            }
                        });
                    }

                    @Override
                    public void onAppError(int code, String desp)
                    {
                        showStatusRes(R.string.checkinCallRecallServer___, R.string.failed);
                        showAlertThenFinishActivityOnUI(CRCUtils.formatAppErrorDescription(code, desp));
                    }

                    @Override
                    public void onHttpRequestFailed(int code, String desp)
                    {
                        showStatusRes(R.string.checkinCallRecallServer___, R.string.failed);
                        showAlertThenFinishActivityOnUI(CRCUtils.formatHttpErrorDescription(code, desp));
                    }

                    @Override
                    public void onHttpRequestWithException(Exception e)
                    {
                        showStatusRes(R.string.checkinCallRecallServer___, R.string.failed);
                        showAlertThenFinishActivityOnUI(e + "");
                    }
                });

        helper.needHaibinHttpReqHeader = true;
        helper.go();
    }

    /**
     * Checks out with the server; success finishes the activity directly, and any failure shows an
     * alert whose OK also finishes, so the activity ends either way once the user confirms.
     */
    private void callHaibinLeaveConference()
    {
        showStatusRes(R.string.checkoutCallRecallServer___);

        String url = Constants.serverUrl() + "/api/conference/exit.json" + "?cn=" + getMeetingData().getOrdernum();
        HaibinHttpRequestHelper helper = new HaibinHttpRequestHelper(url, HaibinHttpReqResult.class,
                new IHttpResponseCallback() {
                    @Override
                    public void onHttpRequestSucc(Object response)
                    {
                        showStatusRes(R.string.checkoutCallRecallServer___, R.string.success);
                        finish();
                    }

                    @Override
                    public void onAppError(int code, String desp)
                    {
                        showStatusRes(R.string.checkoutCallRecallServer___, R.string.failed);
                        showAlertThenFinishActivityOnUI(CRCUtils.formatAppErrorDescription(code, desp));
                    }

                    @Override
                    public void onHttpRequestFailed(int code, String desp)
                    {
                        showStatusRes(R.string.checkoutCallRecallServer___, R.string.failed);
                        showAlertThenFinishActivityOnUI(CRCUtils.formatHttpErrorDescription(code, desp));
                    }

                    @Override
                    public void onHttpRequestWithException(Exception e)
                    {
                        showStatusRes(R.string.checkoutCallRecallServer___, R.string.failed);
                        showAlertThenFinishActivityOnUI(e + "");
                    }
                });

        helper.needHaibinHttpReqHeader = true;
        helper.go();
    }

    /**
     * Posted to the main thread because callers include SDK and HTTP callbacks.
     */
    private void showProcessingAnimation()
    {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProcessingAnimation()
    {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The button shows the next action: while the mic is on it shows the mute image, and
     * disableMic switches it to the unmute image.
     */
    private void enableMic()
    {
        Button btnMic = findViewById(R.id.button_mute);
        btnMic.setBackgroundResource(R.drawable.btn_to_mute_2x);

        ILiveRoomManager.getInstance().enableMic(true);
    }

    private void disableMic()
    {
        Button btnMic = findViewById(R.id.button_mute);
        btnMic.setBackgroundResource(R.drawable.btn_to_unmute_2x);

        ILiveRoomManager.getInstance().enableMic(false);
    }

    /**
     * Flips the UI flag first and then applies it, so the button image and the mic both follow the
     * flag; the mic's real state is never read.
     */
    private void toggleMic()
    {
        bUIMicEnabled = !bUIMicEnabled;

        if (bUIMicEnabled)
        {
            enableMic();
        }
        else
        {
            disableMic();
        }
    }

    /**
     * Builds the pairing QR dialog; its OK button only dismisses it, and the width is set after
     * show() through configDialogUI.
     */
    private void showQRCode()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.whiteBGAlertDialog);

        LayoutInflater inflater = LayoutInflater.from(this);

        View meeting_qrcode_layout = inflater.inflate(R.layout.meeting_qrcode, null);

        configMeetingQRCodeImageView((ImageView) meeting_qrcode_layout.findViewById(R.id.imageView_QRCode));

        builder.setTitle(R.string.scanQROnCRD);
        builder.setView(meeting_qrcode_layout);

        builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        configDialogUI(dialog);
    }

    /**
     * Serialises the lowercased account, the stored password, the meeting id, the order number and
     * an MD5 of a fixed pairing string to JSON with Gson, then renders that text as the QR image.
     */
    void configMeetingQRCodeImageView(ImageView imageView)
    {
        CRDPairInfo info = new CRDPairInfo();
        info.setAccount(getSelfAccount_lower());
        info.setPassword(GlobalDataStore.pwd);
        info.setMid(getMeetingData().getId());
        info.setOn(getMeetingData().getOrdernum());
        info.setMagicnumber(CRCUtils.getMD532Of(Constants.k_pairing_magic_str));

        String json = new Gson().toJson(info);

        imageView.setImageBitmap(encodeAsBitmap(json));
    }

    /**
     * Encodes the text as a 250 by 250 QR matrix and copies it row by row into an ARGB bitmap,
     * opaque black for set modules and opaque white for the rest. The pixel index is y*w+x, so
     * with w at 250 the point (3,2) lands at 503; text the writer rejects with
     * IllegalArgumentException yields null.
     */
    Bitmap encodeAsBitmap(String str) {
        BitMatrix result = null;
        try {
            result = new MultiFormatWriter().encode(str,
                    BarcodeFormat.QR_CODE, 250, 250);
        } catch (WriterException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException ee){
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xff000000: 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 250, 0, 0, w, h);
        return bitmap;
    }

    private void showInfo()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.whiteBGAlertDialog);

        LayoutInflater inflater = LayoutInflater.from(this);

        View meeting_info_layout = inflater.inflate(R.layout.meeting_info_item, null);

        configMeetingInfoUI(meeting_info_layout, getMeetingData());

        builder.setView(meeting_info_layout);

        builder.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        configDialogUI(dialog);
    }


    /**
     * Centres the dialog and sets its width to 80% of the display width, truncated to an int; a
     * display 1080 pixels wide gives 864.
     */
    private void configDialogUI(AlertDialog dialog)
    {
        Display display = this.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER); //dialog center

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int)(size.x * 0.8);

        window.setAttributes(lp);
    }

    /**
     * Fills the info layout from one meeting record: a null or empty name falls back to the
     * generic meeting string, and the date and times are formatted in the zone built from the
     * first party's timezone field.
     */
    void configMeetingInfoUI(View layout, MeetingDataItem.DataBean meetingData)
    {
        {
            String meetingTopic = meetingData.getName();
            if (null == meetingTopic || "".equals(meetingTopic))
            {
                meetingTopic = getString(R.string.meeting);
            }

            ((TextView)(layout.findViewById(R.id.textView_title))).setText(meetingTopic);
        }

        {
            String orderNum = meetingData.getOrdernum();
            ((TextView)(layout.findViewById(R.id.textView_order_number))).setText(orderNum);
        }

        //time
        {
            // The zone id is built from the timezone text: "8" gives "GMT+8", while a negative
            // number such as "-5" is appended without the plus to form "GMT-5". Text that does not
            // parse as an integer keeps the plus form, and TimeZone.getTimeZone returns GMT for
            // ids it cannot read.
            boolean isNegative = false;
            try
            {
                int hourOffset = Integer.parseInt(meetingData.getUser().getTimezone());
                isNegative = hourOffset < 0;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            String gmt = "GMT+" + meetingData.getUser().getTimezone();

            if (isNegative)
            {
                gmt = "GMT" + meetingData.getUser().getTimezone();
            }

            TimeZone timeZone = TimeZone.getTimeZone(gmt);

            // Start and end are epoch milliseconds; only the start's date is shown, so a meeting
            // crossing midnight shows its starting day.
            Date startDate = new Date(meetingData.getStarttime());
            Date endDate= new Date(meetingData.getEndtime());

            //date
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.setTimeZone(timeZone);

                String dateString = sdf.format(startDate);
                ((TextView)(layout.findViewById(R.id.textView_date))).setText(dateString);
            }

            //duration
            {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                sdf.setTimeZone(timeZone);

                String sTime = sdf.format(startDate);
                String eTime = sdf.format(endDate);

                // Gives text such as "09:00 ~ 10:00 (GMT+8)", with both times in the zone above.
                String duration = sTime + " ~ " + eTime + " ("+ gmt + ")";
                ((TextView)(layout.findViewById(R.id.textView_duration))).setText(duration);
            }
        }

        //members info
        {
            // Both parties are shown as number and user name separated by four spaces, user first
            // and tuser second.
            String user1 = meetingData.getUser().getNumber() + "    " + meetingData.getUser().getUsername();
            ((TextView)(layout.findViewById(R.id.textView_user_info1))).setText(user1);

            String user2 = meetingData.getTuser().getNumber()+ "    " + meetingData.getTuser().getUsername();
            ((TextView)(layout.findViewById(R.id.textView_user_info2))).setText(user2);
        }
    }

    private void startRecording()
    {
        showStatusRes(R.string.startRecord___);

        ILiveRecordOption recordOption = new ILiveRecordOption();

        recordOption.addTag(GlobalDataStore.selfAccountData.getCache().getData().getAccount());
        recordOption.classId(666);
        recordOption.fileName(getMeetingData().getOrdernum() + "_" + GlobalDataStore.selfAccountData.getCache().getData().getAccount());
        recordOption.recordType(TIMAvManager.RecordType.VIDEO);

        ILiveRoomManager.getInstance().startRecordVideo(recordOption, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data)
            {
                showStatusRes(R.string.startRecord___, R.string.success);
                showRecordingAnimation();

                showStatusWithDelayInMS("", 2000);
            }

            @Override
            public void onError(String module, int errCode, String errMsg)
            {
                showStatusRes(R.string.startRecord___, R.string.failed);
                showAlertOnUI(getString(R.string.recordStartFailed) + " " + CRCUtils.formatErrorDescription(module, errCode, errMsg), null);

                showStatusWithDelayInMS("", 2000);
            }
        });
    }

    /**
     * Hang-up and time-up both enter here. The pb exit notice is sent first and recording is
     * stopped only from its completion callback, which fires only when setup created a self pb
     * worker with sending enabled.
     */
    private void exitMeetingProcess()
    {
        mConnectionHelper.onAVExit(getSelfAccount_lower(), new CompleteListener() {
            @Override
            public void onCompleted()
            {
                dispatchToUIThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        stopRecording();
                    }
                });
            }
        });
    }

    /**
     * On success, resets the upload counters from the returned id list and starts the sequential
     * uploads; a null list leaves the total at 0 and goes straight to quitting the room. On
     * failure nothing is uploaded and the room is quit directly.
     */
    private void stopRecording()
    {
        showStatusRes(R.string.stopRecord___);

        ILiveRoomManager.getInstance().stopRecordVideo(new ILiveCallBack<List<String>>() {
            @Override
            public void onSuccess(List<String> data)
            {
                showStatusRes(R.string.stopRecord___, R.string.success);
                hideRecordingAnimation();

                mRecordingsToUpload = data;
                mTotalRecordsCount = 0;
                mUploadingIdx = 0;
                mLastUploadingDesp = "";

                if (mRecordingsToUpload != null){
                    mTotalRecordsCount = mRecordingsToUpload.size();
                }

                showProcessingAnimation();
                uploadRecordings();
            }

            @Override
            public void onError(String module, int errCode, String errMsg)
            {
                showAlertOnUI(getString(R.string.recordStopFailed) + " " + CRCUtils.formatErrorDescription(module, errCode, errMsg), null);
                showStatusRes(R.string.stopRecord___, R.string.failed);

                leaveTencentConferenceRoomOnUI();
            }
        });

    }

    /**
     * Takes the last id off the list, shows "n/total" and starts its request; that request's
     * callback calls back here through uploadSucc or uploadFailed, so uploads run one at a time.
     * Example: ids [a, b, c] upload c as 1/3, b as 2/3 and a as 3/3, then the empty list leads to
     * uploadCompleted.
     */
    private void uploadRecordings()
    {
        if (mRecordingsToUpload == null || mRecordingsToUpload.size() == 0){
            uploadCompleted();
            return;
        }

        String id = mRecordingsToUpload.remove(mRecordingsToUpload.size() - 1);

        mUploadingIdx++;
        mLastUploadingDesp = getString(R.string.uploadRecord___) + mUploadingIdx + "/" + mTotalRecordsCount;
        showStatus(mLastUploadingDesp);

        callHaibinRecordingUploadHttpApiOnUI(id);
    }

    private void uploadCompleted()
    {
        showStatusRes(R.string.uploadRecord___, R.string.completed);

        leaveTencentConferenceRoomOnUI();
    }

    private void uploadSucc()
    {
        mLastUploadingDesp = mLastUploadingDesp + getString(R.string.success);
        showStatus(mLastUploadingDesp);

        uploadRecordings();
    }

    /**
     * A failed upload alerts but does not stop the chain; the next id is still uploaded.
     */
    private void uploadFailed(String desp)
    {
        mLastUploadingDesp = mLastUploadingDesp + getString(R.string.failed);
        showStatus(mLastUploadingDesp);

        alertRecordingUploadFailedOnUIThread(desp);

        uploadRecordings();
    }

    /**
     * Requests are started on the main thread because this is reached from HTTP callbacks.
     */
    private void callHaibinRecordingUploadHttpApiOnUI(final String id)
    {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                callHaibinRecordingUploadHttpApi(id);
            }
        });
    }

    private void dispatchToUIThread(Runnable runnable)
    {
        this.runOnUiThread(runnable);
    }

    private void alertRecordingUploadFailedOnUIThread(final String desp)
    {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                showAlertOnUI(desp, null);
            }
        });
    }

    /**
     * The hint is made visible before the switch is turned on and the flicker attached;
     * hideRecordingAnimation reverses this by turning the switch off, clearing the view's
     * animation and hiding it.
     */
    private void showRecordingAnimation()
    {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                findViewById(R.id.sl_recording_hint).setVisibility(View.VISIBLE);

                mSwitch.turnOn();
                CRCUtils.addFlickerAnimationOn(findViewById(R.id.sl_recording_hint), mSwitch);
            }
        });
    }

    private void hideRecordingAnimation()
    {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                mSwitch.turnOff();

                findViewById(R.id.sl_recording_hint).clearAnimation();

                findViewById(R.id.sl_recording_hint).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Reports one recording id to the server under the meeting's order number, with fixed url and
     * type values; each failure kind builds an alert from the order number and the formatted error
     * and passes it to uploadFailed.
     */
    private void callHaibinRecordingUploadHttpApi(String id)
    {
        String url = Constants.serverUrl() + "/api/conference/upload.json" + "?cn=" + getMeetingData().getOrdernum() + "&objectId=" + id + "&url=" + "NA" + "&type=" + "2";
        HaibinHttpRequestHelper helper = new HaibinHttpRequestHelper(url, HaibinHttpReqResult.class,
                new IHttpResponseCallback() {
                    @Override
                    public void onHttpRequestSucc(Object response)
                    {
                        uploadSucc();
                    }

                    @Override
                    public void onAppError(int code, String desp)
                    {
                        String alert = getString(R.string.httpUploadRecordingFailed) + getMeetingData().getOrdernum() + ", " + CRCUtils.formatAppErrorDescription(code, desp);
                        uploadFailed(alert);
                    }

                    @Override
                    public void onHttpRequestFailed(int code, String desp)
                    {
                        String alert = getString(R.string.httpUploadRecordingFailed) + getMeetingData().getOrdernum() + ", " + CRCUtils.formatHttpErrorDescription(code, desp);
                        uploadFailed(alert);
                    }

                    @Override
                    public void onHttpRequestWithException(Exception e)
                    {
                        String alert = getString(R.string.httpUploadRecordingFailed) + getMeetingData().getOrdernum() + ", " + e;
                        uploadFailed(alert);
                    }
                });

        helper.needHaibinHttpReqHeader = true;
        helper.go();
    }

    private void callHaibinUploadRecord()
    {
    }

    /**
     * Reads the shared cache on every call, so it indexes with whatever meetingDataIdx holds at
     * that moment, 0 before onCreate sets it.
     */
    protected MeetingDataItem.DataBean getMeetingData()
    {
        return GlobalDataStore.meetingData.getCache().getData().get(meetingDataIdx);
    }

    /**
     * Sends a high-priority one-to-one custom command, with a null param sent as an empty string.
     * The completion listener runs on both success and error, so a caller waiting on it, like the
     * exit chain, continues once the send ends either way.
     */
    private void sendCustomCmd(int cmdType, String toIdentifier, String param, final CompleteListener completeListener)
    {
        Log.i(TAG, "sendCustomCmd " + CRCUtils.getCustomCmdDesp(cmdType) + " to " + toIdentifier + ", param: " + param);

        final ILVCustomCmd sendCmd = new ILVCustomCmd();
        sendCmd.setType(ILVText.ILVTextType.eC2CMsg);
        sendCmd.setCmd(cmdType);
        sendCmd.setDestId(toIdentifier);
        sendCmd.setPriority(TIMMessagePriority.High);
        if (param == null)
        {
            sendCmd.setParam("");
        }
        else
        {
            sendCmd.setParam(param);
        }

        ILVLiveManager.getInstance().sendCustomCmd(sendCmd, new ILiveCallBack<TIMMessage>() {
            @Override
            public void onSuccess(TIMMessage data)
            {
                if (completeListener != null) completeListener.onCompleted();
            }

            @Override
            public void onError(String module, int errCode, String errMsg)
            {
                Log.w(TAG, "send " + cmdType + " to " + toIdentifier + " failed, " + CRCUtils.formatErrorDescription(module, errCode,errMsg));

                if (completeListener != null) completeListener.onCompleted();
            }
        });
    }

    /**
     * Shows a non-cancelable alert on the main thread with an empty title; only OK closes it,
     * running the given listener or, when that is null, a no-op.
     */
    private void showAlertOnUI(final String reason, final DialogInterface.OnClickListener onClickOkListener)
    {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CallActivity.this);

                if (onClickOkListener == null)
                {
                    dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                }
                else
                {
                    dialogBuilder.setPositiveButton(R.string.OK, onClickOkListener);
                }

                AlertDialog dialog = dialogBuilder.create();
                dialog.setMessage(reason);
                dialog.setTitle("");
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * Same kind of alert, but its OK always finishes the activity.
     */
    private void showAlertThenFinishActivityOnUI(final String alert)
    {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CallActivity.this);

                //close activity
                dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                dialog.setMessage(alert);
                dialog.setTitle("");
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /**
     * Shuts the live manager down and then destroys it; called only from finish(), after the
     * heartbeats and listeners are stopped.
     */
    private void cleanUp()
    {
        ILVLiveManager.getInstance().shutdown();
        ILVLiveManager.getInstance().onDestory();
    }

    /**
     * Joins the two strings with no separator, so the start-record text is followed directly by
     * the success text.
     */
    private void showStatusRes(int r1, int r2)
    {
        showStatus(getString(r1) + getString(r2));
    }

    private void showStatusRes(int r)
    {
        showStatus(getString(r));
    }

    /**
     * The wait happens on a new background thread, and showStatus then posts the text to the main
     * thread; passing "" clears the status line.
     */
    private void showStatusWithDelayInMS(final String status, final long delayInMS)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(delayInMS);
                }
                catch (Exception e)
                {

                }

                showStatus(status);
            }
        }).start();
    }

    /**
     * Null is ignored, while an empty string still replaces the text; the log is written on the
     * calling thread and the view update is posted.
     */
    private void showStatus(final String status)
    {
        if (status == null) return;

        Log.w(TAG, "" + status);

        dispatchToUIThread(new Runnable() {
            @Override
            public void run()
            {
                ((TextView)(findViewById(R.id.tv_status_msg))).setText(status);
            }
        });
    }


    /**
     * Tracks the pb users of both parties by heartbeat. setup maps each pb name to a worker, and
     * recvCmd routes incoming alive and exit commands by sender id to that worker, which reports
     * CONNECTED, DISCONNECTED_PB_QUIT or DISCONNECTED_PB_TIMEOUT to the listener. Only the self pb
     * worker replies to alive commands and sends the exit notice.
     */
    private class CRC20AVPBConnectionHelper
    {
        private final String TAG = "CRC20AVPBConnHelper";

        private final static int DISCONNECTED_PB_QUIT = 0;
        private final static int DISCONNECTED_PB_TIMEOUT = 1;
        private final static int CONNECTED = 2;

        /**
         * One worker per pb user name. It counts as running while m_check_timer is non-null, and a
         * stopped worker restarts on its next alive command.
         */
        private class PBConnectionWorker
        {
            private String m_pb_user_name = null;
            /**
             * Alive commands seen since the last check; the check treats zero as a lost
             * connection.
             */
            private int m_recv_pb_alive_msg_count = 0;
            /**
             * True only for the self pb worker, which answers alive commands and sends the exit
             * notice; the peer's worker only listens.
             */
            private boolean enableSend = false;
            private CRCUtils.CRCTimer m_check_timer = null;

            private PBConnectionWorker(String pb)
            {
                m_pb_user_name = pb;
            }

            /**
             * Stops the check timer if the worker is collected while still running.
             */
            @Override
            protected void finalize() throws Throwable
            {
                Log.i(TAG, "PBConnectionWorker finalize for " + m_pb_user_name);

                reset();

                super.finalize();
            }

            private boolean isStopped()
            {
                return m_check_timer == null;
            }

            /**
             * An alive on a stopped worker first starts a fresh check timer through init, so the
             * count is reset to 0 and then becomes 1; every alive reports CONNECTED, even when the
             * worker is already connected.
             */
            private void recvPBAlive()
            {
                Log.i(TAG, "recvPBAlive " + m_pb_user_name);

                if (isStopped())
                {
                    init();
                }

                m_recv_pb_alive_msg_count++;

                rspAVAlive();

                safeGetStatusListener().connectionStatusUpdate(m_pb_user_name, CONNECTED);
            }

            private void rspAVAlive()
            {
                // send
                if (!enableSend) return;

                Log.i(TAG, "rspAVAlive " + m_pb_user_name);
                // CRC20-AV-MOBILE => CRC20-AV-PAD, alive response
                sendCustomCmd(Constants.k_CRC20MeetingCmdMsg_av_alive, m_pb_user_name, getPeerAccount_lower(), null);
            }

            /**
             * Reports the quit and stops the check timer; a later alive starts it again.
             */
            private void recvPBExit()
            {
                Log.i(TAG, "recvPBExit " + m_pb_user_name);

                safeGetStatusListener().connectionStatusUpdate(m_pb_user_name, DISCONNECTED_PB_QUIT);

                stop();
            }

            /**
             * Stops the local check first so no timeout is reported while leaving; a worker with
             * sending off returns without sending and without calling the completion listener.
             */
            private void onAVExit(final CompleteListener completeListener)
            {
                Log.i(TAG, "onAVExit " + m_pb_user_name);

                stop();

                if (!enableSend) return;

                // exit notification to the pad
                sendCustomCmd(Constants.k_CRC20MeetingCmdMsg_av_exit, m_pb_user_name, null, completeListener);
            }

            /**
             * reset runs first so any previous timer is stopped before the new one replaces it.
             */
            private void init()
            {
                Log.i(TAG, "init " + m_pb_user_name);

                reset();

                //20秒收一次消息，否则认为连接断开
                m_check_timer = new CRCUtils.CRCTimer(Constants.k_av_check_pb_alive_duration, new CRCUtils.CRCTimeoutListener() {
                    @Override
                    public void onTimeout()
                    {
                        checkIsPBAlive();
                    }
                });

                m_check_timer.fire();
            }

            /**
             * A check with no alive since the previous one reports a timeout and stops the worker;
             * otherwise the count is zeroed, so a fresh alive is needed before the next check.
             * Example: two alives before one check leave the count at 2, which is reset to 0; if
             * none arrive before the next check, a timeout is reported.
             */
            private void checkIsPBAlive()
            {
                Log.i(TAG, "checkIsPBAlive " + m_pb_user_name + " " + m_recv_pb_alive_msg_count);

                if (m_recv_pb_alive_msg_count == 0)
                {
                    mConnectionStatusListener.connectionStatusUpdate(m_pb_user_name, DISCONNECTED_PB_TIMEOUT);

                    stop();
                }
                else {
                    m_recv_pb_alive_msg_count = 0;
                }
            }

            private void stop()
            {
                Log.i(TAG, "stop " + m_pb_user_name);

                reset();
            }

            private void reset()
            {
                Log.i(TAG, "reset " + m_pb_user_name);

                m_recv_pb_alive_msg_count = 0;

                if (m_check_timer != null)
                {
                    m_check_timer.stop();
                    m_check_timer = null;
                }
            }
        }

        /**
         * Keys are pb user names derived from the lowercased accounts; lookups use exact string
         * match, so a sender id spelled in another case finds no worker.
         */
        private Map<String, PBConnectionWorker> m_map_user_connection_worker = new HashMap<String, PBConnectionWorker>();

        private ConnectionStatusListener mConnectionStatusListener = null;

        /**
         * Synchronised read of the listener that the workers report CONNECTED and quit through.
         */
        private synchronized ConnectionStatusListener safeGetStatusListener()
        {
            return mConnectionStatusListener;
        }

        /**
         * On collection, empties the worker map and drops it.
         */
        @Override
        protected void finalize() throws Throwable
        {
            super.finalize();

            Log.i(TAG, "finalize");

            m_map_user_connection_worker.clear();
            m_map_user_connection_worker = null;
        }

        /**
         * Any null argument leaves the map empty and no listener set, so later commands and the
         * exit notice are ignored. The map is cleared first; if both accounts give the same pb
         * name, the second put replaces the first and the only worker has sending off.
         */
        private void setup(String selfUser, String peerUser, ConnectionStatusListener connectionStatusListener)
        {
            if (selfUser == null || peerUser == null || connectionStatusListener==null)
            {
                Log.w(TAG, "setup error!");
                return;
            }

            //主叫发送心跳
            {
                final String pbUserName1 = CRCUtils.getPbUserOf(selfUser);
                final String pbUserName2 = CRCUtils.getPbUserOf(peerUser);

                Log.d(TAG, "setup self pb:" + pbUserName1 + ", peer pb:" + pbUserName2 );

                PBConnectionWorker worker1 = new PBConnectionWorker(pbUserName1);
                worker1.enableSend = true; // send

                PBConnectionWorker worker2 = new PBConnectionWorker(pbUserName2);
                worker2.enableSend = false;

                m_map_user_connection_worker.clear();
                m_map_user_connection_worker.put(pbUserName1, worker1);
                m_map_user_connection_worker.put(pbUserName2, worker2);

                mConnectionStatusListener = connectionStatusListener;
            }
        }

        /**
         * Unknown senders return before the switch; for known ones only the pb alive and pb exit
         * commands act, and every other command is ignored.
         */
        private void recvCmd(int cmdType, String from)
        {
            Log.i(TAG, "recvCmd " + CRCUtils.getCustomCmdDesp(cmdType) + " from " + from);

            PBConnectionWorker user_connection_worker = m_map_user_connection_worker.get(from);
            if (user_connection_worker == null) return;

            // OK, pb user_name is from pb
            switch (cmdType)
            {
                case Constants.k_CRC20MeetingCmdMsg_pb_alive:
                    user_connection_worker.recvPBAlive();
                    break;
                case Constants.k_CRC20MeetingCmdMsg_pb_exit:
                    user_connection_worker.recvPBExit();
                    break;
                default:
                    break;
            }
        }

        /**
         * Finds the self pb worker from the given account; a null account or a missing worker
         * returns without calling the completion listener.
         */
        private void onAVExit(String selfAccount, CompleteListener completeListener)
        {
            Log.i(TAG, "onAVExit " + selfAccount);

            if (selfAccount == null) return;

            PBConnectionWorker connection_worker = m_map_user_connection_worker.get(CRCUtils.getPbUserOf(selfAccount));
            if (connection_worker == null) return;

            connection_worker.onAVExit(completeListener);
        }
    }

    /**
     * Status values are the helper's DISCONNECTED_PB_QUIT (0), DISCONNECTED_PB_TIMEOUT (1) and
     * CONNECTED (2).
     */
    interface ConnectionStatusListener
    {
        void connectionStatusUpdate(String userName, int status);
    }

    /**
     * A signal with no result, used to continue the exit chain once a send has ended.
     */
    interface CompleteListener
    {
        void onCompleted();
    }

    /**
     * Tears down in this order: keep-screen flag off, spinner hidden, end-time timer stopped,
     * every pb worker stopped, helper dropped, account status listener removed, live manager shut
     * down, then the framework finish. The helper null check lets a later finish() call pass
     * through after the first one has dropped it.
     */
    @Override
    public void finish()
    {
        Log.i(TAG, "finish");

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        showStatusRes(R.string.quit___);

        hideProcessingAnimation();

        stopCheckMeetingEndTime();

        if (mConnectionHelper != null) {
            for (CRC20AVPBConnectionHelper.PBConnectionWorker worker : mConnectionHelper.m_map_user_connection_worker.values()) {
                worker.stop();
            }
        }
        mConnectionHelper = null;

        TIMManager.getInstance().setUserStatusListener(null);

        cleanUp();

        showStatusRes(R.string.quit___, R.string.success);

        super.finish();
    }

    /**
     * Only logs after the base finalize has run.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        Log.i(TAG, "finalize");
    }


    //PERMISSION
    int REQUEST_PHONE_PERMISSIONS = 0;

    /**
     * On API 23 and later, collects whichever of camera, audio recording, wake lock, audio
     * settings and phone state are not yet granted and asks for them in one request with code 0;
     * below 23 nothing is asked. The request does not block, so onCreate goes on into room setup
     * before the user answers.
     */
    void checkPermission()
    {
        List<String> permissions = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WAKE_LOCK);
            }
            if (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }

            if (permissions.size() != 0)
            {
                requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_PHONE_PERMISSIONS);
            }
        }
    }

    /**
     * The back key does nothing, so the screen is left only through hang-up, the time-up alert or
     * one of the alerts that finish the activity.
     */
    @Override
    public void onBackPressed()
    {
        //nothing
    }
}
