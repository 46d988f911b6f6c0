package com.telvator.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvator.lifeline2.AudioEngine;
import com.telvator.lifeline2.AudioEngineListener;
import com.telvator.lifeline2.R;
import com.telvator.lifeline2.SplashActivity;
import com.telvator.lifeline2.StoryActivity;
import com.telvator.lifeline2.StoryDataPhone;
import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.StoryData;
import com.tordazo.lifelineengine.StorySaverService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

/**
 * Plays Android's part around the app under Robolectric: media for the raw sounds, the services
 * the app starts, the alarms it sets, the activities it opens and the passing of time.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity screen;
    /** What the app opened outside itself: store and web pages. */
    public final List<Intent> opened = new ArrayList<>();
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** A fresh process: the singletons of an earlier test are dropped. */
    public Host() {
        setStatic(StoryData.class, "sSharedStoryData", null);
        setStatic(StoryDataPhone.class, "storyDataPhone", null);
        setStatic(AudioEngine.class, "mSharedInstance", null);
        setStatic(AudioEngineListener.class, "audioEngineListener", null);
        AudioEngine.mCurrentMusicWaypoint = "default";
        StoryActivity.debug = false;
        showBusTheSubscriber();
        for (Field field : R.raw.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue; // Robolectric's own field
            }
            try {
                DataSource source = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + field.getInt(null));
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(600000, 0));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher and follows it to the story screen. */
    public Host launch() {
        screen = start(Robolectric.buildActivity(SplashActivity.class));
        settle();
        return this;
    }

    private Activity start(ActivityController<?> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    /** The player leaves the app: the story screen goes to the background. */
    public void leave() {
        started.get(started.size() - 1).pause().stop();
        settle();
    }

    /** The player opens the app again. */
    public void back() {
        started.get(started.size() - 1).restart().resume();
        settle();
    }

    /** Ends the activities started, so that none stays on the bus for the next test. */
    public void close() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's instrumented copy of a method keeps its annotations but is private, which
     * Otto refuses; the bus is shown StoryActivity's public subscriber alone.
     */
    @SuppressWarnings("unchecked")
    private static void showBusTheSubscriber() {
        try {
            Class<?> finder = Class.forName("com.squareup.otto.AnnotatedHandlerFinder");
            Field producers = finder.getDeclaredField("PRODUCERS_CACHE");
            Field subscribers = finder.getDeclaredField("SUBSCRIBERS_CACHE");
            producers.setAccessible(true);
            subscribers.setAccessible(true);
            ((Map<Class<?>, Object>) producers.get(null)).put(StoryActivity.class, new HashMap<>());
            Map<Class<?>, Set<Method>> handlers = new HashMap<>();
            handlers.put(Action.StoryDataUpdated.class,
                    Collections.singleton(StoryActivity.class.getMethod("update", Action.StoryDataUpdated.class)));
            ((Map<Class<?>, Object>) subscribers.get(null)).put(StoryActivity.class, handlers);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due now: main looper tasks, the engine's worker, started services and activities. */
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            drainWorker();
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = screen == null ? null : shadowOf(screen).getNextStartedActivity();
            if (service == null && activity == null) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (service != null && StorySaverService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(StorySaverService.class, service).create().handleIntent();
            }
            if (activity != null && activity.getComponent() != null
                    && StoryActivity.class.getName().equals(activity.getComponent().getClassName())) {
                ActivityController<?> previous = started.get(started.size() - 1);
                previous.pause();
                screen = start(Robolectric.buildActivity(StoryActivity.class, activity));
                if (previous.get().isFinishing()) {
                    previous.stop().destroy();
                    started.remove(previous);
                }
            } else if (activity != null) {
                opened.add(activity);
            }
        }
    }

    /** Waits for the tasks queued on the engine's single worker thread. */
    public static void drainWorker() {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        StoryData.runWithExecutor(marker);
        try {
            marker.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets time pass, firing each alarm when its time comes. */
    public void advance(Duration duration) {
        long end = ShadowSystem.currentTimeMillis() + duration.toMillis();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        while (true) {
            ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
            long step = next == null || next.triggerAtTime > end ? end : Math.max(next.triggerAtTime, ShadowSystem.currentTimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step - ShadowSystem.currentTimeMillis()));
            settle();
            if (next == null || next.triggerAtTime > end) {
                return;
            }
            alarms.fireAlarm(next);
            settle();
        }
    }

    public ListView list() {
        return (ListView) screen.findViewById(R.id.listview);
    }

    /** Each story row as the list draws it. */
    public List<View> rows() {
        List<View> rows = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    public List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                open.add(dialog);
            }
        }
        return open;
    }

    /** The visible texts of a view, one for each text view or button, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** What the screen shows: the story rows, then each open dialog. */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        if (screen instanceof StoryActivity && list() != null) {
            for (View row : rows()) {
                out.append("| ").append(String.join(" / ", texts(row))).append('\n');
            }
        }
        for (Dialog dialog : dialogs()) {
            out.append("[dialog] ").append(String.join(" / ", texts(dialog.getWindow().getDecorView()))).append('\n');
        }
        return out.toString();
    }

    /**
     * Taps the view showing the text: in the newest open dialog first, then in the story rows.
     * "#name" taps the view with that id instead.
     */
    public void tap(String label) {
        View view = null;
        if (label.startsWith("#")) {
            int id = app.getResources().getIdentifier(label.substring(1), "id", app.getPackageName());
            List<Dialog> open = dialogs();
            view = open.isEmpty() ? screen.findViewById(id) : open.get(open.size() - 1).findViewById(id);
        }
        List<Dialog> open = dialogs();
        for (int i = open.size() - 1; i >= 0 && view == null; i--) {
            view = find(open.get(i).getWindow().getDecorView(), label);
        }
        for (View row : screen instanceof StoryActivity ? rows() : new ArrayList<View>()) {
            if (view == null) {
                view = find(row, label);
            }
        }
        if (view == null) {
            throw new AssertionError("nothing shows \"" + label + "\" on\n" + screenText());
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        advance(Duration.ofSeconds(1));
    }

    public StoryData story() {
        return StoryData.getInstance(app);
    }

    /** Takes each step in turn. */
    public void play(String... steps) {
        for (String step : steps) {
            step(step);
        }
    }

    /** One step of play: "+N" lets N seconds pass, "=text" types, anything else is tapped. */
    public void step(String step) {
        if (step.startsWith("+")) {
            advance(Duration.ofSeconds(Long.parseLong(step.substring(1))));
        } else if (step.startsWith("=")) {
            type(step.substring(1));
        } else {
            tap(step);
        }
    }

    /** Types into the text field of the newest open dialog. */
    public void type(String text) {
        List<Dialog> open = dialogs();
        ((EditText) open.get(open.size() - 1).findViewById(R.id.editTextDialogUserInput)).setText(text);
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
