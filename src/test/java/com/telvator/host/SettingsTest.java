/*
 * Drives the settings dialog through a Host that launches the app, taps labels or "#id" views and
 * advances simulated time, then checks story state, dialog icons, screen text and the intents the
 * app opened. Each test calls start first, which launches the app, picks the clustered style and
 * lets the opening lines arrive. tearDown closes the host after every test. The icon helper reads
 * views from the first open dialog, so it only works while the settings dialog is showing. Some
 * tests set engine flags, or the static debug flag, before opening settings.
 */
package com.telvator.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.telvator.lifeline2.R;
import com.telvator.lifeline2.StoryActivity;
import com.tordazo.lifelineengine.PlayerData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectInputStream;
import java.time.Duration;

/** The settings and the dialogs they open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit 4 creates a new instance for each test, so each test gets its own host.
     */
    final Host host = new Host();

    /**
     * Runs after each test, passed or failed, so the next test starts from its own launch.
     */
    @After
    public void tearDown() {
        host.close();
    }

    void start() {
        host.launch();
        // Taps the "Clustered" label that is shown right after launch, before the story is allowed
        // to run.
        host.tap("Clustered");
        // Twenty simulated seconds let the opening lines arrive; the language test checks that the
        // first of them is on screen.
        host.advance(Duration.ofSeconds(20));
    }

    int icon(int id) {
        // Only the first entry of the host's dialog list is searched, and the cast fails if the id
        // is not an ImageView.
        ImageView view = (ImageView) host.dialogs().get(0).findViewById(id);
        // Robolectric's shadow records the resource id the drawable was created from, so the test
        // can compare it with R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void musicAndSoundSwitchOffWithTheirIconsAndAreSaved() throws Exception {
        start();
        host.tap("#settings_btn");
        assertEquals(R.drawable.icon_music_on, icon(R.id.image_view_music_switch));
        // Music starts on, as asserted above; one tap on each label turns it off.
        host.play("Music", "Sound");
        assertFalse(host.story().getMusicState());
        assertFalse(host.story().getSoundState());
        assertEquals(R.drawable.icon_music_off, icon(R.id.image_view_music_switch));
        assertEquals(R.drawable.icon_sound_off, icon(R.id.image_view_sound_switch));
        host.tap("#close_settings_dialog");
        assertTrue(host.dialogs().isEmpty());
        // save.bin holds one serialized PlayerData, and both switches must be off there as well as
        // in the live story.
        try (ObjectInputStream in = new ObjectInputStream(host.app.openFileInput("save.bin"))) {
            PlayerData saved = (PlayerData) in.readObject();
            assertFalse(saved.isMusicEnabled() || saved.isSoundEnabled());
        }
    }

    @Test
    public void aNewLanguageRetellsTheStory() {
        start();
        // Choosing Japanese re-renders the whole screen: the first line, the current choice and
        // the title of the settings dialog, which is still open.
        host.play("#settings_btn", "Change language", "日本語");
        assertEquals("ja", host.story().getPlayerLanguage());
        assertTrue(host.screenText().startsWith("| もしもし？これ、動いてる？\n"));
        assertTrue(host.screenText().contains("答える / 待つ"));
        assertTrue(host.screenText().contains("[dialog] 設定"));
    }

    @Test
    public void notificationStyleSwitchesBetweenSeparateAndClustered() {
        start();
        // Separate turns inbox-style notifications off; the second call taps inside the dialog
        // left open and turns them back on.
        host.play("#settings_btn", "Notification style", "Separate");
        assertFalse(host.story().getInboxStyleNotifications());
        host.play("Notification style", "Clustered");
        assertTrue(host.story().getInboxStyleNotifications());
    }

    @Test
    public void fastModeTurnsOnAfterAConfirmationAndOffAtOnce() {
        start();
        // Fast-forward is enabled on the engine before settings open, as the rewind test does for
        // rewind.
        host.story().setFastForwardEnabled(true);
        host.play("#settings_btn", "Turn fast mode on");
        // Turning fast mode on asks first; nothing changes until Yes is tapped.
        assertTrue(host.screenText().contains("Fast mode sends every message at once. Turn it on? / No / Yes"));
        host.tap("Yes");
        assertTrue(host.story().getFastState());
        assertEquals(R.drawable.icon_slow, icon(R.id.fast_mode_image));
        host.tap("Turn fast mode off");
        assertFalse(host.story().getFastState());
        // Turning fast mode off asks nothing, so only the settings dialog remains open.
        assertEquals(1, host.dialogs().size());
    }

    @Test
    public void rewindGoesBackToAChapterOrAMadeChoice() {
        start();
        // Answers the first choice and waits, types the name Bob, then takes the item; "+N" passes
        // N seconds and "=text" types into the open field.
        host.play("Answer", "+30", "My name is:", "=Bob", "OK", "+40", "Take it", "+20");
        host.story().setRewindEnabled(true);
        host.play("#settings_btn", "Rewind the story");
        // The offered targets are the beginning and two later points of the story just played.
        assertTrue(host.screenText().contains("Where should the story go back to? / The beginning / The lantern / The ribbon"));
        host.tap("The lantern");
        assertTrue(host.dialogs().isEmpty());
        // Rewinding to the lantern closes every dialog and leaves the story at the take/leave
        // choice.
        assertTrue(host.screenText().endsWith("| Take it / Leave it\n"));

        // Tapping an earlier answered line offers to rewind to that choice; Yes goes back to the
        // first choice.
        host.tap("Yes, I hear you.");
        assertTrue(host.screenText().contains("Rewind the story to this choice? / No / Yes"));
        host.tap("Yes");
        assertTrue(host.screenText().endsWith("| Answer / Wait\n"));
    }

    @Test
    public void creditsRatingAndSoundtrack() {
        start();
        host.play("#settings_btn", "Credits");
        assertTrue(host.screenText().contains("Story and code: the Lifeline 2 team."));
        host.tap("#dialog_close_button");
        host.tap("#rate_game_button");
        // The host's opened list keeps the started intents in order; the first is the app's store
        // page.
        assertEquals("market://details?id=com.telvator.lifeline2", host.opened.get(0).getDataString());
        host.tap("Soundtrack");
        Intent page = host.opened.get(1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only the action and the web scheme of the soundtrack page are checked.
        assertTrue(page.getDataString().startsWith("http"));
        assertTrue(host.dialogs().isEmpty());
    }

    @Test
    public void theDebugMenuListsVariablesAndToggles() {
        // The static flag is set before start, so the launched screen shows the debug button.
        StoryActivity.debug = true;
        start();
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.debug_btn).getVisibility());
        host.tap("#debug_btn");
        // The debug menu prints each variable as "name : value"; $darkness starts at 50.
        assertTrue(host.screenText().contains("$darkness : 50"));
        // Each toggle label names its current state, and the super fast label contains a line
        // break; tapping all three turns each on.
        host.play("REWIND OFF", "FAST OFF", "SUPER\nFAST OFF");
        assertTrue(host.story().getRewindEnabled());
        assertTrue(host.story().getFastForwardEnabled());
        assertTrue(host.story().isSuperFast());
        assertTrue(host.screenText().contains("REWIND ON / FAST ON / SUPERFAST ON"));
    }
}
