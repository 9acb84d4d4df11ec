package com.elvedor.timer.timer.k;

import android.os.CountDownTimer;

import java.lang.ref.WeakReference;

/**
 * Controllable timer that reports ticks and events.
 * <p>
 * Longer countdowns tick each second and hand the last ten seconds, with any part second, over
 * to a short timer that ticks each 100ms.
 */
public class TimerController implements TimerListener {
    /**
     * Both timers are null while nothing is running.
     */
    private HandoffTimer longTimer;
    private WeakTimer shortTimer;
    private long durationMillis;
    private long remainingMillis;
    private TimerListener listener;

    /**
     * Ticks each second. Once thresholdMillis or less remain, it starts the next timer and
     * cancels itself, so its own onFinish is not reached.
     */
    private static class HandoffTimer extends CountDownTimer {
        /**
         * The listener and next timer are held weakly, so a running timer does not keep them
         * reachable. A cleared listener cancels the timer on its next tick.
         */
        private final WeakReference<TimerListener> listenerRef;
        private final long thresholdMillis;
        private final WeakReference<CountDownTimer> nextTimerRef;

        HandoffTimer(
            long durationMillis,
            TimerListener listener,
            long thresholdMillis,
            CountDownTimer nextTimer) {

            super(durationMillis, 1000); // tick each second
            this.listenerRef = new WeakReference<>(listener);
            this.thresholdMillis = thresholdMillis;
            this.nextTimerRef = new WeakReference<>(nextTimer);
        }

        @Override
        public void onTick(long remainingMillis) {
            TimerListener listener = listenerRef.get();
            if (listener == null) {
                cancel();
                return;
            }

            listener.onTimerEvent(1, remainingMillis);

            if (remainingMillis <= thresholdMillis) {
                // Hand the rest of the countdown over to the short timer.
                CountDownTimer nextTimer = nextTimerRef.get();
                if (nextTimer != null) {
                    nextTimer.start();
                }
                cancel();
            }
        }

        @Override
        public void onFinish() {
            // Completion is reported by the companion WeakTimer started from onTick.
        }
    }

    private static class WeakTimer extends CountDownTimer {
        private final WeakReference<TimerListener> listenerRef;

        WeakTimer(long durationMillis, TimerListener listener) {
            super(durationMillis, 100); // tick each 100ms
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onFinish() {
            TimerListener listener = listenerRef.get();
            if (listener == null) {
                return;
            }
            listener.onTimerEvent(3, 0L);
        }

        @Override
        public void onTick(long remainingMillis) {
            TimerListener listener = listenerRef.get();
            if (listener == null) {
                cancel();
                return;
            }
            listener.onTimerEvent(1, remainingMillis);
        }
    }

    /**
     * The listener may be null; events then only update remainingMillis.
     */
    public TimerController(long durationMillis, TimerListener listener) {
        if (durationMillis <= 0) {
            throw new IllegalArgumentException("Duration has to be greater than 0");
        }

        this.durationMillis = durationMillis;
        this.listener = listener;
    }

    private void startCountdown(long duration) {
        // Timers of an earlier start would otherwise keep ticking beside the new ones.
        if (longTimer != null) {
            longTimer.cancel();
        }
        if (shortTimer != null) {
            shortTimer.cancel();
        }
        remainingMillis = duration;

        // Above 10 s, the long timer covers the start and hands over to a short timer of 10 s
        // plus the part second, the remaining time at one of its ticks; 10500 ms hands over at
        // once. Otherwise only the short timer runs; for example, 8000 ms ticks every 100 ms.
        if (remainingMillis > 10000) {
            long shortMillis = 10000 + remainingMillis % 1000;
            shortTimer = new WeakTimer(shortMillis, this);
            longTimer = new HandoffTimer(remainingMillis, this, shortMillis, shortTimer);
            longTimer.start();
        } else {
            shortTimer = new WeakTimer(remainingMillis, this);
            shortTimer.start();
        }
    }

    /**
     * The listener is cleared first, so the stop event from stop() is not forwarded.
     */
    public void destroy() {
        listener = null;
        stop();
    }

    public long getRemainingMillis() {
        return remainingMillis;
    }

    @Override
    public void onTimerEvent(int action, long remainingMillis) {
        if (listener != null) {
            listener.onTimerEvent(action, remainingMillis);
        }

        // The stored value is updated after forwarding, so the listener still sees the previous
        // value from getRemainingMillis during the call.
        this.remainingMillis = remainingMillis;
    }

    /**
     * Keeps remainingMillis, which resume() continues from. The value is only as fresh as the last
     * tick, up to 1 s old in the long phase.
     */
    public void pause() {
        if (longTimer != null) {
            longTimer.cancel();
            longTimer = null;
        }
        if (shortTimer != null) {
            shortTimer.cancel();
            shortTimer = null;
        }

        onTimerEvent(4, remainingMillis);
    }

    public void resume() {
        // Finishing reports 0, so resuming after completion restarts the full duration.
        if (remainingMillis == 0) {
            start();
        } else {
            startCountdown(remainingMillis);
        }
    }

    public void start() {
        startCountdown(durationMillis);
    }

    /**
     * Does not reset remainingMillis, so a later resume() continues from where it stopped.
     */
    public void stop() {
        if (longTimer != null) {
            longTimer.cancel();
            longTimer = null;
        }
        if (shortTimer != null) {
            shortTimer.cancel();
            shortTimer = null;
        }

        onTimerEvent(2, remainingMillis);
    }
}
