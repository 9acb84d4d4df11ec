/*
 * Runs TimerService through Robolectric's service controller. connectAndStart builds the connect
 * intent, starts and binds the service and starts the timer; unbinding leaves the service counting
 * alone with a foreground notification. Notification actions are replayed by delivering their
 * saved intents as new start commands. The cases check the progress, paused and end notifications,
 * the stop and restart actions, the refused start without an action, vibration by notify mode
 * inside the last-seconds window, and listener registration.
 */
package com.elvedor.timer.timer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.elvedor.timer.timer.AppTestBase;
import com.elvedor.timer.timer.CountingActivity;
import com.elvedor.timer.timer.MainActivity;
import com.elvedor.timer.timer.k.TimerListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service counting on while no screen is bound, and its notification actions. */
public class TimerServiceTest extends AppTestBase {

    /**
     * Created once and reused, so a second connectAndStart reaches the same service instance.
     */
    private ServiceController<TimerService> controller;

    /** Starts, binds and runs the service as the counting screen does. */
    private TimerService connectAndStart(String tapAction, String notifyMode) {
        registerTone();
        // One minute, light theme and a 10000 ms alert window, with the given tap action and
        // notify mode.
        Intent connect = TimerService.createConnectIntent(app, 60000, false, 10000, tapAction, notifyMode);
        if (controller == null) {
            controller = Robolectric.buildService(TimerService.class, connect).create();
        }
        // withIntent swaps in the connect intent before each start command, so a later connect can
        // change the modes.
        controller.withIntent(connect).startCommand(0, 1).bind();
        controller.get().startTimer();
        idle(0);
        return controller.get();
    }

