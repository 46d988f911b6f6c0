/*
 * Plays looping background music and short sound effects for the story. A static map ties waypoint
 * tags to raw music resources, and the current tag decides which track a newly created MediaPlayer
 * loads. Sound effects are loaded into a SoundPool and keyed by resource id. Changing waypoint
 * fades the old track on a background task and swaps in a new player, while pauseMusic and
 * playMusic save and restore the playback position. The fade task and the pause/play methods all
 * use the same player, so the swap and those two methods hold the engine's lock.
 */
package com.telvator.lifeline2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;

import com.tordazo.lifelineengine.StoryData;

import java.util.HashMap;

public class AudioEngine
{
  public static final String TAG = "AudioEngine";

  static public final int TRAVEL = R.raw.travel;
  static public final int QUEST_1 = R.raw.quest_1;
  static public final int QUEST_ACTION = R.raw.quest_action;
  static public final int QUEST_2 = R.raw.quest_2;
  static public final int QUEST_3 = R.raw.quest_3;
  static public final int FINALE = R.raw.finale;
  static public final int FINALE_ACTION = R.raw.finale_action;
  static public final int GOODBYE = R.raw.goodbye;
  static public final int AMBIANCE = R.raw.ambience;

  static public final int MESSAGE_INCOMING_A = R.raw.message_incoming_a;
  static public final int MESSAGE_INCOMING_C = R.raw.message_incoming_c;
  static public final int BUTTON_TAP = R.raw.button_tap;

  /**
   * Created lazily by sharedInstance and never cleared here.
   */
  static private AudioEngine mSharedInstance;
  /**
   * Maps a raw resource id to the sample id that SoundPool.load returned for it; playSound plays
   * only ids found here.
   */
  private SparseIntArray mSoundPoolMap = new SparseIntArray();
  /**
   * Static and shared by every caller; updateSoundLibrary fills it, and several tags may point at
   * one track.
   */
  public static HashMap<String, Integer> mMusicWaypoints = new HashMap<String, Integer>();
  /**
   * The tag whose track the next newly created player loads; it starts at the default ambience
   * entry.
   */
  public static String mCurrentMusicWaypoint = "default";

  /**
   * Playback position in milliseconds, saved by pauseMusic; -1 or 0 means there is nothing to
   * resume, so playMusic builds a new player instead.
   */
  public int pausePoint = -1;

  public SoundPool mSoundPool;
  public MediaPlayer mMediaPlayer;

  public AudioEngine(Context context)
  {
    // Up to 10 sounds can overlap on the music stream; the third argument is the sample-rate
    // conversion quality.
    mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    // Must run before the player is created below: get on an empty map returns null, and unboxing
    // that null for create would throw.
    updateSoundLibrary();
    addSound(context, MESSAGE_INCOMING_A);
    addSound(context, MESSAGE_INCOMING_C);
    addSound(context, BUTTON_TAP);

    // just create player for initial music
    mMediaPlayer = MediaPlayer.create(context, mMusicWaypoints.get(mCurrentMusicWaypoint));
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mMediaPlayer.setLooping(true);
  }

  /**
   * The first caller's context loads the sounds and the first track; later calls return the same
   * engine and ignore their context.
   */
  public static AudioEngine sharedInstance(Context context)
  {
    if (mSharedInstance == null) {
      mSharedInstance = new AudioEngine(context);
    }
    return mSharedInstance;
  }

  /**
   * Running it again only overwrites keys with the same values. key, ribbon and lantern share
   * TRAVEL, but playMusicForWaypoint compares tags, not tracks, so moving between them still fades
   * and restarts that track.
   */
  static public void updateSoundLibrary()
  {
    mMusicWaypoints.put("key", TRAVEL);
    mMusicWaypoints.put("ribbon", TRAVEL);
    mMusicWaypoints.put("lantern", TRAVEL);

    mMusicWaypoints.put("keyfrontofmonastery", QUEST_1);
    mMusicWaypoints.put("gotoshop", QUEST_2);
    mMusicWaypoints.put("floodlandwalk", QUEST_3);
    mMusicWaypoints.put("describerear", QUEST_ACTION);
    mMusicWaypoints.put("enternursery", QUEST_ACTION);

    mMusicWaypoints.put("keytower", QUEST_ACTION);
    mMusicWaypoints.put("finalfight", FINALE);
    mMusicWaypoints.put("towardtenacity", FINALE_ACTION);
    mMusicWaypoints.put("goodbye", GOODBYE);

    mMusicWaypoints.put("goodbyeloser", GOODBYE);
    mMusicWaypoints.put("goodbyewinner", GOODBYE);

    mMusicWaypoints.put("default", AMBIANCE);
  }

