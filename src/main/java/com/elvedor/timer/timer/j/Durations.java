/*
 * Small helpers shared by the screens: they turn a picked minutes-and-seconds pair into
 * milliseconds, read the installed version name and the device's maker and model, open the privacy
 * policy and the store listing through ACTION_VIEW intents, and prepare the window.
 * setupWindowInsets keeps the content padding in step with the system bars on every insets pass.
 */
package com.elvedor.timer.timer.j;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.elvedor.timer.timer.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.concurrent.TimeUnit;

/**
 * Static helpers for durations, app and device details, outside links and window setup.
 */
public class Durations {

    /**
     * Each part is converted on its own and the results added, so seconds above 59 simply carry
     * over. For example, 1 minute and 15 seconds gives 60000 + 15000 = 75000.
     */
    public static long toMillis(int minutes, int seconds) {
        return TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * The lookup is for this app's own package, but the checked NameNotFoundException is still
     * passed on to the caller.
     */
    public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void openPrivacyPolicy(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
    }

    public static void openStoreLink(Activity activity) {
        // If no app handles the market scheme, startActivity throws ActivityNotFoundException,
        // which is not caught here.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /**
     * Must run before the content is set: the shared-element entry needs content transitions.
     */
    public static void prepareWindow(Activity activity) {
        activity.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
    }

    /**
     * Pads the content by the system bars. With a sheet behavior, the bottom bar is added to the
     * sheet's peek height instead of the content's bottom padding.
     */
    public static void setupWindowInsets(Activity activity, BottomSheetBehavior<View> behavior) {
        View content = activity.findViewById(android.R.id.content);
        // The peek height is read once, before any insets arrive. Each pass therefore sets the
        // base plus the bottom bar instead of adding onto the last result: a 200 px peek with a 48
        // px bar stays 248 on every pass.
        int peekHeight = behavior != null ? behavior.getPeekHeight() : 0;
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            int bottom = insets.getSystemWindowInsetBottom();
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), behavior != null ? 0 : bottom);
            if (behavior != null) {
                behavior.setPeekHeight(peekHeight + bottom);
            }
            // The insets are returned unchanged, so child views still get to apply them.
            return insets;
        });
    }
}
