/*
 * Runs save-file work on the IntentService worker thread, one intent at a time, choosing the job
 * from the intent's data string. A save checks that a freshly written temporary file deserializes
 * as PlayerData before renaming it over save.bin. A load reads save.bin, falls back to a new
 * PlayerData when it cannot, and hands the result to StoryData.initWithSaveFile.
 */
package com.tordazo.lifelineengine;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

public class StorySaverService extends IntentService {

    String TEMP_SAVE = "temp_save.bin";
    String SAVE_FILE = "save.bin";

    public StorySaverService() {
        super("StorySaverService");
    }

    public StorySaverService(String name) {
        super(name);
    }

    private void load(String assetPath) {

        Log.d("SAVERSERVICE", "LOAD PLAYER DATA BEGIN");

        boolean success = true;
        PlayerData playerData;
        // A missing save leaves success true, so a first run still clears other files. A read or
        // class error sets it false and keeps them.
        try (FileInputStream fin = openFileInput(SAVE_FILE);
             ObjectInputStream ois = new ObjectInputStream(fin)) {
                playerData = (PlayerData) ois.readObject();

        }
        catch (FileNotFoundException e) {
            Log.d("SAVERSERVICE", "PROBLEM LOADING PLAYER DATA - FILE NOT FOUND");
            e.printStackTrace();

            playerData = new PlayerData(this);
        } catch (ClassNotFoundException | IOException e) {
            Log.d("SAVERSERVICE", "Problem Loading playerdata");
            e.printStackTrace();
            success = false;
            Log.d("SAVERSERVICE", "CREATING NEW PLAYER DATA DUE TO ERROR");

            playerData = new PlayerData(this);
        }

        // Remove every file except the main save
        if (success) {
            // Deletes every file in the app files directory whose name is not save.bin, matched
            // ignoring case.
            for (File file : getFilesDir().listFiles()) {
                if (!file.getName().equalsIgnoreCase(SAVE_FILE)) {
                    deleteFile(file.getName());
                }
            }
        }
        Log.d("SAVERSERVICE", "LOAD PLAYER DATA END RESULT : " + success);

        sendPlayerDataIntent(success, playerData);

    }

    private void sendPlayerDataIntent(boolean success, PlayerData playerData) {

        StoryData.getInstance(this).initWithSaveFile(playerData);
    }

    private void sendSaveResultIntent(boolean success) {
    }
    /**
     * Expects assetPath to name a file that has already been written in the app files directory.
     */
    private void save(String assetPath) {
        boolean valid = true;

        Log.d("SAVERSERVICE", "SAVE PLAYER DATA BEGIN");
        // Make sure the written file can be read back before it replaces the save
        try (FileInputStream fin = openFileInput(assetPath);
             ObjectInputStream ois = new ObjectInputStream(fin)) {
            // The object is read only to prove that the file deserializes. A truncated or
            // incompatible file throws, which leaves save.bin untouched and the temporary file in
            // place.
            PlayerData playerObj = (PlayerData)ois.readObject();
        } catch (ClassNotFoundException | IOException e) {
            Log.d("SAVERSERVICE", "Problem on verifiying the playerdata");
            e.printStackTrace();
            valid = false;
        }

        if (valid){
            File pathTemp = getFilesDir();
            File fileTemp = new File(pathTemp, assetPath);
            File fileReal = new File(pathTemp, SAVE_FILE);
            // Replaces save.bin with the verified file through a rename within the same directory.
            fileTemp.renameTo(fileReal);
        }

        if (valid){
           deleteFile(assetPath);
        }

        Log.d("SAVERSERVICE", "SAVE PLAYER DATA END RESULT : " + valid);
        sendSaveResultIntent(valid);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Defaults to empty so the switch below never sees null. A data string other than save or
        // load matches no case and does nothing.
        String action = "";

        try {
            if (intent.getDataString() != null) {
                action = intent.getDataString();
            }
        } catch (Exception e) {
            Log.d("SAVERSERVICE", "problem with intent action ");
            e.printStackTrace();
        }

        Log.d("SAVERSERVICE", "INTENT CALLED WITH:"+action);

        switch (action){
            case "save":
                save(intent.getStringExtra("assetPath"));
                break;
            case "load":
                load(intent.getStringExtra("assetPath"));
                break;
            case "":
                break;
        }
    }
}
