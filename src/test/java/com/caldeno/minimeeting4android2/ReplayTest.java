/*
 * Plays back a past meeting's two recorded videos and paintings in RecordPlayingActivity and
 * checks the shared clock, seeking, pausing, exit and a failed start. setUp fetches the history
 * and opens the player on row 1; the tests press the play button, advance the clock and read the
 * time labels. The total of 35 s spans the two video ranges, 60 s to 95 s, so "00:00:35" on the
 * total label is the sign that playback has started.
 */
package com.caldeno.minimeeting4android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReplayTest {
    private StandInServer server;
    /**
     * Reassigned by the exit test to a player on row 0.
     */
    private RecordPlayingActivity player;

    @Before
    public void setUp() {
        server = AppTestSupport.startServer();
        AppTestSupport.login("alice@mail.example", "alice123");
        new MeetingRecordItemsHelper().fetchCRCMeetingRecordItems((succ, desp) -> { });
        AppTestSupport.waitFor("history", () -> GlobalDataStore.recordsData.getCache() != null);
        // Row 1 is the design review: alice's video from 60 s to 90 s, bob's from 65 s to 95 s,
        // paintings at 70, 80 and 90 s.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordPlayingActivity.class)
                .putExtra("k_str_recording_data_idx_key", 1);
        player = Robolectric.buildActivity(RecordPlayingActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void pressPlay() {
        player.findViewById(R.id.imageButton_playOrPause).performClick();
    }

    private void waitForPlaying() {
        // 35 s is the span from the first video's start at 60 s to the second's end at 95 s.
        AppTestSupport.waitFor("playing", () -> "00:00:35".equals(text(R.id.tv_total_time)));
    }

    private int currentSecond() {
        // Hours are ignored: "00:01:05" gives 65.
        String[] hms = text(R.id.tv_current_time).split(":");
        return Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
    }

    @Test
    public void playsBothVideosWithTheirPaintingsToTheEnd() {
        pressPlay();
        waitForPlaying();
        assertEquals("1001", ((TextView) player.findViewById(R.id.crc_record_video_view_1st)
                .findViewById(R.id.tv_user_id)).getText().toString());
        assertEquals("1002", ((TextView) player.findViewById(R.id.crc_record_video_view_2nd)
                .findViewById(R.id.tv_user_id)).getText().toString());

        // 14 s in, the replay has passed the first painting at 70 s, 10 s after its start.
        AppTestSupport.advanceSeconds(14);
        String firstPainting = text(R.id.tv_painting_desp);
        // The prefix is the first video's user id, as its video view shows.
        assertTrue(firstPainting, firstPainting.startsWith("1001_"));
        assertNotNull(((BitmapDrawable) ((ImageView) player.findViewById(R.id.imageView_painting))
                .getDrawable()).getBitmap());

        // The second press pauses; the clock must then stand still.
        pressPlay();
        AppTestSupport.advanceSeconds(2);
        int paused = currentSecond();
        AppTestSupport.advanceSeconds(3);
        assertEquals(paused, currentSecond());
        pressPlay();
        // After resuming, 10 s more reach past 80 s, so a later painting replaces the first.
        AppTestSupport.advanceSeconds(10);
        assertTrue(currentSecond() > paused);
        assertNotEquals(firstPainting, text(R.id.tv_painting_desp));

        // 30 s more exceed the 35 s total: the clock goes back to zero and the painting bitmap is
        // cleared.
        AppTestSupport.advanceSeconds(30);
        assertEquals("00:00:00", text(R.id.tv_current_time));
        assertNull(((BitmapDrawable) ((ImageView) player.findViewById(R.id.imageView_painting))
                .getDrawable()).getBitmap());
    }

    private void drag(int second) {
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        // Calls the listener methods in the order a real drag fires them, with fromUser true.
        player.onStartTrackingTouch(seekBar);
        player.onProgressChanged(seekBar, second, true);
        player.onStopTrackingTouch(seekBar);
    }

    /** Presses play and, once the replay plays, drags to the second. */
    private void playAndDragTo(int second) {
        pressPlay();
        // Drags only once the clock has moved, so the seek hits a running replay.
        AppTestSupport.advanceUntil("playing", 10, () -> currentSecond() > 0);
        drag(second);
    }

    /** Far sooner than a whole replay's 35 s. */
    private void advanceToTheEnd() {
        AppTestSupport.advanceUntil("the end", 25, () -> "00:00:00".equals(text(R.id.tv_current_time)));
    }

    @Test
    public void draggingTheSeekBarMovesBothVideosThereAndPlaysToTheEnd() {
        playAndDragTo(25);
        // The label shows 25 at once; the players' progress moves it on once both are there.
        AppTestSupport.advanceUntil("progress past 25 s", 30, () -> currentSecond() > 25);
        // Below 35 means the replay has not already run past its end.
        assertTrue("at " + currentSecond(), currentSecond() < 35);
        // alice's video ends while bob's waits for hers; bob's plays on.
        advanceToTheEnd();

        // bob's video ends while alice's is still being sought.
        playAndDragTo(29);
        advanceToTheEnd();

        // To the very end of bob's video.
        playAndDragTo(35);
        advanceToTheEnd();
    }

    @Test
    public void touchingTheSeekBarWithoutMovingItKeepsThePosition() {
        pressPlay();
        AppTestSupport.advanceUntil("progress past 5 s", 15, () -> currentSecond() > 5);
        int at = currentSecond();
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        player.onStartTrackingTouch(seekBar);
        // Start and stop with no progress change: the position may move on but must not jump back
        // more than a second.
        player.onStopTrackingTouch(seekBar);
        AppTestSupport.advanceUntil("progress after the touch", 30, () -> currentSecond() != at);
        assertTrue("at " + currentSecond(), currentSecond() >= at - 1);
    }

    @Test
    public void pauseAndPlayPastTheEndOfOneVideoResumesTheOther() {
        // Past the end of alice's video (30 s): hers stops, bob's plays on.
        playAndDragTo(31);
        AppTestSupport.advanceUntil("progress past 31 s", 30, () -> currentSecond() > 31);
        // Pause, then play again, at a point where only the second video is still running.
        pressPlay();
        AppTestSupport.advanceSeconds(2);
        pressPlay();
        advanceToTheEnd();
    }

    @Test
    public void exitWhilePlayingStopsTheVideos() throws Exception {
        // Row 0 is the follow-up, where alice recorded two videos.
        player = Robolectric.buildActivity(RecordPlayingActivity.class, new Intent(RuntimeEnvironment
                .getApplication(), RecordPlayingActivity.class)).setup().get();
        pressPlay();
        AppTestSupport.advanceUntil("playing", 10, () -> currentSecond() > 0);
        player.findViewById(R.id.imageButton_exit).performClick();
        assertTrue(player.isFinishing());
        // 3 s let the stop reach the player before its private field is read.
        AppTestSupport.advanceSeconds(3);
        // Reads the first video player by reflection; its status must be stopped.
        Field alice = RecordPlayingActivity.class.getDeclaredField("mVideoPlayer1");
        alice.setAccessible(true);
        assertEquals(ICRCRecordVideoPlayer.PLAYER_STATUS_STOPPED,
                ((ICRCRecordVideoPlayer) alice.get(player)).getPlayerStatus());
    }

    @Test
    public void failedResolveShowsItsTextAndPlayCanBePressedAgain() {
        // With the server down, resolving the video info fails and the status label shows that
        // text.
        server.stop();
        pressPlay();
        AppTestSupport.waitFor("failure", () ->
                player.getString(R.string.resolveVideoInfoFailed).equals(text(R.id.tv_status)));

        // The new server is stored in the field so tearDown stops it rather than the old one.
        server = AppTestSupport.startServer();
        // A second press then plays, so the failure leaves the button usable.
        pressPlay();
        waitForPlaying();
    }
}
