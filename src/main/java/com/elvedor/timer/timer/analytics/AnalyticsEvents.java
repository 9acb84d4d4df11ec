/*
 * Sends Firebase Analytics events for UI actions and timer sessions. Each method builds a fresh
 * Bundle of parameters and hands it to FirebaseAnalytics.getInstance(context).logEvent. The four
 * menu-item methods share one event name, clickMenuItem, and differ only in the itemName string
 * they pass to logMenuItemClick. Every other method logs under its own event name.
 */
package com.elvedor.timer.timer.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsEvents {

    public static void logAboutClick(Context context) {
        logMenuItemClick(context, "About");
    }

    public static void logBottomSheetOption(Context context, boolean expand) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("toExpand", expand);
        FirebaseAnalytics.getInstance(context).logEvent("clickBottomSheetOption", bundle);
    }

    public static void logLinkToStoreClick(Context context) {
        logMenuItemClick(context, "LinkToStore");
    }

    /**
     * Shared helper for the menu clicks: About, LinkToStore, PrivacyPolicy and ReportIssue all
     * land under clickMenuItem, so reports must tell them apart by the itemName parameter.
     */
    private static void logMenuItemClick(Context context, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString("itemName", itemName);
        FirebaseAnalytics.getInstance(context).logEvent("clickMenuItem", bundle);
    }

    public static void logPrivacyPolicyClick(Context context) {
        logMenuItemClick(context, "PrivacyPolicy");
    }

    public static void logReportIssueClick(Context context) {
        logMenuItemClick(context, "ReportIssue");
    }

    /**
     * Records the settings a counting session starts with. The key notifyInLastMilliseconds
     * differs from the parameter name, so queries must use the key.
     */
    public static void logGoToCountingActivity(Context context, long durationMillis, String tapAction, long notifyLastMillis, boolean darkMode, String notifyMode) {
        Bundle bundle = new Bundle();
        bundle.putLong("durationMillis", durationMillis);
        bundle.putString("tapAction", tapAction);
        bundle.putLong("notifyInLastMilliseconds", notifyLastMillis);
        bundle.putBoolean("darkMode", darkMode);
        bundle.putString("notifyMode", notifyMode);
        FirebaseAnalytics.getInstance(context).logEvent("goToCountingActivity", bundle);
    }

    /**
     * num is passed through as given; this event and numOfRestartsOnStop differ only in event
     * name.
     */
    public static void logRestartsOnCountingScreen(Context context, int num) {
        Bundle bundle = new Bundle();
        bundle.putInt("num", num);
        FirebaseAnalytics.getInstance(context).logEvent("numOfRestartOnCountingScreen", bundle);
    }

    public static void logRestartsOnStop(Context context, int num) {
        Bundle bundle = new Bundle();
        bundle.putInt("num", num);
        FirebaseAnalytics.getInstance(context).logEvent("numOfRestartsOnStop", bundle);
    }

    public static void logTapActionFromCountingScreen(Context context, String tapAction) {
        Bundle bundle = new Bundle();
        bundle.putString("tapAction", tapAction);
        FirebaseAnalytics.getInstance(context).logEvent("tapActionFromCountingScreen", bundle);
    }
}
