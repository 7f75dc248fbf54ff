/*
 * Draws a custom seek bar made of a track line, an accent line up to the progress point, a
 * circular marker and a focus ring, all colored by a palette that can be swapped. onDraw does not
 * call super, so the stock track and thumb are not painted by it. The thumb drawable stays set for
 * SeekBar's own layout and touch handling.
 */
package com.dradalia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.widget.SeekBar;

final class TimelineSeekBar extends SeekBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Ui.Palette colors = Ui.NIGHT;

    TimelineSeekBar(Context context) {
        super(context);
        // The 8dp side padding sets the track ends used in onDraw.
        setPadding(Ui.dp(context, 8), 0, Ui.dp(context, 8), 0);
        GradientDrawable thumb = Ui.shape(0xfff4f0e8, 100, context);
        thumb.setSize(Ui.dp(context, 12), Ui.dp(context, 12));
        setThumb(thumb);
        setThumbOffset(Ui.dp(context, 6));
    }

    /**
     * Repaints at once with the new colors.
     */
    void setPalette(Ui.Palette next) { colors = next; invalidate(); }

    @Override protected synchronized void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight(), y = getHeight() / 2f;
        // Progress maps linearly onto the padded width, and a max of 0 counts as 1 to avoid
        // dividing by zero; progress 30 of 120 on a 200px track starting at 16 gives x = 16 +
        // 200*30/120 = 66.
        float x = left + (right - left) * getProgress() / Math.max(1, getMax());
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Ui.dp(getContext(), 3));
        paint.setColor(colors.LINE);
        canvas.drawLine(left, y, right, y, paint);
        // A disabled bar draws both its progress line and its marker in the muted color.
        paint.setColor(isEnabled() ? colors.ACCENT : colors.MUTED);
        canvas.drawLine(left, y, x, y, paint);
        paint.setColor(isEnabled() ? colors.TEXT : colors.MUTED);
        // The marker grows from 6dp to 8dp while the bar is pressed.
        canvas.drawCircle(x, y, Ui.dp(getContext(), isPressed() ? 8 : 6), paint);
        if (isFocused()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(getContext(), 2));
            canvas.drawCircle(x, y, Ui.dp(getContext(), 11), paint);
            // Restores fill because the paint is reused, so the next frame's marker is solid.
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
