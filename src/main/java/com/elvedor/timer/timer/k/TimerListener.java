package com.elvedor.timer.timer.k;

/**
 * Action codes sent by TimerController: 1 tick, 2 stop, 3 finish, 4 pause.
 */
public interface TimerListener {
    /**
     * Called on every tick and on each state change of the timer.
     */
    void onTimerEvent(int action, long remainingMillis);
}
