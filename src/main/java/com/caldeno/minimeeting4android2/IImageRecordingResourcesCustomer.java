/*
 * Receives image loading progress and its final result as string resource ids.
 */
package com.caldeno.minimeeting4android2;

public interface IImageRecordingResourcesCustomer {
    void getImageResourcesStatusUpdate(int stringResId);
    void getImageResourcesResult(boolean succeeded, int stringResId);
}
