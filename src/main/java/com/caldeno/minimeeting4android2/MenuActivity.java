/*
 * Hosts the main screen: a tab bar over a pager showing meetings, recordings and settings
 * fragments, each tab with a custom title-and-icon view. While started, it listens for IM account
 * events (forced offline, expired signature) and shows an alert whose OK button finishes the
 * activity. Back presses are ignored, so leaving goes through finish(), which drops that listener
 * and tells every RecordingsFragment held by the fragment manager to clean up before closing.
 */
package com.caldeno.minimeeting4android2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.TIMManager;
import com.tencent.TIMUserStatusListener;

import java.util.ArrayList;
import java.util.List;

public class MenuActivity extends AppCompatActivity implements IDismissActivityHelper {

    private static final String TAG = "MenuActivity";
    private FragmentAdapter adapter;
    private List<Fragment> mFragments;
    private List<String> mTitles;
    /**
     * Title string ids in tab order. mImgs must list icons in the same order and have at least as
     * many entries, because the tab loop indexes both arrays by the same position.
     */
    private int[] titles = {R.string.meetings, R.string.recordings, R.string.settings};

    private int[] mImgs = {R.mipmap.tab_meeting_list, R.mipmap.tab_recording,
            R.mipmap.tab_setting};
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        mTitles = new ArrayList<>();
        for (int str : titles) {
            mTitles.add(getString(str));
        }
        mFragments = new ArrayList<>();

        // Fragments are added in the same order as the titles, so pager position i shows fragment
        // i under title i.
        MeetingsFragment meetingsFragment = MeetingsFragment.newInstance(this
                                                                        ,this
                                                                        );
        mFragments.add(meetingsFragment);

        RecordingsFragment recordingsFragment = RecordingsFragment.newInstance(this);
        mFragments.add(recordingsFragment);

        SettingsFragment settingsFragment = SettingsFragment.newInstance(this);
        mFragments.add(settingsFragment);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tablayout);
        // The height is given in pixels, not dp, so the indicator looks thinner on denser screens.
        mTabLayout.setSelectedTabIndicatorHeight(8);

        adapter = new FragmentAdapter(getSupportFragmentManager(), mFragments, mTitles);
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // Tabs exist only after setupWithViewPager has filled the TabLayout from the adapter, so
        // the custom views must be applied here, afterwards; the null check skips any position
        // that has no tab.
        for (int i = 0; i < mTitles.size(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.item_tab);
                ((TextView) tab.getCustomView().findViewById(R.id.tv_name)).setText(mTitles.get(i));
                ((ImageView) tab.getCustomView().findViewById(R.id.iv_img)).setImageResource(mImgs[i]);
            }
        }
    }

    /**
     * Swallowing back means the user cannot leave this screen with the back key; closing happens
     * through finish(), reached from the alert buttons or onDismissActivity.
     */
    @Override
    public void onBackPressed() {
        // do nothing for 返回
    }

    @Override
    public void finish() {
        Log.i(TAG, "finish");

        // Clears the global listener set in onStart, so later account events no longer try to show
        // dialogs on this finishing activity.
        TIMManager.getInstance().setUserStatusListener(null);

        // The recordings tab the pager shows, also one restored after a recreation; a tab not yet
        // shown has nothing to release.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecordingsFragment) {
                ((RecordingsFragment) fragment).cleanUp();
            }
        }

        super.finish();
    }

    @Override
    public void onDismissActivity() {
        // Lets a holder of this activity as an IDismissActivityHelper close it through the same
        // cleanup in finish().
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // Set again on every start, replacing whatever listener the singleton held; it stays set
        // through onStop until finish() clears it.
        TIMManager.getInstance().setUserStatusListener(new TIMUserStatusListener() {
            @Override
            public void onForceOffline() {
                // Both account events show the same kind of dialog, and its OK button closes this
                // screen.
                showAlertOnUI(getString(R.string.accountLoggedOnAnotherDevice)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MenuActivity.this.finish();
                            }
                        }
                        );
            }

            @Override
            public void onUserSigExpired() {
                showAlertOnUI(getString(R.string.accountSigOutdated)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MenuActivity.this.finish();
                            }
                        }
                );
            }
        });
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    private void dispatchToUIThread(Runnable proc) {
        // 所有需要更新ui的操作都必须被汇总到主线程中
        this.runOnUiThread(proc);
    }

    /**
     * Builds and shows the dialog on the main thread, so it can be called from any thread. A null
     * listener gets an OK button that only dismisses the dialog.
     */
    private void showAlertOnUI(final String reason, final DialogInterface.OnClickListener listener) {
        dispatchToUIThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "alert " + reason);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MenuActivity.this);
                if (null == listener) {
                    alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                } else {
                    alertDialogBuilder.setPositiveButton(R.string.OK, listener);
                }

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setMessage(reason);
                alertDialog.setTitle("");
                // Not cancelable, so back or outside taps cannot close the dialog; it closes only
                // through OK, which runs the given listener.
                alertDialog.setCancelable(false);

                alertDialog.show();
            }
        });
    }

}
