// Stand-in for the circular progress bar library, which is not served here: a plain View that
// draws the progress arc, progress out of 100, clockwise from the top, with an optional centred
// text from its formatter.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    /**
     * Fixed at 100 here, unlike the library's bar, whose maximum is set with setMax.
     */
    private static final int MAX = 100;

    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ProgressFormatter formatter;
    private int progress;

    /**
     * Attributes are passed only to View here, while the library also reads its own XML styling
     * attributes.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgressFormatter(ProgressFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(0xFF00BCD4);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(bounds, -90, 360f * progress / MAX, false, paint);
        if (formatter != null) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(formatter.format(progress, MAX).toString(), bounds.centerX(), bounds.centerY(), paint);
        }
    }
}
