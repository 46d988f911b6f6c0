/*
 * Connects the story engine's music callbacks to AudioEngine. getInstance creates one listener
 * that keeps the first caller's context, and on every call registers that listener with StoryData.
 * playMusicForWaypoint reports chapter-opening tags to the analytics logger and passes each tag to
 * the shared AudioEngine.
 */
package com.telvator.lifeline2;

import android.content.Context;

import com.tordazo.lifelineengine.AudioEngineInterface;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.StoryData;

import timber.log.Timber;

public class AudioEngineListener implements AudioEngineInterface
{
  /**
   * Shared logger for the level-start events; it defaults to the Answers implementation.
   */
  static public Logger LOGGER = new AnswersLogger();

  static AudioEngineListener audioEngineListener;
  Context mContext;

  public static AudioEngineListener getInstance(Context context)
  {
    if (audioEngineListener == null) {
      audioEngineListener = new AudioEngineListener();
      audioEngineListener.mContext = context;
    }

    StoryData.getInstance(context).setAudioEngineListener(audioEngineListener);
    return audioEngineListener;
  }

  @Override
  public void playMusicForWaypoint(String tag)
  {
    Timber.d("playMusicForWaypoint from listener: " + tag);

    // log a level start for the waypoints that open a chapter
    switch (tag) {
      case "lantern":
        LOGGER.logLevelStart("lantern");
        break;
      case "key":
        LOGGER.logLevelStart("key");
        break;
      case "ribbon":
        LOGGER.logLevelStart("ribbon");
        break;
      case "finalfight":
        LOGGER.logLevelStart("finalfight");
        break;
    }
    if (tag != null) {
      // Uses the context stored on the first getInstance call, not a later one.
      AudioEngine.sharedInstance(mContext).playMusicForWaypoint(tag, mContext);
    }
  }
}
