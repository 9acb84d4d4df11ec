/*
 * Applies the saved dark-mode preference as the process-wide default night mode at startup and, on
 * Android 8.0 and later, creates the notification channels through NotificationChannels.
 */
package com.elvedor.timer.timer;

import android.app.Application;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.elvedor.timer.timer.i.AppPrefs;
import com.elvedor.timer.timer.j.NotificationChannels;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppPrefs.isDarkMode(this) ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.createChannels(this);
        }
    }
}
