/*
 * Runs the game's main screen: a list of story notifications built from StoryData, plus the
 * settings, debug and popup dialogs. onCreate builds the list, adapter and splash transition only
 * when StoryData reports its data loaded. From then on, update rebuilds the adapter's rows from
 * getCurrentSequence, which keeps only notifications whose fire time has passed. update is
 * triggered by Otto bus events between onStart and onStop, by onResume and by timed Handler posts.
 * Every popup goes through showMessage, which takes a map of text, button labels, layout flags and
 * a Callback, and reports the tapped button's index or -1 on cancel. The settings dialog's views
 * live in fields bound by displaySettings, which updateSettingsDialog then refreshes from
 * StoryData's stored flags.
 */
package com.telvator.lifeline2;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.telvator.bfglib.bfgActivity;
import com.squareup.otto.Subscribe;
import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.StoryData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * This class shows the list of story notifications and the settings and popup dialogs of the game.
 * Its layout is R.layout.activity_story, and its main datasource is an instance of StoryData.
 */
public class StoryActivity extends bfgActivity {

    /** Callback interface used by dialog buttons; receives the index of the tapped button, or -1 on cancel. **/
    public interface Callback {
        /**
         * row is the Integer tag that showMessage put on the tapped button: 0 to 4 in the vertical
         * layout, or 0 for the left and 1 for the right button in the default layout. It is -1
         * when the dialog is cancelled by an outside touch or the back key.
         */
        public void callback(int row);
    }

    /**
     * When true, onCreate calls enableDebugMenu; otherwise it hides the debug button. The field is
     * static, so the setting holds for every instance created in the process.
     */
    public static boolean debug = false;
    /**
     * Shared event logger: onCreate hands it to StoryData through setLogger, and the dialog
     * methods and toggles here log their custom events through it.
     */
    public static Logger LOGGER = new AnswersLogger();
    ImageView mDebugButton;
    /**
     * This field and the settings-dialog fields after it are assigned only in displaySettings,
     * which rebinds them each time it inflates a new dialog. They therefore point at the most
     * recently opened settings dialog and stay null until it has opened once.
     */
    Button mChangeLanguageButton;
    Button mNotificationSettingsButton;
    Button mCreditsButton;
    Button mRatingButton;
    TextView mRatingsButtonText;
    /**
     * The three debug toggle buttons are rebound on every tap of the debug button, since
     * enableDebugMenu builds a new dialog each time.
     */
    Button mRewindDebugButton;
    Button mFastForwardDebugButton;
    Button mSuperFastForwardDebugButton;
    Button mRewindButton;
    Button mFastModeButton;
    ImageView mFastModeImage;
    Button mMusicSwitch;
    Button mSoundSwitch;
    Button mSoundtrackButton;
    ImageView mCloseButton;
    ImageView mCloseDebugSettingsDialog;
    TextView mDebugVariables;
    ImageView mSettingsButton;
    ImageView mSoundSwitchImage;
    ImageView mMusicSwitchImage;
    FrameLayout mFastModeFrame;
    FrameLayout mRewindStoryFrame;
    TextView mSettingsDialogTitle;
    private String TAG = "Lifeline";

    /**
     * One flag per list row, set by setPositionVisible and read by isPositionVisible. update
     * refills it with all true when the list first fills and trims it when the list shrinks, but
     * never clears a single flag back to false.
     */
    ArrayList<Boolean> mVisibleRows = new ArrayList<Boolean>();
    /**
     * Time in milliseconds of the last popup showMessage accepted, used for its debounce. A value
     * of 0 lets the next popup through at once; button taps and cancels reset it to 0.
     */
    long mLastShowMessageTime = 0;
    /**
     * showMessage multiplies this by 300, so 3 gives a 900 ms window, while setLastShowMessageTime
     * multiplies a derived count of seconds by 1000.
     */
    long mLastShowMessageTimeDebounce = 3;

    /**
     * Both stay null when onCreate finds StoryData not loaded; update checks the adapter and
     * onResume checks the list view before using them.
     */
    StoryListAdapter adapter;
    ListView mListView;
    boolean isStackFromBottom = true;

    private static final String mSoundtrackUrl = "http://music.example/soundtrack";

    private AudioEngine mAudioEngine;

    /**
     * Assigned in onCreate to the instance being created and handed out by getInstance.
     */
    private static StoryActivity sSharedStoryActivity = null;

    // Persistent preferences on the device. Used to remember whether the app has been run before.
    SharedPreferences prefs = null;

    /**
     * Returns the most recently created instance of the activity, for other parts of the code
     * to access.
     *
     * @return The instance of StoryActivity, which is singular.
     */
    public static StoryActivity getInstance() {
        // Returns null until some instance has passed through onCreate.
        return sSharedStoryActivity;
    }



    // Callbacks --------------------------------------------------------------------------------

