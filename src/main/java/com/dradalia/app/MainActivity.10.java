package com.dradalia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The io pool has two threads, so at most two background tasks run at once and later ones wait in
 * its queue.
 */
public final class MainActivity extends Activity {
    private static final int UPDATE_WRITE_PERMISSION_REQUEST = 81;

    private final Handler handler = new Handler();
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final List<MediaItem> items = new ArrayList<>();
    private EmbyClient client;
    private ImageLoader images;
    private PlaybackService playback;
    private UiMotion motion;
    private boolean bound;
    private View dragIndicator;
    private int dragRevision;
    private int queueDrag = -1;
    private int queueDrop = -1;

    private ListView list;
    private boolean shell;
    private boolean wide;
    private int screenWidth;
    private int gridColumns;
    private View queueButton;
    private FrameLayout shellFrame;
    private FrameLayout queueOverlay;
    private View drawerPanel;
    private QueueAdapter drawerAdapter;
    private ListView drawerList;
    private TextView drawerSummary;
    private boolean drawerClosing;
    /**
     * Sentinels that make the first refreshDrawer after openDrawer reload, as long as playback
     * never reports these values.
     */
    private int drawerRevision = -1;
    private int drawerIndex = -2;
    private int drawerDrag = -1;
    private boolean updateBusy;
    private File pendingApk;
    private boolean awaitingInstallPermission;
    private LinearLayout playerPane;
    private LinearLayout compactPane;
    private Ui.Palette colors = Ui.NIGHT;
    private String section = "home";
    private String parentId = null;
    private String query = "";
    private LyricsRepository.Request lyricRequest;
    private PageState playerBack;
    private BrowserSnapshot playerBackList;
    private boolean returningToPlayer;
    private final List<PageState> folderTrail = new ArrayList<>();

    private boolean destroyed;
    private final List<MediaItem> drawerItems = new ArrayList<>();
    private final List<View> drawerFocus = new ArrayList<>();
    private final List<BrowseReturn> browseTrail = new ArrayList<>();
    private AlertDialog activeDialog;

    /**
     * Everything needed to rebuild a browsing page; back navigation restores pages from these.
     */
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

    /**
     * Pairs a page with its list snapshot so going back restores both the page and its list state.
     */
    private static final class BrowseReturn {
        final PageState state;
        final BrowserSnapshot snapshot;

        BrowseReturn(PageState state, BrowserSnapshot snapshot) {
            this.state = state;
            this.snapshot = snapshot;
        }
    }

    private void promptInstall(final File apk) {
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("安装包已验证")
                .setMessage("打开系统安装器更新 NoMusic。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("安装", (dialog, which) -> installUpdate(apk)));
    }

    @SuppressLint("NewApi")
    private void installUpdate(File apk) {
        // When the installer permission is missing, only the system settings screen opens and
        // nothing is installed in this call.
        if (UpdateManager.needsInstallerPermission(this) && Build.VERSION.SDK_INT >= 26) {
            try {
                // Set before startActivity so that a throwing startActivity can reset it in the
                // catch.
                awaitingInstallPermission = true;
                startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                return;
            } catch (RuntimeException e) {
                awaitingInstallPermission = false;
                toast("请在系统设置中允许安装应用");
                return;
            }
        }

        // Below API 24 with mounted external storage, the installer needs write access to storage
        // first.
        if (Build.VERSION.SDK_INT < 24
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        UPDATE_WRITE_PERMISSION_REQUEST);
            } else {
                // Below API 23 a runtime request is impossible, so the user is only told;
                // pendingApk is still kept.
                toast("系统需要允许 NoMusic 访问存储来安装更新");
            }
            // Kept so onRequestPermissionsResult can retry with the same file.
            pendingApk = apk;
            return;
        }

