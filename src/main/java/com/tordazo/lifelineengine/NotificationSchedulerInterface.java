package com.tordazo.lifelineengine;

import java.util.List;

/**
 * Posts the story's lines as notifications at their fire times.
 */
public interface NotificationSchedulerInterface {
    void cancelAllAlarms();

    void cancelAllNotifications();

    void scheduleNotifications(List<LifeLineNotification> notifications);
}
