package com.caldeno.minimeeting4android2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Offers logout, which dismisses the menu so the login screen shows again.
 */
public class SettingsFragment extends Fragment {
    /**
     * Static like the other tabs' helpers; the last newInstance call wins.
     */
    private static IDismissActivityHelper dismissHelper;

    public static SettingsFragment newInstance(IDismissActivityHelper dismissHelper) {
        SettingsFragment fragment = new SettingsFragment();
        SettingsFragment.dismissHelper = dismissHelper;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, null);
        Button logoutBtn = (Button) view.findViewById(R.id.button_logout);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissHelper.onDismissActivity();
            }
        });
        return view;
    }
}
