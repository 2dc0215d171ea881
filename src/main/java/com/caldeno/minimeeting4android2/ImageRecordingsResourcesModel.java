/*
 * Collects the image resources (type 1) of one meeting record, asks Tencent COS for each one's
 * creation time, and orders them by it. getImageResources fills mListPending, and
 * processPendingList then takes one entry per step on the UI thread. Each metadata reply files the
 * entry in mMapToSort and schedules the next step, so queries run strictly one after another. When
 * nothing is pending, the sorted entries become mListReady, completion is set and the customer is
 * told; getImageResourceSet then wraps that list. ImageResource loads its own bitmap on demand,
 * with a lock guarding the bitmap and its download flag.
 */
package com.caldeno.minimeeting4android2;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.tencent.cos.model.GetObjectMetadataResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class ImageRecordingsResourcesModel {
    private static final String TAG = "ImgRecordResourceMdl";

    private CRCMeetingRecordsData.DataBean mRecordData;
    private IImageRecordingResourcesCustomer mResourceCustomer;
    /**
     * Must be an AppCompatActivity, because dispatchToUIThread casts it to one.
     */
    private Context mContext;

    /**
     * Filled only by generateReadyList, in key order. getImageResourceSet hands out this same list
     * object.
     */
    private List<ImageResource> mListReady = new ArrayList<>();
    private List<ImageResource> mListPending = new ArrayList<>();
    /**
     * Keys are ctime as decimal text followed by the object id, so ordering is textual. That matches
     * numeric order only when digit counts are equal. Images with the same ctime are kept apart by
     * their object ids.
     */
    private Map<String, ImageResource> mMapToSort = new TreeMap<>();
    /**
     * Once true it is never reset here, so later getImageResources calls only repeat the success
     * report.
     */
    private boolean completeSuccessfully = false;

    public ImageRecordingsResourcesModel(CRCMeetingRecordsData.DataBean recordData,
                                         IImageRecordingResourcesCustomer customer, Context context) {
        mRecordData = recordData;
        mResourceCustomer = customer;
        mContext = context;
    }

    /**
     * Returns null until a run has completed.
     */
    public ImageResourceSet getImageResourceSet() {
        if (!completeSuccessfully) {
            return null;
        }

        return new ImageResourceSet(mListReady);
    }

    /**
     * The clears let a retry after a failed metadata query start from scratch.
     */
    public void getImageResources() {
        if (completeSuccessfully) {
            onGetImageResourcesCompleted(true, R.string.resolvePaintingInfoSucc);
            return;
        }

        updateStatus(R.string.resolvingPaintingInfo);
        mListReady.clear();
        mListPending.clear();
        mMapToSort.clear();

        // This reports success but leaves completeSuccessfully false, so getImageResourceSet still
        // returns null.
        if (null == mRecordData) {
            onGetImageResourcesCompleted(true, R.string.resolvePaintingInfoSucc);
            return;
        }

        List<CRCMeetingRecordsData.DataBean.ResourcesBean> allResources =
                mRecordData.getResources();
        for (CRCMeetingRecordsData.DataBean.ResourcesBean resource : allResources) {
            // resource type 1 is an image
            if (1 != resource.getResourceType()) {
                continue;
            }
            mListPending.add(new ImageResource(resource));
        }
        processPendingListOnUIThread();
    }

    private void processPendingListOnUIThread() {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run() {
                processPendingList();
            }
        });
    }

    /**
     * runOnUiThread runs the action at once when already on the UI thread; otherwise it posts the
     * action.
     */
    private void dispatchToUIThread(Runnable runnable) {
        ((AppCompatActivity) mContext).runOnUiThread(runnable);
    }

    /**
     * One step per call. Example: with three pending images, three queries run in turn, and a
     * fourth call finds the list empty and completes.
     */
    private void processPendingList() {
        Log.w(TAG, "mListPending.size() = " + mListPending.size());

        if (mListPending.size() == 0) {
            generateReadyList();
            onGetImageResourcesCompleted(true, R.string.resolvePaintingInfoSucc);
            return;
        }

        // Taking the head makes queries follow the record's resource order, though the final order
        // comes from the map keys.
        final ImageResource imageResource = mListPending.remove(0);

        Log.w(TAG, "imageResource: " + imageResource);

        TencentCOSHelper.queryFileInfo(imageResource.mResourcesBean.getObjectId(),
                                new TencentCOSHelper.IQueryCompleteListener() {
                                    @Override
                                    public void onCompleted(GetObjectMetadataResult info, String desp) {
                                        // A failed query ends the chain: the remaining entries
                                        // stay pending and completion is never set.
                                        if (null == info) {
                                            mResourceCustomer.getImageResourcesResult(false, R.string.resolvePaintingInfoFailed);
                                            return;
                                        }

                                        // ctime is treated as seconds since the epoch; see
                                        // getCreatedDate.
                                        imageResource.mCreateTime = info.ctime;
                                        // Example: ctime 1500000000 with object id a1 gives the
                                        // key "1500000000_a1".
                                        mMapToSort.put(info.ctime + "_" + imageResource.mResourcesBean.getObjectId(), imageResource);
                                        // The next step is posted to the UI thread instead of
                                        // running inside this listener.
                                        processPendingListOnUIThread();
                                    }
                                });
    }

    /**
     * Iterating the TreeMap yields entries in ascending key order.
     */
    private void generateReadyList() {
        for (Map.Entry<String, ImageResource> entry : mMapToSort.entrySet()) {
            mListReady.add(entry.getValue());
        }
        completeSuccessfully = true;
        printDebugInfo();
    }

    private void onGetImageResourcesCompleted(boolean succ, int stringId) {
        if (null != mResourceCustomer) {
            mResourceCustomer.getImageResourcesResult(succ, stringId);
        }
    }

    private void updateStatus(int stringId) {
        if (null != mResourceCustomer) {
            mResourceCustomer.getImageResourcesStatusUpdate(stringId);
        }
    }

    /**
     * Logs each ready image, numbered from 1.
     */
    private void printDebugInfo() {
        Log.w(TAG, "=======printDebugInfo========");
        int index = 0;
        for (ImageResource imageResource : mListReady) {
            index++;
            Log.w(TAG, "NO." + index + ", ObjId: "
                    + imageResource.mResourcesBean.getObjectId()
                    + ", Create date: " + imageResource.getCreatedDate()
                    + ", CTime: " + imageResource.mResourcesBean.getCreateTime());
        }
        Log.w(TAG, "=======printDebugInfo========");
    }

    public static class ImageResourceSet {
        public List<ImageResource> mTimeIncreasingList = null;

        public ImageResourceSet(List<ImageResource> timeIncreasingList) {
            mTimeIncreasingList = timeIncreasingList;
        }

        /**
         * An empty list produces no callback at all; otherwise this loads the first,
         * earliest-keyed image.
         */
        public void getTestImage(ImageResource.IGetImageCallback callback) {
            if (mTimeIncreasingList.size() == 0) {
                return;
            }

            mTimeIncreasingList.get(0).getImage(callback);
        }
    }

    public static class ImageResource {
        private CRCMeetingRecordsData.DataBean.ResourcesBean mResourcesBean;
        /**
         * -1 means the metadata query has not filled it in yet.
         */
        private long mCreateTime = -1;
        private Bitmap mBitmap = null;

        /**
         * Guards mBitmap and isDownloading, which the download listener changes from its own
         * callback.
         */
        private Object mutex = new Object();
        private boolean isDownloading = false;

        ImageResource(CRCMeetingRecordsData.DataBean.ResourcesBean resourcesBean) {
            mResourcesBean = resourcesBean;
        }

        public void clearBitmap() {
            synchronized (mutex) {
                mBitmap = null;
                Log.i(TAG, "clearBitmap "
                        + mResourcesBean.getObjectId());
            }
        }

        public boolean isDownloading() {
            synchronized (mutex) {
                return isDownloading;
            }
        }

        public boolean isReady() {
            synchronized (mutex) {
                return (null != mBitmap);
            }
        }

        /**
         * Example: mCreateTime 1500000000 becomes new Date(1500000000000). While it is still -1,
         * the current time is used.
         */
        public Date getCreatedDate() {
            if (-1 == mCreateTime) {
                return new Date();
            } else {
                return new Date(mCreateTime * 1000);
            }
        }

        /**
         * Produces the user number, "_", the creation time as yyyyMMdd_HHmmss in the default time
         * zone, then that zone's abbreviation.
         */
        private String getDesp() {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            formatter.setTimeZone(TimeZone.getDefault());
            Date currentDate = getCreatedDate();
            return mResourcesBean.getUserNumber() + "_" + formatter.format(currentDate) +
                    CRCUtils.abbreviationOfDefaultTimeZone();
        }

        @Override
        public String toString() {
            return mResourcesBean.toString();
        }

        interface IGetImageCallback {
            void onImage(Bitmap bitmap, String desp);

            void onProgress(int progress);
        }

        /**
         * A cached bitmap is returned at once; otherwise a download starts, and the result arrives
         * through the callback.
         */
        public void getImage(final IGetImageCallback callback) {
            if (null != mBitmap) {
                callback.onImage(mBitmap, getDesp());
                return;
            }

            synchronized (mutex) {
                isDownloading = true;
                Log.i(TAG, "Going to getImage "
                        + mResourcesBean.getObjectId());
            }
            TencentCOSHelper.downloadImage(mResourcesBean.getObjectId(),
                    new TencentCOSHelper.IDownloadCompleteListener() {
                        @Override
                        public void onProgress(int progress) {
                            callback.onProgress(progress);
                        }

                        @Override
                        public void onDownloadCompleted(boolean succ, int length,
                                                        String desp, Bitmap bitmap) {
                            // The flag is cleared whatever the outcome, but the bitmap is stored
                            // only on success.
                            synchronized (mutex) {
                                isDownloading = false;
                                if (succ) {
                                    mBitmap = bitmap;
                                }

                                Log.i(TAG, "getImage completed "
                                        + mResourcesBean.getObjectId()
                                        + " " + succ + " " + desp);
                            }

                            // On failure the callback gets no onImage, only the onProgress calls
                            // made before it failed.
                            if (!succ) {
                                return;
                            }

                            callback.onImage(bitmap, getDesp());
                        }
                    });
        }
    }
}
