package com.elvedor.timer.timer.j;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.elvedor.timer.timer.R;
import com.elvedor.timer.timer.service.TimerService;

import java.util.concurrent.TimeUnit;

/**
 * Utility helpers for showing foreground notifications related to the active countdown.
 */
public class TimerNotifications {
    /**
     * Builds a notification builder with a cancel action and, for tap action "1", a restart
     * action.
     *
     * @param context   the context used to create pending intents
     * @param intent    the content intent for tapping the notification
     * @param tapAction the selected tap action
     * @return the pre-configured notification builder
     */
    private static NotificationCompat.Builder createBaseBuilder(
        Context context,
        Intent intent,
        String tapAction
    ) {
        // The large icon is decoded again on every call.
        Bitmap largeIcon = BitmapFactory.decodeResource(
            context.getResources(),
            R.drawable.ic_notification_push_large
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannels.getTimerChannelId());
        builder.setContentIntent(createContentIntent(context, intent));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(R.drawable.ic_notification_push_small);
        builder.setLargeIcon(largeIcon);

        // The restart action is added before stop, so it comes first in the notification.
        if (tapAction.equals("1")) {
            Intent restartServiceIntent = new Intent(context.getApplicationContext(), TimerService.class);
            restartServiceIntent.setAction("INTENT_ACTION_RESTART");
            // Restart and cancel use request codes 2 and 3. FLAG_UPDATE_CURRENT updates the extras
            // of an existing matching PendingIntent instead of making a new one.
            PendingIntent restartIntent = PendingIntent.getService(context, 2, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_restart_white, context.getString(R.string.notification_restart), restartIntent);
        }

        Intent cancelServiceIntent = new Intent(context.getApplicationContext(), TimerService.class);
        cancelServiceIntent.setAction("INTENT_ACTION_CANCEL");
        PendingIntent cancelIntent = PendingIntent.getService(context, 3, cancelServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_stop_white, context.getString(R.string.notification_stop), cancelIntent);

        return builder;
    }

    /**
     * Creates the pending intent that is launched when the notification is tapped.
     *
     * @param context the context used to create the stack builder
     * @param intent  the intent to launch when tapping the notification
     * @return the pending intent that opens the activity
     */
    private static PendingIntent createContentIntent(Context context, Intent intent) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Request code 1 with FLAG_UPDATE_CURRENT means a later call with an equal intent replaces
        // the extras of the earlier content intent.
        return stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts the foreground notification announcing the end of the timer.
     *
     * @param service        the foreground service hosting the notification
     * @param intent         the content intent for tapping the notification
     * @param durationMillis the duration in milliseconds shown in the message
     * @param tapAction      the selected tap action
     */
    public static void startTimerForeground(
        Service service,
        Intent intent,
        long durationMillis,
        String tapAction
    ) {
        PendingIntent contentIntent = createContentIntent(service, intent);

        // formatElapsedTime expects seconds.
        int timerTotal = (int) TimeUnit.MILLISECONDS.toSeconds(durationMillis);

        NotificationCompat.Builder builder = createBaseBuilder(service, intent, tapAction);
        builder.setChannelId(NotificationChannels.getTimerEndChannelId()); // changes builder to use timer_end channel
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        builder.setContentTitle(service.getString(R.string.notification_timer_end_title));
        builder.setContentText(service.getString(R.string.notification_timer_started_message, DateUtils.formatElapsedTime(timerTotal)));
        builder.setTicker(service.getString(R.string.notification_timer_end_title));
        builder.setFullScreenIntent(contentIntent, true);

        // Uses id 201, distinct from the 101 used by the progress notification.
        service.startForeground(201, builder.build());
    }

    /**
     * Starts or updates the foreground notification showing the countdown progress.
     *
     * @param timerSeconds   the seconds left on the timer
     * @param durationMillis the timer duration in milliseconds, used as the progress maximum
     * @param service        the foreground service hosting the notification
     * @param intent         the content intent for tapping the notification
     * @param tapAction      the selected tap action
     * @param action         the timer event being shown
     * @param localBuilder   an earlier builder to reuse, or null to create one
     * @return the builder used for the notification
     */
    public static NotificationCompat.Builder startProgressForeground(
        long timerSeconds,
        long durationMillis,
        Service service,
        Intent intent,
        String tapAction,
        int action,
        NotificationCompat.Builder localBuilder
    ) {
        // The builder is set up only once. Callers pass back the returned builder so later updates
        // change just the progress and text.
        if (localBuilder == null) {
            NotificationCompat.Builder builder = createBaseBuilder(service, intent, tapAction);
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setContentTitle(service.getString(R.string.notification_timer_progressbar_title));
            builder.setTicker(service.getString(R.string.notification_timer_progressbar_title));
            builder.setSound(null);
            builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            localBuilder = builder;
        }

        int maxProgress = 100;
        int currentProgress;
        String messageText;

        // Action 3 is what TimerController reports on finish, so the bar is shown full.
        if (action == 3) {
            maxProgress = 100;
            currentProgress = 100;
            messageText = service.getString(R.string.notification_timer_started_message);
        } else if (action == 4) {
            // Progress is counted in seconds elapsed. For example, 120000 ms with 90 s left gives
            // max 120 and progress 30.
            maxProgress = (int) TimeUnit.MILLISECONDS.toSeconds(durationMillis);
            currentProgress = (int) (maxProgress - timerSeconds);
            messageText = service.getString(R.string.notification_timer_paused_message);
        } else {
            maxProgress = (int) TimeUnit.MILLISECONDS.toSeconds(durationMillis);
            currentProgress = (int) (maxProgress - timerSeconds);
            messageText = service.getString(
                R.string.notification_timer_progressbar_message, DateUtils.formatElapsedTime(timerSeconds));
        }

        localBuilder.setProgress(maxProgress, currentProgress, false);
        localBuilder.setContentText(messageText);
        // Reusing id 101 makes each update replace the same notification.
        service.startForeground(101, localBuilder.build());

        return localBuilder;
    }
}
