package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). Each message sent is kept for the node it was sent to.
 */
public class MessageApi {
    private final HashMap<String, List<MessageEvent>> received = new HashMap<>();

    public synchronized void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        if (!received.containsKey(nodeId)) {
            received.put(nodeId, new ArrayList<MessageEvent>());
        }
        received.get(nodeId).add(new MessageEvent(path));
    }

    /** The messages a node has been sent, read by a test in the watch's place. */
    public synchronized List<MessageEvent> messagesFor(String nodeId) {
        return received.containsKey(nodeId) ? new ArrayList<>(received.get(nodeId)) : new ArrayList<MessageEvent>();
    }
}
