package com.dradalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class MainActivity extends Activity {
    private final Handler handler = new Handler();
    private EmbyClient client;
    private AudioCache audioCache;
    private PlaybackService playback;
    private final List<MediaItem> items = new ArrayList<>();
    private LibraryAdapter adapter;
    private int requestId, loaded, total;
    private boolean loading;
    private boolean downloadsLoading;
    private ListView list;
    private LinearLayout empty, content;
    private TextView emptyText, more, heading, subheading, playList;
    private TextView toolbarTitle, toolbarMeta;
    private ProgressBar spinner;
    private String section = "home", parentId, parentType, query = "", sort = "", genre = "", genreName = "";
    private int shownQueueRevision = -1;
    private final List<PageState> folderTrail = new ArrayList<>();
    private boolean descending, wide;
    private boolean shell;
    private int queueDrag = -1, screenWidth, gridColumns;
    private Ui.Palette colors = Ui.NIGHT;
    private String downloadTab = "saved";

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

        PageState(String section, String id, String type, String name, String search, String sort, boolean descending, String genre, String genreName) {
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

    private void buildBrowser() {
        heading = toolbarTitle;
        subheading = toolbarMeta;
        // Only the top level of albums, artists and playlists uses a grid: 5 columns when wide, 3
        // from a screen width of 900, otherwise 2. A value of 0 means list mode, which adds the
        // column header and enables the row click handlers.
        gridColumns = parentId == null && ("albums".equals(section) || "artists".equals(section) || "playlists".equals(section)) ? wide ? 5 : screenWidth >= 900 ? 3 : 2 : 0;

        LinearLayout bar = Ui.row(this);
        playList = button("播放歌曲", true, v -> playItems(firstAudio()));
        playList.setVisibility(View.GONE);
        if (parentId == null && librarySection()) {
            String[][] titles = query.isEmpty()
                    ? new String[][]{{"歌曲", "songs"}, {"专辑", "albums"}, {"歌手", "artists"}, {"曲风", "genres"}, {"文件夹", "folders"}}
                    : new String[][]{{"全部", "search"}, {"歌曲", "songs"}, {"专辑", "albums"}, {"歌手", "artists"}};
            View tab = tabs(titles, section, id -> navigate(id, query));
            tab.setId(R.id.library_tabs);
            bar.addView(tab, new LinearLayout.LayoutParams(0, dp(56), 1));
        } else if ("downloads".equals(section)) {
            bar.addView(tabs(new String[][]{{"已下载", "saved"}, {"下载中", "pending"}}, downloadTab, id -> {
                downloadTab = id;
                // The flag is cleared so the rebuilt page loads the newly chosen tab.
                downloadsLoading = false;
                showPage(pageState());
            }), new LinearLayout.LayoutParams(0, dp(56), 1));
        } else {
            TextView title = text("queue".equals(section) ? "拖动调整顺序 · 更多可编辑" : "playlists".equals(section) ? parentId == null ? "收藏你的音乐旅程" : "歌单歌曲" : "选择音乐，开始聆听", 18, colors.MUTED, false);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            bar.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        }
        bar.addView(playList, new LinearLayout.LayoutParams(-2, dp(56)));
        if ("playlists".equals(section) && parentId == null) {
            bar.addView(button("新建歌单", true, v -> playlistName(null, null, null)), new LinearLayout.LayoutParams(-2, dp(56)));
        } else if ("Playlist".equals(parentType)) {
            bar.addView(iconButton("shuffle", "随机播放此歌单", v -> {
                playItems(firstAudio());
                // Shuffle is only switched on, never off, since toggling an active shuffle would
                // disable it.
                if (playback != null && !playback.shuffle()) playback.toggleShuffle();
            }), new LinearLayout.LayoutParams(dp(56), dp(56)));
        }
        content.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
        Ui.gap(content, 8);

        if (gridColumns == 0) {
            LinearLayout header = Ui.row(this);
            TextView index = text("#", 16, colors.FAINT, false); index.setGravity(Gravity.CENTER);
            header.addView(index, new LinearLayout.LayoutParams(dp("queue".equals(section) ? 56 : 32), -2));
            View art = new View(this); header.addView(art, new LinearLayout.LayoutParams(dp(68), 1));
            header.addView(text("歌曲 / 歌手", 16, colors.FAINT, false), new LinearLayout.LayoutParams(0, dp(32), 1));
            if (wide) header.addView(text("专辑", 16, colors.FAINT, false), new LinearLayout.LayoutParams(dp(192), -2));
            TextView time = text("时长", 16, colors.FAINT, false); time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            header.addView(time, new LinearLayout.LayoutParams(dp(72), -2));
            View action = new View(this); header.addView(action, new LinearLayout.LayoutParams(dp(56), 1));
            content.addView(header);
        }

        FrameLayout panel = new FrameLayout(this);
        list = new ListView(this);
        list.setId(R.id.library_list);
        list.setDivider(null);
        list.setCacheColorHint(colors.BG);
        list.setSelector(Ui.background(this, colors.BG, colors.SOFT));
        list.setClipToPadding(false);
        list.setVerticalScrollBarEnabled(false);
        list.setPadding(0, 0, 0, dp(8));
        more = button("加载更多", false, v -> load(true));
        list.addFooterView(more, null, false);
        adapter = new LibraryAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The footer's position equals items.size(), so the bound check keeps a footer tap
            // from indexing items. In grid mode this list handler does nothing.
            if (gridColumns > 0 || position >= items.size()) return;
            MediaItem item = items.get(position);
            if (item.isAudio()) {
                if ("queue".equals(section)) {
                    if (playback != null) playback.select(position);
                } else if (!"downloads".equals(section) || audioCache.saved(client, item)) playItems(position);
                else trackMenu(item, position, null);
            } else openFolder(item);
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning false for the footer, grid mode or other item types leaves the long press
            // unconsumed.
            if (gridColumns > 0 || position >= items.size()) return false;
            MediaItem item = items.get(position);
            if (item.isAudio()) trackMenu(item, position, null);
            else if ("Playlist".equals(item.type)) playlistMenu(item.id, item.name);
            else return false;
            return true;
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {}

            @Override
            public void onScroll(AbsListView absList, int first, int visible, int count) {
                // Paging starts when the last visible row is within three rows of the adapter's
                // end, and only while more pages remain and the footer is enabled. Outside touch
                // mode, nothing loads while the first visible row is at the top.
                if (absList != list || visible <= 0 || first + visible < adapter.getCount() - 3 || loaded >= total || !more.isEnabled()
                        || !absList.isInTouchMode() && first <= 0) return;
                // Posting defers the load out of the scroll callback. The conditions are checked
                // again because the list may have been rebuilt or a load started in the meantime.
                handler.post(() -> {
                    if (absList == list && loaded < total && more.isEnabled()) load(true);
                });
            }
        });
        panel.addView(list, new FrameLayout.LayoutParams(-1, -1));

        empty = Ui.column(this);
        empty.setGravity(Gravity.CENTER);
        Ui.pad(empty, 24, 24, 24, 24);
        empty.setBackgroundColor(colors.BG);
        spinner = new ProgressBar(this);
        empty.addView(spinner, new LinearLayout.LayoutParams(dp(36), dp(36)));
        Ui.gap(empty, 16);
        emptyText = text("正在加载音乐库…", 20, colors.MUTED, false);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setLineSpacing(dp(5), 1);
        empty.addView(emptyText);
        Ui.gap(empty, 16);
        empty.addView(button("queue".equals(section) || "downloads".equals(section) ? "前往曲库" : "重新加载", false, v -> {
            if ("queue".equals(section) || "downloads".equals(section)) navigate("songs");
            else load(false);
        }));
        panel.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        content.addView(panel, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    private void openFolder(MediaItem item) {
        rememberBrowser();
        if ("MusicGenre".equals(item.type)) {
            // A genre opens as a filtered song list at the top level, not as a parent container.
            showPage(new PageState("songs", null, null, null, "", "", false, item.id, item.name));
            return;
        }
        String next = "MusicAlbum".equals(item.type) ? "albums" : "MusicArtist".equals(item.type) ? "artists" : "Playlist".equals(item.type) ? "playlists" : "folders";
        // A folder is pushed onto the trail only when descending from one folder into another.
        if ("folders".equals(next) && "folders".equals(section)) folderTrail.add(pageState());
        showPage(new PageState(next, item.id, item.type, item.name, "", "", false, "", ""));
    }

    private BrowseSpec browseSpec() {
        return new BrowseSpec(section, parentId, parentType, query, sort, descending, genre);
    }

    private void load(boolean append) {
        // Queue, downloads and player pages are filled locally, so they are never paged from the
        // server.
        if (loading || !shell || adapter == null || "queue".equals(section) || "downloads".equals(section) || "player".equals(section)) return;
        if (!client.authenticated()) {
            empty.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            emptyText.setText("请重新登录以浏览曲库");
            return;
        }
        // Each call takes a new request number, so a reply that arrives after a newer load or a
        // sign-out is dropped by the checks in both callbacks below.
        int request = ++requestId;
        loading = true;
        if (!append) {
            loaded = 0;
            total = 0;
            items.clear();
            adapter.notifyDataSetChanged();
            empty.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
            emptyText.setText("正在加载音乐库…");
        }
        more.setEnabled(false);
        more.setText("正在加载…");
        // The client and browse spec are captured before going async, so a later change of
        // section, sort or session cannot alter the request in flight.
        EmbyClient current = client;
        BrowseSpec spec = browseSpec();
        // Paging resumes from the count already received, not from items.size(), which is only
        // cleared on a full reload.
        int start = append ? loaded : 0;
        async(() -> {
            try {
                EmbyClient.Page page = "genres".equals(spec.section) ? current.genres(start) : current.browse(spec, start, 100);
                onUi(() -> {
                    if (request != requestId || !current.currentSession()) return;
                    loaded = start + page.received;
                    // An empty page ends paging by making total equal loaded, and total never
                    // drops below loaded. For example, if start is 200, 100 items arrive and the
                    // server reports 250, then loaded is 300 and total is 300.
                    total = page.received == 0 ? loaded : Math.max(page.total, loaded);
                    items.addAll(page.items);
                    loading = false;
                    renderBrowser();
                });
            } catch (Exception exception) {
                onUi(() -> {
                    if (request != requestId || !current.currentSession()) return;
                    loading = false;
                    spinner.setVisibility(View.GONE);
                    more.setEnabled(true);
                    more.setText("加载失败，点击重试");
                    if (items.isEmpty()) {
                        empty.setVisibility(View.VISIBLE);
                        emptyText.setText(EmbyClient.message(exception));
                    }
                });
            }
        });
    }

    private void renderBrowser() {
        adapter.notifyDataSetChanged();
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        spinner.setVisibility(View.GONE);
        emptyText.setText(query.isEmpty() ? "这里还没有音乐\n可刷新曲库，或换个分类看看" : "没有找到匹配内容\n试试其他关键词");
        more.setEnabled(true);
        more.setText("加载更多（" + loaded + " / " + total + "）");
        more.setVisibility(loaded < total ? View.VISIBLE : View.GONE);
        subheading.setText(total + " 项" + (query.isEmpty() ? "" : " · “" + query + "”") + (genreName.isEmpty() ? "" : " · " + genreName) + " · " + sortDescription());
        subheading.setVisibility(View.VISIBLE);
        // The play button is shown only when at least one loaded item is audio.
        playList.setVisibility(firstAudio() < 0 ? View.GONE : View.VISIBLE);
        playList.setText("播放歌曲");
    }

    private String sortDescription() {
        if (sort.isEmpty()) return "默认顺序";
        if ("SortName".equals(sort)) return descending ? "名称降序" : "名称升序";
        if ("DateCreated".equals(sort)) return descending ? "最近添加" : "最早添加";
        // Any sort key other than the two named above is described as a duration sort.
        return descending ? "时长降序" : "时长升序";
    }

    private void showQueue() {
        // Because && binds tighter than ||, the revision test applies only when playback exists.
        // While a row is being dragged (queueDrag >= 0) the list is not rebuilt.
        if (adapter == null || !"queue".equals(section) || !shell || playback != null
                && shownQueueRevision == playback.queueRevision() || queueDrag >= 0) return;
        shownQueueRevision = playback == null ? -1 : playback.queueRevision();
        items.clear();
        if (playback != null) items.addAll(playback.queue());
        adapter.notifyDataSetChanged();
        spinner.setVisibility(View.GONE);
        more.setVisibility(View.GONE);
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        emptyText.setText("队列还是空的\n去音乐库选择一首歌曲吧");
        subheading.setVisibility(View.VISIBLE);
        subheading.setText(items.size() + " 首歌曲" + (playback != null && playback.hasMore() ? " · 到队尾自动补充" : " · 长按或拖动可编辑"));
        playList.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        playList.setText("从头播放");
    }

    private int firstAudio() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isAudio()) return i;
        return -1;
    }

    private void playItems(int index) {
        if (playback == null) {
            toast("播放器正在初始化，请稍候");
            return;
        }
        if (items.isEmpty() || index < 0 || index >= items.size()) return;
        // A non-audio index falls back to the first audio item. If there is none, nothing plays.
        if (!items.get(index).isAudio()) index = firstAudio();
        if (index < 0) return;
        if ("queue".equals(section)) playback.select(index);
        else if ("downloads".equals(section)) {
            List<MediaItem> offline = new ArrayList<>();
            int selected = 0;
            int found = -1;
            for (int i = 0; i < items.size(); i++) {
                if (audioCache.saved(client, items.get(i))) {
                    if (i == index) found = offline.size();
                    offline.add(items.get(i));
                }
            }
            // An unsaved first entry starts from the first saved track.
            if (found >= 0 || index != 0 || offline.isEmpty()) selected = found;
            if (selected >= 0) {
                playback.playQueue(offline, selected);
                showLyrics();
            }
        } else {
            // The queue gets its own copy of items. A QueueSource is passed only while pages
            // remain, so the queue can continue past what is loaded.
            playback.playQueue(new ArrayList<>(items), index,
                    loaded < total ? new QueueSource(browseSpec(), loaded, total) : null);
            showLyrics();
        }
        updatePlayer();
    }

    private void actions(String title, LinkedHashMap<String, Runnable> values) {
        if (values.isEmpty()) return;
        // Values and labels are copied in the map's insertion order, so the dialog's "which" index
        // picks the command for the label shown.
        List<Runnable> commands = new ArrayList<>(values.values());
        List<String> labels = new ArrayList<>(values.keySet());
        ArrayAdapter<String> choices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setTextSize(20);
                item.setTextColor(colors.TEXT);
                item.setMinHeight(dp(56));
                Ui.pad(item, 24, 12, 24, 12);
                return item;
            }
        };
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle(title)
                .setAdapter(choices, (dialog, which) -> commands.get(which).run())
                .setNegativeButton("关闭", null));
    }

    private void filterMenu(View anchor) {
        LinkedHashMap<String, Runnable> values = new LinkedHashMap<>();
        if ("songs".equals(section) || "favorites".equals(section) || "recent".equals(section) || "search".equals(section)) {
            values.put("按曲风筛选", () -> chooseGenre(0));
        }
        if (!genre.isEmpty()) values.put("清除曲风筛选", () -> {
            genre = "";
            genreName = "";
            // Clearing loading lets load() start even while a request is in flight. The older
            // reply is then discarded by its stale request number.
            loading = false;
            load(false);
        });
        values.put("按音乐文件夹浏览", () -> navigate("folders"));
        actions("曲库筛选", values);
    }

    private void sortMenu() {
        String[] choices = {"默认顺序", "名称 A → Z", "名称 Z → A", "最近添加", "最早添加", "时长由短到长", "时长由长到短"};
        // These three arrays are parallel and must keep the same length and order. The default
        // entry is an empty sort with ascending order.
        String[] values = {"", "SortName", "SortName", "DateCreated", "DateCreated", "Runtime", "Runtime"};
        boolean[] directions = {false, false, true, true, false, false, true};
        int selected = 0;
        // If no entry matches, the first choice is highlighted. If several match, the last one
        // wins.
        for (int i = 0; i < choices.length; i++) if (sort.equals(values[i]) && descending == directions[i]) selected = i;
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("曲库排序")
                .setSingleChoiceItems(choices, selected, (dialog, which) -> {
                    dialog.dismiss();
                    sort = values[which];
                    descending = directions[which];
                    // This reset is needed for the same reason as in the filter menu, so a new
                    // sort reloads at once.
                    loading = false;
                    load(false);
                })
                .setNegativeButton("取消", null));
    }
}
