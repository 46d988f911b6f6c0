package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). This phone is the local node; other nodes are connected by
 * connectNode, which tells the node and capability listeners.
 */
public class NodeApi {
    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    public static class GetLocalNodeResult {
        private final Node node;

        GetLocalNodeResult(Node node) {
            this.node = node;
        }

        public Node getNode() {
            return node;
        }
    }

    public static class GetConnectedNodesResult {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    final Node localNode = new Node("phone", true);
    final List<Node> connectedNodes = new ArrayList<>();
    private final List<NodeListener> listeners = new ArrayList<>();

    public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        return new PendingResult<>(new GetLocalNodeResult(localNode));
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult(new ArrayList<>(connectedNodes)));
    }

    public void addListener(GoogleApiClient client, NodeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, NodeListener listener) {
        listeners.remove(listener);
    }

    /** A watch comes in reach: the device's part, called by a test. */
    public Node connectNode(String id) {
        Node node = new Node(id, true);
        connectedNodes.add(node);
        for (NodeListener listener : new ArrayList<>(listeners)) {
            listener.onPeerConnected(node);
        }
        Wearable.CapabilityApi.nodesChanged();
        return node;
    }
}
