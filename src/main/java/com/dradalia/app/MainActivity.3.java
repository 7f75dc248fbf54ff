package com.dradalia.app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

public final class MainActivity extends Activity {
    /**
     * The constructor copies the item list, so later clearing or appending to the live list leaves
     * the snapshot intact.
     */
    private static final class BrowserSnapshot {
        final List<MediaItem> items;
        final int loaded, total, first, top;

        BrowserSnapshot(List<MediaItem> source, int itemCount, int itemTotal, int position, int offset) {
            items = new ArrayList<>(source);
            loaded = itemCount;
            total = itemTotal;
            first = position;
            top = offset;
        }
    }
    private static final class PageState {
        final String section, id, type, name, search, sort, genre, genreName;
        final boolean descending;
        PageState(String section, String id, String type, String name, String search, String sort,
                boolean descending, String genre, String genreName) {
            this.section = section; this.id = id; this.type = type; this.name = name;
            this.search = search; this.sort = sort; this.descending = descending;
            this.genre = genre; this.genreName = genreName;
        }
    }
    private static final class BrowseReturn {
        final PageState state;
        final BrowserSnapshot snapshot;
        BrowseReturn(PageState state, BrowserSnapshot snapshot) {
            this.state = state; this.snapshot = snapshot;
        }
    }
    private interface TabAction { void choose(String key); }

