/*
 * Shows or hides a view with a circle centred on the view that grows or shrinks. A view not
 * attached to a window just has its visibility set, and null is returned instead of an animator,
 * so callers must handle null.
 */
package com.elvedor.timer.timer.j;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;

public class CircularReveal {
    public static Animator revealIn(final View view, Animator.AnimatorListener listener) {
        // May not be laid out or properly attached yet.
        if (!view.isAttachedToWindow()) {
            view.setVisibility(View.VISIBLE);
            return null;
        }

        int x = view.getWidth() / 2;
        int y = view.getHeight() / 2;
        // Distance from centre to corner, so the circle covers the whole view: for 200 × 100 px, x
        // = 100, y = 50, radius ≈ 111.8.
        float maxRadius = (float) Math.hypot(x, y);

        Animator animator = ViewAnimationUtils.createCircularReveal(view, x, y, 0, maxRadius);
        if (listener != null) {
            animator.addListener(listener);
        }
        // Made visible before starting so the growing circle is drawn.
        view.setVisibility(View.VISIBLE);
        animator.start();
        return animator;
    }

    public static Animator revealOut(final View view, Animator.AnimatorListener listener) {
        // May not be laid out or properly attached yet.
        if (!view.isAttachedToWindow()) {
            view.setVisibility(View.INVISIBLE);
            return null;
        }

        int x = view.getWidth() / 2;
        int y = view.getHeight() / 2;

        float initialRadius = (float) Math.hypot(x, y);

        // The view must stay visible while the circle shrinks; it becomes INVISIBLE only when the
        // animation ends.
        view.setVisibility(View.VISIBLE);
        Animator anim = ViewAnimationUtils.createCircularReveal(view, x, y, initialRadius, 0);
        if (listener != null) {
            anim.addListener(listener);
        }
        // Added after the caller's listener, so the view is hidden at the end regardless of what
        // that listener does.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        anim.start();
        return anim;
    }
}
