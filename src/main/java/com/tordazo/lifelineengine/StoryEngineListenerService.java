/*
 * Receives sync traffic from the Wearable data layer and merges it into the shared StoryData
 * singleton. When a changed item at /simpleSequence arrives from another node, its DataMap
 * settings are copied into StoryData: player name, language, rewind, fast-forward and speed flags.
 * The sequence asset attached to the item is parsed and compared with the player's current
 * sequence by the time of each one's last node. The incoming sequence replaces the current one
 * only when it is newer or the current one has at most one node. A separate message path logs a
 * launch event.
 */
package com.tordazo.lifelineengine;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StoryEngineListenerService extends WearableListenerService {
    private static final String TAG = "StoryEngineListenerService";

    /**
     * Blocks until the Wearable API returns this device's node id, so it must run off the main
     * thread, as it does from onDataChanged here. The client must already be connected.
     */
    private String getLocalNodeId(GoogleApiClient googleApiClient){
        NodeApi.GetLocalNodeResult rawNodeIdResult =
                Wearable.NodeApi.getLocalNode(googleApiClient).await();
        return rawNodeIdResult.getNode().getId();
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
        // Copies the events because the buffer is only valid for the duration of this callback.
        final List<DataEvent> events = FreezableUtils
                .freezeIterable(dataEvents);
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
        // Connects with a blocking call and a 30 second limit; if the connection fails, none of
        // the events are handled.
        ConnectionResult connectionResult =
                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
        if (!connectionResult.isSuccess()) {
            return;
        }

        // Events are dropped entirely while StoryData has not finished loading, because the
        // settings and the sequence below are written into it.
        if (StoryData.getInstance(this).isDataLoaded()) {

            for (DataEvent event : events) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    // DataItem changed
                    DataItem item = event.getDataItem();
                    if (item.getUri().getPath().equals("/simpleSequence")) {

                        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());


                        String playerName = dataMapItem.getDataMap().getString("playerName");
                        boolean fastForward = dataMapItem.getDataMap().getBoolean("fastForward");

                        final boolean resetEnabled = dataMapItem.getDataMap().getBoolean("resetEnabled");
                        boolean fastForwardEnabled = dataMapItem.getDataMap().getBoolean("fastForwardEnabled");
                        boolean superFast = dataMapItem.getDataMap().getBoolean("superFast");
                        String language = dataMapItem.getDataMap().getString("language");
                        Asset asset = dataMapItem.getDataMap().getAsset("simpleSequence");

                        // Blocks until the asset's file descriptor is fetched over the connected
                        // client.
                        DataApi.GetFdForAssetResult result = Wearable.DataApi.getFdForAsset(
                                googleApiClient, asset).await();
                        InputStream assetStream = result.getInputStream();

                        ArrayList<SimpleSequenceNode> updateSequence = StoryData.getInstance(this).parseSimpleSequenceAsset(assetStream);
                        ArrayList<SimpleSequenceNode> currentSequence = new ArrayList<SimpleSequenceNode>();
                        // Copied so the comparison below works on a snapshot. The copy stays empty
                        // when no player data exists, which makes the update win.
                        if (StoryData.getInstance(this).playerData != null && StoryData.getInstance(this).isDataLoaded())
                            currentSequence = new ArrayList<SimpleSequenceNode>(StoryData.getInstance(this).playerData.getSimpleSequence());

                        String localNodeID = getLocalNodeId(googleApiClient);

                        // The host part of a data item URI is the id of the node that wrote the
                        // item.
                        String remoteNodeID = item.getUri().getHost();
                        // Items written by this node itself are ignored below
                        boolean isLocalNode = localNodeID.equalsIgnoreCase(remoteNodeID);

                        // Compare the timestamps of the last nodes to decide which sequence is newer
                        boolean currentMoreRecent = false;
                        // A current sequence of zero or one node always yields to the update.
                        // Otherwise the last nodes' times decide, and a tie keeps the current one:
                        // a current time of 500 against an update of 400 or 500 keeps the current
                        // sequence, while against 600 the update is applied.
                        if (currentSequence.size() <= 1) {
                            currentMoreRecent = false;

                            Log.d("JRS", "SIZE 0 CURRENT MORE RECENT FALSE");
                        } else {

                            if (currentSequence.get(currentSequence.size() - 1).time >= updateSequence.get(updateSequence.size() - 1).time) {
                                currentMoreRecent = true;
                            } else {
                                currentMoreRecent = false;
                            }

                            Log.d("JRS", "CurrentSimpleSequence 1: " + currentSequence.get(currentSequence.size() - 1).time + " UpdateSequence 2: " + updateSequence.get(updateSequence.size() - 1).time);
                            Log.d("JRS", "CURRENT MORE RECENT IS : " + currentMoreRecent);
                        }

                        // Settings are applied from any remote item even when its sequence is
                        // older; only the sequence replacement depends on recency.
                        if (!isLocalNode) {
                            // The language is reset only when it differs, ignoring case.
                            if (!StoryData.getInstance(this).getPlayerLanguage().equalsIgnoreCase(language))
                                StoryData.getInstance(this).setLanguage(language);

                            StoryData.getInstance(this).setRewindEnabled(resetEnabled);
                            StoryData.getInstance(this).setSuperFast(superFast);
                            StoryData.getInstance(this).setFastForwardEnabled(fastForwardEnabled);

                            StoryData.getInstance(this).setFastState(fastForward);

                            StoryData.getInstance(this).playerData.setPlayerName(playerName);

                            if (!currentMoreRecent) {
                                Log.d("JRS", "CURRENT NOT MORE RECENT");
                                StoryData.getInstance(this).updateSimpleSequence(updateSequence);
                            }
                        }
                    }
                }

            }
        }
        googleApiClient.disconnect();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent){
        // Only the watchLaunch path, matched ignoring case, is handled; other messages are
        // ignored.
        if (messageEvent.getPath().equalsIgnoreCase("watchLaunch")){
            StoryData.getInstance(this).logEvent("watchLaunch");
        }
    }
}