    private Notification foreground(int id) {
        // Checks the foreground notification's id and that its channel exists before handing it
        // back.
        assertEquals(id, shadowOf(controller.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        return notification;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void send(Notification.Action action) {
        // The pending intent's saved intent is delivered as a start command with a new start id.
        controller.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
        idle(0);
    }

    @Test
    public void unboundCountdownShowsProgressThenTheEnd() {
        TimerService service = connectAndStart("1", "2");
        // Once unbound, the service shows progress as notification 101. With tap action "1" it
        // offers Restart and Stop.
        controller.unbind();
        Notification progress = foreground(101);
        assertEquals("CHANNEL_ID_TIMER_V2", progress.getChannelId());
        assertEquals("01:00 left", text(progress));
        assertEquals(2, progress.actions.length);
        assertEquals("Restart", progress.actions[0].title.toString());
        assertEquals("Stop", progress.actions[1].title.toString());

        idle(5000);
        progress = foreground(101);
        assertEquals("00:55 left", text(progress));
        // Progress counts whole seconds: 60 in all, and 5 after five seconds.
        assertEquals(60, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(5, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        idle(55000);
        assertEquals(3, service.getTimerState());
        // At the end the service switches to notification 201 on the end channel. It is a
        // high-priority alarm whose full-screen intent opens the counting screen with the
        // duration.
        Notification end = foreground(201);
        assertEquals("CHANNEL_ID_TIMER_END_V2", end.getChannelId());
        assertEquals(Notification.CATEGORY_ALARM, end.category);
        assertEquals(NotificationCompat.PRIORITY_HIGH, end.priority);
        assertTrue(text(end).contains("01:00"));
        Intent opens = shadowOf(end.fullScreenIntent).getSavedIntents()[0];
        assertEquals(CountingActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(60000, opens.getLongExtra("KEY_TIMER_DURATION", 0));

        // A screen binding again ends the foreground state and removes the notification.
        controller.rebind();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void pausedAndReconnectedNotifications() {
        TimerService service = connectAndStart("1", "2");
        idle(3000);
        service.pauseTimer();
        controller.unbind();
        // Paused after 3 s, the notification reads Paused and holds progress at 3.
        assertEquals("Paused", text(foreground(101)));
        assertEquals(3, foreground(101).extras.getInt(Notification.EXTRA_PROGRESS));

        controller.rebind();
        // The new connect with tap action "0" rebuilds the notification with only Stop.
        connectAndStart("0", "2");
        controller.unbind();
        Notification rebuilt = foreground(101);
        assertEquals("a new connect builds a new notification", 1, rebuilt.actions.length);
        assertEquals("Stop", rebuilt.actions[0].title.toString());
    }

    @Test
    public void stopActionReleasesTheTimerAndOpensTheHomeScreen() {
        TimerService service = connectAndStart("1", "2");
        controller.unbind();
        send(foreground(101).actions[1]);
        // Stop clears the remaining time, reports 2 and stops the service. It starts the home
        // screen in a new task, which an activity started from a service context needs.
        assertEquals(0, service.getRemainingMillis());
        assertEquals(2, service.getTimerState());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void restartActionStartsAgainFromTheFullDuration() {
        TimerService service = connectAndStart("1", "2");
        idle(20000);
        controller.unbind();
        // Restart sets the full minute again and keeps the service running.
        send(foreground(101).actions[0]);
        assertEquals(1, service.getTimerState());
        assertEquals(60000, service.getRemainingMillis());
        assertFalse(shadowOf(service).isStoppedBySelf());

        ServiceController<TimerService> fresh = Robolectric.buildService(TimerService.class).create();
        // A restart command reaching a service that never got a connect stops the service, and its
        // state stays 0.
        fresh.withIntent(new Intent(app, TimerService.class).setAction("INTENT_ACTION_RESTART")).startCommand(0, 1);
        assertTrue(shadowOf(fresh.get()).isStoppedBySelf());
        assertEquals(0, fresh.get().getTimerState());
    }

    @Test(expected = RuntimeException.class)
    public void aStartWithoutActionIsRefused() {
        // A start intent with no action throws.
        Robolectric.buildService(TimerService.class, new Intent(app, TimerService.class)).create().startCommand(0, 1);
    }

    @Test
    public void alertsFollowTheModeOnceASecondInTheWindow() {
        TimerService service = connectAndStart("0", "1");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Notify mode "1" vibrates for 500 ms when the timer starts.
        assertEquals("one alert at the start", 500, shadowOf(vibrator).getMilliseconds());
        vibrator.cancel();
        // 20000 ms is outside the ten-second window, so there is no vibration.
        service.onTimerEvent(1, 20000);
        assertFalse("outside the window", shadowOf(vibrator).isVibrating());
        service.onTimerEvent(1, 9950);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        vibrator.cancel();
        // 9950 and 9900 share a second, so only the first vibrates; 8950 vibrates again.
        service.onTimerEvent(1, 9900);
        assertFalse("within the second", shadowOf(vibrator).isVibrating());
        service.onTimerEvent(1, 8950);
        assertTrue(shadowOf(vibrator).isVibrating());
        service.onTimerEvent(3, 0);
        // The end vibrates in a pattern of five 300 ms steps after no delay.
        assertArrayEquals(new long[]{0, 300, 300, 300, 300, 300}, shadowOf(vibrator).getPattern());

        controller.unbind().rebind();
        // Reconnecting with mode "0" leaves the end silent on the service side.
        connectAndStart("0", "0");
        vibrator.cancel();
        service.onTimerEvent(3, 0);
        assertFalse("blink mode leaves the service silent", shadowOf(vibrator).isVibrating());
    }

    @Test
    public void listenersAreAddedOnceAndRemoved() {
        TimerService service = connectAndStart("0", "2");
        List<Integer> heard = new ArrayList<>();
        TimerListener listener = (action, remaining) -> heard.add(action);
        service.addListener(listener);
        // Adding the same listener twice still delivers each event once, and removing it stops
        // delivery.
        service.addListener(listener);
        service.onTimerEvent(1, 30000);
        assertEquals(1, heard.size());
        service.removeListener(listener);
        service.onTimerEvent(1, 29000);
        assertEquals(1, heard.size());
    }
}
