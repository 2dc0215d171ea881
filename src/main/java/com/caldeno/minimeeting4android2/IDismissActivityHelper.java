package com.caldeno.minimeeting4android2;

/**
 * Allow any activity/fragment/View class to dismiss the activity
 */

public interface IDismissActivityHelper {
    /**
     * Callers hold only this interface; the implementer closes its activity.
     */
    void onDismissActivity();
}
