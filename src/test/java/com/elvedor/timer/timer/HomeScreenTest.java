/*
 * Runs the home screen from the launcher and checks it through its views. The cases cover the
 * tick-mark picker and the time it shows and saves, the intent and analytics produced by tapping
 * the time, and the options bottom sheet with its rotating icon, dim layer and dark-mode switch.
 * They also cover the overflow menu's four destinations and what survives recreation. The helpers
 * read the minutes and seconds views and fetch the sheet's behavior, and chooseMenuItem works the
 * popup list the way a user would.
 */
package com.elvedor.timer.timer;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.SwitchPreferenceCompat;

import com.elvedor.timer.timer.i.AppPrefs;
import com.elvedor.timer.timer.j.TickMarks;
import com.elvedor.timer.timer.view.TimePickerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen, started from the launcher: picking a duration, starting a countdown, the options
 * sheet, the overflow menu, analytics and recreation.
 */
public class HomeScreenTest extends AppTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String shownTime(MainActivity home) {
        View timer = home.findViewById(R.id.v_timer);
        return text(timer, R.id.minutes) + ":" + text(timer, R.id.seconds);
    }

    private static BottomSheetBehavior<View> sheet(MainActivity home) {
        return BottomSheetBehavior.from(home.findViewById(R.id.ll_bottom_sheet));
    }

    @Test
    public void pickingADurationShowsAndSavesIt() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity home = controller.get();
        idle(1000);
        TimePickerView picker = home.findViewById(R.id.rv_tick_marks);
        // The picker lists every tick mark.
        assertEquals(TickMarks.MARKS.size(), picker.getAdapter().getItemCount());
        assertEquals("02:00", shownTime(home));

        int item = home.getResources().getDimensionPixelOffset(R.dimen.item_time_height);
        // The default 2:00 is mark 16. Scrolling two item heights lands on mark 18, which is 2:30
        // or 150000 ms.
        picker.scrollBy(2 * item, 0);
        idle(1000);
        assertEquals("02:30", shownTime(home));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.sub_second).getVisibility());
        // A 3 ms vibration is the haptic tick for passing a mark.
        assertEquals("a haptic tick", 3, shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // The picked time is saved when the screen stops and shown again on the next launch.
        controller.pause().stop();
        assertEquals(150000, PreferenceManager.getDefaultSharedPreferences(app).getLong("KEY_MILLISECONDS", 0));
        MainActivity next = this.<MainActivity>launch().get();
        idle(1000);
        assertEquals("02:30", shownTime(next));
    }

    @Test
    public void tappingTheTimeStartsCountingWithThePreferences() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("KEY_TAP_ACTION_TYPE_V2", "1").putString("KEY_NOTIFY_MODE_V2", "0")
                .putString("KEY_NOTIFY_LAST_SECONDS", "10").commit();
        MainActivity home = this.<MainActivity>launch().get();
        idle(1000);

        home.findViewById(R.id.v_timer).performClick();

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CountingActivity.class.getName(), started.getComponent().getClassName());
        // Nothing was picked, so the default two minutes are sent. The ten-second notify
        // preference arrives as 10000 ms.
        assertEquals(120000, started.getLongExtra("KEY_TIMER_DURATION", 0));
        assertEquals("1", started.getStringExtra("KEY_TAP_ACTION"));
        assertEquals("0", started.getStringExtra("KEY_NOTIFY_MODE"));
        assertEquals(10000, started.getLongExtra("KEY_IS_NOTIFY_LAST_MILLIESECONDS", 0));
        // The fallback is true, so reading false proves the extra was set.
        assertEquals(false, started.getBooleanExtra("KEY_IS_DARK_MODE", true));
        assertTrue(analytics().contains("goToCountingActivity"));
        assertTrue(analytics().contains("notifyInLastMilliseconds=10000"));
    }

    @Test
    public void optionsSheetOpensClosesAndSwitchesTheTheme() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity home = controller.get();
        View options = home.findViewById(R.id.iv_options);

        // A click on the handle expands the sheet, flips the options icon by 180 degrees and dims
        // the screen to half.
        home.findViewById(R.id.iv_time_selector_handle).performClick();
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(home).getState());
        assertEquals(180f, options.getRotationX(), 0.01f);
        assertEquals(0.5f, home.findViewById(R.id.v_dim).getAlpha(), 0.01f);
        assertTrue(analytics().contains("toExpand=true"));

        long now = SystemClock.uptimeMillis();
        // A touch at (1, 1), above the sheet, collapses it and undoes the icon flip and the dim.
        home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet(home).getState());
        assertEquals(0f, options.getRotationX(), 0.01f);
        assertEquals(0f, home.findViewById(R.id.v_dim).getAlpha(), 0.01f);

        home.findViewById(R.id.iv_time_selector_handle).performClick();
        idle(1000);
        // Back with the sheet expanded only collapses it; the activity keeps running.
        home.onBackPressed();
        idle(1000);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet(home).getState());
        assertTrue(!home.isFinishing());

        OptionsPreferenceFragment fragment = (OptionsPreferenceFragment) home.getSupportFragmentManager().findFragmentById(R.id.f_options);
        ((SwitchPreferenceCompat) fragment.findPreference("KEY_DARK_MODE")).performClick();
        idle(1000);
        assertTrue(AppPrefs.isDarkMode(app));
        MainActivity recreated = controller.get();
        assertNotSame(home, recreated);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, recreated.getDelegate().getLocalNightMode());
    }

    /** Clicks an item of the overflow menu, as a user does in the popup list. */
    private static void chooseMenuItem(MainActivity home, int position) {
        home.findViewById(R.id.bt_options).performClick();
        View content = shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content may be the list itself or a container whose first child is the list.
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        list.performItemClick(null, position, position);
    }

    @Test
    public void overflowMenuOpensItsDestinations() throws Exception {
        MainActivity home = this.<MainActivity>launch().get();

        // Item 0 opens a chooser around a mailto SENDTO intent whose body carries the app and
        // device details.
        chooseMenuItem(home, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("1.0") && body.contains("35") && body.contains(android.os.Build.MODEL));

        chooseMenuItem(home, 1);
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(LibsActivity.class.getName(), about.getComponent().getClassName());
        // The licences list appears over time, so this polls up to 50 times. A real 100 ms sleep
        // lets other threads work and idling runs what they post, giving about five seconds before
        // the assertion shows the text.
        LibsActivity licences = Robolectric.buildActivity(LibsActivity.class, about).setup().get();
        String header = home.getString(R.string.licences_header), shown = "";
        for (int i = 0; i < 50 && !shown.contains(header); i++) {
            Thread.sleep(100);
            idle(100);
            shown = ShadowView.innerText(licences.getWindow().getDecorView());
        }
        assertEquals("Licences", licences.getSupportActionBar().getTitle());
        assertTrue(shown, shown.contains(header));

        // Item 2 views the privacy policy URL from resources.
        chooseMenuItem(home, 2);
        Intent policy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(home.getString(R.string.privacy_policy_url), policy.getDataString());

        // Item 3 opens the store listing for the package and records when it was clicked.
        chooseMenuItem(home, 3);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.elvedor.timer.timer", store.getDataString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("KEY_CLICK_LINK_TO_STORE_TIMESTAMP", 0) > 0);

        // Each item also logs clickMenuItem with its itemName.
        String events = analytics();
        for (String item : new String[]{"ReportIssue", "About", "PrivacyPolicy", "LinkToStore"}) {
            assertTrue(events, events.contains("clickMenuItem") && events.contains("itemName=" + item));
        }
    }

    @Test
    public void recreationRestoresTheOptionsIconAndDim() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // The sheet is expanded before recreation, and the new instance restores the icon's
        // rotation and the dim.
        controller.get().findViewById(R.id.iv_time_selector_handle).performClick();
        idle(1000);

        controller.recreate();
        MainActivity recreated = controller.get();
        assertEquals(180f, recreated.findViewById(R.id.iv_options).getRotationY(), 0.01f);
        assertEquals(0.5f, recreated.findViewById(R.id.v_dim).getAlpha(), 0.01f);
    }
}
