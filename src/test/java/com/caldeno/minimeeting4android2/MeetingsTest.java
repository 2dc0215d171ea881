/*
 * Checks the meetings tab of the menu: the row views, the join button and the intent it starts,
 * the empty-row state, and the pull-to-refresh failure, also after the activity is recreated.
 * setUp logs in, builds the menu through a controller kept for recreation and waits until the
 * meeting cache is filled. Rows are built straight from the adapter that the list's header adapter
 * wraps, so the tests read what the list would show without scrolling.
 */
package com.caldeno.minimeeting4android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MeetingsTest {
    private StandInServer server;
    /**
     * Kept so the menu can be recreated as the system would.
     */
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;
    /**
     * Reassigned after recreation, since the new activity has its own list.
     */
    private RefreshListView list;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        AppTestSupport.login("alice@mail.example", "alice123");
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = controller.get();
        list = menu.findViewById(R.id.listView_meetings);
        AppTestSupport.waitFor("meetings", () -> GlobalDataStore.meetingData.getCache() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View row(int position) {
        // The list wraps its adapter in a header adapter; the wrapped one counts meetings from 0
        // without the header row.
        Adapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // A null convertView makes the adapter build a fresh row on each call.
        return adapter.getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheNextMeetingsInOrderWithTheirButtons() {
        View first = row(0);
        assertEquals(menu.getString(R.string.firstMeeting), text(first, R.id.textView_meeting_header));
        assertEquals("Project kickoff", text(first, R.id.textView_title));
        assertEquals("20261216001", text(first, R.id.textView_order_number));
        assertEquals("1001    Alice", text(first, R.id.textView_user_info1));
        assertEquals("1002    Bob", text(first, R.id.textView_user_info2));
        assertEquals(menu.getString(R.string.join), text(first, R.id.button_action));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.textView_noMeeting).getVisibility());

        View second = row(1);
        assertEquals(menu.getString(R.string.meeting), text(second, R.id.textView_title));
        assertEquals("20261216002", text(second, R.id.textView_order_number));
        // The second meeting shows a wait text on its button instead of join.
        assertEquals(menu.getString(R.string.pleaseWait), text(second, R.id.button_action));

        first.findViewById(R.id.button_action).performClick();
        Intent call = shadowOf(menu).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        // The extra carries the row's index into the meeting cache, 0 for the first row.
        assertEquals(0, call.getIntExtra("meetingDataIdx", -1));
    }

    @Test
    public void rowWithoutMeetingShowsNoMeeting() {
        // Removing the second meeting leaves one entry; the adapter is still asked for position 1
        // and must show the no-meeting state.
        GlobalDataStore.meetingData.getCache().getData().remove(1);
        View second = row(1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.textView_noMeeting).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.button_action).getVisibility());
    }

    @Test
    public void pullToRefreshFailureShowsAlert() {
        server.stop();
        pullDownAndWaitForTheAlert();
    }

    /** Recreated by the system, as on rotation: the restored tabs still show failures and log out. */
    @Test
    public void recreatedMenuStillAlertsAndLogsOut() {
        // Clearing both caches makes the recreated fragments fetch again, which is then awaited.
        GlobalDataStore.meetingData.setCache(null);
        GlobalDataStore.recordsData.setCache(null);
        // recreate destroys and rebuilds the activity, so menu and list must point at the new
        // instances.
        menu = controller.recreate().get();
        list = menu.findViewById(R.id.listView_meetings);
        AppTestSupport.waitFor("both tabs' data", () -> GlobalDataStore.meetingData.getCache() != null
                && GlobalDataStore.recordsData.getCache() != null);
        // Stopped only after both fetches finished, so only the pull-to-refresh fails.
        server.stop();
        pullDownAndWaitForTheAlert();

        ((ViewPager) menu.findViewById(R.id.viewpager)).setCurrentItem(2);
        AppTestSupport.waitFor("settings page", () -> menu.findViewById(R.id.button_logout) != null);
        menu.findViewById(R.id.button_logout).performClick();
        assertTrue(menu.isFinishing());
    }

    private void pullDownAndWaitForTheAlert() {
        // All three events share one down time; the move drags 190 px down, from y 10 to y 200,
        // which the refresh needs.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 200, 0));
        // The failed refresh shows an alert naming the connection failure.
        AppTestSupport.waitFor("alert", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("ConnectException"));
    }
}
