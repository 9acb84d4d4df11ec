/*
 * Runs TimerController on the main looper and records each callback as action@remaining, so whole
 * sequences can be compared as strings. The cases cover ticking, the end, starting again, pause
 * and resume, stop, destroy and the refusal of a zero duration.
 */
package com.elvedor.timer.timer.k;

import com.elvedor.timer.timer.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The countdown rules that the counting screen and the service rest on. */
public class TimerControllerTest extends AppTestBase {

    private final List<String> events = new ArrayList<>();
    private final TimerListener recorder = (action, remaining) -> events.add(action + "@" + remaining);

    private String last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void ticksEachSecondThenEachTenthAndFinishesOnTime() {
        TimerController timer = new TimerController(15000, recorder);
        timer.start();
        idle(5000);
        // There is one tick per second down to 10000. That value is reported twice as the tenths
        // ticking takes over.
        assertEquals("[1@15000, 1@14000, 1@13000, 1@12000, 1@11000, 1@10000, 1@10000]", events.toString());
        idle(100);
        assertEquals("1@9900", last());
        // Tenths run down to 100, and the end comes exactly at 15 s.
        idle(9899);
        assertEquals("1@100", last());
        idle(1);
        assertEquals("3@0", last());
        assertEquals(0, timer.getRemainingMillis());
    }

    @Test
    public void aPartSecondCountdownEndsOnTimeAndStartingAgainLeavesOneCountdown() {
        TimerController timer = new TimerController(10500, recorder);
        timer.start();
        // With 10.5 s, the tenths still end on 100 and the end comes exactly on time.
        idle(10499);
        assertEquals("1@100", last());
        idle(1);
        assertEquals("3@0", last());

        events.clear();
        timer.start();
        idle(2000);
        // A second start replaces the first. 12.5 s after the first of them no end has come, so
        // the first countdown was cancelled.
        timer.start();
        idle(10499);
        assertFalse("the countdown of the first start ended", events.contains("3@0"));
        idle(1);
        assertEquals("3@0", last());
    }

    @Test
    public void pauseKeepsTheRemainingTimeAndResumeGoesOnFromIt() {
        TimerController timer = new TimerController(30000, recorder);
        timer.start();
        idle(3500);
        timer.pause();
        // Pausing at 3.5 s reports 27000, the last whole-second value. Resuming counts from that
        // value for the full 27 s.
        assertEquals("4@27000", last());
        idle(5000);
        assertEquals("4@27000", last());

        timer.resume();
        idle(0);
        assertEquals("1@27000", last());
        idle(27000);
        assertEquals("3@0", last());

        // Resuming after the end starts over from the full 30 s.
        timer.resume();
        idle(0);
        assertEquals("restarts from the full duration after the end", "1@30000", last());
    }

    @Test
    public void stopReportsTwoAndDestroyStopsForwarding() {
        TimerController timer = new TimerController(5000, recorder);
        timer.start();
        idle(1000);
        timer.stop();
        // Stop reports 2 with the time left.
        assertEquals("2@4000", last());

        timer.resume();
        idle(0);
        int seen = events.size();
        // After destroy no more callbacks arrive, even though the resumed countdown was due.
        timer.destroy();
        idle(10000);
        assertEquals(seen, events.size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aDurationOfZeroIsRefused() {
        new TimerController(0, recorder);
    }
}
