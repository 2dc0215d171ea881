/*
 * Shows the user's next two meetings in a pull-to-refresh list. refreshMeetingInfo fetches the
 * meeting list over HTTP, sorts it by time, stores it in GlobalDataStore.meetingData and notifies
 * the adapter on the UI thread. The adapter reads the first two entries from that cache for its
 * rows. Each filled row owns a MeetingTimeChecker, kept in the row's tag, which re-evaluates the
 * row's action button every 15 seconds. onDestroyView stops the checkers of the rows still
 * attached. HTTP failures show a non-cancelable alert and end the refresh animation.
 */
package com.caldeno.minimeeting4android2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MeetingsFragment extends Fragment implements RefreshListViewListener {
    /**
     * Static, so newInstance sets it for all instances.
     */
    public static IDismissActivityHelper dismissHelper;

    private RefreshListView listView_meetings;
    private Meetings_list_adapter adapter;
    private TextView content_info_tv;

    private static final int HTTP_REQ_MEETINGS_SUCC = 1;
    private static final int HTTP_REQ_MEETINGS_FAILED = 2;
    private static final int HTTP_REQ_MEETINGS_EXCEPTION = 3;

    /**
     * Set in onAttach or newInstance and cleared in onDetach. A null value makes
     * dispatchToUIThread drop its work, so results arriving after detach touch no UI.
     */
    public Context context = null;

    public MeetingsFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }

    /**
     * HTTP callbacks use this to touch views. It assumes the context is an Activity and silently
     * discards the task when the fragment has no context.
     */
    private void dispatchToUIThread(Runnable task) {
        if (this.context == null) {
            return;
        }

        Activity activity = (Activity)this.context;
        activity.runOnUiThread(task);
    }

    /**
     * The OK button only closes the dialog, and setCancelable(false) means it cannot be dismissed
     * any other way.
     */
    private void showFailedAlertOnUI(final String msg) {
        dispatchToUIThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setMessage(msg);
                dialog.setTitle("");
                dialog.setCancelable(false);
                dialog.show();
            }
        });

    }

    public static MeetingsFragment newInstance(IDismissActivityHelper dismiss, Context context) {

        MeetingsFragment fragment = new MeetingsFragment();

        dismissHelper = dismiss;

        fragment.context = context;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meetings, null);

        listView_meetings = (RefreshListView) view.findViewById(R.id.listView_meetings);
        listView_meetings.setOnRefreshListViewListener(this);
        // Only pull-to-refresh is used; onLoad is left empty because loading more is disabled
        // here.
        listView_meetings.setLoadMoreEnable(false);

        setListAdapter();

        // A fetch starts on every view creation, not only on explicit refresh.
        refreshMeetingInfo();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Only rows currently attached to the list are visited, via the MeetingTimeChecker stored
        // in each row's tag by setupInformation.
        for (int i = 0; i < listView_meetings.getChildCount(); i++) {
            Object tag = listView_meetings.getChildAt(i).getTag();
            if (tag instanceof Meetings_list_adapter.MeetingTimeChecker) {
                ((Meetings_list_adapter.MeetingTimeChecker) tag).stop();
            }
        }
        super.onDestroyView();
    }

    /**
     * The two empty MeetingDataItem objects only fix the row count at two; row content comes from
     * GlobalDataStore.meetingData, not from this list.
     */
    private void setListAdapter() {
        List<MeetingDataItem> items = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            items.add(new MeetingDataItem());
        }

        adapter = new Meetings_list_adapter(getContext(), android.R.layout.simple_list_item_1, items);

        listView_meetings.setAdapter(adapter);
    }

    /**
     * Used on the error paths so the refresh animation ends even when no data arrived.
     */
    private void stopRefreshUI() {
        dispatchToUIThread(new Runnable() {
            public void run() {
                listView_meetings.stopRefresh();
            }
        });
    }

    private void refreshMeetingInfo() {
        String req = Constants.serverUrl() + "/api/user/conferences.json?";
        HaibinHttpRequestHelper httpReq = new HaibinHttpRequestHelper(req, MeetingDataItem.class, new IHttpResponseCallback() {
            @Override
            public void onHttpRequestSucc(Object data) {
                MeetingDataItem meetingData = (MeetingDataItem) data;
                // The list is sorted ascending by time before caching, so rows 0 and 1 show the
                // earliest two meetings in the reply.
                meetingData.sortDataBeanByTimeIncreasing();
                GlobalDataStore.meetingData.setCache(meetingData);

                dispatchToUIThread(new Runnable() {
                    public void run() {
                        // Both the adapter update and stopping the refresh run in one UI-thread
                        // task, after the cache is written.
                        meetingInfoRefreshed();
                        listView_meetings.stopRefresh();
                    }
                });
            }

            @Override
            public void onAppError(int errCode, String errDesc) {
                showFailedAlertOnUI(CRCUtils.formatAppErrorDescription(errCode, errDesc));
                stopRefreshUI();
            }

            @Override
            public void onHttpRequestFailed(int code, String des) {
                showFailedAlertOnUI(CRCUtils.formatHttpErrorDescription(code, des));
                stopRefreshUI();
            }

            @Override
            public void onHttpRequestWithException(Exception e) {
                showFailedAlertOnUI(""+e);
                stopRefreshUI();
            }
        });
        httpReq.needHaibinHttpReqHeader = true;
        httpReq.go();
    }

    private void meetingInfoRefreshed() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        /**
         * 请求最新数据，供刷新
         */
        refreshMeetingInfo();
    }

    @Override
    public void onLoad() {
    }

    /**
     * Row count comes from the two placeholder items. Each row is filled from
     * GlobalDataStore.meetingData at bind time, so notifyDataSetChanged is enough to show new
     * data.
     */
    public class Meetings_list_adapter extends ArrayAdapter<MeetingDataItem> {

        private List<MeetingDataItem> objects;
        private Context context;

        public Meetings_list_adapter(Context context, int resource, List<MeetingDataItem> objects) {
            super(context, resource, objects);
            this.objects = objects;
            this.context = context;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public MeetingDataItem getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled row views keep their tag, so the MeetingTimeChecker attached earlier is reused
         * rather than duplicated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.meeting_list_item, null);
            }

            configView(convertView, position);

            return convertView;
        }

        /**
         * Rows start hidden, with the no-meeting text shown. They are filled only when the cache
         * holds an entry at this position; for example, with one cached meeting, row 1 keeps the
         * no-meeting text.
         */
        void configView(View view, final int position) {
            if (position > 2 || position < 0) {
                return;
            }

            clearView(view, true);

            setViewHeader(view, position);

            MeetingDataItem cache = GlobalDataStore.meetingData.getCache();
            if (cache == null) {
                return;
            }

            int itemCount = position+1;
            if (itemCount > cache.getData().size()) {
                return;
            }

            MeetingDataItem.DataBean dataBean = cache.getData().get(position);

            setupInformation(view, dataBean, position);
        }

        /**
         * Passing true hides every detail view and shows the no-meeting label; false does the
         * opposite.
         */
        void clearView(View view, Boolean hidden) {
            int visibility = View.VISIBLE;
            if (hidden) {
                visibility = View.INVISIBLE;
            }
            view.findViewById(R.id.textView_title).setVisibility(visibility);
            view.findViewById(R.id.textView_date).setVisibility(visibility);
            view.findViewById(R.id.textView_duration).setVisibility(visibility);
            view.findViewById(R.id.textView_order_number).setVisibility(visibility);
            view.findViewById(R.id.textView_participants).setVisibility(visibility);
            view.findViewById(R.id.textView_user_info1).setVisibility(visibility);
            view.findViewById(R.id.textView_user_info2).setVisibility(visibility);
            view.findViewById(R.id.button_action).setVisibility(visibility);
            if (hidden) {
                view.findViewById(R.id.textView_noMeeting).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.textView_noMeeting).setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Positions other than 0 and 1 leave the header text unchanged.
         */
        void setViewHeader(View view, int position) {
            TextView tv = (TextView)view.findViewById(R.id.textView_meeting_header);
            if (position == 0) {
                tv.setText(getString(R.string.firstMeeting));
            } else if (1 == position){
                tv.setText(getString(R.string.secondMeeting));
            }
        }

        /**
         * Fills a row from one meeting entry. The join button starts CallActivity with the row
         * position as the index into the cached meeting list.
         */
        void setupInformation(View view, MeetingDataItem.DataBean dataBean, final int position) {
            clearView(view, false);

            // title.
            String title = dataBean.getName();
            // A null or empty meeting name falls back to the generic meeting string.
            if (title == null || "".equals(title)) {
                title = getString(R.string.meeting);
            }
            ((TextView) view.findViewById(R.id.textView_title)).setText(title);

            ((TextView)view.findViewById(R.id.textView_order_number)).setText(dataBean.getOrdernum());

            // Start and end are treated as epoch milliseconds and formatted in the device's
            // default time zone, first as a date and then as hour:minute times.
            TimeZone tz = TimeZone.getDefault();
            String date = null;
            Date startDate = new Date(dataBean.getStarttime());
            Date endDate = new Date(dataBean.getEndtime());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            simpleDateFormat.setTimeZone(tz);

            date = simpleDateFormat.format(startDate);
            ((TextView)view.findViewById(R.id.textView_date)).setText(date);

            simpleDateFormat = new SimpleDateFormat("HH:mm");
            simpleDateFormat.setTimeZone(tz);
            String startTime = simpleDateFormat.format(startDate);
            String endTime = simpleDateFormat.format(endDate);

            // For example, a 09:00 to 10:30 meeting shows as "09:00 ~ 10:30" followed by the zone
            // abbreviation.
            String duration = startTime + " ~ " + endTime + " " + CRCUtils.abbreviationOfDefaultTimeZone();
            ((TextView)view.findViewById(R.id.textView_duration)).setText(duration);

            String info = dataBean.getUser().getNumber() + "    " + dataBean.getUser().getUsername();
            ((TextView)view.findViewById(R.id.textView_user_info1)).setText(info);

            info = dataBean.getTuser().getNumber() + "    " + dataBean.getTuser().getUsername();
            ((TextView)view.findViewById(R.id.textView_user_info2)).setText(info);

            view.findViewById(R.id.button_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent act = new Intent(MeetingsFragment.this.getContext(), CallActivity.class);
                    act.putExtra(Constants.const_str_meetingDataIdx_key, position);
                    startActivity(act);
                }
            });

            // action button
            MeetingTimeChecker checker;
            // Reuses the checker already stored on a recycled row. stop is called first, so the
            // old meeting's pending check can't overwrite the new button state.
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof MeetingTimeChecker)) {
                checker = new MeetingTimeChecker();
            } else {
                checker = (MeetingTimeChecker) view.getTag();
            }
            checker.stop();
            checker.config(dataBean.getStarttime(), dataBean.getEndtime(), tz, (Button)view.findViewById(R.id.button_action));
            checker.action();
            view.setTag(checker);
        }

        /**
         * Polls the clock on its own Handler every k_check_period ms (15 s) and sets the button
         * text and clickability. Message 1 triggers the next check; message 2 sent by stop is
         * ignored by handleMessage.
         */
        private class MeetingTimeChecker {
            private long startTS;
            private long endTS;
            private TimeZone timezone;
            private Button actionBtn;
            /**
             * 5 minutes in milliseconds: 1000 * 60 * 5 = 300000.
             */
            private static final int JOIN_MEETING_AHEAD_MS = 1000*60*5;
            final int k_check_period = 1000*15;
            private Handler handler;

            @Override
            protected void finalize() {
                stop();
                reset();
                handler = null;
            }

            public MeetingTimeChecker() {
                reset();
                // The Handler is created in the constructor, so its messages run on the thread
                // that built the checker; here that is the list's getView call.
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            action();
                        }
                        super.handleMessage(msg);
                    }
                };
            }

            public void config(long startTS, long endTS, TimeZone tz, Button btn) {
                this.startTS = startTS;
                this.endTS = endTS;
                this.timezone = tz;
                this.actionBtn = btn;
            }

            private void reset() {
                startTS = 0;
                endTS = 0;
                timezone = null;
                actionBtn = null;
            }

            /**
             * Checks immediately and then schedules itself again, so the button keeps updating
             * every 15 s until stop removes message 1.
             */
            public void action() {
                checkMeetingTime();
                Message msg = handler.obtainMessage(1);
                handler.sendMessageDelayed(msg, k_check_period);
            }

            public void stop() {
                handler.removeMessages(1);
                Message msg = handler.obtainMessage(2);
                handler.sendMessage(msg);
            }

            /**
             * For example, with a 10:00 to 11:00 meeting: at 09:54 the button shows please-wait
             * (09:54 + 5 min is before 10:00), at 09:56 it shows join and can be tapped, and after
             * 11:00 it shows ended. The end comparison is strict, so exactly at the end time it
             * still shows join.
             */
            private void checkMeetingTime() {
                long now = System.currentTimeMillis();

                if (now+JOIN_MEETING_AHEAD_MS < startTS) { // 发起会议的前5分钟，显示该会议。
                    actionBtn.setText(R.string.pleaseWait);
                    actionBtn.setClickable(false);
                } else if (now > endTS) {
                    actionBtn.setText(R.string.ended);
                    actionBtn.setClickable(false);
                } else {
                    actionBtn.setText(R.string.join);
                    actionBtn.setClickable(true);
                }
            }
        }
    }
}