    private AppPrefs prefs; private EmbyClient client; private ImageLoader images;
    private PlaybackService playback; private UiMotion motion;
    private final List<MediaItem> items = new ArrayList<>(); private LibraryAdapter adapter;
    private LinearLayout content, playerPane, compactPane, empty;
    private FrameLayout shellFrame; private View shellRoot, nowRoot; private ListView list;
    private LyricsView nowLyrics; private TextView nowStatus, nowTimer;
    private EditText searchInput;
    private int requestId, total, loaded, shownQueueRevision = -1, queueDrag = -1, queueDrop = -1;
    private boolean loading, wide, descending, dragging, returningToPlayer;
    private boolean downloadsLoading;
    private String section = "home", parentId, parentType, parentName, query = "",
            sort = "", genre = "", genreName = "", nowTrack = "";
    /**
     * Access order is on, so every get() or put() moves that page to the end, and the first key is
     * always the least recently used. The lookup in showPage counts as a use.
     */
    private final LinkedHashMap<String, BrowserSnapshot> browserPages = new LinkedHashMap<>(16, .75F, true);
    private int browserEpoch = -1;
    private final List<PageState> folderTrail = new ArrayList<>();
    private Ui.Palette colors = Ui.NIGHT;
    private final List<BrowseReturn> browseTrail = new ArrayList<>();
    private LyricsView.Bookmark lyricBookmark; private String lyricBookmarkTrack = "";
    /**
     * "player" only opens the lyrics view and keeps both trails. Any other section is a top-level
     * jump that clears the back history.
     */
    private void navigate(String self, String query) {
        if ("player".equals(self)) {
            showLyrics();
            return;
        }
        returningToPlayer = false;
        browseTrail.clear();
        folderTrail.clear();
        showPage(new PageState(self, null, null, null, query, "", false, "", ""));
    }
    private void showPage(PageState state) {
        showPage(state, null);
    }
    private void showPage(PageState state, BrowserSnapshot snapshot) {
        // This must run before the fields below are overwritten, because rememberPage keys and
        // snapshots the page being left, using pageState() and the current list.
        rememberPage();
        closeDrawer();
        cancelLyrics();
        motion.finishTree(content);
        dragging = false;
        // Leaving the full-screen player stores the lyrics position together with its track, so
        // reopening the same track can resume there. The compact pane is emptied, so the player
        // gets rebuilt below.
        if (nowRoot != null) {
            if (nowLyrics != null) {
                lyricBookmark = nowLyrics.bookmark();
                lyricBookmarkTrack = nowTrack;
            }
            motion.finishTree(nowRoot);
            shellFrame.removeView(nowRoot);
            nowRoot = null;
            shellRoot.setVisibility(View.VISIBLE);
            playerPane = compactPane;
            playerPane.removeAllViews();
            nowLyrics = null;
            nowStatus = null;
            nowTimer = null;
        }
        colors = Ui.libraryPalette(prefs);
        setFullscreen(false);
        // Bumping requestId makes every async callback started for the previous page see a
        // mismatch and do nothing.
        requestId++; loading = false; downloadsLoading = false; loaded = 0; total = 0;
        shownQueueRevision = -1; queueDrag = queueDrop = -1;
        section = state.section;
        parentId = state.id;
        parentType = state.type;
        parentName = state.name;
        query = state.search;
        sort = state.sort;
        descending = state.descending;
        genre = state.genre;
        genreName = state.genreName;
        // A snapshot passed in, such as one from the back trail, wins over the per-key cache.
        if (snapshot == null) snapshot = browserPages.get(browserKey(state));
        // The player is built only when the pane is empty, for example right after the full-screen
        // view was torn down above.
        if (playerPane.getChildCount() == 0) buildPlayer();
        items.clear(); adapter = null; searchInput.setText(query); updateNavigation();
        content.removeAllViews();
        if (!"home".equals(section)) motion.page(content);
        if ("home".equals(section)) buildHome();
        else if ("settings".equals(section)) buildSettings();
        else {
            buildBrowser();
            if ("queue".equals(section)) showQueue();
            else if ("downloads".equals(section)) showDownloads();
            else if (snapshot != null) {
                loaded = snapshot.loaded;
                total = snapshot.total;
                items.addAll(snapshot.items);
                renderBrowser();
                // The scroll position is restored only after renderBrowser has refilled the list,
                // so the saved position exists.
                list.setSelectionFromTop(snapshot.first, snapshot.top);
            }
            else load(false);
        }
    }
    private PageState pageState() {
        return new PageState(section, parentId, parentType, parentName, query, sort,
                descending, genre, genreName);
    }
    /**
     * The key is the account key plus the BrowseSpec JSON, so two accounts never share pages. The
     * display names (name, genreName) are not part of it. Any serialisation failure becomes
     * unchecked.
     */
    private String browserKey(PageState state) {
        try {
            return client.accountKey() + new BrowseSpec(state.section, state.id, state.type,
                    state.search, state.sort, state.descending, state.genre).toJson().toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    private void rememberPage() {
        // When the browse cache revision changes, every stored page is dropped. The page being
        // left is not saved either, since its items may be out of date.
        int epoch = BrowseCache.get(this).revision(client);
        if (browserEpoch != epoch) {
            browserEpoch = epoch;
            browserPages.clear();
            return;
        }
        // Only a finished, adapter-backed listing is cached. Queue and downloads are rebuilt live
        // each time, and a page still loading would store a partial list.
        if (adapter == null || list == null || loading || "queue".equals(section) ||
                "downloads".equals(section) || "player".equals(section)) return;
        View first = list.getChildAt(0);
        browserPages.put(browserKey(pageState()), new BrowserSnapshot(items, loaded, total,
                list.getFirstVisiblePosition(), first == null ? 0 : first.getTop()));
        // Keep at most 12 pages, dropping the least recently used first.
        while (browserPages.size() > 12) {
            browserPages.remove(browserPages.keySet().iterator().next());
        }
    }
    /**
     * Pushes the current page with its scroll position onto the back trail. It does nothing before
     * a browser list exists.
     */
    private void rememberBrowser() {
        if (list == null || adapter == null) return;
        View first = list.getChildAt(0);
        browseTrail.add(new BrowseReturn(pageState(), new BrowserSnapshot(items, loaded,
                total, list.getFirstVisiblePosition(), first == null ? 0 : first.getTop())));
    }

    private void buildHome() {
        // Without a session, home offers only downloaded songs and signing in again.
        if (!client.authenticated()) {
            TextView offline = text("离线模式", 28, colors.TEXT, true);
            content.addView(offline, new LinearLayout.LayoutParams(-1, dp(80)));
            content.addView(button("播放已下载歌曲", true, v -> navigate("downloads")));
            Ui.gap(content, 10);
            content.addView(button("重新登录 Emby", false, v -> showLogin()));
            return;
        }
        ScrollView scroller = new ScrollView(this);
        scroller.setVerticalScrollBarEnabled(false); scroller.setFillViewport(true);
        LinearLayout page = Ui.column(this); Ui.pad(page, 0, 8, 0, 24);
        scroller.addView(page);
        content.addView(scroller, new LinearLayout.LayoutParams(-1, -1));

        // Shortcut 0 plays random music, 1 opens favorites, 2 opens recent, and any other index
        // opens downloads.
        HomeShortcuts shortcuts = new HomeShortcuts(this, colors, (index, anchor) -> {
            if (index == 0) playRandom(anchor);
            else navigate(index == 1 ? "favorites" : index == 2 ? "recent" : "downloads");
        });
        page.addView(shortcuts, new LinearLayout.LayoutParams(-1, -2));

        Ui.gap(page, 24);
        TextView recentTitle = addHomeHeading(page, "最近播放", "查看全部", v -> navigate("recent"));
        LinearLayout recentBox = Ui.column(this); page.addView(recentBox);
        TextView loadingRecent = text("正在载入最近播放…", 16, colors.MUTED, false);
        recentBox.addView(loadingRecent, new LinearLayout.LayoutParams(-1, dp(88)));

        Ui.gap(page, 24);
        addHomeHeading(page, "你的专辑", "全部专辑", v -> navigate("albums"));
        LinearLayout albumBox = Ui.row(this); page.addView(albumBox);
        TextView loadingAlbums = text("正在载入专辑…", 16, colors.MUTED, false);
        albumBox.addView(loadingAlbums, new LinearLayout.LayoutParams(-1, dp(100)));

        // The request id and the client are captured here, so results that arrive after leaving
        // the page, or after switching account, are ignored.
        int activeRequest = requestId; EmbyClient api = client;
        async(() -> {
            try {
                EmbyClient.Page recent = api.browse("recent", null, null, "", 0);
                // An empty recent list falls back to all songs, and the heading is changed to
                // match.
                boolean fallback = recent.items.isEmpty();
                if (fallback) recent = api.browse("songs", null, null, "", 0);
                // Copies at most 4 tracks (6 when wide), which fills two rows of 2 or 3 columns.
                List<MediaItem> tracks = new ArrayList<>(recent.items.subList(0,
                        Math.min(wide ? 6 : 4, recent.items.size())));
                int sourceTotal = recent.total;
                onUi(() -> {
                    if (activeRequest != requestId) return;
                    recentBox.removeAllViews();
                    if (fallback) recentTitle.setText("音乐库精选");
                    if (tracks.isEmpty()) {
                        recentBox.addView(button("还没有歌曲 · 前往音乐库", false, v -> navigate("songs")));
                        return;
                    }
                    int columns = wide ? 3 : 2;
                    for (int row = 0; row < tracks.size(); row += columns) {
                        LinearLayout rowBox = Ui.row(this);
                        // A short last row is padded with blank views so every cell keeps the same
                        // width. For example, 4 tracks in 3 columns gives a row of 3, then a row
                        // of 1 track and 2 blanks.
                        for (int column = 0; column < columns; column++) {
                            int index = row + column;
                            View cell = index < tracks.size() ? homeTrack(tracks, index,
                                    fallback ? "songs" : "recent", sourceTotal) : new View(this);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(76), 1);
                            if (column < columns - 1) params.rightMargin = dp(16);
                            rowBox.addView(cell, params);
                        }
                        recentBox.addView(rowBox);
                    }
                });
            } catch (Exception failure) {
                onUi(() -> {
                    if (activeRequest != requestId) return;
                    recentBox.removeAllViews();
                    recentBox.addView(button("加载失败 · 点击重试", false, v -> navigate("home")));
                });
            }
        });
        async(() -> {
            try {
                EmbyClient.Page albums = api.browse("albums", null, null, "", 0);
                onUi(() -> {
                    if (activeRequest != requestId) return;
                    albumBox.removeAllViews();
                    if (albums.items.isEmpty()) {
                        albumBox.addView(text("专辑将显示在这里", 16, colors.MUTED, false));
                        return;
                    }
                    // Shows 4 albums, or 5 when wide.
                    int count = Math.min(wide ? 5 : 4, albums.items.size());
                    for (int index = 0; index < count; index++) {
                        MediaItem album = albums.items.get(index);
                        LinearLayout card = Ui.column(this); Ui.pad(card, 0, 0, 0, 4);
                        ImageView art = new ArtView(this, 12); art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        card.addView(art, new LinearLayout.LayoutParams(-1, dp(wide ? 136 : 110)));
                        images.load(api, album, art); Ui.gap(card, 10);
                        TextView name = text(album.name, 16, colors.TEXT, true);
                        name.setSingleLine(true); name.setEllipsize(android.text.TextUtils.TruncateAt.END);
                        card.addView(name); Ui.gap(card, 6);
                        TextView artist = text(album.artist, 13, colors.MUTED, false);
                        artist.setSingleLine(true); artist.setEllipsize(android.text.TextUtils.TruncateAt.END);
                        card.addView(artist); card.setFocusable(true);
                        card.setBackground(Ui.background(this, colors.BG, colors.SURFACE));
                        card.setContentDescription("专辑 " + album.name);
                        card.setOnClickListener(v -> {
                            // The section is switched to albums first, so navigation highlights
                            // albums while the folder opens.
                            section = "albums"; updateNavigation(); openFolder(album);
                        });
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                        if (index < count - 1) params.rightMargin = dp(18);
                        albumBox.addView(card, params);
                    }
                });
            } catch (Exception failure) {
                onUi(() -> {
                    if (activeRequest != requestId) return;
                    albumBox.removeAllViews();
                    albumBox.addView(button("查看专辑", false, v -> navigate("albums")));
                });
            }
        });
    }
    private TextView addHomeHeading(LinearLayout page, String title, String action, View.OnClickListener click) {
        LinearLayout heading = Ui.row(this);
        TextView text = text(title, 23, colors.TEXT, true);
        heading.addView(text, new LinearLayout.LayoutParams(0, dp(48), 1));
        TextView more = button(action, false, click); more.setTextSize(14); more.setTextColor(colors.MUTED);
        more.setBackground(Ui.background(this, colors.BG, colors.SURFACE));
        heading.addView(more, new LinearLayout.LayoutParams(-2, dp(48)));
        page.addView(heading); Ui.gap(page, 8);
        return text;
    }
    private View homeTrack(List<MediaItem> tracks, int index, String collection, int sourceTotal) {
        MediaItem item = tracks.get(index);
        LinearLayout row = Ui.row(this); Ui.pad(row, 8, 8, 8, 8);
        row.setBackground(Ui.background(this, colors.BG, colors.SURFACE));
        ImageView art = new ArtView(this, 12); art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(art, new LinearLayout.LayoutParams(dp(52), dp(52)));
        images.load(client, item, art);
        LinearLayout text = Ui.column(this); Ui.pad(text, 12, 0, 0, 0);
        TextView title = text(item.name, 17, colors.TEXT, true);
        title.setSingleLine(true); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        text.addView(title); Ui.gap(text, 7);
        TextView artist = text(item.artist, 14, colors.MUTED, false);
        artist.setSingleLine(true); artist.setEllipsize(android.text.TextUtils.TruncateAt.END);
        text.addView(artist); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.setFocusable(true);
        row.setContentDescription("播放 " + item.name);
        row.setOnClickListener(v -> {
            if (playback == null) return;
            BrowseSpec spec = new BrowseSpec(collection, null, null, "", "", false, "");
            // The queue source is attached only when the home row shows fewer tracks than exist.
            // With 4 shown of 50, playback can continue fetching from offset 4.
            playback.playQueue(new ArrayList<>(tracks), index, tracks.size() < sourceTotal ?
                    new QueueSource(spec, tracks.size(), sourceTotal) : null);
            showLyrics();
        });
        return row;
    }
    private void playRandom(View button) {
        if (playback == null) {
            toast("播放器正在初始化，请稍候");
            return;
        }
        button.setEnabled(false);
        button.setAlpha(.5f);
        toast("正在挑选音乐…");
        int activeRequest = requestId;
        EmbyClient api = client;
        async(() -> {
            try {
                // This request asks for one item only, to learn the library total that
                // QueueSource.random needs.
                EmbyClient.Page first = api.browse(BrowseSpec.songs(), 0, 1);
                QueueSource source = QueueSource.random(first.total, new Random());
                List<MediaItem> songs = new ArrayList<>();
                // Pages are fetched until one returns songs or the source reports no more, so an
                // empty page does not end the search early.
                while (songs.isEmpty() && source.more()) {
                    EmbyClient.Page page = api.browse(source.spec, source.offset(), 100);
                    songs.addAll(page.items);
                    source.advance(page);
                }
                Collections.shuffle(songs);
                onUi(() -> {
                    // The button is re-enabled before the staleness check, so it never stays
                    // disabled after leaving the page.
                    button.setEnabled(true);
                    button.setAlpha(1);
                    // Results are dropped if the page changed, the player went away, or the
                    // client's session is no longer current.
                    if (activeRequest != requestId || playback == null || !api.currentSession()) return;
                    if (songs.isEmpty()) {
                        toast("音乐库还没有歌曲");
                        return;
                    }
                    playback.playQueue(songs, 0, source);
                    showLyrics();
                });
            } catch (Exception failure) {
                onUi(() -> {
                    button.setEnabled(true);
                    button.setAlpha(1);
                    if (activeRequest == requestId && api.currentSession()) toast(EmbyClient.message(failure));
                });
            }
        });
    }
    private String sectionName() {
        // A named parent such as a folder or album takes precedence over the search title.
        if (parentName != null) return parentName;
        if (!query.isEmpty()) return "搜索结果";
        if ("favorites".equals(section)) return "我喜欢";
        if ("recent".equals(section)) return "最近播放";
        if ("queue".equals(section)) return "播放队列";
        if ("downloads".equals(section)) return "离线歌曲";
        if ("genres".equals(section)) return "曲风";
        if ("folders".equals(section)) return "文件夹";
        if ("albums".equals(section)) return "专辑";
        if ("artists".equals(section)) return "歌手";
        if ("playlists".equals(section)) return "歌单";
        return "曲库";
    }
    /**
     * Each entry is {label, key}. The selected state is compared against the key, not the label.
     */
    private View tabs(String[][] values, String selected, TabAction action) {
        HorizontalScrollView bar = new HorizontalScrollView(this);
        bar.setHorizontalScrollBarEnabled(false); bar.setFillViewport(false);
        LinearLayout row = Ui.row(this);
        for (String[] value : values) {
            TextView tab = button(value[0], false, v -> action.choose(value[1]));
            tab.setTextColor(selected.equals(value[1]) ? colors.ACCENT : colors.MUTED);
            tab.setSelected(selected.equals(value[1]));
            tab.setBackground(Ui.background(this, 0, colors.SOFT));
            tab.setContentDescription(value[0] + (selected.equals(value[1]) ? "，已选择" : ""));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(56));
            params.rightMargin = dp(8); row.addView(tab, params);
        }
        bar.addView(row); return bar;
    }

}
