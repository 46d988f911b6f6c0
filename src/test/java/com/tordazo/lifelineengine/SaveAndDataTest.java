/*
 * Tests the saver service, PlayerData parceling and speaker-tag parsing against the app's private
 * files. write serializes an object to a named file, and saved reads save.bin back as PlayerData.
 * run gives the saver service an intent whose data is the action ("save" or "load") and whose
 * assetPath extra names the file, then handles it at once. Save must rename a temp file to
 * save.bin only when that file deserializes. Load must either keep a readable save.bin and remove
 * temp saves, or start fresh and leave them when save.bin is broken.
 */
package com.tordazo.lifelineengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;

import com.telvator.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The saver service, PlayerData and the speaker tags. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndDataTest {
    /**
     * These tests never call launch; the host only supplies the application context.
     */
    final Host host = new Host();
    final Context app = host.app;

    void write(String name, Object data) throws Exception {
        // MODE_PRIVATE replaces any existing file of that name, so each write starts from an empty
        // file.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(data);
        }
    }

    PlayerData saved() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("save.bin"))) {
            return (PlayerData) in.readObject();
        }
    }

    void run(String action, String assetPath) {
        // The action travels as the intent's data URI, and the file to act on goes in the
        // assetPath extra.
        Intent intent = new Intent(app, StorySaverService.class).setData(Uri.parse(action)).putExtra("assetPath", assetPath);
        // handleIntent runs the service's work on this thread, so its effects can be checked on
        // the next line.
        Robolectric.buildIntentService(StorySaverService.class, intent).create().handleIntent();
    }

    @Test
    public void saveRenamesOnlyAVerifiedFile() throws Exception {
        PlayerData first = new PlayerData();
        first.setLanguage("de");
        write("temp_save1.bin", first);
        // A readable temp save replaces save.bin, and the temp file is gone afterwards.
        run("save", "temp_save1.bin");
        assertEquals("de", saved().getLanguage());
        assertFalse(new File(app.getFilesDir(), "temp_save1.bin").exists());

        try (FileOutputStream out = app.openFileOutput("temp_save2.bin", Context.MODE_PRIVATE)) {
            // These bytes are not a serialized object: save.bin keeps the German save and the temp
            // file is left in place.
            out.write("not a save".getBytes());
        }
        run("save", "temp_save2.bin");
        assertEquals("de", saved().getLanguage());
        assertTrue(new File(app.getFilesDir(), "temp_save2.bin").exists());
    }

    @Test
    public void loadKeepsTheSaveOrStartsFresh() throws Exception {
        PlayerData player = new PlayerData();
        player.setLanguage("ru");
        write("save.bin", player);
        // A leftover temp save next to a readable save.bin is removed during load.
        write("temp_save9.bin", player);
        run("load", "save.bin");
        assertEquals("ru", StoryData.getInstance(app).getPlayerLanguage());
        assertFalse(new File(app.getFilesDir(), "temp_save9.bin").exists());

        // Clears the cached StoryData singleton so the next getInstance reflects the load about to
        // run, not the previous one.
        Host.setStatic(StoryData.class, "sSharedStoryData", null);
        try (FileOutputStream out = app.openFileOutput("save.bin", Context.MODE_PRIVATE)) {
            out.write("broken".getBytes());
        }
        write("temp_save8.bin", player);
        run("load", "save.bin");
        // A broken save.bin yields a fresh English story with an empty sequence, and the temp file
        // remains.
        assertEquals("en", StoryData.getInstance(app).getPlayerLanguage());
        assertTrue(StoryData.getInstance(app).getSequence().isEmpty());
        assertTrue(new File(app.getFilesDir(), "temp_save8.bin").exists());
    }

    @Test
    public void playerDataParcelsAndLooksUpListItems() {
        PlayerData player = new PlayerData();
        player.setVariable("$darkness", "60");
        // A list stored under $items is read back by index with the "[i]" suffix.
        player.getVariables().put("$items", new ArrayList<>(Arrays.asList("lamp", "key")));
        player.addToSequence(new LifeLineNotification("Hello", 5.0));
        player.setSuperFast(true);
        player.setPlayerName("Ann");
        player.setInboxNotificationsEnabled(false);
        Parcel parcel = Parcel.obtain();
        player.writeToParcel(parcel, 0);
        // Rewinds the parcel to position 0 so reading starts where writing began.
        parcel.setDataPosition(0);
        PlayerData back = PlayerData.CREATOR.createFromParcel(parcel);
        assertEquals("60", back.getVariable("$darkness"));
        assertEquals("key", back.getVariable("$items[1]"));
        assertEquals("Hello", back.getSequenceLastItem().alertBody);
        assertTrue(back.isSuperFast());
        assertEquals("Ann", back.getPlayerName());
        assertFalse(back.isInboxNotificationsEnabled());
        // The simple sequence was never set, so it comes back empty.
        assertTrue(back.getSimpleSequence().isEmpty());
        // Indexing a variable that is not a list gives null.
        assertNull(back.getVariable("$darkness[0]"));
    }

    @Test
    public void speakerTagsPickTheColour() {
        // Returns the tag name of the tagged span, or Arika when the span is empty; with two
        // spans, the last one wins.
        assertEquals("lh", MGMushParser.returnCharacterName("<lh>hi</lh>"));
        assertEquals("Arika", MGMushParser.returnCharacterName("<lh></lh>"));
        assertEquals("max", MGMushParser.returnCharacterName("<grn>a</grn><max>b</max>"));
        // The grn tag picks this colour; untagged lines are black on the phone and white on the
        // watch.
        assertEquals(Color.parseColor("#17700f"), MGMushParser.getCharacterColorFromLine("<grn>moss</grn>"));
        assertEquals(Color.BLACK, MGMushParser.getCharacterColorFromLine("plain"));
        assertEquals(Color.WHITE, MGMushParser.getCharacterColorFromLineWatch("plain"));
    }
}
