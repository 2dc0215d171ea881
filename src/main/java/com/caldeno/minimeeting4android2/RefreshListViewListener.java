/*
 * Callbacks a refreshable list view calls to refresh or load data.
 */
package com.caldeno.minimeeting4android2;

public interface RefreshListViewListener {
    public void onRefresh();
    public void onLoad();
}
