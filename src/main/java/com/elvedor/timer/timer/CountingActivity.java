/*
 * Runs the countdown screen: it reads the duration and options from the launching intent, starts
 * and binds TimerService, and redraws the time and circular progress on each onTimerEvent the
 * service sends. Touches on the timer area go to handleTapAction, which, depending on the timer
 * state and the tap action, resumes, restarts, toggles, or clears the timer and leaves; a long
 * press in state 1 toggles instead. Restarts play a shrink animation that lifts the previous time
 * away. In notify mode "0" a reveal overlay blinks on pause, resume or restart, at most once per
 * second inside the final notifyLastMillis, and three times on finish. The service is bound in
 * onStart, unbound in onStop with the listener removed first, and stopped only on Back.
 */
package com.elvedor.timer.timer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.elvedor.timer.timer.analytics.AnalyticsEvents;
import com.elvedor.timer.timer.k.TimerListener;
import com.elvedor.timer.timer.i.AppPrefs;
import com.elvedor.timer.timer.service.TimerService;
import com.elvedor.timer.timer.j.CircularReveal;
import com.elvedor.timer.timer.j.Durations;
import com.elvedor.timer.timer.view.TimerLayout;

import java.util.List;
import java.util.Objects;

public class CountingActivity extends AppCompatActivity implements TimerListener {

    /**
     * Created on the activity's thread, so the long-press runnable runs there; it carries nothing
     * but that runnable, which lets the touch handler clear it with
     * removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler();

    private View touchArea, ringView, pulseView;
    private CircleProgressBar progressBar;
    private TimerLayout primaryTimer, secondaryTimer;
    private Animator activeAnimator;

    private TimerService timerService;
    /**
     * longPressFired tells ACTION_UP that the delayed toggle already ran, so the tap action is
     * skipped for that gesture; animating keeps startPulse and stopPulse from repeating a reveal.
     */
    private boolean serviceBound, darkMode, animating, longPressFired = false;
    private boolean firstLaunch = true;
    private String tapAction, notifyMode;
    /**
     * remainingMillis stays -1 until a restart records the time shown before it; that value is
     * saved with the instance state and, when not -1, replayed as the shrunken previous time after
     * recreation.
     */
    private long durationMillis, remainingMillis = -1, notifyLastMillis;
    /**
     * Time of the last blink inside the final notifyLastMillis; MAX_VALUE makes the first event in
     * that window always blink.
     */
    private long lastReportedMillis = Long.MAX_VALUE;

    private int restartCount = 0;

    // skip timer-gesture hint when restored
    private boolean hintHidden;

    /**
     * Posted from ACTION_DOWN after the system long-press timeout; the flag is set first so the
     * ACTION_UP that follows does not also run the tap action.
     */
    private final Runnable longPressRunnable = () -> {
        longPressFired = true;
        toggleTimer();
    };

    /**
     * Listeners are removed before end() because end() reports onAnimationEnd, which would
     * otherwise start the next repeat of a blink.
     */
    private void stopAnimation() {
        if (activeAnimator != null) {
            activeAnimator.removeAllListeners();
            activeAnimator.end();
            activeAnimator = null;
        }
        if (pulseView != null) pulseView.setVisibility(View.INVISIBLE);
    }

    /**
     * Chains single reveals of pulseView into a repeating blink: each end counts one down and
     * starts a fresh reveal with a new listener carrying the rest. Starting from 3, the ends leave
     * 2, then 1, then 0, so three reveals play before stopAnimation hides the overlay.
     */
    private class RepeatingAnimatorListener extends AnimatorListenerAdapter {

        boolean cancelled = false;
        int repeatsLeft;

        RepeatingAnimatorListener(int repeats) {
            this.repeatsLeft = repeats;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            this.cancelled = true;
            stopAnimation();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // A cancel is also followed by an end call, and the flag set there keeps that end from
            // starting another reveal.
            if (cancelled || --this.repeatsLeft == 0) {
                stopAnimation();
            } else {
                activeAnimator = CircularReveal.revealIn(pulseView, new RepeatingAnimatorListener(this.repeatsLeft));
            }
        }
    }

    /**
     * Timer state 1 leads to pauseTimer; every other state leads to resumeTimer.
     */
    private void toggleTimer() {
        if (timerService.getTimerState() == 1) {
            pauseTimer();
        } else {
            resumeTimer();
        }
    }

