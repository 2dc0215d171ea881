/*
 * Tracks playback through an ordered list of video recording resources, each with a URL and start
 * and end dates. init binds a resource set and resets state. getNextUrlToPlay then steps an index
 * forward one resource at a time, while switchToSuitableVidOfDateAndGetConvertedPosition jumps to
 * the resource covering a date and returns the offset into it in seconds. The playing index, the
 * all-played flag and the caller-set progress are shared state read by the other queries. A null
 * or empty set makes queries return null, "", true or sentinel values.
 */
package com.caldeno.minimeeting4android2;

import android.util.Log;

import java.util.Date;

public class VideoResourcePlayHelper {

    private static final String TAG = "VideoResourcePlayHelper";
    /**
     * Sentinel meaning "no index" or "no position", held by mPlayingIdx and mRecordingDataIdx
     * while unset and returned by the date switch when nothing can be played.
     */
    public static final int NUMBER_INVALID = -1;

    /**
     * Index into the cached meeting records list, read by getUserId; it starts as NUMBER_INVALID,
     * so the caller must set it before that lookup is reached.
     */
    public int mRecordingDataIdx;


    private VideoRecordingsResourceModel.VideoRecordingResourceSet mVidResSet;

    private int mResTag;

    /**
     * NUMBER_INVALID before the first getNextUrlToPlay, and again after the list is exhausted.
     */
    private int mPlayingIdx;

    /**
     * Added to a delta in seconds in getPlayingProgressToRefDate, so it is treated as seconds.
     */
    private int mProgressForPlayingVidRes;

    public VideoResourcePlayHelper() {

        mVidResSet = null;
        mResTag = NUMBER_INVALID;
        mPlayingIdx = NUMBER_INVALID;

        mProgressForPlayingVidRes = 0;
        mRecordingDataIdx = NUMBER_INVALID;
    }

    /**
     * Set when the index runs past the last resource or a date lies beyond every resource; only
     * reset clears it.
     */
    private boolean mAllPlayed;

    public void init(VideoRecordingsResourceModel.VideoRecordingResourceSet aVidResSet, int aResTag) {

        mVidResSet = aVidResSet;
        mResTag = aResTag;

        // Resetting here makes a reused helper start again before the first resource.
        this.reset();

    }

    public Date overallStartDate() {

        if(this.isResInvalid()) {
            return null;
        }

        return mVidResSet.getResAtIdx(0).getStartDate();
    }


    public Date overallEndDate() {

        if(this.isResInvalid()) {
            return null;
        }
        return mVidResSet.getResAtIdx(mVidResSet.vidResListSize() - 1).getEndDate();
    }

    public String getNextUrlToPlay() {
        if(this.isResInvalid()) {
            return null;
        }

        if(this.mAllPlayed) {
            return null;
        }

        this.logI("getNextUrlToPlay, current playing index:" + this.mPlayingIdx
                + ", total:" + this.mVidResSet.vidResListSize());

        // The first call selects 0 and later calls advance by one. With 3 resources, the calls
        // yield indexes 0, 1 and 2; the fourth makes the index 3, and 3 + 1 > 3 marks everything
        // played.
        if(this.mPlayingIdx == NUMBER_INVALID) {
            this.mPlayingIdx = 0;
        }
        else {
            this.mPlayingIdx = this.mPlayingIdx + 1;
        }

        if(this.mPlayingIdx + 1 > mVidResSet.vidResListSize()) {

            this.mAllPlayed = true;
            this.mPlayingIdx = VideoResourcePlayHelper.NUMBER_INVALID;
            this.logI("getNextUrlToPlay, All played");
            return null;
        }

        return mVidResSet.getResAtIdx(mPlayingIdx).getUrl();

    }

    public boolean isAllPlayed() {
        if(this.isResInvalid()) {
            return true;
        }

        return this.mAllPlayed;
    }

    /**
     * Result is the seconds from aRefDate to the current playback point. For example, a resource
     * starting 120 s after aRefDate with progress 30 gives 150. VERY_BIG_NUMBER is returned
     * whenever no such point exists.
     */
    public long getPlayingProgressToRefDate(Date aRefDate) {

        if(null == aRefDate) {
            return Constants.VERY_BIG_NUMBER;
        }

        if(this.isResInvalid()) {
            return Constants.VERY_BIG_NUMBER;
        }


        if(VideoResourcePlayHelper.NUMBER_INVALID == mPlayingIdx) {
            return Constants.VERY_BIG_NUMBER;
        }

        // Integer division drops any sub-second remainder.
        long delta = (mVidResSet.getResAtIdx(mPlayingIdx).getStartDate().getTime()
                - aRefDate.getTime()) / 1000;

        return delta + mProgressForPlayingVidRes;
    }

