/*
 * Registers two notification channels with the system, one for a running countdown and one for its
 * end. Channels under the older IDs are deleted first, then both current channels are created in
 * one call. The package-private getters return the IDs that notification builders post to, and
 * they must match the literals used when building the channels.
 */
package com.elvedor.timer.timer.j;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.elvedor.timer.timer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates and manages notification channels for different kinds of notifications.
 */
public class NotificationChannels {
    public static void createChannels(Context context) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service, no channel is deleted or created.
        if (notificationManager == null) {
            return;
        }

        // Removes channels registered under the older IDs so they no longer appear in the app's
        // notification settings.
        deleteLegacyChannels(notificationManager);
        List<NotificationChannel> channels = new ArrayList<>();
        channels.add(buildTimerChannel(context));
        channels.add(buildTimerEndChannel(context));
        // Recreating an existing channel ID does not override importance a user has already
        // changed; only name and description can be updated.
        notificationManager.createNotificationChannels(channels);
    }

    private static void deleteLegacyChannels(NotificationManager notificationManager) {
        notificationManager.deleteNotificationChannel("CHANNEL_ID_TIMER");
        notificationManager.deleteNotificationChannel("CHANNEL_ID_TIMER_END");
    }

    /**
     * Default importance for the ongoing countdown, with lights, badge and vibration enabled and
     * full content visible on the lock screen.
     */
    private static NotificationChannel buildTimerChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                "CHANNEL_ID_TIMER_V2",
                context.getString(R.string.notification_channel_running_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.notification_channel_description));
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        return channel;
    }

    /**
     * High importance for the end of the timer, so it can make noise and peek on screen; lights
     * are off, unlike the running channel.
     */
    private static NotificationChannel buildTimerEndChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                "CHANNEL_ID_TIMER_END_V2",
                context.getString(R.string.notification_channel_finished_name),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.notification_channel_description));
        channel.enableLights(false);
        channel.setShowBadge(true);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        return channel;
    }

    /**
     * Must equal the ID passed in buildTimerChannel, or notifications go to a channel that was
     * never created.
     */
    static String getTimerChannelId() {
        return "CHANNEL_ID_TIMER_V2";
    }

    static String getTimerEndChannelId() {
        return "CHANNEL_ID_TIMER_END_V2";
    }
}
