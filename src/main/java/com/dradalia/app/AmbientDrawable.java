/*
 * Paints an opaque diagonal gradient that runs from a tint colour through two fixed dark tones.
 * The static sample method derives such a tint from a bitmap. The shader is rebuilt whenever the
 * bounds or the tint change, so draw only has to fill the bounds with the current paint.
 */
package com.dradalia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class AmbientDrawable extends Drawable {
    static final int DEFAULT = 0xff433321;
    private final Paint paint = new Paint();
    private int tint = DEFAULT;

    void setTintColor(int color) {
        // Returning early on an unchanged tint avoids allocating a new shader and triggering a
        // redraw.
        if (tint == color) return;
        tint = color;
        update();
        invalidateSelf();
    }

    @Override protected void onBoundsChange(Rect bounds) {
        update();
    }

    private void update() {
        Rect bounds = getBounds();
        // Math.max keeps the end x at least 1, so zero-width bounds still give two distinct
        // endpoints. The gradient ends at 60% of the height, and CLAMP extends the last colour
        // past that point.
        paint.setShader(new LinearGradient(0, 0, Math.max(1, bounds.width()), bounds.height() * .6f,
                new int[]{tint, 0xff241e17, 0xff151412}, new float[]{0, .5f, 1}, Shader.TileMode.CLAMP));
    }

    @Override public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    // Averages an 8x8 grid of pixels weighted by their colourfulness, then clamps saturation and darkens.
    static int sample(Bitmap bitmap) {
        long red = 0;
        long green = 0;
        long blue = 0;
        long weight = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Each grid cell maps to a proportional pixel; for example, in a 100-wide bitmap
                // column x=3 reads pixel 37. Math.min keeps the coordinate inside the image.
                int sourceX = Math.min(bitmap.getWidth() - 1, bitmap.getWidth() * x / 8);
                int sourceY = Math.min(bitmap.getHeight() - 1, bitmap.getHeight() * y / 8);
                int pixel = bitmap.getPixel(sourceX, sourceY);
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                // The weight is max minus min channel plus one, so a grey pixel still counts with
                // weight 1 and the divisor below can never be zero; for example, (200,100,50)
                // weighs 151.
                long saturation = Math.max(r, Math.max(g, b)) + 1 - Math.min(r, Math.min(g, b));
                red += r * saturation;
                green += g * saturation;
                blue += b * saturation;
                weight += saturation;
            }
        }
        float[] hsv = new float[3];
        Color.colorToHSV(Color.rgb((int) (red / weight), (int) (green / weight), (int) (blue / weight)), hsv);
        // Saturation is clamped to 0.10–0.35 and the value is fixed at 0.26, so any source image
        // yields a muted, dark tint.
        hsv[1] = Math.max(.10f, Math.min(.35f, hsv[1]));
        hsv[2] = .26f;
        return Color.HSVToColor(hsv);
    }
}
