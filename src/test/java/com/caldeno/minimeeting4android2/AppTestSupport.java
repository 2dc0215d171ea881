package com.caldeno.minimeeting4android2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Starts a fresh stand-in server for a test and runs the main looper until a condition holds. */
final class AppTestSupport {
    private AppTestSupport() {}

    /** Starts a fresh stand-in server and points the app at it. */
    static StandInServer startServer() {
        StandInServer server = StandInServer.start(0, new File("stubs/standin-data.json"));
        System.setProperty("minimeeting.server", server.baseUrl());
        System.setProperty("minimeeting.vod", server.baseUrl());
        System.setProperty("minimeeting.cos", server.baseUrl());
        return server;
    }

    /** Runs the main looper, its clock keeping up with real time, until done, or fails. */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Advances the main looper's clock second by second, letting network answers in. */
    static void advanceSeconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int j = 0; j < 5; j++) {
                sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Advances the main looper's clock second by second until done, or fails after maxSeconds. */
    static void advanceUntil(String what, int maxSeconds, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("no " + what + " after " + maxSeconds + " s", i < maxSeconds);
            advanceSeconds(1);
        }
    }

    /**
     * Logs in through LoginActivity, as a user does, and returns its controller. What an earlier
     * test's screens cached is forgotten first.
     */
    static ActivityController<LoginActivity> login(String account, String password) {
        GlobalDataStore.selfAccountData.setCache(null);
        GlobalDataStore.meetingData.setCache(null);
        GlobalDataStore.recordsData.setCache(null);
        // The user allows what the screens ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        ActivityController<LoginActivity> controller =
                Robolectric.buildActivity(LoginActivity.class).setup();
        submit(controller.get(), account, password);
        return controller;
    }

    /** Types the pair into the login screen, presses the button and waits for the outcome. */
    static void submit(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.editText_username)).setText(account);
        ((EditText) login.findViewById(R.id.editText_pwd)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        waitFor("login", () -> login.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }
}
