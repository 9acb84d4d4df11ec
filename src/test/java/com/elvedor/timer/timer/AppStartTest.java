/*
 * Checks what a cold start leaves behind: the night mode taken from preferences, the current
 * notification channels, the home screen's default duration and options fragment, and a
 * first-install timestamp that is written only once. The second case seeds the old channels and
 * the dark-mode preference. It then reruns the application's onCreate on the same object and
 * checks the new mode and channel set.
 */
package com.elvedor.timer.timer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.elvedor.timer.timer.i.AppPrefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The application starts, then the manifest's launcher lays out the home screen. */
public class AppStartTest extends AppTestBase {

    @Test
    public void appStartsAndHomeScreenLaysOut() throws Exception {
        // No dark-mode preference is stored yet, so night mode starts off.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("CHANNEL_ID_TIMER_V2"));
        assertNotNull(manager.getNotificationChannel("CHANNEL_ID_TIMER_END_V2"));

        MainActivity home = this.<MainActivity>launch().get();
        // Lets posted layout and picker work run before the shown time is read.
        idle(1000);
        // With nothing saved, the home screen shows the two-minute default.
        assertEquals("02", ((TextView) home.findViewById(R.id.minutes)).getText().toString());
        assertEquals("00", ((TextView) home.findViewById(R.id.seconds)).getText().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.f_options) instanceof OptionsPreferenceFragment);

        long firstInstall = AppPrefs.getFirstInstallTimestamp(home);
        assertTrue(firstInstall > 0);
        // A short real pause, so that a timestamp written again on the next launch would differ
        // from the first.
        Thread.sleep(5);
        launch();
        assertEquals(firstInstall, AppPrefs.getFirstInstallTimestamp(app));
    }

    @Test
    public void restartFollowsDarkModeAndDropsLegacyChannels() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("CHANNEL_ID_TIMER", "old", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("CHANNEL_ID_TIMER_END", "old", NotificationManager.IMPORTANCE_LOW));
        // commit writes synchronously, so the onCreate below reads the value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_DARK_MODE", true).commit();

        // A second onCreate on the same application object stands for a restart that keeps the
        // channels created above.
        app.onCreate();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertNull(manager.getNotificationChannel("CHANNEL_ID_TIMER"));
        assertNull(manager.getNotificationChannel("CHANNEL_ID_TIMER_END"));
        assertNotNull(manager.getNotificationChannel("CHANNEL_ID_TIMER_V2"));
    }
}
