package com.dradalia.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class MainActivity extends Activity {
    private final List<MediaItem> items = new ArrayList<>();

    private EmbyClient client;
    private PlaybackService playback;
    private ImageLoader images;
    private AudioCache audioCache;

    private ListView list;
    private int loaded;
    private int total;
    private boolean drawerClosing;
    private int drawerDragRevision;
    private String section = "home";
    private String sort = "";
    private boolean descending;
    private String genre = "";
    private String genreName = "";
    private Ui.Palette colors = Ui.NIGHT;
    private int gridColumns;
    private boolean wide;
    private int drawerDrag = -1;
    private int drawerDrop = -1;
    private ListView drawerList;
    private final List<MediaItem> drawerItems = new ArrayList<>();

    /**
     * Builds the actions for one queue row. The queue revision is read when the menu opens and
     * passed to each action, so an action picked later is checked against the queue this index
     * came from.
     */
    private void drawerTrackMenu(int index, View anchor) {
        // Ignore taps while the drawer is animating shut.
        if (drawerClosing) return;
        if (index < 0 || index >= drawerItems.size() || playback == null) return;
        MediaItem item = drawerItems.get(index);
        int queueRevision = playback.queueRevision();
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        if (index > 0) choices.put("上移", () -> moveQueue(index, index - 1, queueRevision));
        if (index + 1 < drawerItems.size()) {
            choices.put("下移", () -> moveQueue(index, index + 1, queueRevision));
        }
        choices.put("从队列移除", () -> {
            // Removal goes through the same revision check, so a queue changed in the meantime is
            // not edited at a stale index.
            if (validQueue(queueRevision)) playback.remove(index);
        });
        choices.put("歌曲操作", () -> trackMenu(item, -1, null));
        choices.put("歌曲信息", () -> { closeDrawer(); songInfo(item); });
        actions(item.name, choices);
    }

    private boolean dragDrawer(int position, MotionEvent event) {
        // Consume every touch while closing, so no drag can start on a row that is leaving.
        if (drawerClosing) return true;
        if (playback == null || drawerList == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Drop starts equal to the drag row, so a tap with no movement ends in from == to and
            // moves nothing.
            drawerDrag = drawerDrop = position;
            drawerDragRevision = playback.queueRevision();
            // Keeps the list and its parents from taking the gesture over as a scroll while a
            // handle is held.
            drawerList.requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE && drawerDrag >= 0) {
            int[] screen = new int[2];
            drawerList.getLocationOnScreen(screen);
            // Raw screen Y minus the list's screen top gives Y inside the list.
            int y = (int) event.getRawY() - screen[1];
            // Auto-scroll the list while dragging near its top or bottom edge.
            int edge = dp(24);
            if (y < edge) drawerList.smoothScrollBy(-dp(54), 110);
            else if (y > drawerList.getHeight() - edge) drawerList.smoothScrollBy(dp(54), 110);
            // Clamp into the list so a finger dragged past either edge still lands on the first or
            // last visible row.
            y = Math.max(1, Math.min(drawerList.getHeight() - 1, y));
            // X of 60dp is just past the 56dp handle, inside the row body.
            int target = drawerList.pointToPosition(dp(60), y);
            // Gaps between rows give no position; the last valid drop target is kept instead.
            if (target >= 0 && target < drawerItems.size()) drawerDrop = target;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int from = drawerDrag, to = drawerDrop;
            drawerDrag = -1;
            drawerList.requestDisallowInterceptTouchEvent(false);
            // Cancel only ends the drag; only a finished lift with a real change reorders the
            // queue.
            if (action == MotionEvent.ACTION_UP && from >= 0 && to >= 0 && from != to) {
                moveQueue(from, to, drawerDragRevision);
            }
            // Redraw in every case, so rows reflect the queue even when nothing moved.
            refreshDrawer();
        }
        return true;
    }

    private final class LibraryAdapter extends BaseAdapter {
        @Override public int getCount() {
            // In grid mode each list row holds a whole line of cells, rounded up: 10 items in 4
            // columns give 3 rows.
            return gridColumns > 0
                    ? (items.size() + gridColumns - 1) / gridColumns
                    : items.size();
        }
        @Override public MediaItem getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Grid rows are built separately and never reuse a list-row view.
            if (gridColumns > 0) return gridRow(position);
            Holder holder;
            View view;
            if (convertView == null) {
                LinearLayout row = Ui.row(MainActivity.this);
                view = row;
                Ui.pad(row, 0, 8, 0, 8);
                row.setBackground(Ui.background(MainActivity.this, colors.BG, colors.SOFT));
                row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                holder = new Holder();
                holder.number = text("", 16, colors.FAINT, false);
holder.number.setGravity(Gravity.CENTER);
                // The number column width is fixed when the row is first built: wider in the
                // queue, where it holds the drag handle.
                row.addView(holder.number, new LinearLayout.LayoutParams(dp("queue".equals(section) ? 56 : 32), dp(56)));
                holder.image = new ArtView(MainActivity.this, 8);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(holder.image, new LinearLayout.LayoutParams(dp(52), dp(52)));

                LinearLayout labels = Ui.column(MainActivity.this);
                Ui.pad(labels, 14, 0, 4, 0);
                holder.title = text("", 22, colors.TEXT, false);
                holder.title.setSingleLine(true);
                holder.title.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(holder.title);
                Ui.gap(labels, 4);
                holder.detail = text("", 18, colors.MUTED, false);
                holder.detail.setSingleLine(true);
                holder.detail.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(holder.detail);
                row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                holder.album = text("", 18, colors.MUTED, false);
                holder.album.setSingleLine(true);
                holder.album.setEllipsize(TextUtils.TruncateAt.END);
                // The album column is attached only on wide screens; on narrow ones the album is
                // appended to the detail line instead.
                if (wide) row.addView(holder.album, new LinearLayout.LayoutParams(dp(192), dp(56)));

                holder.time = text("", 16, colors.FAINT, false);
                holder.time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                row.addView(holder.time, new LinearLayout.LayoutParams(dp(72), dp(56)));
holder.options = new IconView(MainActivity.this, "more", colors.MUTED);
holder.options.setPadding(dp(16), dp(16), dp(16), dp(16));
holder.options.setBackground(Ui.background(MainActivity.this, Color.TRANSPARENT, colors.SOFT));
holder.options.setFocusable(true);
holder.options.setClickable(true);
row.addView(holder.options, new LinearLayout.LayoutParams(dp(56), dp(56)));
                row.setTag(holder);
                row.setMinimumHeight(dp(72));
            } else {
                view = convertView;
                holder = (Holder) convertView.getTag();
            }

            MediaItem item = getItem(position);
            holder.title.setText(item.name);
            // Every listener and label below is set on each bind, because a row view can be reused
            // for a different item or section.
            boolean queueRow = "queue".equals(section);
            boolean active = playback != null && playback.current() != null
                    && (queueRow ? position == playback.index()
                    : playback.current().id.equals(item.id));
            holder.title.setTextColor(active ? colors.ACCENT : colors.TEXT);
            view.setBackground(Ui.background(MainActivity.this,
                    active ? colors.SOFT : colors.BG, colors.SOFT));
            view.setSelected(active);
            holder.title.setTypeface(Typeface.create("sans-serif", active
                    ? Typeface.BOLD : Typeface.NORMAL));
            holder.number.setText(queueRow
                    ? "≡" : active ? "♪" : String.valueOf(position + 1));
            holder.number.setTextColor(active ? colors.ACCENT : colors.MUTED);
            holder.number.setContentDescription(queueRow ? "拖动调整 " + item.name : null);
            holder.number.setOnTouchListener(queueRow
                    ? (touching, event) -> dragQueue(position, event) : null);
            int progress = item.isAudio() ? audioCache.progress(client, item) : -1;
            boolean downloaded = "downloads".equals(section) && audioCache.saved(client, item);
            // Order of precedence: a failed download, then download progress, then the normal
            // artist line. A progress of 0 shows an ellipsis instead of 0%.
            holder.detail.setText(item.isAudio()
                    ? !audioCache.failure(client, item).isEmpty()
                    ? "下载失败 · 点击重试"
                    : progress >= 0
                    ? "下载中 " + (progress > 0 ? progress + "%" : "…")
                    : item.artist + (!wide && !item.album.isEmpty()
                    ? " · " + item.album : "") + (downloaded ? " · 已下载" : "")
                    : "MusicAlbum".equals(item.type) ? item.artist + " · 专辑"
                    : "MusicArtist".equals(item.type) ? "歌手 · 查看歌曲"
                    : "Playlist".equals(item.type) ? "歌单 · 查看歌曲"
                    : "MusicGenre".equals(item.type) ? "曲风 · 查看歌曲" : "文件夹");
            holder.album.setText(item.album);
            holder.time.setText(item.isAudio() ? MediaItem.time(item.durationMs) : "›");
            holder.options.setVisibility(item.isAudio() || "Playlist".equals(item.type)
                    ? View.VISIBLE : View.INVISIBLE);
            holder.options.setIcon("more", item.favorite ? colors.ACCENT : colors.MUTED);
            holder.options.setContentDescription(item.name + " 的操作");
            holder.options.setOnClickListener(ignored -> {
                if (item.isAudio()) trackMenu(item, position, ignored);
                else playlistMenu(item.id, item.name);
            });
            images.load(client, item, holder.image);
            return view;
        }
    }

    private final class QueueAdapter extends BaseAdapter {
        @Override public int getCount() { return drawerItems.size(); }
        @Override public Object getItem(int position) { return drawerItems.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaItem item = drawerItems.get(position);
            boolean current = playback != null && position == playback.index();
            LinearLayout row = Ui.row(MainActivity.this);
            row.setMinimumHeight(dp(80));
            row.setBackground(Ui.background(MainActivity.this,
                    current ? colors.SOFT : colors.SURFACE, colors.SOFT));

            TextView handle = text("≡", 24, colors.MUTED, false);
            handle.setGravity(Gravity.CENTER);
            handle.setContentDescription("拖动调整 " + item.name);
            handle.setOnTouchListener((touching, event) -> dragDrawer(position, event));
            row.addView(handle, new LinearLayout.LayoutParams(dp(56), dp(64)));

            LinearLayout labels = Ui.column(MainActivity.this);
            TextView title = text((current ? "♪ " : "") + item.name, 20,
                    current ? colors.ACCENT : colors.TEXT, current);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title);
            TextView artist = text(item.artist, 16, colors.MUTED, false);
            artist.setSingleLine(true);
            artist.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(artist);
            row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            row.addView(iconButton("more", item.name + " 的队列操作",
                    anchor -> drawerTrackMenu(position, anchor)),
                    new LinearLayout.LayoutParams(dp(56), dp(56)));
            return row;
        }
    }

    private static final class Holder {
        TextView number;
        ImageView image;
        TextView title;
        TextView detail;
        TextView album;
        TextView time;
        IconView options;
    }

    private static final class PageState {
        final String section;
        final String id;
        final String type;
        final String name;
        final String search;
        final String sort;
        final boolean descending;
        final String genre;
        final String genreName;

        PageState(String section, String id, String type, String name, String search,
                String sort, boolean descending, String genre, String genreName) {
            this.section = section;
            this.id = id;
            this.type = type;
            this.name = name;
            this.search = search;
            this.sort = sort;
            this.descending = descending;
            this.genre = genre;
            this.genreName = genreName;
        }
    }

    private static final class BrowserSnapshot {
        final List<MediaItem> items;
        final int loaded;
        final int total;
        final int first;
        final int top;

        BrowserSnapshot(List<MediaItem> items, int loaded, int total, int first, int top) {
            // Copied so later changes to the live item list leave the snapshot as it was.
            this.items = new ArrayList<>(items);
            this.loaded = loaded;
            this.total = total;
            this.first = first;
            this.top = top;
        }
    }

    private static final class BrowseReturn {
        final PageState state;
        final BrowserSnapshot snapshot;

        BrowseReturn(PageState state, BrowserSnapshot snapshot) {
            this.state = state;
            this.snapshot = snapshot;
        }
    }

    private interface TabAction { void choose(String item); }
    private interface PlaylistAction { void run(EmbyClient client) throws Exception; }
}
