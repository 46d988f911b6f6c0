/*
 * Checks the phone side of watch sync through the Wearable data and message layers under
 * Robolectric. The phone publishes its log and settings at /simpleSequence. A watch item carrying
 * a log is merged either on a data change or at connect. Messages sent while no watch is connected
 * are held until the node connects. watchChose builds the item a watch would publish: a language,
 * resetEnabled, and an asset of UTF-encoded log entries. Because Wearable.DataApi is a static
 * object, clearDataItems empties its item map before each test; tearDown closes the host.
 */
package com.telvator.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.tordazo.lifelineengine.StoryEngineListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/** The story stays in step with a paired watch. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Not final, because the connect test closes this host and launches a new one in its place.
     */
    Host host = new Host();

    /** Each test is a new device: its data layer holds no item of an earlier test. */
    @Before
    public void clearDataItems() throws ReflectiveOperationException {
        // The item map is a private field, so it is reached by reflection and cleared in place on
        // the shared DataApi instance.
        Field items = DataApi.class.getDeclaredField("items");
        items.setAccessible(true);
        ((Map<?, ?>) items.get(Wearable.DataApi)).clear();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The watch publishes its language and a log in which the first choice was answered with the
     * given waypoint; with none, the log is empty.
     */
    DataItem watchChose(String language, String wayPoint, long startTime) {
        // First log entry: the Start waypoint at startTime, with seed 0 and index 0.
        String log = "{\"time\":" + startTime + ",\"seed\":0,\"wayPoint\":\"Start\",\"i\":0}";
        // Second entry: the chosen waypoint 30000 ms later with seed 3 and index 4; with startTime
        // 0 its time reads 30000.
        String answer = "{\"time\":" + (startTime + 30000) + ",\"seed\":3,\"wayPoint\":\"" + wayPoint + "\",\"i\":4}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // A null waypoint writes nothing, so the asset holds zero bytes, the empty log.
            if (wayPoint != null) {
                out.writeUTF(log);
                out.writeUTF(answer);
            }
        } catch (IOException e) {
            // The checked IOException becomes an assertion failure, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
        PutDataMapRequest request = PutDataMapRequest.create("/simpleSequence");
        DataMap map = request.getDataMap();
        map.putString("language", language);
        // The data-change test expects rewind to be enabled after the merge, matching this flag.
        map.putBoolean("resetEnabled", true);
        map.putAsset("simpleSequence", Asset.createFromBytes(bytes.toByteArray()));
        // Stores the item as published by node "watch" and returns it, so it can be fed to the
        // listener service.
        return Wearable.DataApi.putDataItemFrom("watch", request.asPutDataRequest());
    }

    @Test
    public void thePhonePublishesItsLogAndSettings() {
        host.launch();
        host.tap("Clustered");
        // The phone's own item is the last one in the buffer; null is passed as the client
        // argument.
        DataItemBuffer items = Wearable.DataApi.getDataItems(null).await();
        DataItem item = items.get(items.getCount() - 1);
        assertEquals("wear://phone/simpleSequence", item.getUri().toString());
        DataMap map = DataMapItem.fromDataItem(item).getDataMap();
        assertEquals("en", map.getString("language"));
        // The published fastForward flag must match the story's fast state, whichever value that
        // is.
        assertTrue(map.getBoolean("fastForward") == host.story().getFastState());
    }

    @Test
    public void aNewerLogFromTheWatchIsFollowedOnDataChange() {
        host.launch();
        host.tap("Clustered");
        host.advance(Duration.ofSeconds(20));
        // The watch node connects before its item is delivered.
        Wearable.NodeApi.connectNode("watch");
        // The watch log starts at the current time, so it is newer than the phone's, and it
        // answers the first choice with quiet.
        DataItem item = watchChose("de", "quiet", ShadowSystem.currentTimeMillis());
        // The listener service is built directly and given one TYPE_CHANGED event, the way the
        // data layer would deliver it.
        StoryEngineListenerService service = Robolectric.buildService(StoryEngineListenerService.class).create().get();
        service.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item)));
        // Two minutes let the lines replayed after the quiet answer arrive.
        host.advance(Duration.ofMinutes(2));
        assertEquals("de", host.story().getPlayerLanguage());
        assertTrue(host.story().getRewindEnabled());
        // Index 3 is the first choice line, and its decision is now the watch's waypoint.
        assertEquals("quiet", host.story().getSequence().get(3).decision);
        assertTrue(host.screenText().contains("| Ich bin Arika. Ich war einmal Soldatin des Ordens. Wer bist du?\n"));

        service.onMessageReceived(new MessageEvent("watchLaunch"));
        // A watchLaunch message is logged under the Answers tag as a custom event.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(log -> log.msg.equals("custom event: watchLaunch")));
    }

    @Test
    public void aWatchLogWaitingAtConnectIsMerged() {
        // Published before launch, so the item is already waiting in the data layer when the phone
        // connects.
        watchChose("de", "hear", 0);
        host.launch();
        host.advance(Duration.ofMinutes(2));
        assertTrue(host.dialogs().isEmpty());
        assertTrue(host.screenText().contains("| Den Sternen sei Dank. Endlich eine Stimme.\n"));
    }

    @Test
    public void anEmptyWatchLogAtConnectKeepsTheSavedStoryInTheWatchLanguage() {
        // the watch's item comes first, so its merge runs before the phone's own item marks data loaded
        watchChose("en", null, 0);
        host.launch();
        host.tap("Clustered");
        host.advance(Duration.ofSeconds(20));
        // Data items survive closing the host, because clearDataItems runs only before a test.
        host.close();
        // An empty German log is waiting at relaunch: its language is taken, while the saved story
        // is kept and retold from its start.
        watchChose("de", null, 0);
        host = new Host().launch();
        assertEquals("de", host.story().getPlayerLanguage());
        assertTrue(host.screenText().startsWith("| Hallo? Funktioniert das Ding?\n"));
    }

    @Test
    public void messagesReachTheWatchNowOrWhenItConnects() {
        host.launch();
        // Sent while no watch is connected; settle lets the queued work run.
        host.story().sendNotificationToWear("/resetToDay/1");
        host.settle();
        // The held message is delivered once the node connects, so both messages arrive in the
        // order they were sent.
        Wearable.NodeApi.connectNode("watch");
        host.story().sendNotificationToWear("/setFast/true");
        host.settle();
        assertEquals(2, Wearable.MessageApi.messagesFor("watch").size());
        assertEquals("/resetToDay/1", Wearable.MessageApi.messagesFor("watch").get(0).getPath());
        assertEquals("/setFast/true", Wearable.MessageApi.messagesFor("watch").get(1).getPath());
    }
}
