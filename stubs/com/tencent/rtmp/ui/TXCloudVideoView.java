// Stand-in for the Tencent LiteAV SDK class TXCloudVideoView, written for this project; it does only what the app needs here.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view; the stand-in player draws no picture in it. */
public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onDestroy() {
    }
}
