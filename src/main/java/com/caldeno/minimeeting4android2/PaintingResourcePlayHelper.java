/*
 * Tracks whether an image from a recording's image set is being fetched and reports status changes
 * and download progress to one listener. prepareImageResource marks the helper as downloading,
 * asks the resource for its bitmap and goes back to idle when the image arrives; stop forces idle
 * at any time. getImageResourceSuitableForDate picks the latest image created at or before a given
 * date from a set sorted by creation time.
 */
package com.caldeno.minimeeting4android2;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Date;

public class PaintingResourcePlayHelper {
    private ImageRecordingsResourcesModel.ImageResourceSet mImgResSet = null;
    private PaintingHelperListener mListener = null;
    private int mStatus = CRC_RECORD_IMAGE_HELPER_STATUS_IDLE;
    /**
     * Guards mStatus so that isDownloading and setStatus see a consistent value across threads.
     */
    private Object mutex = new Object();

    public static final int CRC_RECORD_IMAGE_HELPER_STATUS_DOWNLOADING = 0;
    public static final int CRC_RECORD_IMAGE_HELPER_STATUS_IDLE = 1;

    public interface PaintingHelperListener {
        void onPaintingHelperStatus(int status);
        void onProgress(int progress);
    }


    public void setImgResSet(ImageRecordingsResourcesModel.ImageResourceSet imgResSet) {
        this.mImgResSet = imgResSet;
    }

    public void setListener(PaintingHelperListener listener) {
        this.mListener = listener;
    }

    public void stop() {
        setStatus(CRC_RECORD_IMAGE_HELPER_STATUS_IDLE);
    }

    /**
     * Status is written under the lock, but the listener is called after the lock is released. It
     * is notified on every call, even when the status does not change, and the old value in the
     * log is read without the lock.
     */
    private void setStatus(int status) {
        Log.w("PaintingResHelper", "[changeStatus] " + mStatus + " to " + status);
        synchronized (mutex) {
            mStatus = status;
        }
        updateHelperStatus(status);
    }

    public boolean isDownloading() {
        synchronized (mutex) {
            if (mStatus == CRC_RECORD_IMAGE_HELPER_STATUS_DOWNLOADING) {
                return true;
            }
            return false;
        }
    }

    public void prepareImageResource(final ImageRecordingsResourcesModel.ImageResource resource) {
        if (resource == null) return;
        // The status flips to downloading before the fetch starts, and onImage sets it back to
        // idle. The bitmap itself is not kept here, and progress percentages are passed straight
        // on to the listener.
        setStatus(CRC_RECORD_IMAGE_HELPER_STATUS_DOWNLOADING);
        resource.getImage(new ImageRecordingsResourcesModel.ImageResource.IGetImageCallback() {
            @Override
            public void onImage(Bitmap bmp, String imgRelativeUrl) {
                setStatus(CRC_RECORD_IMAGE_HELPER_STATUS_IDLE);
            }

            @Override
            public void onProgress(int progressPercentage) {
                mListener.onProgress(progressPercentage);
            }
        });
    }

    /**
     * Walks the list in increasing creation time and returns the last entry not after date. For
     * times 10, 20, 30: date 25 stops at 30 and returns 20; date 20 returns 20; date 35 runs off
     * the end and returns 30; date 5 returns null because even the first entry is later.
     */
    public ImageRecordingsResourcesModel.ImageResource getImageResourceSuitableForDate(Date date) {
        if (date == null) return null;
        if (mImgResSet == null) return null;
        if (mImgResSet.mTimeIncreasingList == null) return null;
        if (mImgResSet.mTimeIncreasingList.size() == 0) return null;

        ImageRecordingsResourcesModel.ImageResource targetImgRes = null;


        for (int i = 0; i < mImgResSet.mTimeIncreasingList.size(); i++) {
            targetImgRes = mImgResSet.mTimeIncreasingList.get(i);
            int res = targetImgRes.getCreatedDate().compareTo(date);
            // Only results of exactly 1 and -1 are treated specially; any other compareTo result
            // falls into the else branch and stops at the current element.
            if (1 == res) {
                // the m-th elem in current timeline CANNOT satisfy the condition

                if (i == 0) {
                    // the 0-th elem is neither earlier than given date
                    // there are no suiteble image to replay
                    return null;
                }

                // the most recent previous elem in current timeline
                // is suitable for "date" provided
                targetImgRes = mImgResSet.mTimeIncreasingList.get(i-1);
                break;

            } else if (-1 == res) {
                // the m-th elem in current timeline COULD satisfy the condition
                continue;

            } else {
                // the m-th elem is just at the given date
                break;
            }
        }

        Log.w("PaintingResHelper", "Finding suitable image for " + date);
        Log.w("PaintingResHelper", "Suitable image's CDate: " + targetImgRes.getCreatedDate());

        return targetImgRes;
    }

    /**
     * Does nothing when no listener has been set.
     */
    private void updateHelperStatus(int status) {
        if (mListener == null) return;
        Log.w("PaintingResHelper", "updateHelperStatus: " + status);
        mListener.onPaintingHelperStatus(status);
    }
}