    public void setPlayingProgress(int progress) {
        this.mProgressForPlayingVidRes = progress;
    }


    public int currentVidResPlayingProgress() {
        return this.mProgressForPlayingVidRes;
    }

    public String getUserId() {
        if(this.isResInvalid()) {
            return "";
        }

        String account_name = mVidResSet.getAccount();

        if(null == account_name) {
            return "";
        }

        // Resolves the account in this order: own account to own number, then the meeting's tuser
        // account to its number, and otherwise the account name itself.
        if(account_name.equalsIgnoreCase(GlobalDataStore.selfAccountData.getCache().getData().getAccount())) {
            return GlobalDataStore.selfAccountData.getCache().getData().getNumber();
        }

        CRCMeetingRecordsData.DataBean d = this.getMeetingRecordData();
        if(d.getTuser().getAccount().equalsIgnoreCase(account_name)) {
            return d.getTuser().getNumber();
        }

        return account_name;

    }

    public String getUrlOfCurrentVidRes() {

        if(this.isResInvalid()) {
            return null;
        }

        if(VideoResourcePlayHelper.NUMBER_INVALID == mPlayingIdx) {
            return null;
        }

        return mVidResSet.getResAtIdx(mPlayingIdx).getUrl();

    }

    public int switchToSuitableVidOfDateAndGetConvertedPosition(Date aDate) {

        // Each search starts from a clean state, which also zeroes the stored progress.
        this.reset();

        if(null == aDate) {
            this.mAllPlayed = true;
            return NUMBER_INVALID;
        }

        if(this.isResInvalid()) {
            this.mAllPlayed = true;
            return NUMBER_INVALID;
        }

        int i = 0;
        for(i = 0; i < mVidResSet.vidResListSize(); i++) {

            VideoRecordingsResourceModel.VideoRecordingResource rr = mVidResSet.getResAtIdx(i);

            Date rr_startDate = rr.getStartDate();

            // Relies on Date.compareTo returning exactly -1 when aDate is earlier. An earlier date
            // means a gap or a time before the first resource, so playback starts at resource i.
            if(-1 == aDate.compareTo(rr_startDate)) {

                /*
                 * aDate is before the start date of current resource,
                 * means the new position is just the start of current resource.
                 */
                break;

            }



            // A date equal to the end date is not greater, so it still counts as inside this
            // resource.
            if(1 == aDate.compareTo(rr.getEndDate())) {

                // bigger enough for this resource item, goes to next
                continue;

            }


            // [HIT]
            // In this resource item
            int new_position = (int)(aDate.getTime() - rr_startDate.getTime()) / 1000;

            // The millisecond difference is cast to int before the division. For example, 90500 ms
            // after the start gives position 90.
            this.mPlayingIdx = i;
            this.logI("[HIT] switch playing idx to " + this.mPlayingIdx + ", and new position: " + new_position
                    + ", vidRes: " + mVidResSet.getResAtIdx(this.mPlayingIdx));
            return new_position;
        }


        // aDate is after every end date: everything counts as played, with no current resource, as
        // when getNextUrlToPlay runs past the last one.
        if(mVidResSet.vidResListSize() == i) {

            this.mAllPlayed = true;
            this.mPlayingIdx = NUMBER_INVALID;

            this.logI("[BEYOND LAST] all played");

            return NUMBER_INVALID;
        }

        // mAllPlayed stays false from reset, so a following getNextUrlToPlay continues at i + 1.
        this.mPlayingIdx = i;

        this.logI("[NOT HIT] set playing idx to " + this.mPlayingIdx
                + ", and new position: 0, vidRes: " + mVidResSet.getResAtIdx(this.mPlayingIdx));

        return 0;

    }

    private void reset() {
        this.mPlayingIdx = NUMBER_INVALID;
        this.mAllPlayed = false;
        this.mProgressForPlayingVidRes = 0;
    }

    /**
     * Every public query except the progress accessors checks this before indexing the set.
     */
    private boolean isResInvalid() {
        if(null == this.mVidResSet) {
            return true;
        }

        if(this.mVidResSet.vidResListSize() == 0) {
            return true;
        }

        return false;
    }

    private CRCMeetingRecordsData.DataBean getMeetingRecordData() {
        // Reads the global records cache at mRecordingDataIdx.
        return GlobalDataStore.recordsData.getCache().getData().get(this.mRecordingDataIdx);
    }

    private void logI(String aMsg) {
        // Each line is prefixed with mResTag, which tells apart the output of several helpers.
        Log.i(TAG, "VidRes:" + this.mResTag + ", " + aMsg);
    }
}
