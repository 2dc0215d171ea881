/*
 * Shows meeting records as list rows. refreshDataItems rebuilds the item list from the shared
 * records cache, and leaves it empty when the cache is null. getView inflates a row, or reuses one
 * it is given, blanks its text fields and then fills them from the record at that position. Each
 * row's button opens the playback screen with that position as the record index.
 */
package com.caldeno.minimeeting4android2;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RecordsListAdapter extends ArrayAdapter
{
    /**
     * This is the same list passed to the superclass constructor, and refreshDataItems changes it
     * in place.
     */
    private List<RecordDataItem> mObjects;
    private Context context;

    public RecordsListAdapter(Context context, int resource, List<RecordDataItem> objects) {
        super(context, resource, objects);
        mObjects = objects;
        this.context = context;
    }

    /**
     * The list is cleared before the null check, so a null cache gives an empty list instead of
     * stale rows. Items are added in the cache's order, so a row's position matches its DataBean's
     * index.
     */
    public void refreshDataItems() {
        mObjects.clear();
        if (GlobalDataStore.recordsData.getCache() == null) return;

        List<CRCMeetingRecordsData.DataBean> dataBeans = GlobalDataStore.recordsData.getCache().getData();
        for (CRCMeetingRecordsData.DataBean dataBean : dataBeans) {
            mObjects.add(new RecordDataItem(dataBean, this.context));
        }
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public RecordDataItem getItem(int position) {
        return mObjects.get(position);
    }

    /**
     * Positions serve as ids, so after a refresh the same id can point to a different record.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // check for reusable view
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.meeting_info_item, null);
        }

        // configure the view for this record
        configView(convertView, position);
        return convertView;
    }

    /**
     * Blanking comes first, so a reused row starts empty before this record's values go in.
     */
    void configView(View view, int position)
    {
        // remove previous data from views
        clear(view);

        // set new data in the views
        setupInformation(view, getItem(position), position);
    }

    void clear(View view)
    {
        TextView textView;
        textView=  (TextView)view.findViewById(R.id.textView_title);
        textView.setText("");
        textView = (TextView)view.findViewById(R.id.textView_date);
        textView.setText("");
        textView = (TextView)view.findViewById(R.id.textView_duration);
        textView.setText("");
        textView = (TextView)view.findViewById(R.id.textView_order_number);
        textView.setText("");
        textView = (TextView)view.findViewById(R.id.textView_user_info1);
        textView.setText("");
        textView = (TextView)view.findViewById(R.id.textView_user_info2);
        textView.setText("");
    }

    void setupInformation(View view, RecordDataItem dataItem, final int position) {

        TextView textView;
        textView=  (TextView)view.findViewById(R.id.textView_title);
        String title = dataItem.getTitle();
        textView.setText(title);

        textView = (TextView)view.findViewById(R.id.textView_order_number);
        textView.setText(dataItem.getConferenceNumber());

        // Both formatters use the device's default zone, so the date and times match the zone
        // abbreviation added to the duration text.
        TimeZone timeZone = TimeZone.getDefault();

        // The timestamps are read as milliseconds since the epoch, which is what Date(long)
        // expects.
        Date startDate = new Date(dataItem.getStartTimeStamp());
        Date endDate = new Date(dataItem.getEndTimeStamp());

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setTimeZone(timeZone);
        String dateStr = formatter.format(startDate);
        textView = (TextView)view.findViewById(R.id.textView_date);
        textView.setText(dateStr);

        SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");
        formatter2.setTimeZone(timeZone);
        String startTimeStr = formatter2.format(startDate);
        String endTimeStr = formatter2.format(endDate);
        textView = (TextView)view.findViewById(R.id.textView_duration);
        // For example, a record from 09:30 to 10:45 local time shows "09:30 ~ 10:45 " followed by
        // the abbreviation.
        textView.setText(startTimeStr + " ~ " + endTimeStr + " " + CRCUtils.abbreviationOfDefaultTimeZone());

        String userInfoStr = dataItem.getSelfUserInfo();
        textView = (TextView)view.findViewById(R.id.textView_user_info1);
        textView.setText(userInfoStr);

        userInfoStr = dataItem.getPeerUserInfo();
        textView = (TextView)view.findViewById(R.id.textView_user_info2);
        textView.setText(userInfoStr);

        final Button btn = (Button)view.findViewById(R.id.button_action);
        btn.setVisibility(View.VISIBLE);
        // A new listener replaces the old one on each bind, so a reused row's button always sends
        // the position of the record it shows now.
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, RecordPlayingActivity.class);
                intent.putExtra(Constants.k_str_recording_data_idx_key, position);
                context.startActivity(intent);
            }
        });
    }

}
