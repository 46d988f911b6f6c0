/*
 * Drives the app through Host while the player is away and checks what the notification manager
 * and the phone-side store hold. The tests cover separate notifications with reply buttons and a
 * reminder, clustered lines stacked in one notification, and how scheduling turns lines into
 * numbered alarms.
 */
package com.telvator.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvator.lifeline2.R;
import com.telvator.lifeline2.StoryDataPhone;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The story reaches the player through notifications while away. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Built anew for each test, so the engine singletons left by an earlier test are cleared
     * first.
     */
    final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    NotificationManager manager() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    View big(Notification notification) {
        // Inflates the notification's expanded RemoteViews into a throwaway parent, so its text
        // views can be read and clicked like ordinary views.
        return notification.bigContentView.apply(host.app, new FrameLayout(host.app));
    }

    static String text(View view, int id) {
        // The id must name a TextView inside the view; any other view type fails the cast.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void separateNotificationsOfferRepliesThatAnswerAndRemindLater() {
        host.launch();
        host.tap("Separate");
        // Pausing and stopping the story screen drops the application's resumed count to zero, so
        // lines due from now on go out as notifications.
        host.leave();
        host.advance(Duration.ofSeconds(30));
        // the first line arrived while the story was on screen
        assertEquals(2, shadowOf(manager()).getAllNotifications().size());
        // The choice line is posted under id 3, with the question and both answers in separate
        // views of its expanded layout.
        View choice = big(shadowOf(manager()).getNotification(3));
        assertEquals("Can you hear me?", text(choice, R.id.notificationText));
        assertEquals("Yes, I hear you.", text(choice, R.id.choiceOne));
        assertEquals("...", text(choice, R.id.choiceTwo));

        // An hour with no answer brings the reminder, posted under id 404.
        host.advance(Duration.ofHours(1));
        Notification reminder = shadowOf(manager()).getNotification(404);
        assertEquals("Arika is waiting for you.", text(big(reminder), R.id.notificationText));

        // Answering from the notification records the decision on the story entry and clears every
        // notification, the reminder included.
        choice.findViewById(R.id.choiceOne).performClick();
        host.settle();
        assertEquals("hear", host.story().getSequence().get(3).decision);
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());
    }

    @Test
    public void clusteredNotificationsStackFourLinesUntilDismissedOrOpened() {
        host.launch();
        host.tap("Clustered");
        host.leave();
        host.advance(Duration.ofSeconds(20));
        // Answers the choice through the engine instead of through a notification, so the story
        // runs on while the player stays away.
        host.story().triggerWayPoint("hear");
        host.advance(Duration.ofSeconds(30));
        // Clustered lines share id 0: one notification whose expanded inbox view lists the first
        // four lines in separate rows.
        Notification stack = shadowOf(manager()).getNotification(0);
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        View rows = big(stack);
        assertEquals("Can you hear me?", text(rows, R.id.notificationText));
        assertEquals("Oh, thank the stars. A voice at last.", text(rows, R.id.inbox_text2));
        assertEquals("My name is ... (respond)", text(rows, R.id.inbox_text4));
        assertEquals(4, StoryDataPhone.getInstance(host.app).getCurrentNotifications().size());

        // Stands in for the player swiping the stack away: the broadcast with action dismissed:0
        // empties the stored lines.
        host.app.sendBroadcast(new Intent(host.app, com.telvator.lifeline2.NotificationScheduler.class).setAction("dismissed:0"));
        host.settle();
        assertTrue(StoryDataPhone.getInstance(host.app).getCurrentNotifications().isEmpty());

        // Rewinding to the first entry replays the opening while the player is still away, so
        // three lines stack again within 20 seconds.
        host.story().resetToIndex(0);
        host.advance(Duration.ofSeconds(20));
        assertEquals(3, StoryDataPhone.getInstance(host.app).getCurrentNotifications().size());
        // Coming back to the app removes both the posted stack and the stored lines.
        host.back();
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
        assertTrue(StoryDataPhone.getInstance(host.app).getCurrentNotifications().isEmpty());
    }

    @Test
    public void scheduledAlarmsSkipMarkersAndNumberTheRest() {
        host.launch();
        StoryData story = host.story();
        List<LifeLineNotification> lines = new ArrayList<>();
        // Mixes an ordinary line, three marker lines, a text-input line and the reminder text
        // looked up from the story's words, each with the same time value 1000.0.
        for (String body : Arrays.asList("one", "CHOICE", "showseal", "gameover", "Name?<<textinput $playername \"[[a|b]]\">>",
                story.lookUpWord("story_taylor_is_waiting_for_you"))) {
            lines.add(new LifeLineNotification(body, 1000.0));
        }
        StoryDataPhone.getInstance(host.app).scheduleNotifications(lines);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        List<String> scheduled = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            scheduled.add(intent.getIntExtra("id", -1) + ":" + intent.getStringExtra("message"));
            assertNotNull(intent.getAction());
        }
        // Only three alarms result: the marker lines get none, the text-input line turns into its
        // prompt followed by (respond), and the reminder keeps id 404 while the others are
        // numbered from 1.
        assertEquals(Arrays.asList("1:one", "2:My name is ...  (respond)", "404:Arika is waiting for you."), scheduled);

        // the alarm numbers run up to 101 before they start again: cancelling reaches them all
        StoryDataPhone phone = StoryDataPhone.getInstance(host.app);
        // Ends only once getAlarmInt reports 99 or more, so it relies on each call moving the
        // counter on.
        while (phone.getAlarmInt() < 99) {
            // count on
        }
        // With the counter near its top, these two alarms take the last numbers; the empty list
        // after cancelling shows they were removed with the earlier three.
        phone.scheduleNotifications(lines.subList(0, 1));
        phone.scheduleNotifications(lines.subList(0, 1));
        phone.cancelAllAlarms();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
