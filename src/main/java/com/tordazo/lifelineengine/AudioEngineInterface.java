package com.tordazo.lifelineengine;

/**
 * Plays the music that belongs to a waypoint.
 */
public interface AudioEngineInterface {
    void playMusicForWaypoint(String tag);
}
