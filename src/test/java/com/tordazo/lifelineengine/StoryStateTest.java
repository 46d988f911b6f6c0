package com.tordazo.lifelineengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.google.android.gms.wearable.Wearable;
import com.telvator.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The engine's calls that move the story: decisions, rewinds, replays and commands. */
@RunWith(RobolectricTestRunner.class)
public class StoryStateTest {
    /**
     * Drives StoryData through the bundled story's waypoints and checks the notification sequence
     * after decisions, rewinds, language changes, watch log sync and text commands. reach takes
     * each step either as a waypoint decision, which must be accepted, or as "=name" typed into
     * the last line's prompt, then moves the system clock ten minutes. Each test uses the story of
     * a new Host, settled in setUp. Results are compared by body text or by positions found with
     * indexOfWayPoint.
     */
    Host host;
    StoryData story;

    @Before
    public void setUp() {
        host = new Host();
        story = host.story();
        host.settle();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Takes each step, a waypoint or "=name" for the name prompt, letting its lines arrive. */
    void reach(String... steps) {
        for (String step : steps) {
            if (step.startsWith("=")) {
                // The prompt is identified by the last notification's body, so a name step must
                // come right after the line that asks for it.
                story.setTextInput(step.substring(1), last().alertBody);
            } else {
                // A null result means the decision was refused; the step name becomes the failure
                // message.
                assertTrue(step, story.triggerWayPoint(step) != null);
            }
            // Ten simulated minutes pass after each step before the next one is taken.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        }
    }

    LifeLineNotification last() {
        return story.getSequence().get(story.getSequence().size() - 1);
    }

    List<String> bodies() {
        return StoryRulesTest.bodies(story.getSequence());
    }

    @Test
    public void aDecisionMustBeOneOfTheLastChoice() {
        reach("Start");
        int size = story.getSequence().size();
        // lantern is not a choice of the last line, so it is refused and the sequence keeps its
        // size.
        assertNull(story.triggerWayPoint("lantern"));
        assertEquals(size, story.getSequence().size());
        reach("hear");
        // The decision is stored on the choice line at size - 1, and the reply starts at index
        // size.
        assertEquals("hear", story.getSequence().get(size - 1).decision);
        assertEquals("Oh, thank the stars. A voice at last.", story.getSequence().get(size).alertBody);
    }

    @Test
    public void resetToIndexRestartsReopensAChoiceOrCuts() {
        reach("Start", "hear", "=Bob", "ribbon");
        int lantern = story.indexOfWayPoint("lantern");
        assertEquals("CHOICE", story.getSequence().get(lantern).alertBody);
        // Resetting to a choice reopens it: the sequence ends at that line, its decision is
        // cleared and variables such as the name are kept.
        story.resetToIndex(lantern);
        assertEquals(lantern + 1, story.getSequence().size());
        assertNull(last().decision);
        assertEquals("Bob", story.getVariable("$playername"));

        // Index 2 keeps only the first two lines.
        story.resetToIndex(2);
        assertEquals(Arrays.asList("<lh>Hello? Is this thing working?</lh>", "My signal is weak, but someone is reading this. I can tell."), bodies());

        story.getVariables().put("$darkness", "99");
        // Index 0 restarts the story: $darkness returns to 50 and Start replays to its first
        // choice, four lines in all.
        story.resetToIndex(0);
        assertEquals("50", story.getVariable("$darkness"));
        assertEquals("CHOICE", last().alertBody);
        assertEquals(4, story.getSequence().size());
    }

    @Test
    public void changeLanguageReplaysTheStoryAndTheName() {
        reach("Start", "quiet", "=Bob", "leftlantern");
        int size = story.getSequence().size();
        // Changing language replays every decision and the typed name, so the length is kept and
        // even the choice titles are in French.
        story.setLanguage("fr");
        assertEquals("fr", story.getPlayerLanguage());
        assertEquals(size, story.getSequence().size());
        assertTrue(bodies().contains("Je m'appelle Bob."));
        assertTrue(bodies().contains("Tu as raison. Une lumière attire les regards."));
        assertEquals("greenribbon", last().choices.get(0).identifier);
        assertEquals("Dénoue-le^Dénoue le ruban.", last().choices.get(0).title);
    }

    @Test
    public void everyLanguageRetellsTheWholeStory() {
        reach("Start", "quiet", "=Bob", "leftlantern", "greenribbon", "greet", "run");
        int size = story.getSequence().size();
        assertEquals("gameover", last().alertBody);
        // English comes last so the story ends in its starting language; in each language the
        // length, the game over line, the name line and the finalfight decision must survive.
        for (String language : new String[] {"de", "fr", "ja", "ru", "en"}) {
            story.setLanguage(language);
            assertEquals(language, size, story.getSequence().size());
            assertEquals(language, "gameover", last().alertBody);
            assertTrue(language, bodies().stream().anyMatch(body -> body.startsWith(story.lookUpWord("story_my_name_is") + " Bob")));
            assertEquals(language, "run", story.getSequence().get(story.indexOfWayPoint("finalfight")).decision);
        }
    }

    @Test
    public void simpleSequenceRecordsDecisionsAndTheName() throws Exception {
        reach("Start", "hear", "=Bob");
        // Four nodes: Start, the hear decision, the typed name, and the named waypoint that
        // follows it.
        List<SimpleSequenceNode> nodes = story.extractSimpleSequence();
        assertEquals(4, nodes.size());
        assertEquals("Start", nodes.get(0).wayPoint);
        assertEquals("hear", nodes.get(1).wayPoint);
        assertEquals("Bob", nodes.get(2).textInput);
        assertEquals("named", nodes.get(3).wayPoint);

        story.playerData.setSimpleSequence(new ArrayList<>(nodes));
        // A round trip through the asset bytes must give back nodes equal to those stored,
        // including the name.
        List<SimpleSequenceNode> back = story.parseSimpleSequenceAsset(
                Wearable.DataApi.getFdForAsset(null, story.getSimpleSequenceAsset()).await().getInputStream());
        assertEquals(nodes, back);
        assertEquals("Bob", back.get(2).textInput);
    }

    @Test
    public void updateSimpleSequenceRewindsToTheFirstDifferenceAndReplays() {
        reach("Start", "hear");
        story.playerData.setSimpleSequence(story.extractSimpleSequence());
        ArrayList<SimpleSequenceNode> remote = new ArrayList<>(story.playerData.getSimpleSequence());
        SimpleSequenceNode hear = remote.get(1);
        // The remote log differs at node 1: quiet instead of hear, 1000 ms later, with seed 7 and
        // the same index.
        remote.set(1, new SimpleSequenceNode("quiet", 7, hear.time + 1000, hear.i));
        // The story goes back to the first differing node and replays from there, so quiet's reply
        // appears and hear's does not.
        story.updateSimpleSequence(remote);
        assertTrue(bodies().contains("I am Arika. I was a soldier of the Order, once. Who are you?"));
        assertFalse(bodies().contains("Oh, thank the stars. A voice at last."));
        // The decision sits on the choice line, one before the node's index i.
        assertEquals("quiet", story.getSequence().get(hear.i - 1).decision);
    }

    @Test
    public void handleMessageCommands() {
        // Each command is a path; firstLaunch plays Start up to its first choice.
        story.handleMessage("/firstLaunch/1");
        assertEquals("CHOICE", last().alertBody);
        story.handleMessage("/triggerWayPoint/hear");
        assertEquals("hear", story.getSequence().get(3).decision);
        story.handleMessage("/setFast/true");
        story.handleMessage("/setFastEnabled/true");
        story.handleMessage("/setRewindEnabled/true");
        assertTrue(story.getFastState() && story.getFastForwardEnabled() && story.getRewindEnabled());
        // A second firstLaunch and then resetToIndex 0 leave the four opening lines; the /lifeline
        // path leaves the sequence unchanged.
        story.handleMessage("/firstLaunch/1");
        story.handleMessage("/resetToIndex/0");
        assertEquals(4, story.getSequence().size());
        story.handleMessage("/lifeline");
        assertEquals(4, story.getSequence().size());
    }

    @Test
    public void daysRewindOptionsHungStateAndPlayerName() {
        reach("Start", "hear", "=Bob");
        assertEquals(1, story.daysPlayed());
        int size = story.getSequence().size();
        story.resetToDay(3); // not dawned yet: nothing to go back to
        assertEquals(size, story.getSequence().size());
        Pair<String, Integer>[] options = story.rewindOptions();
        // After one day there are two options, and the second carries the index of the lantern
        // choice.
        assertEquals(2, options.length);
        assertEquals("dialog_rewind_option_2", options[1].first);
        assertEquals(story.indexOfWayPoint("lantern"), (int) options[1].second);

        story.setPlayerName("Zed", "leftlantern");
        assertEquals("Zed", story.getVariable("$playername"));
        // key and rest reach day 2, and the rewind options grow to five.
        reach("key", "rest");
        assertEquals(2, story.daysPlayed());
        assertEquals(5, story.rewindOptions().length);

        story.resetToDay(2);
        // Resetting to day 2 stops at that day's first line, with no choice after it.
        assertEquals("Morning. I slept by the wall.", last().alertBody);
        // The hung-state check restores an open choice as the last line, with rest as its second
        // option and no decision.
        story.checkForHungState();
        assertEquals("CHOICE", last().alertBody);
        assertEquals("rest", last().choices.get(1).identifier);
        assertNull(last().decision);
        // Going back to day 1 leaves the four opening lines.
        story.resetToDay(1);
        assertEquals(4, story.getSequence().size());
    }
}
