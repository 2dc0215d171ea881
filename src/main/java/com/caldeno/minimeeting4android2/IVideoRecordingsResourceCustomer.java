/*
 * Receives video resolving progress and its completion as string resource ids.
 */
package com.caldeno.minimeeting4android2;

public interface IVideoRecordingsResourceCustomer {
    void getVidResStatusUpdate(int stringResId);
    void getVidResResolveCompleted(boolean succeeded, int stringIdSucc);
}
