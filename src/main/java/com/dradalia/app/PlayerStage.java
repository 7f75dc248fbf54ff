/*
 * Arranges the full-screen player: a top bar, an artwork pane, a lyrics pane and a bottom controls
 * dock. When width and height divided by display density are at least 800 by 480, artwork and
 * lyrics sit side by side. Below that only one of them shows, chosen by lyricsOnly, which
 * toggleView flips. onMeasure computes positions into fields that onLayout reuses, so both work
 * from the same measure pass.
 */
package com.dradalia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class PlayerStage extends ViewGroup {
    private final View top;
    private final View art;
    private final View lyrics;
    private final View controls;
    /**
     * Held only to set its visibility and description; it is not added as a child of this stage.
     */
    private final View viewToggle;
    /**
     * Starts true, so a stage that is not split first shows lyrics.
     */
    private boolean lyricsOnly = true;
    private boolean split;
    private int left;
    private int bodyTop;
    private int bodyHeight;
    private int dockLeft;
    private int dockTop;
    private int artWidth;
    private int lyricsLeft;

    PlayerStage(Context context, View top, View art, View lyrics, View controls, View viewToggle) {
        super(context);
        this.top = top;
        this.art = art;
        this.lyrics = lyrics;
        this.controls = controls;
        this.viewToggle = viewToggle;
        addView(top);
        addView(art);
        addView(lyrics);
        addView(controls);
    }

    void toggleView() {
        lyricsOnly = !lyricsOnly;
        viewToggle.setContentDescription(lyricsOnly ? "显示封面" : "显示歌词");
        // requestLayout makes onMeasure rerun, and onMeasure is where the art and lyrics
        // visibility is actually applied.
        requestLayout();
    }

    private int dp(int value) { return Ui.dp(getContext(), value); }

    /**
     * Negative sizes are clamped to zero, so very small stages still produce valid exact measure
     * specs.
     */
    private void exact(View child, int width, int height) {
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        float dw = width / getResources().getDisplayMetrics().density;
        float dh = height / getResources().getDisplayMetrics().density;
        // wide needs at least 1100 by 640 density-independent units and enlarges the left inset,
        // right inset and gap.
        boolean wide = dw >= 1100 && dh >= 640;
        split = dw >= 800 && dh >= 480;
        viewToggle.setVisibility(split ? GONE : VISIBLE);
        int margin = dp(dw < 800 ? 16 : 24);
        left = dp(wide ? 72 : 24);
        bodyTop = dp(dh >= 640 ? 88 : 72);
        dockLeft = dp(wide ? 72 : dw < 800 ? 16 : 24);
        // The dock is 128 tall and ends 24 above the bottom. The body fills from bodyTop to 16
        // above the dock, or gets zero height if the screen is too short.
        dockTop = height - dp(24) - dp(128);
        bodyHeight = Math.max(0, dockTop - dp(16) - bodyTop);
        int bodyWidth = width - left - dp(wide ? 56 : 24);
        int gap = dp(wide ? 48 : 24);
        // In split mode the artwork takes a fixed share of the body width
        artWidth = split ? Math.round((bodyWidth - gap) * 0.3913f) : bodyWidth;
        // Example: bodyWidth 976px, gap 48px gives art = round(928 x 0.3913) = 363 and lyrics = 976 -
        // 363 - 48 = 565.
        lyricsLeft = split ? left + artWidth + gap : left;
        exact(top, width - margin * 2, dp(56));
        exact(controls, width - dockLeft * 2, dp(128));
        art.setVisibility(split || !lyricsOnly ? VISIBLE : GONE);
        lyrics.setVisibility(split || lyricsOnly ? VISIBLE : GONE);
        if (art.getVisibility() != GONE) exact(art, artWidth, bodyHeight);
        if (lyrics.getVisibility() != GONE)
            exact(lyrics, split ? bodyWidth - artWidth - gap : bodyWidth, bodyHeight);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputes the top bar margin with the same rule as onMeasure, because that margin is
        // not stored in a field.
        int margin = dp(getWidth() / getResources().getDisplayMetrics().density < 800 ? 16 : 24);
        // The top bar spans 16 to 72, matching the 56 height it was measured with.
        top.layout(margin, dp(16), getWidth() - margin, dp(72));
        if (art.getVisibility() != GONE)
            art.layout(left, bodyTop, left + art.getMeasuredWidth(), bodyTop + bodyHeight);
        if (lyrics.getVisibility() != GONE)
            lyrics.layout(lyricsLeft, bodyTop, lyricsLeft + lyrics.getMeasuredWidth(), bodyTop + bodyHeight);
        controls.layout(dockLeft, dockTop, getWidth() - dockLeft, dockTop + controls.getMeasuredHeight());
    }
}
