/*
 * Bridges the story engine to Android alarms and notifications. StoryData takes this object as its
 * notification scheduler, and scheduleNotifications turns each displayable story line into an
 * exact RTC alarm whose broadcast reaches NotificationScheduler with message, title, wear text and
 * ids as extras. Each alarm is told apart by an action string from a rolling counter of 1 to 101,
 * and cancelAllAlarms sweeps that same range. Waypoint and text-input requests from the UI or from
 * a notification are forwarded to StoryData on its executor. Notification-driven waypoints wait
 * until story data has loaded.
 */
package com.telvator.lifeline2;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tordazo.lifelineengine.DataLoadedCallbackListener;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.NotificationSchedulerInterface;
import com.tordazo.lifelineengine.StoryData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class StoryDataPhone implements NotificationSchedulerInterface {

	/**
	 * Single shared instance. Its context comes from the first getInstance call only and is kept
	 * for every later call.
	 */
	static StoryDataPhone storyDataPhone;
    Context context;
	Executor executor;
    List<NotificationScheduler.NotificationUpdateObject> currentNotifications = new ArrayList<>();

    ArrayList<Integer> pendingAlarmInts = new ArrayList<>();
	int mAlarmInt = 0;

	/**
	 * Re-registers the instance with StoryData as scheduler on every call, but the context
	 * argument is ignored once the instance exists.
	 */
	public static StoryDataPhone getInstance(Context context){
		if(storyDataPhone == null){
			storyDataPhone = new StoryDataPhone();
            storyDataPhone.context = context;
		}

        StoryData.getInstance(context).setNotificationScheduler(storyDataPhone);

		return storyDataPhone;
	}

	@Override
	public void cancelAllAlarms(){
		// Sweeps actions 0 through 101, which covers every value getAlarmInt hands out (1 to 101).
		// PendingIntent matching uses the action string, so each pass rebuilds and cancels the
		// alarm stored under that number.
		for(int i = 0; i <= 101; i ++){
			Intent notificationIntent = new Intent(context, NotificationScheduler.class);
			notificationIntent.setAction(i + "");
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(alarmIntent);

		}
	}

	@Override
    public void cancelAllNotifications(){
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		manager.cancelAll();
	}

	/**
	 * Rolls from 1 up to 101, then restarts. At 100 it returns 101; at 101 it resets to 0 and
	 * returns 1. A batch of more than 101 alarms reuses action strings, and FLAG_CANCEL_CURRENT
	 * then replaces the earlier alarm with that action.
	 */
	public int getAlarmInt(){
		if(mAlarmInt > 100)
			mAlarmInt = 0;

		mAlarmInt++;
		return mAlarmInt;
	}

    public List<NotificationScheduler.NotificationUpdateObject> getCurrentNotifications(){
        return currentNotifications;
    }

    public void resetToIndex(final int index){
        cancelAllNotifications();
        StoryData.getInstance(context).resetToIndex(index);
    }

	@Override
	public void scheduleNotifications(List<LifeLineNotification> notifications) {
		// i counts only lines that are actually scheduled, giving per-batch notification ids 1, 2,
		// 3 in order.
		int i = 0;
		for(LifeLineNotification notification : notifications){
			// Choice prompts (exact upper-case match), seal markers and game-over markers produce
			// no alarm and do not advance i.
			if(notification.alertBody.equals("CHOICE"))
				continue;

			if(notification.alertBody.equalsIgnoreCase("showseal")){
				continue;
			}

			if(notification.alertBody.equalsIgnoreCase("gameover")){
				continue;
			}

			i++;

			Intent notificationIntent = new Intent(context, NotificationScheduler.class);
			// Text-input lines are shown as two localized phrases joined by " ... " instead of the
			// raw marker text.
			if(notification.alertBody.contains("textinput")){
				notificationIntent.putExtra("message", StoryData.getInstance(context).lookUpWord("story_my_name_is") + " ... " + StoryData.getInstance(context).lookUpWord("story_respond"));
			}else {
				notificationIntent.putExtra("message", notification.alertBody);
			}
			notificationIntent.putExtra("title", context.getString(R.string.taylor));
			notificationIntent.putExtra("wearBody", notification.wearBody);

            // The localized waiting and restart messages share the fixed id 404, while all other
            // lines use the running count.
            if(notification.alertBody.equalsIgnoreCase(StoryData.getInstance(context).lookUpWord("story_taylor_is_waiting_for_you")) || notification.alertBody.equalsIgnoreCase(StoryData.getInstance(context).lookUpWord("story_restart_the_story"))) {
                notificationIntent.putExtra("id", 404);
            }else{
                notificationIntent.putExtra("id", i);
            }
			notificationIntent.putExtra("identifier", notification.category);

			int alarmInt = getAlarmInt();
			notificationIntent.setAction(alarmInt + "");

			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			pendingAlarmInts.add(alarmInt);

			// From KitKat on, set() may be deferred and batched, so setExact keeps the exact fire
			// time. RTC reads firetime as wall-clock milliseconds and does not wake the device.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC, notification.firetime, alarmIntent);
			} else {
				alarmManager.set(AlarmManager.RTC, notification.firetime, alarmIntent);
			}
		}
	}

    public void setTextInput(final String value, final String line){
        StoryData.runWithExecutor(new Runnable() {
            @Override
            public void run() {
                StoryData.getInstance(context).setTextInput(value, line);
            }
        });
    }

    /**
     * Shown notifications are cleared on the calling thread before the engine advances on its
     * executor.
     */
    public void triggerWayPoint(final String waypoint){
        cancelAllNotifications();

        StoryData.runWithExecutor(new Runnable() {
            @Override
            public void run() {
                StoryData.getInstance(context).triggerWayPoint(waypoint);
            }
        });
    }

    /**
     * If data is not loaded yet, the waypoint is deferred to a one-shot listener that removes
     * itself after firing.
     */
    public void triggerWayPointFromNotification(final String waypoint){
        if(StoryData.getInstance(context).isDataLoaded()){
            triggerWayPoint(waypoint);
        }else {
            StoryData.getInstance(context).setDataCallbackListener(new DataLoadedCallbackListener() {
                @Override
                public void execute() {
                    triggerWayPoint(waypoint);
                    StoryData.getInstance(context).removeCallbackListener(this);
                }
            });
        }
    }

}
