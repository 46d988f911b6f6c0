package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). A message sent to a node.
 */
public class MessageEvent {
    private final String path;

    public MessageEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
