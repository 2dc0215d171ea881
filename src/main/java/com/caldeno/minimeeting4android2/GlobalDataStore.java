/*
 * Process-wide static holders shared across screens: cached data for the signed-in account, the
 * current meeting and recordings, held in SafeDataCache instances, plus a plain static password
 * string.
 */
package com.caldeno.minimeeting4android2;

class GlobalDataStore {
    public static SafeDataCache<SelfAccount> selfAccountData = new SafeDataCache<>();
    public static SafeDataCache<MeetingDataItem> meetingData = new SafeDataCache<>();
    public static SafeDataCache<CRCMeetingRecordsData> recordsData = new SafeDataCache<>();

    public static String pwd;
}
