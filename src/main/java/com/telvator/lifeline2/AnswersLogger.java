/*
 * Forwards the story engine's Logger calls to Crashlytics Answers, turning a plain event name into
 * a custom event and a level name into a level-start event, both sent through the shared Answers
 * instance.
 */
package com.telvator.lifeline2;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LevelStartEvent;
import com.tordazo.lifelineengine.Logger;

public class AnswersLogger implements Logger
{
  public AnswersLogger() {}

  @Override
  public void logCustomEvent(String name)
  {
    Answers.getInstance().logCustom(new CustomEvent(name));
  }

  @Override
  public void logLevelStart(String level)
  {
    LevelStartEvent levelStartEvent = new LevelStartEvent()
        .putLevelName(level);
    Answers.getInstance().logLevelStart(levelStartEvent);
  }
}