  public void addSound(Context context, int index)
  {
    // Loading is asynchronous, so a playSound call made before it finishes may produce no sound.
    mSoundPoolMap.put(index, this.mSoundPool.load(context, index, 1));
  }

  /**
   * Pauses but keeps the player, so playMusic can resume from the saved position; saving to
   * StoryData also records music as off.
   */
  public synchronized void pauseMusic(Context context, Boolean shouldSaveToStoryData)
  {
    if (this.mMediaPlayer != null) {
      this.mMediaPlayer.pause();
      // For example, pausing 12.5 s into the track stores 12500.
      this.pausePoint = this.mMediaPlayer.getCurrentPosition();
      if(shouldSaveToStoryData)
      {
        StoryData.getInstance(context).setMusicState(false);
      }
    }
  }

  public synchronized void playMusic(Context context)
  {
    // this picks up & starts a paused player, or starts up the proper music for the current waypoint
    if (!mMediaPlayer.isPlaying()) {
      // A saved position resumes the same player: 12500 seeks there and clears the mark. At 0 or
      // -1 the player is rebuilt for the current waypoint, which is how a tag changed while music
      // was off gets its own track.
      if (this.pausePoint > 0) {
        this.mMediaPlayer.seekTo(this.pausePoint);
        this.mMediaPlayer.start();
        this.pausePoint = -1;
      } else {
        this.mMediaPlayer.release();
        this.mMediaPlayer = MediaPlayer.create(context, mMusicWaypoints.get(mCurrentMusicWaypoint));
        this.mMediaPlayer.setLooping(true);
        this.mMediaPlayer.start();
      }
    }
  }

  public void playMusicForWaypoint(String tag, Context context)
  {
    if (mMusicWaypoints.get(tag) != null) {
      // Tags with no track, and a repeat of the current tag, change nothing.
      if (!tag.equals(mCurrentMusicWaypoint)) {
        // need to set this up now, so if it changes again before next switch isn't instantaneous, it will execute properly.
        mCurrentMusicWaypoint = tag;
        // if music is enabled, fade out currently playing audio
        if (StoryData.getInstance(context).playerData.isMusicEnabled()) {
          // The fade and swap run off the main thread; the task receives the tag itself, so it
          // loads that track even if mCurrentMusicWaypoint changes again in the meantime.
          new FadeOutTask(tag, context).execute();
        } else {
          // the old track's position is dropped, so playMusic starts this waypoint's track
          pausePoint = -1;
        }
      }
    }
  }

  public void playSound(int index, Context context)
  {
    // Effects follow the sound setting in StoryData; ids that were never passed to addSound are
    // skipped.
    if((StoryData.getInstance(context).getSoundState())) {
      if (this.mSoundPoolMap.indexOfKey(index) >= 0) {
        // Full volume on both channels, priority 1, loop 0 plays the sound once, and rate 1.0 is
        // normal speed.
        this.mSoundPool.play(this.mSoundPoolMap.get(index), 1.0f, 1.0f, 1, 0, 1.0f);
      }
    }
  }

  /**
   * Fades out the engine's current player and then replaces the enclosing engine's mMediaPlayer
   * with a looping player for nextMusic.
   */
  public class FadeOutTask extends AsyncTask<Void, Void, String>
  {
    String nextMusic;
    Context mcontext;

    FadeOutTask(String tag, Context context)
    {
      this.nextMusic = tag;
      mcontext = context;
    }

    @Override
    protected String doInBackground(Void... params)
    {
      // Volume drops by 0.1 every 400 ms, about four seconds in all; an interrupted sleep is only
      // logged and the fade carries on.
      for (double fade = 1.0; fade > 0.0; fade-= 0.1) {
        mMediaPlayer.setVolume((float) fade, (float) fade);
        try {
          Thread.sleep(400);
        } catch (Exception e) {
          Log.e(TAG, "Couldn't fade out music: " + e.toString());
        }
      }
      // The player is swapped under the engine's lock, so pauseMusic and playMusic never meet a
      // released one. The new track starts only if music was still playing; after a pause,
      // playMusic starts it afresh.
      synchronized (AudioEngine.this) {
        // Must be read before stop(), after which isPlaying reports false.
        boolean wasPlaying = mMediaPlayer.isPlaying();
        mMediaPlayer.stop();
        mMediaPlayer.release();

        try {
          mMediaPlayer = MediaPlayer.create(mcontext, mMusicWaypoints.get(nextMusic));
          mMediaPlayer.setLooping(true);
          if (wasPlaying) {
            mMediaPlayer.start();
          } else {
            pausePoint = -1;
          }
        } catch (Exception e) {
          // A failure while building or starting the new player is only logged.
          Log.e(TAG, "doInBackground hit exception: " + e.toString());
        }
      }
      return null;
    }
  }
}
