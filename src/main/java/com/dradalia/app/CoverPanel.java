/*
 * Stacks a centred square art view above full-width title, links and optional status rows with
 * 16dp side margins. onMeasure stores the art size, top inset and row heights in fields that
 * onLayout then reads, so layout relies on the preceding measure pass. The art shrinks to leave
 * room for the rows.
 */
package com.dradalia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class CoverPanel extends ViewGroup {
    private final View art;
    private final View title;
    private final View links;
    private final View status;
    private int size;
    private int top;
    private int titleHeight;
    private int linkHeight;
    private int statusHeight;

    /**
     * The four children are added in this order and positioned by this panel itself rather than
     * through layout params.
     */
    CoverPanel(Context context, View art, View title, View links, View status) {
        super(context);
        this.art = art;
        this.title = title;
        this.links = links;
        this.status = status;
        addView(art);
        addView(title);
        addView(links);
        addView(status);
    }

    private int dp(int value) { return Ui.dp(getContext(), value); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Text rows get the full width minus 16dp per side, clamped to 0 on very narrow widths.
        int maxTextWidth = Math.max(0, width - dp(32));
        int textWidthSpec = MeasureSpec.makeMeasureSpec(maxTextWidth, MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        title.measure(textWidthSpec, unspecified);
        links.measure(textWidthSpec, unspecified);
        status.measure(textWidthSpec, unspecified);
        // Minimum heights of 40dp and 56dp reserve row space even when the content is shorter.
        titleHeight = Math.max(dp(40), title.getMeasuredHeight());
        linkHeight = Math.max(dp(56), links.getMeasuredHeight());
        // A GONE status takes no space; otherwise its height includes the 8dp gap above it.
        statusHeight = status.getVisibility() == View.GONE ? 0 : status.getMeasuredHeight() + dp(8);
        // The 16dp top inset applies only when the height exceeds 360dp.
        top = dp(height > dp(360) ? 16 : 0);
        // The art side is the smallest of 352dp, width minus 48dp, and the height left after
        // inset, rows and the two 8dp gaps; at density 1 with width 400, height 700, rows 40 and
        // 56 and no status this gives min(352, 352, 572) = 352.
        size = Math.max(0, Math.min(Math.min(dp(352), width - dp(48)),
                height - top - titleHeight - linkHeight - statusHeight - dp(16)));
        art.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int topLimit, int right, int bottom) {
        // Centres the art horizontally, e.g. size 352 in width 400 gives x = 24.
        int x = (getWidth() - size) / 2;
        art.layout(x, top, x + size, top + size);
        int y = top + size + dp(8);
        title.layout(dp(16), y, getWidth() - dp(16), y + titleHeight);
        y += titleHeight + dp(8);
        links.layout(dp(16), y, getWidth() - dp(16), y + linkHeight);
        y += linkHeight;
        if (status.getVisibility() != View.GONE) {
            // The status starts 8dp below the links, and its bottom at y + statusHeight leaves it
            // exactly its measured height.
            status.layout(dp(16), y + dp(8), getWidth() - dp(16), y + statusHeight);
        }
    }
}
