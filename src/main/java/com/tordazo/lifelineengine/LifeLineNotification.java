/*
 * Holds one story message as a Parcelable and Serializable value: its alert and wear text, fire
 * time, category, the player's decision, waypoint, variable snapshot and a list of choice actions.
 * The public constructors fill only the text, category and fire time, and everything else comes
 * from setters or from a Parcel. Choices are pulled from StoryData by category through
 * updateChoices or getActions, and both act only while choices is still null. writeToParcel and
 * the Parcel constructor must write and read the same fields in the same order.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LifeLineNotification implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The defaults here (empty alertBody and markupText, type "text", null decision) hold only for
     * objects built by the public constructors, because the Parcel constructor overwrites every
     * one of them with whatever was written.
     */
    public String alertBody = "";
    String type = "text";
    public String wearBody;
    public long firetime;
    public String category;
    /**
     * Stays null until updateChoices finds exactly two choices for the category or setChoices is
     * called, and that null is what lets getActions and updateChoices query StoryData.
     */
    public ArrayList<Action> choices;
    public String decision = null;
    public String waypoint;
    public HashMap<String, Object> currentVariables;
    long time;
    int seed;
    public static final Parcelable.Creator<LifeLineNotification> CREATOR = new Parcelable.Creator<LifeLineNotification>() {
        @Override
        public LifeLineNotification createFromParcel(Parcel source) {
            return new LifeLineNotification(source);
        }

        @Override
        public LifeLineNotification[] newArray(int size) {
            return new LifeLineNotification[size];
        }
    };
    public String markupText = "";

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the category's whole choice list straight from StoryData, whatever its size, only
     * while no choices are stored. Once choices is set, or when category is null, it returns null,
     * so callers must check the result.
     */
    public List<Action> getActions(Context context) {
        if (category != null && choices == null) {
            return StoryData.getInstance(context).getChoices(category);
        } else {
            return null;
        }
    }

    public String getAlertBody() {
        return alertBody;
    }

    public String getCategory() {
        return category;
    }

    public ArrayList<Action> getChoices() {
        return choices;
    }

    public HashMap<String, Object> getCurrentVariables() {
        return currentVariables;
    }

    public String getDecision() {
        return decision;
    }

    public long getFiretime() {
        return firetime;
    }

    public String getMarkupText() {
        return markupText;
    }

    public double getSeed() {
        return seed;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getWaypoint() {
        return waypoint;
    }

    public String getWearBody() {
        return wearBody;
    }

    public void setAlertBody(String body) {
        this.alertBody = body;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setChoices(ArrayList<Action> choices) {
        this.choices = choices;
    }

    public void setCurrentVariables(HashMap<String, Object> currentVariables) {
        this.currentVariables = currentVariables;
    }

    public void setDecision(String decision) {
        this.decision = decision;
    }

    public void setFiretime(long firetime) {
        this.firetime = firetime;
    }

    public void setMarkupText(String markupText) {
        this.markupText = markupText;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWaypoint(String waypoint) {
        this.waypoint = waypoint;
    }

    public void setWearBody(String wearBody) {
        this.wearBody = wearBody;
    }

    /**
     * Each public constructor truncates the double time toward zero when storing firetime, so
     * 1500.9 becomes 1500 and -2.5 becomes -2.
     */
    public LifeLineNotification(double newTime, String category, String newBody, String newWearBody) {
        this.firetime = (long) newTime;
        this.category = category;
        this.alertBody = newBody;
        this.wearBody = newWearBody;
    }

    public LifeLineNotification(String body, double newTime) {
        this.alertBody = body;
        this.firetime = (long) newTime;
    }

    public LifeLineNotification(String alertBody, String category, double time) {
        this.alertBody = alertBody;
        this.category = category;
        this.firetime = (long) time;
    }

    protected LifeLineNotification(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
        // on only one side shifts every later read. A choices list written as null comes back null
        // from createTypedArrayList.
        this.currentVariables = (HashMap<String, Object>) in.readSerializable();
        this.category = in.readString();
        this.alertBody = in.readString();
        this.firetime = in.readLong();
        this.decision = in.readString();
        this.waypoint = in.readString();
        this.choices = in.createTypedArrayList(Action.CREATOR);
        this.wearBody = in.readString();
        this.type = in.readString();
        this.time = in.readLong();
        this.seed = in.readInt();
        this.markupText = in.readString();
    }

    /**
     * Copies the first two entries into a fresh ArrayList so the field gets its declared concrete
     * type. A list of one or three choices leaves choices null, so the next call asks StoryData
     * again.
     */
    public void updateChoices(Context context) {
        if (category != null && choices == null) {
            List<Action> tempChoices = StoryData.getInstance(context).getChoices(category);
            // Only a set of exactly two choices is kept.
            if (tempChoices.size() == 2) {
                ArrayList<Action> temp = new ArrayList<>();
                temp.add(tempChoices.get(0));
                temp.add(tempChoices.get(1));
                this.choices = temp;
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // currentVariables goes through Java serialization, so every value stored in the map must
        // itself be Serializable or the write fails.
        dest.writeSerializable(this.currentVariables);
        dest.writeString(this.category);
        dest.writeString(this.alertBody);
        dest.writeLong(this.firetime);
        dest.writeString(this.decision);
        dest.writeString(this.waypoint);
        dest.writeTypedList(this.choices);
        dest.writeString(this.wearBody);
        dest.writeString(this.type);
        dest.writeLong(this.time);
        dest.writeInt(this.seed);
        dest.writeString(this.markupText);
    }
}
