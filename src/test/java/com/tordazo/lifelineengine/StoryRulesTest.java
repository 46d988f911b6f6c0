/*
 * Exercises the script language that StoryData.parse loads and parseWayPoint expands into timed
 * notifications. It covers conditions, set expressions, display, delay links, either, silently,
 * slow, fast, visited, previous, random and comments. Each test writes its script as lines with
 * ":: name" headers, parses it, reseeds the story's generator and expands waypoint "t". It then
 * compares alert bodies, fire times or variables. Reseeding just before each expansion is what
 * lets a given seed produce the same picks every time.
 */
package com.tordazo.lifelineengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** The story script rules of parse and parseWayPoint. */
@RunWith(RobolectricTestRunner.class)
public class StoryRulesTest {
    /**
     * Set in setUp, so each test gets a new host and story.
     */
    Host host;
    StoryData story;

    @Before
    public void setUp() {
        host = new Host();
        story = host.story();
        // Lets pending startup work finish before a test replaces the script.
        host.settle();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Parses the script and the waypoint "t" of it with the generator seeded. */
    List<LifeLineNotification> parse(int seed, String... script) {
        story.parse(Arrays.asList(script));
        // Seeds with the first int drawn from Random(seed), so the same seed yields the same
        // generator on every call.
        story.mGenerator = new Random(new Random(seed).nextInt());
        return story.parseWayPoint("t");
    }

    static List<String> bodies(List<LifeLineNotification> notifications) {
        List<String> bodies = new ArrayList<>();
        for (LifeLineNotification notification : notifications) {
            bodies.add(notification.alertBody);
        }
        return bodies;
    }

    List<String> play(String... script) {
        // A fixed seed of 1, for scripts whose result does not depend on chance.
        return bodies(parse(1, script));
    }

    @Test
    public void conditionsNestAndJoinLeftToRight() {
        // The inner if sits in the true branch: $a is 2 prints A, 2 gt 5 fails so C prints, the
        // outer elseif and else are skipped, and F follows.
        assertEquals(Arrays.asList("A", "C", "F"), play(":: t", "<<set $a to 2>>",
                "<<if $a is 2>>", "A", "<<if $a gt 5>>", "B", "<<else>>", "C", "<<endif>>",
                "<<elseif $a is 3>>", "D", "<<else>>", "E", "<<endif>>", "F"));
        // Only the first true branch runs: 3 lt 3 fails, 3 gte 3 gives D, and the later elseif is
        // never tried even though it is also true.
        assertEquals(Arrays.asList("D"), play(":: t", "<<set $a to 3>>",
                "<<if $a lt 3>>", "B", "<<elseif $a gte 3>>", "D", "<<elseif $a is 3>>", "E", "<<endif>>"));
        // (true or false) and false: no precedence, so the whole is false
        assertEquals(Arrays.asList("G"), play(":: t", "<<set $a to 1>>",
                "<<if $a is 1 or $a is 2 and $a is 5>>", "X", "<<else>>", "G", "<<endif>>"));
        // not flips the next value; a falsy left side against a list holds
        assertEquals(Arrays.asList("N", "H"), play(":: t", "<<if not 0 is \"true\">>", "N", "<<endif>>",
                "<<if 0 is []>>", "H", "<<endif>>", "<<if 1 is []>>", "X", "<<endif>>"));
        // A variable set to true compares equal to true.
        assertEquals(Arrays.asList("T"), play(":: t", "<<set $f to true>>", "<<if $f is true>>", "T", "<<endif>>"));
    }

    @Test
    public void setFoldsLeftToRightAndLists() {
        // Arithmetic folds left to right: 2 + 3 gives 5, times 4 gives 20. 7 / 2 gives 3. 1 + + 2
        // leaves $z at 5. unshift puts each item at the front, so lamp ends at index 0 and key at
        // 1.
        play(":: t", "<<set $x to 2 + 3 * 4>>", "<<set $y to 7 / 2>>", "<<set $z to 5>>",
                "<<set $z to 1 + + 2>>", "<<set $name to \"Ann\">>", "<<set $low to $name.tolowercase()>>",
                "<<set $items.unshift(\"key\")>>", "<<set $items.unshift(lamp)>>");
        assertEquals("20", story.getVariable("$x"));
        assertEquals("3", story.getVariable("$y"));
        assertEquals("5", story.getVariable("$z"));
        assertEquals("ann", story.getVariable("$low"));
        assertEquals("lamp", story.getVariable("$items[0]"));
        assertEquals("key", story.getVariable("$items[1]"));
        assertNull(story.getVariable("$items[x]"));
    }

    @Test
    public void darkenTakesSmallerStepsAwayFromTheMiddle() {
        // Each case is start, step and expected result: from 70 a step of 10 gives 76, from 30
        // gives 37, from 50 gives 61, from 50 down by 10 gives 40, and 100 stays at 100.
        int[][] cases = {{70, 10, 76}, {30, 10, 37}, {50, 10, 61}, {50, -10, 40}, {100, 10, 100}};
        for (int[] c : cases) {
            story.getVariables().put("$darkness", String.valueOf(c[0]));
            story.darken(c[1]);
            assertEquals(String.valueOf(c[2]), story.getVariable("$darkness"));
        }
    }

    @Test
    public void displayContinuesTheRunningDelay() {
        // display inlines waypoint u where it stands, so "two" falls between "one" and "three"
        // with rising fire times and keeps u as its waypoint.
        List<LifeLineNotification> lines = parse(1, ":: t", "one", "<<display \"u\">>", "three", ":: u", "two");
        assertEquals(Arrays.asList("one", "two", "three"), bodies(lines));
        assertTrue(lines.get(0).firetime < lines.get(1).firetime);
        assertTrue(lines.get(1).firetime < lines.get(2).firetime);
        assertEquals("u", lines.get(1).waypoint);
    }

    @Test
    public void delayLinksShowABusyLineThenWait() {
        // A delay link first shows the text after ^ in brackets, then waits at least 2 minutes
        // (120000 ms) before u.
        List<LifeLineNotification> lines = parse(1, ":: t", "[[delay 2m^Resting|u]]", ":: u", "two");
        assertEquals(Arrays.asList("[Resting]", "two"), bodies(lines));
        assertTrue(lines.get(1).firetime - lines.get(0).firetime >= 120000);

        lines = parse(1, ":: t", "[[delay 1h|u]]", ":: u", "two");
        // Without ^ text, the busy line comes from the story_taylor_is_busy word; one hour is
        // 3600000 ms.
        assertEquals(story.lookUpWord("story_taylor_is_busy"), lines.get(0).alertBody);
        assertTrue(lines.get(1).firetime - lines.get(0).firetime >= 3600000);

        // In fast state, the one-hour delay shrinks to under ten seconds.
        story.setFastState(true);
        lines = parse(1, ":: t", "[[delay 1h|u]]", ":: u", "two");
        assertTrue(lines.get(1).firetime - lines.get(0).firetime < 10000);
    }

    @Test
    public void eitherPicksRepeatFromTheSameSeed() {
        String[] link = {":: t", "[[either(\"u\",\"v\")]]", ":: u", "U", ":: v", "V"};
        String[] print = {":: t", "Pick <<print either (\"red\",\"blue\") >>."};
        Set<String> links = new HashSet<>();
        Set<String> prints = new HashSet<>();
        // For each of twenty seeds, the expansion is run twice to show the seed fixes the pick;
        // across all seeds, both options must appear.
        for (int seed = 0; seed < 20; seed++) {
            List<String> picked = bodies(parse(seed, link));
            assertEquals(picked, bodies(parse(seed, link)));
            links.addAll(picked);
            String line = bodies(parse(seed, print)).get(0);
            assertEquals(line, bodies(parse(seed, print)).get(0));
            prints.add(line);
        }
        assertEquals(new HashSet<>(Arrays.asList("U", "V")), links);
        assertEquals(new HashSet<>(Arrays.asList("Pick red.", "Pick blue.")), prints);
    }

    @Test
    public void silentlyHidesAndSlowOrFastChangeThePace() {
        // silently hides the lines between its tags but still runs their set commands.
        assertEquals(Arrays.asList("a", "c"), play(":: t", "a", "<<silently>>", "b", "<<set $s to 1>>", "<<endsilently>>", "c"));
        assertEquals("1", story.getVariable("$s"));
        long normal = gap(":: t", "abc", "x");
        // Measured as the gap after a three-letter line: slow triples it and fast divides it by
        // three, within 2 ms.
        assertEquals(3 * normal, gap(":: t", "<<slow>>", "abc", "<<endslow>>", "x"), 2);
        assertEquals(normal / 3, gap(":: t", "<<fast>>", "abc", "<<endfast>>", "x"), 2);
    }

    long gap(String... script) {
        List<LifeLineNotification> lines = parse(1, script);
        return lines.get(1).firetime - lines.get(0).firetime;
    }

    @Test
    public void variablesVisitedAndPrevious() {
        // Start sets the name that <<$playername>> prints; in t, "again" prints only on the second
        // visit and "back" only when the previous waypoint was t.
        story.parse(Arrays.asList(":: Start", "<<set $playername to \"Ann\">>", "Hi <<$playername>>",
                ":: t", "<<if visited() is 2>>", "again", "<<endif>>", "<<if previous is t>>", "back", "<<endif>>", "once"));
        story.triggerWayPoint("Start", true);
        assertEquals("Hi Ann", story.getSequence().get(0).alertBody);
        story.triggerWayPoint("t", true);
        story.triggerWayPoint("t", true);
        // The first visit to t gives "once"; the second gives "again", "back", "once".
        assertEquals(Arrays.asList("Hi Ann", "once", "again", "back", "once"), bodies(story.getSequence()));
    }

    @Test
    public void randomStaysWithinBothBounds() {
        Set<String> seen = new HashSet<>();
        for (int seed = 0; seed < 40; seed++) {
            // Forty seeds must cover both inclusive bounds of random(1,3).
            parse(seed, ":: t", "<<set $r to random(1,3)>>");
            seen.add((String) story.getVariable("$r"));
        }
        assertEquals(new HashSet<>(Arrays.asList("1", "2", "3")), seen);
    }

    @Test
    public void commentsDropAndTheTwoChoiceLineOpensAChoice() {
        // The line before the first header belongs to no waypoint, the // line is dropped, and the
        // two-link line turns Ask into a choice prompt with the respond word appended.
        List<LifeLineNotification> lines = parse(1, "before the first header", ":: t", "// a note", "Ask",
                "[[Go^Go on.|u]] | [[Stay|v]]");
        assertEquals(Arrays.asList("Ask" + story.lookUpWord("story_respond")), bodies(lines));
        // Choices are looked up by the notification's category; title keeps the ^ text, and
        // shorter is the part after ^, or the whole title when there is no ^.
        List<Action> choices = story.getChoices(lines.get(0).category);
        assertEquals("Go^Go on.", choices.get(0).title);
        assertEquals("Go on.", choices.get(0).shorter);
        assertEquals("u", choices.get(0).identifier);
        assertEquals("Stay", choices.get(1).shorter);
        assertEquals("v", choices.get(1).identifier);
        assertNull(story.getWayPoint("before"));
    }
}
