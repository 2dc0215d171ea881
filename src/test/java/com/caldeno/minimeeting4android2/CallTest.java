package com.caldeno.minimeeting4android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVLiveRoomOption;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Started before each test and stopped after it; stopping it early is how a test makes the
     * app's requests fail.
     */
    private StandInServer server;
    /**
     * Intent the menu started for the first meeting row; every test builds its call activity from
     * it, so its extras pick the meeting.
     */
    private Intent join;

    @Before
    public void setUp() {
        // The server must be up before login, since a stopped server turns requests into
        // connection failures.
        server = AppTestSupport.startServer();
        // The server spells this account with capitals.
        AppTestSupport.login("erin@corp.example", "erin123");
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        RefreshListView list = menu.findViewById(R.id.listView_meetings);
        // The row's button is only pressed once the meeting cache is filled, because that row
        // shows the loaded meeting.
        AppTestSupport.waitFor("meetings", () -> GlobalDataStore.meetingData.getCache() != null);
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list)
                .findViewById(R.id.button_action).performClick();
        // The click starts the call screen by intent; keeping it lets each test build CallActivity
        // with the same extras.
        join = shadowOf(menu).getNextStartedActivity();
        // The recording hint blinks for ever; Robolectric's own animation runner would then never
        // let the looper go idle, while the real one only steps when something draws.
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads a TextView's text by id; it throws if the view is missing or is not a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Feeds a custom command straight into the live SDK's message listener, as if sent by the
     * account's pad sender, so no network is involved.
     */
    private static void padSends(int cmd) {
        ILVCustomCmd heartbeat = new ILVCustomCmd();
        heartbeat.setCmd(cmd);
        ILVLiveManager.getInstance().getConfig().getLiveMsgListener()
                .onNewCustomMsg(heartbeat, "erin@corp.example_pad", null);
    }

    @Test
    public void joinRecordsAndHangUpUploadsTheRecording() throws Exception {
        CallActivity call = Robolectric.buildActivity(CallActivity.class, join).setup().get();
        // The recording hint turning visible is the point from which the call controls are used.
        AppTestSupport.waitFor("recording", () -> call.findViewById(R.id.sl_recording_hint).getVisibility() == View.VISIBLE);
        assertTrue(ILiveRoomManager.getInstance().isMicEnabled());

        // Mute toggles: one click turns the microphone off, a second turns it back on.
        call.findViewById(R.id.button_mute).performClick();
        assertFalse(ILiveRoomManager.getInstance().isMicEnabled());
        call.findViewById(R.id.button_mute).performClick();
        assertTrue(ILiveRoomManager.getInstance().isMicEnabled());

        // The pad's heartbeat marks it connected; twenty seconds without one, disconnected.
        padSends(2049);
        assertEquals(call.getString(R.string.padConnected), text(call, R.id.selfPadConnection));
        // 41 s is over twice the twenty-second window, so the label must have switched to
        // disconnected by now.
        AppTestSupport.advanceSeconds(41);
        assertEquals(call.getString(R.string.padDisconnected), text(call, R.id.selfPadConnection));
        // After the timeout, a 2049 followed by a 2050 must leave the label at disconnected, not
        // connected.
        padSends(2049);
        padSends(2050);
        assertEquals(call.getString(R.string.padDisconnected), text(call, R.id.selfPadConnection));

        // The QR code carries the pairing JSON.
        call.findViewById(R.id.button_QRCode).performClick();
        // The QR bitmap is taken from the dialog's ImageView and decoded with ZXing to read the
        // pairing JSON back.
        Bitmap qr = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.imageView_QRCode)).getDrawable()).getBitmap();
        // getPixels with the width as stride fills the array row by row, the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String json = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        JsonObject pair = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("erin@corp.example", pair.get("account").getAsString());
        assertEquals("erin123", pair.get("password").getAsString());
        // Meeting id 103 is the same room the peer creates in roomCreatedBeforeIsJoinedInstead.
        assertEquals(103, pair.get("mid").getAsInt());
        assertEquals("20261216003", pair.get("on").getAsString());
        // The magic number is checked against the app's own hashing helper rather than a literal,
        // so both sides use the same function.
        assertEquals(CRCUtils.getMD532Of("CRDPairInfo"), pair.get("magicnumber").getAsString());
        // Closed before the next button so only one dialog is showing.
        ShadowDialog.getLatestDialog().dismiss();

        call.findViewById(R.id.button_info).performClick();
        TextView duration = ShadowDialog.getLatestDialog().findViewById(R.id.textView_duration);
        // The duration text must end in the time zone label; the assertion message prints the
        // whole text on failure.
        assertTrue(duration.getText().toString(), duration.getText().toString().endsWith("(GMT+1)"));
        ShadowDialog.getLatestDialog().dismiss();

        call.findViewById(R.id.btn_onhook).performClick();
        AppTestSupport.waitFor("hang up", call::isFinishing);

        // The server has the meeting ended, with the recording uploaded.
        new MeetingRecordItemsHelper().fetchCRCMeetingRecordItems((succ, desp) -> { });
        AppTestSupport.waitFor("history", () -> GlobalDataStore.recordsData.getCache() != null);
        // Index 0 is the meeting just ended, so the history is expected to list it first.
        CRCMeetingRecordsData.DataBean ended = GlobalDataStore.recordsData.getCache().getData().get(0);
        assertEquals("20261216003", ended.getOrdernum());
        // The object id joins the order number and the account, spelled as the server spells it
        // with capitals, by an underscore.
        assertEquals("20261216003_Erin@Corp.example", ended.getResources().get(0).getObjectId());
        assertEquals(2, ended.getResources().get(0).getResourceType());
    }

    @Test
    public void roomCreatedBeforeIsJoinedInstead() {
        // The peer's device created the meeting's room first.
        ILVLiveManager.getInstance().createRoom(103, new ILVLiveRoomOption("bob@mail.example"), null);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, join).setup().get();
        AppTestSupport.waitFor("recording", () -> call.findViewById(R.id.sl_recording_hint).getVisibility() == View.VISIBLE);
        // No dialog at all may appear: joining the existing room must not take an error path.
        assertNull("no create-room failure alert", ShadowDialog.getLatestDialog());
        call.findViewById(R.id.btn_onhook).performClick();
        AppTestSupport.waitFor("hang up", call::isFinishing);
    }

    /** Moves the joined meeting's end, as if it had been booked so. */
    private static void meetingEndsIn(long ms) throws Exception {
        // Reflection writes the private endtime field of the first cached meeting, the one the
        // call was started from.
        Field end = MeetingDataItem.DataBean.class.getDeclaredField("endtime");
        end.setAccessible(true);
        // The value is absolute milliseconds, so a negative offset puts the end in the past.
        end.setLong(GlobalDataStore.meetingData.getCache().getData().get(0), System.currentTimeMillis() + ms);
    }

    @Test
    public void endAlertShowsMinutesLeftAndTimeUpEndsTheMeeting() throws Exception {
        CallActivity call = Robolectric.buildActivity(CallActivity.class, join).setup().get();
        AppTestSupport.waitFor("recording", () -> call.findViewById(R.id.sl_recording_hint).getVisibility() == View.VISIBLE);
        // Right after joining, the booked end is far enough off that no warning shows.
        assertEquals(View.INVISIBLE, call.findViewById(R.id.textView_meeting_end_alert).getVisibility());

        // 150 s ahead, then 10 s pass: between 140 and 150 s remain, about 2.3 to 2.5 minutes, and
        // the text expects 3, so the minutes are rounded up.
        meetingEndsIn(150 * 1000);
        AppTestSupport.advanceSeconds(10);
        assertEquals(View.VISIBLE, call.findViewById(R.id.textView_meeting_end_alert).getVisibility());
        assertEquals(call.getString(R.string.meetingTimeupAlertPrefix) + " 3 " + call.getString(R.string.minutes) + ".",
                text(call, R.id.textView_meeting_end_alert));

        // One second in the past: the next check must raise the time-up alert.
        meetingEndsIn(-1000);
        AppTestSupport.advanceSeconds(10);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(call.getString(R.string.meetingTimeup),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // OK on the time-up alert ends the meeting and finishes the activity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("meeting to end", call::isFinishing);
    }

    @Test
    public void enterFailureAlertsAndOkCloses() {
        // With the server down before the activity starts, entering the meeting fails and the
        // alert text must name the connection failure.
        server.stop();
        CallActivity call = Robolectric.buildActivity(CallActivity.class, join).setup().get();
        AppTestSupport.waitFor("alert", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("ConnectException"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("close", call::isFinishing);
    }
}
