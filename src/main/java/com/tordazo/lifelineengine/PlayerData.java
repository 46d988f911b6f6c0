/*
 * Holds a player's saved state: story variables, the list of delivered notifications, a transient
 * log of SimpleSequenceNode steps, the chosen language, a set of on/off settings and the player
 * name. Three constructors build defaults (fixed English, or the device language limited to five
 * codes) or copy another instance, and a fourth restores from a Parcel. The add and remove methods
 * and every setter except setPlayerName are synchronized on the instance, while getters are not.
 * getSequence, getSimpleSequence and getVariables hand out the live collections, so changes made
 * through them bypass that locking.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Object representing all the choices a player has made and all the messages that have been sent.
 */
public class PlayerData implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;
    private HashMap<String, Object> variables;
    private ArrayList<LifeLineNotification> sequence;
    /**
     * Marked transient, so Java serialization skips it and a deserialized object has it null. The
     * Parcel form does not carry it either, which is why the Parcel constructor starts it as an
     * empty list.
     */
    private transient ArrayList<SimpleSequenceNode> simpleSequence;
    private String language;

    private boolean musicEnabled;

    private boolean superFast;

    private boolean fastForward;
    private boolean fastForwardEnabled;

    private boolean soundEnabled;

    private boolean resetEnabled;

    private boolean inboxNotificationsEnabled;
    public static final Parcelable.Creator<PlayerData> CREATOR = new Parcelable.Creator<PlayerData>() {
        @Override
        public PlayerData createFromParcel(Parcel source) {
            return new PlayerData(source);
        }

        @Override
        public PlayerData[] newArray(int size) {
            return new PlayerData[size];
        }
    };

    private String playerName;
    /**
     * Static, so it is shared by all instances and is never written out with an object.
     */
    static transient String SAVEFILE = "save.bin";

    /**
     * superFast, fastForwardEnabled and playerName keep their Java defaults here, which are false,
     * false and null.
     */
    public PlayerData() {
        sequence = new ArrayList<>();
        simpleSequence = new ArrayList<>();
        variables = new HashMap<>();

        this.soundEnabled = true;
        this.fastForward = false;
        this.resetEnabled = false;
        this.musicEnabled = true;
        this.language = "en";
        this.inboxNotificationsEnabled = true;
    }

    public PlayerData(Context context) {
        sequence = new ArrayList<>();
        simpleSequence = new ArrayList<>();
        variables = new HashMap<>();

        //Set up the language and default settings.
        language = context.getResources().getConfiguration().locale.getLanguage();
        // Only en, fr, de, ru and ja are kept, compared without regard to case. Any other device
        // language, for example "es", falls back to "en".
        if (!language.equalsIgnoreCase("en")
                && !language.equalsIgnoreCase("fr")
                && !language.equalsIgnoreCase("de")
                && !language.equalsIgnoreCase("ru")
                && !language.equalsIgnoreCase("ja")) {
            language = "en";
        }

        soundEnabled = true;
        fastForward = false;
        resetEnabled = false;
        musicEnabled = true;
        inboxNotificationsEnabled = true;
    }

    /**
     * Runs this() first for defaults, then replaces the three collections with new containers
     * holding the same element objects. Adding or removing items in the copy leaves the source's
     * lists unchanged, but both instances share the notifications and variable values themselves.
     */
    public PlayerData(PlayerData source) {
        this();

        this.sequence = new ArrayList<>(source.getSequence());
        this.simpleSequence = new ArrayList<>(source.getSimpleSequence());
        this.variables = new HashMap<>(source.getVariables());

        this.soundEnabled = source.soundEnabled;
        this.fastForward = source.fastForward;
        this.fastForwardEnabled = source.fastForwardEnabled;
        this.resetEnabled = source.resetEnabled;
        this.musicEnabled = source.musicEnabled;
        this.language = source.getLanguage();
        this.inboxNotificationsEnabled = source.inboxNotificationsEnabled;
    }

    /**
     * Reads in the order writeToParcel writes: variables, sequence, language, seven flag bytes in
     * fixed order, then playerName. Any non-zero flag byte is read as true.
     */
    protected PlayerData(Parcel in) {
        this.simpleSequence = new ArrayList<>();

        this.variables = (HashMap<String, Object>) in.readSerializable();
        this.sequence = in.createTypedArrayList(LifeLineNotification.CREATOR);
        this.language = in.readString();
        this.fastForward = in.readByte() != 0;
        this.fastForwardEnabled = in.readByte() != 0;
        this.soundEnabled = in.readByte() != 0;
        this.superFast = in.readByte() != 0;
        this.resetEnabled = in.readByte() != 0;
        this.musicEnabled = in.readByte() != 0;
        this.inboxNotificationsEnabled = in.readByte() != 0;
        this.playerName = in.readString();
    }

    public synchronized void addToSequence(LifeLineNotification newMessage) {
        sequence.add(newMessage);
    }

    public synchronized void addToSimpleSequence(SimpleSequenceNode node) {
        simpleSequence.add(node);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLanguage() {
        return language;
    }

    public String getPlayerName() {
        return playerName;
    }

    public ArrayList<LifeLineNotification> getSequence() {
        return sequence;
    }

    /**
     * Expects a non-empty sequence. On an empty list the index is -1 and get throws
     * IndexOutOfBoundsException.
     */
    public LifeLineNotification getSequenceLastItem() {
        return getSequence().get(getSequence().size() - 1);
    }

    public ArrayList<SimpleSequenceNode> getSimpleSequence() {
        return simpleSequence;
    }

    public Object getVariable(String key) {
        // A key like "name[2]" reads an element of a list variable.
        if (key.contains("[") && key.contains("]")) {
            // For "items[2]", tempKey is "items" and locationText is "2". If variables holds an
            // ArrayList under "items", its element at index 2 is returned, and an index past the
            // end makes get throw.
            String tempKey = key.substring(0, key.indexOf("["));
            String locationText = key.substring(key.indexOf("[") + 1, key.indexOf("]"));
            if (TextUtils.isDigitsOnly(locationText)) {
                int location = Integer.parseInt(locationText);
                if (variables.get(tempKey) instanceof ArrayList) {
                    return ((ArrayList) variables.get(tempKey)).get(location);
                }
            }
        }
        // Plain keys, non-digit indexes such as "items[x]" and bracketed keys whose base is not an
        // ArrayList all end here. In those cases the whole key string is looked up as written.
        return variables.get(key);
    }

    public HashMap<String, Object> getVariables() {
        return variables;
    }

    public boolean isFastForward() {
        return fastForward;
    }

    public boolean isFastForwardEnabled() {
        return fastForwardEnabled;
    }

    public boolean isInboxNotificationsEnabled() {
        return inboxNotificationsEnabled;
    }

    public boolean isMusicEnabled() {
        return musicEnabled;
    }

    public boolean isResetEnabled() {
        return resetEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isSuperFast() {
        return superFast;
    }

    public synchronized void removeFromSequence(int index) {
        sequence.remove(index);
    }

    synchronized void setFastForward(boolean fastForward) {
        this.fastForward = fastForward;
    }

    synchronized void setFastForwardEnabled(boolean fastForwardEnabled) {
        this.fastForwardEnabled = fastForwardEnabled;
    }

    synchronized void setInboxNotificationsEnabled(boolean inboxNotificationsEnabled) {
        this.inboxNotificationsEnabled = inboxNotificationsEnabled;
    }

    synchronized void setLanguage(String language) {
        this.language = language;
    }

    synchronized void setMusicEnabled(boolean musicEnabled) {
        this.musicEnabled = musicEnabled;
    }

    void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    synchronized void setResetEnabled(boolean resetEnabled) {
        this.resetEnabled = resetEnabled;
    }

    public synchronized void setSequence(ArrayList<LifeLineNotification> sequence) {
        this.sequence = sequence;
    }

    synchronized void setSimpleSequence(ArrayList<SimpleSequenceNode> simpleSequence) {
        this.simpleSequence = simpleSequence;
    }

    synchronized void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public synchronized void setSuperFast(boolean superFast) {
        this.superFast = superFast;
    }

    /**
     * Stores the value as a String and replaces any earlier value under that name. Non-String
     * values reach the map through setVariables, through the live map from getVariables, or from a
     * restored Parcel.
     */
    public synchronized void setVariable(String variableName, String variableValue) {
        if (variables.containsKey(variableName)) {
            variables.remove(variableName);
        }
        variables.put(variableName, variableValue);
    }

    public synchronized void setVariables(HashMap<String, Object> variables) {
        this.variables = variables;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The map is written with Java serialization, so every stored value must be Serializable
        // for the parcel write to succeed.
        dest.writeSerializable(this.variables);
        dest.writeTypedList(this.sequence);
        dest.writeString(this.language);
        dest.writeByte(fastForward ? (byte) 1 : (byte) 0);
        dest.writeByte(fastForwardEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(soundEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(superFast ? (byte) 1 : (byte) 0);
        dest.writeByte(resetEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(musicEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(inboxNotificationsEnabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.playerName);
    }
}
