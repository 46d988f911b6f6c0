/*
 * Runs a branching text story: it parses a story script from the app assets into named waypoints,
 * expands a chosen waypoint into timed LifeLineNotification entries, keeps the player's progress
 * in a shared PlayerData, and mirrors that progress to a paired wearable. One instance is shared
 * through getInstance. Each story step goes through triggerWayPoint, which calls parseWayPoint,
 * appends the result to the player's sequence, hands it to the notification scheduler, pushes a
 * compact SimpleSequenceNode log to the Wearable Data API and saves. Saving serialises PlayerData
 * on a one-thread executor into a temp file and then passes that file to StorySaverService.
 * Messages from the wearable wait until postDataLoaded has run, which happens after the connected
 * client has read and merged any remote log, or after a failed connection.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the Google API client callbacks so that onConnected can merge the log stored on the
 * wearable and onConnectionFailed can still open the loaded gate.
 */
public class StoryData implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Process-wide instance; getInstance creates it once and rebinds its context on every later
	 * call.
	 */
	private static StoryData sSharedStoryData;
	
	// get instance
	public static StoryData getInstance(Context c) {
		// First call only. The context must be set before init, because load builds its Intent
		// from it; the saver service is started here and init then sends it the load request.
		if (sSharedStoryData == null) {
			Log.d("Lifeline", "Creating new StoryData instance");
			sSharedStoryData = new StoryData();
			sSharedStoryData.context = c;
			c.startService(new Intent(c, StorySaverService.class));
			sSharedStoryData.init();
		}
		// Every call replaces the context with the caller's, so later Handlers, asset reads and
		// service intents use the most recently passed one.
		sSharedStoryData.context = c;
		return sSharedStoryData;
	}

    /**
     * Static and single-threaded, so save tasks and runWithExecutor tasks run one at a time in
     * submission order; the constructor replaces it whenever an instance is built.
     */
    static Executor executor;
	// variables
	HashMap<String, List<String>> wayPoints;
	/**
	 * Prefix of the temp file name save() writes; a random int and .bin are appended for each
	 * save.
	 */
	String TEMP_SAVE = "temp_save";
	public static final String SAVEFILE = "save.bin";
	/**
	 * Gate for handleMessage; it is set only by postDataLoaded and never cleared in this class.
	 */
	private boolean mLoaded = false;
    public GoogleApiClient mGoogleApiClient;
    private String TAG = "StoryData";
    /**
     * Node chosen by updateWearNode, or by the peer listener in sendNotificationToWear.
     */
    private String mWearNodeID;
    /**
     * Filled asynchronously in onConnected; while it is still null, every remote data item is
     * treated as coming from this node and is not merged.
     */
    String mLocalNodeId = null;
    Context context;
    AudioEngineInterface audioEngineInterface;
    NotificationSchedulerInterface notificationScheduler;
    Logger answersLogger = null;

    /**
     * Callbacks run by postDataLoaded; it iterates over a copy, so a callback may remove itself
     * while running.
     */
    private ArrayList<DataLoadedCallbackListener> listeners = new ArrayList<DataLoadedCallbackListener>();
    public PlayerData playerData;
    /**
     * Capability name that findWearNode looks up and listens to.
     */
    private String LIFELINE_STORY = "lifeline_story";

    /**
     * Private, so instances only come from getInstance.
     */
    private StoryData() {
        // create a new executor for running tasks on the background.
        executor = Executors.newSingleThreadExecutor();

    }

    // get a connected node to sync with
    private String pickBestNodeId(Set<Node> nodes) {
        // Returns the first nearby node at once; otherwise the last node iterated; null for an
        // empty set. E.g. nodes A (far) then B (near) give B, while A and C both far give C.
        String bestNodeId = null;
        // Find a nearby node or pick one arbitrarily
        for (Node node : nodes) {
            if (node.isNearby()) {
                return node.getId();
            }
            bestNodeId = node.getId();
        }
        return bestNodeId;
    }

    private void updateWearNode(CapabilityInfo capabilityInfo) {
        // mWearNodeID becomes null when no reachable node has the capability.
        mWearNodeID = pickBestNodeId(capabilityInfo.getNodes());
        Log.d(TAG, "found wearNodeID: " + mWearNodeID);
    }

    /**
     * Creates the executor lazily if no instance has done so yet, so background work can be queued
     * even before getInstance.
     */
    public static void runWithExecutor(Runnable r) {
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();
        executor.execute(r);
    }

    // handle a "/<prefix>/<command>/<argument>" message from the wearable
    public void handleMessage(final String message) {
        // Messages look like /command/argument. Splitting on slash gives an empty first part, so
        // parts[1] is the command and parts[2] the argument, e.g. /resetToDay/2 gives {"",
        // "resetToDay", "2"}.
        Log.d(TAG, "onMessageReceived: " + message);
        // Until the data is loaded the same message is re-posted every 500 ms with no retry limit;
        // new Handler() binds to the calling thread's looper, so this must be called on a looper
        // thread.
        if (!mLoaded) {
            Log.d(TAG, "onMessageReceived (DELAYING): " + message);
            // retry once the story data has been loaded
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleMessage(message);
                }
            }, 500);
        } else {
            String[] parts = message.split("/");
            // Messages with fewer than three parts are ignored, and unknown commands do nothing.
            // Integer.parseInt throws NumberFormatException for a non-numeric reset argument.
            if (parts.length >= 3) {
                if (parts[1].equals("triggerWayPoint")) {
                    triggerWayPoint(parts[2]);
                } else if (parts[1].equals("resetToDay")) {
                    resetToDay(Integer.parseInt(parts[2]));
                } else if (parts[1].equals("resetToIndex")) {
                    resetToIndex(Integer.parseInt(parts[2]));
                } else if (parts[1].equals("setFast")) {
                    setFastState(Boolean.parseBoolean(parts[2]));
                } else if (parts[1].equals("setFastEnabled")) {
                    setFastForwardEnabled(Boolean.parseBoolean(parts[2]));
                } else if (parts[1].equals("setRewindEnabled")) {
                    setRewindEnabled(Boolean.parseBoolean(parts[2]));
                } else if (parts[1].equals("firstLaunch")
                        && (playerData.getSequence() == null || playerData.getSequence().size() == 0)) {
                    // firstLaunch starts the story only while there is no sequence yet, so a
                    // wearable's first launch never wipes existing progress.
                    resetToIndex(0);
                }
            }
        }
    }

    /**
     * The remote merge runs only before the data is loaded; a reconnect after that does nothing
     * here.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (mLoaded == false) {
            // The local node request and the data item request run in parallel, so the local id
            // may still be null when the items arrive.
            Wearable.NodeApi.getLocalNode(mGoogleApiClient).setResultCallback(
                    new ResultCallback<NodeApi.GetLocalNodeResult>() {
                        @Override
                        public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                            // store the local id.
                            mLocalNodeId = getLocalNodeResult.getNode().getId();

                        }
                    }
            );
            Wearable.DataApi.getDataItems(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<DataItemBuffer>() {
                        @Override
                        public void onResult(DataItemBuffer dataItems) {
                            // With no stored items there is nothing to merge, so loading finishes
                            // at once.
                            if (dataItems.getCount() == 0)
                                postDataLoaded();
                            for (int i = 0; i < dataItems.getCount(); i++) {
                                // Only the /simpleSequence item carries a story log. Each other
                                // item calls postDataLoaded on its own, so loaded listeners can
                                // run more than once.
                                if (dataItems.get(i).getUri().getPath().compareTo("/simpleSequence") == 0) {

                                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItems.get(i));

                                    try {
                                        final String playerName = dataMapItem.getDataMap().getString("playerName");
                                        final boolean fastForward = dataMapItem.getDataMap().getBoolean("fastForward");
                                        final boolean resetEnabled = dataMapItem.getDataMap().getBoolean("resetEnabled");
                                        final boolean fastForwardEnabled = dataMapItem.getDataMap().getBoolean("fastForwardEnabled");
                                        final boolean isSuperFast = dataMapItem.getDataMap().getBoolean("superFast");
                                        final String language = dataMapItem.getDataMap().getString("language");

                                        boolean isThisNodeTemp = false;

                                        // A data item's URI host is the id of the node that wrote
                                        // it; a match with the local id means this device wrote
                                        // it, and it is not merged back.
                                        if (mLocalNodeId == null) {
                                            isThisNodeTemp = true;
                                        } else {
                                            isThisNodeTemp = mLocalNodeId.equalsIgnoreCase(dataMapItem.getUri().getHost());
                                        }

                                        final boolean isThisNode = isThisNodeTemp;

                                        // The log travels as an asset, which has to be opened
                                        // through getFdForAsset in a second asynchronous step.
                                        Asset asset = dataMapItem.getDataMap().getAsset("simpleSequence");

                                        // simple sequence
                                        Wearable.DataApi.getFdForAsset(
                                                mGoogleApiClient, asset).setResultCallback(new ResultCallback<DataApi.GetFdForAssetResult>() {
                                            @Override
                                            public void onResult(DataApi.GetFdForAssetResult getFdForAssetResult) {
                                                // The stream is decoded with the same record format
                                                // getSimpleSequenceAsset writes.
                                                InputStream assetInputStream = getFdForAssetResult.getInputStream();
                                                ArrayList<SimpleSequenceNode> simpleSequence = parseSimpleSequenceAsset(assetInputStream);

                                                // merge local and remote
                                                ArrayList<SimpleSequenceNode> currentSequence = new ArrayList<SimpleSequenceNode>(playerData.getSimpleSequence());

                                                // use latest sequence as winner
                                                boolean isCurrentMoreRecent = true;
                                                // The later last-node time wins and a tie keeps the
                                                // local story. An empty local log always takes the
                                                // remote one, and an empty remote log keeps the local one.
                                                if (currentSequence.size() == 0)
                                                    isCurrentMoreRecent = false;
                                                else if (simpleSequence.size() > 0) {

                                                    // Compares the fire times of the two last nodes.
                                                    // E.g. local last time 1000 and remote last time
                                                    // 1500 give isCurrentMoreRecent false, so the remote
                                                    // log is replayed.
                                                    long currentStoryTime = currentSequence.get(currentSequence.size() - 1).time;
                                                    long intentStoryTime = simpleSequence.get(simpleSequence.size() - 1).time;

                                                    isCurrentMoreRecent = currentStoryTime >= intentStoryTime;
                                                }


                                                // Settings from another node are applied in every
                                                // case, but its story log only when it is newer.
                                                if (isThisNode == false) {
                                                    Log.d("JRS", "NOT FROM THIS NODE IN FIRST RUN");

                                                    // setLanguage rebuilds the whole story in the new
                                                    // language through changeLanguage before the log
                                                    // merge below.
                                                    if (getPlayerLanguage() != null && !getPlayerLanguage().equalsIgnoreCase(language)) {
                                                        setLanguage(language);
                                                    }
                                                    setRewindEnabled(resetEnabled);
                                                    setSuperFast(isSuperFast);
                                                    setFastForwardEnabled(fastForwardEnabled);
                                                    setFastState(fastForward);
                                                    playerData.setPlayerName(playerName);

                                                    if (isCurrentMoreRecent == false) {
                                                        Log.d("JRS", "CURRENT NOT MORE RECENT IN FIRST RUN");
                                                        updateSimpleSequence(simpleSequence);
                                                    }

                                                }

                                                // Loading is marked done only after the asset is
                                                // read and any merge has been applied.
                                                postDataLoaded();
                                            }
                                        });
                                    } catch (Exception e) {
                                    }

                                } else {
                                    postDataLoaded();
                                }
                            }
                            // the maps and assets above were read out, so the buffer can go
                            dataItems.release();
                        }
                    });
        }
    }

    /**
     * No action on suspension; mLoaded and the stored node ids keep their values.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection still marks the data loaded, so the story can run without a wearable
        // and queued messages stop waiting.
        postDataLoaded();
    }

	// init
	public void init() {
		// Only asks StorySaverService to load; playerData is set by initWithSaveFile, not here.
		load();
	}
	
	/**
	 * Almost every method dereferences playerData, so this has to run before any story call. It
	 * loads the strings and script for the saved language, rebuilds the simple log and connects to
	 * the wearable API, whose onConnected completes loading.
	 */
	public void initWithSaveFile(PlayerData player) {
		// get player and parsed story
		playerData = player;
		
		loadFromFile(playerData.getLanguage());

        Log.d("JRS", "EXTRACTING SIMPLE SEQUENCE CALLED INIT");
        // The simple log is derived from the saved full sequence, replacing whatever simple log
        // the save held, so the two agree before any sync.
        playerData.setSimpleSequence(extractSimpleSequence());

        // A save without a variable map gets an empty one, because evalSet, darken and
        // setTextInput write straight into it.
        if (playerData.getVariables() == null) {
            playerData.setVariables(new HashMap<String, Object>());
        }
		
		// connect to wearable API
        if (mGoogleApiClient == null) {
            // Built once per instance and reused; later calls only reconnect when the client is
            // not connected.
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            Log.v(TAG, "GoogleApiClient created");
        }

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            Log.v(TAG, "Connecting to GoogleApiClient..");
        }
		 	
	}
	
	public boolean isDataLoaded() {
		return mLoaded;
	}
	
	/**
	 * Static locale applied by updateConfig; it has to be set before updateConfig runs, because
	 * Locale.setDefault rejects null.
	 */
	public static Locale mLocale;
	
	/**
	 * Pushes mLocale into the default locale, the given configuration and then the app resources;
	 * API 17 and later use setLocale, older versions the public field.
	 */
	private void updateConfig(Configuration conf) {
		Locale.setDefault(mLocale);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			conf.setLocale(mLocale);
        } else {
			conf.locale = mLocale;
    	}
	    Resources res = context.getResources();
	    res.updateConfiguration(conf, res.getDisplayMetrics()); 
	}
	
	/**
	 * Also pushes the rebuilt log to the wearable.
	 */
	public void changeLanguage(String lang) {
		changeLanguage(lang, true);
	}

	/**
	 * Rebuilds the story in another language by clearing it, replaying Start with convertToFast,
	 * then replaying every past decision with its seed. Past decisions replay instantly. The first
	 * decision still in the future is scheduled from the previous choice's fire time, and the loop
	 * stops there. Does nothing until the save file has given the player data.
	 */
	public void changeLanguage(String lang, boolean updateWearCapability) {
		Log.d(TAG, "changeLanguage() called with: " + "language = [" + lang + "]");

		// Without player data the call does nothing, not even a save.
		if (playerData != null) {
			// The name phrase is read in the old language before the reload, so it can still be
			// found inside the old response lines.
			String name = lookUpWord("story_my_name_is");
			loadFromFile(lang);
			

			// oldSequence keeps the entries from before the reset below and drives the replay.
			List<LifeLineNotification> oldSequence = getSequence();

			if (oldSequence != null && oldSequence.size() > 0) {
                String playerName = (String) playerData.getVariable("$playername");

				LifeLineNotification lastHittedNotification = null;
				// -1 means no fire time yet; it becomes the base time for the first decision in
				// the future.
				long lastNotificationTime = -1;

                //---clear sequence and variables and begin change language mode
                playerData.setSequence(new ArrayList<LifeLineNotification>());
                // Variables restart empty because replaying from Start runs every set line again.
                playerData.setVariables(new HashMap<String, Object>());


                // reset current way point
                triggerWayPoint("Start", false, true);

                // re-trigger with the changed language
                long now = System.currentTimeMillis();
                // Turns true at the first entry whose fire time is after now and stays true.
                Boolean hitFuture = false;


                // The last entry is treated as a decision point too, so a decision made just
                // before it still gets replayed.
                LifeLineNotification lastLifeNotification = oldSequence.get(oldSequence.size()-1);

                for (int i=0; i<oldSequence.size(); i++) {
                    if (now < oldSequence.get(i).firetime )
                    hitFuture = true;

                    // At each CHOICE, and at the last entry, the previous decision point's choice
                    // is replayed. E.g. CHOICE A (decision x) at 1, text at 2, CHOICE B (decision
                    // y) at 3, last text at 4: at 3 x is replayed, at 4 y is replayed.
                    if (oldSequence.get(i).alertBody.equalsIgnoreCase("CHOICE") || oldSequence.get(i) == lastLifeNotification) {

                        if (lastHittedNotification != null && (lastHittedNotification.alertBody.equalsIgnoreCase("CHOICE") || lastHittedNotification.type.equalsIgnoreCase("response")) && lastHittedNotification.decision != null) {
                            // In the future the replay is scheduled from the previous decision
                            // point's fire time and runs live; past replays pass -1 and
                            // convertToFast true, which sets their fire times to 0.
                            if (hitFuture) {
                                triggerWayPoint(lastHittedNotification.decision, false, hitFuture == false, lastNotificationTime, lastHittedNotification.seed);
                            } else {
                                triggerWayPoint(lastHittedNotification.decision, false, hitFuture == false, -1, lastHittedNotification.seed);
                            }
                        }

                        lastHittedNotification = oldSequence.get(i);
                        lastNotificationTime  = oldSequence.get(i).firetime;
                        // The loop ends at the first decision point in the future, so entries
                        // after it are not rebuilt.
                        if (hitFuture)
                            break;
                    }

                    // A response holding the old name phrase marks the name input. The decision
                    // before it is replayed, then setTextInput rewrites the line in the new
                    // language without triggering the next waypoint; the default name Player means
                    // no line is rebuilt.
                    if (oldSequence.get(i).alertBody.contains(name) && !playerName.equalsIgnoreCase("Player") && oldSequence.get(i).type.equalsIgnoreCase("response")) {
                        triggerWayPoint(lastHittedNotification.decision, false, hitFuture == false, lastHittedNotification.firetime, lastHittedNotification.seed);

                        setTextInput(playerName, oldSequence.get(i).alertBody, true);
                        lastHittedNotification = oldSequence.get(i);
                    }

                }

			}

            // The simple log is rebuilt from the new sequence before it is sent and saved.
            playerData.setSimpleSequence(extractSimpleSequence());
            if (updateWearCapability) {
                sendChangeLanguage(lang);
            }
			save();
		}

	}
    public void resetSimpleSequence() {


    }
	/**
	 * Sends the text as the message path, with no payload, to every connected node. With none
	 * connected, a one-shot listener sends it to the first peer that connects and then removes
	 * itself.
	 */
	public void sendNotificationToWear(final String message) {

        // Before initWithSaveFile has built the client, the message is dropped with a log line.
        if (mGoogleApiClient == null) {
            Log.d(TAG, "Unable to send notification to wear");
            return;
        } else {
            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
                    .setResultCallback(
                            new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                                @Override
                                public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                                    boolean hasParent = getConnectedNodesResult.getNodes().size() > 0;

                                    if (hasParent == true) {
                                        // send notification
                                        for (Node wearNode : getConnectedNodesResult.getNodes()) {
                                            Wearable.MessageApi.sendMessage(
                                                    mGoogleApiClient, wearNode.getId(), message, null);

                                        }
                                    } else {
                                        // Every call made while no peer is connected adds another
                                        // listener, and each one sends its own message once.
                                        Wearable.NodeApi.addListener(mGoogleApiClient, new NodeApi.NodeListener() {
                                            @Override
                                            public void onPeerConnected(final Node node) {
                                                mWearNodeID = node.getId();
                                                Wearable.MessageApi.sendMessage(
                                                        mGoogleApiClient, mWearNodeID, message, null);

                                                // unregister listener
                                                Wearable.NodeApi.removeListener(mGoogleApiClient, this);

                                            }

                                            @Override
                                            public void onPeerDisconnected(Node node) {
                                            }
                                        });
                                    }

                                }
                            }
                    );

        }

    }

    public ArrayList<SimpleSequenceNode> parseSimpleSequenceAsset(InputStream is) {

        // Reads the format getSimpleSequenceAsset writes: one JSON node per writeUTF record, then
        // closes the stream. On an IOException, the nodes read so far are returned.
        Gson gson = new Gson();
        ArrayList<SimpleSequenceNode> list = new ArrayList<SimpleSequenceNode>();
        try (DataInputStream in = new DataInputStream(is)) {
            // Reads until available() reports no bytes left; each readUTF consumes a two-byte
            // length and then that many bytes of modified UTF-8.
            while (in.available() >0) {
                String str = in.readUTF();
                // Gson fills each node from the JSON field names that toJson wrote in
                // getSimpleSequenceAsset.
                list.add(gson.fromJson(str, SimpleSequenceNode.class));
            }

        } catch (IOException e) {
            Log.d(TAG, "Unable to convert input stream to byte array");
        }
        return list;
    }

    // pack the simple sequence into an asset for the wearable
    public Asset getSimpleSequenceAsset() {
        // we're gonna return a list as an asset.
        List<SimpleSequenceNode> simpleSequence = new ArrayList<SimpleSequenceNode>(playerData.getSimpleSequence());

        // Each node becomes one writeUTF record. A node whose JSON encodes to more than 65535
        // bytes makes writeUTF throw; that node is skipped with a log line and the rest are still
        // written.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream asset = new DataOutputStream(byteStream);

        Gson gson = new Gson();
        for (SimpleSequenceNode node : simpleSequence) {
            try {
                String nodeString = gson.toJson(node);
                asset.writeUTF(nodeString);
            } catch (IOException e) {
                Log.d(TAG, "Failed to write byte array");
            }

        }
        // DataOutputStream writes straight through to the byte stream, so every record is already
        // in toByteArray.
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    /**
     * The language is sent inside the /simpleSequence data item that sendUpdatedSimpleSequence
     * builds.
     */
    public void sendChangeLanguage(String lang) {
        // send sequence to wear
        sendUpdatedSimpleSequence();
    }


	// check and see if the game is hung, reset to last decision
	public void checkForHungState() {
		// store old sequence
		List<LifeLineNotification> oldSequence = getSequence();
	
		// An empty sequence is left as it is.
		if (oldSequence.size() > 0) {
		
			LifeLineNotification lastNotification = oldSequence.get(oldSequence.size()-1);
		
			// The story counts as stuck when its last entry is plain text: no choice category, not
			// a choice, not game over and not a name input. It is then rewound to the latest
			// choice.
			if (lastNotification != null && lastNotification.category == null && !lastNotification.type.equalsIgnoreCase("choice") && !lastNotification.alertBody.equalsIgnoreCase(GAMEOVER) && !lastNotification.markupText.contains("textinput")) {
				int rewindIndex = 0;
				// The loop stops above index 0, so without a later choice rewindIndex stays 0 and
				// the story restarts from Start.
				for (int i=oldSequence.size()-1; i>0; i--) {
					if (oldSequence.get(i).type.equalsIgnoreCase("choice")) {
						rewindIndex = i;
						break;
					}
				}
			
				resetToIndex(rewindIndex);
			}
		
		}
		
	}
	
	// reset to day
	public void resetToDay(int day) {
		// Days other than 1 to 3, and days whose dawn has not fired yet, are ignored.
		if (day == 1) {
			// Day 1 always restarts the story; days other than 1 to 3 are not handled here.
			resetToIndex(0);
		} else if (day == 2 && indexOfWayPoint("dawnofdaytwo") >= 0) {
			// indexOfWayPoint returns one past the dawn entry, so a truncation at that index keeps
			// the dawn passage's first entry.
			resetToIndex(indexOfWayPoint("dawnofdaytwo"));
		} else if (day == 3 && indexOfWayPoint("dawnofdaythree") >= 0) {
			resetToIndex(indexOfWayPoint("dawnofdaythree"));
		}
	}

	// reset to index in sequence

    public void resetToIndex(int index) {
        // cancel all scheduled alarms
        if (notificationScheduler != null) {
            // Alarms and posted notifications are cleared first, because every branch below
            // changes what is still to come.
            notificationScheduler.cancelAllAlarms();
            notificationScheduler.cancelAllNotifications();
        }

        List<LifeLineNotification> oldSequence = getSequence();

        // Index 0 wipes the sequence and variables and replays Start; triggerWayPoint then logs,
        // sends and saves.
        if (index == 0) {
            //---clear sequence and variables
            if (oldSequence != null) {
                playerData.setSequence(new ArrayList<LifeLineNotification>());
                if (playerData != null) {
                    playerData.setVariables(new HashMap<String, Object>());
                }
                Log.d("JRS", "EXTRACTING SIMPLE SEQUENCE CALLED HERE RESETTOINDEX 0");

                // Taken from the now empty sequence, the simple log is empty, so the Start trigger
                // adds the first node.
                playerData.setSimpleSequence(extractSimpleSequence());
            }

            // restart story
            triggerWayPoint("Start");

        } else if (index < oldSequence.size()-1) {

            // Indexes at or past the last entry leave the sequence as it is, so only the alarms
            // are cleared and the log resent. A categorised choice at the index becomes the new
            // last entry with its decision cleared, and the variables go back to the copy stored
            // on it, so the player can choose again.
            if (oldSequence.get(index).alertBody != null && oldSequence.get(index).type.equals("choice") && oldSequence.get(index).category != null && !oldSequence.get(index).category.isEmpty()) {
                // truncate to index
                //---clear decision since user has rewound
                oldSequence.get(index).decision = null;

                // subList(0, index+1) keeps entries 0 to index; e.g. index 4 keeps five entries.
                ArrayList<LifeLineNotification> newSequence = new ArrayList<LifeLineNotification>(oldSequence.subList(0, index+1));

                //---clear decision since user has rewound
                oldSequence.get(oldSequence.size()-1).decision = null;

                playerData.setSequence(newSequence);
                // currentVariables was copied when the choice was created, so this restores the
                // state at that choice.
                playerData.setVariables(new HashMap<String, Object>(oldSequence.get(index).currentVariables));
                Log.d("JRS", "EXTRACTING SIMPLE SEQUENCE CALLED HERE RESETTOINDEX IF");

                playerData.setSimpleSequence(extractSimpleSequence());

            } else {

                // truncate down to the index where we have a last good waypoint.
                if (oldSequence.get(index).alertBody != null && oldSequence.get(index).alertBody.equals("CHOICE")) {
                    // loop until we find a non nil category.
                    for (int i=index; i<oldSequence.size(); i++) {

                        // try to find the last waypoint which will be defined.
                        if (oldSequence.get(index).alertBody != null && oldSequence.get(index).alertBody.equals("CHOICE") && oldSequence.get(i).category != null && !oldSequence.get(i).category.isEmpty()) {
                            // The cut moves forward to the first entry at or after index that has
                            // a category, and the variables are taken from that entry.
                            index = i;
                            playerData.setVariables(new HashMap<String, Object>(oldSequence.get(i).currentVariables));
                            break;
                        }
                    }
                }

                // subList(0, index) drops the entry at index and everything after it; e.g. index 4
                // keeps entries 0 to 3.
                ArrayList<LifeLineNotification> newSequence = new ArrayList<LifeLineNotification>(oldSequence.subList(0, index));

                playerData.setSequence(newSequence);

                playerData.setSimpleSequence(extractSimpleSequence());
            }

        }

        // Every path ends by pushing the log to the wearable and posting the update on the main
        // thread.
        sendUpdatedSimpleSequence();
        postStoryWasUpdated();
		
	}
	
	// darken
	public void darken(int delta) {
		// $darkness is stored as a String and must hold an integer. The step shrinks linearly with
		// distance from 50: weight is 1 at 50 and 0 at 0 or 100. E.g. darkness 70 and delta 10
		// give interval 20, intensity 40, weight 0.6, step 6 and result 76.
		int darkness = Integer.parseInt((String) playerData.getVariables().get("$darkness"));
		
		int changeInterval = darkness-50;
		
		int intensity = Math.abs(changeInterval*2);
		
		double proportion = intensity/100.0;
		
		double weight = 1.0-proportion;
		
		double deltaD = delta*weight;
		
		// A step away from 50 is rounded down; otherwise it is rounded up, and a positive delta
		// gets one extra. At exactly 50 the product is 0, so delta 10 gives ceil(10)+1 = 11 and
		// darkness 61, while darkness 70 with delta -10 gives ceil(-6) = -6 and 64.
		if (changeInterval*delta > 0) {
			deltaD = Math.floor(deltaD);
		} else {
			deltaD = Math.ceil(deltaD) + ((delta > 0) ? 1:0);
		}
		
		darkness+=deltaD;
		
		// Written back as a String, the same form it is read in.
		playerData.getVariables().put("$darkness", String.valueOf(darkness));
		
		
	}
	
	// stop music
	public void removeAudioEngineListener() {
		// Later waypoints play no music until a listener is set again.
		audioEngineInterface = null;
	}
	
	// set audio interface
	public void setAudioEngineListener(AudioEngineInterface listener) {
        audioEngineInterface = listener;
    }

    // set notification scheduler listener
    public void setNotificationScheduler(NotificationSchedulerInterface listener) {
        notificationScheduler = listener;
    }

    /**
     * Clears the scheduler whichever listener is passed.
     */
    public void removeNotificationScheduler(NotificationSchedulerInterface listener) {
        notificationScheduler = null;
    }

    // get days played for analytics
    public int daysPlayed() {
        // Days are counted by which dawn passages have already fired; a dawn still scheduled in
        // the future does not count.
        if (indexOfWayPoint("dawnofdaythree") != -1) {
            return 3;
        }
        if (indexOfWayPoint("dawnofdaytwo") != -1) {
            return 2;
        }
        return 1;
    }

	/**
	 * Running delay in seconds after the last text line parsed; display lines read it back to
	 * continue their timeline.
	 */
	double mCurrentDelay;
	
	/**
	 * -1 tells the three-argument form to pick the default delay.
	 */
	public List<LifeLineNotification> parseWayPoint(String wayPoint) {
		return parseWayPoint(wayPoint, -1);
	}


	
	public List<LifeLineNotification> parseWayPoint(String wayPoint, double delay) {
		return parseWayPoint(wayPoint, delay, -1);
	}

    /**
     * Previous and current waypoint names, read by the previous and visited() tokens.
     */
    String mLastWaypoint;
    String mCurrentWaypoint;
	
	/**
	 * delay is the running offset in seconds from the base time, which is forceTime when given and
	 * the current clock otherwise. Conditions, sets, darken and style markers change state without
	 * output; display, links and either recurse; any other line becomes a notification at base +
	 * 1000*delay, after which the delay grows with the line length.
	 */
	public List<LifeLineNotification> parseWayPoint(String wayPoint, double delay, long forceTime) {
		
		// The default start offset is 1 s with fast forward enabled and 2.5 s otherwise; Start
		// always uses 1 s, and super fast sets 0.1 s over both.
		if (delay == -1) {
			delay = getFastForwardEnabled() ? 1 : 2.5;
		}
		
		if (wayPoint.equalsIgnoreCase("start")) {
			delay = 1;
		}

        if (playerData.isSuperFast()) {
            delay = 0.1;
        }
		
		// play audio
		if (audioEngineInterface != null) {
			audioEngineInterface.playMusicForWaypoint(wayPoint);
		}
		
		List<String> wayPointLines = getWayPoint(wayPoint);
		List<LifeLineNotification> sequence = new ArrayList<LifeLineNotification>();

		
		// Style flags last until their end marker or the end of this waypoint; nested waypoints
		// start with their own flags.
		boolean isOnStyleContinuedLineSilently = false;
        boolean isOnStyleContinuedLineSlow = false;
        boolean isOnStyleContinuedLineFast = false;
		
		// Condition state: null outside an if, TRUE while the current branch is taken, FALSE while
		// looking for a true branch, DONE after a taken branch. The Else field holds the outer
		// state, which gives one saved level of nesting.
		String isOnStyleContinuedLineCondition = null;
		String isOnStyleContinuedLineConditionElse = null;
		
		LifeLineNotification lastNotification = null;

        // Nested calls overwrite these too; the display branch puts them back afterwards.
        mLastWaypoint = mCurrentWaypoint;
        mCurrentWaypoint = wayPoint;

        // only need per trigger
        mCachedVisited = null;
		
		for (String currentLine : wayPointLines) {
			String line = currentLine;
			if (line.trim().isEmpty()) continue;
			if (mRegexComment.matcher(line).find()) continue;
			
			// An if inside an open if saves the outer state and starts a new one; the new branch
			// is taken only when its own condition holds, because the outer state is checked
			// separately before any line is emitted. E.g. <<if $a is 1>> with $a 1 gives TRUE.
			if (mRegexIf.matcher(line).find()) {
				Matcher m = mRegexIf.matcher(line);
				m.matches();
				boolean conditional = evalConditional(m.group(1));
				
				if (isOnStyleContinuedLineCondition != null) {
					isOnStyleContinuedLineConditionElse = isOnStyleContinuedLineCondition;
					isOnStyleContinuedLineCondition = null;
				}
				
				if (isOnStyleContinuedLineCondition == null && conditional) {
					isOnStyleContinuedLineCondition = TRUE;
				} else {
					isOnStyleContinuedLineCondition = FALSE;
				}
			} else if (mRegexElse.matcher(line).find()) {
				// FALSE becomes TRUE so the else branch runs; TRUE becomes DONE so it is skipped.
				if (isOnStyleContinuedLineCondition != null && isOnStyleContinuedLineCondition.equalsIgnoreCase(FALSE)) {
					isOnStyleContinuedLineCondition = TRUE;
				} else if (isOnStyleContinuedLineCondition != null && isOnStyleContinuedLineCondition.equalsIgnoreCase(TRUE)) {
					isOnStyleContinuedLineCondition = DONE;
				}
			} else if (mRegexElseIf.matcher(line).find()) {
				Matcher m = mRegexElseIf.matcher(line);
				m.matches();
				boolean elseConditional = evalConditional(m.group(1));
				// An elseif is taken only if no earlier branch was and its own condition holds;
				// after a taken branch the state moves to DONE.
				if (isOnStyleContinuedLineCondition != null && isOnStyleContinuedLineCondition.equalsIgnoreCase(FALSE) && elseConditional) {
					isOnStyleContinuedLineCondition = TRUE;
				} else if (isOnStyleContinuedLineCondition != null && isOnStyleContinuedLineCondition.equalsIgnoreCase(TRUE)) {
					isOnStyleContinuedLineCondition = DONE;
				}
				
			} else if (mRegexEndIf.matcher(line).find()) {
				// endif restores the saved outer state, or leaves the if entirely when none was
				// saved.
				if (isOnStyleContinuedLineConditionElse != null) {
					isOnStyleContinuedLineCondition = isOnStyleContinuedLineConditionElse;
					isOnStyleContinuedLineConditionElse = null;
				} else {
					isOnStyleContinuedLineCondition = null;
				}
			} else if ((isOnStyleContinuedLineCondition == null || isOnStyleContinuedLineCondition.equalsIgnoreCase(TRUE)) && (isOnStyleContinuedLineConditionElse == null || isOnStyleContinuedLineConditionElse.equalsIgnoreCase(TRUE))) {
			
			
				// Only lines in a taken branch reach here, and each match below ends with
				// continue, so a line has one effect.
				if (line.equalsIgnoreCase("<<silently>>")) {
					isOnStyleContinuedLineSilently = true;
					continue;
				} else if (line.equalsIgnoreCase("<<endsilently>>")) {
					isOnStyleContinuedLineSilently = false;
					continue;
				} else if (line.equalsIgnoreCase("<<slow>>")) {
					isOnStyleContinuedLineSlow = true;
					continue;
				} else if (line.equalsIgnoreCase("<<endslow>>")) {
					isOnStyleContinuedLineSlow = false;
					continue;
				} else if (line.equalsIgnoreCase("<<fast>>")) {
					isOnStyleContinuedLineFast = true;
					continue;
				} else if (line.equalsIgnoreCase("<<endfast>>")) {
					isOnStyleContinuedLineFast = false;
					continue;
				} else if (mRegexCategory.matcher(line).find()) {
					Matcher m = mRegexCategory.matcher(line);
					m.matches();
					String category = m.group(1);
				
					// A category line tags the most recent notification with the choice key; if
					// this waypoint has produced none yet, the last one from earlier parsing is
					// used. The localised respond prompt is appended to its text.
					if (lastNotification == null) {
						lastNotification = mCurrentLastNotification;
					}
				
					lastNotification.category = category;
					lastNotification.alertBody += lookUpWord("story_respond");	
				
					continue;
				} else if (mRegexSet.matcher(line).matches()) {
				
					Matcher m = mRegexSet.matcher(line);
					m.matches();
					String evaluate = m.group(1);
				
					// evalSet changes the playerData variables at parse time, well before the
					// notifications fire.
					evalSet(evaluate);
				
					continue;
				} else if (mRegexDarken.matcher(line).matches()) {
				
					Matcher m = mRegexDarken.matcher(line);
					m.matches();
					String evaluate = m.group(1);
				
					darken(Integer.parseInt(evaluate));
				
					continue;
				
				} else if (mRegexDisplay.matcher(line).matches()) {
				
					Matcher m = mRegexDisplay.matcher(line);
					m.matches();
					String evaluate = m.group(1);
					// The displayed waypoint continues the running delay, and its end delay is
					// picked up from mCurrentDelay so later lines fire after it. mCurrentDelay
					// only changes on text lines, so a display that yields no text leaves the
					// earlier value. Nested calls pass only the delay, so their times count from
					// the current clock.
					// The displayed passage's parse sets the current waypoint, previous and the
					// visited() cache; they are put back, so later lines test this passage.
					String currentWaypoint = mCurrentWaypoint, lastWaypoint = mLastWaypoint, cachedVisited = mCachedVisited;
					List<LifeLineNotification> pulledWayPoints = parseWayPoint(evaluate, delay);
					mCurrentWaypoint = currentWaypoint; mLastWaypoint = lastWaypoint; mCachedVisited = cachedVisited;
					if (pulledWayPoints.size() > 0) {
						sequence.addAll(pulledWayPoints);
						lastNotification = pulledWayPoints.get(pulledWayPoints.size()-1);
					}
					delay = mCurrentDelay;
					continue;
				} else if (!line.contains("textinput") && mRegexLink.matcher(line).find()) {
					String linkPullMatches[] = getArrayOfMatches(mRegexLink, line);
					if (mRegexEither.matcher(linkPullMatches[1]).find()) {
						String[] rewriteEitherAfter = getArrayOfMatches(mRegexEither, linkPullMatches[1]);
					
						String[] eitherArgs = rewriteEitherAfter[1].split(",");
						int totalEither = eitherArgs.length;
						// mGenerator is seeded for each trigger, so the same seed repeats the same
						// pick during replay.
						int chosen = mGenerator.nextInt(totalEither);
					
					
						// Unlike display, the delay is not read back from the branch, so later
						// lines of this waypoint keep the delay from before the link.
						sequence.addAll(parseWayPoint(stripQuotes(eitherArgs[chosen]), delay));
						continue;
					} else {
				
						// delay
						String linkParts[] = linkPullMatches[1].split("\\|");
					
						// A link of the form delay 30m|target, or delay 30m^text|target, first
						// emits a waiting notification and then parses the target once the wait
						// has passed.
						if (linkParts.length == 2) {
							// The array is the whole match and then groups 1 to 3: number, unit
							// letter and the optional ^ text. E.g. delay 2h^Resting gives {whole,
							// "2", "h", "^Resting"}; without ^ the last entry is null.
							String delayText[] = getArrayOfMatches(Pattern.compile("^delay (.+?)([m|s|h])(\\^.+?)?$"), linkParts[0]);
							// If the delay part does not match, the array is empty and only the
							// target is parsed, at the current delay.
							if (delayText.length > 0) {
								double numSeconds = Double.parseDouble(delayText[1]);
								// Units: h multiplies by 3600, m by 60, s is kept; e.g. 2h gives
								// 7200 s.
								if (delayText.length > 2 && delayText[2].equalsIgnoreCase("h")) {
                                    numSeconds *= 3600.0;
                                }
								
								if (delayText.length > 2 && delayText[2].equalsIgnoreCase("m")) {
                                    numSeconds *= 60.0;
                                }

                                // Super fast replaces the computed wait with 0.1 s.
                                if (playerData.isSuperFast()) {
                                    numSeconds = 0.1;
                                }

								
								String alertBody = null;
								
								// check for second match for combining
								if (delayText.length > 3 && delayText[3] != null) {
									// The ^ text becomes the alert body in brackets: ^Resting
									// gives [Resting].
									alertBody = "[" + delayText[3].substring(1) + "]";
								} 
								
								if (alertBody == null) {
									alertBody = lookUpWord("story_taylor_is_busy");
								}

                                // The waiting notification fires at the current delay, before the
                                // wait is added.
                                if (forceTime != -1) {
                                    lastNotification = new LifeLineNotification(alertBody, forceTime + 1000*delay);
                                    mCurrentLastNotification = lastNotification;
                                    sequence.add(lastNotification);
                                } else {
                                    lastNotification = new LifeLineNotification(alertBody, System.currentTimeMillis() + 1000*delay);
                                    mCurrentLastNotification = lastNotification;
                                    sequence.add(lastNotification);
                                }

                                //give some time between the immediate message and the delayed one.
                                if (!playerData.isFastForward()) {
                                    // Normal play waits the full link time; fast forward shortens
                                    // it to 3 s, or 0.1 s in super fast.
                                    delay += numSeconds;
                                } else if (playerData.isSuperFast()) {
                                    delay += 0.1;
                                } else {
                                    delay += 3;
                                }

							}
						
							// The target waypoint starts once the wait has passed.
							sequence.addAll(parseWayPoint(linkParts[1], delay));
							continue;
						} else {
							// A plain link without a delay part jumps straight to the named
							// waypoint at the current delay.
							sequence.addAll(parseWayPoint(linkPullMatches[1], delay));
							continue;
						}
				
					}
				} else {
					// Lines inside silently still run the sets, darken, conditions and links
					// above, but plain text is not emitted.
					if (!isOnStyleContinuedLineSilently) {
						String lineText = "";
						if (line.length() > 0) {
							// handle variables $
							
							// check to see if there's anything in the string worth replacing
							// check for variable matches in the line
							if (getNumberOfRegexMatches(mRegexVariable, line) > 0) {
								String[] inlineVariables = getArrayOfMatches(mRegexVariable, line);
								int inlineVariableIncrementer = 0;
								while (inlineVariableIncrementer+1 < inlineVariables.length) {
									String inlineVariable = inlineVariables[inlineVariableIncrementer+1];
									if (playerData.getVariables() != null) {
										line = line.replace(inlineVariables[inlineVariableIncrementer], (String) playerData.getVariables().get(inlineVariable));
									}
									inlineVariableIncrementer += 2;
								}
							}
							
							// print either (...) is replaced by one option chosen with mGenerator,
							// with its quotes removed and trimmed; e.g. "red", "blue" with a draw
							// of 1 gives blue. The pattern needs a space before the closing >>.
							if (mRegexPrintEither.matcher(line).find()) {
								String[] rewriteEitherAfter = getArrayOfMatches(mRegexPrintEither, line);
								String[] eitherArgs = rewriteEitherAfter[1].split(",");
								int totalEither = eitherArgs.length;
								int chosen = mGenerator.nextInt(totalEither);
								String toPrint = eitherArgs[chosen].replaceAll("\"", "").trim();
								line = line.replace(rewriteEitherAfter[0], toPrint);
							}
							
							if (forceTime != -1) {
                                lastNotification = new LifeLineNotification(line, forceTime + 1000*delay);
                            } else {
                                lastNotification = new LifeLineNotification(line, System.currentTimeMillis() + 1000*delay);
                            }
                            mCurrentLastNotification = lastNotification;

                            // add to the running delay
                            double localDelay = 1;

                            if (playerData.isSuperFast()) {
                                localDelay = 0.1;
                            }

                            double sizeDelay = 1;

							// Without fast forward the gap grows with length by 1 + 4*len/120 s,
							// tripled for Japanese. E.g. a 60-character line gives sizeDelay 3 and
							// localDelay 4; slow makes that 12 and fast 4/3.
							if (!playerData.isFastForward()) {
								sizeDelay = (1 + (4*(line.length()/(double)120)*(playerData.getLanguage().equalsIgnoreCase("ja") ? 3 : 1)));
                                localDelay += sizeDelay;
                            }

							if (isOnStyleContinuedLineSlow) {
                                localDelay *= 3;
                            }
							
							if (isOnStyleContinuedLineFast) {
                                localDelay /= 3;
                            }

                            // The gap applies to the next line, not to the one just built.
                            delay += localDelay;

							lineText = "";
							sequence.add(lastNotification);
						} else {
							lineText +=line;
							lineText +=line;
						}
						
						if (lineText != null && lineText.length() > 0) {
							lastNotification = new LifeLineNotification(lineText, delay);
							mCurrentLastNotification = lastNotification;
							sequence.add(lastNotification);
						}
						
						// Stored after each text line so a caller that reached this waypoint
						// through display can continue from here.
						mCurrentDelay = delay;
						
						
					}
				}
			}
			
		}

        // tag the first notification with the waypoint it came from
        if (sequence.size() > 0)
            sequence.get(0).waypoint = wayPoint;
		
		return sequence;
		
	}
	
	// lookup word
	public String lookUpWord(String key) {
		// Reads from the map loadFromFile filled; a literal backslash-n in the strings file
		// becomes a real newline.
		String val = (String) localizedStrings.get(key);
		val = val.replace("\\n", "\n");
		return val;
	}
	
	// instance methods
	// get matches
	public String[] getArrayOfMatches(Pattern p, String arg) {
		// Each find adds the whole match and then groups 1 to 4 in order. Asking for a group the
		// pattern lacks throws and ends that match's entries, so a one-group pattern adds pairs; a
		// group that did not take part adds null.
		List<String> matches = new ArrayList<String>();
		Matcher m = p.matcher(arg);
		while (m.find()) {
			matches.add(m.group());
			matches.add(m.group(1));
			try {
				matches.add(m.group(2));
				matches.add(m.group(3));
				matches.add(m.group(4));
			} catch(Exception e) {
			
			}

		}
		
		String[] values = new String[matches.size()];
		values = matches.toArray(values);
		return values;
		
	}
	
	// strip quotes
	public String stripQuotes(String inner) {
		// Removes every double and single quote, including ones inside the text; e.g. 'it's'
		// becomes its.
		inner = inner.replace("\"", "");
		inner = inner.replace("'", "");
		return inner;
	}
	
	// toggle music
	public void setMusicState(boolean state) {
		// Saves only on a real change, so repeated calls with the same value write nothing; the
		// toggles below follow the same rule.
		if (playerData.isMusicEnabled() != state) {
            playerData.setMusicEnabled(state);
            save();
		}
	}
	
	// toggle sound
	public void setSoundState(boolean state) {
		if (playerData.isSoundEnabled() != state) {
            playerData.setSoundEnabled(state);
            save();
		}
	}
	
	// toggle fast forwward
	public void setFastForwardEnabled(boolean state) {
		if (state != playerData.isFastForwardEnabled()) {
            playerData.setFastForwardEnabled(state);
            save();
		}
	}

    // toggle super fast
    public void setSuperFast(boolean superFast) {
        if (superFast != playerData.isSuperFast()) {
            playerData.setSuperFast(superFast);
            save();
        }
    }
	
	// toggle inbox notification style
	public void setInboxStyleNotifications(boolean state) {
		if (state != playerData.isInboxNotificationsEnabled()) {
            playerData.setInboxNotificationsEnabled(state);
            save();
		}
	}
	
	// toggle fast state
	public void setFastState(boolean state) {
		if (state != playerData.isFastForward()) {
            playerData.setFastForward(state);
            save();
		}
	}

    // change player languiage
    public void setLanguage(String language) {
        // Saves the new language, then changeLanguage reloads the script, replays the story and
        // saves again.
        if (!getPlayerLanguage().equals(language)) {
            playerData.setLanguage(language);
            save();
            changeLanguage(language);
        }
    }
	
	// toggle allow rewid
	public void setRewindEnabled(boolean state) {
		if (playerData.isResetEnabled() != state) {
            playerData.setResetEnabled(state);
            save();
		}
	}
	
	public void postStoryWasUpdated() {
		// Posted to the main looper so bus subscribers run on the main thread, whichever thread
		// made the change.
		new Handler(context.getMainLooper()).post(new Runnable() {
			
			  @Override
			  public void run() {
                  BusProvider.getInstance().post(new Action.StoryDataUpdated());

			  }
			});
	}


    // triggerWayPoint -- map an array of options and return a set of notifications
    public ArrayList<LifeLineNotification> triggerWayPoint(String wayPoint) {
        // A tap from the UI: not forced, scheduled live, with a fresh random seed.
        return triggerWayPoint(wayPoint, false);
    }
	
	public ArrayList<LifeLineNotification> triggerWayPoint(String wayPoint, boolean force) {
		return triggerWayPoint(wayPoint, force, false);
	}
	
	public ArrayList<LifeLineNotification> triggerWayPoint(String wayPoint, boolean force, boolean convertToFast) {
        // The seed is drawn here and stored in the simple log, so another node replaying the step
        // gets the same random picks.
        return triggerWayPoint(wayPoint, force, convertToFast, -1, new Random().nextInt());
	}
	
	/**
	 * baseTimeStamp -1 means now; otherwise parsing counts from that time. convertToFast replays
	 * the step instantly, with no alarms touched, no log sent and no save.
	 */
	public ArrayList<LifeLineNotification> triggerWayPoint(String wayPoint, boolean force, boolean convertToFast, long baseTimeStamp, int seed) {

		// Live triggers replace every pending alarm and notification with the new schedule;
		// replays leave them in place.
		if (notificationScheduler != null && convertToFast == false) {
            // cancel all alarms as we can generate any new notification
            notificationScheduler.cancelAllNotifications();
            notificationScheduler.cancelAllAlarms();
        }
		
		ArrayList<LifeLineNotification> pullList = new ArrayList<LifeLineNotification>();
		
		if (getSequence().size() > 0) {
			
			// With entries present, the trigger is accepted only if forced, if the last entry is a
			// response, or if the waypoint is one of the last choice's two options. Otherwise null
			// is returned and nothing changes.
			LifeLineNotification lastNotification = playerData.getSequence().get(playerData.getSequence().size()-1);
			// make sure that the thing we tapped was the same as the last notification.
			
			if (force == false && 
					!lastNotification.type.equalsIgnoreCase("response") && 
					 (!lastNotification.getType().equalsIgnoreCase("choice") || (!lastNotification.choices.get(0).identifier.equalsIgnoreCase(wayPoint) && !lastNotification.choices.get(1).identifier.equalsIgnoreCase(wayPoint)))) {
				return null;
			}
			
			// The decision recorded on the last entry is what extractSimpleSequence and
			// changeLanguage read back later.
			lastNotification.decision = wayPoint;
		}

        // Logged with i equal to the sequence length before the new entries, e.g. 12 when 12
        // entries exist; updateSimpleSequence rewinds to i-1 when it has to undo this step.
        if (baseTimeStamp == -1) {
            playerData.addToSimpleSequence(new SimpleSequenceNode(wayPoint, seed, System.currentTimeMillis(), getSequence().size()));
        } else {
            playerData.addToSimpleSequence(new SimpleSequenceNode(wayPoint, seed, baseTimeStamp, getSequence().size()));
        }
        // Replays skip sending the log.
        if (convertToFast == false) {
            sendUpdatedSimpleSequence();
        }

		// Reseeding makes every either, print either and random pick in this waypoint, nested ones
		// included, depend only on the seed.
		mGenerator = new Random(seed);

        List<LifeLineNotification> set;

        // With a base time, parsing starts at offset 0 from it instead of the default delay from
        // now.
        if (baseTimeStamp != -1) {
            set = parseWayPoint(wayPoint, 0, baseTimeStamp);
        } else {
            set = parseWayPoint(wayPoint);
        }

        if (set.size() > 0) {
            // The last entry at this point is the choice just decided, since the new entries are
            // not added yet; it keeps the seed for replay.
            if (playerData.getSequence().size() > 0 && playerData.getSequenceLastItem().type.equalsIgnoreCase("choice")) {
                playerData.getSequenceLastItem().seed = seed;
            }
        }

		
		if (set != null && set.size() > 0) {
			LifeLineNotification lastNotification = set.get(set.size()-1);
			for (LifeLineNotification notification : set) {
				// create a notification for the user chosen
				pullList.add(notification);
				// Replayed entries get fire time 0, which is in the past, so they count as already
				// shown.
				if (convertToFast) {
					notification.firetime = 0;
				}
				// Entries that start a waypoint carry its name and get a copy of the variables;
				// the copy is taken after the whole trigger was parsed, so it already includes its
				// set lines.
				if (notification.waypoint != null) {
                    // log current variable state for replay
					notification.currentVariables = new HashMap<String, Object>(playerData.getVariables());
				}
				// A notification with a category is followed by a CHOICE entry with the same
				// category. Its fire time is the text's plus 1 s in fast forward, or 1 +
				// floor(4*len/120) s otherwise; e.g. a 90-character line at time T gives T + 4000
				// ms.
				if (notification.category != null) {
					String category = notification.category;
					
					playerData.addToSequence(notification);
					long newFireTime = (playerData.isFastForward() ? 1 : 1 + (long)(4*(notification.alertBody.length()/(double)120)))*1000 + notification.firetime;
					
					
					// add the choice
					LifeLineNotification choice;
					
					if (convertToFast) {
						choice =  new LifeLineNotification("CHOICE", 0.0);
					} else {
						choice =  new LifeLineNotification("CHOICE", newFireTime);
					}
					
					choice.category = category;
					choice.waypoint = notification.waypoint; // could be nil, but not likely.
					choice.type = "choice";
					choice.updateChoices(context);

                    // The choice keeps its own variable copy, which resetToIndex restores when the
                    // player rewinds to it.
                    choice.currentVariables = new HashMap<String, Object>(playerData.getVariables());
					
					playerData.addToSequence(choice);
					pullList.add(choice);
					
				} else {
					if (convertToFast) {
						notification.firetime = 0;
					}
		
					playerData.addToSequence(notification);
				}
			}

			postStoryWasUpdated();
			
			// When the waypoint ends on a choice or on game over, three reminders are built
			// relative to the last notification's fire time.
			if (lastNotification != null && lastNotification.category != null || lastNotification.alertBody.equalsIgnoreCase(GAMEOVER)) {
				
				// add a reminder for this decision as well
				long[] reminders = {3600L, 86400L, 86400L*2};
				
				String reminderText = "";
				if (lastNotification.alertBody.equalsIgnoreCase(GAMEOVER)) {
					reminderText = lookUpWord("story_restart_the_story");
				} else {
					reminderText = lookUpWord("story_taylor_is_waiting_for_you");
				}
				
				for (long reminderTime : reminders) {
					LifeLineNotification reminder = null;
					
					if (convertToFast) {
						reminder = new LifeLineNotification(reminderText, 0.0);
					} else {
						// Reminder times are in seconds, so 3600 becomes 3,600,000 ms after the
						// last notification; the others are one and two days.
						reminder = new LifeLineNotification(reminderText, lastNotification.firetime + 1000*reminderTime);
					}

					reminder.wearBody = reminderText;
					// Reminders go only to the scheduler; they are never added to the player's
					// sequence.
					if (convertToFast == false)
						pullList.add(reminder);
				}
			}

            // The scheduler receives the new entries, any CHOICE and the reminders in one list.
            if (convertToFast == false && pullList != null && notificationScheduler != null) {
                notificationScheduler.scheduleNotifications(pullList);
            }
		}

        // Replays skip the save.
        if (convertToFast == false) {
            save();
        }
		// null only for a rejected tap; an empty list when the waypoint produced nothing.
		return pullList;
		
	}


    /**
     * Derives the compact log from the full sequence: a Start node, then one node for each decided
     * choice, stamped with the fire time and index of the entry after it.
     */
    public ArrayList<SimpleSequenceNode> extractSimpleSequence() {
        Log.d("JRS", "StoryData - extractSimpleSequence() called with: ");


        ArrayList<SimpleSequenceNode> simpleSequence = new ArrayList<SimpleSequenceNode>();

        List<LifeLineNotification> sequenceOriginal = new ArrayList<LifeLineNotification>(getSequence());

        String playerName = (String) playerData.getVariable("$playername");

        if (sequenceOriginal.size() > 0) {
            // Start is logged with seed 0 and the first entry's fire time.
            simpleSequence.add(new SimpleSequenceNode("Start", 0, sequenceOriginal.get(0).firetime, 0));
        }


        // Walks the pairs (i-1, i): the decision is read from the earlier entry and the time and
        // index from the later one. E.g. a choice at 5 with decision x gives node (x, seed, fire
        // time of 6, 6).
        for (int i=1; i<sequenceOriginal.size(); i++) {
            LifeLineNotification choiceNotif = sequenceOriginal.get(i-1);
            LifeLineNotification followingNotif = sequenceOriginal.get(i);

            if (choiceNotif.type.equalsIgnoreCase("choice") && choiceNotif.decision != null) {
                Log.d("JRS", "ADD SIMPLE SEQUENCE FROM THIS NODE!!:  " + i + " " + choiceNotif.decision);

                // store time in the choice, but trigger decision in the next node.
                SimpleSequenceNode newNode = new SimpleSequenceNode(choiceNotif.decision, choiceNotif.seed, followingNotif.firetime, i);
                simpleSequence.add(newNode);
            } else if (playerName != null && !playerName.equalsIgnoreCase("player") && choiceNotif.type.equalsIgnoreCase("response")) {
                Log.d("JRS", "ADD SIMPLE SEQUENCE FROM THIS NODE GET PLAYER NAME!!:  " + i + " " + choiceNotif.alertBody);

                SimpleSequenceNode newNode = new SimpleSequenceNode(followingNotif.firetime, playerName, choiceNotif.alertBody);
                simpleSequence.add(newNode);
                newNode = new SimpleSequenceNode(choiceNotif.decision, choiceNotif.seed, followingNotif.firetime, i);
                simpleSequence.add(newNode);
            }

        }

        for (SimpleSequenceNode node : simpleSequence) {
            if (node.wayPoint != null) {
                Log.d("JRS", "Node from results " + node.wayPoint);
            } else {
                Log.d("JRS", "Node from results waypoint is null. Could be name?" );
            }
        }
        return simpleSequence;
    }

    // bring the local story in line with a simple sequence received from another node
    public void updateSimpleSequence(ArrayList<SimpleSequenceNode> remoteSequence) {
        Log.d("JRS", "UPDATE SIMPLE SEQUENCE");

        List<SimpleSequenceNode> currentSequence = new ArrayList<SimpleSequenceNode>(playerData.getSimpleSequence());

        // find the first index where the two sequences differ
        int deltaIndex = remoteSequence.size();
        // deltaIndex defaults to the remote length, meaning the local log already contains the
        // whole remote log.
        for (int i=0; i<remoteSequence.size(); i++) {
            // Nodes with a null waypoint, such as name nodes, never count as a difference. E.g.
            // local Start, a, b and remote Start, a, c differ at 2.
            if (i >= currentSequence.size() || (currentSequence.get(i).wayPoint != null && remoteSequence.get(i).wayPoint != null && !currentSequence.get(i).wayPoint.equals(remoteSequence.get(i).wayPoint))) {
                Log.d("JRS", "DELTA INDEX IS" + i);
                deltaIndex = i;
                break;
            }
        }

        // If the local log goes past the difference, it is rewound to just before that local
        // node's step: i was the sequence length when the node was logged, so i-1 is the choice it
        // answered, and node 0 restarts the story.
        if (deltaIndex < currentSequence.size()) {
            Log.d("JRS", "REWIND!");
            SimpleSequenceNode node = currentSequence.get(deltaIndex);
            Log.d("JRS", "RESET TO INDEX" + node.i);
            if (node.i == 0) {
                resetToIndex(node.i);
            } else {
                resetToIndex(node.i - 1);
            }
        }

        // The remaining remote nodes are replayed in order with their recorded times and seeds;
        // only the last is scheduled live.
        if (deltaIndex < remoteSequence.size()) {
            Log.d("JRS", "PLAY!");
            for (; deltaIndex < remoteSequence.size(); deltaIndex++) {
                SimpleSequenceNode node = remoteSequence.get(deltaIndex);
                if (node.wayPoint != null) {
                    Log.d("JRS", "TRIGGER WAYPOINT! " + node.wayPoint);
                    // only the last node is scheduled normally, the rest are replayed instantly
                    boolean convertToFast = deltaIndex != remoteSequence.size() - 1;
                    triggerWayPoint(node.wayPoint, false, convertToFast, node.time, node.seed);
                }
                // Name nodes restore the name without triggering a waypoint, since the following
                // node does that.
                if (node.textInput != null) {
                    Log.d("JRS", "SET TEXT INPUT! " + node.textInput);
                    setTextInput(node.textInput, node.line, true);
                }
            }
        }

        postStoryWasUpdated();
    }

    /**
     * Looks up the reachable nodes with the capability once, then keeps mWearNodeID current
     * through a listener.
     */
    public void findWearNode() {
        // Set up listeners for capability changes (install/uninstall of remote app).
        Wearable.CapabilityApi.getCapability(
                mGoogleApiClient, LIFELINE_STORY, CapabilityApi.FILTER_REACHABLE)
                .setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                        updateWearNode(getCapabilityResult.getCapability());
                    }
                });

        CapabilityApi.CapabilityListener capabilityListener =
                new CapabilityApi.CapabilityListener() {
                    @Override
                    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
                        updateWearNode(capabilityInfo);
                    }
                };

        Wearable.CapabilityApi.addCapabilityListener(
                mGoogleApiClient, capabilityListener, LIFELINE_STORY);

    }

    public void sendUpdatedSimpleSequence() {
        sendUpdatedSimpleSequence(false);
    }

	/**
	 * Writes the whole log and the settings to the /simpleSequence data item. The changing
	 * timestamp makes each put differ from the previous one, so the Data API reports it as a
	 * change even when the log is the same.
	 */
	public void sendUpdatedSimpleSequence(boolean force) {
		Asset simpleSequence = getSimpleSequenceAsset();

		PutDataMapRequest dataMap = PutDataMapRequest.create("/simpleSequence");
		DataMap map = dataMap.getDataMap();
        map.putBoolean("force", force);
        map.putString("playerName", playerData.getPlayerName());
        map.putBoolean("fastForward", playerData.isFastForward());
        map.putBoolean("fastForwardEnabled", playerData.isFastForwardEnabled());
        map.putBoolean("resetEnabled", playerData.isResetEnabled());
        map.putBoolean("superFast", playerData.isSuperFast());
		map.putString("language", getPlayerLanguage());
	    map.putAsset("simpleSequence", simpleSequence);
	    map.putLong("timestamp", System.currentTimeMillis());
	    PutDataRequest request = dataMap.asPutDataRequest();

        // Before the client exists the request is built and then dropped.
        if (mGoogleApiClient != null)
            Wearable.DataApi.putDataItem(mGoogleApiClient, request);
    }

    // get rewind id
    public Pair<String, Integer>[] rewindOptions() {
        // Option 1 always rewinds to the start. Options 2 to 5 follow the four passages in order,
        // appear only once their passage has fired, and keep their number even when earlier ones
        // are absent; e.g. with only key fired, the list holds option_1 to 0 and option_4 to key's
        // index.
        ArrayList<Pair<String, Integer>> list = new ArrayList<Pair<String, Integer>>();
        list.add(new Pair<String, Integer>("dialog_rewind_option_1", 0));
        int count = 1;

        String[] ids = {"lantern", "ribbon", "key", "finalfight"};
        for (String id : ids) {
            count++;
            int index = indexOfWayPoint(id);
            if (index != -1) {
                list.add(new Pair<String, Integer>("dialog_rewind_option_" + count, index));
            }
        }

        // A generic array cannot be created directly, so a raw Pair array is filled.
        Pair<String, Integer>[] ret = new Pair[list.size()]; // allocate output array
        return list.toArray(ret);
    }

	// reset to waypoint
	public void resetToWayPoint(Pair<String, Integer> option) {
		// -1, the not-found value of indexOfWayPoint, is ignored.
		if (option.second != -1) {
			resetToIndex(option.second);
		}
	}
	
	// evaluate a single token
	private Object evalToken(String val) {
		// Empty tokens are returned unchanged.
		if (val.isEmpty()) {
            return val;
        }
				
		// evaluate a token and return the result.
		Pattern argPullRandom = Pattern.compile("^random\\((.+?),(.+?)\\)$");
		
		// $name or $name.method: the variable is looked up by its first part and each further part
		// goes through modifyToken; an unset variable gives null, which callers skip. E.g.
		// $name.tolowercase() with $name Sam gives sam.
		if (val.startsWith("$")) {
			String[] varList = val.split("\\.");
			
			Object evaluatedValue = null;
			if (varList.length == 1) {
				evaluatedValue = playerData.getVariable(val);
			} else {
				evaluatedValue = playerData.getVariable(varList[0]);
			}
			
			if (evaluatedValue == null) {
				return null;
			}
			
			for (int i=1; i<varList.length; i++) {
				evaluatedValue = modifyToken(evaluatedValue, varList[i]);
			}
			return evaluatedValue;
		}
		
		// visited() counts entries tagged with the current waypoint, plus one, so two earlier
		// visits give 3; the result is cached until the next parseWayPoint call clears it.
		if (val.equalsIgnoreCase("visited()")) {
            if (mCachedVisited != null) {
                return mCachedVisited;
            }
			int visitCount = 1;
			ArrayList<LifeLineNotification> sequence = new ArrayList<LifeLineNotification>(playerData.getSequence());

			for (LifeLineNotification item : sequence) {
				if (item.waypoint != null && item.waypoint.equalsIgnoreCase(mCurrentWaypoint)) {
					visitCount++;
                }
			}
			mCachedVisited =  "" + visitCount;
            return mCachedVisited;
		
		} else if (val.equalsIgnoreCase("previous")) {
			return mLastWaypoint;
		}
		
		// random(a,b) returns an integer from a to b inclusive drawn from mGenerator, e.g.
		// random(1,3) gives 1, 2 or 3; nextInt throws when max is less than min.
		if (argPullRandom.matcher(val).find()) {
			String[] vals = regex(argPullRandom, val);
			int min = Integer.parseInt(vals[1].trim());
			int max = Integer.parseInt(vals[2].trim());
			val = "" + (mGenerator.nextInt(max-min+1) + min);
		} else if (val.equalsIgnoreCase(TRUE)) {
			return TRUE;
		} else if (val.equalsIgnoreCase(FALSE)) {
			return FALSE;
		}
		
		return val;
		
	}

    String mCachedVisited;
	
	public String modifyToken(Object val, String method) {
		// Only tolowercase() changes the value; any other method gives its plain string form.
		if (method.equalsIgnoreCase("tolowercase()")) {
			return val.toString().toLowerCase();
		}
		return val.toString();
	}
	
	public boolean getFastState() {
		return playerData.isFastForward();
	}

    // get fast forward
    public boolean getFastForwardEnabled() {
        return playerData.isFastForwardEnabled();
    }

    // get super fast
    public boolean isSuperFast() {
        return playerData.isSuperFast();
    }

    // get inbox style notifications
    public boolean getInboxStyleNotifications() {
        return playerData.isInboxNotificationsEnabled();
    }
	
	// linear array
	private Object evalTokens(List<Object> tokens) {
		// evaluate the tokens from left to right, applying + - * / as they come
		
		if (tokens.size()==1 && tokens.get(0) instanceof String && ((String)tokens.get(0)).equalsIgnoreCase("[]")) {
            // return an empty array
			return new ArrayList<String>();
		}
		
		// Folds left to right with no precedence, so 2 + 3 * 4 gives 20, not 14. A leading not
		// inverts the first value, and Integer.parseInt throws for non-numeric operands.
		String tempValue = null;
		
		boolean isNotOperator = false;
		String operator = null;
		for (Object token : tokens) {
			// Non-string tokens such as lists are skipped, so a list never reaches the result.
			if (token instanceof String) { // if not a string, skip it. can't do any magic with it.
				String tokenS = (String) token;
				
				if (tempValue == null) {
					if (tokenS.equalsIgnoreCase("not")) {
						isNotOperator = true;
					} else {
						tempValue = stripQuotes(tokenS);
						if (isNotOperator) {
							// not turns false, 0 and empty into true, and anything else into
							// false.
							if (tempValue.equalsIgnoreCase(FALSE) || tempValue.equalsIgnoreCase("0") || tempValue.isEmpty()) {
								tempValue = TRUE;
							} else {
								tempValue = FALSE;
							}
						}
						isNotOperator = false;
					}
				} else {
					
					if (tokenS.equalsIgnoreCase("+") || tokenS.equalsIgnoreCase("-") || tokenS.equalsIgnoreCase("*") || tokenS.equalsIgnoreCase("/")) {
						// Two operators in a row give null, and evalSet then leaves the variable
						// unchanged.
						if (operator != null) {
							// there is already an operator pending for this case, since 2 cant be pending back to back we've got a problem and wont compute
							return null;
						}
						operator = tokenS; // we'll want to apply this to the next thing we can pull.
						continue;
					}
				
					// A value that follows another value with no operator between them is ignored:
					// 1 2 gives 1.
					if (operator != null) {
						if (operator.equalsIgnoreCase("+")) {
							tempValue = ""+(Integer.parseInt(tempValue) + Integer.parseInt(tokenS));
						}
						if (operator.equalsIgnoreCase("-")) {
							tempValue = ""+(Integer.parseInt(tempValue) - Integer.parseInt(tokenS));
						}
						if (operator.equalsIgnoreCase("*")) {
							tempValue = ""+(Integer.parseInt(tempValue) * Integer.parseInt(tokenS));
						}
						if (operator.equalsIgnoreCase("/")) {
							tempValue = ""+(Integer.parseInt(tempValue) / Integer.parseInt(tokenS));
						}
						operator = null;
					}
					
					
				}
			}
		}
		return tempValue;
		
	}

	// evaluate if statement
	@SuppressWarnings("unchecked")
	public boolean evalConditional(String rawArgs) {
		// make the first half of this array be the lefthand side
		// make the 2nd half the righthand side.
		String[] tokens = rawArgs.split("\\s+");
		
		// store the evaluated lefthand statement
		String operator = null;
		// Logical word that joined the previous clause to the ones before it; null for the first
		// clause.
		String currentLogicalToken = null;
		
		// store the conditional status of the line.
		boolean isLineConditionTrue = true;
		
		// create a right and left statement in linear form.
		ArrayList<Object> left = new ArrayList<Object>();
		ArrayList<Object> right = new ArrayList<Object>();
		
		
		// Tokens before the first comparison word form the left side and those after it the right
		// side; and and or close a clause.
		List<String> conditionals = Arrays.asList("=", "==", "eq", "is", "gt", ">", "gte", ">=", "lt", "<", "lte", "<=");
		List<String> logicals = Arrays.asList("&&", "and", "||", "or");
		
		for (String token: tokens) {
			// Tokens are evaluated first, so $variables are compared by value; a token that
			// evaluates to null or a list is dropped.
			Object newToken = evalToken(token);
			if (newToken instanceof String) {
				String newStringToken = (String) newToken;
				if (newStringToken != null && !logicals.contains(newStringToken) && operator == null) {
					if (conditionals.contains(newStringToken)) {
						operator = newStringToken;
					} else {
						left.add(newStringToken);
					}
				} else if (logicals.contains(newStringToken)) {
					// Clauses combine strictly left to right with no precedence: a or b and c
					// means (a or b) and c.
					boolean localConditional = evalConditionalLeft(left, right, operator);
					
					// push the operand left (if it was set) up to isLineConditionTrue
					if (currentLogicalToken != null && (currentLogicalToken.equalsIgnoreCase("&&") || currentLogicalToken.equalsIgnoreCase("and"))) {
						if (isLineConditionTrue && localConditional) {
							isLineConditionTrue = true;
						} else {
							isLineConditionTrue = false;
						}
					} else if (currentLogicalToken != null && (currentLogicalToken.equalsIgnoreCase("||") || currentLogicalToken.equalsIgnoreCase("or"))) {
						if (isLineConditionTrue || localConditional )
						{
							isLineConditionTrue = true;
						} else {
							isLineConditionTrue = false;
						}
					} else {
						
						// by default, take what ever left side that there is.
						isLineConditionTrue = localConditional;
					}
					
					currentLogicalToken = newStringToken;
					operator = null;
					left.clear();
					right.clear();
					
				} else {
					right.add(newStringToken);
				}
				
			}
		}
		
		// The last clause is combined the same way after the loop. E.g. $day is 2 and $ok is true,
		// with day 2 and ok false, gives true and then false.
		boolean localConditional = evalConditionalLeft(left, right, operator);
		
		// push the operand left (if it was set) up to isLineConditionTrue
		if (currentLogicalToken != null && (currentLogicalToken.equalsIgnoreCase("&&") || currentLogicalToken.equalsIgnoreCase("and"))) {
			if (isLineConditionTrue && localConditional) {
				isLineConditionTrue = true;
			} else {
				isLineConditionTrue = false;
			}
		} else if (currentLogicalToken != null && (currentLogicalToken.equalsIgnoreCase("||") || currentLogicalToken.equalsIgnoreCase("or"))) {
			if (isLineConditionTrue || localConditional )
			{
				isLineConditionTrue = true;
			} else {
				isLineConditionTrue = false;
			}
		} else {
			
			// by default, take what ever left side that there is.
			isLineConditionTrue = localConditional;
		}
		return isLineConditionTrue;
		
	}
	
	// make a linear change
	public void evalSet(String rawArgs) {
		// the first token will be the name of the variable: $name
		// the second token will be a "="
		// the 3rd token forward will be the value of $name
		int tokenI = -1;
		// Syntax $name = expr: token 0 is the name, token 1 is skipped whatever it is, and the
		// rest form the expression. E.g. $n = $n + 1 with $n 4 stores 5.
		String key = null;
		ArrayList<Object> operandList = new ArrayList<Object>();
		
		String[] tokens = rawArgs.split("\\s+");
		// generate an array of tokens
		
		for (String val : tokens) {
			tokenI++;
			if (tokenI == 0) {
				key = val;
				continue;
			}
			
			if (tokenI == 1) {
				continue;
			}
			
			// evaluate the token
			Object evaluatedToken = evalToken(val);
			// Unset variables are dropped from the expression rather than failing.
			if (evaluatedToken == null) {
				continue;
			}
			
			operandList.add(evaluatedToken);
		}
		
		
		if (key != null && !key.isEmpty()) {
			
			HashMap<String, Object> dict = playerData.getVariables();
			
			String[] keyVals = key.split("\\.");
			Pattern argPullUnshift = Pattern.compile("^unshift\\(\\\"?(.+?)\\\"?\\)$");
			
			// $list.unshift(x) puts x, raw and without quotes, at the front of the list, creating
			// an empty list first if the variable is missing or not a list. E.g.
			// $bag.unshift("key") on [rope] gives [key, rope].
			if (keyVals.length == 2) {
				// we're unshifting
				String[] vals = regex(argPullUnshift, keyVals[1]);
				if (dict.get(keyVals[0]) == null || !(playerData.getVariables().get(keyVals[0]) instanceof List<?>)) {
					// create an empty array for this.
					dict.put(keyVals[0], new ArrayList<Object>());
				}

                ((List<Object>) dict.get(keyVals[0])).add(0, vals[1]);

			} else {
				// set or unset as per fate
				Object val = evalTokens(operandList);
				// A null result from an empty or invalid expression keeps the old value; [] stores
				// an empty list.
				if (val != null) {
					dict.put(key, val);
				}
			}
			
			// The map was changed in place; setVariables stores it back.
			playerData.setVariables(dict);
		}
		
	}
	
	// eval complex statement
	private boolean evalConditionalLeft(List<Object> left, List<Object> right, String operator) {
		// Compares only when both sides and an operator exist, so a clause without an operator is
		// false. Equality ignores case, and the ordering operators parse both sides as integers.
		boolean state = false;
			
		if (left.size() > 0 && right.size() > 0 && operator != null) {
			Object leftHandToken = evalTokens(left);
			Object rightHandToken = evalTokens(right);
			
			if (leftHandToken instanceof String && rightHandToken instanceof String) {
				String leftO = (String) leftHandToken;
				String rightO = (String) rightHandToken;
				
				if (operator.equalsIgnoreCase("=") || operator.equalsIgnoreCase("==") || operator.equalsIgnoreCase("eq") || operator.equalsIgnoreCase("is")) {
					if (leftO.equalsIgnoreCase(rightO)) {
                        state = true;
                    }
				} else if (operator.equalsIgnoreCase("gt") || operator.equalsIgnoreCase(">")) {
					if (Integer.parseInt(leftO) > Integer.parseInt(rightO)) {
						state = true;
					}
				} else if (operator.equalsIgnoreCase("gte") || operator.equalsIgnoreCase(">=")) {
					if (Integer.parseInt(leftO) >= Integer.parseInt(rightO)) {
						state = true;
					}
				} else if (operator.equalsIgnoreCase("lt") || operator.equalsIgnoreCase("<")) {
					if (Integer.parseInt(leftO) < Integer.parseInt(rightO)) {
						state = true;
					}
				} else if (operator.equalsIgnoreCase("lte") || operator.equalsIgnoreCase("<=")) {
					if (Integer.parseInt(leftO) <= Integer.parseInt(rightO)) {
						state = true;
					}
				}

			} else if (left.size() > 0 && operator != null) {
				// Reached when a side evaluates to a list or null; a false-like left side then
				// makes the clause true.
				Object leftHandTokenB = evalTokens(left);
				
				if (leftHandTokenB instanceof String) {
					String leftO = (String) leftHandTokenB;
					if (leftO.equalsIgnoreCase(FALSE) || leftO.equalsIgnoreCase("f") || leftO.equalsIgnoreCase("0") || leftO.isEmpty()) {
						// if left is false, than what ever is in right should make this
						// condition true
						return true; // contexually we found out the left was false.
					} else {
						state = false; // this is the default.
					}
				}
				
			} else {
				state = false; // this is the default.
			}
		}
		
		return state;
	}
	
	// last notification produced by the parser
	LifeLineNotification mCurrentLastNotification;
	/**
	 * Choice keys in the order parse found them.
	 */
	List<String> mCategories;
	
	/**
	 * Maps each generated choice key to its two Action options.
	 */
	HashMap<String, List<Action>> mCategoriesDict;
	
	public List<String> getCategories() {
		return mCategories;
	}
	
	public List<Action> getChoices(String category) {
		return mCategoriesDict.get(category);
	}
	
	// regular expressions for crunching up a lifeline story

    Pattern mRegexChoice = Pattern.compile("(?:<<choice |)\\[\\[([^\\]]+)\\]\\](?:>>|)[\\s]+\\|[\\s]+(?:<<choice |)\\[\\[([^\\]]+)\\]\\](?:>>|)");

    /**
     * Each macro pattern captures the text up to the first >>, because the group is lazy.
     */
    Pattern mRegexCategory = Pattern.compile("<<category (.+?)>>");
    Pattern mRegexSet = Pattern.compile("<<set (.+?)>>");
    Pattern mRegexDarken = Pattern.compile("<<darken (.+?)>>");
    Pattern mRegexIf = Pattern.compile("<<if (.+?)>>");
    Pattern mRegexElseIf = Pattern.compile("<<(?:elseif|else if) (.+?)>>");
    Pattern mRegexElse = Pattern.compile("<<else>>");
    Pattern mRegexEndIf = Pattern.compile("<<endif>>");
    /**
     * The link target is everything between [[ and the first ]].
     */
    Pattern mRegexLink = Pattern.compile("\\[\\[([^\\]]+)\\]\\]");
    /**
     * Optional quotes around the displayed name are left out of the capture.
     */
    Pattern mRegexDisplay = Pattern.compile("<<display \\\"?'?(.+?)\\\"?'?>>");
    /**
     * Only lines whose first non-space characters are // count as comments.
     */
    Pattern mRegexComment = Pattern.compile("^(\\s*)\\/\\/(.+?)$");


	/**
	 * <<$name>> captures $name for substitution in text lines.
	 */
	Pattern mRegexVariable = Pattern.compile("<<(\\$.+?)>>");


	Pattern mTokenRegex = Pattern.compile("(<<[^\\$][^>]+?>>)");
	/**
	 * Macros other than variables, textinput and print; it is the same expression parse uses to
	 * split lines.
	 */
	Pattern  mTokenTextInput = Pattern.compile("(<<(?!textinput)(?!print)[^\\$][^>]+?>>)");
	
	/**
	 * Matches a link body that is entirely either(...).
	 */
	Pattern mRegexEither = Pattern.compile("^either\\((.+?)\\)$");
	/**
	 * Needs the exact spacing <<print either (...) >>.
	 */
	Pattern mRegexPrintEither = Pattern.compile("<<print either \\((.+?)\\) >>");

    /**
     * Reseeded by each triggerWayPoint; the either, print either and random picks all draw from
     * it.
     */
    Random mGenerator;
	
	// macros
    public final static String TRUE = "true";
    /**
     * Conditions and variables hold these strings rather than booleans.
     */
    public final static String FALSE = "false";

	public final static String DONE = "done";
	
	/**
	 * Compared without case against alert bodies to detect the end of the story.
	 */
	public final static String GAMEOVER = "gameover";
	
	// get matches
	public String[] regex(Pattern p, String arg) {
		LinkedList<String> strs = new LinkedList<String>();
		Matcher m = p.matcher(arg);
		while (m.find()) {
			
			strs.add(m.group());
			strs.add(m.group(1));
			
			try {
				strs.add(m.group(2));
				strs.add(m.group(3));
				strs.add(m.group(4));
			} catch(Exception e) { 
				// don't care, it could result in an exception.
			}
		}
		
		String[] stringlist = new String[strs.size()];
		stringlist = strs.toArray(stringlist);
		
		return stringlist;
		
	}
	
	// get number of regex matches
	public int getNumberOfRegexMatches(Pattern p, String arg) {
		// Counts non-overlapping finds of the pattern.
		int numberOfMatches = 0;
		Matcher m = p.matcher(arg);
		
		while (m.find()) {
			numberOfMatches++;
		}
		
		return numberOfMatches;
		
	}
	
	public void setDataCallbackListener(DataLoadedCallbackListener l) {
		// Duplicates are kept, and each copy runs.
		listeners.add(l);
	}
	
	public void removeCallbackListener(DataLoadedCallbackListener l) {
		listeners.remove(l);
	}

    public void load() {
        // Asks StorySaverService to load SAVEFILE; the action and the load Uri mark the request.
        Intent i = new Intent(context, StorySaverService.class);
        i.setAction("load");
        i.setData(Uri.parse("load"));
        i.putExtra("assetPath", SAVEFILE);
        context.startService(i);
    }
	
	public void loadFromFile(String lang) {
		// Both files are picked by language code, e.g. en reads strings_en.xml and
		// StoryData_en.txt; if the script cannot be read, the waypoints from the previous parse
		// stay.
		localizedStrings = Utils.readLanguageFileFromAssets("strings_" + lang + ".xml", context);
		
		List<String> lines = Utils.readFileFromAssets("StoryData_" + lang + ".txt", context);
		if (lines != null) {
			parse(lines);
		}
	}

    public void postDataLoaded() {
        // The gate is set before notifying, so messages retried by handleMessage get through from
        // then on. The bus event goes to the main thread, while the listeners run on the calling
        // thread.
        mLoaded = true;
        new Handler(context.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                BusProvider.getInstance().post(new Action.DataLoaded());

            }
        });
        List<DataLoadedCallbackListener> callbackList = (List<DataLoadedCallbackListener>) listeners.clone();
        if (callbackList != null && callbackList.size() > 0) {
            for (DataLoadedCallbackListener l : callbackList) {
                l.execute();
            }
        }
    }

	/**
	 * Filled by loadFromFile; lookUpWord casts its values to String.
	 */
	public HashMap localizedStrings;

	
	// break file into parts
	public void parse(List<String> storyFile) {
		
		// this parses a story file for pieces that we can work with
		wayPoints = new HashMap<String, List<String>>();
		// Each call rebuilds both maps, so a language reload replaces every waypoint and choice.
		mCategoriesDict = new HashMap<String, List<Action>>();
		
		List<String> categories = new ArrayList<String>();
		
		// Numbers the choice keys lifeline0, lifeline1 and so on in file order, so the same script
		// yields the same keys.
		Integer uniqueIncrementer = 0;
		
		String workingWayPoint = null;
		
		for(int i=0; i<storyFile.size(); i++) {
			String line = storyFile.get(i);
			if (line.isEmpty()) continue;
			
			// Strips a byte order mark from the start of a line.
			if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
				line = line.substring(1);
			}
			
			// create new waypoint
            if (line.length() > 3 && line.substring(0, 3).equalsIgnoreCase(":: ")) {
				// A ':: Name tags' line starts a waypoint named by its first word; a repeated name
				// replaces the earlier passage's lines.
				workingWayPoint = line.substring(3).trim();
				String[] w = workingWayPoint.split(" ");
				workingWayPoint = w[0];
				wayPoints.put(workingWayPoint, new ArrayList<String>());
				continue;
			} else if (mRegexComment.matcher(line).find()) {
				continue;
			}
			
			/* then it must be some text */
			
			// find and store out the set answer option
			Matcher m = mRegexChoice.matcher(line);
			// A line with two links joined by | is a choice. Each link splits on | and ^, e.g.
			// [[go^Go now|Let's go]] gives go before the ^, Go now after it and Let's go after the
			// |; without ^ the part after it is go again.
			if (m.find()) {
			
				String[] choiceOne = m.group(1).split("\\|");
				String[] choiceOneSplit = choiceOne[0].split("\\^");
				
				String[] choiceTwo = m.group(2).split("\\|");
				String[] choiceTwoSplit = choiceTwo[0].split("\\^");
				
				String choiceOneIdentifier = choiceOneSplit[0];
				String choiceTwoIdentifier = choiceTwoSplit[0];
				
				String categoryKey = "lifeline" + uniqueIncrementer++;
				
				List<Action> choicesList = new ArrayList<Action>();
				
				Action aOne = new Action(choiceOne[0], choiceOneSplit[0], choiceOneSplit.length > 1 ? choiceOneSplit[1] : choiceOneSplit[0], choiceOne[1], false);
				Action aTwo = new Action(choiceTwo[0], choiceTwoSplit[0], choiceTwoSplit.length > 1 ? choiceTwoSplit[1] : choiceTwoSplit[0], choiceTwo[1], false);
				
				choicesList.add(aOne);
				choicesList.add(aTwo);
				
				categories.add(categoryKey);
				mCategoriesDict.put(categoryKey, choicesList);
				
				// The choice markup is replaced by a category macro, which parseWayPoint attaches
				// to the notification before it.
				line = line.replace(m.group(), "<<category " + categoryKey + ">>");

			}
			
			// Each macro that is not a variable, textinput or print is put on its own line. E.g.
			// Hi<<set $a = 1>>there gives Hi, <<set $a = 1>> and there.
			String[] split = line.replaceAll("(<<(?!textinput)(?!print)[^\\$][^>]+?>>)", "\n$1\n").split("\n");
			if (workingWayPoint != null) {
				for (String splitLine : split) {
					// Empty pieces are dropped unless the line did not split; lines before the
					// first :: header are ignored.
					if (split.length == 1 || (splitLine != null && splitLine.length() > 0)) {
						wayPoints.get(workingWayPoint).add(splitLine);
					}
				}
			}
		}
		
		mCategories = categories;
		
	}
	
	public List<String> getWayPoint(String wayPoint) {
		// null for a name that is not in the script.
		return wayPoints.get(wayPoint);
	}
	

	
	public List<LifeLineNotification> getSequence() {
        return playerData.getSequence();
	}
	
	public boolean getSoundState() {
		return playerData.isSoundEnabled();
	}
	
	public boolean getRewindEnabled() {
		return playerData.isResetEnabled();
	}
	
	public boolean getMusicState() {
		return playerData.isMusicEnabled();
	}
	
	public String getPlayerLanguage() {
		return playerData.getLanguage();
	}
	
	public void setTextInput(String value, String originalLine) {
		setTextInput(value, originalLine, false);
	}
	
	public void setTextInput(String value, String originalLine, boolean changeLanguage) {
		Log.d(TAG, "setTextInput() called with: " + "value = [" + value + "], line = [" + originalLine + "], instant = [" + changeLanguage + "]");

		// Matches text<<textinput $var "[[a|b]]">>rest; the captures array starts with the whole
		// match, so index 2 is the variable name and 4 the part after the |.
		Pattern textInputPattern = Pattern.compile("^(.+?)<<textinput (.+?) \\\"\\[\\[(.+?)\\|(.+?)\\]\\]\\\">>(.*?)$");
		// getInstance(context) returns this same shared instance.
		String[] captures = StoryData.getInstance(context).regex(textInputPattern, originalLine);
		
		// check to see if there is a response/name that should be suppressed
		// taylor my name is blah blah.

		// check with regex
		if (captures.length > 0 && getSequence().size() > 0) {
			String wayPoint = captures[4];
			String variable = captures[2];
			
			// Only a pending textinput entry at the end is replaced: it is removed and a response
			// saying the name takes its place at the same fire time, ending with the Japanese full
			// stop for ja.
			if (getSequence().get(getSequence().size()-1).alertBody.contains("textinput")) {
				// replace this thing.
				
				long simpleTime = playerData.getSequence().get(playerData.getSequence().size()-1).time;

				long timeOfFire = playerData.getSequence().get(playerData.getSequence().size()-1).firetime;
				playerData.removeFromSequence(playerData.getSequence().size()-1);
				
				LifeLineNotification contextNotification = null;
				
				if (playerData.getLanguage().equalsIgnoreCase("ja")) {
					contextNotification = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + value+ "。", timeOfFire);
				} else {
					contextNotification = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + value+ ".", timeOfFire);
				}

				contextNotification.type = "response";
				// time is set to now, while the simple log node below uses the removed entry's
				// time.
				contextNotification.time = System.currentTimeMillis();
				playerData.addToSequence(contextNotification);
				
				playerData.getVariables().put(variable, value);
				playerData.setPlayerName(value);

                // The name node lets another node rebuild the name through updateSimpleSequence.
                playerData.addToSimpleSequence(new SimpleSequenceNode(simpleTime, value, originalLine));
			}
			
			// During replays the next waypoint comes from the following log node, so it is not
			// triggered here.
			if (!changeLanguage) {
				// move to way point
				triggerWayPoint(wayPoint);
			}
			
		} else if (playerData.getPlayerName() != null) {
			// A line without the textinput macro still replaces the last entry with a name
			// response, and writes the value to $playername.
			long simpleTime = playerData.getSequence().get(playerData.getSequence().size()-1).time;
			long timeOfFire = playerData.getSequence().get(playerData.getSequence().size()-1).firetime;
			playerData.removeFromSequence(playerData.getSequence().size()-1);
			
			LifeLineNotification contextNotification = null;
			
			if (playerData.getLanguage().equalsIgnoreCase("ja")) {
				contextNotification = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + playerData.getPlayerName() + "。", timeOfFire);
				
			} else {
				contextNotification = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + playerData.getPlayerName() + ".", timeOfFire);
			}
			
			contextNotification.type = "response";
			contextNotification.time = System.currentTimeMillis();
			
			playerData.getVariables().put("$playername", value);
			playerData.setPlayerName(value);
			
			playerData.addToSequence(contextNotification);

            playerData.addToSimpleSequence(new SimpleSequenceNode(simpleTime, value, originalLine));
		}
		
	}
	
	public void setPlayerName(String value, String wayPoint) {
		// Sets the name and moves on without adding any response line.
		playerData.setVariable("$playername", value);
		triggerWayPoint(wayPoint);
	}
	
	public HashMap<String, Object> getVariables() {
		return playerData.getVariables();
	}
	
	public Object getVariable(String key) {
		return playerData.getVariable(key);
	}
	
	// index of waypoint in timeline
	public int indexOfWayPoint(String wayPoint) {
        List<LifeLineNotification> sequenceOriginal = new ArrayList<LifeLineNotification>(playerData.getSequence());
		for (int i=0; i < sequenceOriginal.size(); i++) {
			if (sequenceOriginal.get(i).firetime <= System.currentTimeMillis() && sequenceOriginal.get(i).waypoint != null && sequenceOriginal.get(i).waypoint.equalsIgnoreCase(wayPoint)) {
				return i+1;
			}
		}
		return -1;
	}

    // save to disk the players progress.
	public void save() {
        // Runs on the single-thread executor, so saves happen one after another in call order.
        // Each writes PlayerData to a new, randomly named private file and then passes that name
        // to StorySaverService; the service is told even when writing failed.
        executor.execute(new Runnable() {
            @Override
            public void run() {


                // create a new tempfile
                String fileName = TEMP_SAVE + new Random().nextInt() + ".bin";

                try {

                    // write blob
                    FileOutputStream fos = context.openFileOutput(
                            fileName, context.MODE_PRIVATE);
                    ObjectOutputStream oos;


                    oos = new ObjectOutputStream(fos);
                    // PlayerData's setters hold its lock, so none changes it mid-write
                    synchronized (playerData) {
                        oos.writeObject(playerData);
                    }
                    oos.flush();
                    oos.close();
                    fos.close();

                } catch (Exception e) {
                    Log.d("SAVERSERVICE", "Problem on inital save");
                    e.printStackTrace();
                }

                // The service gets only the file name; the save Uri marks this as a save request.
                Intent i = new Intent(context, StorySaverService.class);
                i.setData(Uri.parse("save"));
                i.putExtra("assetPath", fileName);
                context.startService(i);
            }
        });

    }

    // log event
	public void logEvent(String evt) {
		// Events are dropped while no logger is set.
		if (answersLogger != null)
			answersLogger.logCustomEvent(evt);		
	}
	
	// set the logger
	public void setLogger(Logger log) {
		answersLogger = log;
	}
	
}
