/*
 * Reads AppPrefs against a blank preference store and then against stored values.
 */
package com.elvedor.timer.timer.i;

import android.preference.PreferenceManager;

import com.elvedor.timer.timer.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class AppPrefsTest extends AppTestBase {

    @Test
    public void defaultsMatchTheOptionsScreen() {
        // A blank store gives light theme, tap action "0", notify mode "2", no alert window and
        // two minutes.
        assertFalse(AppPrefs.isDarkMode(app));
        assertEquals("0", AppPrefs.getTapActionType(app));
        assertEquals("2", AppPrefs.getNotifyMode(app));
        assertEquals(0, AppPrefs.getNotifyIntervalMillis(app));
        assertEquals(120000, AppPrefs.getMilliseconds(app));
    }

    @Test
    public void notifySecondsBecomeMillisecondsAndTheDurationDefaultFollowsMinutesAndSeconds() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_NOTIFY_LAST_SECONDS", "30")
                .putInt("KEY_MINUTES", 1).putInt("KEY_SECONDS", 15).commit();
        // The seconds text "30" becomes 30000 ms. With no saved milliseconds, 1 min 15 s gives
        // 75000.
        assertEquals(30000, AppPrefs.getNotifyIntervalMillis(app));
        assertEquals(75000, AppPrefs.getMilliseconds(app));
    }
}
