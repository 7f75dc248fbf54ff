/*
 * Lays out seven playback buttons in one horizontal row and drops optional ones as the width
 * shrinks. onMeasure picks the edge inset and the gap beside the play button from the width. It
 * stores them in fields that onLayout then reads, so layout depends on a preceding measure. The
 * previous, play and next cluster is centred where it fits. Favorite and mode are pinned left, and
 * download and queue are pinned right.
 */
package com.dradalia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class PlaybackControls extends ViewGroup {
    private final View favorite;
    private final View mode;
    private final View previous;
    private final View play;
    private final View next;
    private final View download;
    private final View queue;
    private int edge;
    private int gap;

    PlaybackControls(Context context, View favorite, View mode, View previous,
                     View play, View next, View download, View queue) {
        super(context);
        this.favorite = favorite;
        this.mode = mode;
        this.previous = previous;
        this.play = play;
        this.next = next;
        this.download = download;
        this.queue = queue;
        for (View child : new View[]{favorite, mode, previous, play, next, download, queue}) addView(child);
    }

    private int dp(int value) { return Ui.dp(getContext(), value); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // All thresholds are compared through dp. Favorite and download need 560, mode needs 304,
        // a 24 gap needs 384, and the wider 24 edge needs 600.
        edge = dp(width >= dp(600) ? 24 : 8);
        boolean all = width >= dp(560);
        favorite.setVisibility(all ? VISIBLE : GONE);
        download.setVisibility(all ? VISIBLE : GONE);
        gap = width >= dp(384) ? dp(24) : 0;
        mode.setVisibility(width >= dp(304) ? VISIBLE : GONE);
        for (View child : new View[]{favorite, mode, previous, play, next, download, queue}) {
            if (child.getVisibility() == GONE) continue;
            // Every visible button is measured as a square, with play larger than the others.
            int size = dp(child == play ? 64 : 56);
            child.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    private void place(View child, int left) {
        if (child.getVisibility() == GONE) return;
        // Buttons are centred vertically in whatever height the parent gave this row.
        int top = (getMeasuredHeight() - child.getMeasuredHeight()) / 2;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int button = dp(56);
        // previous + play + next buttons (56 + 64 + 56) plus the gaps between them
        int cluster = dp(176) + gap * 2;
        // The cluster is centred, but it moves left if it would reach the queue button and right
        // if it would overlap the left buttons. Example, if dp(n) returns n: a 400-wide row has
        // edge 8, gap 24 and cluster 224, so start is max(64, min(88, 112)) = 88. Next then ends
        // at 312, before queue at 336.
        int centeredStart = Math.min((getWidth() - cluster) / 2, getWidth() - edge - button - cluster);
        int leftButtons = (favorite.getVisibility() == VISIBLE ? 1 : 0)
                + (mode.getVisibility() == VISIBLE ? 1 : 0);
        int start = Math.max(edge + leftButtons * button, centeredStart);
        place(previous, start);
        place(play, start + button + gap);
        place(next, start + button + gap + dp(64) + gap);
        place(favorite, edge);
        place(mode, edge + (favorite.getVisibility() == VISIBLE ? button : 0));
        place(queue, getWidth() - edge - button);
        place(download, getWidth() - edge - button * 2);
    }
}
