/*
 * Lays out the picker horizontally and, after every layout pass and every horizontal scroll,
 * rescales each visible child by its distance from the horizontal centre. The child left largest
 * counts as the centre one and is pushed to subscribers through a PublishProcessor, but only when
 * it changes. TimePickerView maps those views to selected values.
 */
package com.elvedor.timer.timer.view;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

public class TimePickerLayoutManager extends LinearLayoutManager {
    /**
     * Subscribers get only the centre changes made after they subscribe.
     */
    private final PublishProcessor<View> centerViewSubject;
    private float scaleAmount = 0.66F;
    /**
     * Fraction of half the width over which children shrink; children further out stay at the
     * minimum scale.
     */
    private float influenceFraction = 0.9F;
    private boolean fadeEnabled = true;

    private View centerView = null;

    public TimePickerLayoutManager(Context context) {
        super(context, LinearLayoutManager.HORIZONTAL, false);
        centerViewSubject = PublishProcessor.create();
    }

    // Shrinks (and fades) children by their distance from the center and emits the largest one.
    private void updateCenterView() {
        float center = getWidth() / 2.0F;
        float maxDistance = influenceFraction * center;
        View largestView = null;
        float maxScale = Float.MIN_VALUE;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCenter = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.0F;
            float distance = Math.min(maxDistance, Math.abs(center - childCenter));
            // With width 1000: centre 500 and maxDistance 450. A child centred at 725 is 225 away
            // and gets 1 - 0.66 * 225 / 450 = 0.67; any child 450 or more away gets 0.34.
            float scale = 1.0F - scaleAmount * distance / maxDistance;
            child.setScaleX(scale);
            child.setScaleY(scale);
            if (fadeEnabled) {
                child.setAlpha(scale);
            }

            // The strict comparison keeps the first of two equally scaled children in child order.
            if (scale > maxScale) {
                largestView = child;
                maxScale = scale;
            }
        }

        // Emits only on change, so scrolling within one item sends no repeats. A layout with no
        // children sets centerView to null without emitting.
        if (centerView != largestView && largestView != null) {
            centerView = largestView;
            centerViewSubject.onNext(largestView);
        } else {
            centerView = largestView;
        }
    }

    public Flowable<View> getCenterViewFlowable() {
        // hide keeps callers from casting back to the processor and pushing views themselves.
        return centerViewSubject.hide();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        updateCenterView();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int result = super.scrollHorizontallyBy(dx, recycler, state);
        updateCenterView();
        return result;
    }
}
