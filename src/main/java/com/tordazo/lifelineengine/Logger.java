package com.tordazo.lifelineengine;

/**
 * Receives the engine's analytics events.
 */
public interface Logger {
    void logCustomEvent(String name);

    void logLevelStart(String level);
}
