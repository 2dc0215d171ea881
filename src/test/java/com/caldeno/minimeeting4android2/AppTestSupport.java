package com.caldeno.minimeeting4android2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Starts a fresh stand-in server for a test and runs the main looper until a condition holds. */
final class AppTestSupport {
    private AppTestSupport() {}

    static StandInServer startServer() {
        StandInServer server = StandInServer.start(0, new File("stubs/standin-data.json"));
        System.setProperty("minimeeting.server", server.baseUrl());
        System.setProperty("minimeeting.vod", server.baseUrl());
        System.setProperty("minimeeting.cos", server.baseUrl());
        return server;
    }

    /** Runs the main looper (and real time, for the network threads) until done, or fails. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Advances the main looper's clock by the given seconds, one second at a time. */
    static void advanceSeconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Logs in through LoginActivity, as a user does, and returns its controller. */
    static ActivityController<LoginActivity> login(String account, String password) {
        GlobalDataStore.selfAccountData.setCache(null);
        ActivityController<LoginActivity> controller =
                Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.editText_username)).setText(account);
        ((EditText) login.findViewById(R.id.editText_pwd)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        waitFor("login", () -> shadowOf(login).peekNextStartedActivity() != null
                || login.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return controller;
    }
}
