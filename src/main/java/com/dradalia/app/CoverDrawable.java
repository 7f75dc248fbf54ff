/*
 * Draws a placeholder cover: a diagonal two-tone gradient fills the bounds, and a dark disc with a
 * lighter ring outline and a small centre dot sits on top. All circles scale with the shorter side
 * of the bounds, so they stay centred and inside any rectangle.
 */
package com.dradalia.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class CoverDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Using the shorter side keeps the circles inside non-square bounds, e.g. 200x100 bounds
        // give size 100, an outer radius of 29 and a dot radius of 5.5.
        float size = Math.min(bounds.width(), bounds.height());
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        paint.setStyle(Paint.Style.FILL);
        // The gradient is rebuilt on each draw from the current bounds, so it follows any resize.
        paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                0xFF524534, 0xFF27231F, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint);
        paint.setShader(null);
        paint.setColor(0xFF302A22);
        // setColor also overwrites the paint's alpha with the colour's opaque alpha, so the stored
        // alpha has to be reapplied after every colour change.
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, size * 0.29f, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke is 0.6% of the size but never under 1px, e.g. size 100 gives 0.6, raised to 1.
        paint.setStrokeWidth(Math.max(1f, size * 0.006f));
        paint.setColor(0xFF8A7556);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, size * 0.29f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFD9B982);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, size * 0.055f, paint);
    }

    /**
     * The alpha is stored as well as applied because draw resets the paint colour several times.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(this.alpha = alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
