/*
 * Plays the story screen through Host, from the first launch to an ending, and checks rows,
 * dialogs, sounds and the seal image. Each test starts from a fresh Host. The start helper
 * launches, waits out the first-run splash and answers the notification prompt, so later tests
 * begin in the story itself. The rows helper flattens each list row to its visible texts, which
 * lets a test compare rows as plain strings.
 */
package com.telvator.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.telvator.lifeline2.AudioEngine;
import com.telvator.lifeline2.R;
import com.telvator.lifeline2.StoryActivity;
import com.telvator.lifeline2.StoryListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The start, reading, a choice, the name and an ending. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * Created for each test: it clears the engine singletons and registers every raw sound with
     * the media player shadow.
     */
    final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (View row : host.rows()) {
            // Joins a row's visible texts with " / ", so a choice row reads as "Answer / Wait".
            rows.add(String.join(" / ", Host.texts(row)));
        }
        return rows;
    }

    /** Launches, lets the first-run splash play and answers the prompt. */
    void start(String style) {
        host.launch();
        host.advance(Duration.ofSeconds(6));
        host.tap(style);
    }

    @Test
    public void startPlaysTheSealThenThePromptStartsTheStory() {
        host.launch();
        // launch settles until no activity start is pending, so the launcher has already handed
        // over to the story screen.
        assertTrue(host.screen instanceof StoryActivity);
        // the first run's seal splash played and was removed, leaving the story screen
        assertEquals(1, ((ViewAnimator) host.screen.findViewById(R.id.view_animator)).getChildCount());
        // The flag is read with a default of true, so this check passes only if the app wrote
        // false.
        assertFalse(host.screen.getSharedPreferences("com.tordazo.lifeline2.goog", 0).getBoolean("firstrun", true));
        // No story rows exist yet, only the prompt dialog; stripping the dialog marker leaves its
        // question and both choices.
        assertEquals("How should Arika's messages reach you when you are away? / Separate / Clustered", host.screenText().replace("[dialog] ", "").trim());
        host.tap("Clustered");
        assertTrue(host.story().getInboxStyleNotifications());
        // Twenty seconds brings the opening lines and the first choice, which sits in the fourth
        // row.
        host.advance(Duration.ofSeconds(20));
        assertEquals("Hello? Is this thing working?", rows().get(0));
        assertEquals("Answer / Wait", rows().get(3));
    }

    @Test
    public void linesArriveOneByOneWithASpinnerColourAndSound() {
        start("Separate");
        assertFalse(host.story().getInboxStyleNotifications());
        // The first half second passes before the played sounds are cleared, so only a line
        // arriving in the next four seconds counts.
        host.advance(Duration.ofMillis(500));
        AudioEngine audio = AudioEngine.sharedInstance(host.app);
        shadowOf(audio.mSoundPool).clearPlayed();
        host.advance(Duration.ofSeconds(4));
        assertTrue(shadowOf(audio.mSoundPool).wasResourcePlayed(R.raw.message_incoming_a));
        // After about 4.5 seconds, two lines are shown and the third row, at position 2, is the
        // typing spinner.
        assertEquals(3, rows().size());
        StoryListAdapter adapter = (StoryListAdapter) host.list().getAdapter();
        assertEquals(StoryListAdapter.TYPE_SPINNER, adapter.getItemViewType(2));
        TextView first = (TextView) host.rows().get(0).findViewById(R.id.title);
        assertEquals(Color.parseColor("#00327a"), first.getCurrentTextColor());
    }

    @Test
    public void aTappedChoiceFadesAndItsBranchFollows() {
        start("Clustered");
        host.advance(Duration.ofSeconds(20));
        View row = host.rows().get(3);
        // Clicks a button on a row view drawn beforehand; the alpha check reads that same view
        // after one second.
        row.findViewById(R.id.buttonchoice1).performClick();
        host.advance(Duration.ofSeconds(1));
        assertEquals(0f, row.findViewById(R.id.choice_layout).getAlpha(), 0f);
        host.advance(Duration.ofSeconds(10));
        // Ten seconds later, the choice row shows only the chosen answer, and the branch's first
        // reply follows it.
        assertEquals("Yes, I hear you.", rows().get(3));
        assertEquals("Oh, thank the stars. A voice at last.", rows().get(4));
    }

    @Test
    public void theNameDialogNamesThePlayer() {
        start("Clustered");
        host.advance(Duration.ofSeconds(20));
        host.tap("Wait");
        host.advance(Duration.ofSeconds(30));
        host.tap("My name is:");
        assertTrue(host.screenText().contains("[dialog] What is your name? / Cancel / OK"));
        host.type("Bob");
        // OK puts the typed name into the player's line at once; the reply that uses the name
        // arrives 30 seconds later.
        host.tap("OK");
        assertTrue(rows().contains("My name is Bob."));
        host.advance(Duration.ofSeconds(30));
        assertTrue(rows().contains("Nice to meet you, Bob."));
    }

    @Test
    public void anEndingShowsTheSealAndTheGameOverDialog() {
        start("Clustered");
        // Each step is read by Host.step as a wait ("+N"), typed text ("=text") or a tap, making a
        // path from the first choice to an ending.
        host.play("+20", "Wait", "+30", "My name is:", "=Ann", "OK", "+40", "Leave it", "+20",
                "Untie it", "+20", "Greet him", "+200", "Run", "+40");
        List<String> rows = rows();
        assertTrue(rows.contains("[Arika is resting]"));
        assertEquals("[Connection lost]", rows.get(rows.size() - 1));
        StoryListAdapter adapter = (StoryListAdapter) host.list().getAdapter();
        // The row before last is the seal, and the last row is the system message.
        assertEquals(StoryListAdapter.TYPE_SEAL, adapter.getItemViewType(rows.size() - 2));
        assertEquals(StoryListAdapter.TYPE_SYSTEM_MESSAGE, adapter.getItemViewType(rows.size() - 1));
        ImageView seal = (ImageView) host.rows().get(rows.size() - 2).findViewById(R.id.list_seal);
        // This path ends on the green seal; getSealImageResource picks the seal from story
        // variables, as the last test shows.
        assertEquals(R.drawable.seal_green, shadowOf(seal.getDrawable()).getCreatedFromResId());

        // Tapping the final message opens the ending dialog, and both rewind and fast-forward
        // become enabled.
        host.tap("[Connection lost]");
        assertTrue(host.screenText().contains("[dialog] The story has ended. Rate the game, or rewind and choose again. / Rate the game / Rewind"));
        assertTrue(host.story().getRewindEnabled());
        assertTrue(host.story().getFastForwardEnabled());
    }

    @Test
    public void theSealFollowsGreenThenDeathThenDarkness() {
        start("Clustered");
        StoryListAdapter adapter = (StoryListAdapter) host.list().getAdapter();
        // Each case sets $turnedgreen, $died and $darkness and expects the seal at the same index.
        // The first case is green even though $died is 1, so green is checked before death. With
        // both at 0, darkness 67 gives black, 33 light and 34 neutral.
        String[][] cases = {{"1", "1", "50"}, {"0", "1", "50"}, {"0", "0", "67"}, {"0", "0", "33"}, {"0", "0", "34"}};
        int[] seals = {R.drawable.seal_green, R.drawable.seal_death, R.drawable.seal_black, R.drawable.seal_light, R.drawable.seal_neutral};
        for (int i = 0; i < cases.length; i++) {
            host.story().getVariables().put("$turnedgreen", cases[i][0]);
            host.story().getVariables().put("$died", cases[i][1]);
            host.story().getVariables().put("$darkness", cases[i][2]);
            // Nothing is redrawn between cases: the adapter is asked directly each time.
            assertEquals(seals[i], (int) adapter.getSealImageResource());
        }
    }
}
