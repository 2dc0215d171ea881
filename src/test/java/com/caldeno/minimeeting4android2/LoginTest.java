package com.caldeno.minimeeting4android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Started before and stopped after each test.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Text of the login error label; empty once a submit has passed.
     */
    private static String error(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.textView_errorMessage)).getText().toString();
    }

    @Test
    public void agreementShowsTextAndVersionAndOpensLogin() {
        AgreementActivity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        assertTrue(((TextView) agreement.findViewById(R.id.tv_agreement)).getText().toString().contains("recorded"));
        assertEquals("1.0", ((TextView) agreement.findViewById(R.id.textView_versionName)).getText().toString());

        agreement.findViewById(R.id.button2).performClick();
        // The intent is resolved through the package manager, so the check holds however the
        // intent names its target.
        Intent next = shadowOf(agreement).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(),
                agreement.getPackageManager().resolveActivity(next, 0).activityInfo.name);
    }

    @Test
    public void wrongPasswordIsRefusedAndRightOneOpensMenu() {
        ActivityController<LoginActivity> controller = AppTestSupport.login("alice@mail.example", "wrong");
        LoginActivity login = controller.get();
        // The refusal shows the formatted app error with code 1001 and starts no activity.
        assertEquals(CRCUtils.formatAppErrorDescription(1001, "wrong account or password"), error(login));
        assertNull(shadowOf(login).getNextStartedActivity());

        // Same login activity reused: a capital A is typed yet the cached account is lower case,
        // so the account must match regardless of case.
        AppTestSupport.submit(login, "Alice@mail.example", "alice123");
        assertEquals("", error(login));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(),
                login.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertEquals("alice@mail.example", GlobalDataStore.selfAccountData.getCache().getData().getAccount());

        // Back from the menu, the password field is empty again.
        controller.pause().stop().restart().start().resume();
        assertEquals("", ((EditText) login.findViewById(R.id.editText_pwd)).getText().toString());
    }

    @Test
    public void emptyFieldsAndUnreachableServerShowTheirMessages() {
        // With an empty account, the account check fires first and its message shows.
        LoginActivity login = AppTestSupport.login("", "alice123").get();
        assertEquals(login.getString(R.string.invalidUsername), error(login));
        AppTestSupport.submit(login, "alice@mail.example", "");
        assertEquals(login.getString(R.string.invalidPassword), error(login));

        // With the server stopped, the submit fails with a connection error whose class name shows
        // in the label.
        server.stop();
        AppTestSupport.submit(login, "alice@mail.example", "alice123");
        assertTrue(error(login), error(login).contains("ConnectException"));
    }
}