    /**
     * The time on primaryTimer before the reset is copied into remainingMillis and secondaryTimer,
     * which then shrinks upward while primaryTimer fades back in at the full duration. clearTimer
     * releases the service's timer before resetService starts it again; the count feeds the
     * restart analytics event.
     */
    private void restartTimer() {
        AnalyticsEvents.logRestartsOnCountingScreen(this, ++restartCount);
        clearTimer();
        stopAnimation();
        remainingMillis = primaryTimer.getTimeDuration();
        secondaryTimer.setTimeDuration(remainingMillis);
        primaryTimer.setTimeDuration(durationMillis);
        animateTimerShrink(true);
        resetService();
    }

    /**
     * States 4 and 3 override the configured action: a tap in state 4 resumes and one in state 3
     * restarts. Otherwise "0" releases the timer and leaves as Back does, "1" restarts and "2"
     * toggles; any other value does nothing.
     */
    private void handleTapAction() {
        if (timerService.getTimerState() == 4) {
            resumeTimer();
        } else if (timerService.getTimerState() == 3) {
            restartTimer();
        } else {
            AnalyticsEvents.logTapActionFromCountingScreen(this, tapAction);

            switch (tapAction) {
                case "0":
                    clearTimer();
                    onBackPressed();
                    break;
                case "1":
                    restartTimer();
                    break;
                case "2":
                    toggleTimer();
                    break;
            }
        }
    }

    /**
     * Returns at once when the ring is not showing, since onTimerEvent calls this for every state
     * but 4.
     */
    private void stopPulse() {
        if (!animating) return;
        animating = false;
        CircularReveal.revealOut(ringView, null);
    }

