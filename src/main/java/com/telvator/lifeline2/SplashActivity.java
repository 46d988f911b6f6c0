/*
 * Opens the story screen once the story data is ready. If the data is already loaded, the story
 * opens at once; otherwise the activity registers itself and execute runs later.
 */
package com.telvator.lifeline2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tordazo.lifelineengine.DataLoadedCallbackListener;
import com.tordazo.lifelineengine.StoryData;

/**
 * The launcher: starts the story engine and opens the story screen once its data is loaded.
 */
public class SplashActivity extends Activity implements DataLoadedCallbackListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (StoryData.getInstance(this).isDataLoaded()) {
            execute();
        } else {
            StoryData.getInstance(this).setDataCallbackListener(this);
        }
    }

    @Override
    public void execute() {
        StoryData.getInstance(this).removeCallbackListener(this);
        // finish closes the launcher, so Back from the story screen does not lead here.
        startActivity(new Intent(this, StoryActivity.class));
        finish();
    }
}
