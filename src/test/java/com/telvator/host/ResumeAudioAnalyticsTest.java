/*
 * Checks what outlasts a restart and what the settings change, starting from a game played to the
 * lantern chapter. Saved progress must reappear after the Host is replaced as if the process were
 * new. Music and tap sounds must follow the settings toggles, and analytics calls must show up in
 * the captured log.
 */
package com.telvator.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import com.telvator.lifeline2.AudioEngine;
import com.telvator.lifeline2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Saving and resuming, music and sounds, analytics. */
@RunWith(RobolectricTestRunner.class)
public class ResumeAudioAnalyticsTest {
    /**
     * Not final, because the resume test swaps in a second Host to act as a fresh process.
     */
    Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    void playToTheLantern() {
        host.launch();
        host.play("Clustered", "+20", "Answer", "+30", "My name is:", "=Ann", "OK", "+40");
    }

    @Test
    public void progressIsSavedAndResumedAtTheNextStart() {
        playToTheLantern();
        String before = host.screenText();
        // Closing ends every activity, and the new Host clears the singletons, so this launch can
        // only show progress that was saved.
        host.close();
        host = new Host().launch();
        // The resumed screen matches the one before closing, and the notification prompt is not
        // shown again.
        assertTrue(host.dialogs().isEmpty());
        assertEquals(before, host.screenText());
        assertEquals("Ann", host.story().getVariable("$playername"));
    }

    @Test
    public void musicFollowsTheChapterAndTapsSoundOnlyWhenEnabled() throws Exception {
        playToTheLantern();
        AudioEngine audio = AudioEngine.sharedInstance(host.app);
        assertEquals("lantern", AudioEngine.mCurrentMusicWaypoint);
        assertTrue(audio.mMediaPlayer.isPlaying());

        shadowOf(audio.mSoundPool).clearPlayed();
        // Settings plays the tap sound while sound is on; tapping Sound then turns it off, so the
        // Credits tap is silent.
        host.tap("#settings_btn");
        assertTrue(shadowOf(audio.mSoundPool).wasResourcePlayed(R.raw.button_tap));
        host.tap("Sound");
        shadowOf(audio.mSoundPool).clearPlayed();
        host.tap("Credits");
        assertFalse(shadowOf(audio.mSoundPool).wasResourcePlayed(R.raw.button_tap));

        // music turned off while the chapter's fade runs stays off, and comes back when turned on
        host.tap("Music");
        // Queues a marker on AsyncTask's serial executor and waits for it, so the chapter's fade
        // has finished before the player is checked.
        FutureTask<Void> fadeDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(fadeDone);
        fadeDone.get();
        assertFalse(audio.mMediaPlayer.isPlaying());
        host.tap("Music");
        assertTrue(audio.mMediaPlayer.isPlaying());
    }

    @Test
    public void eventsAndChapterStartsReachAnalytics() {
        playToTheLantern();
        List<String> events = new ArrayList<>();
        // Analytics events appear as log lines under the tag Answers, read here through
        // Robolectric's log capture.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            events.add(item.msg);
        }
        assertTrue(events.contains("custom event: Notification Settings Dialog Viewed"));
        assertTrue(events.contains("custom event: User Set Inbox Style Notifications"));
        assertTrue(events.contains("level start: lantern"));
    }
}
