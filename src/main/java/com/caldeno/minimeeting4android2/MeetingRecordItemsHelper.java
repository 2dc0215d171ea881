/*
 * Fetches the user's meeting history page by page. Each reply is merged into one temporary
 * CRCMeetingRecordsData, the next page is requested after a 100 ms delay, and paging stops at the
 * first empty page. The result is then trimmed, deduplicated and sorted, published to
 * GlobalDataStore.recordsData, and reported through IResultListener. mFetchId tags every request
 * and delayed step, so replies from a stopped or replaced fetch are ignored. The stopped flag
 * additionally blocks new requests and result delivery after stop.
 */
package com.caldeno.minimeeting4android2;

import android.os.Handler;
import android.util.Log;

public class MeetingRecordItemsHelper {
    /**
     * Accumulates all pages of the current fetch; it is null before the first reply and after
     * publishing.
     */
    private CRCMeetingRecordsData mTmpRecordsData;

    /**
     * Next page to request, starting at 1.
     */
    private int mRequestPageNumber;
    private final int mRequestPageSize;

    private boolean stopped;
    // Bumped by every new fetch and stop; pages of an older fetch are dropped.
    private int mFetchId = 0;

    private static final String TAG = "RecordItemsHelper";

    private IResultListener mListener;

    private int mFailedCount;
    private final int mMaxRetry;

    interface IResultListener {
        void onResult(boolean succ, String errDesc);
    }

    public MeetingRecordItemsHelper() {
        mListener = null;
        mRequestPageNumber = 1;
        mRequestPageSize = 10;
        mFailedCount = 0;
        mMaxRetry = 3;
        stopped = false;
        mTmpRecordsData = null;
    }

    /**
     * Starting a new fetch replaces the listener and restarts from page 1, invalidating any fetch
     * still in progress.
     */
    public void fetchCRCMeetingRecordItems(IResultListener listener) {
        this.mListener = listener;

        stopped = false;
        startNewFetch();
    }

    /**
     * Bumping mFetchId makes callbacks and delayed steps that are already queued return early, and
     * clearing the listener guarantees no result is delivered.
     */
    public void stop() {
        mListener = null;
        mFetchId++;

        stopped = true;
    }

    private void startNewFetch() {
        resetParams();
        mFetchId++;
        mTmpRecordsData = null;
        // The global cache is cleared at the start, so readers see null until the new fetch
        // finishes.
        GlobalDataStore.recordsData.setCache(null);
        requestHaibinMeetingRecordings(mRequestPageNumber, mRequestPageSize);
    }

    private void resetParams() {
        mRequestPageNumber = 1;
        mFailedCount = 0;
    }

    /**
     * Runs on failure too, so records merged from earlier pages are still published when a later
     * page fails.
     */
    private void cacheDataAndNotifyResult(boolean succ, String errDesc) {
        if (stopped) {
            return;
        }

        processAndUpdateCachedRecordData();

        if (mListener != null) {
            mListener.onResult(succ, errDesc);
        }
    }

    private void dealFailedRequest(String errDesc) {
        cacheDataAndNotifyResult(false, errDesc);
    }

    private void processAndUpdateCachedRecordData() {

        if (mTmpRecordsData == null) {
            return;
        }

        // Filters and order are applied once over the merged pages, not per page.
        mTmpRecordsData.trimEmptyRecords();

        mTmpRecordsData.trimSameConferenceAndResources();

        mTmpRecordsData.sortStartTimeDescending();

        GlobalDataStore.recordsData.setCache(mTmpRecordsData);

        // Cleared after publishing, so the published object is not modified by a later merge.
        mTmpRecordsData = null;
    }

    private void requestHaibinMeetingRecordingsWithDelay(int delay) {
        // Captures the current fetch id, so a step scheduled before stop or a refetch does nothing
        // when it fires.
        final int fetchId = mFetchId;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (fetchId != mFetchId) return;
                requestHaibinMeetingRecordings(mRequestPageNumber,mRequestPageSize);
            }
        }, delay );
    }

    private void requestHaibinMeetingRecordings(int page, int sizePerPage) {
        if (stopped) {
            Log.w("requestRecordings", "stopped.");
            return;
        }
        Log.w("requestRecordings", "==> PageNo: " + page);
        String req = Constants.serverUrl() + "/api/user/historyconferences.json?page="+page+"&size="+sizePerPage;
        final int fetchId = mFetchId;
        IHttpResponseCallback callback = new IHttpResponseCallback() {
            @Override
            public void onHttpRequestSucc(Object data) {
                if (fetchId != mFetchId) return;
                CRCMeetingRecordsData newData = (CRCMeetingRecordsData)data;
                if (mTmpRecordsData == null) {
                   mTmpRecordsData = newData;
                } else {
                   mTmpRecordsData.merge(newData);
                }

                // Paging continues after any non-empty page, even a short one. For example,
                // replies of 10, 3 and 0 records make three requests and then publish 13 merged
                // records.
                if (newData.getData().size() > 0) {
                    mRequestPageNumber++;
                    requestHaibinMeetingRecordingsWithDelay(100);
                } else {
                    cacheDataAndNotifyResult(true, "");
                }
            }

            @Override
            public void onAppError(int errCode, String errDesc) {
                if (fetchId != mFetchId) return;
                // error code 3000 ends the fetch as a success.
                if (3000 == errCode) {
                    Log.w(TAG, CRCUtils.formatAppErrorDescription(errCode, errDesc));
                    cacheDataAndNotifyResult(true, "");
                    return;
                }
                dealFailedRequest(CRCUtils.formatAppErrorDescription(errCode, errDesc));
            }

            @Override
            public void onHttpRequestFailed(int code, String des) {
                if (fetchId != mFetchId) return;
                dealFailedRequest(CRCUtils.formatHttpErrorDescription(code, des));
            }

            @Override
            public void onHttpRequestWithException(Exception e) {
                if (fetchId != mFetchId) return;
                dealFailedRequest(""+e);
            }
        };
        HaibinHttpRequestHelper httpReq = new HaibinHttpRequestHelper(req, CRCMeetingRecordsData.class, callback);
        httpReq.needHaibinHttpReqHeader = true;
        httpReq.go();
    }
}
