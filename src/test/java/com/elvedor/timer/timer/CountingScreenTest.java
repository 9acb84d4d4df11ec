/*
 * Drives the counting screen the way the app reaches it. Preferences are written, the home screen
 * is launched and tapped, and the intent it starts is replayed into a TimerService built by hand
 * and into the CountingActivity. The service's binder is registered with the shadow application,
 * so the screen's bindService reaches that same instance. Each case then moves the main looper
 * forward and reads the shown minutes and seconds, the service's timer state and the views. The
 * cases cover tap actions, long press, alerts, recreation, stopping and back.
 */
package com.elvedor.timer.timer;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.elvedor.timer.timer.service.TimerService;
import com.elvedor.timer.timer.view.TimerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The counting screen, opened from the home screen with its service: the countdown, tap actions,
 * alerts, leaving and recreation.
 */
public class CountingScreenTest extends AppTestBase {

    /**
     * Kept so that cases can pause, stop, start and recreate the screen after open returns.
     */
    private ActivityController<CountingActivity> screen;
    private ServiceController<TimerService> service;

    /** Opens the counting screen as a tap on the home screen does, and runs its service. */
    private CountingActivity open(long duration, String tapAction, String notifyMode) throws Exception {
        // These are written before launch because the home screen reads them when it builds the
        // counting intent; "10" makes the last ten seconds the alert window.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("KEY_MILLISECONDS", duration)
                .putString("KEY_TAP_ACTION_TYPE_V2", tapAction).putString("KEY_NOTIFY_MODE_V2", notifyMode)
                .putString("KEY_NOTIFY_LAST_SECONDS", "10").commit();
        registerTone();

        MainActivity home = this.<MainActivity>launch().get();
        idle(1000);
        home.findViewById(R.id.v_timer).performClick();
        Intent counting = shadowOf(home).getNextStartedActivity();

        // The service gets the screen's start command before the screen's binding connects.
        Intent connect = TimerService.createConnectIntent(app, counting.getLongExtra("KEY_TIMER_DURATION", 0),
                counting.getBooleanExtra("KEY_IS_DARK_MODE", false), counting.getLongExtra("KEY_IS_NOTIFY_LAST_MILLIESECONDS", 0),
                counting.getStringExtra("KEY_TAP_ACTION"), counting.getStringExtra("KEY_NOTIFY_MODE"));
        // The service is built and started with the connect intent, so it already holds the
        // duration and modes when the screen binds.
        service = Robolectric.buildService(TimerService.class, connect).create().startCommand(0, 1);
        // Without this mapping, Robolectric would not connect the screen's bindService to this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(connect, new ComponentName(app, TimerService.class), service.get().onBind(connect));
        screen = Robolectric.buildActivity(CountingActivity.class, counting).setup();
        // filterEquals compares action, data, type, component and categories but not extras. This
        // checks that the screen started the service with the same kind of intent.
        assertTrue(connect.filterEquals(shadowOf(app).getNextStartedService()));
        // Runs what binding and setup posted to the main looper before the case goes on.
        idle(0);
        return screen.get();
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, at (10, 10) inside the timer frame.
        screen.get().findViewById(R.id.fl_timer).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private void tap() {
        // Down and up with no idle between them stay under the long-press timeout, so the view
        // sees a tap.
        touch(MotionEvent.ACTION_DOWN);
        touch(MotionEvent.ACTION_UP);
    }

    private static String shown(View timer) {
        return ((TextView) timer.findViewById(R.id.minutes)).getText() + ":" + ((TextView) timer.findViewById(R.id.seconds)).getText();
    }

    @Test
    public void countsDownToTheEnd() throws Exception {
        CountingActivity counting = open(60000, "0", "2");
        View timer = counting.findViewById(R.id.v_timer);
        assertEquals(1, service.get().getTimerState());
        assertEquals("01:00", shown(timer));

        // Half of the 60 s has passed, so the ring stands at 50.
        idle(30000);
        assertEquals("00:30", shown(timer));
        assertEquals(50, ((CircleProgressBar) counting.findViewById(R.id.pb_counting)).getProgress());

        // 55.5 s in total leaves 4.5 s. The seconds field shows 04, and the tenths field, visible
        // near the end, shows 5.
        idle(25500);
        assertEquals("00:04", shown(timer));
        TextView tenths = timer.findViewById(R.id.sub_second);
        assertEquals(View.VISIBLE, tenths.getVisibility());
        assertEquals("5", tenths.getText().toString());

        // Past the end, the service reports 3 and the stop button appears.
        idle(5000);
        assertEquals(3, service.get().getTimerState());
        assertEquals(View.VISIBLE, timer.findViewById(R.id.stop_button).getVisibility());
    }

    @Test
    public void aZeroDurationFinishesTheScreen() {
        // The intent carries no duration, so the screen reads zero and finishes during create.
        Intent intent = new Intent(app, CountingActivity.class).putExtra("KEY_NOTIFY_MODE", "2");
        assertTrue(Robolectric.buildActivity(CountingActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void tapActionStopLeavesTheScreen() throws Exception {
        CountingActivity counting = open(60000, "0", "2");
        assertEquals(counting.getString(R.string.hint_stop), ((TextView) counting.findViewById(R.id.hint)).getText().toString());
        // With tap action "0", a tap finishes the screen, leaves the service reporting 2, and
        // stops the service.
        tap();
        assertTrue(counting.isFinishing());
        assertEquals(2, service.get().getTimerState());
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tapActionRestartShrinksTheOldTimeAway() throws Exception {
        CountingActivity counting = open(60000, "1", "2");
        assertEquals(counting.getString(R.string.hint_reset), ((TextView) counting.findViewById(R.id.hint)).getText().toString());
        idle(20000);
        // After 20 s the display read 00:40; the tap puts it back to the full minute at once.
        tap();
        assertEquals("01:00", shown(counting.findViewById(R.id.v_timer)));
        idle(0);
        assertEquals(1, service.get().getTimerState());
        assertTrue(analytics().contains("numOfRestartOnCountingScreen: Bundle[{num=1}]"));
        assertTrue(analytics().contains("tapActionFromCountingScreen: Bundle[{tapAction=1}]"));
        // The old reading stays on a second timer view scaled to 0.3. Recreation rebuilds that
        // view at the same size while the hint stays hidden.
        TimerLayout previous = counting.findViewById(R.id.v_timer_transitioning);
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals("00:40", shown(previous));
        assertEquals(0.3f, previous.getScaleX(), 0.01f);

        screen.recreate();
        idle(0);
        CountingActivity recreated = screen.get();
        previous = recreated.findViewById(R.id.v_timer_transitioning);
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals("00:40", shown(previous));
        assertEquals(0.3f, previous.getScaleY(), 0.01f);
        assertEquals(View.INVISIBLE, recreated.findViewById(R.id.hint).getVisibility());
    }

    @Test
    public void tapActionPauseTogglesAndShowsThePulseRing() throws Exception {
        CountingActivity counting = open(60000, "2", "2");
        idle(5000);
        // With tap action "2", a tap pauses: the service reports 4, and the pulse ring shows while
        // the display holds at 00:55.
        tap();
        assertEquals(4, service.get().getTimerState());
        assertEquals(View.VISIBLE, counting.findViewById(R.id.iv_pulse).getVisibility());
        idle(5000);
        assertEquals("00:55", shown(counting.findViewById(R.id.v_timer)));

        // A second tap resumes from 55 s, so one more second gives 00:54.
        tap();
        idle(1000);
        assertEquals(1, service.get().getTimerState());
        assertEquals("00:54", shown(counting.findViewById(R.id.v_timer)));
    }

    @Test
    public void longPressPausesAndATapWhenPausedOrFinishedGoesOn() throws Exception {
        CountingActivity counting = open(20000, "0", "2");
        touch(MotionEvent.ACTION_DOWN);
        // Holding for the long-press timeout pauses the timer even though tap action "0" would
        // stop it, and the screen stays open.
        idle(ViewConfiguration.getLongPressTimeout());
        touch(MotionEvent.ACTION_UP);
        assertEquals(4, service.get().getTimerState());
        assertTrue(!counting.isFinishing());

        // While paused, a tap resumes. Once finished, a tap restarts from the full 20 s instead of
        // running the tap action.
        tap();
        idle(0);
        assertEquals(1, service.get().getTimerState());
        idle(20000);
        assertEquals(3, service.get().getTimerState());
        tap();
        assertEquals("00:20", shown(counting.findViewById(R.id.v_timer)));
        idle(0);
        assertEquals(1, service.get().getTimerState());
    }

    @Test
    public void soundRepeatsAtTheEnd() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded; the last one is the end tone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(15000, "0", "2");
        idle(15000);
        assertEquals(3, service.get().getTimerState());
        MediaPlayer tone = players.get(players.size() - 1);
        assertTrue(tone.isPlaying());
        // The tone was registered as 100 ms long, so still playing after 150 ms shows it started
        // again.
        idle(150);
        assertTrue("the end alert plays again", tone.isPlaying());
    }

    @Test
    public void blinkModeBlinksOnceASecondInTheWindowAndAtTheEnd() throws Exception {
        CountingActivity counting = open(60000, "0", "0");
        View pulse = counting.findViewById(R.id.view_pulse);
        // 9950 ms lies inside the ten-second window, so the pulse shows until the next looper pass
        // hides it.
        counting.onTimerEvent(1, 9950);
        assertEquals(View.VISIBLE, pulse.getVisibility());
        idle(0);
        assertEquals(View.INVISIBLE, pulse.getVisibility());
        // 9900 falls in the same whole second as 9950, so there is no second pulse; 8950 is in the
        // next second and pulses again.
        counting.onTimerEvent(1, 9900);
        assertEquals("within the second", View.INVISIBLE, pulse.getVisibility());
        counting.onTimerEvent(1, 8950);
        assertEquals(View.VISIBLE, pulse.getVisibility());
        idle(0);
        // The end event pulses once as well.
        counting.onTimerEvent(3, 0);
        assertEquals(View.VISIBLE, pulse.getVisibility());
        idle(0);
        assertEquals(View.INVISIBLE, pulse.getVisibility());
    }

    @Test
    public void aStoppedScreenGetsNoEventsUntilItStartsAgain() throws Exception {
        CountingActivity counting = open(60000, "0", "2");
        View timer = counting.findViewById(R.id.v_timer);
        // Stopping the screen unbinds it, so an event sent now no longer reaches the display.
        screen.pause().stop();
        // Sent before the disconnect that Robolectric, unlike a device, posts after an unbind.
        service.get().onTimerEvent(1, 30000);
        assertEquals("01:00", shown(timer));
        screen.start();
        // The service's own countdown went on. Five seconds after the start it shows 00:55, and
        // the 30000 event never appeared.
        idle(5000);
        assertEquals("00:55", shown(timer));
    }

    @Test
    public void backStopsTheServiceAndOpensTheHomeScreen() throws Exception {
        CountingActivity counting = open(60000, "0", "2");
        // Back stops the service and opens the home screen, rather than only closing.
        counting.onBackPressed();
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(counting).getNextStartedActivity().getComponent().getClassName());
    }
}
