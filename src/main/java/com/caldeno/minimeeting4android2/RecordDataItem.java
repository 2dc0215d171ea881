/*
 * Turns one meeting-record bean into display strings for a list item: the title, number-and-name
 * lines for the own account and for the peer, the conference number, and the start and end
 * timestamps. Own account details come from the shared GlobalDataStore cache; everything else
 * comes from the wrapped bean.
 */
package com.caldeno.minimeeting4android2;

import android.content.Context;

public class RecordDataItem {
    private CRCMeetingRecordsData.DataBean mRecordData = null;
    private Context mContext = null;

    public RecordDataItem(CRCMeetingRecordsData.DataBean recordData, Context context) {
        mRecordData = recordData;

        mContext = context;
    }

    public String getTitle() {
        Object title = mRecordData.getName();
        // A missing name, or a name that is not a String, falls back to the localized meeting
        // label, so the cast below cannot fail.
        if (title == null || (title instanceof String == false)) {
            title = mContext.getText(R.string.meeting).toString();
        }

        return (String) title;
    }

    public String getSelfUserName() {
        return GlobalDataStore.selfAccountData.getCache().getData().getUsername();
    }

    public String getSelfUserNumber() {
        return GlobalDataStore.selfAccountData.getCache().getData().getNumber();
    }

    public String getSelfUserInfo() {
        // Number and name are joined with four spaces; for example, "1001" and "x" give "1001
        // x".
        return getSelfUserNumber() + "    " +
                getSelfUserName();
    }


    public String getPeerUserName() {
        return mRecordData.getTuser().getUsername();
    }

    public String getPeerUserNumber() {
        return mRecordData.getTuser().getNumber();
    }

    public String getPeerUserInfo() {
        // Uses the same four-space format as the own-account line, built from the bean's peer
        // user.
        return getPeerUserNumber() + "    " +
                getPeerUserName();
    }

    public String getConferenceNumber() {
        return mRecordData.getOrdernum();
    }

    public long getStartTimeStamp() {
        return mRecordData.getStarttime();
    }

    public long getEndTimeStamp() {
        return mRecordData.getEndtime();
    }
}
