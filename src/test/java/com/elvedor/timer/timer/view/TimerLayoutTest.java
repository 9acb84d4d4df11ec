/*
 * Checks how TimerLayout, inflated from the counting screen's layout, renders durations. With
 * sub-second display on, 9800 ms keeps a tenths digit, while 9850 ms is rounded up to a whole 10 s
 * with no tenths.
 */
package com.elvedor.timer.timer.view;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvedor.timer.timer.AppTestBase;
import com.elvedor.timer.timer.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimerLayoutTest extends AppTestBase {

    /**
     * Appends the tenths view only when it is VISIBLE, so the returned text also shows whether the
     * layout hid the tenths digit.
     */
    private String show(TimerLayout timer, long millis) {
        timer.setTimeDuration(millis);
        TextView tenths = timer.findViewById(R.id.sub_second);
        return ((TextView) timer.findViewById(R.id.minutes)).getText() + ":" + ((TextView) timer.findViewById(R.id.seconds)).getText()
                + (tenths.getVisibility() == View.VISIBLE ? "." + tenths.getText() : "");
    }

    @Test
    public void tenthsUpTo9800MillisecondsThenWholeRoundedSeconds() {
        View counting = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme)).inflate(R.layout.activity_counting, null);
        TimerLayout timer = counting.findViewById(R.id.v_timer);
        timer.setShowSubSecond(true);
        assertEquals("00:09.8", show(timer, 9800));
        // 9850 ms rounds to 10 whole seconds, and the tenths view must be hidden here.
        assertEquals("00:10", show(timer, 9850));
        assertEquals("01:05", show(timer, 65400));

        timer.setShowSubSecond(false);
        // With sub-second display off, tenths stay hidden even below ten seconds.
        assertEquals("00:05", show(timer, 5000));
    }
}
