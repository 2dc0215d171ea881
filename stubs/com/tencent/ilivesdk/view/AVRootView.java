// Stand-in for the Tencent iLive SDK class AVRootView, written for this project; it does only what the app needs here.
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

/** Holds two AVVideoView sub-views (0 = large, 1 = small), created in the constructor. */
public class AVRootView extends FrameLayout {
    public interface onSubViewCreatedListener {
        void onSubViewCreated();
    }

    private static final int SUB_VIEW_COUNT = 2;

    private final AVVideoView[] subViews = new AVVideoView[SUB_VIEW_COUNT];

    public AVRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < SUB_VIEW_COUNT; i++) {
            subViews[i] = new AVVideoView(context);
            LayoutParams lp = (i == 0)
                    ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    : new LayoutParams(240, 320, Gravity.TOP | Gravity.END);
            addView(subViews[i], lp);
        }
    }

    /** Keeps the listener and posts onSubViewCreated on the main thread (the sub-views already exist). */
    public void setSubCreatedListener(final onSubViewCreatedListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSubViewCreated();
            }
        });
    }

    public void setAutoOrientation(boolean auto) {
    }

    public void setGravity(int gravity) {
    }

    public void setSubMarginX(int margin) {
    }

    public void setSubMarginY(int margin) {
    }

    public void setSubPadding(int padding) {
    }

    public void setSubWidth(int width) {
    }

    public void setSubHeight(int height) {
    }

    public AVVideoView getViewByIndex(int index) {
        if (index < 0 || index >= SUB_VIEW_COUNT) {
            return null;
        }
        return subViews[index];
    }

    /** Index of the sub-view showing that user (case-insensitive), or -1. The type is not looked at. */
    public int findUserViewIndex(String identifier, int videoSrcType) {
        if (identifier == null) {
            return -1;
        }
        for (int i = 0; i < SUB_VIEW_COUNT; i++) {
            if (identifier.equalsIgnoreCase(subViews[i].getIdentifier())) {
                return i;
            }
        }
        return -1;
    }

    /** Swaps which users the two sub-views show. */
    public boolean swapVideoView(int src, int dst) {
        if (src < 0 || src >= SUB_VIEW_COUNT || dst < 0 || dst >= SUB_VIEW_COUNT) {
            return false;
        }
        String tmp = subViews[src].getIdentifier();
        subViews[src].setIdentifier(subViews[dst].getIdentifier());
        subViews[dst].setIdentifier(tmp);
        return true;
    }

    /**
     * Not in the SDK: shows the user's video on the sub-view at index, taking it off any other
     * sub-view (as the SDK does when a camera's video arrives).
     */
    public void showUserOn(int index, String identifier) {
        if (index < 0 || index >= SUB_VIEW_COUNT) {
            return;
        }
        for (int i = 0; i < SUB_VIEW_COUNT; i++) {
            if (identifier != null && identifier.equalsIgnoreCase(subViews[i].getIdentifier())) {
                subViews[i].setIdentifier(null);
            }
        }
        subViews[index].setIdentifier(identifier);
    }
}