        // Cleared on the UI thread on both the success and the failure path.
        updateBusy = true;
        async(() -> {
            try {
                // Building the installer intent runs on the io pool; startActivity must then run
                // on the UI thread.
                Intent installer = UpdateManager.installer(this, apk);
                onUi(() -> {
                    updateBusy = false;
                    try {
                        startActivity(installer);
                    } catch (RuntimeException unavailable) {
                        toast("此设备未提供可用的系统安装器");
                    }
                });
            } catch (Exception failed) {
                onUi(() -> {
                    updateBusy = false;
                    toast("无法交给系统安装器，请检查外部存储");
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] granted) {
        super.onRequestPermissionsResult(requestCode, permissions, granted);
        // Results for other request codes, or with no pending package, are ignored.
        if (requestCode != UPDATE_WRITE_PERMISSION_REQUEST || pendingApk == null) return;

        File apk = pendingApk;
        if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
            installUpdate(apk);
        } else {
            toast("需要存储权限来打开旧版安装器");
        }
    }

    private void cancelLyrics() {
        if (lyricRequest == null) return;

        lyricRequest.cancel();
        lyricRequest = null;
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager keyboard = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String command = MediaButtonReceiver.commandForKey(event.getKeyCode());
        if (command != null) {
            // Every event for a mapped key is consumed, but only the first ACTION_DOWN sends a
            // command, so holding the key sends one command.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                startService(new Intent(this, PlaybackService.class).setAction(command));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (queueOverlay != null) {
            // A second back while the drawer is closing removes it at once.
            if (drawerClosing) closeDrawer();
            else dismissDrawer();
        } else if (shell && "player".equals(section)) {
            if (playerBack == null) navigate("home");
            else showPage(playerBack, playerBackList);
        } else if (shell && returningToPlayer) {
            showLyrics();
        } else if (shell && !browseTrail.isEmpty()) {
            BrowseReturn trail = browseTrail.remove(browseTrail.size() - 1);
            showPage(trail.state, trail.snapshot);
        } else if (shell && "folders".equals(section) && !folderTrail.isEmpty()) {
            showPage(folderTrail.remove(folderTrail.size() - 1));
        } else if (shell && parentId != null) {
            navigate(section);
        } else if (shell && !query.isEmpty()) {
            navigate("songs");
        } else if (shell && !client.authenticated()) {
            showLogin();
        } else if (shell && !"home".equals(section)) {
            navigate("home");
        } else {
            // At the root, the task moves to the back instead of finishing, so the activity stays
            // alive.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onDestroy() {
        closeDrawer();
        cancelLyrics();
        if (motion != null) motion.finishAll();
        destroyed = true;
        // destroyed is set before pending callbacks are removed, and shutdownNow interrupts
        // running io tasks.
        handler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        images.close();
        unregisterReceiver(changes);
        unregisterReceiver(appChanges);
        if (activeDialog != null) activeDialog.dismiss();
        // Unbinding happens last, after everything that could still use playback is stopped.
        if (bound) unbindService(connection);
        super.onDestroy();
    }

    private boolean dragQueue(int index, MotionEvent event) {
        if (playback == null || list == null) return false;

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Drop starts equal to drag, so a tap without movement makes from == to and moves
            // nothing.
            queueDrag = queueDrop = index;
            // The revision at drag start goes to moveQueue, so the move can be checked against a
            // queue that changed during the drag.
            dragRevision = playback.queueRevision();
            // Stops the list from taking over the gesture to scroll while a row is dragged.
            list.requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE && queueDrag >= 0) {
            int[] screen = new int[2];
            list.getLocationOnScreen(screen);
            int y = (int) event.getRawY() - screen[1];
            int x = (int) event.getRawX() - screen[0];
            // Within 24dp of the top or bottom edge, the list scrolls 54dp over 110 ms to reach
            // rows out of view.
            if (y < dp(24)) list.smoothScrollBy(-dp(54), 110);
            else if (y > list.getHeight() - dp(24)) list.smoothScrollBy(dp(54), 110);

            // Coordinates are clamped to 1..size-1 so a finger outside the list still resolves to
            // the nearest edge row.
            int position = list.pointToPosition(
                    Math.max(1, Math.min(list.getWidth() - 1, x)),
                    Math.max(1, Math.min(list.getHeight() - 1, y)));
            if (position >= 0 && position < items.size()) {
                queueDrop = position;
                if (dragIndicator != null) dragIndicator.setSelected(false);
                // getChildAt takes an index among the visible children, so the first visible
                // position is subtracted.
                dragIndicator = list.getChildAt(position - list.getFirstVisiblePosition());
                if (dragIndicator != null) dragIndicator.setSelected(true);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragIndicator != null) dragIndicator.setSelected(false);
            dragIndicator = null;
            int from = queueDrag;
            int to = queueDrop;
            queueDrag = queueDrop = -1;
            list.requestDisallowInterceptTouchEvent(false);
            // A cancel, or a release on the starting row, rebuilds the queue view instead of
            // moving.
            if (action == MotionEvent.ACTION_UP && from >= 0 && to >= 0 && from != to) {
                moveQueue(from, to, dragRevision);
            } else {
                showQueue();
            }
        }
        return true;
    }

    private View gridRow(int row) {
        LinearLayout line = Ui.row(this);
        line.setGravity(Gravity.TOP);
        Ui.pad(line, 0, 0, 0, 24);

        // Example: screenWidth 1280, not wide, 4 columns: rail 160, content 1072, width (1072 -
        // 3*16)/4 = 256.
        int rail = screenWidth < 900 ? 80 : (wide ? 192 : 160);
        int content = screenWidth - rail - 48;
        // Width never goes below 80, however narrow the screen or however many columns.
        int width = Math.max(80, (content - (gridColumns - 1) * 16) / gridColumns);
        for (int column = 0; column < gridColumns; column++) {
            int index = row * gridColumns + column;
            if (index >= items.size()) {
                // Empty cells take weight 1 so cards in a short last row keep the width of cards
                // in full rows.
                line.addView(new View(this), new LinearLayout.LayoutParams(
                        0, 1, 1));
                continue;
            }

            MediaItem item = items.get(index);
            LinearLayout card = Ui.column(this);
            card.setBackground(Ui.background(this, colors.BG, colors.SOFT));
            int radius = "MusicArtist".equals(item.type) ? 100 : 12;
            ArtView art = new ArtView(this, radius);
            card.addView(art, new LinearLayout.LayoutParams(-1, dp(width)));
            images.load(client, item, art);

            Ui.gap(card, 12);
            TextView title = text(item.name, 20, colors.TEXT, true);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(title);
            TextView detail = text("MusicArtist".equals(item.type) ? "歌手"
                    : "Playlist".equals(item.type) ? "歌单 · 长按管理" : item.artist,
                    16, colors.MUTED, false);
            detail.setSingleLine(true);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(detail);
            card.setFocusable(true);
            card.setClickable(true);
            card.setContentDescription(item.name + ("Playlist".equals(item.type) ? "，歌单，长按管理" : "，打开详情"));
            card.setOnClickListener(view -> openFolder(item));
            if ("Playlist".equals(item.type)) {
                card.setOnLongClickListener(view -> {
                    playlistMenu(item.id, item.name);
                    return true;
                });
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (column < gridColumns - 1) params.rightMargin = dp(16);
            line.addView(card, params);
        }
        return line;
    }

    private void openDrawer() {
        if (queueOverlay != null) {
            // Calling open while a close is animating reverses the close; calling it on an open
            // drawer toggles it shut.
            if (drawerClosing) {
                drawerClosing = false;
                drawerList.setEnabled(true);
                motion.drawerOpen(queueOverlay, drawerPanel);
                drawerList.requestFocus();
            } else {
                dismissDrawer();
            }
            return;
        }
        if (playback == null) return;

        drawerClosing = false;
        // Reset so refreshDrawer reloads the queue into the new drawer.
        drawerRevision = -1;
        drawerIndex = -2;
        queueOverlay = new FrameLayout(this);
        queueOverlay.setId(R.id.queue_panel);
        queueOverlay.setBackgroundColor(Color.argb(96, 0, 0, 0));
        queueOverlay.setOnClickListener(view -> dismissDrawer());

        LinearLayout panel = Ui.column(this);
        drawerPanel = panel;
        Ui.pad(panel, 16, 8, 16, 8);
        panel.setBackground(Ui.surface(this, 24));
        // Clickable so taps on the panel are not passed on to the overlay, whose click dismisses
        // the drawer.
        panel.setClickable(true);

        LinearLayout header = Ui.row(this);
        drawerSummary = text("播放队列", 20, colors.TEXT, true);
        drawerSummary.setMaxLines(2);
        header.addView(drawerSummary, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(iconButton("more", "队列管理", view -> drawerMenu()),
                new LinearLayout.LayoutParams(dp(56), dp(56)));
        header.addView(iconButton("close", "关闭播放队列", view -> dismissDrawer()),
                new LinearLayout.LayoutParams(dp(56), dp(56)));
        panel.addView(header, new LinearLayout.LayoutParams(-1, dp(64)));

        drawerList = new ListView(this);
        drawerList.setId(R.id.queue_list);
        drawerList.setDivider(null);
        drawerList.setCacheColorHint(colors.SURFACE);
        drawerList.setSelector(Ui.background(this, colors.SURFACE, colors.SOFT));
        drawerAdapter = new QueueAdapter();
        drawerList.setAdapter(drawerAdapter);
        panel.addView(drawerList, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView empty = text("队列为空 · 前往曲库选择歌曲", 18, colors.MUTED, false);
        empty.setGravity(Gravity.CENTER);
        empty.setMinHeight(dp(80));
        empty.setFocusable(true);
        empty.setOnClickListener(view -> {
            closeDrawer();
            navigate("songs");
        });
        panel.addView(empty);
        drawerList.setEmptyView(empty);
        drawerList.setOnItemClickListener((parent, view, index, id) -> {
            // Taps during closing are ignored, and the bound check keeps indexes beyond the loaded
            // items from reaching playback.
            if (!drawerClosing && index < drawerItems.size()) playback.select(index);
        });
        drawerList.setOnItemLongClickListener((parent, view, index, id) -> {
            drawerTrackMenu(index, null);
            return true;
        });

        FrameLayout.LayoutParams overlay = new FrameLayout.LayoutParams(
                dp(Math.min(520, screenWidth - 48)), -1, Gravity.RIGHT);
        overlay.rightMargin = dp(24);
        queueOverlay.addView(panel, overlay);
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(-1, -1);
        placement.topMargin = dp(88);
        // The bottom margin keeps the player bar, or the compact pane when shown, visible below
        // the drawer.
        placement.bottomMargin = dp("player".equals(section) ? 152
                : (compactPane.getVisibility() == View.VISIBLE ? 136 : 24));
        shellFrame.addView(queueOverlay, placement);
        // Runs after the overlay is attached, so the walk from shellFrame reaches the rest of the
        // shell while skipping the drawer itself.
        collectDrawerFocus(shellFrame);
        refreshDrawer();
        drawerList.requestFocus();
        motion.drawerOpen(queueOverlay, panel);
    }

    // Takes focus away from views behind the drawer so key navigation stays inside it.
    private void collectDrawerFocus(View view) {
        if (view == queueOverlay) return;
        // The player pane stays focusable so its controls remain reachable while the drawer is
        // open.
        if (view == playerPane) return;
        if (view.isFocusable()) {
            drawerFocus.add(view);
            view.setFocusable(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int child = 0; child < group.getChildCount(); child++) {
                collectDrawerFocus(group.getChildAt(child));
            }
        }
    }

    private void closeDrawer() {
        if (queueOverlay == null) return;

        // Running animations are finished first so none act on a view that has already been
        // removed.
        motion.finishTree(queueOverlay);
        shellFrame.removeView(queueOverlay);
        queueOverlay = null;
        drawerPanel = null;
        drawerClosing = false;
        drawerList = null;
        drawerAdapter = null;
        drawerDrag = -1;
        // Only the views that collectDrawerFocus disabled are made focusable again.
        for (View view : drawerFocus) view.setFocusable(true);
        drawerFocus.clear();
        if (queueButton != null) queueButton.requestFocus();
    }

    private void dismissDrawer() {
        if (queueOverlay == null || drawerClosing) return;
        // With motion off, the drawer closes at once because no animation callback will follow.
        if (!motion.enabled()) {
            closeDrawer();
            return;
        }

        drawerClosing = true;
        drawerDrag = -1;
        drawerList.setEnabled(false);
        FrameLayout overlay = queueOverlay;
        motion.drawerClose(overlay, drawerPanel, () -> {
            // The check skips the close if openDrawer reversed it or a different overlay replaced
            // this one during the animation.
            if (queueOverlay == overlay && drawerClosing) closeDrawer();
        });
    }

    private void refreshDrawer() {
        // While a drawer row is dragged, the list stays as it is so rows do not shift under the
        // finger.
        if (queueOverlay == null || playback == null || drawerDrag >= 0) return;
        // Reloads only when the queue revision or the current index changed.
        if (drawerRevision == playback.queueRevision() && drawerIndex == playback.index()) return;

        drawerRevision = playback.queueRevision();
        drawerIndex = playback.index();
        drawerItems.clear();
        drawerItems.addAll(playback.queue());
        drawerAdapter.notifyDataSetChanged();
        drawerSummary.setText("播放队列 · " + drawerItems.size() + " 首"
                + (playback.hasMore() ? "\n将继续加载" : ""));
    }

    private void drawerMenu() {
        if (drawerClosing) return;
        // LinkedHashMap keeps the menu entries in insertion order.
        LinkedHashMap<String, Runnable> actions = new LinkedHashMap<>();
        actions.put("展开完整队列", () -> {
            closeDrawer();
            navigate("queue");
        });
        actions.put("定时停止", this::sleepMenu);
        actions.put("清空播放队列", () -> dialog(new AlertDialog.Builder(
                this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("清空播放队列？")
                .setMessage("播放会停止。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (dialog, which) -> {
                    if (playback != null) playback.stopPlayback(true);
                    // Refreshed right away so the drawer shows the cleared queue.
                    refreshDrawer();
                })));
        actions("队列管理", actions);
    }
}
