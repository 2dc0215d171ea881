/*
 * Declares a callback that reports success or an error message when a fetch of record resources
 * completes.
 */
package com.caldeno.minimeeting4android2;

public class CRCRecordResources {
    public interface IFetchRecordListener {
        void onCompleted(boolean success, String err);
    }

    public void fetchCRCRecordResources(IFetchRecordListener listener) {

    }
}
