/*
 * Receives the app's notification broadcasts and acts on the intent action. An action that parses
 * as a number posts a story message as a notification, built from the message, identifier, title
 * and id extras with custom collapsed and expanded layouts. When the message asks for a reply, the
 * notification also gets two choice buttons whose taps come back here. In inbox style, recent
 * messages stack in a list from StoryDataPhone and are redrawn into one notification; otherwise
 * each message gets its own grouped notification. A dismissal clears the stack, and any other
 * action is a chosen reply that StoryDataPhone turns into a waypoint.
 */
package com.telvator.lifeline2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.MGMushParser;
import com.tordazo.lifelineengine.StoryData;

import java.util.List;
import java.util.regex.Pattern;

public class NotificationScheduler extends BroadcastReceiver
{
  /**
   * Stacked messages for the inbox-style notification, fetched again from StoryDataPhone on each
   * broadcast once data is loaded.
   */
  List<NotificationUpdateObject> currentIntents;
  /**
   * Put on each per-message notification so the system can bundle them together.
   */
  static final String GROUP_KEY_TAYLOR = "group_taylor_communications";

  /**
   * Picks the hand status icon from Lollipop on and the other drawable on older releases.
   */
  private int getNotificationIcon() {
    boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    return useWhiteIcon ? R.drawable.ic_stat_notification_icon_hand : R.drawable.android_notification_icon;
  }

