package com.caldeno.minimeeting4android2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView that asks its listener to refresh when pulled down from the top, and to load more
 * when scrolled to its last item (only if load-more is enabled).
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
    private static final int PULL_THRESHOLD_PX = 60;

    private RefreshListViewListener mListener = null;
    private TextView mRefreshingTextView;
    private boolean mLoadMoreEnable = true;
    private boolean mRefreshing = false;
    private boolean mLoading = false;
    private boolean mPulling = false;
    private float mPullStartY = 0;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mRefreshingTextView = new TextView(context);
        mRefreshingTextView.setText(R.string.refreshing);
        mRefreshingTextView.setGravity(Gravity.CENTER);
        mRefreshingTextView.setPadding(0, 20, 0, 20);
        mRefreshingTextView.setVisibility(View.GONE);

        // A GONE header still takes a row, so the text lives in a container that shrinks to 0.
        LinearLayout header = new LinearLayout(context);
        header.addView(mRefreshingTextView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        addHeaderView(header, null, false);

        setOnScrollListener(this);
    }

    public void setOnRefreshListViewListener(RefreshListViewListener listener) {
        mListener = listener;
    }

    public void setLoadMoreEnable(boolean enable) {
        mLoadMoreEnable = enable;
    }

    /**
     * Ends a refresh or a load.
     */
    public void stopRefresh() {
        mRefreshing = false;
        mLoading = false;
        mRefreshingTextView.setVisibility(View.GONE);
    }

    private boolean isAtTop() {
        // The empty header may be laid out of sight, so the first item counts as the top too.
        if (getFirstVisiblePosition() > getHeaderViewsCount()) {
            return false;
        }
        return getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop();
    }

    private void startRefresh() {
        mRefreshing = true;
        mRefreshingTextView.setVisibility(View.VISIBLE);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPulling = isAtTop();
                mPullStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The pull may begin once an upward scroll has reached the top.
                if (!mPulling && isAtTop()) {
                    mPulling = true;
                    mPullStartY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPulling && !mRefreshing && ev.getY() - mPullStartY > PULL_THRESHOLD_PX) {
                    startRefresh();
                }
                mPulling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!mLoadMoreEnable || mLoading || mListener == null) {
            return;
        }
        // The header alone does not count as content.
        if (totalItemCount <= getHeaderViewsCount()) {
            return;
        }
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoading = true;
            mListener.onLoad();
        }
    }
}
