/*
 * Builds four shortcut cards (icon, forward arrow, title, subtitle) and arranges them in a grid
 * with its own measure and layout. onMeasure picks 4, 2 or 1 columns from the available width and
 * the font scale, measures every card at the same cell width, then remeasures all of them at the
 * tallest card's height. onLayout places the cards in row-major order with 12 dp gaps, reusing the
 * column count and row height stored by onMeasure, so it depends on a measure pass having run
 * first. Tapping a card passes its index and view to the Action, and attaching or detaching runs
 * or finishes card animations when Ui.motion returns a UiMotion.
 */
package com.dradalia.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HomeShortcuts extends ViewGroup {
    /**
     * index runs from 0 to 3 in the order of the items table.
     */
    interface Action { void open(int index, View card); }

    private int columns;
    private int rowHeight;

    HomeShortcuts(Context context, Ui.Palette palette, Action action) {
        super(context);
        setId(R.id.home_shortcuts);
        // Each row holds the title, the icon name and the subtitle, read as columns 0, 1 and 2
        // below.
        String[][] items = {
                {"随心播放", "shuffle", "发现下一首好歌"},
                {"我喜欢", "heart_filled", "收藏的好音乐"},
                {"最近播放", "history", "重温听过的旋律"},
                {"离线歌曲", "download", "随时随地听"}
        };
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            LinearLayout card = Ui.column(context);
            Ui.pad(card, 16, 16, 16, 16);
            card.setBackground(Ui.background(context, palette.SURFACE, palette.SOFT, palette));
            LinearLayout top = Ui.row(context);
            // Only the first card is highlighted, with an accent background behind an ON_ACCENT
            // icon; the others get a soft background with an accent icon.
            IconView icon = new IconView(context, items[i][1],
                    i == 0 ? palette.ON_ACCENT : palette.ACCENT);
            Ui.pad(icon, 8, 8, 8, 8);
            icon.setBackground(Ui.shape(i == 0 ? palette.ACCENT : palette.SOFT, 12, context));
            top.addView(icon, new LinearLayout.LayoutParams(Ui.dp(context, 44), Ui.dp(context, 44)));
            // Zero-width spacer with weight 1 that pushes the forward icon to the row's right
            // edge.
            top.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
            top.addView(new IconView(context, "forward", palette.MUTED),
                    new LinearLayout.LayoutParams(Ui.dp(context, 18), Ui.dp(context, 18)));
            card.addView(top, new LinearLayout.LayoutParams(-1, Ui.dp(context, 44)));
            Ui.gap(card, 12);
            TextView title = Ui.text(context, items[i][0], 20, palette.TEXT, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(title);
            Ui.gap(card, 6);
            TextView subtitle = Ui.text(context, items[i][2], 14, palette.MUTED, false);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(subtitle);
            // Content sits at the top of each equal-height card.
            card.setGravity(Gravity.TOP);
            card.setFocusable(true);
            card.setClickable(true);
            // Screen readers hear the title and subtitle together, joined by a full-width comma.
            card.setContentDescription(items[i][0] + "，" + items[i][2]);
            card.setOnClickListener(view -> action.open(index, card));
            Ui.press(card);
            addView(card);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiMotion motion = Ui.motion(getContext());
        // When there is no UiMotion the cards simply appear without an entrance animation.
        if (motion != null) {
            // Stagger the entrance animation by child order.
            for (int i = 0; i < getChildCount(); i++) motion.card(getChildAt(i), i);
        }
    }

    @Override protected void onDetachedFromWindow() {
        UiMotion motion = Ui.motion(getContext());
        // Finishes any running animations before the view leaves the window.
        if (motion != null) motion.finishTree(this);
        super.onDetachedFromWindow();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int gap = Ui.dp(getContext(), 12);
        // Larger font scales need more room per card; pick 4, 2 or 1 columns to fit.
        float scale = Math.max(1f, getResources().getConfiguration().fontScale);
        // With scale 1 this is max(112, 100) + 32 = 144 dp, so four columns need 4 × 144 + 3 × 12
        // = 612 dp; at scale 1.3 it is 162 dp, so four columns need 684 dp and two need 336 dp.
        int minimumWidth = Ui.dp(getContext(), Math.max(112, 100 * scale) + 32);
        columns = width >= minimumWidth * 4 + gap * 3 ? 4
                : width >= minimumWidth * 2 + gap ? 2 : 1;
        // For 360 dp with two columns each cell is (360 - 12) / 2 = 174 dp; the max keeps it at
        // zero when the width is too small.
        int cellWidth = Math.max(0, (width - gap * (columns - 1)) / columns);
        rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The first pass leaves the height unconstrained so each card reports its natural
            // height.
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // Equal cells keep every card's icon, title, and subtitle on the same baselines.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
        }
        // Ceiling division gives 1 row for 4 columns, 2 for 2 and 4 for 1 with the four cards.
        int rows = (getChildCount() + columns - 1) / columns;
        setMeasuredDimension(resolveSize(width, widthSpec),
                resolveSize(rowHeight * rows + gap * Math.max(0, rows - 1), heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int gap = Ui.dp(getContext(), 12);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Positions are relative to this view, so the left and top arguments are unused; every
            // child has the cell width, so each column steps by one cell plus the gap.
            int x = (i % columns) * (child.getMeasuredWidth() + gap);
            int y = (i / columns) * (rowHeight + gap);
            child.layout(x, y, x + child.getMeasuredWidth(), y + rowHeight);
        }
    }
}
