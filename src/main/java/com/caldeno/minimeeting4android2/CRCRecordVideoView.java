/*
 * A layout that inflates record_video_view into itself and exposes the user-id label, the
 * TXCloudVideoView the player renders into, and a loading spinner the player shows and hides.
 * mTvUserAccount is not assigned by the constructor, so it stays null unless set from outside.
 */
package com.caldeno.minimeeting4android2;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class CRCRecordVideoView extends ConstraintLayout {
    public TextView mTvUserId = null;
    public TextView mTvUserAccount = null;
    public TXCloudVideoView mTxVideoView = null;
    public ProgressBar mLoadingProgressBar = null;

    public CRCRecordVideoView(Context context, AttributeSet attribute_set){
        super(context, attribute_set);

        // Attaching to this layout makes the inflated children its own, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.record_video_view, this, true);

        mTvUserId = (TextView) findViewById(R.id.tv_user_id);
        mTxVideoView = (TXCloudVideoView)findViewById(R.id.txrtmp_video_view);
        mLoadingProgressBar = (ProgressBar)findViewById(R.id.pb_loading);
    }

    public void onDestroy() {
        if (mTxVideoView != null) {
            mTxVideoView.onDestroy();
        }
    }

    public void showLoadingProgressBar() {
        mLoadingProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoadingProgressBar() {
        // INVISIBLE keeps the spinner's layout space, so surrounding views do not shift.
        mLoadingProgressBar.setVisibility(View.INVISIBLE);
    }

    public void setUserId(String id) {
        mTvUserId.setText(id);
    }

}