    /**
     *  Summons the settings popup, which is labeled as the R.layout.settings_dialog xml layout file.
     *  In here, overlays and listeners are set-up and contents populated appropriately.  You
     *  can see the xml file to see the non-programmatic styling for this popup.
     *
     * @param view The tapped view
     */
    public void displaySettings(View view) {

        // This first tap sound uses the shared AudioEngine directly. The listeners below use
        // mAudioEngine instead, which onCreate sets only when the story data is loaded, and which
        // onResume or update set later.
        AudioEngine.sharedInstance(this).playSound(R.raw.button_tap, this.getApplicationContext());

        // This is the actual object declared as the dialog we overlay on the screen.
        // A dialog is not a view, it is its own window-esque object that gets built on a base layout.
        // As a result, this dialog essentially is what we use to place the settings menu overlay.
        final Dialog alertDialog = new Dialog(StoryActivity.this,R.style.FullHeightDialog);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Bind the dialog object we have to the xml layout file
        View viewToShow = getLayoutInflater().inflate(R.layout.settings_dialog,null);

        // Not focusable while being set up; the status bar is hidden
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // SYSTEM_UI_FLAG_FULLSCREEN exists from Jelly Bean on. Older releases fall back to the
        // window flag.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // Bind all the buttons appropriately
        mNotificationSettingsButton = (Button) viewToShow.findViewById(R.id.notification_settings);
        mChangeLanguageButton = (Button)viewToShow.findViewById(R.id.change_language_button);
        mCloseButton = (ImageView)viewToShow.findViewById(R.id.close_settings_dialog);
        mMusicSwitch = (Button)viewToShow.findViewById(R.id.music_switch);
        mSoundSwitch = (Button)viewToShow.findViewById(R.id.sound_switch);
        mRatingButton = (Button)viewToShow.findViewById(R.id.rate_game_button);
        mRatingsButtonText = (TextView)viewToShow.findViewById(R.id.rating_button_text_view);
        mCreditsButton = (Button)viewToShow.findViewById(R.id.credits_button);
        mSoundtrackButton = (Button) viewToShow.findViewById(R.id.soundtrack_button);
        mRewindStoryFrame = (FrameLayout)viewToShow.findViewById(R.id.rewind_story_frame);
        mRewindButton = (Button)viewToShow.findViewById(R.id.rewind_story_button);
        mFastModeFrame = (FrameLayout)viewToShow.findViewById(R.id.fast_mode_frame);
        mFastModeButton = (Button)viewToShow.findViewById(R.id.fast_mode_button);
        mFastModeImage = (ImageView)viewToShow.findViewById(R.id.fast_mode_image);
        mSoundSwitchImage = (ImageView)viewToShow.findViewById(R.id.image_view_sound_switch);
        mMusicSwitchImage = (ImageView)viewToShow.findViewById(R.id.image_view_music_switch);
        mSettingsDialogTitle = (TextView)viewToShow.findViewById(R.id.settings_dialog_title);

        // Must come after every findViewById above, because updateSettingsDialog writes to these
        // fields and would throw NullPointerException on any still unbound.
        updateSettingsDialog();

        // Style the buttons with the game font and gold text
        int OurGold = Color.rgb(255,224,91);
        // The regular face is applied with Typeface.BOLD, so TextView synthesizes a bold look
        // where the face has no bold style. The asset is loaded again each time the dialog opens.
        Typeface FavoriteFont = Typeface.createFromAsset(getAssets(), "fonts/AGaramondPro-Regular.otf");
        mMusicSwitch.setTypeface(FavoriteFont, Typeface.BOLD);
        mSoundSwitch.setTypeface(FavoriteFont, Typeface.BOLD);
        mRatingsButtonText.setTypeface(FavoriteFont, Typeface.BOLD);
        mRewindButton.setTypeface(FavoriteFont, Typeface.BOLD);
        mFastModeButton.setTypeface(FavoriteFont, Typeface.BOLD);
        mCreditsButton.setTypeface(FavoriteFont, Typeface.BOLD);
        mChangeLanguageButton.setTypeface(FavoriteFont, Typeface.BOLD);
        mNotificationSettingsButton.setTypeface(FavoriteFont, Typeface.BOLD);
        mSoundtrackButton.setTypeface(FavoriteFont, Typeface.BOLD);
        mMusicSwitch.setTextColor(OurGold);
        mSoundSwitch.setTextColor(OurGold);
        mRatingsButtonText.setTextColor(OurGold);
        mRewindButton.setTextColor(OurGold);
        mFastModeButton.setTextColor(OurGold);
        mCreditsButton.setTextColor(OurGold);
        mChangeLanguageButton.setTextColor(OurGold);
        mNotificationSettingsButton.setTextColor(OurGold);
        mSoundtrackButton.setTextColor(OurGold);

        // Handle when the language button is pressed
        mChangeLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                showChangeLanguageDialog();
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                alertDialog.dismiss();
            }
        });

        // When we tap music or sound switch, do a handful of things...
        mMusicSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                // The stored music flag drives the toggle. When it is off, music starts and the
                // flag becomes true; when it is on, music pauses and the flag becomes false.
                // updateSettingsDialog then swaps the icon to match the new flag.
                if (!StoryData.getInstance(getApplicationContext()).getMusicState()) {
                    LOGGER.logCustomEvent("Music Turned On");
                    mAudioEngine.playMusic(getApplicationContext());
                    StoryData.getInstance(getApplicationContext()).setMusicState(true);
                } else {
                    LOGGER.logCustomEvent("Music Turned Off");
                    mAudioEngine.pauseMusic(getApplicationContext(), true);
                    StoryData.getInstance(getApplicationContext()).setMusicState(false);
                }
                updateSettingsDialog();
            }
        });
        mSoundSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                // Only the stored sound flag is flipped here and logged; no AudioEngine method is
                // called. The refresh that follows swaps the sound icon.
                if(!StoryData.getInstance(getApplicationContext()).getSoundState()) {
                    LOGGER.logCustomEvent("Sound Turned On");
                    StoryData.getInstance(getApplicationContext()).setSoundState(true);
                } else {
                    LOGGER.logCustomEvent("Sound Turned Off");
                    StoryData.getInstance(getApplicationContext()).setSoundState(false);
                }
                updateSettingsDialog();
            }
        });

        // Show the rewind confirmation dialog
        mRewindButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                // Passes the settings dialog so the rewind picker can close it after a rewind is
                // chosen. A Dialog argument selects the Dialog overload rather than the int one.
                showRewindConfirmation(alertDialog);
            }
        });

        // Open up the app market page for rating
        mRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                rateApp();
            }
        });

        // Show a confirmation to enable fast mode, or turn it off directly.
        mFastModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                // Turning fast mode on goes through a yes/no confirmation, whose callback sets the
                // flag and refreshes this dialog. Turning it off takes effect at once, with an
                // immediate refresh.
                if(!StoryData.getInstance(getApplicationContext()).getFastState()) {
                    showFastConfirmation();
                } else {
                    StoryData.getInstance(getApplicationContext()).setFastState(false);
                    updateSettingsDialog();
                }
            }
        });

        // Bring up the notification settings dialog
        mNotificationSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                // false keeps the notification dialog cancelable and stops its callback from
                // triggering the Start waypoint.
                showNotificationSettings(false);
            }
        });

        // Bring up the credits
        mCreditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                showCredits();
            }
        });

        // Open the soundtrack page
        mSoundtrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, this one plays no tap sound. It dismisses the settings
                // dialog before handing the soundtrack link to whichever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSoundtrackUrl));
                alertDialog.dismiss();
                startActivity(intent);
            }
        });

        // Display this pop-up finally.
        alertDialog.setContentView(viewToShow);
        // This is the same view as mSettingsDialogTitle, so the title gets the bold game font here
        // after the content view is set.
        TextView popupMessageLabel = (TextView)viewToShow.findViewById(R.id.settings_dialog_title);
        popupMessageLabel.setTypeface(FavoriteFont, Typeface.BOLD);
        alertDialog.show();
        // These two steps must follow show. First the dialog window copies the activity's current
        // system UI flags, so the status bar stays hidden. Then FLAG_NOT_FOCUSABLE, set before
        // showing, is cleared so the dialog can take focus and key input.
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }


    // Helpers ---------------------------------------------------------------------------------

    /**
     * Enable the debug menu for developers. Shows the debug button and makes it open a dialog
     * listing the player's variables and toggles for rewind, fast mode and super fast mode.
     */
    public void enableDebugMenu() {
        // mDebugButton must already be bound; onCreate calls this only after its findViewById for
        // the debug button.
        mDebugButton.setVisibility(View.VISIBLE);
        mDebugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every tap, so the variable list and the toggle labels
                // reflect StoryData at the moment of the tap.
                final Dialog dialog = new Dialog(StoryActivity.this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                View actualDialog = getLayoutInflater().inflate(R.layout.debug_settings_dialog,null);

                mCloseDebugSettingsDialog = (ImageView) actualDialog.findViewById(R.id.close_debug_settings_dialog);
                mCloseDebugSettingsDialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                mDebugVariables = (TextView) actualDialog.findViewById(R.id.debug_variables);
                // Copies the player variables into a new map, sorts its keys and builds one "key :
                // value" line per entry. For example, b mapped to 2 and a mapped to true gives "a
                // : true" then "b : 2", each followed by a newline.
                HashMap<String,Object> variables = new HashMap(StoryData.getInstance(getApplicationContext()).playerData.getVariables());
                String retval = "";
                ArrayList keys = new ArrayList(variables.keySet());
                Collections.sort(keys);
                for (int i = 0; i < keys.size(); i++) {
                    retval += keys.get(i) + " : " + variables.get(keys.get(i)).toString() + "\n";
                }
                mDebugVariables.setText(retval);
                mRewindDebugButton = (Button) actualDialog.findViewById(R.id.rewind_enabled_button);
                mFastForwardDebugButton = (Button) actualDialog.findViewById(R.id.fast_mode_enabled_button);
                mSuperFastForwardDebugButton = (Button) actualDialog.findViewById(R.id.super_fast_mode);
                Typeface font = Typeface.createFromAsset(getAssets(), "fonts/AGaramondPro-Regular.otf");
                mRewindDebugButton.setTypeface(font, Typeface.BOLD);
                mFastForwardDebugButton.setTypeface(font, Typeface.BOLD);
                mSuperFastForwardDebugButton.setTypeface(font, Typeface.BOLD);
                // Initial labels and backgrounds follow the stored flags: the chosen background
                // with an "on" label when a flag is set, the plain background with an "off" label
                // when it is not.
                if(StoryData.getInstance(getApplicationContext()).getRewindEnabled()) {
                    mRewindDebugButton.setText(getString(R.string.debug_rewind_on));
                    mRewindDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen);
                } else {
                    mRewindDebugButton.setText(getString(R.string.debug_rewind_off));
                    mRewindDebugButton.setBackgroundResource(R.drawable.choice_btn);
                }
                int OurGold = Color.rgb(255, 224, 91);
                mRewindDebugButton.setTextColor(OurGold);
                mFastForwardDebugButton.setTextColor(OurGold);
                mSuperFastForwardDebugButton.setTextColor(OurGold);
                if(StoryData.getInstance(getApplicationContext()).getFastForwardEnabled()) {
                    mFastForwardDebugButton.setText(getString(R.string.debug_fast_on));
                    mFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen);
                } else {
                    mFastForwardDebugButton.setText(getString(R.string.debug_fast_off));
                    mFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn);
                }

                if(StoryData.getInstance(getApplicationContext()).playerData.isSuperFast()) {
                    mSuperFastForwardDebugButton.setText("SUPER\n"+getString(R.string.debug_fast_on));
                    mSuperFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen);
                } else {
                    mSuperFastForwardDebugButton.setText("SUPER\n"+getString(R.string.debug_fast_off));
                    mSuperFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn);
                }


                dialog.setContentView(actualDialog);
                dialog.show();
                mRewindDebugButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                        // Each toggle reads the current flag from StoryData and writes its
                        // opposite, updating the same button's label and background in place
                        // without reopening the dialog.
                        if(!StoryData.getInstance(getApplicationContext()).getRewindEnabled()) {
                            StoryData.getInstance(getApplicationContext()).setRewindEnabled(true);
                            mRewindDebugButton.setText(getString(R.string.debug_rewind_on));
                            mRewindDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen);
                        } else {
                            mRewindDebugButton.setText(getString(R.string.debug_rewind_off));
                            mRewindDebugButton.setBackgroundResource(R.drawable.choice_btn);
                            StoryData.getInstance(getApplicationContext()).setRewindEnabled(false);
                        }
                    }
                });
                mFastForwardDebugButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                        if(!StoryData.getInstance(getApplicationContext()).getFastForwardEnabled()) {
                            mFastForwardDebugButton.setText(getString(R.string.debug_fast_on));
                            mFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen);
                            StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(true);
                        } else {
                            mFastForwardDebugButton.setText(getString(R.string.debug_fast_off));
                            mFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn);
                            StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(false);
                        }
                    }
                });
                mSuperFastForwardDebugButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());
                        if(!StoryData.getInstance(getApplicationContext()).isSuperFast()) {
                            mSuperFastForwardDebugButton.setText("SUPER"+getString(R.string.debug_fast_on));
                            mSuperFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn_chosen);
                            StoryData.getInstance(getApplicationContext()).setSuperFast(true);
                        } else {
                            mSuperFastForwardDebugButton.setText("SUPER"+getString(R.string.debug_fast_off));
                            mSuperFastForwardDebugButton.setBackgroundResource(R.drawable.choice_btn);
                            StoryData.getInstance(getApplicationContext()).setSuperFast(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns a list of notifications that are currently active and should be displayed.
     * Additionally, if notifications haven't yet fired, trigger update calls to this method
     * as those notifications near their fire time.
     *
     * @return A list of notifications that are ready to be displayed
     */
    public List<LifeLineNotification> getCurrentSequence() {
        List<LifeLineNotification> visibleNotifications = new ArrayList<>();
        // Works on a copy of StoryData's sequence, so the loop is unaffected if the stored list
        // changes while it runs.
        List<LifeLineNotification> sequence = new ArrayList<LifeLineNotification>(StoryData.getInstance(this).getSequence());
        long nextUpdateTime = 0;
        long currentTime = System.currentTimeMillis();
        // Walks the sequence in order and stops at the first notification whose fire time has not
        // passed, so only a leading run is returned. A SPINNER entry is added when that next one
        // is under 15 s away. Example: fire times 10 s ago, 5 s ago and 8 s ahead give the first
        // two plus a SPINNER, with nextUpdateTime 8000.
        for (LifeLineNotification indexedNotification : sequence) {
            long whenToFireNotification = indexedNotification.firetime - currentTime;
            if (whenToFireNotification < 0) {
                // The fire time has passed, so the notification is shown
                visibleNotifications.add(indexedNotification);
            } else {
                // Show a spinner if the next notification is due within 15 seconds
                if (whenToFireNotification < 15000)
                visibleNotifications.add(new LifeLineNotification("SPINNER", 0.0));

                // Remember the time until the next notification fires
                nextUpdateTime = whenToFireNotification;
                break;
            }
        }

        // Update again shortly after the next notification fires
        if (nextUpdateTime != 0) {
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, normally the main thread. The refresh lands 500 ms after the
            // next fire time, for example 8500 ms for a notification 8000 ms ahead, when that
            // notification counts as past. Each call posts its own refresh, so repeated calls
            // queue several.
            Handler handler = new Handler();
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    update(new Action.StoryDataUpdated());
                }
            }, nextUpdateTime + 500);
        }

        return visibleNotifications;
    }

    /**
     * Returns a boolean indicating if a notification in a particular list index is either currently visible
     * or have played their intro animation, which indiates that they are 1) still visible or 2) once were visible
     * and are currently animating out.
     *
     * @param position The index you're wondering about.
     * @return A boolean value indicating if it's supposed to be visible
     */
    public boolean isPositionVisible(int position) {
        // Positions never marked, including any past the end of the flag list, read as not visible
        // instead of throwing.
        if (position >= mVisibleRows.size()) {
            return false;
        }
        return mVisibleRows.get(position).booleanValue();
    }

    // BFG Activity Methods --------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Phones are held to sensor portrait, while tablets, as flagged by the is_tablet resource,
        // keep their default orientation. The request is made before super.onCreate.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        sSharedStoryActivity = this;

        // One tree for the process, however often the activity is recreated
        if (Timber.treeCount() == 0) {
            Timber.plant(new CrashlyticsTree());
        }
        // StoryData gets the shared logger before any further StoryData call in this method.
        StoryData.getInstance(this).setLogger(LOGGER);



        // Everything below runs only with loaded data. Otherwise no layout is set and adapter,
        // mListView and mDebugButton stay null, which is why update and onResume test for null.
        if (StoryData.getInstance(this).isDataLoaded()) {
            mAudioEngine = AudioEngine.sharedInstance(this.getApplicationContext());
            setContentView(R.layout.activity_story);
            prefs = getSharedPreferences("com.tordazo.lifeline2.goog", MODE_PRIVATE);

            // On the very first run, pulse the glowing seal splash before revealing the story
            if (prefs.getBoolean("firstrun", true) == true) {
                // first time task
                Animation myFadeInAnimation = new AlphaAnimation(0, 1);
                myFadeInAnimation.setInterpolator(new LinearInterpolator());
                // A repeat count of 5 with REVERSE gives six 800 ms passes that alternate fade in
                // and fade out, so the glow pulses for 4800 ms and ends on a fade out before
                // onAnimationEnd runs.
                myFadeInAnimation.setRepeatCount(5);
                myFadeInAnimation.setDuration(800);
                myFadeInAnimation.setRepeatMode(Animation.REVERSE);
                myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ImageView splash = (ImageView) findViewById(R.id.seal_splash);
                        ImageView splashGlow = (ImageView) findViewById(R.id.seal_splash_glowing);
                        // Both splash images are hidden, emptied and removed from the animator,
                        // which releases their bitmaps before the animator switches children.
                        splash.setVisibility(View.GONE);
                        splashGlow.setVisibility(View.GONE);
                        splash.setImageBitmap(null);
                        splashGlow.setImageBitmap(null);
                        splash.setImageResource(android.R.color.transparent);
                        splashGlow.setImageResource(android.R.color.transparent);
                        ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.view_animator);
                        mainAnimator.removeViewInLayout(splash);
                        mainAnimator.removeViewInLayout(splashGlow);
                        getWindow().setBackgroundDrawableResource(R.drawable.background);
                        // setAnimateFirstView(true) lets the first child change animate. The out
                        // animation is set before the first showNext and the in animation only
                        // before the second. As a result the first switch uses just the 1.5 s fade
                        // out, and the second adds the 5 s fade in.
                        mainAnimator.setAnimateFirstView(true);
                        Animation outAnimation = new AlphaAnimation(1, 0);
                        outAnimation.setDuration(1500);
                        Animation inAnimation = new AlphaAnimation(0, 1);
                        inAnimation.setDuration(5000);
                        mainAnimator.setOutAnimation(outAnimation);
                        mainAnimator.showNext();
                        mainAnimator.setInAnimation(inAnimation);
                        mainAnimator.showNext();
                        final List<LifeLineNotification> sequence = getCurrentSequence();
                        // An empty sequence means no notification has fired yet, so the player is
                        // first asked for a notification style. That dialog's callback then
                        // triggers the Start waypoint.
                        if (sequence.size() == 0) {
                            showNotificationSettings(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                ImageView splashGlow = (ImageView) findViewById(R.id.seal_splash_glowing);
                splashGlow.setAnimation(myFadeInAnimation);
                splashGlow.startAnimation(myFadeInAnimation);

                // The flag is committed when the splash animation starts, not when it ends, so a
                // first launch that is interrupted still takes the else branch next time.
                prefs.edit().putBoolean("firstrun", false).commit();
            } else {
                // Later launches skip the splash. The images are emptied but not removed, and two
                // showNext calls with no animations set advance the animator two children at once.
                ViewAnimator mainAnimator = (ViewAnimator) findViewById(R.id.view_animator);
                ImageView splash = (ImageView) findViewById(R.id.seal_splash);
                ImageView splashGlow = (ImageView) findViewById(R.id.seal_splash_glowing);
                splashGlow.setImageBitmap(null);
                splashGlow.setImageResource(0);
                splashGlow.setImageDrawable(null);
                splash.setImageBitmap(null);
                splash.setImageResource(0);
                splash.setImageDrawable(null);
                getWindow().setBackgroundDrawableResource(R.drawable.background);

                // back to normal state
                mainAnimator.showNext();
                mainAnimator.showNext();
                final List<LifeLineNotification> sequence = getCurrentSequence();
                if (sequence.size() == 0) {
                    showNotificationSettings(true);
                }
            }

            // Paired with setFocusedWindow in onResume and removeWindow in onDestroy.
            ViewServer.get(this).addWindow(this);

            // Set up main list view adapter and the settings button
            ArrayList<LifeLineNotification> notifications = new ArrayList<LifeLineNotification>();
            // The adapter starts empty. The first update call finds its old count 0 and so marks
            // every row of the new sequence visible at once.
            adapter = new StoryListAdapter(this, notifications);
            mListView = (ListView) findViewById(R.id.listview);
            mListView.setAdapter(adapter);
            mSettingsButton = (ImageView) findViewById(R.id.settings_btn);

            // Bring up the debug menu appropriately.
            mDebugButton = (ImageView) findViewById(R.id.debug_btn);
            // The debug menu is wired only when the static flag is on; otherwise the button is
            // removed from layout with GONE.
            if (debug){
                enableDebugMenu();
            } else {
                mDebugButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewServer.get(this).removeWindow(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Music pauses only when the activity really leaves the foreground. During a rotation or
        // other configuration change, isChangingConfigurations is true and the music keeps
        // playing.
        if (mAudioEngine != null && mAudioEngine.mMediaPlayer != null && mAudioEngine.mMediaPlayer.isPlaying()) {
            if (!isChangingConfigurations()) {
                mAudioEngine.pauseMusic(this.getApplicationContext(), false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fullscreen is reapplied on every resume: through the window flag before Jelly Bean and
        // through the decor view's system UI flag from Jelly Bean on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // this implicitly clears all notifications created by the app
        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(this);
        notificationMgr.cancelAll();

        // Forget the notifications that were posted while the app was away
        StoryDataPhone.getInstance(this).getCurrentNotifications().clear();

        // Make sure the audio engine listener exists
        AudioEngineListener.getInstance(this);

        // Refresh the story list
        this.update(null);

        // Play the appropriate music for this game.
        if (StoryData.getInstance(this).isDataLoaded() && StoryData.getInstance(this).getMusicState()) {
            // mAudioEngine is still null if onCreate ran before the data was loaded, so it is
            // fetched here when music is due.
            if(mAudioEngine == null) {
                mAudioEngine = AudioEngine.sharedInstance(this);
            }
            mAudioEngine.playMusic(this);
        }
        ViewServer.get(this).setFocusedWindow(this);

        // Handle bringing the list view back to the bottom, and also handle this in the next frame
        if (mListView != null)
            if (mListView.getAdapter().getCount() > 0) {
                // The selection is set now and again in a posted Runnable, which runs after the
                // pending layout pass. This keeps the list on its last row even when it has not
                // yet been laid out with the new count.
                mListView.clearFocus();
                mListView.setSelection(mListView.getAdapter().getCount() - 1);
                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        mListView.setSelection(mListView.getAdapter().getCount() - 1);
                    }
                });
            }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While registered, the @Subscribe update method receives StoryDataUpdated events from the
        // bus; onStop unregisters, keeping the two calls paired with the started state.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is reapplied whenever window focus changes, for example when a dialog closes,
        // because the status bar can reappear while focus is elsewhere.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    // Custom Methods ------------------------------------------------------------------------------------

    /**
     * Opens the store page of the app for rating
     */
    public void rateApp(){
        LOGGER.logCustomEvent("Rate App Button Tapped");
        if("google".equalsIgnoreCase("GOOGLE")){
            Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {

            }
        }else {
            Uri uri = Uri.parse("amzn://apps/android?p=" + this.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {

            }
        }

    }

    public void setLastShowMessageTime(double amount) {
        // The cast applies before the multiply, so the fraction is dropped first. For example,
        // amount 0.5 gives (long) 2.5 = 2, storing a time 2000 ms before now; amount 3 stores the
        // current time.
        mLastShowMessageTime = System.currentTimeMillis() - (long) (mLastShowMessageTimeDebounce - amount) * 1000;
    }

    /**
     *  This is the brains behind keeping track of which rows should be visible, since those rows
     *  that are deemed visible once never un-become visible. This method exists to make visible a particular
     *  notification
     *
     * @param position The index of the row to mark visible
     */
    public void setPositionVisible(int position) {
        // Pads the list with false up to the requested index before setting it. For example, with
        // 2 flags and position 4, indices 2, 3 and 4 are added as false and then index 4 becomes
        // true.
        while (position >= mVisibleRows.size()) {
            mVisibleRows.add(false);
        }
        mVisibleRows.set(position, true);
    }

    // Dialog Popup Methods ------------------------------------------------------------------------------------


    /**
     * Show a dialog for changing game language.
     */
    public void showChangeLanguageDialog() {
        LOGGER.logCustomEvent("Change Language Dialog Viewed");
        // self lets the anonymous Callback refer to this activity, since this inside the Callback
        // is the Callback itself.
        final StoryActivity self = this;
        HashMap<String,Object> data = new HashMap<String, Object>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_change_language_text"));
        data.put("vertical", true);
        data.put("button0",getString(R.string.dialog_change_language_en_button));
        data.put("button1",getString(R.string.dialog_change_language_de_button));
        data.put("button2",getString(R.string.dialog_change_language_fr_button));
        data.put("button3",getString(R.string.dialog_change_language_jp_button));
        data.put("button4",getString(R.string.dialog_change_language_ru_button));

        Callback callback = new Callback() {
            @Override
            public void callback(int row) {
                // Rows 0 to 4 match button0 to button4 and set the codes en, de, fr, ja and ru. A
                // cancel passes -1, matches no case and still refreshes the settings dialog.
                switch (row) {
                    case 0:
                        StoryData.getInstance(getApplicationContext()).setLanguage("en");
                        break;
                    case 1:
                        StoryData.getInstance(getApplicationContext()).setLanguage("de");
                        break;
                    case 2:
                        StoryData.getInstance(getApplicationContext()).setLanguage("fr");
                        break;
                    case 3:
                        StoryData.getInstance(getApplicationContext()).setLanguage("ja");
                        break;
                    case 4:
                        StoryData.getInstance(getApplicationContext()).setLanguage("ru");
                        break;
                }
                // The refresh re-reads every settings label through lookUpWord after the change.
                // It relies on the settings dialog fields being bound, which holds because this
                // dialog is opened from that dialog.
                self.updateSettingsDialog();
            }
        };
        data.put("callback", callback);
        showMessage(data, true);
    }

    /**
     * Show the credits dialog (from the settings popup)
     */
    public void showCredits() {
        LOGGER.logCustomEvent("Show Credits Dialog Viewed");
        HashMap<String,Object> data = new HashMap<String, Object>();
        data.put("text", StoryData.getInstance(this).lookUpWord("credits_dialog"));
        // With noButtons all seven popup buttons are hidden, so the credits close only through the
        // close button, an outside touch or the back key. No callback is set, so nothing else
        // happens.
        data.put("noButtons",true);
        showMessage(data, true);
    }

    /**
     * Show the fast mode confirmation after the fast mode button is pressed.
     *
     */
    public void showFastConfirmation() {
        final StoryActivity self = this;
        HashMap<String,Object> data = new HashMap<String, Object>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_fast_confirmation"));
        Callback callback = new Callback() {
            @Override
            public void callback(int row) {
                // When confirmed, turn fast mode on.
                switch (row) {
                    // Only row 1 turns fast mode on. That is the right button, labelled with the
                    // dialog_yes word since no button1 is given. Row 0 and a cancel's -1 change
                    // nothing.
                    case 1:
                        StoryData.getInstance(getApplicationContext()).setFastState(true);
                        self.updateSettingsDialog();
                        break;
                }
            }
        };
        data.put("callback", callback);
        showMessage(data, true);
    }

    /**
     * Display the game over text.
     */
    public void showGameOver() {
        LOGGER.logCustomEvent("Game Over Dialog Viewed");
        final StoryActivity self = this;
        isStackFromBottom = false;

        // Turn both rewind and fast modes on
        StoryData.getInstance(getApplicationContext()).setRewindEnabled(true);
        // Game over unlocks both features. The next updateSettingsDialog shows the fast mode and
        // rewind frames, which stay hidden until these flags are set.
        StoryData.getInstance(getApplicationContext()).setFastForwardEnabled(true);

        // Tell the list to update
        update(null);

        // Offer rating the game or rewinding the story.
        HashMap<String,Object> data = new HashMap<String, Object>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_game_over"));
        data.put("button0", StoryData.getInstance(this).lookUpWord("dialog_game_over_rate"));
        data.put("button1", StoryData.getInstance(this).lookUpWord("dialog_rewind_story"));
        Callback callback = new Callback() {
            @Override
            public void callback(int row) {
                // button0, the left button, opens the store page, and button1, the right button,
                // opens the rewind picker. A cancel's -1 does nothing.
                switch (row) {
                    case 1:
                        // A null literal cannot convert to int, so this calls the Dialog overload,
                        // which then has no settings dialog to close.
                        self.showRewindConfirmation(null);
                        break;
                    case 0:
                        self.rateApp();

                }
            }
        };
        data.put("callback", callback);
        showMessage(data, true);
    }

    /**
     *  This method handles displaying a popup window with the supplied data, and then waiting for a callback
     *  off the one button the user chooses (if at all) after that. Calls that come too soon after the
     *  previous popup are ignored.
     * @param data Hashmap  - this typically comes down as a Hashmap of strings to objects of unknown
     *             type.
     * @param cancelable Boolean - whether the popup can be closed by touching outside it or by its close button
     */
    public void showMessage(HashMap<String, Object> data, boolean cancelable) {
        long currentTime = System.currentTimeMillis();
        // Drops a call that comes within 300 × 3 = 900 ms of the last accepted one. For example,
        // last at 10000 and now 10500 gives 10000 > 9600, so it returns without showing the dialog
        // or calling its callback.
        if (mLastShowMessageTime > currentTime - 300 * mLastShowMessageTimeDebounce) {
            return;
        }
        mLastShowMessageTime = currentTime;
        final Dialog alertDialog = new Dialog(StoryActivity.this);
        // cancelable controls only outside touches here and the close button below. setCancelable
        // is left at its default, so the back key can still cancel.
        alertDialog.setCanceledOnTouchOutside(cancelable);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_NOT_FOCUSABLE is kept on while the dialog is shown so that showing it does not take
        // focus and bring the system bars back.
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        View viewToShow = getLayoutInflater().inflate(R.layout.confirmation_popup,null);
        alertDialog.setContentView(viewToShow);

        // This is the standard font used for story data
        Typeface FavoriteFont = Typeface.createFromAsset(getAssets(), "fonts/AGaramondPro-Bold.otf");

        TextView popupMessageLabel = (TextView)viewToShow.findViewById(R.id.popup_label);
        popupMessageLabel.setTypeface(FavoriteFont, Typeface.BOLD);
        popupMessageLabel.setTextColor(getResources().getColor(R.color.black));
        // Set close button image
        final ImageView closeDialog = (ImageView)viewToShow.findViewById(R.id.dialog_close_button);
        // When cancelable is false the close button gets no listener and does nothing. When it is
        // wired it calls dismiss, which does not run the cancel listener, so it neither reports -1
        // nor resets the debounce.
        if (cancelable == true) {
            closeDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }


        if (data.get("text") != null) {
            popupMessageLabel.setText((String)data.get("text"));
            popupMessageLabel.setTypeface(FavoriteFont);
            // font_size must look up to a numeric string, or Float.parseFloat throws
            // NumberFormatException; the same holds for every button below that is sized from it.
            popupMessageLabel.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        }


        final Callback callback = (Callback)data.get("callback");
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The debounce is reset before the callback runs, so the callback can open a
                // follow-up popup at once, as showGameOver's rewind choice does. The button's tag
                // gives the row passed on.
                mLastShowMessageTime = 0;
                mAudioEngine.playSound(R.raw.button_tap, StoryActivity.this.getApplicationContext());

                if (callback != null) {
                    callback.callback((Integer)v.getTag());
                }
                // The dialog closes after the callback returns, whatever the callback did.
                alertDialog.dismiss();
            }
        };

        // There are three layouts. noButtons hides all seven buttons. vertical uses the
        // top-to-bottom column for button0 to button4. Otherwise a left/right pair is shown.
        // noButtons takes priority when both flags are set.
        if (data.get("noButtons") != null && ((Boolean)data.get("noButtons")).booleanValue()) {
            viewToShow.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
            viewToShow.findViewById(R.id.popup_button_right).setVisibility(View.GONE);

            viewToShow.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
            viewToShow.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
            viewToShow.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
            viewToShow.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
            viewToShow.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
        } else if (data.get("vertical") != null && ((Boolean)data.get("vertical")).booleanValue()) {
            viewToShow.findViewById(R.id.popup_button_left).setVisibility(View.GONE);
            viewToShow.findViewById(R.id.popup_button_right).setVisibility(View.GONE);

            // Each vertical row appears only if its key exists, so three labels give three rows.
            // Keys after button4 get no row, and the tag set on each row is the row's key number.
            if (data.get("button0") != null) {
                ((Button)viewToShow.findViewById(R.id.popup_button_top)).setText((String)data.get("button0"));
                ((Button)viewToShow.findViewById(R.id.popup_button_top)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                viewToShow.findViewById(R.id.popup_button_top).setTag(Integer.valueOf(0));
                viewToShow.findViewById(R.id.popup_button_top).setOnClickListener(listener);
                ((Button)viewToShow.findViewById(R.id.popup_button_top)).setTypeface(FavoriteFont);
            } else {
                viewToShow.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
            }
            if (data.get("button1") != null) {
                ((Button)viewToShow.findViewById(R.id.popup_button_mid)).setText((String)data.get("button1"));
                ((Button)viewToShow.findViewById(R.id.popup_button_mid)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                viewToShow.findViewById(R.id.popup_button_mid).setTag(Integer.valueOf(1));
                viewToShow.findViewById(R.id.popup_button_mid).setOnClickListener(listener);
                ((Button)viewToShow.findViewById(R.id.popup_button_mid)).setTypeface(FavoriteFont);
            } else {
                viewToShow.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
            }
            if (data.get("button2") != null) {
                ((Button)viewToShow.findViewById(R.id.popup_button_bottom)).setText((String)data.get("button2"));
                ((Button)viewToShow.findViewById(R.id.popup_button_bottom)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                viewToShow.findViewById(R.id.popup_button_bottom).setTag(Integer.valueOf(2));
                viewToShow.findViewById(R.id.popup_button_bottom).setOnClickListener(listener);
                ((Button)viewToShow.findViewById(R.id.popup_button_bottom)).setTypeface(FavoriteFont);
            } else {
                viewToShow.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
            }
            if (data.get("button3") != null) {
                ((Button)viewToShow.findViewById(R.id.popup_button_bottom2)).setText((String)data.get("button3"));
                ((Button)viewToShow.findViewById(R.id.popup_button_bottom2)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                viewToShow.findViewById(R.id.popup_button_bottom2).setTag(Integer.valueOf(3));
                viewToShow.findViewById(R.id.popup_button_bottom2).setOnClickListener(listener);
                ((Button)viewToShow.findViewById(R.id.popup_button_bottom2)).setTypeface(FavoriteFont);
            } else {
                viewToShow.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
            }
            if (data.get("button4") != null) {
                ((Button)viewToShow.findViewById(R.id.popup_button_bottom3)).setText((String)data.get("button4"));
                ((Button)viewToShow.findViewById(R.id.popup_button_bottom3)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
                viewToShow.findViewById(R.id.popup_button_bottom3).setTag(Integer.valueOf(4));
                viewToShow.findViewById(R.id.popup_button_bottom3).setOnClickListener(listener);
                ((Button)viewToShow.findViewById(R.id.popup_button_bottom3)).setTypeface(FavoriteFont);
            } else {
                viewToShow.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
            }
        } else {
            viewToShow.findViewById(R.id.popup_button_top).setVisibility(View.GONE);
            viewToShow.findViewById(R.id.popup_button_mid).setVisibility(View.GONE);
            viewToShow.findViewById(R.id.popup_button_bottom).setVisibility(View.GONE);
            viewToShow.findViewById(R.id.popup_button_bottom2).setVisibility(View.GONE);
            viewToShow.findViewById(R.id.popup_button_bottom3).setVisibility(View.GONE);
            // The left button is always shown, drawn selected in gold and tagged 0, with button0's
            // label or the dialog_no word. The right button is tagged 1 and labelled with button1
            // or the dialog_yes word.
            Button button = (Button) viewToShow.findViewById(R.id.popup_button_left);
            button.setSelected(true);
            button.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
            button.setTextColor(Color.rgb(255, 224, 91));
            if (data.get("button0") != null) {
                button.setText((String)data.get("button0"));
            } else {
                button.setText(StoryData.getInstance(this).lookUpWord("dialog_no"));
            }
            ((Button)viewToShow.findViewById(R.id.popup_button_left)).setTypeface(FavoriteFont);
            viewToShow.findViewById(R.id.popup_button_left).setTag(Integer.valueOf(0));
            viewToShow.findViewById(R.id.popup_button_left).setOnClickListener(listener);
            ((Button) viewToShow.findViewById(R.id.popup_button_left)).setTypeface(FavoriteFont);
            if (data.get("button1") != null) {
                ((Button)viewToShow.findViewById(R.id.popup_button_right)).setText((String)data.get("button1"));
                ((Button)viewToShow.findViewById(R.id.popup_button_right)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
            } else {
                ((Button)viewToShow.findViewById(R.id.popup_button_right)).setText(StoryData.getInstance(this).lookUpWord("dialog_yes"));
                ((Button)viewToShow.findViewById(R.id.popup_button_right)).setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
            }
            viewToShow.findViewById(R.id.popup_button_right).setTag(Integer.valueOf(1));
            viewToShow.findViewById(R.id.popup_button_right).setOnClickListener(listener);
            ((Button) viewToShow.findViewById(R.id.popup_button_right)).setTypeface(FavoriteFont);
        }

        // Set the dialog to be translucent and fullscreen
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog window is made fullscreen the same way as the activity, before show; its
        // flags are then copied from the activity after show.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // A cancel, from an outside touch when allowed or from the back key, resets the debounce
        // and reports -1 to the callback.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mLastShowMessageTime = 0;
                if (callback != null) {
                    callback.callback(-1);
                }

            }
        });
        alertDialog.show();
        alertDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Asks for separate notifications (row 0) or clustered inbox-style ones (row 1) and stores the
     * choice in StoryData. With startGame true, the dialog cannot be closed by an outside touch or
     * its close button. The Start waypoint is then triggered for any row, including -1 from a
     * back-key cancel.
     */
    public void showNotificationSettings(final boolean startGame) {
        LOGGER.logCustomEvent("Notification Settings Dialog Viewed");
        HashMap<String,Object> data = new HashMap<String, Object>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_notification_settings"));
        data.put("button0", StoryData.getInstance(this).lookUpWord("dialog_notification_separate"));
        data.put("button1", StoryData.getInstance(this).lookUpWord("dialog_notification_clustered"));
        Callback callback = new Callback() {
            @Override
            public void callback(int row) {
                if (row == 1) {
                    StoryData.getInstance(getApplicationContext()).setInboxStyleNotifications(true);
                    LOGGER.logCustomEvent("User Set Inbox Style Notifications");
                } else if (row == 0) {
                    LOGGER.logCustomEvent("User Set Separate Notifications");
                    StoryData.getInstance(getApplicationContext()).setInboxStyleNotifications(false);
                }
                if (startGame) {
                    StoryData.getInstance(getApplicationContext()).triggerWayPoint("Start");
                }
            }
        };
        data.put("callback", callback);
        showMessage(data, !startGame);
    }

    /**
     * Yes/no dialog that resets the story to the given index only when the right button, row 1, is
     * chosen. Row 0 or a cancel leaves the story as it is.
     */
    public void showRewindConfirmation(final int index) {
        isStackFromBottom = false;
        HashMap<String,Object> data = new HashMap<String, Object>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_rewind_time"));
        Callback callback = new Callback() {
            @Override
            public void callback(int row) {

                if (row == 1) {
                    StoryData.getInstance(getApplicationContext()).resetToIndex(index);
                }
            }
        };
        data.put("callback", callback);
        showMessage(data, true);
    }

    /**
     * Shows a dialog with one button per rewind option from StoryData and rewinds the story to
     * the chosen one, closing the settings dialog if one is given.
     *
     * @param settingsDialog The settings dialog to close after rewinding, or null
     */
    public void showRewindConfirmation(final Dialog settingsDialog) {
        isStackFromBottom = false;
        HashMap<String,Object> data = new HashMap<String, Object>();
        data.put("text", StoryData.getInstance(this).lookUpWord("dialog_rewind_confirmation"));
        data.put("vertical", true);
        int index = 0;
        // Button i gets the looked-up label of rewindOptions[i].first, so the callback's row
        // indexes the same array. With more than five options the extras get no button, and with
        // none the dialog shows only its text.
        final Pair<String,Integer>[] rewindOptions = StoryData.getInstance(this).rewindOptions();
        for (Pair<String, Integer> pair : rewindOptions) {
            data.put("button" + index, StoryData.getInstance(this).lookUpWord(pair.first));
            index++;
        }
        Callback callback = new Callback() {
            @Override
            public void callback(int row) {

                // A cancel's -1 is skipped before the array is indexed. Any other row selects the
                // option whose second value is passed to resetToIndex.
                if (row > -1) {
                    // Get appropriate Pair from rewind options and grab the int from it.
                    Log.d(TAG, "callback: " + row);
                    Pair<String, Integer> option = rewindOptions[row];
                    StoryData.getInstance(getApplicationContext()).resetToIndex(option.second);
                    if (settingsDialog != null) {
                        settingsDialog.dismiss();
                    }

                }
            }
        };
        data.put("callback", callback);
        showMessage(data, true);
    }





    /**
     * This handles updating the screen. It replaces the list adapter's notifications with the
     * current sequence, keeps the visible-row flags in step with it and tells the list to redraw.
     *
     * @param notificationEvent The bus event that triggered the update; may be null.
     */
    @Subscribe
    public void update(Action.StoryDataUpdated notificationEvent) {
        // adapter is null until onCreate has run with loaded data, so calls from onResume,
        // showGameOver or the bus before then do nothing.
        if (adapter != null) {
            // Number of notifications shown before this update
            int count = adapter.notificationList.size();

            // Get the current sequence
            final List<LifeLineNotification> sequence = getCurrentSequence();

            // Replace existing sequence
            adapter.notificationList = sequence;
            // On the first fill, every row is marked visible at once, so notifications already in
            // the past count as shown rather than appearing one by one.
            if (count == 0) {
                // In case the player starts out with notifications occuring in the past
                mVisibleRows = new ArrayList<Boolean>();
                for (int i = 0; i < adapter.notificationList.size(); i++) {
                    mVisibleRows.add(true);
                }
            } else if (adapter.notificationList.size() < mVisibleRows.size()) {
                // When the list shrinks, flags past the new length are dropped: 7 flags and 4 rows
                // keep flags 0 to 3. When the list grows, the extra rows are left to
                // setPositionVisible.
                if (adapter.notificationList.size() == 0) {
                    mVisibleRows = new ArrayList<Boolean>();
                } else {
                    mVisibleRows = new ArrayList(mVisibleRows.subList(0, adapter.notificationList.size()));
                }
            }
            // Stacking from the bottom is switched off when the list has no rows, or when every
            // row fits on screen. For example, positions 0 to 4 visible is 5 rows, so an adapter
            // count of 5 or less turns it off.
            if (mListView.getCount() <= 0
                    || (mListView.getLastVisiblePosition() - mListView.getFirstVisiblePosition()) + 1 >= adapter.getCount()) {
                mListView.setStackFromBottom(false);
            }
            adapter.notifyDataSetChanged();

            // The old count is 0 on the first fill and whenever the list was empty before. Each
            // such pass posts another update 500 ms later, so while the sequence stays empty the
            // list is refreshed every 500 ms.
            if (count == 0) {
                Handler handler = new Handler();
                handler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        update(new Action.StoryDataUpdated());
                    }
                }, 500);
            }

            if (mAudioEngine == null) {
                mAudioEngine = AudioEngine.sharedInstance(this);
            }
        }
    }


    /**
     * Writes to the fields bound by displaySettings, so it must not run before that dialog has
     * opened once, or it throws NullPointerException.
     */
    public void updateSettingsDialog() {
        // Music on/off
        if(StoryData.getInstance(this).getMusicState()) {
            mMusicSwitchImage.setImageResource(R.drawable.icon_music_on);
        } else {
            mMusicSwitchImage.setImageResource(R.drawable.icon_music_off);
        }

        // Sound on/off
        if(StoryData.getInstance(this).getSoundState()) {
            mSoundSwitchImage.setImageResource(R.drawable.icon_sound_on);
        } else {
            mSoundSwitchImage.setImageResource(R.drawable.icon_sound_off);
        }

        // Fast mode and rewind available?
        if(StoryData.getInstance(getApplicationContext()).getFastForwardEnabled()) {
            mFastModeFrame.setVisibility(View.VISIBLE);
        } else {
            mFastModeFrame.setVisibility(View.GONE);
        }
        if(StoryData.getInstance(getApplicationContext()).getRewindEnabled()) {
            mRewindStoryFrame.setVisibility(View.VISIBLE);
        } else {
            mRewindStoryFrame.setVisibility(View.GONE);
        }

        // Fast mode on?
        if(StoryData.getInstance(this).getFastState()) {
            mFastModeButton.setText(StoryData.getInstance(this).lookUpWord("hud_turn_fast_mode_off"));
            mFastModeButton.setSelected(true);
            mFastModeImage.setImageResource(R.drawable.icon_slow);

        } else {
            mFastModeButton.setText(StoryData.getInstance(this).lookUpWord("hud_turn_fast_mode_on"));
            mFastModeButton.setSelected(false);
            mFastModeImage.setImageResource(R.drawable.icon_fast);
        }

        // Translated fields
        mNotificationSettingsButton.setText(StoryData.getInstance(this).lookUpWord("hud_notification_settings"));
        mChangeLanguageButton.setText(StoryData.getInstance(this).lookUpWord("hud_change_language"));
        mRatingsButtonText.setText(StoryData.getInstance(this).lookUpWord("hud_rate_the_game"));
        mCreditsButton.setText(StoryData.getInstance(this).lookUpWord("credits"));
        mRewindButton.setText(StoryData.getInstance(this).lookUpWord("hud_rewind_story"));
        mSoundtrackButton.setText(StoryData.getInstance(this).lookUpWord("hud_soundtrack"));
        // The title is the looked-up word converted to upper case.
        mSettingsDialogTitle.setText(StoryData.getInstance(this).lookUpWord("hud_settings").toUpperCase());

        // Font size

        mNotificationSettingsButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mChangeLanguageButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mCreditsButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mRewindButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mRatingButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mMusicSwitch.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mSoundSwitch.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mFastModeButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mRewindButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mSoundtrackButton.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mRatingsButtonText.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));
        mSettingsDialogTitle.setTextSize(Float.parseFloat(StoryData.getInstance(this).lookUpWord("font_size")));

    }
}
