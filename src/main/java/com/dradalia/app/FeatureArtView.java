/*
 * Draws one of four flat illustrations, chosen by the kind string given at construction, by
 * scaling a fixed 160 by 112 design grid to the view's size. Each branch sets colour, style and
 * shader on a single shared Paint and draws circles, rounded rectangles, lines or a path in grid
 * units. Any kind other than "shuffle", "heart" or "recent", null included, falls through to the
 * final branch.
 */
package com.dradalia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

final class FeatureArtView extends View {
    private final String kind;
    /**
     * Reused for every shape and every frame, so each branch must set the style, colour and shader
     * it relies on.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    FeatureArtView(Context context, String kind) {
        super(context);
        this.kind = kind;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Maps grid units to pixels on each axis separately: a 320 by 224 view gives a factor of
        // 2, so the circle at (98, 53) with radius 39 lands at (196, 106) with radius 78, and a
        // view of a different aspect stretches the art.
        canvas.scale(getWidth() / 160f, getHeight() / 112f);
        paint.setStyle(Paint.Style.FILL);
        // Clears any shader left over, since a shader on the paint would override the plain
        // colours set below.
        paint.setShader(null);
        if ("shuffle".equals(kind)) {
            paint.setColor(0xFF14131B);
            canvas.drawCircle(98, 53, 39, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xFF38343F);
            // Draws rings of radius 17, 23, 29 and 35, all inside the radius-39 disc drawn above.
            for (int i = 17; i < 38; i += 6) canvas.drawCircle(98, 53, i, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFDDC9AB);
            canvas.drawCircle(98, 53, 10, paint);
            paint.setShader(new LinearGradient(32, 8, 103, 94,
                    new int[]{0xFFFFC78B, 0xFFFF704A, 0xFFB160C6}, null, Shader.TileMode.CLAMP));
            // The rotation is wrapped in its own save/restore so only the gradient card is tilted
            // and the strokes after it stay upright.
            canvas.save();
            canvas.rotate(-7, 67, 53);
            canvas.drawRoundRect(new RectF(28, 12, 104, 94), 9, 9, paint);
            canvas.restore();
            // Drops the gradient so the following lines and oval use the translucent white colour.
            paint.setShader(null);
            paint.setColor(0xAAFFFFFF);
            paint.setStrokeWidth(5);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(65, 35, 65, 64, paint);
            canvas.drawLine(65, 35, 83, 31, paint);
            canvas.drawOval(new RectF(53, 59, 67, 71), paint);
        } else if ("heart".equals(kind)) {
            paint.setColor(0x18FFFFFF);
            canvas.drawCircle(110, 24, 51, paint);
            paint.setColor(0xFFFEE2B8);
            Path heart = new Path();
            heart.moveTo(80, 84);
            heart.cubicTo(60, 67, 44, 57, 49, 40);
            heart.cubicTo(53, 25, 71, 25, 80, 39);
            heart.cubicTo(91, 25, 108, 26, 112, 41);
            heart.cubicTo(118, 58, 101, 70, 80, 84);
            canvas.drawPath(heart, paint);
        } else if ("recent".equals(kind)) {
            paint.setColor(0x14FFFFFF);
            canvas.drawCircle(132, 0, 75, paint);
            paint.setColor(0xFFB6E3C8);
            canvas.drawCircle(80, 53, 30, paint);
            paint.setColor(0xFF247250);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(80, 36, 80, 53, paint);
            canvas.drawLine(80, 53, 92, 61, paint);
        } else {
            paint.setColor(0x24FFFFFF);
            canvas.drawRoundRect(new RectF(57, 16, 118, 81), 8, 8, paint);
            paint.setColor(0xFFD8CDEF);
            canvas.drawRoundRect(new RectF(43, 28, 105, 93), 8, 8, paint);
            paint.setColor(0xFF645184);
            canvas.drawCircle(74, 60, 20, paint);
            paint.setColor(0xFFD8CDEF);
            canvas.drawCircle(74, 60, 6, paint);
        }
        // Returns the shared paint to fill with no shader before the next draw; the restore pairs
        // with the save before the scale.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(Color.TRANSPARENT);
        canvas.restore();
    }
}
