package com.caldeno.minimeeting4android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private StandInServer server;
    private MenuActivity menu;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        AppTestSupport.login("alice@mail.example", "alice123");
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void menuShowsThreeTabsAndLogOutClosesIt() {
        TabLayout tabs = menu.findViewById(R.id.tablayout);
        // Titles expected in tab order: meetings, recordings, settings.
        int[] titles = {R.string.meetings, R.string.recordings, R.string.settings};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(menu.getString(titles[i]),
                    ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tv_name)).getText().toString());
            assertNotNull(((ImageView) tabs.getTabAt(i).getCustomView().findViewById(R.id.iv_img)).getDrawable());
        }

        ((ViewPager) menu.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The settings page's views exist only once the pager has built that page, so the button
        // is awaited.
        AppTestSupport.waitFor("settings page", () -> menu.findViewById(R.id.button_logout) != null);
        assertFalse(menu.isFinishing());
        menu.findViewById(R.id.button_logout).performClick();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void forcedOfflineShowsAlertWhoseOkClosesTheMenu() {
        // Calls the listener the app registered with the messaging SDK directly, as a forced
        // offline would.
        TIMManager.getInstance().getUserStatusListener().onForceOffline();
        AppTestSupport.waitFor("alert", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(menu.getString(R.string.accountLoggedOnAnotherDevice),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // OK on the alert is what closes the menu.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("menu to close", menu::isFinishing);
    }
}
