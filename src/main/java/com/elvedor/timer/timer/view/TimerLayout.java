/*
 * Compound view that shows a time as minutes and seconds, with a hint line, a stop button and an
 * optional tenths digit near the end. The constructors apply a themed background and inflate
 * view_timer into this layout. onFinishInflate then finds the child views, so the other methods
 * work only after that lookup has run. Only this layout's own state is saved and restored; its
 * children are left out.
 */
package com.elvedor.timer.timer.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvedor.timer.timer.R;
import com.elvedor.timer.timer.j.ThemeAttrs;

public class TimerLayout extends RelativeLayout {
    private TextView minutesText;
    private TextView secondsText;
    private TextView hintText;
    /**
     * Read only by setTimeDuration, so it takes effect at the next duration update.
     */
    private boolean showSubSecond;
    private TextView subSecondText;
    private long timeDuration;
    private TextView stopButton;

    public TimerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Uses the resourceId resolved by ThemeAttrs.resolveThemeColor as background. Inflating with
     * this as root attaches the layout's children directly to this view.
     */
    private void initViews() {
        setBackgroundResource(ThemeAttrs.resolveThemeColor(getContext()).resourceId);
        inflate(getContext(), R.layout.view_timer, this);
    }

    public void hideStopButton() {
        stopButton.setVisibility(GONE);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Restores only this layout's own state, matching dispatchSaveInstanceState, so child
        // views keep whatever they were given after creation.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    public void showHint(boolean enabled) {
        // Always makes the hint visible; the flag sets only its enabled state.
        hintText.setVisibility(VISIBLE);
        hintText.setEnabled(enabled);
    }

    public long getTimeDuration() {
        return timeDuration;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        minutesText = findViewById(R.id.minutes);
        secondsText = findViewById(R.id.seconds);
        subSecondText = findViewById(R.id.sub_second);
        hintText = findViewById(R.id.hint);
        stopButton = findViewById(R.id.stop_button);
    }

    public void setHintText(CharSequence text) {
        hintText.setText(text);
    }

    public void setShowSubSecond(boolean showSubSecond) {
        this.showSubSecond = showSubSecond;
    }

    /**
     * At or below 9800 ms the seconds keep their fraction and the tenths digit can show, so 9750
     * ms reads 00:09 with tenth 7. Above that the value is rounded to whole seconds, so 59600 ms
     * becomes 60 and reads 01:00.
     */
    public void setTimeDuration(long timeDuration) {
        Context context = getContext();
        this.timeDuration = timeDuration;
        long seconds;
        float totalSeconds;
        if (timeDuration <= 9 * 1000L + 800L) {
            totalSeconds = timeDuration / 1000.0F;
            if (showSubSecond) {
                subSecondText.setVisibility(VISIBLE);
                long tenths = (timeDuration % 1000) / 100;
                subSecondText.setText(context.getString(R.string.string_1d, tenths));
            } else {
                subSecondText.setVisibility(INVISIBLE);
            }
        } else {
            totalSeconds = Math.round(timeDuration / 1000.0F);
            subSecondText.setVisibility(INVISIBLE);
            // Resetting the text means no old tenth stays on the hidden view.
            subSecondText.setText("0");
        }

        // Below the threshold, minutes and seconds are truncated rather than rounded, so 1990 ms
        // reads 00:01 with tenth 9.
        seconds = (long) (totalSeconds % 60);
        minutesText.setText(context.getString(R.string.string_2d, (long) (totalSeconds / 60)));
        secondsText.setText(context.getString(R.string.string_2d, seconds));
    }

    public void showStopButton() {
        stopButton.setVisibility(VISIBLE);
    }

    public TimerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * All constructors chain here, so each instance gets the background and the inflated children.
     */
    public TimerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    public void hideHint() {
        hintText.setVisibility(INVISIBLE);
    }
}
