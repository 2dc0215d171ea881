/*
 * Checks the recordings tab: which past meetings it lists and in what order, the intent that opens
 * the player for a row, and what a failed refresh does. setUp logs in, builds the menu and waits
 * until the wrapped adapter has rows; the tests then read rows straight from that adapter.
 */
package com.caldeno.minimeeting4android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private StandInServer server;
    private MenuActivity menu;
    /**
     * Wrapped adapter of the recordings list, indexed without the header row.
     */
    private Adapter adapter;
    private RefreshListView list;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        AppTestSupport.login("alice@mail.example", "alice123");
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        list = menu.findViewById(R.id.listView_recordings);
        adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The tab loads on its own once the menu starts; waiting on the row count avoids reading
        // an empty list.
        AppTestSupport.waitFor("recordings", () -> adapter.getCount() > 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPastMeetingsTrimmedMergedNewestFirst() {
        // The history holds 201, 202 twice and 203 without recordings: 202 once, then 201.
        assertEquals(2, adapter.getCount());
        View newest = adapter.getView(0, null, list);
        assertEquals("Follow-up", text(newest, R.id.textView_title));
        assertEquals("20261211001", text(newest, R.id.textView_order_number));
        assertEquals("1001    Alice", text(newest, R.id.textView_user_info1));
        assertEquals("1002    Bob", text(newest, R.id.textView_user_info2));
        // The newest entry's four resources come from merging both copies of that meeting.
        assertEquals(4, GlobalDataStore.recordsData.getCache().getData().get(0).getResources().size());
        View older = adapter.getView(1, null, list);
        assertEquals("20261210001", text(older, R.id.textView_order_number));

        older.findViewById(R.id.button_action).performClick();
        Intent play = shadowOf(menu).getNextStartedActivity();
        assertEquals(RecordPlayingActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the row's index into the records cache, 1 for this row.
        assertEquals(1, play.getIntExtra("k_str_recording_data_idx_key", -1));
    }

    @Test
    public void refreshFailureShowsAlert() {
        server.stop();
        ((RecordingsFragment) menu.getSupportFragmentManager().getFragments().get(1)).onRefresh();
        AppTestSupport.waitFor("alert", () -> ShadowDialog.getLatestDialog() != null);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
        assertTrue(message, message.contains("ConnectException"));
        // After the failed refresh the list is empty.
        assertEquals(0, adapter.getCount());
    }
}
