/*
 * Runs a countdown as an Android service that activities bind to. It passes timer events on to
 * registered listeners, alerts by sound or vibration, and shows a foreground notification while no
 * client is bound. A start command with the connect action stores the extras and builds the intent
 * handed to notifications; startTimer then creates a fresh TimerController with that duration and
 * this service as its listener. onTimerEvent records the state, decides whether to alert, forwards
 * the event, and when unbound refreshes the notification. The bound flag, set in onBind and
 * onRebind and cleared in onUnbind, decides whether the service stays in the foreground.
 */
package com.elvedor.timer.timer.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.elvedor.timer.timer.CountingActivity;
import com.elvedor.timer.timer.MainActivity;
import com.elvedor.timer.timer.R;
import com.elvedor.timer.timer.k.TimerController;
import com.elvedor.timer.timer.k.TimerListener;
import com.elvedor.timer.timer.j.TimerNotifications;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimerService extends Service implements TimerListener {
    private final IBinder binder = new LocalBinder();
    private NotificationCompat.Builder notificationBuilder;
    private MediaPlayer mediaPlayer;
    private Intent countingIntent;
    private long timerDuration;

    /**
     * Whether a client is currently bound. It also serves as the lock that keeps bind and unbind
     * changes from interleaving with the notification step in onTimerEvent.
     */
    private final AtomicBoolean bound = new AtomicBoolean();
    /**
     * Guarded by its own monitor in addListener, removeListener and onTimerEvent.
     */
    private final List<TimerListener> listeners = new ArrayList<>();
    private boolean darkMode;
    private TimerController countdownTimer;
    private Vibrator vibrator;
    private long notifyLastMillis;
    /**
     * Set at the end of every onStartCommand, so a restart command arriving before any earlier
     * command stops the service instead of starting a timer.
     */
    private boolean started = false;
    /**
     * Remaining millis at the last in-window alert and the last notification refresh. Starting at
     * Long.MAX_VALUE makes the first check pass, and startTimer resets both.
     */
    private long lastNotifiedMillis = Long.MAX_VALUE;
    private long lastUpdateMillis = Long.MAX_VALUE;
    /**
     * Last event code from the timer. onUnbind treats 1 and 4 as states that still need a progress
     * notification.
     */
    private int timerState = 0;
    /**
     * Defaults used until a connect command supplies its extras.
     */
    private String notifyMode = "2";
    private String tapAction = "0";

    /**
     * Rebuilds the counting-screen intent from the current settings. NEW_TASK with CLEAR_TASK
     * makes it open as the root of a fresh task.
     */
    private Intent createCountingIntent() {
        Intent intent = new Intent(getApplicationContext(), CountingActivity.class);
        intent.putExtra("KEY_TIMER_DURATION", timerDuration);
        intent.putExtra("KEY_IS_DARK_MODE", darkMode);
        intent.putExtra("KEY_IS_NOTIFY_LAST_MILLIESECONDS", notifyLastMillis);
        intent.putExtra("KEY_TAP_ACTION", tapAction);
        intent.putExtra("KEY_NOTIFY_MODE", notifyMode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        return intent;
    }

    /**
     * Detaches the repeat listener before stopping, so no completion callback restarts playback.
     * It then resets, releases and drops the player, so playSound will create a new one.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Dropping the reference makes vibrate do nothing until initVibrator sets it again.
     */
    private void cancelVibration() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * Builds the connect command that onStartCommand reads. The extra keys must match those read
     * in readExtras.
     */
    public static Intent createConnectIntent(Context context, long timerDuration, boolean darkMode, long notifyLastMillis, String tapAction, String notifyMode) {
        Intent intent = new Intent(context, TimerService.class);
        intent.setAction("INTENT_ACTION_ACTIVITY_CONNECT");
        intent.putExtra("KEY_TIMER_DURATION", timerDuration);
        intent.putExtra("KEY_IS_DARK_MODE", darkMode);
        intent.putExtra("KEY_IS_NOTIFY_LAST_MILLIESECONDS", notifyLastMillis);
        intent.putExtra("KEY_TAP_ACTION", tapAction);
        intent.putExtra("KEY_NOTIFY_MODE", notifyMode);

        return intent;
    }

    // Notify mode "2" plays the sound, "1" vibrates, "0" stays silent.
    private void notifyByMode(boolean repeat) {
        switch (notifyMode) {
            case "1":
                vibrate(repeat);
                break;
            case "2":
                playSound(repeat);
                break;
        }
    }

    /**
     * Overwrites all five settings. Missing long extras become 0 and missing strings become null.
     */
    private void readExtras(Intent intent) {
        if (intent != null) {
            timerDuration = intent.getLongExtra("KEY_TIMER_DURATION", 0L);
            notifyMode = intent.getStringExtra("KEY_NOTIFY_MODE");
            darkMode = intent.getBooleanExtra("KEY_IS_DARK_MODE", false);
            tapAction = intent.getStringExtra("KEY_TAP_ACTION");
            notifyLastMillis = intent.getLongExtra("KEY_IS_NOTIFY_LAST_MILLIESECONDS", 0L);
        }
    }

    /**
     * Reuses one player, rewinding a sound already playing so the new alert starts from the
     * beginning. With repeat, the listener restarts the clip on each of the next three
     * completions, giving four plays in total, then resets its counter. Without repeat, any
     * earlier listener is removed so the clip plays once.
     */
    private void playSound(boolean repeat) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.notification);
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        if (repeat) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                int count = 0;

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (this.count < 3) {
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        ++this.count;
                    } else {
                        this.count = 0;
                    }
                }
            });
        } else {
            mediaPlayer.setOnCompletionListener(null);
        }
        mediaPlayer.start();
    }

    /**
     * Needs initVibrator to have run, which onStartCommand does only for notify mode 1. The repeat
     * pattern waits 0 ms, then alternates 300 ms on and 300 ms off for three pulses. The -1 repeat
     * index plays it once.
     */
    private void vibrate(boolean repeat) {
        if (vibrator != null && vibrator.hasVibrator()) {
            try {
                if (repeat) {
                    long[] pattern = {0, 300, 300, 300, 300, 300};
                    vibrator.vibrate(pattern, -1);
                } else {
                    vibrator.vibrate(500);
                }
            } catch (NullPointerException e) {
                //do nothing;
            }
        }
    }

    @Override
    public void onTimerEvent(int event, long millisUntilFinished) {
        timerState = event;
        if (event == 3 && millisUntilFinished == 0L) {
            notifyByMode(true);
        } else if (event == 1 && millisUntilFinished < notifyLastMillis && lastNotifiedMillis - millisUntilFinished >= 1000L) {
            lastNotifiedMillis = millisUntilFinished;
            notifyByMode(false);
        }

        // Forwarded for every event after the alert decision, whether or not a client is bound.
        synchronized (listeners) {
            for (TimerListener l : listeners) {
                l.onTimerEvent(event, millisUntilFinished);
            }
        }

        // When unbound, event 3 calls startTimerForeground. Other events refresh the progress
        // notification at most once per second of remaining time, passing seconds rounded to
        // nearest, so 4600 ms gives 5. The returned builder is kept for reuse on the next refresh.
        synchronized (bound) {
            if (!bound.get()) {
                if (event == 3) {
                    TimerNotifications.startTimerForeground(this, countingIntent, timerDuration, tapAction);
                } else if (lastUpdateMillis - millisUntilFinished >= 1000L) {
                    lastUpdateMillis = millisUntilFinished;
                    notificationBuilder = TimerNotifications.startProgressForeground(Math.round(millisUntilFinished / 1000.0F), timerDuration, this, countingIntent, tapAction, event, notificationBuilder);
                }
            }
        }
    }

    /**
     * Unlike releaseTimer, this keeps the controller reference, so getRemainingMillis still asks
     * it afterwards.
     */
    public void destroyTimer() {
        if (countdownTimer != null) {
            countdownTimer.destroy();
        }
    }

    public int getTimerState() {
        return timerState;
    }

    /**
     * Returns 0 when no timer exists yet or after releaseTimer.
     */
    public long getRemainingMillis() {
        return (countdownTimer != null ? countdownTimer.getRemainingMillis() : 0);
    }

    /**
     * Pausing here, and resuming in resumeTimer, also plays one non-repeating alert in the current
     * notify mode.
     */
    public void pauseTimer() {
        if (countdownTimer != null) {
            countdownTimer.pause();
            notifyByMode(false);
        }
    }

    /**
     * Compares by identity, so one listener object registers only once and a repeat call is
     * ignored.
     */
    public void addListener(TimerListener listener) {
        synchronized (listeners) {
            for (TimerListener l : listeners) {
                if (l == listener) {
                    return;
                }
            }
            listeners.add(listener);
        }
    }

    public void resumeTimer() {
        if (countdownTimer != null) {
            countdownTimer.resume();
            notifyByMode(false);
        }
    }

    public void checkKeyguard() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Taking the bound lock keeps onTimerEvent from reposting the notification in between.
        // stopForeground(true) also removes the notification.
        synchronized (bound) {
            bound.set(true);
            stopForeground(true);
            return binder;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyTimer();
        releaseMediaPlayer();
        cancelVibration();
    }

    @Override
    public void onRebind(Intent intent) {
        synchronized (bound) {
            bound.set(true);
            stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action == null) {
                throw new RuntimeException("Intent action can't be empty");
            } else {
                switch (action) {
                    case "INTENT_ACTION_ACTIVITY_CONNECT":
                        readExtras(intent);
                        countingIntent = createCountingIntent();
                        notificationBuilder = null;
                        // Only mode 1 needs the vibrator; in other modes the field keeps whatever
                        // it held.
                        if (notifyMode.equals("1")) {
                            initVibrator();
                        }
                        checkKeyguard();

                        break;
                    case "INTENT_ACTION_RESTART":
                        // A restart that is the first command of a fresh instance has no settings
                        // loaded, so the service stops itself instead.
                        if (!started) {
                            stopSelf();
                        } else {
                            startTimer();
                        }
                        break;
                    case "INTENT_ACTION_CANCEL":
                        releaseTimer();
                        openMainActivity();
                        stopSelf();
                        break;
                }
            }
        }
        started = true;
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (bound) {
            bound.set(false);
            if ((timerState == 4 || timerState == 1) && countdownTimer != null) {
                notificationBuilder = TimerNotifications.startProgressForeground(TimeUnit.MILLISECONDS.toSeconds(countdownTimer.getRemainingMillis()), timerDuration, this, countingIntent, tapAction, timerState, notificationBuilder);
            }
            return true;
        }
    }

    /**
     * Keeps the system vibrator only if the device has one.
     */
    public void initVibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            this.vibrator = vibrator;
        }
    }

    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Dropping the controller turns later pause, resume and destroyTimer calls into no-ops, and
     * getRemainingMillis then returns 0.
     */
    public void releaseTimer() {
        if (countdownTimer != null) {
            countdownTimer.stop();
            countdownTimer = null;
        }
    }

    /**
     * Matches by identity, as addListener does. It returns right after the removal, so the loop
     * never continues over the changed list.
     */
    public void removeListener(TimerListener listener) {
        synchronized (listeners) {
            for (TimerListener l : listeners) {
                if (l == listener) {
                    listeners.remove(listener);
                    return;
                }
            }
        }
    }

    /**
     * Replaces any existing timer and resets both throttles, so alerts and notification refreshes
     * can fire on the first ticks of the new countdown. It also plays one non-repeating alert at
     * start.
     */
    public void startTimer() {
        releaseTimer();
        lastNotifiedMillis = Long.MAX_VALUE;
        lastUpdateMillis = Long.MAX_VALUE;
        countdownTimer = new TimerController(timerDuration, this);
        countdownTimer.start();
        notifyByMode(false);
    }

    /**
     * Returned from onBind, so in-process clients reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public TimerService getService() {
            return TimerService.this;
        }
    }
}
