// Stand-in for the Tencent iLive SDK class AVVideoView, written for this project; it does only what the app needs here.
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.view.View;

/** One video sub-view of an AVRootView; it shows no picture, only remembers whose video it shows. */
public class AVVideoView extends View {
    public interface RecvFirstFrameListener {
        void onFirstFrameRecved(int width, int height, int angle, String identifier);
    }

    private String identifier;
    private boolean rotate = true;
    private RecvFirstFrameListener recvFirstFrameListener;

    public AVVideoView(Context context) {
        super(context);
    }

    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    public void setRecvFirstFrameListener(RecvFirstFrameListener listener) {
        this.recvFirstFrameListener = listener;
    }

    /** The account whose video this sub-view shows, or null. */
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
