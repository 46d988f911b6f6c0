package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Stand-in for Google Play services' wearable data layer, which needs a host program and a
 * paired watch that these machines lack (see Wearable). Every connected node counts as offering every capability.
 */
public class CapabilityApi {
    public static final int FILTER_REACHABLE = 1;

    public interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    public static class GetCapabilityResult {
        private final CapabilityInfo capability;

        GetCapabilityResult(CapabilityInfo capability) {
            this.capability = capability;
        }

        public CapabilityInfo getCapability() {
            return capability;
        }
    }

    private final List<CapabilityListener> listeners = new ArrayList<>();

    public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter) {
        return new PendingResult<>(new GetCapabilityResult(reachable()));
    }

    public void addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
        listeners.add(listener);
    }

    void nodesChanged() {
        for (CapabilityListener listener : new ArrayList<>(listeners)) {
            listener.onCapabilityChanged(reachable());
        }
    }

    private CapabilityInfo reachable() {
        return new CapabilityInfo(new LinkedHashSet<>(Wearable.NodeApi.connectedNodes));
    }
}
