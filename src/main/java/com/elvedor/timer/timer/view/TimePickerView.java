/*
 * RecyclerView used as a horizontal time picker. Once inflated, it wires in the layout manager, an
 * adapter filled with TickMarks.MARKS and a LinearSnapHelper, so scrolling settles on one item.
 * Selected values come from the layout manager's centre-view stream, mapped back to numbers
 * through the holders.
 */
package com.elvedor.timer.timer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.elvedor.timer.timer.R;
import com.elvedor.timer.timer.j.TickMarks;

import io.reactivex.Flowable;

public class TimePickerView extends RecyclerView {
    /**
     * Created in the field initializer, so getSelectedValueChangeFlowable has a stream to return
     * even before inflation finishes.
     */
    private final TimePickerLayoutManager layoutManager = new TimePickerLayoutManager(getContext());

    public TimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Flowable<Long> getSelectedValueChangeFlowable() {
        // Keeps only the newest pending view under backpressure. Views with no holder in this list
        // map to -1 and are dropped by the filter, so only non-negative values reach subscribers.
        return layoutManager.getCenterViewFlowable().onBackpressureLatest().map(view -> {
            TimePickerAdapter.TimePickerViewHolder holder = (TimePickerAdapter.TimePickerViewHolder) findContainingViewHolder(view);
            if (holder != null) {
                return holder.getValue();
            }

            return -1L;
        }).filter(value -> value != null && value >= 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setLayoutManager(layoutManager);

        TimePickerAdapter adapter = new TimePickerAdapter();
        setAdapter(adapter);

        // Snapping ends each scroll with one child centred, and the layout manager then reports
        // that child.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(this);

        adapter.setItems(TickMarks.MARKS);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int dp16 = getResources().getDimensionPixelOffset(R.dimen.margin_16);
        // Half the width as start and end padding lets the first and last items scroll as far as
        // the middle; for example, width 1080 gives 540 on each side.
        width /= 2;
        setPaddingRelative(width, dp16, width, dp16);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
