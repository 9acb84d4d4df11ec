/*
 * Reads and writes the app's timer settings in the default shared preferences. The preferences
 * object is fetched once and cached in a static field, so every accessor reuses it after the first
 * call. Getters return a fixed default when a key is absent, and the stored duration falls back to
 * one built from the stored minutes and seconds. Setters write through an editor with apply, which
 * updates memory at once and saves to disk in the background.
 */
package com.elvedor.timer.timer.i;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvedor.timer.timer.j.Durations;

import java.util.concurrent.TimeUnit;

public class AppPrefs {

    /**
     * Shared by every accessor; getPrefs fills it on first use.
     */
    private static SharedPreferences prefs;

    public static boolean isDarkMode(Context context) {
        return getPrefs(context).getBoolean("KEY_DARK_MODE", false);
    }

    private static synchronized SharedPreferences.Editor editor(Context context) {
        return getPrefs(context).edit();
    }

    public static long getFirstInstallTimestamp(Context context) {
        return getPrefs(context).getLong("KEY_FIRST_INSTALL_TIMESTAMP", 0);
    }

    public static long getMilliseconds(Context context) {
        // With nothing stored, minutes default to 2 and seconds to 0, and those feed
        // Durations.toMillis.
        long def = Durations.toMillis(getMinutes(context), getSeconds(context));
        return getPrefs(context).getLong("KEY_MILLISECONDS", def);
    }

    public static int getMinutes(Context context) {
        return getPrefs(context).getInt("KEY_MINUTES", 2);
    }

    private static long getNotifyLastSeconds(Context context) {
        // Kept as a string, so a value that is not a whole number makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(getPrefs(context).getString("KEY_NOTIFY_LAST_SECONDS", "0"));
    }

    public static long getNotifyIntervalMillis(Context context) {
        // A stored "5" gives 5 × 1000 = 5000 ms; the default "0" gives 0.
        return getNotifyLastSeconds(context) * TimeUnit.SECONDS.toMillis(1);
    }

    public static String getNotifyMode(Context context) {
        return getPrefs(context).getString("KEY_NOTIFY_MODE_V2", "2");
    }

    public static int getSeconds(Context context) {
        return getPrefs(context).getInt("KEY_SECONDS", 0);
    }

    /**
     * Synchronized so two threads cannot race the lazy fetch; the context only matters on the
     * first call.
     */
    private static synchronized SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return prefs;
    }

    public static String getTapActionType(Context context) {
        return getPrefs(context).getString("KEY_TAP_ACTION_TYPE_V2", "0");
    }

    public static void setLinkClickTimestamp(Context context) {
        editor(context).putLong("KEY_CLICK_LINK_TO_STORE_TIMESTAMP", System.currentTimeMillis()).apply();
    }

    public static void setFirstInstallTimestamp(Context context) {
        editor(context).putLong("KEY_FIRST_INSTALL_TIMESTAMP", System.currentTimeMillis()).apply();
    }

    public static void setMilliseconds(Context context, long milliseconds) {
        editor(context).putLong("KEY_MILLISECONDS", milliseconds).apply();
    }
}
