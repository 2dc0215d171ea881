/*
 * Fetches the video files of one meeting and groups them by account. getResources reports a
 * resolving status, then asks Constants.vodUrl() for the files whose names start with the
 * meeting's ordernum. On success, buildVidResSetList keeps only names of the form
 * ordernum_account, groups them into per-account sets sorted by start time, and stores the sets in
 * mVidResSetList. Every outcome ends in onResolveCompleted, which gives the customer only a
 * success flag and a string resource id. The sets should be read after that callback.
 */
package com.caldeno.minimeeting4android2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the video-on-demand service for the video files of one meeting and groups them by account.
 * The customer hears the outcome on the main thread, where getResources is called.
 */
public class VideoRecordingsResourceModel {
    private static final String TAG = "VidRecordResourceMdl";

    private String mOrdernum;
    private IVideoRecordingsResourceCustomer mCustomer;
    /**
     * getVidResSetList always returns this same instance, so a holder of it sees the list cleared
     * and refilled by a later successful answer.
     */
    private List<VideoRecordingResourceSet> mVidResSetList = new ArrayList<>();

    public VideoRecordingsResourceModel(String ordernum, IVideoRecordingsResourceCustomer customer) {
        mOrdernum = ordernum;
        mCustomer = customer;
    }

    /**
     * One set per account, in the order the accounts first appear. Empty until resolved.
     */
    public List<VideoRecordingResourceSet> getVidResSetList() {
        return mVidResSetList;
    }

    public void getResources() {
        if (null != mCustomer) {
            mCustomer.getVidResStatusUpdate(R.string.resolvingVideoInfo);
        }

        // The server filters by prefix, but a prefix such as "12" also matches files of meeting
        // "123", which is why buildVidResSetList checks again with the underscore.
        String url = Constants.vodUrl() + "/vod/files?prefix=" + CRCUtils.getPercentageEncoded(mOrdernum);
        HaibinHttpRequestHelper httpReq = new HaibinHttpRequestHelper(url, VodFilesResult.class,
                new IHttpResponseCallback() {
                    @Override
                    public void onHttpRequestSucc(Object data) {
                        // A successful HTTP answer can still be reported as a failure when no file
                        // matches this meeting.
                        onResolveCompleted(buildVidResSetList((VodFilesResult) data), "");
                    }

                    @Override
                    public void onAppError(int errCode, String errDesc) {
                        // These descriptions reach only the log; the customer receives just a
                        // string id.
                        onResolveCompleted(false, CRCUtils.formatAppErrorDescription(errCode, errDesc));
                    }

                    @Override
                    public void onHttpRequestFailed(int code, String des) {
                        onResolveCompleted(false, CRCUtils.formatHttpErrorDescription(code, des));
                    }

                    @Override
                    public void onHttpRequestWithException(Exception e) {
                        onResolveCompleted(false, "" + e);
                    }
                }, HaibinHttpRequestHelper.METHOD_GET);
        httpReq.go();
    }

    /**
     * Returns false when no file belongs to this meeting.
     */
    private boolean buildVidResSetList(VodFilesResult result) {
        // Cleared first, so an answer with no files leaves an empty list rather than the sets from
        // an earlier answer.
        mVidResSetList.clear();
        if (null == result || null == result.files) {
            return false;
        }

        String prefix = mOrdernum + "_";
        // A LinkedHashMap keeps the accounts in the order their first file appears.
        Map<String, VideoRecordingResourceSet> sets = new LinkedHashMap<>();
        for (VodFile file : result.files) {
            if (null == file.fileName || !file.fileName.startsWith(prefix)) {
                Log.w(TAG, "skip file: " + file.fileName);
                continue;
            }

            // For ordernum "123", the file "123_alice" gives account "alice", while "1234_bob" was
            // skipped above because the prefix includes the underscore.
            String account = file.fileName.substring(prefix.length());
            VideoRecordingResourceSet set = sets.get(account);
            if (null == set) {
                set = new VideoRecordingResourceSet(account);
                sets.put(account, set);
            }
            set.mResList.add(new VideoRecordingResource(file.url, file.startTime, file.duration));
        }

        for (VideoRecordingResourceSet set : sets.values()) {
            set.sortByStartTime();
            mVidResSetList.add(set);
        }
        // Returns false when the result is null, its file list is null, or no file name matched
        // the prefix.
        return mVidResSetList.size() > 0;
    }

    private void onResolveCompleted(boolean succ, String desp) {
        Log.i(TAG, "resolve " + mOrdernum + " completed: " + succ + " " + desp);
        if (null != mCustomer) {
            // The success flag selects one of two string resources; desp is never passed to the
            // customer.
            mCustomer.getVidResResolveCompleted(succ,
                    succ ? R.string.resolveVideoInfoSucc : R.string.resolveVideoInfoFailed);
        }
    }

    /**
     * The videos of one account, ordered by start time.
     */
    public static class VideoRecordingResourceSet {
        private String mAccount;
        private List<VideoRecordingResource> mResList = new ArrayList<>();

        VideoRecordingResourceSet(String account) {
            mAccount = account;
        }

        public String getAccount() {
            return mAccount;
        }

        public int vidResListSize() {
            return mResList.size();
        }

        public VideoRecordingResource getResAtIdx(int idx) {
            return mResList.get(idx);
        }

        private void sortByStartTime() {
            Collections.sort(mResList, new Comparator<VideoRecordingResource>() {
                @Override
                public int compare(VideoRecordingResource o1, VideoRecordingResource o2) {
                    // Earliest start first; Long.compare avoids the overflow a subtraction could
                    // cause.
                    return Long.compare(o1.mStartTime, o2.mStartTime);
                }
            });
        }
    }

    /**
     * One recorded file: its URL, its start in milliseconds and its duration in seconds.
     */
    public static class VideoRecordingResource {
        private String mUrl;
        /**
         * Milliseconds.
         */
        private long mStartTime;
        /**
         * Seconds.
         */
        private int mDuration;

        VideoRecordingResource(String url, long startTime, int duration) {
            mUrl = url;
            mStartTime = startTime;
            mDuration = duration;
        }

        public String getUrl() {
            return mUrl;
        }

        public Date getStartDate() {
            return new Date(mStartTime);
        }

        public Date getEndDate() {
            // The multiplication by 1000L happens in long arithmetic, so long durations cannot
            // overflow int. For example, a start of 1000 with a duration of 90 gives an end at
            // 91000 ms.
            return new Date(mStartTime + mDuration * 1000L);
        }

        @Override
        public String toString() {
            return "VideoRecordingResource{url=" + mUrl
                    + ", start=" + getStartDate()
                    + ", duration=" + mDuration + "s}";
        }
    }

    /**
     * Gson bean of /vod/files.
     */
    static class VodFilesResult {
        /**
         * Gson fills this by field name; the list stays null when the answer has no files key.
         */
        List<VodFile> files;
    }

    static class VodFile {
        String fileName;
        String url;
        long startTime;
        int duration;
    }
}
