/*
 * Lists the meeting recordings in a pull-to-refresh list with load-more turned off. On view
 * creation and on each pull refresh it asks the records helper for items. When the result arrives,
 * the adapter reloads its items, then the list is redrawn and its refresh indicator stopped on the
 * UI thread, with an alert shown on failure. A static dismiss helper handed in at creation is
 * shared with the playback screen, which calls it after a forced logout.
 */
package com.caldeno.minimeeting4android2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class RecordingsFragment extends Fragment implements RefreshListViewListener {

    private static final String TAG = "RecordingsFragment";
    /**
     * Static so the playback activity can reach it without a fragment reference; each newInstance
     * call replaces it for every instance.
     */
    public static IDismissActivityHelper dismissHelper;

    private MeetingRecordItemsHelper helper = new MeetingRecordItemsHelper();
    private TextView textView;
    private RecordsListAdapter mAdapter = null;
    private RefreshListView mListView_recordings = null;

    public static RecordingsFragment newInstance(IDismissActivityHelper dismissHelper) {
        RecordingsFragment fragment = new RecordingsFragment();
        RecordingsFragment.dismissHelper = dismissHelper;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recordings, null);
        mListView_recordings = (RefreshListView) view.findViewById(R.id.listView_recordings);
        mListView_recordings.setOnRefreshListViewListener(this);
        mListView_recordings.setLoadMoreEnable(false);
        setupListAdapter();
        // Fetches right away, so the list fills without a pull.
        requestMeetingRecords();
        return view;
    }

    private void requestMeetingRecords() {
        helper.fetchCRCMeetingRecordItems(new MeetingRecordItemsHelper.IResultListener() {
            @Override
            public void onResult(boolean succ, String strDesp) {
                Log.w(TAG, "requestMeetingRecords onResult " + succ + ", " + strDesp);
                // The list is refreshed even on failure, because that step also stops the
                // pull-refresh indicator.
                if (!succ) {
                    uiShowRequestRecordsFailed(strDesp);
                }
                updateRecordsData();
                uiRefreshRecords();
            }
        });
    }

    private void setupListAdapter() {
        ArrayList<RecordDataItem> data = new ArrayList<RecordDataItem>();
        // Starts empty; items appear only once the first fetch result calls refreshDataItems.
        mAdapter = new RecordsListAdapter(getContext(), android.R.layout.simple_list_item_1, data);
        mListView_recordings.setAdapter(mAdapter);
    }

    private void updateRecordsData() {
        // Runs on the thread that delivers the result, before the UI-thread redraw is posted.
        mAdapter.refreshDataItems();
    }

    private void uiRefreshRecords() {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mListView_recordings.stopRefresh();
            }
        });
    }

    private void uiShowRequestRecordsFailed(final String desp) {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run() {
                showFailedAlert(desp);
            }
        });
    }

    private void dispatchToUIThread(Runnable action) {
        ((AppCompatActivity)getContext()).runOnUiThread(action);
    }

    private void showFailedAlert(String desp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setMessage(desp);
        dialog.setTitle("");
        dialog.show();
    }

    /**
     * A tab the system destroys without finish(), as on rotation, gets no more results either.
     */
    @Override
    public void onDestroy() {
        helper.stop();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        requestMeetingRecords();
    }

    @Override
    public void onLoad() {
    }

    public void cleanUp() {
        // Detaching the adapter before stopping the helper leaves the list with no data source for
        // results that were already under way.
        mListView_recordings.setAdapter(null);
        helper.stop();
    }
}
