package com.tordazo.lifelineengine;

/**
 * Called once the story data has been loaded.
 */
public interface DataLoadedCallbackListener {
    void execute();
}
