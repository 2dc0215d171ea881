package com.caldeno.minimeeting4android2;

import android.content.Context;

/**
 * Wraps one record bean for display. The self fields come from the global account cache, not from
 * the record.
 */
public class RecordDataItem {
    private CRCMeetingRecordsData.DataBean mRecordData = null;
    private Context mContext = null;

    public RecordDataItem(CRCMeetingRecordsData.DataBean recordData, Context context) {
        mRecordData = recordData;

        mContext = context;
    }

    public String getTitle() {
        Object title = mRecordData.getName();
        // A null or non-String name falls back to the localized R.string.meeting text.
        if (title == null || (title instanceof String == false)) {
            title = mContext.getText(R.string.meeting).toString();
        }

        return (String) title;
    }

    public String getSelfUserName() {
        String username = GlobalDataStore.selfAccountData.getCache().getData().getUsername();
        return username;
    }

    public String getSelfUserNumber() {
        String number = GlobalDataStore.selfAccountData.getCache().getData().getNumber();
        return number;
    }

    public String getSelfUserInfo() {
        // The format is number, four spaces, then name. A null part shows as "null" through string
        // concatenation.
        String selfUserInfo = getSelfUserNumber() + "    " +
                              getSelfUserName();
        return selfUserInfo;
    }


    public String getPeerUserName() {
        String username = mRecordData.getTuser().getUsername();
        return username;
    }

    public String getPeerUserNumber() {
        String number = mRecordData.getTuser().getNumber();
        return number;
    }

    public String getPeerUserInfo() {
        String peerUserInfo = getPeerUserNumber() + "    " +
                              getPeerUserName();
        return peerUserInfo;
    }

    public String getConferenceNumber() {
        String conferenceNumber = mRecordData.getOrdernum();
        return conferenceNumber;
    }

    /**
     * Both timestamps are passed through unchanged, in whatever unit the bean stores.
     */
    public long getStartTimeStamp() {
        long startTimeStamp = mRecordData.getStarttime();
        return startTimeStamp;
    }

    public long getEndTimeStamp() {
        long endTimeStamp = mRecordData.getEndtime();
        return endTimeStamp;
    }
}
