package com.tordazo.lifelineengine;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One answer of a two-choice line. title is the link text ("A^B" shows A on the button before
 * choosing and B after), shorter the label on notification reply buttons, identifier the waypoint
 * the answer triggers.
 */
public class Action implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String shorter;
    public String identifier;

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel source) {
            return new Action(source);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };

    public Action(String title, String text, String shorter, String identifier, boolean chosen) {
        this.title = title;
        this.shorter = shorter;
        this.identifier = identifier;
    }

    protected Action(Parcel in) {
        this.title = in.readString();
        this.shorter = in.readString();
        this.identifier = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.shorter);
        dest.writeString(this.identifier);
    }

    /** Posted on the bus when the story sequence has changed. */
    public static class StoryDataUpdated {
    }

    /** Posted on the bus when the story data has been loaded. */
    public static class DataLoaded {
    }
}
