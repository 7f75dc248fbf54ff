/*
 * Draws the image center-cropped inside a rounded rectangle. onSizeChanged rebuilds the clip path
 * for the new bounds, and onDraw clips the canvas to that path around the normal ImageView
 * drawing.
 */
package com.dradalia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.widget.ImageView;

/**
 * Shows artwork cropped to fill the view and clipped to rounded corners. The radius is capped
 * at half the shorter side, so 100 dp makes a square view round.
 */
final class ArtView extends ImageView {
    private final Path clip = new Path();
    private final float radius;

    ArtView(Context context, int radiusDp) {
        super(context);
        radius = Ui.dp(context, radiusDp);
        setScaleType(ScaleType.CENTER_CROP);
        // Hardware canvases before API 18 cannot clip to a path.
        if (Build.VERSION.SDK_INT < 18) setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Capping at half the shorter side keeps the arcs from overlapping. For a 200×120 px view
        // and a 100 px radius the corner becomes 60, which gives a pill shape.
        float corner = Math.min(radius, Math.min(width, height) / 2f);
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, width, height), corner, corner, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Restoring to the saved count removes the clip again, so the path does not affect drawing
        // that comes after this view.
        int saved = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