  // Floating-point pattern: numeric actions are notifications to post, other actions are waypoints
  final String Digits = "(\\p{Digit}+)";
  final String HexDigits = "(\\p{XDigit}+)";
  // an exponent is 'e' or 'E' followed by an optionally
  // signed decimal integer.
  final String Exp = "[eE][+-]?" + Digits;
  /**
   * The whole action must match, so "42" and "3.5e2" are notification actions, while
   * "dismissed:42" and "goodbye" are not.
   */
  final String fpRegex =
      ("[\\x00-\\x20]*"+  // Optional leading "whitespace"
          "[+-]?" + // Optional sign character
          "(NaN|" +  // "NaN" string
          "Infinity|" +  // "Infinity" string

          // A decimal floating-point string representing a finite positive
          // number without a leading sign has at most five basic pieces:
          // Digits . Digits ExponentPart FloatTypeSuffix
          //
          // Since this method allows integer-only strings as input
          // in addition to strings of floating-point literals, the
          // two sub-patterns below are simplifications of the grammar
          // productions from section 3.10.2 of
          // The Java Language Specification.

          // Digits ._opt Digits_opt ExponentPart_opt FloatTypeSuffix_opt
          "((("+Digits+"(\\.)?("+Digits+"?)("+Exp+")?)|"+

          // . Digits ExponentPart_opt FloatTypeSuffix_opt
          "(\\.("+Digits+")("+Exp+")?)|"+

          // Hexadecimal strings
          "((" +
          // 0[xX] HexDigits ._opt BinaryExponent FloatTypeSuffix_opt
          "(0[xX]" + HexDigits + "(\\.)?)|" +

          // 0[xX] HexDigits_opt . HexDigits BinaryExponent FloatTypeSuffix_opt
          "(0[xX]" + HexDigits + "?(\\.)" + HexDigits + ")" +

          ")[pP][+-]?" + Digits + "))" +
          "[fFdD]?))" +
          "[\\x00-\\x20]*");// Optional trailing "whitespace"

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    // the story data may not be loaded yet (e.g. app closed but notification interacted with),
    // so schedule this for retry until it is
    if (!StoryData.getInstance(context).isDataLoaded()) {
      // new Handler() binds to the looper of the receiver's thread, so the retry runs there every
      // 500 ms until loading finishes; this broadcast has already returned by then.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() { onReceive(context, intent);
        }
      }, 500);
      return;
    }

    // Fetched only after the data check above, so the list reflects loaded story data.
    currentIntents = StoryDataPhone.getInstance(context).getCurrentNotifications();
    // Chooses between one stacked notification and one notification per message.
    boolean inboxStyleNotifications = StoryData.getInstance(context).getInboxStyleNotifications();

    if (Pattern.matches(fpRegex, intent.getAction()))
    {
        String message = intent.getStringExtra("message");
        String identifier = intent.getStringExtra("identifier");
        String title = intent.getStringExtra("title");
        String wearBody = intent.getStringExtra("wearBody");
        // Defaults to 0 when absent; in per-message mode this is also the id passed to notify.
        int id = intent.getIntExtra("id", 0);

        if (wearBody == null)
        {
            // When there is no wear text, the localized incoming-communication wording is used.
            wearBody = StoryData.getInstance(context).lookUpWord("story_incoming_communication");
        }

        // should NOT be hitting this.
        if (message.isEmpty()) {
          return;
        }

        // if app in foreground don't send us a notification
        if (LifeLineApplication.isActivityVisible()) {
          // The stack is also emptied, so the first notification after leaving the app starts a
          // fresh stack.
          currentIntents.clear();
          return;
        }

        if(inboxStyleNotifications)
        {
            // Indexes 0 and 1 are read below whenever the message is a reply prompt, so such a
            // prompt needs at least two choices for this identifier.
            List<Action> currentChoices = StoryData.getInstance(context).getChoices(identifier);
            PendingIntent response_1_pending = null;
            PendingIntent response_2_pending = null;

            // A reply prompt contains the localized respond marker but not the my-name-is text;
            // only then are the two reply intents built.
            if (message.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {
                // Both broadcasts use request code 0 and no flags but differ in action, so the
                // system keeps them as separate PendingIntents and each tap delivers its own
                // choice identifier back to onReceive.
                Intent response_1 = new Intent(context, NotificationScheduler.class);
                response_1.setAction(currentChoices.get(0).identifier);
                response_1_pending = PendingIntent.getBroadcast(context, 0, response_1, 0);
                Intent response_2 = new Intent(context, NotificationScheduler.class);
                response_2.setAction(currentChoices.get(1).identifier);
                response_2_pending = PendingIntent.getBroadcast(context, 0, response_2, 0);
            }

            Intent launchIntent = new Intent(context, SplashActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(SplashActivity.class);
            stackBuilder.addNextIntent(launchIntent);
            // Opens the app through the splash screen with its parent stack; FLAG_CANCEL_CURRENT
            // replaces any earlier pending intent of this kind, while the per-message branch
            // updates it in place.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent dismissedIntent = new Intent(context, NotificationScheduler.class);
            // The id is appended to the action, but the dismissal branch checks only the prefix,
            // so any dismissal clears the whole stack.
            dismissedIntent.setAction("dismissed:" + id);
            PendingIntent dismissedPendingIntent = PendingIntent.getBroadcast(context, 0, dismissedIntent, 0);

            // The expanded view; it is filled in after the notification is built, and those edits
            // still apply because notify runs last.
            RemoteViews actions = new RemoteViews(context.getPackageName(), R.layout.notification_action_layout);
            // setNumber counts the message about to be stacked: three stacked messages plus this
            // one shows 4.
            NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_notification_icon_hand)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setDeleteIntent(dismissedPendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setColor(context.getResources().getColor(R.color.black))
                    .setContentText(Html.fromHtml(message))
                    .setNumber(currentIntents.size() + 1)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setLocalOnly(true)
                    .setContentIntent(resultPendingIntent);
            Notification notification = notificationBuilder.build();

            // bigContentView exists only from Jelly Bean on, so older releases show just the
            // collapsed view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = actions;
            }


            // The reply color is the textColor of the NotificationText style, or black if it is
            // unset; recycle must follow the read.
            TypedArray ta = context.obtainStyledAttributes(R.style.NotificationText, new int[] { android.R.attr.textColor });
            int reply_color = ta.getColor(0, Color.BLACK);
            ta.recycle();

            // The same layout also serves as the collapsed view, which uses only its small text
            // line.
            RemoteViews collapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_action_layout);
            collapsedView.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
            collapsedView.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));

            // Lines whose character name equals this literal get the style's reply color; every
            // other speaker gets the color MGMushParser derives from the line.
            if(!MGMushParser.returnCharacterName(message).equalsIgnoreCase("Arika")) {
                collapsedView.setTextColor(R.id.notificationSmallText, MGMushParser.getCharacterColorFromLine(message));
            }
            else {
                collapsedView.setTextColor(R.id.notificationSmallText, reply_color);
            }

            collapsedView.setTextViewText(R.id.notificationSmallText, Html.fromHtml(message));
            collapsedView.setViewVisibility(R.id.notificationSmallText, View.VISIBLE);

            notification.contentView = collapsedView;

            actions.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
            actions.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));

            // Ordinary messages are stacked with the respond marker removed. A my-name-is message
            // is added only if no stacked message equals it (ignoring case), so a repeat does not
            // stack twice.
            if (!message.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {
                currentIntents.add(new NotificationUpdateObject(message.replace(
                    StoryData.getInstance(context).lookUpWord("story_respond"), ""), id));
            } else {
                boolean add = true;
                for (int i = 0; i < currentIntents.size(); i++) {
                    if (currentIntents.get(i).message.equalsIgnoreCase(message)) {
                        add = false;
                    }
                }
                if (add) {
                    currentIntents.add(new NotificationUpdateObject(message, id));
                }
            }

            // Four text slots, top to bottom, filled from the oldest stacked message down.
            final int[] ids = {
                R.id.notificationText, R.id.inbox_text2, R.id.inbox_text3, R.id.inbox_text4
            };

            // Each broadcast adds at most one message, so dropping the oldest once keeps the stack
            // at four: five after the add becomes four.
            if (currentIntents.size() > 4) {
              // purge first item in list
              currentIntents.remove(0);
            }

            // index counts every stacked message, but only the first four fill slots.
            int index = 0;
            for (NotificationUpdateObject noti : currentIntents) {
                if (index < 4) {
                    if(!MGMushParser.returnCharacterName(noti.message).equalsIgnoreCase("Arika")) {
                        actions.setTextColor(ids[index], MGMushParser.getCharacterColorFromLine(noti.message));
                    }
                    else {
                        actions.setTextColor(ids[index], reply_color);
                    }
                    actions.setTextViewText(ids[index], Html.fromHtml(noti.message));
                    actions.setViewVisibility(ids[index], View.VISIBLE);
                }
                index++;
            }

            // With choices showing, a full stack hides the top slot: of messages 1 to 4, only 2 to
            // 4 stay visible above the choice row.
            if (message.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {
                // After the purge above, more than 3 means exactly 4.
                if (currentIntents.size() > 3) {
                    actions.setViewVisibility(R.id.notificationText, View.GONE);
                }

                actions.setViewVisibility(R.id.choices, View.VISIBLE);
                actions.setTextViewText(R.id.choiceOne, Html.fromHtml(currentChoices.get(0).shorter));
                actions.setOnClickPendingIntent(R.id.choiceOne, response_1_pending);
                actions.setTextViewText(R.id.choiceTwo, Html.fromHtml(currentChoices.get(1).shorter));
                actions.setOnClickPendingIntent(R.id.choiceTwo, response_2_pending);
                actions.setViewVisibility(R.id.action_divider, View.VISIBLE);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each inbox post replace the previous one instead of adding
            // another.
            notificationManager.notify(0, notification);
        } else
        {
            // closed notification
            Intent dismissedIntent = new Intent(context, NotificationScheduler.class);
            dismissedIntent.setAction("dismissed:" + id);
            PendingIntent dismissedPendingIntent = PendingIntent.getBroadcast(context, 0, dismissedIntent, 0);

            // launch intent
            Intent launchIntent = new Intent(context, SplashActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(SplashActivity.class);
            stackBuilder.addNextIntent(launchIntent);

            // FLAG_UPDATE_CURRENT keeps a single pending intent for the splash launch and
            // refreshes it in place.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // Same two-choice precondition as the inbox branch whenever the message is a reply
            // prompt.
            List<Action> currentChoices = StoryData.getInstance(context).getChoices(identifier);

            PendingIntent response_1_pending = null;
            PendingIntent response_2_pending = null;

            if (message.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !message.contains(StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {
                Intent response_1 = new Intent(context, NotificationScheduler.class);
                response_1.setAction(currentChoices.get(0).identifier);
                response_1_pending = PendingIntent.getBroadcast(context, 0, response_1, 0);
                Intent response_2 = new Intent(context, NotificationScheduler.class);
                response_2.setAction(currentChoices.get(1).identifier);
                response_2_pending = PendingIntent.getBroadcast(context, 0, response_2, 0);
            }

            // final notification builder.
            NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_notification_icon_hand)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setDeleteIntent(dismissedPendingIntent)
                    .setColor(context.getResources().getColor(R.color.black))
                    .setContentText(Html.fromHtml(message))
                    .setLocalOnly(true)
                    .setGroup(GROUP_KEY_TAYLOR)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(resultPendingIntent);

            // This notification carries the group key so per-message notifications bundle
            // together; its views are replaced below.
            Notification deviceNotification = notificationBuilder.build();
            TypedArray ta = context.obtainStyledAttributes(R.style.NotificationText, new int[] { android.R.attr.textColor });
            int reply_color = ta.getColor(0, Color.BLACK);
            ta.recycle();

            RemoteViews actions = new RemoteViews(context.getPackageName(), R.layout.notification_action_layout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                deviceNotification.bigContentView = actions;
            }

            // SMALL VIEW HERE
            RemoteViews collapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_action_layout);
            collapsedView.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
            collapsedView.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));

            // Same speaker-color rule as the inbox branch, applied first to the collapsed line and
            // then to the expanded text.
            if(!MGMushParser.returnCharacterName(message).equalsIgnoreCase("Arika")) {
                collapsedView.setTextColor(R.id.notificationSmallText, MGMushParser.getCharacterColorFromLine(message));
            }
            else {
                collapsedView.setTextColor(R.id.notificationSmallText, reply_color);
            }
            collapsedView.setTextViewText(R.id.notificationSmallText, Html.fromHtml(message));
            collapsedView.setViewVisibility(R.id.notificationSmallText, View.VISIBLE);

            // this is the LARGE view
            actions.setImageViewResource(R.id.nfImage, R.drawable.android_notification_icon);
            actions.setTextViewText(R.id.notificationTitle, context.getString(R.string.taylor));

            if(!MGMushParser.returnCharacterName(message).equalsIgnoreCase("Arika")) {
                actions.setTextColor(R.id.notificationText, MGMushParser.getCharacterColorFromLine(message));
            }
            else {
                actions.setTextColor(R.id.notificationText, reply_color);
            }

            // The expanded view shows only this message, not a stack.
            actions.setTextViewText(R.id.notificationText, Html.fromHtml(message));
            actions.setViewVisibility(R.id.notificationText, View.VISIBLE);

            deviceNotification.contentView = collapsedView;
            // Reply prompts get the two choice buttons, and the expanded text drops the respond
            // marker, while the collapsed line keeps the full message.
            if (message.contains(StoryData.getInstance(context).lookUpWord("story_respond")) && !message.contains(
                StoryData.getInstance(context).lookUpWord("story_my_name_is"))) {
                actions.setViewVisibility(R.id.choices, View.VISIBLE);
                actions.setTextViewText(R.id.choiceOne, Html.fromHtml(currentChoices.get(0).shorter));
                actions.setOnClickPendingIntent(R.id.choiceOne, response_1_pending);
                actions.setTextViewText(R.id.choiceTwo, Html.fromHtml(currentChoices.get(1).shorter));
                actions.setOnClickPendingIntent(R.id.choiceTwo, response_2_pending);
                actions.setViewVisibility(R.id.action_divider, View.VISIBLE);
                actions.setTextViewText(R.id.notificationText, Html.fromHtml(
                    message.replace(StoryData.getInstance(context).lookUpWord("story_respond"), "")));
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifying with the message id gives each message its own entry; a later message with
            // the same id replaces it.
            notificationManager.notify(id, deviceNotification);
        }

    }
    else if(intent.getAction().contains("dismissed:"))
    {
        // the user dismissed the notification, so forget the stacked messages
        currentIntents.clear();
    }
    else
    {
        //no longer current notifications
        StoryDataPhone.getInstance(context).triggerWayPointFromNotification(intent.getAction());
        // Any other action is a choice identifier from a reply button; StoryDataPhone moves the
        // story on from it, and the stack is cleared because the prompt has been answered.
        currentIntents.clear();
    }
  }

    /**
     * One stacked line: its display text and the id it was posted with; only message is read in
     * this class.
     */
    public static class NotificationUpdateObject
    {
        public NotificationUpdateObject(String message, final int id)
        {
            this.message = message;
            this.id = id;
        }

        String message;
        int id;
    }
}
