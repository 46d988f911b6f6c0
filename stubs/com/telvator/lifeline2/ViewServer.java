package com.telvator.lifeline2;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the view-hierarchy debug server used by developer tools: it keeps the windows
 * added and the focused one, and serves nothing.
 */
public class ViewServer {
    private static ViewServer sServer;

    final List<Activity> windows = new ArrayList<>();
    Activity focusedWindow;

    public static ViewServer get(Context context) {
        if (sServer == null) {
            sServer = new ViewServer();
        }
        return sServer;
    }

    public void addWindow(Activity activity) {
        windows.add(activity);
    }

    public void removeWindow(Activity activity) {
        windows.remove(activity);
        if (focusedWindow == activity) {
            focusedWindow = null;
        }
    }

    public void setFocusedWindow(Activity activity) {
        focusedWindow = activity;
    }
}
