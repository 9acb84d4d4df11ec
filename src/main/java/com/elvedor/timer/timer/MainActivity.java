/*
 * Lets the user pick a duration on a scrolling tick-mark picker and starts CountingActivity with
 * it, adding the dark-mode, tap-action, notify-interval and notify-mode preferences as extras
 * under the keys CountingActivity reads back. The picker's selection flowable is subscribed in
 * onResume and disposed in onPause. Each value it emits updates selectedDuration and the shown
 * time and triggers a short vibration, and onPause stores a positive value, which setupPicker
 * scrolls back to later. An options bottom sheet opens from its handle and collapses on Back or a
 * tap outside; its slide drives the icon rotation and dim overlay. A theme change reported by the
 * options fragment recreates the activity.
 */
package com.elvedor.timer.timer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.elvedor.timer.timer.analytics.AnalyticsEvents;
import com.elvedor.timer.timer.i.AppPrefs;
import com.elvedor.timer.timer.j.Durations;
import com.elvedor.timer.timer.j.TickMarks;
import com.elvedor.timer.timer.view.TimePickerView;
import com.elvedor.timer.timer.view.TimerLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, OptionsPreferenceFragment.ThemeChangeListener {
    /**
     * Views driven by the sheet slide and picker scroll callbacks; bottomSheet's bounds also
     * decide whether a press is outside the sheet.
     */
    private View
            bottomSheet,
            optionsIcon,
            dimView,
            overlayView;

    private ImageView chevronIcon;

    private BottomSheetBehavior<View> sheetBehavior;

    /**
     * Left null when the device has no vibrator, which turns the feedback off.
     */
    private Vibrator vibrator;

    /**
     * Last value from the picker, 0 until one arrives; only a positive value enables the timer
     * click and is saved.
     */
    private long selectedDuration;

    /**
     * Replaced on each resume and disposed on pause, so only one subscription is live.
     */
    private Disposable selectionSubscription;

    private TimePickerView timePicker;

    private TimerLayout timerLayout;

    private class SheetSlideCallback extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Do nothing
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // slideOffset runs from 0 collapsed to 1 expanded, so half open gives the icon 90
            // degrees on both axes and the dim view alpha 0.25.
            optionsIcon.setRotationX(slideOffset * 180);
            optionsIcon.setRotationY(slideOffset * 180);

            dimView.setAlpha(slideOffset * 0.5f);
        }
    }

    private Intent createFeedbackIntent() {
        // create email message
        String appVer;
        // A version lookup failure becomes "Not found."; the body is a formatted resource filled
        // with app version, SDK level and device info, and ACTION_SENDTO with a mailto uri leaves
        // the sending to an email app.
        try {
            appVer = Durations.getAppVersion(getApplicationContext());
        } catch (PackageManager.NameNotFoundException e) {
            appVer = "Not found.";
        }
        String message = getString(R.string.feedback_text,
                appVer,
                Build.VERSION.SDK_INT,
                Durations.getDeviceInfo());
        String toAddress = getString(R.string.feedback_address);

        Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", toAddress, null));
        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
        feedbackIntent.putExtra(Intent.EXTRA_TEXT, message);

        return feedbackIntent;
    }

    /**
     * Shows the licenses that are used by this project.
     */
    private void showLicenses() {

        LibsBuilder aboutLibs = new LibsBuilder();
        aboutLibs.withActivityTheme(R.style.AppAboutLibraries_Light);
        aboutLibs.withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR);
        aboutLibs.withAboutIconShown(true);
        aboutLibs.withAboutVersionShown(true);
        aboutLibs.withActivityTitle(getString(R.string.title_activity_licenses));
        aboutLibs.withAboutDescription(getResources().getString(R.string.licences_header));
        aboutLibs.start(this);
    }

    private void startCountingActivity() {
        // Preferences are read at each launch, so changes made in the options apply to the next
        // countdown. The extra keys must match those read in CountingActivity.readIntentExtras.
        boolean darkMode = AppPrefs.isDarkMode(this);
        String tapActionType = AppPrefs.getTapActionType(this);
        String notificationType = AppPrefs.getNotifyMode(this);
        long notifyMillis = AppPrefs.getNotifyIntervalMillis(this);
        AnalyticsEvents.logGoToCountingActivity(this, selectedDuration, tapActionType, notifyMillis, darkMode, notificationType);
        Intent intent = new Intent(this, CountingActivity.class);
        intent.putExtra("KEY_TIMER_DURATION", selectedDuration);
        intent.putExtra("KEY_IS_DARK_MODE", darkMode);
        intent.putExtra("KEY_IS_NOTIFY_LAST_MILLIESECONDS", notifyMillis);
        intent.putExtra("KEY_TAP_ACTION", tapActionType);
        intent.putExtra("KEY_NOTIFY_MODE", notificationType);
        // The timer view is shared with the next screen through this transition name.
        String transitionName = getString(R.string.transition_visible_timer);
        startActivity(intent,
                ActivityOptionsCompat.makeSceneTransitionAnimation(this, timerLayout, transitionName).toBundle());
    }

    private void toggleBottomSheet() {
        if (sheetBehavior != null) {
            // Only flips between collapsed and expanded; a sheet that is dragging or settling is
            // left alone.
            int state = sheetBehavior.getState();
            if (state == BottomSheetBehavior.STATE_COLLAPSED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                AnalyticsEvents.logBottomSheetOption(this, true);
            } else if (state == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                AnalyticsEvents.logBottomSheetOption(this, false);
            }
        }
    }

    private void setupPicker() {
        timePicker.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // When idle, the timer becomes clickable only for a positive duration and its hint
                // shows, the gradient fades to 0.5 and the chevron fades in. Dragging reverses
                // this, so the timer cannot be started mid-scroll.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    if (selectedDuration > 0) {
                        timerLayout.setClickable(true);
                        timerLayout.setFocusable(true);
                    }

                    timerLayout.showHint(selectedDuration > 0);
                    overlayView.animate().alpha(0.5f).start();
                    chevronIcon.animate().alpha(1.0f).start();

                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    timerLayout.hideHint();
                    timerLayout.setClickable(false);
                    timerLayout.setFocusable(false);
                    overlayView.animate().cancel();
                    overlayView.setAlpha(1.0f);
                    chevronIcon.animate().alpha(0.0f).start();
                }
            }
        });

        timePicker.post(() -> {
            int itemSize = getResources().getDimensionPixelOffset(R.dimen.item_time_height);
            int position = TickMarks.findIndex(AppPrefs.getMilliseconds(this));
            // The smooth scroll that follows ends in SCROLL_STATE_IDLE, which runs the idle branch
            // above.
            // With no offset given, a position past the laid-out cells would be aligned to the end.
            ((LinearLayoutManager) timePicker.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            // Nudge by half an item after jumping to the saved position
            timePicker.smoothScrollBy(itemSize / 2, 0);
        });
    }

    private void initViews() {
        setContentView(R.layout.activity_main);

        timerLayout = findViewById(R.id.v_timer);
        chevronIcon = findViewById(R.id.iv_chevron);
        dimView = findViewById(R.id.v_dim);
        overlayView = findViewById(R.id.v_tick_marks_gradient);
        timePicker = findViewById(R.id.rv_tick_marks);
        View btBottomSheetHandle = findViewById(R.id.iv_time_selector_handle);
        optionsIcon = findViewById(R.id.iv_options);
        View btOptions = findViewById(R.id.bt_options);

        bottomSheet = findViewById(R.id.ll_bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        sheetBehavior.addBottomSheetCallback(new SheetSlideCallback());
        // Runs after sheetBehavior is assigned so the insets setup receives it.
        Durations.setupWindowInsets(this, this.sheetBehavior);

        timerLayout.setOnClickListener(this);
        btOptions.setOnClickListener(this);
        btBottomSheetHandle.setOnClickListener(this);

        // Do not show sub-second on the main activity
        timerLayout.setShowSubSecond(false);

        // setupPicker needs timePicker, timerLayout, overlayView and chevronIcon to be found
        // first.
        setupPicker();
    }

    private void showOverflowMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(anchorView.getContext(), anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.menu_selector, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_item_report_issue:
                    AnalyticsEvents.logReportIssueClick(MainActivity.this);
                    startActivity(Intent.createChooser(
                            createFeedbackIntent(),
                            getString(R.string.feedback_title)));
                    break;
                case R.id.menu_item_about:
                    AnalyticsEvents.logAboutClick(MainActivity.this);
                    showLicenses();
                    break;
                case R.id.menu_item_privacy_policy:
                    AnalyticsEvents.logPrivacyPolicyClick(MainActivity.this);
                    Durations.openPrivacyPolicy(MainActivity.this);
                    break;
                case R.id.menu_item_link:
                    AnalyticsEvents.logLinkToStoreClick(MainActivity.this);
                    AppPrefs.setLinkClickTimestamp(this);
                    Durations.openStoreLink(MainActivity.this);
                    break;
            }
            // Returning false leaves the item click unconsumed after the chosen action has run.
            return false;
        });
        popupMenu.show();
    }

    /**
     * Obtains {@link Vibrator} service reference which is later used for haptic feedback when the selected duration changes.
     */
    public void initVibrator() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            this.vibrator = vibrator;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press outside an expanded sheet collapses it and is consumed, so it does not reach the
        // view beneath; presses inside the sheet, or with it in any other state, dispatch
        // normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN &&
                sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {

            Rect outRect = new Rect();
            bottomSheet.getGlobalVisibleRect(outRect);

            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onThemeChanged() {
        // recreate runs onCreate again, which reapplies the night mode from AppPrefs.
        recreate();
    }

    // -------------------------------
    // Activity callbacks
    // -------------------------------

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_timer:
                startCountingActivity();
                break;
            case R.id.iv_time_selector_handle:
                toggleBottomSheet();
                break;
            case R.id.bt_options:
                showOverflowMenu(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pick the theme from the preference
        getDelegate().setLocalNightMode(AppPrefs.isDarkMode(this) ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);

        initVibrator();
        initViews();

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Save first use timestamp
        if (AppPrefs.getFirstInstallTimestamp(this) == 0) {
            AppPrefs.setFirstInstallTimestamp(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (selectionSubscription != null) {
            // Stops picker updates while paused; onResume subscribes again.
            selectionSubscription.dispose();
        }

        // A zero duration is not written, so an empty pick does not replace the stored value that
        // setupPicker scrolls to.
        if (selectedDuration > 0) {
            AppPrefs.setMilliseconds(this, selectedDuration);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the slide-driven rotation and dim alpha that onSaveInstanceState stored, which
        // onSlide would otherwise set only on the next drag.
        optionsIcon.setRotationX(savedInstanceState.getFloat("iv_options_rotateX"));
        optionsIcon.setRotationY(savedInstanceState.getFloat("iv_options_rotateY"));
        dimView.setAlpha(savedInstanceState.getFloat("v_dim_alpha"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Disposes a subscription left over from before, so a second one is not added.
        if (selectionSubscription != null) {
            selectionSubscription.dispose();
        }

        selectionSubscription = timePicker.getSelectedValueChangeFlowable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(duration -> {
                    selectedDuration = duration;
                    timerLayout.setTimeDuration(duration);
                    if (vibrator != null && vibrator.hasVibrator()) {
                        try {
                            // A 3 ms pulse for each change of selection.
                            vibrator.vibrate(3);
                        } catch (NullPointerException ignored) {
                        }
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putFloat("iv_options_rotateX", optionsIcon.getRotationX());
        outState.putFloat("iv_options_rotateY", optionsIcon.getRotationY());
        outState.putFloat("v_dim_alpha", dimView.getAlpha());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // The sheet is collapsed on every start, before super.onStart.
        this.sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        if (this.sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            this.sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }
}