    /**
     * Absent extras fall back to 0, false or null. A zero duration calls finish(), and the other
     * fields are still read afterwards.
     */
    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            this.durationMillis = intent.getLongExtra("KEY_TIMER_DURATION", 0);
            if (this.durationMillis == 0) {
                finish();
            }
            this.notifyMode = intent.getStringExtra("KEY_NOTIFY_MODE");
            this.darkMode = intent.getBooleanExtra("KEY_IS_DARK_MODE", false);
            this.tapAction = intent.getStringExtra("KEY_TAP_ACTION");
            this.notifyLastMillis = intent.getLongExtra("KEY_IS_NOTIFY_LAST_MILLIESECONDS", 0);
        }
    }

    private void pauseTimer() {
        // updateTimerState(false) hides the stop button and, in notify mode "0", blinks once; the
        // service call is skipped while unbound.
        updateTimerState(false);
        if (timerService != null) timerService.pauseTimer();
    }

    private void startBlink(boolean blinkMultiple) {
        // blinkMultiple picks three reveals instead of one.
        activeAnimator = CircularReveal.revealIn(pulseView, new RepeatingAnimatorListener(blinkMultiple ? 3 : 1));
    }

    /**
     * Reset the timer layout - transition and position to their default state.
     */
    private void resetTimerLayout() {
        // A pivot at the top centre makes the later 0.3 scale shrink toward the top edge; the
        // centre is only right once the view's width has been measured.
        secondaryTimer.setPivotY(0);
        secondaryTimer.setPivotX(secondaryTimer.getWidth() / 2f);
        secondaryTimer.setTranslationY(0);
        secondaryTimer.setAlpha(0f);
        secondaryTimer.setScaleX(1f);
        secondaryTimer.setScaleY(1f);
        secondaryTimer.setVisibility(View.INVISIBLE);
    }

    private void resumeTimer() {
        updateTimerState(false);
        if (timerService != null) timerService.resumeTimer();
    }

    private void restoreState(Bundle savedInstanceState) {
        // A null bundle means a fresh start; only then does initViews show the gesture hint and
        // the sub-second digits.
        this.firstLaunch = savedInstanceState == null;

        if (!firstLaunch) {
            // Timer-gesture hint (Start/Pause/Reset) already shown
            this.hintHidden = savedInstanceState.getBoolean("KEY_IS_INSTRUCTION_HINT_HIDDEN", false);

            // Non-default value obtained from the timer state
            this.remainingMillis = savedInstanceState.getLong("KEY_PREVIOUS_TIME_REMAINING", -1);
        }
    }

    private void initViews() {
        Durations.setupWindowInsets(this, null);

        setContentView(R.layout.activity_counting);
        touchArea = findViewById(R.id.fl_timer);
        progressBar = findViewById(R.id.pb_counting);
        primaryTimer = findViewById(R.id.v_timer);
        secondaryTimer = findViewById(R.id.v_timer_transitioning);
        pulseView = findViewById(R.id.view_pulse);
        ringView = findViewById(R.id.iv_pulse);
        // darkMode comes from the intent extra, so readIntentExtras has to run before this.
        ringView.setBackground(getDrawable(darkMode ? R.drawable.baseline_brightness_1_dark_24 : R.drawable.baseline_brightness_1_light_24));

        // Format progress bar
        progressBar.setProgressFormatter(null);

        secondaryTimer.hideHint();
        // The hint text follows the tap action; a null tapAction leaves it empty.
        String action = "";
        if (tapAction != null) {
            switch (tapAction) {
                case "1":
                    action = getString(R.string.hint_reset);
                    break;
                case "2":
                    action = getString(R.string.hint_pause);
                    break;
                case "0":
                default:
                    action = getString(R.string.hint_stop);
                    break;
            }
        }
        primaryTimer.setHintText(action);

        if (firstLaunch) {
            // First opening - show timer-gesture hint
            primaryTimer.showHint(true);
            resetTimerLayout();

            // Show sub-second on first launch
            primaryTimer.setShowSubSecond(true);
            secondaryTimer.setShowSubSecond(true);
        } else {
            // Skip timer-gesture hint if shown and dismissed previously
            if (hintHidden) primaryTimer.hideHint();

            // Length of timer has changed or is being recovered (eg screen rotation)
            if (remainingMillis != -1) {
                // Show/set correct values
                secondaryTimer.setTimeDuration(remainingMillis);

                // Animate
                secondaryTimer.post(() -> animateTimerShrink(false));
            }
        }

        // Timer gestures
        touchArea.setOnTouchListener((v, event) -> {
            // Touches are ignored until the service is bound.
            if (timerService == null) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Reset the long-press state for this gesture
                    longPressFired = false;
                    // Clears a long press still pending from an earlier gesture.
                    handler.removeCallbacksAndMessages(null);

                    // Detects long pressing in the timer area while the timer is running
                    if (timerService.getTimerState() == 1 && !Objects.equals(tapAction, "2")) {
                        // Tap action "2" already toggles on a tap, so no long press is armed for
                        // it.
                        handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                    }
                    // Returning true for ACTION_DOWN is what makes this listener receive the
                    // ACTION_UP of the same gesture.
                    return true;
                case MotionEvent.ACTION_UP:
                    hintHidden = true;
                    primaryTimer.hideHint();
                    // Lifting the finger before the timeout cancels the pending long press.
                    handler.removeCallbacksAndMessages(null);

                    if (longPressFired) return true;

                    handleTapAction();
                    v.performClick();
                    return true;
            }
            return false;
        });
    }

    /**
     * Animate timer decrease to remaining time.
     */
    private void animateTimerShrink(boolean animated) {
        // Both branches end in the same pose: secondaryTimer at 0.3 scale, 70 px up and alpha 0.7.
        // The animated branch reaches it in 800 ms from full size while primaryTimer fades in over
        // 1800 ms; the other jumps straight there, which is what recreation uses.
        resetTimerLayout();

        if (animated) {
            secondaryTimer.setVisibility(View.VISIBLE);
            secondaryTimer.setAlpha(1f);
            secondaryTimer.animate()
                    .translationY(-70f)
                    .alpha(0.7f)
                    .scaleX(0.3f)
                    .scaleY(0.3f)
                    .setDuration(800)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();

            primaryTimer.setAlpha(0f);
            primaryTimer.animate()
                    .alpha(1f)
                    .setDuration(1800)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        } else {
            secondaryTimer.setVisibility(View.VISIBLE);
            secondaryTimer.setAlpha(0.7f);
            secondaryTimer.setTranslationY(-70f);
            secondaryTimer.setScaleX(0.3f);
            secondaryTimer.setScaleY(0.3f);
        }
    }

    /**
     * Finished shows the stop button and hides the hint; otherwise the stop button is hidden. In
     * notify mode "0" this also blinks, three times when finished and once otherwise; modes "1"
     * and "2" do nothing here.
     */
    private void updateTimerState(boolean isFinished) {
        if (isFinished) {
            primaryTimer.hideHint();
            primaryTimer.showStopButton();
        } else {
            primaryTimer.hideStopButton();
        }

        switch (notifyMode) {
            case "0":
                startBlink(isFinished);
                break;
            case "1":
            case "2":
        }
    }

    private void startPulse() {
        // Repeated state-4 events would otherwise restart the ring's reveal each time.
        if (animating) return;
        animating = true;

        CircularReveal.revealIn(ringView, null);
    }

    private void startTimerService() {
        // Starting the service before binding keeps it running after onStop unbinds, until
        // onBackPressed stops it. serviceBound records whether the bind succeeded, so onStart does
        // not bind twice.
        Intent serviceIntent = TimerService.createConnectIntent(this, this.durationMillis, this.darkMode, this.notifyLastMillis, this.tapAction, this.notifyMode);
        startService(serviceIntent);
        serviceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds because the service runs in this process and hands back its
            // LocalBinder.
            TimerService.LocalBinder binder = (TimerService.LocalBinder) service;
            CountingActivity.this.timerService = binder.getService();
            CountingActivity.this.timerService.addListener(CountingActivity.this);

            // Update activity when the service is bound
            if (timerService.getTimerState() == 0) resetService();
            CountingActivity.this.onTimerEvent(CountingActivity.this.timerService.getTimerState(),
                    CountingActivity.this.timerService.getRemainingMillis());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (CountingActivity.this.timerService != null) {
                CountingActivity.this.timerService.removeListener(CountingActivity.this);
                CountingActivity.this.timerService = null;
            }
        }
    };

    private void resetService() {
        updateTimerState(false);
        // Restoring MAX_VALUE lets the final-window blink fire again for the new run.
        lastReportedMillis = Long.MAX_VALUE;
        if (timerService != null) timerService.startTimer();
    }

    private void clearTimer() {
        updateTimerState(false);
        // Releases the service's timer without stopping the service.
        if (timerService != null) timerService.releaseTimer();
    }

    private void stopTimerService() {
        stopService(new Intent(this, TimerService.class));
    }

    @Override
    public void onTimerEvent(int timerState, long millisUntilFinished) {
        // Update UI state
        CountingActivity.this.runOnUiThread(() -> {
            // A value of 0 or state 3 marks the timer as finished.
            if (millisUntilFinished == 0 || timerState == 3) {
                updateTimerState(true);
            } else if (millisUntilFinished < notifyLastMillis) {
                // Last minute update blinks (Blink at configured times)
                long passedMillis = lastReportedMillis - millisUntilFinished;
                if (passedMillis >= DateUtils.SECOND_IN_MILLIS) {
                    lastReportedMillis = millisUntilFinished;
                    updateTimerState(false);
                }
            }
            if (timerState == 4) {
                startPulse();
            } else {
                stopPulse();
            }

            primaryTimer.setTimeDuration(millisUntilFinished);
            if (durationMillis != 0) {
                progressBar.setProgress(Math.round((millisUntilFinished / (float) durationMillis) * 100));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen, then the service is stopped. When nothing lies below it in
        // the task, MainActivity is opened so Back returns to the picker rather than closing the
        // task.
        super.onBackPressed();

        stopTimerService();

        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
            overridePendingTransition(R.anim.lift, R.anim.stay);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window setup and night mode are applied before super.onCreate so the first inflation
        // already uses them.
        Durations.prepareWindow(this);
        getDelegate().setLocalNightMode(AppPrefs.isDarkMode(this) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);

        // initViews depends on darkMode, tapAction, firstLaunch, hintHidden and remainingMillis,
        // so both reads must come first.
        readIntentExtras(getIntent());
        restoreState(savedInstanceState);
        initViews();

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only getIntent is updated; the extras are read in onCreate alone, so a new intent does
        // not change the running screen.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only when finishing; otherwise onStop stops the animations.
        if (CountingActivity.this.isFinishing()) {
            // Clear running animations when finishing
            stopAnimation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys are the ones restoreState reads back.
        outState.putBoolean("KEY_IS_INSTRUCTION_HINT_HIDDEN", this.hintHidden);
        outState.putLong("KEY_PREVIOUS_TIME_REMAINING", this.remainingMillis);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restarts are counted per visible period; onStop logs the count when the tap action is
        // "1".
        this.restartCount = 0;

        if (firstLaunch) {
            firstLaunch = false;
        }

        // Start and bind the timer service while the app is in the foreground
        if (!serviceBound) {
            // Binding is attempted only when the first reported process has foreground importance
            // or higher; a null ActivityManager skips it.
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return;

            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            if (procInfos != null && procInfos.size() > 0 &&
                    procInfos.get(0) != null && procInfos.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (!serviceBound) startTimerService();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Animations stop whenever the screen leaves view.
        stopAnimation();

        if ("1".equals(tapAction)) {
            AnalyticsEvents.logRestartsOnStop(this, restartCount);
        }

        // Unbind from the service, but do not finish it
        if (this.serviceBound) {
            // onServiceDisconnected is not called on an unbind; onStart adds the listener again.
            if (timerService != null) timerService.removeListener(this);
            unbindService(serviceConnection);
            this.serviceBound = false;
        }
    }
}
