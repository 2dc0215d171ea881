// Stand-in for the Tencent LiteAV SDK class ITXLivePlayListener, written for this project; it does only what the app needs here.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
