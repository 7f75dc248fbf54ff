/*
 * Drives the whole user interface of a music player that browses a remote media library. It shows
 * either a login form or a shell made of a navigation rail, a toolbar, a content area and a
 * compact player bar, with a full-screen player and a queue drawer layered above in the same
 * frame. Playback lives in a bound PlaybackService, and its broadcasts plus a repeating tick feed
 * updatePlayer and updateTimeline, which redraw whichever player layout is built. Network and disk
 * work runs on a two-thread executor and comes back through onUi, where each reply is checked
 * against requestId, the captured client's session or the visible track, so stale results are
 * dropped. Page changes go through showPage, which caches a snapshot of the list being left so
 * back navigation can restore it without a reload.
 */
package com.dradalia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work handed to async captures the client, spec and request token it needs as locals. A reply can
 * then be matched to the state that started it even after the fields have changed.
 */
public final class MainActivity extends Activity {
    /**
     * Copy of a loaded list page plus its scroll position, taken when the page is left and
     * replayed by showPage without a network request. The constructor copies the list, so clearing
     * items later leaves the snapshot intact; the MediaItem objects themselves are shared.
     */
    private static final class BrowserSnapshot {
        final List<MediaItem> items;
        /**
         * Number of rows fetched so far; an append load resumes from this offset.
         */
        final int loaded;
        /**
         * Server-reported size, never below loaded; while loaded < total the load-more footer
         * shows.
         */
        final int total;
        /**
         * First visible adapter position and the pixel offset of that row's top, handed back to
         * setSelectionFromTop.
         */
        final int first;
        final int top;

        BrowserSnapshot(List<MediaItem> list, int loaded, int total, int first, int top) {
            items = new ArrayList<>(list);
            this.loaded = loaded;
            this.total = total;
            this.first = first;
            this.top = top;
        }
    }

    /**
     * Immutable description of one page: section key, opened parent (id, type, display name),
     * search text, sort field and direction, and genre filter. showPage copies every field into
     * the matching activity fields, and browserKey turns it into the snapshot cache key.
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

        PageState(String section, String id, String type, String name, String search, String sort, boolean descending,
                String genre, String genreName) {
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
     * One entry of the back stack filled by rememberBrowser: where to return and what the list
     * looked like there.
     */
    private static final class BrowseReturn {
        final PageState state;
        final BrowserSnapshot snapshot;

        BrowseReturn(PageState state, BrowserSnapshot snapshot) {
            this.state = state;
            this.snapshot = snapshot;
        }
    }

    /**
     * Created with the activity on the main thread, so every post and postDelayed runs UI code
     * there; onDestroy removes all pending callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Two worker threads for server calls, cache reads and file writes. async stops submitting
     * once destroyed is set, and onDestroy calls shutdownNow.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);

    /**
     * Backing data for LibraryAdapter, shared by every browser section: a server page, the
     * playback queue or the download list. In grid mode the adapter groups it into rows of
     * gridColumns items.
     */
    private final List<MediaItem> items = new ArrayList<>();

    private EmbyClient client;

    private AppPrefs prefs;
    private ImageLoader images;

    private LyricsRepository lyrics;
    private AudioCache audioCache;
    private UiMotion motion;

    /**
     * Scroll state of the lyrics view saved when the full player is torn down, restored once if
     * the player reopens on the same track.
     */
    private LyricsView.Bookmark lyricBookmark;

    /**
     * Track id the bookmark belongs to; applyLyrics restores only when it equals nowTrack.
     */
    private String lyricBookmarkTrack = "";

    /**
     * Set by buildNowPlaying and cleared after the first restore, so later lyric updates do not
     * jump back to the bookmark.
     */
    private boolean restoreLyricBookmark;

    /**
     * Handle of the in-flight lyrics load; cancelLyrics cancels it before a new load and when a
     * page replaces the player.
     */
    private LyricsRepository.Request lyricRequest;

    /**
     * Lyrics as received from the server or cache, before the local edits in lyricEdits are laid
     * over them.
     */
    private LyricsRepository.Result baseLyrics;

    private LibraryAdapter adapter;

    private ListView list;

    private LinearLayout content;
    private LinearLayout nav;
    private LinearLayout body;
    private TextView heading;
    private TextView subheading;
    private TextView more;
    private LinearLayout empty;
    private TextView emptyText;
    private ProgressBar spinner;
    private LinearLayout searchBox;
    private EditText searchInput;

    /**
     * True while the shell layout exists; false on the login form, where updatePlayer,
     * updateTimeline and load return early.
     */
    private boolean shell;
    private boolean bound;
    /**
     * Screen at least 1100 dp wide: wider sidebar, always-open search box, album column and more
     * grid columns.
     */
    private boolean wide;
    /**
     * Screen width in dp, measured in showShell and used for rail, grid and drawer sizing.
     */
    private int screenWidth;
    /**
     * True while a load request is outstanding. load returns early while it is set, so callers
     * that need a fresh load clear it first.
     */
    private boolean loading;
    private int loaded;
    private int total;
    /**
     * Current page state mirrored from PageState. section is a key such as home, songs, albums,
     * queue, downloads, settings or player; nowTrack is the id whose lyrics and cover the full
     * player shows.
     */
    private String section = "home", parentId, parentType, parentName, query = "",
            sort = "", genre = "", genreName = "", nowTrack = "";
    /**
     * Message shown on the login form in place of the default hint, set when a stored account's
     * session is gone.
     */
    private String expiredMessage = "";
    private boolean descending;
    /**
     * Cards per grid row, or 0 for the plain track list; decided in buildBrowser.
     */
    private int gridColumns;
    /**
     * On narrow screens the search box starts as an icon; the first tap sets this and widens it.
     */
    private boolean searchExpanded;
    private TextView playerTitle;
    private TextView playerArtist;
    private IconView playIcon;
    private TextView playerState;
    private SeekBar seek;
    private TextView positionText;
    private TextView durationText;
    private LinearLayout playerPane;
    private PlayerStage playerStage;
    private ImageView cover;
    private TextView playAllButton;

    private PlaybackService playback;
    private ProgressBar miniProgress;
    private View playButton;
    private View downloadButton;
    private IconView downloadIcon;
    private IconView favoriteIcon;
    private IconView repeatIcon;
    private TextView repeatLabel;
    private IconView modeIcon;
    private View queueButton;
    private TextView queueLabel;
    private ImageView nowCover;
    private TextView nowTitle;
    private TextView nowArtist;
    private TextView nowAlbum;
    private TextView nowStatus;
    private TextView nowTimer;

    private LyricsView nowLyrics;
    private View nowRoot;
    private AmbientDrawable ambience;
    private FrameLayout queueOverlay;
    /**
     * The compact player container built by showShell. The full player points playerPane at its
     * own container for a while, and showPage points it back here.
     */
    private LinearLayout compactPane;
    /**
     * Bitmap last put on the compact cover, compared by identity with playback.cover() to skip
     * redundant sets.
     */
    private Bitmap renderedCover;
    /**
     * Track id whose cover load was last started for the compact bar; buildPlayer clears it to
     * force a reload.
     */
    private String renderedTrack = "";

    /**
     * Local lyric overrides for the current track (original text, translation, offset), read from
     * storage and applied over baseLyrics.
     */
    private LyricsEdits lyricEdits = LyricsEdits.EMPTY;

    /**
     * Palette for the library screens; tintPlayer replaces it with the cover palette while the
     * full player shows.
     */
    private Ui.Palette colors = Ui.NIGHT;
    /**
     * Palette derived from the cover tint, used for the player controls in both layouts.
     */
    private Ui.Palette playerColors = Ui.NIGHT;
    /**
     * Last cover tint, kept so toggling the cover-colours setting can recompute the palette
     * without reloading the art.
     */
    private int artworkTint = AmbientDrawable.DEFAULT;
    /**
     * Track whose tint is applied. When playback moves to another track, updatePlayer falls back
     * to the default tint until the new cover reports one.
     */
    private String paletteTrack = "";
    /**
     * Generation counter for UI requests. showLogin, showPage, showLyrics, logout and each load
     * increment it; async work records the value it started with and drops its result once the
     * counter has moved on.
     */
    private int requestId;
    /**
     * Lets the first service connection open the full player when a track is already current;
     * cleared after that first connection.
     */
    private boolean restoreAtStartup = true;
    /**
     * Set when a page was opened from the full player, so back reopens the player instead of
     * walking the browse trail.
     */
    private boolean returningToPlayer;
    /**
     * Page showing when the full player opened; back from the player returns to it, or to home
     * when null.
     */
    private PageState playerBack;
    /**
     * Snapshot of that page's list, reused only while the browse cache revision is unchanged.
     */
    private BrowserSnapshot playerBackList;
    /**
     * Access-ordered map (third constructor argument true): get and put move a key to the end, so
     * the first key is always the least recently used. rememberPage trims it to 12 entries.
     */
    private final LinkedHashMap<String, BrowserSnapshot> browserPages = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * BrowseCache revision the cached snapshots belong to; -1 until the first rememberPage call
     * records one.
     */
    private int browserEpoch = -1;
    /**
     * Stack of folder pages left by opening a subfolder from a folder page; back pops it.
     */
    private final List<PageState> folderTrail = new ArrayList<>();
    /**
     * Stack of pages left by opening an item from a list, popped by back before any other browser
     * fallback.
     */
    private final List<BrowseReturn> browseTrail = new ArrayList<>();
    /**
     * Selected downloads tab, either saved or pending.
     */
    private String downloadTab = "saved";

    /**
     * Most recently shown dialog. Button handlers inside dialogs dismiss through it, and onDestroy
     * dismisses it.
     */
    private AlertDialog activeDialog;

    /**
     * Set in onDestroy before the executor shuts down; async and onUi check it, so late work never
     * touches the torn-down views.
     */
    private boolean destroyed;
    /**
     * Keeps showDownloads from starting a second cache scan while one is running.
     */
    private boolean downloadsLoading;

    /**
     * True while an update check, download or installer build is in progress.
     */
    private boolean updateBusy;
    /**
     * Only one playlist write runs at a time; a second request is refused with a toast.
     */
    private boolean playlistBusy;
    /**
     * Set when the user is sent to the unknown-sources settings screen; onResume checks it once on
     * return.
     */
    private boolean awaitingInstallPermission;

    /**
     * Downloaded installer kept for a later install attempt, for example after a permission grant.
     */
    private File pendingApk;

    /**
     * Release found by an automatic check or downloaded, offered again when the user checks
     * manually.
     */
    private UpdateManager.Release pendingRelease;
    private View shellRoot;
    private FrameLayout shellFrame;
    private View settingsEntry;
    private View toolbarBack;
    private View toolbarFilter;
    private TextView toolbarMeta;
    private View toolbarSort;
    private TextView toolbarTitle;
    private View dragIndicator;
    /**
     * Queue revision when a list drag started; the drop is rejected if the queue changed in
     * between.
     */
    private int dragRevision;
    /**
     * True while the user holds the seek bar, so the tick does not move the thumb under the
     * finger.
     */
    private boolean dragging;
    /**
     * Queue revision last shown on the queue page; -1 forces the next showQueue to reload.
     */
    private int shownQueueRevision = -1;
    /**
     * Row where a queue-page drag started, or -1 when no drag is active; while set, showQueue does
     * not reload.
     */
    private int queueDrag = -1;
    /**
     * Row currently under the finger during a queue-page drag.
     */
    private int queueDrop = -1;
    private QueueAdapter drawerAdapter;
    /**
     * True while the drawer's close animation runs; drawer touches are ignored, and openDrawer can
     * reverse it.
     */
    private boolean drawerClosing;
    /**
     * Queue revision captured when a drawer drag started.
     */
    private int drawerDragRevision;
    private ListView drawerList;
    private View drawerPanel;
    private TextView drawerSummary;
    /**
     * Revision and index last rendered by refreshDrawer; openDrawer resets both so the next
     * refresh rebuilds the list.
     */
    private int drawerRevision = -1;
    private int drawerIndex = -2;
    /**
     * Drawer drag source and current drop row; refreshDrawer is skipped while drawerDrag is set.
     */
    private int drawerDrag = -1;
    private int drawerDrop = -1;
    /**
     * Copy of the playback queue shown by QueueAdapter, replaced in refreshDrawer.
     */
    private final List<MediaItem> drawerItems = new ArrayList<>();
    /**
     * Views made unfocusable while the drawer is open; closeDrawer makes them focusable again.
     */
    private final List<View> drawerFocus = new ArrayList<>();

    /**
     * Package-visible access to the current palette and the motion helper.
     */
    Ui.Palette uiColors() {
        return colors;
    }
    UiMotion uiMotion() {
        return motion;
    }

    /**
     * Builds the shared helpers from the preferences, registers receivers, starts and binds the
     * playback service, then shows the shell or the login form depending on whether a session is
     * stored.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = new AppPrefs(this);
        client = new EmbyClient(prefs);
        images = new ImageLoader();
        lyrics = LyricsRepository.get(this);
        audioCache = AudioCache.get(this);
        motion = new UiMotion(prefs);
        // A stored account without a live session means the login expired, so the login form will
        // show an explanatory message.
        if (prefs.hasAccount() && !prefs.loggedIn())
            expiredMessage = "请重新登录 Emby，或播放已下载的歌曲。";
        // Resize rather than pan, so the keyboard shrinks the layout instead of covering the login
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Playback changes refresh the player; session and download-cache changes go to
        // appChanges. Both receivers are unregistered in onDestroy.
        registerReceiver(changes, new IntentFilter(PlaybackService.CHANGED));
        IntentFilter session=new IntentFilter(AppPrefs.SESSION_CHANGED);
        session.addAction(AudioCache.CHANGED);
        registerReceiver(appChanges,session);
        // Starting the service before binding keeps it running after this activity unbinds, so
        // playback outlives the activity.
        startService(new Intent(this, PlaybackService.class));
        bound = bindService(new Intent(this, PlaybackService.class), connection, BIND_AUTO_CREATE);
        if (prefs.loggedIn()) showShell(); else showLogin();
        if (prefs.bool("floating_lyrics", false) && FloatingLyricsService.allowed(this) && prefs.hasAccount())
            startService(new Intent(this, FloatingLyricsService.class));
        // 86,400,000 ms is 24 hours, so a startup check runs at most once a day, 1.6 s after
        // launch. The timestamp is written only after a successful check in checkUpdate.
        if (prefs.bool("check_updates", true) && System.currentTimeMillis() - prefs.store.getLong("update_checked", 0) > 86_400_000L)
            handler.postDelayed(() -> checkUpdate(false), 1600);
        // Starts the repeating timeline tick.
        handler.post(tick);
    }

    /**
     * Re-applies window flags that settings or the player may have changed, and continues an
     * install that was waiting on the unknown-sources permission.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (motion != null) motion.foreground(true);
        FloatingLyricsService.insideApp = true;
        // The keep-screen settings row also calls onResume directly after a toggle, so this is
        // where that change takes effect.
        if (prefs != null && prefs.bool("keep_screen", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only the full player hides the system bars.
        setFullscreen(shell && "player".equals(section));
        if (awaitingInstallPermission) {
            awaitingInstallPermission = false;
            // Offers the install again only if the permission is now granted and the downloaded
            // file still exists.
            if (!UpdateManager.needsInstallerPermission(this) && pendingApk != null && pendingApk.isFile()) promptInstall(pendingApk);
        }
    }

    @Override
    protected void onPause() {
        // A drawer still animating closed is removed at once instead of waiting for its animation.
        if (drawerClosing) closeDrawer();
        if (motion != null) motion.foreground(false);
        FloatingLyricsService.insideApp = false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Focus returns after dialogs and system overlays, which can bring the system bars back,
        // so the immersive flags are set again here.
        if (focus) setFullscreen(shell && "player".equals(section));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current and redraws the player, since the activity can be brought
        // forward without being recreated.
        setIntent(intent);
        updatePlayer();
    }

    private int dp(float value) {
        return Ui.dp(this, value);
    }

    private TextView text(String value, int size, int color, boolean bold) {
        return Ui.text(this, value, size, color, bold);
    }

    private TextView button(String label, boolean primary, View.OnClickListener listener) {
        return Ui.button(this, label, primary, listener);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tasks submitted after onDestroy are dropped instead of being handed to the shut-down
     * executor, which would reject them.
     */
    private void async(Runnable task) {
        if (!destroyed) io.execute(task);
    }

    /**
     * Posts to the main thread and re-checks destroyed when the task runs, because a worker can
     * post after onDestroy has cleared the handler.
     */
    private void onUi(Runnable task) {
        handler.post(() -> {
            if (!destroyed) task.run();
        });
    }

    /** Shows the dialog and restyles the platform alert parts to the current palette. */
    private void dialog(AlertDialog.Builder builder) {
        // Nothing is shown once the activity is destroyed or finishing.
        if (destroyed || isFinishing()) return;
        // activeDialog is assigned before the styling below, since dialogPart and getButton read
        // it.
        Window window = (activeDialog = builder.show()).getWindow();
        if (window != null) {
            window.setWindowAnimations(0);
            window.setBackgroundDrawable(Ui.shape(colors.SURFACE, 20, this));
            window.getDecorView().setPadding(0, 0, 0, 0);
            motion.dialog(window.getDecorView());
        }
        // Clears the platform panel backgrounds so the rounded SURFACE shape on the window shows
        // through; parts missing on a given platform version are skipped.
        for (String part : new String[] {"parentPanel", "topPanel", "contentPanel", "customPanel", "buttonPanel"}) {
            View view = dialogPart(part);
            if (view != null) view.setBackgroundColor(0);
        }
        View title = dialogPart("alertTitle");
        if (title instanceof TextView) ((TextView) title).setTextColor(colors.TEXT);
        for (String part : new String[] {"titleDivider", "titleDividerTop", "titleDividerNoCustom"}) {
            View divider = dialogPart(part);
            if (divider != null) divider.setVisibility(View.GONE);
        }
        // Enlarges and recolours whichever standard buttons the builder created; getButton returns
        // null for the rest.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = activeDialog.getButton(which);
            if (button != null) {
                button.setMinHeight(dp(56));
                button.setTextSize(18);
                button.setTextColor(colors.ACCENT);
                button.setBackground(Ui.background(this, 0, colors.SOFT));
                Ui.press(button);
            }
        }
    }

    /**
     * Looks up a platform layout id by name; getIdentifier returns 0 when that name does not exist
     * on the device, and then null is returned without searching.
     */
    private View dialogPart(String name) {
        int id = getResources().getIdentifier(name, "id", "android");
        if (id == 0) return null;
        return activeDialog.findViewById(id);
    }

    /**
     * KitKat and later get sticky immersive mode, which hides the navigation bar and shows it only
     * briefly on a swipe; older versions can only dim the bars and hide the status bar.
     */
    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(!fullscreen ? 0
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        : View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Styled single-line input. Callers pass -1 (View.NO_ID) for fields that need no id; the login
     * and search fields use resource ids.
     */
    private EditText field(String hint, int inputType, int id) {
        EditText input = new EditText(this);
        input.setId(id);
        input.setTextSize(18);
        input.setTextColor(colors.TEXT);
        input.setHintTextColor(colors.MUTED);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setInputType(inputType);
        Ui.pad(input, 16, 8, 16, 8);
        input.setBackground(Ui.background(this, colors.SURFACE, colors.SURFACE));
        input.setMinHeight(dp(56));
        return input;
    }

    /**
     * Delivers the service instance on connect; the first connection after launch also opens the
     * full player when something is already playing.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playback = ((PlaybackService.LocalBinder) binder).service();
            updatePlayer();
            // The queue page cannot fill before the service is known, so it is filled now.
            if ("queue".equals(section) && shell) showQueue();
            if (restoreAtStartup) {
                restoreAtStartup = false;
                if (shell && playback.current()!=null) showLyrics();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) { playback = null; }
    };

    /**
     * Every playback change redraws the player and the drawer. On the queue page it reloads the
     * list (showQueue ignores an unchanged revision); elsewhere it rebinds rows so the playing
     * highlight and download state follow.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            updatePlayer();
            if ("queue".equals(section) && shell) showQueue();
            else if (adapter != null) adapter.notifyDataSetChanged();
            refreshDrawer();
        }
    };
    /**
     * Handles two actions: download-cache changes refresh the player icons and the downloads page,
     * and session changes rebuild the client, falling back to the login form when an authenticated
     * session was lost.
     */
    private final BroadcastReceiver appChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if(AudioCache.CHANGED.equals(action)) {
                updatePlayer();
                if (shell && "downloads".equals(section)) showDownloads(); else if (adapter != null) adapter.notifyDataSetChanged(); return;
            }
            // Nothing to do while the current client still reports the stored session.
            if (client.currentSession()) return;
            boolean wasAuthenticated=client.authenticated();
            client=new EmbyClient(prefs);
            // Only a move from authenticated to unauthenticated, with an account still stored,
            // counts as an expired session: any open dialog closes and the login form explains
            // why.
            if (wasAuthenticated && !client.authenticated() && prefs.hasAccount()) {
                if (activeDialog!=null) activeDialog.dismiss();
                expiredMessage="Emby 登录已失效，请重新登录。已下载的歌曲仍可离线播放。";
                showLogin();
            }
        }
    };

    /**
     * Self-reposting timeline refresh: every 150 ms on the full player so lyrics and the seek bar
     * move smoothly, every 500 ms elsewhere. It keeps running on the login form but only updates
     * while the shell shows; onDestroy removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (shell) updateTimeline();
            handler.postDelayed(this, shell && "player".equals(section) ? 150 : 500);
        }
    };

    /**
     * Replaces the whole content with the login form and resets browsing state; the requestId bump
     * makes any in-flight page or home reply be discarded.
     */
    private void showLogin() {
        motion.finishAll();
        closeDrawer();
        colors = Ui.libraryPalette(prefs);
        cancelLyrics();
        shell = false;
        section = "home";
        returningToPlayer = false;
        adapter = null;
        requestId++;
        setFullscreen(false);
        LinearLayout root = Ui.row(this);
        root.setBackground(Ui.gradient(this, colors.PANEL, colors.BG, 0));
        Ui.pad(root, 40, 24, 40, 24);
        LinearLayout intro = Ui.column(this);
        intro.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(intro, 16, 0, 48, 0);
        intro.addView(new IconView(this, "logo", colors.ACCENT), new LinearLayout.LayoutParams(dp(64), dp(64)));
        Ui.gap(intro, 24);
        intro.addView(text("NoMusic", 42, colors.TEXT, true));
        Ui.gap(intro, 16);
        intro.addView(text("\u97f3\u4e50\uff0c\u968f\u884c\u3002", 28, colors.TEXT, true));
        Ui.gap(intro, 12);
        TextView tagline = text("\u8fde\u63a5\u4f60\u7684 Emby \u97f3\u4e50\u5e93\n\u8ba9\u6bcf\u4e00\u6bb5\u65c5\u9014\uff0c\u90fd\u6709\u597d\u97f3\u4e50\u3002",
                18, colors.MUTED, false);
        tagline.setLineSpacing(dp(6), 1);
        intro.addView(tagline);
        Ui.gap(intro, 36);
        intro.addView(text("EMBY  /  \u4e3a\u8f66\u8f7d\u8046\u542c\u800c\u8bbe\u8ba1", 13, colors.MUTED, false));
        root.addView(intro, new LinearLayout.LayoutParams(0, -1, 1));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout form = Ui.column(this);
        form.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(form, 24, 16, 24, 16);
        form.setBackground(Ui.shape(colors.PANEL, 16, this));
        form.addView(text("\u8fde\u63a5\u97f3\u4e50\u5e93", 28, colors.TEXT, true));
        Ui.gap(form, 8);
        form.addView(text("\u4f7f\u7528\u4f60\u7684 Emby \u8d26\u53f7\u767b\u5f55", 16, colors.MUTED, false));
        Ui.gap(form, 24);
        form.addView(text("\u670d\u52a1\u5668\u5730\u5740", 14, colors.MUTED, false));
        Ui.gap(form, 8);
        EditText server = field("https://music.example.com:8096",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, R.id.server);
        server.setText(prefs.server());
        form.addView(server, new LinearLayout.LayoutParams(-1, dp(56)));
        Ui.gap(form, 16);
        form.addView(text("\u7528\u6237\u540d", 14, colors.MUTED, false));
        Ui.gap(form, 8);
        EditText username = field("Emby \u7528\u6237\u540d",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, R.id.username);
        username.setText(prefs.username());
        form.addView(username, new LinearLayout.LayoutParams(-1, dp(56)));
        Ui.gap(form, 16);
        form.addView(text("\u5bc6\u7801", 14, colors.MUTED, false));
        Ui.gap(form, 8);
        EditText password = field("Emby \u5bc6\u7801\uff08\u5141\u8bb8\u7559\u7a7a\uff09",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, R.id.password);
        form.addView(password, new LinearLayout.LayoutParams(-1, dp(56)));
        Ui.gap(form, 16);
        TextView status = text(expiredMessage.isEmpty()
                ? "\u652f\u6301\u670d\u52a1\u5668\u9996\u9875\u6216 Web \u9875\u9762\u5730\u5740" : expiredMessage, 14,
                colors.MUTED, false);
        status.setMinHeight(dp(36));
        form.addView(status);
        Ui.gap(form, 8);
        TextView signIn = button("\u8fde\u63a5 Emby", true, null);
        signIn.setId(R.id.sign_in);
        // Validates the form on the main thread, then authenticates on a worker. On success it
        // stores the session, rebuilds the client and opens home; on failure it shows the error
        // and re-enables the button.
        View.OnClickListener submit = view -> {
            String address;
            try {
                // normalizeServer throws with a user-facing message for an unusable address, and
                // that message goes straight to the status line.
                address = EmbyClient.normalizeServer(server.getText().toString());
            } catch (Exception e) {
                status.setText(e.getMessage());
                return;
            }
            String user = username.getText().toString().trim();
            String secret = password.getText().toString();
            // Only the user name is required; an empty password is sent as typed.
            if (user.isEmpty()) {
                status.setText("\u8bf7\u8f93\u5165\u7528\u6237\u540d");
                return;
            }
            // Disabling the button blocks a second submit while the request runs; the keyboard
            // action checks isEnabled for the same reason.
            signIn.setEnabled(false);
            signIn.setAlpha(0.6f);
            signIn.setText("\u6b63\u5728\u8fde\u63a5\u2026");
            status.setText("\u6b63\u5728\u9a8c\u8bc1\u8d26\u53f7\uff0c\u8bf7\u7a0d\u5019");
            hideKeyboard();
            async(() -> {
                try {
                    JSONObject session = EmbyClient.authenticate(address, user, secret, prefs.deviceId());
                    JSONObject account = session.getJSONObject("User");
                    onUi(() -> {
                        // Saves the session fields from the response, falling back to the typed
                        // user name when the account has no Name.
                        prefs.saveSession(session.optString("_Server"), account.optString("Id"),
                                account.optString("Name", user), session.optString("AccessToken"));
                        // The password field is cleared on both success and failure.
                        password.setText("");
                        expiredMessage = "";
                        client = new EmbyClient(prefs);
                        section = "home";
                        parentId = null;
                        query = "";
                        showShell();
                        if (prefs.bool("floating_lyrics", false) && FloatingLyricsService.allowed(this)) {
                            startService(new Intent(this, FloatingLyricsService.class));
                        }
                    });
                } catch (Exception e) {
                    onUi(() -> {
                        password.setText("");
                        status.setText(EmbyClient.message(e));
                        signIn.setEnabled(true);
                        signIn.setAlpha(1);
                        signIn.setText("\u8fde\u63a5 Emby");
                    });
                }
            });
        };
        signIn.setOnClickListener(submit);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE && signIn.isEnabled()) {
                submit.onClick(signIn);
                return true;
            }
            return false;
        });
        form.addView(signIn, new LinearLayout.LayoutParams(-1, dp(56)));
        // With a stored account, offline songs are reachable without signing in again.
        if (prefs.hasAccount()) {
            Ui.gap(form, 10);
            form.addView(button("\u6253\u5f00\u79bb\u7ebf\u6b4c\u66f2", false, view -> {
                section = "downloads";
                showShell();
            }));
        }
        Ui.gap(form, 10);
        form.addView(button("\u68c0\u67e5\u66f4\u65b0", false, view -> checkUpdate(true)));
        scroll.addView(form, new FrameLayout.LayoutParams(-1, -1));
        // Form width in dp is half the screen clamped to 320–440: a 1280 dp screen gives 640,
        // clamped to 440; a 600 dp screen gives 300, raised to 320.
        int width = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        root.addView(scroll, new LinearLayout.LayoutParams(dp(Math.min(440, Math.max(320, width / 2))), -1));
        setContentView(root);
    }

    /**
     * Icon-only button with a 56 dp minimum touch target and a content description for screen
     * readers.
     */
    private View iconButton(String icon, String description, View.OnClickListener click) {
        LinearLayout b = Ui.row(this);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.background(this, Color.TRANSPARENT, colors.SURFACE));
        b.addView(new IconView(this, icon, colors.TEXT), new LinearLayout.LayoutParams(dp(24), dp(24)));
        b.setContentDescription(description);
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnClickListener(click);
        Ui.press(b);
        b.setMinimumWidth(dp(56));
        b.setMinimumHeight(dp(56));
        return b;
    }

    /**
     * Rebuilds the shell view tree from scratch and shows the page named by section, so callers
     * set section first to land somewhere other than the last page.
     */
    private void showShell() {
        closeDrawer();
        motion.finishAll();
        shell = true;
        client = new EmbyClient(prefs);
        colors = Ui.libraryPalette(prefs);
        // Pixel width divided by density gives dp; 1100 dp and up counts as wide.
        screenWidth = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        wide = screenWidth >= 1100;
        // shellFrame is the root; the full player and the queue drawer are added to it above root
        // and later removed.
        shellFrame = new FrameLayout(this);
        nowRoot = null;
        LinearLayout root = Ui.row(this);
        shellRoot = root;
        root.setBackgroundColor(colors.BG);
        root.setFocusableInTouchMode(true);
        buildRail(root);
        LinearLayout main = Ui.column(this);
        root.addView(main, new LinearLayout.LayoutParams(0, -1, 1));
        buildToolbar(main);
        content = Ui.column(this);
        Ui.pad(content, 24, 8, 24, 0);
        main.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        playerPane = Ui.column(this);
        // compactPane keeps the bar container so showPage can restore it after the full player
        // swapped playerPane.
        compactPane = playerPane;
        LinearLayout.LayoutParams player = new LinearLayout.LayoutParams(-1, dp(96));
        player.setMargins(dp(24), dp(16), dp(24), dp(24));
        main.addView(playerPane, player);
        shellFrame.addView(root, new FrameLayout.LayoutParams(-1, -1));
        buildPlayer();
        setContentView(shellFrame);
        root.requestFocus();
        // navigate clears both back stacks, so a rebuilt shell starts with no history.
        navigate(section);
    }

    /**
     * Rail or sidebar entry. The tag holds the section key, child 0 is the icon (tagged with its
     * icon name) and child 1 the label; updateNavigationItem relies on that order to recolour it.
     */
    private LinearLayout navigationItem(String icon, String label, String key, boolean rail) {
        LinearLayout item = rail ? Ui.column(this) : Ui.row(this);
        item.setGravity(rail ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        Ui.pad(item, rail ? 0 : 16, 0, 8, 0);
        item.setTag(key);
        IconView glyph = new IconView(this, icon, colors.MUTED);
        glyph.setTag(icon);
        item.addView(glyph, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView label_text = text(label, rail ? 16 : 20, colors.MUTED, false);
        Ui.pad(label_text, rail ? 0 : 16, rail ? 4 : 0, 0, 0);
        item.addView(label_text);
        item.setBackground(Ui.background(this, colors.PANEL, colors.SOFT));
        item.setContentDescription(label);
        item.setFocusable(true);
        item.setClickable(true);
        item.setOnClickListener(view -> navigate(key));
        Ui.press(item);
        return item;
    }

    /**
     * Below 900 dp the rail is 80 dp with icons stacked over labels; otherwise it is a 160 dp
     * sidebar, 192 dp when wide. gridRow repeats these widths to size cards, so the two must
     * change together.
     */
    private void buildRail(LinearLayout root) {
        boolean rail = screenWidth < 900;
        LinearLayout panel = Ui.column(this);
        Ui.pad(panel, 12, 24, 12, 24);
        panel.setBackgroundColor(colors.PANEL);
        LinearLayout brand = Ui.row(this);
        brand.setGravity(rail ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        Ui.pad(brand, rail ? 0 : 8, 0, 0, 0);
        brand.addView(new IconView(this, "logo", colors.ACCENT), new LinearLayout.LayoutParams(dp(28), dp(28)));
        if (!rail) {
            TextView logo = text("NoMusic", 22, colors.TEXT, true);
            Ui.pad(logo, 12, 0, 0, 0);
            brand.addView(logo);
        }
        panel.addView(brand, new LinearLayout.LayoutParams(-1, dp(40)));
        Ui.gap(panel, 40);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        nav = Ui.column(this);
        // Each entry is icon name, label and section key, in rail order.
        for (String[] item : new String[][]{{"home", "\u9996\u9875", "home"}, {"music", "\u66f2\u5e93", "songs"},
                {"heart", "\u6211\u559c\u6b22", "favorites"}, {"queue", "\u6b4c\u5355", "playlists"},
                {"download", "\u79bb\u7ebf", "downloads"}}) {
            LinearLayout link = navigationItem(item[0], item[1], item[2], rail);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(rail ? 72 : 56));
            params.bottomMargin = dp(8);
            nav.addView(link, params);
        }
        scroll.addView(nav);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        View divider = new View(this);
        divider.setBackgroundColor(colors.LINE);
        panel.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        Ui.gap(panel, 16);
        // Settings sits below the divider, outside the scrolling list, and is highlighted
        // separately in updateNavigation.
        settingsEntry = navigationItem("settings", "\u8bbe\u7f6e", "settings", rail);
        panel.addView(settingsEntry, new LinearLayout.LayoutParams(-1, dp(rail ? 72 : 56)));
        root.addView(panel, new LinearLayout.LayoutParams(dp(rail ? 80 : wide ? 192 : 160), -1));
    }

    /**
     * Toolbar row: back, title with a meta line, search box, filter, sort and page-menu buttons.
     * Back, filter and sort visibility is set per page in updateNavigation.
     */
    private void buildToolbar(LinearLayout root) {
        LinearLayout toolbar = Ui.row(this);
        Ui.pad(toolbar, 24, 16, 24, 8);
        toolbarBack = iconButton("back", "返回", view -> onBackPressed());
        toolbar.addView(toolbarBack, new LinearLayout.LayoutParams(dp(56), dp(56)));
        LinearLayout titles = Ui.column(this);
        toolbarTitle = text("首页", 28, colors.TEXT, true);
        toolbarTitle.setSingleLine(true);
        toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(toolbarTitle);
        toolbarMeta = text("", 16, colors.MUTED, false);
        toolbarMeta.setSingleLine(true);
        toolbarMeta.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(toolbarMeta);
        toolbar.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        searchBox = Ui.row(this);
        searchBox.setBackground(Ui.background(this, colors.SURFACE, colors.SOFT));
        searchInput = field("搜索音乐", InputType.TYPE_CLASS_TEXT, R.id.search_input);
        searchInput.setTextSize(18);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setVisibility(wide || searchExpanded ? View.VISIBLE : View.GONE);
        searchBox.addView(searchInput, new LinearLayout.LayoutParams(0, dp(56), 1));
        searchBox.addView(iconButton("search", "搜索歌曲、专辑、歌手", view -> {
            // Wide screens or an already expanded box search at once; on a narrow screen the first
            // tap widens the box to 200 dp, focuses it and opens the keyboard.
            if (wide || searchExpanded) {
                searchMusic();
                return;
            }
            searchExpanded = true;
            searchInput.setVisibility(View.VISIBLE);
            searchBox.getLayoutParams().width = dp(200);
            searchBox.requestLayout();
            searchInput.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }), new LinearLayout.LayoutParams(dp(56), dp(56)));
        // The keyboard's search action runs the same search.
        searchInput.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            searchMusic();
            return true;
        });
        // Initial width matches the state: 288 dp when wide, 200 dp if already expanded, otherwise
        // just the 56 dp icon.
        toolbar.addView(searchBox, new LinearLayout.LayoutParams(dp(wide ? 288 : searchExpanded ? 200 : 56), dp(56)));
        toolbarFilter = iconButton("filter", "筛选曲库", view -> filterMenu(view));
        toolbar.addView(toolbarFilter, new LinearLayout.LayoutParams(dp(56), dp(56)));
        toolbarSort = iconButton("sort", "排序方式", view -> sortMenu());
        toolbar.addView(toolbarSort, new LinearLayout.LayoutParams(dp(56), dp(56)));
        toolbar.addView(iconButton("more", "\u9875\u9762\u64cd\u4f5c", view -> pageMenu()), new LinearLayout.LayoutParams(dp(56), dp(56)));
        root.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(88)));
    }

    /**
     * Sections that share the library tab bar; the songs rail item stays highlighted for all of
     * them.
     */
    private boolean librarySection() {
        return "songs".equals(section) || "albums".equals(section) || "artists".equals(section)
                || "genres".equals(section) || "folders".equals(section) || "search".equals(section);
    }

    /**
     * The page-menu button opens a different menu per section; at the top of the playlists section
     * it creates a playlist directly.
     */
    private void pageMenu() {
        if ("queue".equals(section)) {
            queueMenu();
        } else if ("downloads".equals(section)) {
            downloadMenu();
        } else if ("playlists".equals(section)) {
            if (parentId == null) {
                playlistName(null, null, null);
            } else {
                playlistMenu(parentId, parentName);
            }
        } else {
            LinkedHashMap<String, Runnable> items = new LinkedHashMap<>();
            items.put("刷新当前页面", this::refreshPage);
            // Clearing loading forces load to run even if a request is pending; load then bumps
            // requestId, so the older reply is ignored.
            if (!genre.isEmpty()) items.put("清除筛选", () -> {
                genre = "";
                genreName = "";
                loading = false;
                load(false);
            });
            if (playback != null && playback.current() != null) items.put("\u64ad\u653e\u961f\u5217", this::openDrawer);
            actions("页面操作", items);
        }
    }

    /**
     * Blank input is refused; otherwise the trimmed text opens the search section with a fresh
     * back stack.
     */
    private void searchMusic() {
        String value = searchInput.getText().toString().trim();
        if (value.isEmpty()) {
            toast("请输入搜索内容");
            return;
        }
        hideKeyboard();
        navigate("search", value);
    }

    /**
     * Drops the client's browse cache and every local snapshot, then reloads whatever is on screen
     * the way that section normally loads.
     */
    private void refreshPage() {
        client.invalidateBrowse();
        browserPages.clear();
        playerBackList = null;
        if ("player".equals(section)) {
            if (playback != null && playback.current() != null) loadLyrics(playback.current(), true);
        } else if ("home".equals(section) || "settings".equals(section)) {
            navigate(section);
        } else if ("queue".equals(section)) {
            showQueue();
        } else if ("downloads".equals(section)) {
            showDownloads();
        } else {
            loading = false;
            load(false);
        }
    }

    /**
     * Syncs the rail highlight and the toolbar with the current page.
     */
    private void updateNavigation() {
        for (int index = 0; index < nav.getChildCount(); index++) updateNavigationItem((LinearLayout) nav.getChildAt(index));
        updateNavigationItem((LinearLayout) settingsEntry);
        toolbarTitle.setText("home".equals(section) ? "首页" : "settings".equals(section) ? "设置" : sectionName());
        toolbarMeta.setText(genreName.isEmpty() ? "" : "筛选 · " + genreName);
        toolbarMeta.setVisibility(toolbarMeta.getText().length() == 0 ? View.GONE : View.VISIBLE);
        // Back shows for an opened parent, a search, or a pending return to the player; other
        // pages hide it.
        toolbarBack.setVisibility(parentId == null && query.isEmpty() && !returningToPlayer ? View.GONE : View.VISIBLE);
        // Filter and sort apply to library listings only, and genres have no sort.
        boolean library = !"home".equals(section) && !"settings".equals(section)
                && !"queue".equals(section) && !"downloads".equals(section);
        toolbarFilter.setVisibility(library ? View.VISIBLE : View.GONE);
        toolbarSort.setVisibility(library && !"genres".equals(section) ? View.VISIBLE : View.GONE);
    }

    private void updateNavigationItem(LinearLayout item) {
        String key = (String) item.getTag();
        // An item is selected for its own section, and songs also for every library tab.
        boolean selected = key.equals(section) || ("songs".equals(key) && librarySection());
        item.setSelected(selected);
        IconView icon = (IconView) item.getChildAt(0);
        icon.setIcon((String) icon.getTag(), selected ? colors.ACCENT : colors.MUTED);
        ((TextView) item.getChildAt(1)).setTextColor(selected ? colors.ACCENT : colors.MUTED);
    }

    private void navigate(String key) {
        navigate(key, "");
    }

    private interface TabAction { void choose(String item); }
    /**
     * Top-level navigation: the player key opens the full player; any other key clears both back
     * stacks and shows a fresh page with only section and search set.
     */
    private void navigate(String key, String query) {
        if ("player".equals(key)) {
            showLyrics();
            return;
        }
        returningToPlayer = false;
        browseTrail.clear();
        folderTrail.clear();
        showPage(new PageState(key, null, null, null, query, "", false, "", ""));
    }
    private void showPage(PageState state) {
        showPage(state, null);
    }
    /**
     * Central page switch. It records the page being left, tears down the full player if present,
     * applies the new state, then fills content from the passed or cached snapshot or by loading.
     * rememberPage must run first because it reads the outgoing section and list.
     */
    private void showPage(PageState state, BrowserSnapshot snapshot) {
        rememberPage();
        closeDrawer();
        cancelLyrics();
        motion.finishTree(content);
        dragging = false;
        if (nowRoot != null) {
            // The lyric scroll position is kept so reopening the player on the same track lands
            // where the user left it.
            if (nowLyrics != null) {
                lyricBookmark = nowLyrics.bookmark();
                lyricBookmarkTrack = nowTrack;
            }
            motion.finishTree(nowRoot);
            shellFrame.removeView(nowRoot);
            nowRoot = null;
            shellRoot.setVisibility(View.VISIBLE);
            playerPane = compactPane;
            // The compact pane is emptied here and rebuilt below, because its controls were
            // replaced by the full player's.
            playerPane.removeAllViews();
            nowLyrics = null;
            nowStatus = null;
            nowTimer = null;
        }
        colors = Ui.libraryPalette(prefs);
        setFullscreen(false);
        // Invalidates in-flight requests and clears the load counters before the new state is
        // applied.
        requestId++; loading = false; downloadsLoading = false; loaded = 0; total = 0;
        // Forces the next showQueue to reload and ends any queue drag.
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
        // Without an explicit snapshot, one cached under the same account and browse spec is
        // reused.
        if (snapshot == null) snapshot = browserPages.get(browserKey(state));
        if (playerPane.getChildCount() == 0) buildPlayer();
        // The old adapter is dropped before content is rebuilt, and the search box shows this
        // page's query.
        items.clear(); adapter = null; searchInput.setText(query); updateNavigation();
        content.removeAllViews();
        // Home lays out its own sections, so only other pages get the page transition.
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
     * Cache key: the account key followed by the browse spec as JSON, so different accounts,
     * sorts, filters or parents never share a snapshot; the display name is not part of it. JSON
     * errors are rethrown unchecked.
     */
    private String browserKey(PageState state) {
        try {
            return client.accountKey() + new BrowseSpec(state.section, state.id, state.type,
                    state.search, state.sort, state.descending, state.genre).toJson().toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Caches the outgoing page's rows and scroll position under browserKey. When the BrowseCache
     * revision has moved since the last call, every snapshot is dropped and nothing is stored,
     * since the data underneath may have changed.
     */
    private void rememberPage() {
        int epoch = BrowseCache.get(this).revision(client);
        if (browserEpoch != epoch) {
            browserEpoch = epoch;
            browserPages.clear();
            return;
        }
        // Only a fully loaded browser list is cached; queue, downloads and player are rebuilt from
        // live state anyway.
        if (adapter == null || list == null || loading || "queue".equals(section) ||
                "downloads".equals(section) || "player".equals(section)) return;
        View first = list.getChildAt(0);
        browserPages.put(browserKey(pageState()), new BrowserSnapshot(items, loaded, total,
                list.getFirstVisiblePosition(), first == null ? 0 : first.getTop()));
        // Keep at most 12 pages, dropping the least recently used first.
        while (browserPages.size() > 12) {
            // The first key of an access-ordered map is the least recently used one.
            browserPages.remove(browserPages.keySet().iterator().next());
        }
    }
    /**
     * Pushes the current list onto the back stack before an item is opened; does nothing when no
     * list exists.
     */
    private void rememberBrowser() {
        if (list == null || adapter == null) return;
        View first = list.getChildAt(0);
        browseTrail.add(new BrowseReturn(pageState(), new BrowserSnapshot(items, loaded,
                total, list.getFirstVisiblePosition(), first == null ? 0 : first.getTop())));
    }

    /**
     * Offline, home offers only downloads and a way back to login. Online it shows shortcuts plus
     * recent tracks and albums, loaded by two independent workers that each check activeRequest,
     * so a reply after leaving home is dropped.
     */
    private void buildHome() {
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

        // The client is captured so both replies belong to the session that started them.
        int activeRequest = requestId; EmbyClient api = client;
        async(() -> {
            try {
                EmbyClient.Page recent = api.browse("recent", null, null, "", 0);
                // With no play history, the first songs page stands in and the heading changes to
                // say so.
                boolean fallback = recent.items.isEmpty();
                if (fallback) recent = api.browse("songs", null, null, "", 0);
                // Up to six tracks on wide screens, four otherwise, copied out of the subList view
                // so they no longer depend on the page's list.
                List<MediaItem> tracks = new ArrayList<>(recent.items.subList(0,
                        Math.min(wide ? 6 : 4, recent.items.size())));
                // The full source size lets homeTrack attach a continuation when the shown tracks
                // are only a slice.
                int sourceTotal = recent.total;
                onUi(() -> {
                    if (activeRequest != requestId) return;
                    recentBox.removeAllViews();
                    if (fallback) recentTitle.setText("音乐库精选");
                    if (tracks.isEmpty()) {
                        recentBox.addView(button("还没有歌曲 · 前往音乐库", false, v -> navigate("songs")));
                        return;
                    }
                    // Fills a grid row by row and pads the last row with blank views: four tracks
                    // in three columns give one full row and a row with one track and two blanks.
                    int columns = wide ? 3 : 2;
                    for (int row = 0; row < tracks.size(); row += columns) {
                        LinearLayout rowBox = Ui.row(this);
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
                    // Shows up to five albums when wide, four otherwise.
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
                            // section is set first so the rail highlights albums; home has no
                            // list, so openFolder records no back entry here.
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
    /**
     * Tile that plays the shown tracks starting at its own position. When the tiles are a slice,
     * for example 4 of 120, a QueueSource starting at offset 4 lets the queue continue through the
     * rest.
     */
    private View homeTrack(List<MediaItem> tracks, int index, String collection, int sourceTotal) {
        MediaItem item = tracks.get(index);
        LinearLayout row = Ui.row(this); Ui.pad(row, 8, 8, 8, 8);
        row.setBackground(Ui.background(this, colors.BG, colors.SURFACE));
        ImageView art = new ArtView(this, 12); art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(art, new LinearLayout.LayoutParams(dp(52), dp(52)));
        images.load(client, item, art);
        LinearLayout labels = Ui.column(this); Ui.pad(labels, 12, 0, 0, 0);
        TextView title = text(item.name, 17, colors.TEXT, true);
        title.setSingleLine(true); title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        labels.addView(title); Ui.gap(labels, 7);
        TextView artist = text(item.artist, 14, colors.MUTED, false);
        artist.setSingleLine(true); artist.setEllipsize(android.text.TextUtils.TruncateAt.END);
        labels.addView(artist); row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        row.setFocusable(true);
        row.setContentDescription("播放 " + item.name);
        row.setOnClickListener(v -> {
            if (playback == null) return;
            BrowseSpec spec = new BrowseSpec(collection, null, null, "", "", false, "");
            playback.playQueue(new ArrayList<>(tracks), index, tracks.size() < sourceTotal ?
                    new QueueSource(spec, tracks.size(), sourceTotal) : null);
            showLyrics();
        });
        return row;
    }
    /**
     * Plays a random slice of the library. The button is disabled while the worker runs and
     * re-enabled on every path.
     */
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
                // A one-item page is requested only to learn the library size.
                EmbyClient.Page first = api.browse(BrowseSpec.songs(), 0, 1);
                QueueSource source = QueueSource.random(first.total, new Random());
                List<MediaItem> songs = new ArrayList<>();
                // Pages are fetched until one yields songs or the source runs out; the result is
                // shuffled before playback.
                while (songs.isEmpty() && source.more()) {
                    EmbyClient.Page page = api.browse(source.spec, source.offset(), EmbyClient.PAGE_SIZE);
                    songs.addAll(page.items);
                    source.advance(page);
                }
                Collections.shuffle(songs);
                onUi(() -> {
                    button.setEnabled(true);
                    button.setAlpha(1);
                    // Playback starts only if the page, the bound service and the session are all
                    // unchanged.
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
    /**
     * Title priority: an opened parent's name, then search results, then a fixed name per section.
     */
    private String sectionName() {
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
     * Horizontal scrolling tab strip. Each tab passes its key to action, and the tab whose key
     * equals selected is coloured and announced as selected.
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

    /**
     * Builds the browser frame shared by library, queue, downloads and playlist pages: a tab or
     * title bar, an optional column header, the list with a load-more footer, and an empty-state
     * overlay. Data arrives later through load, showQueue or showDownloads.
     */
    private void buildBrowser() {
        heading = toolbarTitle;
        subheading = toolbarMeta;
        // Top-level albums, artists and playlists show as cards: 5 per row when wide, 3 from 900
        // dp, 2 below; everything else uses list rows (0).
        gridColumns = parentId == null && ("albums".equals(section) || "artists".equals(section) || "playlists".equals(section)) ? wide ? 5 : screenWidth >= 900 ? 3 : 2 : 0;

        LinearLayout bar = Ui.row(this);
        playAllButton = button("播放歌曲", true, v -> playItems(firstAudio()));
        playAllButton.setVisibility(View.GONE);
        // Without a search the tabs switch categories; during a search they narrow the results by
        // type and keep the query.
        if (parentId == null && librarySection()) {
            String[][] titles = query.isEmpty()
                    ? new String[][]{{"歌曲", "songs"}, {"专辑", "albums"}, {"歌手", "artists"}, {"曲风", "genres"}, {"文件夹", "folders"}}
                    : new String[][]{{"全部", "search"}, {"歌曲", "songs"}, {"专辑", "albums"}, {"歌手", "artists"}};
            View tab = tabs(titles, section, id -> navigate(id, query));
            tab.setId(R.id.library_tabs);
            bar.addView(tab, new LinearLayout.LayoutParams(0, dp(56), 1));
        } else if ("downloads".equals(section)) {
            // Switching the tab rebuilds the page; downloadsLoading is cleared so showDownloads
            // runs again for the new tab.
            bar.addView(tabs(new String[][]{{"已下载", "saved"}, {"下载中", "pending"}}, downloadTab, id -> {
                downloadTab = id;
                downloadsLoading = false;
                showPage(pageState());
            }), new LinearLayout.LayoutParams(0, dp(56), 1));
        } else {
            TextView title = text("queue".equals(section) ? "拖动调整顺序 · 更多可编辑" : "playlists".equals(section) ? parentId == null ? "收藏你的音乐旅程" : "歌单歌曲" : "选择音乐，开始聆听", 18, colors.MUTED, false);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            bar.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        }
        bar.addView(playAllButton, new LinearLayout.LayoutParams(-2, dp(56)));
        if ("playlists".equals(section) && parentId == null) {
            bar.addView(button("新建歌单", true, v -> playlistName(null, null, null)), new LinearLayout.LayoutParams(-2, dp(56)));
        } else if ("Playlist".equals(parentType)) {
            bar.addView(iconButton("shuffle", "随机播放此歌单", v -> {
                playItems(firstAudio());
                if (playback != null && !playback.shuffle()) playback.toggleShuffle();
            }), new LinearLayout.LayoutParams(dp(56), dp(56)));
        }
        content.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
        Ui.gap(content, 8);

        // Column header for list mode, sized to follow the row layout in LibraryAdapter; the album
        // column appears only when wide.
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
        // The footer is not selectable, and its position lies past items.size(), which the click
        // handlers ignore.
        list.addFooterView(more, null, false);
        adapter = new LibraryAdapter();
        list.setAdapter(adapter);
        // Grid rows handle their own card clicks. Tracks play, except on the queue page, where the
        // row selects that queue entry, and on the downloads page, where a track not saved locally
        // opens its menu; other items open as folders.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (gridColumns > 0 || position >= items.size()) return;
            MediaItem item = items.get(position);
            if (item.isAudio()) {
                if ("queue".equals(section)) {
                    if (playback != null) playback.select(position);
                } else if (!"downloads".equals(section) || audioCache.saved(client, item)) playItems(position);
                else trackMenu(item, position, null);
            } else openFolder(item);
        });
        // Long press opens the track menu or, for playlists, the playlist menu; anything else
        // falls through to the default handling.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            if (gridColumns > 0 || position >= items.size()) return false;
            MediaItem item = items.get(position);
            if (item.isAudio()) trackMenu(item, position, null);
            else if ("Playlist".equals(item.type)) playlistMenu(item.id, item.name);
            else return false;
            return true;
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {}

            // Infinite scroll: when the visible rows reach within three of the end and more pages
            // exist, one append is posted. Example: 100 rows with first 90 and 8 visible give 98,
            // not below 97, so it loads. Under key navigation a list still at the top does not
            // auto-load.
            @Override
            public void onScroll(AbsListView absList, int first, int visible, int count) {
                if (absList != list || visible <= 0 || first + visible < adapter.getCount() - 3 || loaded >= total || !more.isEnabled()
                        || !absList.isInTouchMode() && first <= 0) return;
                // Loading is deferred out of the scroll callback and re-checked, since the list or
                // counters may have changed in between.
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
        // Queue and downloads have nothing to reload, so their empty state links to the library
        // instead.
        empty.addView(button("queue".equals(section) || "downloads".equals(section) ? "前往曲库" : "重新加载", false, v -> {
            if ("queue".equals(section) || "downloads".equals(section)) navigate("songs");
            else load(false);
        }));
        panel.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        content.addView(panel, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Opens a non-audio item. Genres open the songs list filtered by that genre; albums, artists
     * and playlists open their section with the item as parent; anything else is a folder.
     * Folder-to-folder moves use folderTrail, other moves push browseTrail.
     */
    private void openFolder(MediaItem item) {
        if (!"folders".equals(section)) rememberBrowser();
        if ("MusicGenre".equals(item.type)) {
            showPage(new PageState("songs", null, null, null, "", "", false, item.id, item.name));
            return;
        }
        String next = "MusicAlbum".equals(item.type) ? "albums" : "MusicArtist".equals(item.type) ? "artists" : "Playlist".equals(item.type) ? "playlists" : "folders";
        if ("folders".equals(next) && "folders".equals(section)) folderTrail.add(pageState());
        showPage(new PageState(next, item.id, item.type, item.name, "", "", false, "", ""));
    }

    private BrowseSpec browseSpec() {
        return new BrowseSpec(section, parentId, parentType, query, sort, descending, genre);
    }

    /**
     * Fetches one page for the current spec. With append false it resets the list and starts at 0;
     * with append true it continues at loaded. Sections backed by local state are skipped, and an
     * unauthenticated client shows a sign-in hint instead.
     */
    private void load(boolean append) {
        if (loading || !shell || adapter == null || "queue".equals(section) || "downloads".equals(section) || "player".equals(section)) return;
        if (!client.authenticated()) {
            empty.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            emptyText.setText("请重新登录以浏览曲库");
            return;
        }
        // This load's token; any earlier reply for the page now fails the requestId check.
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
        EmbyClient current = client;
        BrowseSpec spec = browseSpec();
        int start = append ? loaded : 0;
        async(() -> {
            try {
                // Genres use their own paged call; other sections use the generic browse with the
                // captured spec.
                EmbyClient.Page page = "genres".equals(spec.section) ? current.genres(start) : current.browse(spec, start, EmbyClient.PAGE_SIZE);
                onUi(() -> {
                    if (request != requestId || !current.currentSession()) return;
                    // An empty page ends paging by making total equal loaded; otherwise total
                    // never drops below loaded. Example: start 100 with 50 received and a reported
                    // total of 120 gives loaded 150 and total 150.
                    loaded = start + page.received;
                    total = page.received == 0 ? loaded : Math.max(page.total, loaded);
                    items.addAll(page.items);
                    loading = false;
                    renderBrowser();
                });
            } catch (Exception exception) {
                onUi(() -> {
                    // On failure the footer turns into a retry button, and the empty overlay shows
                    // the error only if nothing was loaded yet.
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

    /**
     * Refreshes rows and every counter after items change: empty state, load-more footer, the
     * count line and the play button.
     */
    private void renderBrowser() {
        adapter.notifyDataSetChanged();
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        spinner.setVisibility(View.GONE);
        emptyText.setText(query.isEmpty() ? "这里还没有音乐\n可刷新曲库，或换个分类看看" : "没有找到匹配内容\n试试其他关键词");
        more.setEnabled(true);
        more.setText("加载更多（" + loaded + " / " + total + "）");
        // The footer shows only while more pages exist.
        more.setVisibility(loaded < total ? View.VISIBLE : View.GONE);
        subheading.setText(total + " 项" + (query.isEmpty() ? "" : " · “" + query + "”") + (genreName.isEmpty() ? "" : " · " + genreName) + " · " + sortDescription());
        subheading.setVisibility(View.VISIBLE);
        playAllButton.setVisibility(firstAudio() < 0 ? View.GONE : View.VISIBLE);
        playAllButton.setText("播放歌曲");
    }

    /**
     * Labels the sort; any value other than empty, name or date is described as runtime.
     */
    private String sortDescription() {
        if (sort.isEmpty()) return "默认顺序";
        if ("SortName".equals(sort)) return descending ? "名称降序" : "名称升序";
        if ("DateCreated".equals(sort)) return descending ? "最近添加" : "最早添加";
        return descending ? "时长降序" : "时长升序";
    }

    /**
     * Mirrors the service queue into items. It returns early during a drag and when the shown
     * revision already matches, so repeated broadcasts do not reset the list under the user.
     */
    private void showQueue() {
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
        playAllButton.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        playAllButton.setText("从头播放");
    }

    private int firstAudio() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isAudio()) return i;
        return -1;
    }

    /**
     * Starts playback from items. A non-audio index falls back to the first track; the queue page
     * just selects the entry; downloads plays only locally saved tracks; elsewhere the visible
     * list becomes the queue, with a QueueSource when more pages remain so playback can continue
     * past loaded.
     */
    private void playItems(int index) {
        if (playback == null) {
            toast("播放器正在初始化，请稍候");
            return;
        }
        if (items.isEmpty() || index < 0 || index >= items.size()) return;
        if (!items.get(index).isAudio()) index = firstAudio();
        if (index < 0) return;
        if ("queue".equals(section)) playback.select(index);
        else if ("downloads".equals(section)) {
            List<MediaItem> offline = new ArrayList<>();
            int selected = 0;
            int found = -1;
            for (int i = 0; i < items.size(); i++) {
                // Builds the offline queue and maps index onto its position in that shorter list.
                if (audioCache.saved(client, items.get(i))) {
                    if (i == index) found = offline.size();
                    offline.add(items.get(i));
                }
            }
            // An unsaved first entry starts from the first saved track.
            if (found >= 0 || index != 0 || offline.isEmpty()) selected = found;
            // Example: items [unsaved, A, B] with index 0 give found −1, so selected stays 0 and A
            // plays; items [unsaved, A, unsaved] with index 2 leave −1 and nothing plays.
            if (selected >= 0) {
                playback.playQueue(offline, selected);
                showLyrics();
            }
        } else {
            // Passes a continuation only when the visible list is not the whole result.
            playback.playQueue(new ArrayList<>(items), index,
                    loaded < total ? new QueueSource(browseSpec(), loaded, total) : null);
            showLyrics();
        }
        updatePlayer();
    }

    /**
     * Generic list dialog. The map's insertion order is the display order, and labels are the
     * keys, so callers must keep them distinct. An empty map shows nothing.
     */
    private void actions(String title, LinkedHashMap<String, Runnable> values) {
        if (values.isEmpty()) return;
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

    /**
     * Genre filtering is offered only for song-style listings, and the clear entry appears only
     * once a genre is set.
     */
    private void filterMenu(View anchor) {
        LinkedHashMap<String, Runnable> values = new LinkedHashMap<>();
        if ("songs".equals(section) || "favorites".equals(section) || "recent".equals(section) || "search".equals(section)) {
            values.put("按曲风筛选", () -> chooseGenre(0));
        }
        if (!genre.isEmpty()) values.put("清除曲风筛选", () -> {
            genre = "";
            genreName = "";
            loading = false;
            load(false);
        });
        values.put("按音乐文件夹浏览", () -> navigate("folders"));
        actions("曲库筛选", values);
    }

    /**
     * Three parallel arrays: label, sort field and descending flag share an index.
     */
    private void sortMenu() {
        String[] choices = {"默认顺序", "名称 A → Z", "名称 Z → A", "最近添加", "最早添加", "时长由短到长", "时长由长到短"};
        String[] values = {"", "SortName", "SortName", "DateCreated", "DateCreated", "Runtime", "Runtime"};
        boolean[] directions = {false, false, true, true, false, false, true};
        int selected = 0;
        // Preselects the entry matching the current sort and direction: SortName descending gives
        // index 2; an unknown combination leaves 0.
        for (int i = 0; i < choices.length; i++) if (sort.equals(values[i]) && descending == directions[i]) selected = i;
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("曲库排序")
                .setSingleChoiceItems(choices, selected, (dialog, which) -> {
                    dialog.dismiss();
                    sort = values[which];
                    descending = directions[which];
                    loading = false;
                    load(false);
                })
                .setNegativeButton("取消", null));
    }

    private interface PlaylistAction {
        void run(EmbyClient client) throws Exception;
    }

    /**
     * Shows one page of genres starting at offset. A further entry chains to the next offset while
     * the rows received so far stay short of the total: 50 received from 0 of 120 chains to 50.
     */
    private void chooseGenre(int offset) {
        EmbyClient client = this.client;
        int token = requestId;
        async(() -> {
            try {
                EmbyClient.Page genres = client.genres(offset);
                onUi(() -> {
                    if (token != requestId || !client.currentSession()) return;
                    LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
                    choices.put("全部流派", () -> { genre = ""; genreName = ""; loading = false; load(false); });
                    for (MediaItem genreItem : genres.items) {
                        choices.put(genreItem.name, () -> {
                            genre = genreItem.id;
                            genreName = genreItem.name;
                            loading = false;
                            load(false);
                        });
                    }
                    int nextOffset = offset + genres.received;
                    if (genres.received > 0 && nextOffset < genres.total) {
                        choices.put("更多流派…", () -> chooseGenre(nextOffset));
                    }
                    actions("选择流派", choices);
                });
            } catch (Exception exception) {
                showError(client, exception);
            }
        });
    }

    /**
     * Errors are shown only while the client that failed is still the current session.
     */
    private void showError(EmbyClient client, Exception exception) {
        onUi(() -> {
            if (client.currentSession()) toast(EmbyClient.message(exception));
        });
    }

    private void queueMenu() {
        if (playback == null) return;
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        choices.put("回到全屏播放", this::showLyrics);
        choices.put("定时停止", this::sleepMenu);
        // Clearing is offered only for a non-empty queue and asks for confirmation.
        if (playback.queueSize() > 0) {
            choices.put("清空队列", () -> dialog(new AlertDialog.Builder(this,
                            colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                    .setTitle("清空播放队列？")
                    .setMessage("播放会停止。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("清空", (dialog, which) -> playback.stopPlayback(true))));
        }
        actions("播放队列", choices);
    }

    /**
     * Reads the download lists off the main thread and fills items for the selected tab; the
     * pending tab leaves out items already saved. The subheading shows the saved count, offline
     * usage against its limit and automatic-cache usage against its limit.
     */
    private void showDownloads() {
        if (!"downloads".equals(section) || adapter == null || downloadsLoading) return;
        downloadsLoading = true;
        EmbyClient client = this.client;
        int token = requestId;
        async(() -> {
            List<MediaItem> saved = audioCache.savedItems(client);
            List<MediaItem> pending = audioCache.pending(client);
            long[] usage = audioCache.usage(client);
            onUi(() -> {
                // Drops the result if the page, session or section changed while scanning.
                if (token != requestId || !client.currentSession()
                        || !"downloads".equals(section)) return;
                downloadsLoading = false;
                items.clear();
                if ("saved".equals(downloadTab)) {
                    items.addAll(saved);
                } else {
                    for (MediaItem item : pending) {
                        if (!audioCache.saved(client, item)) items.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
                spinner.setVisibility(View.GONE);
                more.setVisibility(View.GONE);
                empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                emptyText.setText("saved".equals(downloadTab)
                        ? "还没有离线歌曲\n在歌曲菜单中选择「下载到离线」"
                        : "没有正在下载的歌曲");
                subheading.setText(saved.size() + " 首已下载 · "
                        + bytes(usage[0]) + " / " + bytes(audioCache.limit(true))
                        + " · 自动缓存 " + bytes(usage[1]) + " / "
                        + bytes(audioCache.limit(false)));
                subheading.setVisibility(View.VISIBLE);
                playAllButton.setVisibility("saved".equals(downloadTab) && !saved.isEmpty()
                        ? View.VISIBLE : View.GONE);
                playAllButton.setText("播放已下载");
            });
        });
    }

    /**
     * Formats a byte count in the default locale: at or above 1024 × AppPrefs.MIB it divides by
     * 2^30 for GB, below it by 2^20 for MB, so 536,870,912 bytes print as 512.0 MB.
     */
    private String bytes(long value) {
        Locale locale = Locale.getDefault();
        return value >= 1024L * AppPrefs.MIB
                ? String.format(locale, "%.1f GB", value / 1073741824.0)
                : String.format(locale, "%.1f MB", value / 1048576.0);
    }

    /**
     * Storage menu: both cache limits, clearing the automatic cache after confirmation, and
     * re-login when offline.
     */
    private void downloadMenu() {
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        choices.put("自动缓存上限 · " + bytes(audioCache.limit(false)),
                () -> cacheSize(false));
        choices.put("离线下载上限 · " + bytes(audioCache.limit(true)),
                () -> cacheSize(true));
        choices.put("清除自动音频缓存", () -> dialog(new AlertDialog.Builder(this,
                        colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("清除自动音频缓存？")
                .setMessage("手动下载的歌曲会保留。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清除", (dialog, which) -> {
                    audioCache.clearAutomatic(client);
                    toast("正在清除缓存");
                })));
        if (!client.authenticated()) choices.put("重新登录", this::showLogin);
        actions("下载管理", choices);
    }

    /**
     * Builds the action menu for one track in context. position ≥ 0 on the queue page enables
     * reordering; callers outside that page pass −1. Queue edits capture the current revision so a
     * menu left open across a queue change is rejected by validQueue.
     */
    private void trackMenu(MediaItem item, int position, View anchor) {
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        boolean queue = "queue".equals(section) && position >= 0;
        boolean downloads = "downloads".equals(section);
        int revision = playback == null ? -1 : playback.queueRevision();
        if (queue) {
            if (position > 0) {
                choices.put("上移", () -> moveQueue(position, position - 1, revision));
            }
            if (position + 1 < items.size()) {
                choices.put("下移", () -> moveQueue(position, position + 1, revision));
            }
            choices.put("从队列移除", () -> {
                if (validQueue(revision)) playback.remove(position);
            });
        } else if (playback != null) {
            choices.put("下一首播放", () -> {
                playback.enqueue(item, true);
                toast("已设为下一首");
            });
            choices.put("加入播放队列", () -> {
                playback.enqueue(item, false);
                toast("已加入播放队列");
            });
        }
        // At most one download action: remove a saved file (on the downloads page only), cancel
        // one in progress (progress ≥ 0), or start a download when online.
        if (audioCache.saved(client, item)) {
            if (downloads) choices.put("移除离线文件", () -> audioCache.remove(client, item));
        } else if (audioCache.progress(client, item) >= 0) {
            choices.put("取消下载", () -> audioCache.cancel(client, item));
        } else if (client.authenticated()) {
            choices.put("下载到离线", () -> {
                audioCache.download(client, item, prefs.bool("original", false),
                        message -> {
                            if (!destroyed) toast(message.isEmpty() ? "已保存到离线歌曲" : message);
                        });
                toast("已加入下载");
            });
        }
        // A recorded failure adds retry and remove entries.
        if (!audioCache.failure(client, item).isEmpty()) {
            choices.put("重试下载", () -> audioCache.download(client, item,
                    prefs.bool("original", false),
                    message -> {
                        if (!destroyed) toast(message.isEmpty() ? "已保存到离线歌曲" : message);
                    }));
            choices.put("移除失败任务", () -> audioCache.cancel(client, item));
        }
        if (client.authenticated()) {
            choices.put(item.favorite ? "取消收藏" : "添加收藏",
                    () -> favorite(item));
            choices.put("添加到歌单", () -> choosePlaylist(item, 0));
            // Removal from a playlist needs the entry id of this occurrence, so it shows only
            // while viewing a playlist.
            if ("Playlist".equals(parentType) && !item.playlistEntryId.isEmpty()) {
                String playlistId = parentId;
                choices.put("从此歌单移除", () -> playlistWrite(remoteClient ->
                                remoteClient.removeFromPlaylist(playlistId,
                                        item.playlistEntryId),
                        "已从歌单移除", true));
            }
        }
        choices.put("歌曲信息", () -> songInfo(item));
        actions(item.name, choices);
    }

    // Rejects queue edits made from a menu opened before the queue last changed.
    private boolean validQueue(int revision) {
        if (playback != null && playback.queueRevision() == revision) return true;
        toast("队列已变化，请重试");
        return false;
    }

    /**
     * Moves only if the queue has not changed since the revision was captured.
     */
    private void moveQueue(int from, int to, int revision) {
        if (validQueue(revision)) playback.move(from, to);
    }

    /**
     * Rename and delete for one playlist; deletion asks for confirmation first.
     */
    private void playlistMenu(String playlistId, String playlistName) {
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        choices.put("重命名", () -> playlistName(playlistId, playlistName, null));
        choices.put("删除歌单", () -> dialog(new AlertDialog.Builder(
                        this,
                        colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("删除歌单？")
                .setMessage(playlistName + "\n歌曲文件会保留。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, index) -> playlistWrite(
                        remoteClient -> remoteClient.deletePlaylist(playlistId),
                        "已删除歌单", true))));
        actions(playlistName, choices);
    }

    /**
     * Name dialog shared by create and rename: a null playlistId creates, optionally seeding the
     * new playlist with one song; otherwise it renames. Names must be 1–120 characters after
     * trimming.
     */
    private void playlistName(String playlistId, String currentName, MediaItem seed) {
        EditText nameField = field("歌单名称", InputType.TYPE_CLASS_TEXT, -1);
        if (currentName != null) nameField.setText(currentName);
        LinearLayout body = Ui.column(this);
        Ui.pad(body, 20, 8, 20, 8);
        body.addView(nameField);
        dialog(new AlertDialog.Builder(this,
                        colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle(playlistId == null ? "新建歌单" : "重命名歌单")
                .setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    String name = nameField.getText().toString().trim();
                    if (name.isEmpty() || name.length() > 120) {
                        toast("歌单名需为 1–120 个字符");
                        return;
                    }
                    playlistWrite(remoteClient -> {
                                if (playlistId == null) {
                                    remoteClient.createPlaylist(name, seed == null ? null : seed.id);
                                } else {
                                    remoteClient.renamePlaylist(playlistId, name);
                                }
                            },
                            playlistId == null ? "歌单已创建" : "歌单已重命名",
                            true);
                }));
    }

    /**
     * Lists one page of playlists to add the song to, with a create entry first and an entry for
     * the next page. Repeated names get a numeric suffix, so two named Drive become Drive and
     * Drive (2), because actions keys its entries by label.
     */
    private void choosePlaylist(MediaItem song, int offset) {
        EmbyClient client = this.client;
        async(() -> {
            try {
                EmbyClient.Page playlists = client.browse("playlists", null, null, "", offset);
                onUi(() -> {
                    if (!client.currentSession()) return;
                    LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
                    choices.put("新建歌单并添加歌曲", () -> playlistName(null, null, song));
                    for (MediaItem playlist : playlists.items) {
                        String label = playlist.name;
                        int duplicate = 2;
                        while (choices.containsKey(label)) {
                            label = playlist.name + " (" + duplicate++ + ")";
                        }
                        choices.put(label, () -> playlistWrite(
                                remoteClient -> remoteClient.addToPlaylist(playlist.id, song.id),
                                "已加入 " + playlist.name,
                                true));
                    }
                    if (playlists.received > 0 && offset + playlists.received < playlists.total) {
                        choices.put("更多歌单…", () -> choosePlaylist(song, offset + playlists.received));
                    }
                    actions("添加到歌单", choices);
                });
            } catch (Exception exception) {
                showError(client, exception);
            }
        });
    }

    /**
     * Runs one playlist change on a worker, toasts the given success text and optionally refreshes
     * the playlists page; playlistBusy is cleared on both paths.
     */
    private void playlistWrite(PlaylistAction action, String success, boolean refresh) {
        if (playlistBusy) {
            toast("正在保存歌单，请稍候");
            return;
        }
        playlistBusy = true;
        EmbyClient client = this.client;
        async(() -> {
            try {
                action.run(client);
                onUi(() -> {
                    playlistBusy = false;
                    if (!client.currentSession()) return;
                    toast(success);
                    if (refresh && "playlists".equals(section)) {
                        // Entry additions and removals reload the open list; other changes return to the overview.
                        if (success.equals("已从歌单移除") || success.startsWith("已加入")) {
                            // Which branch runs depends on the exact success text callers pass, so
                            // those strings and this test change together.
                            loading = false;
                            load(false);
                        } else {
                            navigate("playlists");
                        }
                    }
                });
            } catch (Exception exception) {
                onUi(() -> {
                    playlistBusy = false;
                    if (client.currentSession()) toast(EmbyClient.message(exception));
                });
            }
        });
    }

    /**
     * Shows track details. Online it first fetches the full item for stream data and links; a
     * failed fetch still shows the basic dialog.
     */
    private void songInfo(MediaItem item) {
        EmbyClient client = this.client;
        if (!client.authenticated()) {
            showSongInfo(item, null);
            return;
        }
        async(() -> {
            try {
                JSONObject details = client.lyricDetails(item);
                onUi(() -> {
                    if (client.currentSession()) showSongInfo(item, details);
                });
            } catch (Exception ignored) {
                onUi(() -> {
                    if (client.currentSession()) showSongInfo(item, null);
                });
            }
        });
    }

    /**
     * Builds the info dialog: artist, album and duration always; container, size and audio-stream
     * details when details were fetched; then links to the album and artists when online.
     */
    private void showSongInfo(MediaItem item, JSONObject details) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout body = Ui.column(this);
        Ui.pad(body, 24, 12, 24, 16);
        scroll.addView(body);

        StringBuilder basic = new StringBuilder();
        basic.append(item.artist);
        if (!item.album.isEmpty()) basic.append(" · ").append(item.album);
        basic.append("\n").append(MediaItem.time(item.durationMs));
        TextView intro = text(basic.toString(), 16, colors.TEXT, false);
        intro.setLineSpacing(dp(6), 1f);
        body.addView(intro);

        if (details != null) {
            // Uses the first media source, preferring its streams and falling back to the item's
            // own stream list; the first stream of type Audio supplies codec data.
            JSONArray sources = details.optJSONArray("MediaSources");
            JSONObject source = sources == null ? null : sources.optJSONObject(0);
            JSONArray streams = source == null ? null
                    : source.optJSONArray("MediaStreams");
            if (streams == null) streams = details.optJSONArray("MediaStreams");
            JSONObject audio = null;
            if (streams != null) {
                for (int index = 0; index < streams.length(); index++) {
                    JSONObject stream = streams.optJSONObject(index);
                    if (stream != null && "Audio".equals(stream.optString("Type"))) {
                        audio = stream;
                        break;
                    }
                }
            }
            if (source != null) {
                infoLine(body, "容器", source.optString("Container"));
                long size = source.optLong("Size");
                if (size > 0L) {
                    infoLine(body, "文件大小", String.format(Locale.getDefault(),
                            "%.1f MB", size / 1048576.0));
                }
            }
            if (audio != null) {
                infoLine(body, "编码", audio.optString("Codec").toUpperCase(Locale.ROOT));
                int sampleRate = audio.optInt("SampleRate");
                int bitDepth = audio.optInt("BitDepth");
                int channels = audio.optInt("Channels");
                // The stream's BitRate wins, falling back to the source's Bitrate; 320000 is shown
                // as 320 kbps.
                int bitRate = audio.optInt("BitRate", source == null
                        ? 0 : source.optInt("Bitrate"));
                if (sampleRate > 0) infoLine(body, "采样率", sampleRate + " Hz");
                if (bitDepth > 0) infoLine(body, "位深", bitDepth + " bit");
                if (channels > 0) infoLine(body, "声道", String.valueOf(channels));
                if (bitRate > 0) infoLine(body, "码率", (bitRate / 1000) + " kbps");
            }
            if (details.optInt("ProductionYear") > 0) {
                infoLine(body, "发行年", details.optString("ProductionYear"));
            }
            JSONArray genres = details.optJSONArray("Genres");
            if (genres != null && genres.length() > 0) {
                List<String> values = new ArrayList<>();
                for (int index = 0; index < genres.length(); index++) {
                    values.add(genres.optString(index));
                }
                infoLine(body, "流派", TextUtils.join(" / ", values));
            }
        }

        if (client.authenticated()) {
            // The fetched AlbumId wins over the one on the list item.
            String albumId = details == null
                    ? item.albumId : details.optString("AlbumId", item.albumId);
            if (!albumId.isEmpty()) {
                Ui.gap(body, 12);
                String targetId = albumId;
                body.addView(button("查看专辑  ›", false, view -> {
                    activeDialog.dismiss();
                    openLinked("albums", targetId, "MusicAlbum", item.album);
                }));
            }
            JSONArray artists = details == null
                    ? null : details.optJSONArray("ArtistItems");
            // Without fetched artist entries, the item's own artist list is used.
            if (artists == null) artists = item.artistItems;
            for (int index = 0; index < artists.length(); index++) {
                JSONObject object = artists.optJSONObject(index);
                if (object == null) continue;
                String artistId = object.optString("Id");
                String artistName = object.optString("Name");
                if (artistId.isEmpty()) continue;
                Ui.gap(body, 8);
                body.addView(button("歌手  ·  " + artistName + "  ›", false, view -> {
                    activeDialog.dismiss();
                    openLinked("artists", artistId, "MusicArtist", artistName);
                }));
            }
            // When no linked artist exists but a name is known, the button searches artists for
            // the first name before a " / " separator.
            if (artists.length() == 0 && !item.artist.isEmpty()
                    && !"未知艺术家".equals(item.artist)) {
                Ui.gap(body, 8);
                body.addView(button("查找歌手  ›", false, view -> {
                    activeDialog.dismiss();
                    navigate("artists", item.artist.split(" / ")[0]);
                }));
            }
        }

        dialog(new AlertDialog.Builder(this,
                        colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle(item.name)
                .setView(scroll)
                .setPositiveButton("关闭", null));
    }

    private void infoLine(LinearLayout parent, String label, String value) {
        if (value == null || value.isEmpty()) return;
        TextView line = text(label + "  ·  " + value, 15, colors.MUTED, false);
        Ui.pad(line, 0, 9, 0, 2);
        parent.addView(line);
    }

    /**
     * Opens a related album or artist. From the player it marks the return so back reopens the
     * player; from a list it pushes the list onto browseTrail.
     */
    private void openLinked(String destination, String id, String type, String name) {
        if (!"player".equals(section)) rememberBrowser();
        returningToPlayer = "player".equals(section);
        showPage(new PageState(destination, id, type, name, "", "", false, "", ""));
    }

    // Sleep timer: preset minutes, a custom duration, or stop after the current track.
    private void sleepMenu() {
        // Offers presets of 15, 30 and 60 minutes, a numeric field checked by the positive button,
        // an end-of-track option, and a neutral button that cancels any timer; the fade choice is
        // stored with each.
        if (playback == null) return;
        LinearLayout body = Ui.column(this); Ui.pad(body, 20, 8, 20, 16);
        long left = playback.sleepRemaining(); TextView state = text(playback.sleepAfterTrack() ? "当前歌曲播完后停止" : (left > 0 ? "剩余 " + MediaItem.time(left) : "播放会自动暂停，可继续播放。"), 16, colors.TEXT, false); body.addView(state); Ui.gap(body,12);
        CheckBox fade=new CheckBox(this); fade.setText("最后 8 秒逐渐降低音量"); fade.setChecked(prefs.bool("sleep_fade",true)); body.addView(fade);
        LinearLayout preset=Ui.row(this); body.addView(preset); int[] minutes={15,30,60};
        for (int m:minutes) { LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(0,dp(52),1); pp.rightMargin=dp(5); preset.addView(button(m+" 分钟",false,v -> { activeDialog.dismiss(); setSleep(m,fade.isChecked()); }), pp); }
        EditText custom=field("自定分钟数（1–720）",InputType.TYPE_CLASS_NUMBER,-1); Ui.gap(body,12); body.addView(custom,new LinearLayout.LayoutParams(-1,dp(48))); Ui.gap(body,10);
        body.addView(button("播完当前歌曲",false,v -> { if(playback.current()==null){toast("还没有正在播放的歌曲"); return;} activeDialog.dismiss(); prefs.setBool("sleep_fade",fade.isChecked()); playback.sleep(0L,true,fade.isChecked()); toast("本曲结束后停止"); }));
        dialog(new AlertDialog.Builder(this,colors.light?AlertDialog.THEME_HOLO_LIGHT:AlertDialog.THEME_HOLO_DARK).setTitle("定时停止").setView(body).setNeutralButton("关闭定时",(d,w)->playback.sleep(0L,false,false)).setNegativeButton("取消",null).setPositiveButton("开始计时",(d,w)->{ try{ int m=Integer.parseInt(custom.getText().toString().trim()); if(m<1||m>720) throw new NumberFormatException(); setSleep(m,fade.isChecked()); }catch(NumberFormatException e){toast("请输入 1–720 分钟");} }));
    }
    /**
     * Stores the fade choice and sets the timer in milliseconds: 30 minutes becomes 1,800,000 ms.
     */
    private void setSleep(int minutes,boolean fade){prefs.setBool("sleep_fade",fade); playback.sleep(minutes*60_000L,false,fade); toast(minutes+" 分钟后停止播放");}
    /**
     * Fills playerPane with either the full-player controls (section is player) or the compact
     * bar. References to controls the chosen layout lacks are nulled first, so updatePlayer and
     * updateTimeline skip them.
     */
    private void buildPlayer() {
        playerPane.removeAllViews();
        boolean full = "player".equals(section);
        miniProgress = null;
        seek = null;
        downloadButton = null;
        downloadIcon = null;
        playerPane.setBackground(Ui.surface(this, full ? 32 : 24));
        modeIcon = null;
        repeatIcon = null;
        playerTitle = text("好音乐，在路上", 22, colors.TEXT, true);
        playerArtist = text("选择歌曲，开始聆听", 18, colors.MUTED, false);
        playerState = text("", 16, colors.MUTED, false);
        playerTitle.setSingleLine(true); playerTitle.setEllipsize(TextUtils.TruncateAt.END);
        playerArtist.setSingleLine(true); playerArtist.setEllipsize(TextUtils.TruncateAt.END);
        playerState.setSingleLine(true); playerState.setEllipsize(TextUtils.TruncateAt.END);
        repeatLabel = text("", 16, colors.MUTED, false); queueLabel = text("", 16, colors.MUTED, false);
        cover = new ArtView(this, 12);
        favoriteIcon = new IconView(this, "heart", colors.MUTED);
        View favoriteButton = smallControl(favoriteIcon, "收藏当前歌曲", v -> { if (playback!=null && playback.current()!=null)favorite(playback.current()); });
        View previous = iconButton("previous", "上一首", v -> { if (playback != null) playback.previous(); }); previous.setId(R.id.player_previous);
        View next = iconButton("next", "下一首", v -> { if (playback != null) playback.next(false); }); next.setId(R.id.player_next);
        LinearLayout play = Ui.row(this); play.setGravity(Gravity.CENTER); play.setBackground(Ui.circleButton(this,colors.ACCENT)); playIcon = new IconView(this, "play", colors.ON_ACCENT); play.addView(playIcon,new LinearLayout.LayoutParams(dp(28),dp(28))); play.setFocusable(true); play.setClickable(true); play.setOnClickListener(v -> { if(playback==null)return; if(playback.current()==null)navigate("songs"); else playback.toggle(); }); play.setContentDescription("播放"); play.setId(R.id.player_toggle); playButton=play; Ui.press(play);
        View queue = iconButton("queue", "播放队列", v -> openDrawer()); queue.setId(R.id.queue_open); queueButton=queue;
        if (full) {
            LinearLayout progress = Ui.row(this); Ui.pad(progress,24,0,24,0);
            positionText = text("0:00", 16, colors.MUTED, false); durationText = text("0:00", 16, colors.MUTED, false); durationText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            progress.addView(positionText,new LinearLayout.LayoutParams(dp(72),-1));
            // The seek bar runs 0–1000 per mille of the duration: at 240,000 ms, progress 500
            // seeks to 120,000 ms. While the thumb is held, dragging stops the tick from moving
            // it, and the time label and lyrics preview the target.
            seek = new TimelineSeekBar(this); seek.setMax(1000); seek.setContentDescription("播放进度"); seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onStartTrackingTouch(SeekBar b){dragging=true;} public void onStopTrackingTouch(SeekBar b){if(playback!=null)playback.seek(playback.duration()*b.getProgress()/1000L);dragging=false;} public void onProgressChanged(SeekBar b,int p,boolean u){if(u&&playback!=null){long preview=playback.duration()*p/1000L;positionText.setText(MediaItem.time(preview));if(nowLyrics!=null)nowLyrics.updatePosition(preview);}}});
            progress.addView(seek,new LinearLayout.LayoutParams(0,dp(48),1)); progress.addView(durationText,new LinearLayout.LayoutParams(dp(72),-1)); playerPane.addView(progress,new LinearLayout.LayoutParams(-1,dp(48)));
            View repeat = smallControl(modeIcon = new IconView(this, "repeat", colors.MUTED), "播放模式", v -> playbackMode()); repeat.setId(R.id.player_mode);
            downloadButton = smallControl(downloadIcon = new IconView(this, "download", colors.MUTED), "下载到离线", v -> currentDownload());
            playerPane.addView(new PlaybackControls(this, favoriteButton, repeat, previous, play, next, downloadButton, queue), new LinearLayout.LayoutParams(-1, dp(80)));
        } else {
            // The compact bar: cover and titles open the full player, followed by transport
            // buttons, favourite on screens of at least 1100 dp, queue and expand.
            FrameLayout bar = new FrameLayout(this); playerPane.addView(bar,new LinearLayout.LayoutParams(-1,dp(96)));
            LinearLayout info = Ui.row(this); Ui.pad(info,16,8,8,8); bar.addView(info,new FrameLayout.LayoutParams(-1,-1)); cover.setContentDescription("专辑封面，打开全屏播放"); cover.setFocusable(true); cover.setOnClickListener(v -> showLyrics()); info.addView(cover,new LinearLayout.LayoutParams(dp(64),dp(64)));
            LinearLayout titles = Ui.column(this); Ui.pad(titles,16,0,8,0); titles.addView(playerTitle); Ui.gap(titles,4); titles.addView(playerArtist); titles.setFocusable(true); titles.setContentDescription("打开全屏播放和歌词"); titles.setOnClickListener(v->showLyrics()); info.addView(titles,new LinearLayout.LayoutParams(0,-2,1));
            info.addView(previous,new LinearLayout.LayoutParams(dp(56),dp(56))); info.addView(play,new LinearLayout.LayoutParams(dp(64),dp(64))); info.addView(next,new LinearLayout.LayoutParams(dp(56),dp(56))); if(screenWidth>=1100)info.addView(favoriteButton,new LinearLayout.LayoutParams(dp(56),dp(56))); info.addView(queue,new LinearLayout.LayoutParams(dp(56),dp(56))); View expand=iconButton("expand","展开全屏播放",v->showLyrics()); expand.setId(R.id.player_expand); info.addView(expand,new LinearLayout.LayoutParams(dp(56),dp(56)));
            // Thin progress line along the bottom of the bar; the layer ids tell ProgressBar which
            // layer is the clipped fill. positionText and durationText are detached labels here,
            // so updateTimeline can write to them without checks.
            miniProgress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); miniProgress.setMax(1000); LayerDrawable mini=new LayerDrawable(new Drawable[]{Ui.shape(colors.LINE,2,this),new ClipDrawable(Ui.shape(colors.ACCENT,2,this),Gravity.LEFT,ClipDrawable.HORIZONTAL)}); mini.setId(0,android.R.id.background); mini.setId(1,android.R.id.progress); miniProgress.setProgressDrawable(mini); FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(-1,dp(2),Gravity.BOTTOM); mp.setMargins(dp(24),0,dp(24),dp(2)); bar.addView(miniProgress,mp); positionText=text("",16,colors.MUTED,false); durationText=text("",16,colors.MUTED,false);
        }
        // Forces the next updatePlayer to reload the cover and reapplies the last tint to the new
        // controls.
        renderedTrack=""; renderedCover=null; tintPlayer(artworkTint); updatePlayer();
    }

    /**
     * Derives playerColors from a cover tint, or the default when cover colours are off. In the
     * full player that palette also replaces colors and tints the ambient background; controls,
     * seek bar, progress line, lyrics and the drawer are then recoloured.
     */
    private void tintPlayer(int tint) {
        artworkTint = tint;
        boolean full = "player".equals(section);
        boolean dynamic = prefs.bool("cover_colors", true);
        playerColors = Ui.coverPalette(full ? Ui.themePalette(prefs, false) : colors, dynamic ? tint : AmbientDrawable.DEFAULT);
        if (full) {
            colors = playerColors;
            if (ambience != null) ambience.setTintColor(dynamic && tint != AmbientDrawable.DEFAULT ? tint : Ui.blend(0xff151412, playerColors.ACCENT, 0.24f));
        }
        if (playButton != null)playButton.setBackground(Ui.circleButton(this,playerColors.ACCENT));
        if (playIcon != null)playIcon.setIcon(playback != null && playback.wantsPlay() ? "pause" : "play",playerColors.ON_ACCENT);
        // Re-tints the standard icon buttons by id; each is a ViewGroup whose first child is the
        // IconView.
        if (playerPane != null)for(int id:new int[]{R.id.player_previous,R.id.player_next,R.id.queue_open,R.id.player_expand}){
            View control=playerPane.findViewById(id); if(control instanceof ViewGroup&&((ViewGroup)control).getChildCount()>0&&((ViewGroup)control).getChildAt(0) instanceof IconView){((IconView)((ViewGroup)control).getChildAt(0)).setIcon(id==R.id.player_previous?"previous":id==R.id.player_next?"next":id==R.id.queue_open?"queue":"expand",playerColors.ACCENT); control.setBackground(Ui.background(this,0,playerColors.SOFT,playerColors));}
        }
        for(IconView icon:new IconView[]{favoriteIcon,modeIcon,downloadIcon})if(icon!=null&&icon.getParent() instanceof View)((View)icon.getParent()).setBackground(Ui.background(this,0,playerColors.SOFT,playerColors));
        if(seek instanceof TimelineSeekBar)((TimelineSeekBar)seek).setPalette(playerColors);
        if (miniProgress != null) {
            LayerDrawable mini=new LayerDrawable(new Drawable[]{Ui.shape(colors.LINE,2,this),new ClipDrawable(Ui.shape(playerColors.ACCENT,2,this),Gravity.LEFT,ClipDrawable.HORIZONTAL)}); mini.setId(0,android.R.id.background); mini.setId(1,android.R.id.progress); miniProgress.setProgressDrawable(mini);
        }
        if (full && nowLyrics != null) nowLyrics.setPalette(playerColors); if (full && nowTimer != null) nowTimer.setTextColor(playerColors.ACCENT);
        if (drawerAdapter != null) drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Mode picker: 0 sequential, 1 list repeat, 2 single repeat, 3 shuffle. Shuffle is toggled to
     * match, then repeat is cycled until it equals the target.
     */
    private void playbackMode() {
        if (playback == null) return;
        String[] labels = {"顺序播放", "列表循环", "单曲循环", "随机播放"};
        int current = playback.shuffle() ? 3 : playback.repeat();
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
            .setTitle("播放模式").setSingleChoiceItems(labels, current, (d, selected) -> {
                if (playback.shuffle() != (selected == 3)) playback.toggleShuffle();
                // Shuffle is stored alongside list repeat.
                int repeat = selected == 3 ? 1 : selected;
                while (playback.repeat() != repeat) playback.cycleRepeat();
                d.dismiss(); updatePlayer();
            }).setNegativeButton("关闭", null));
    }

    /**
     * Download button on the full player: a saved or downloading track opens its menu, otherwise a
     * download starts when online.
     */
    private void currentDownload() {
        MediaItem item = playback == null ? null : playback.current(); if (item == null) return;
        if (audioCache.saved(client,item) || audioCache.progress(client,item) >= 0) trackMenu(item,-1,null);
        else if (!client.authenticated()) toast("联网并登录后可下载歌曲");
        else { audioCache.download(client,item,prefs.bool("original",false),m -> { if(!destroyed)toast(m.isEmpty()?"已保存到离线歌曲":m); }); toast("已加入下载"); updatePlayer(); }
    }
    private View smallControl(IconView icon, String label, View.OnClickListener action){ LinearLayout c=Ui.row(this); c.setGravity(Gravity.CENTER);c.addView(icon,new LinearLayout.LayoutParams(dp(24),dp(24)));c.setBackground(Ui.background(this,0,colors.SOFT));c.setFocusable(true);c.setClickable(true);c.setContentDescription(label);c.setOnClickListener(action);Ui.press(c);return c;}

    /**
     * Redraws the player for the current track. The status text takes the first that applies:
     * error, buffering, offline playback, paused. The full player gets title, lyrics and a status
     * line; the compact bar gets title and cover; both then refresh mode, queue, favourite and
     * download icons, the drawer and the timeline.
     */
    private void updatePlayer() {
        if (!shell || playback == null || playIcon == null) {
            return;
        }
        MediaItem current = playback.current();
        boolean playerVisible = "player".equals(section);
        String track = current == null ? "" : current.id;
        // A new track starts from the default tint until its cover callback reports one.
        if (!track.equals(paletteTrack)) {
            paletteTrack = track;
            tintPlayer(AmbientDrawable.DEFAULT);
        }
        playIcon.setIcon(playback.wantsPlay() ? "pause" : "play", playerColors.ON_ACCENT);
        playButton.setContentDescription(playback.wantsPlay() ? "\u6682\u505c" : "\u64ad\u653e");
        String state = current != null
                ? !playback.error().isEmpty() ? playback.error()
                : playback.isBuffering() ? "正在缓冲…"
                : playback.isOfflinePlayback() ? "正在离线播放"
                : !playback.wantsPlay() ? "已暂停"
                : ""
                : "";
        playerState.setText(state);
        playerState.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
        if (playerVisible) {
            updateNowPlaying(current);
            // Only errors and buffering are shown on the full player.
            boolean liveStatus = !playback.error().isEmpty() || playback.isBuffering();
            nowStatus.setText(state);
            nowStatus.setVisibility(liveStatus ? View.VISIBLE : View.GONE);
        } else {
            playerPane.setVisibility(current != null ? View.VISIBLE : View.GONE);
            playerTitle.setText(current == null ? "好音乐，在路上" : current.name);
            // The cover load starts once per track, and its tint is applied only if the compact
            // bar still shows that track.
            if (current != null && !current.id.equals(renderedTrack)) {
                renderedTrack = current.id;
                renderedCover = null;
                images.load(client, current, cover, (result, tint) -> {
                    if (!destroyed && !"player".equals(section) && current.id.equals(paletteTrack)) {
                        tintPlayer(tint);
                        updatePlayer();
                    }
                });
            }
            // Uses the service's bitmap when it differs from the one already set.
            if (current != null && playback.cover() != null && playback.cover() != renderedCover) {
                renderedCover = playback.cover();
                cover.setImageBitmap(renderedCover);
            }
        }
        // Shuffle outranks library-wide random, which outranks the repeat mode.
        String mode = playback.shuffle() ? "随机播放"
                : playback.allRandom() ? "全库随机"
                : playback.repeat() == 0 ? "顺序播放"
                : playback.repeat() == 1 ? "列表循环"
                : "单曲循环";
        repeatLabel.setText(mode);
        if (modeIcon != null) {
            modeIcon.setIcon(playback.shuffle() || playback.allRandom() ? "shuffle"
                    : playback.repeat() == 2 ? "repeat_one" : "repeat", playerColors.ACCENT);
            ((View) modeIcon.getParent()).setContentDescription("播放模式：" + mode);
        }
        if (queueButton != null) {
            queueButton.setContentDescription("播放队列，" + playback.queueSize() + " 首"
                    + (playback.hasMore() ? "，将继续加载" : ""));
        }
        favoriteIcon.setIcon(current != null && current.favorite ? "heart_filled" : "heart",
                playerColors.ACCENT);
        if (favoriteIcon.getParent() instanceof View) {
            ((View) favoriteIcon.getParent()).setContentDescription(
                    current != null && current.favorite ? "取消收藏当前歌曲" : "收藏当前歌曲");
        }
        if (downloadIcon != null) {
            // A percentage, or negative when the track is not downloading.
            int completed = current == null ? -1 : audioCache.progress(client, current);
            boolean downloaded = current != null && audioCache.saved(client, current);
            downloadIcon.setIcon(downloaded ? "check"
                    : completed >= 0 ? "downloading" : "download", playerColors.ACCENT);
            downloadButton.setContentDescription(downloaded ? "已下载，歌曲操作"
                    : completed >= 0 ? "下载中 " + completed + "%，歌曲操作"
                    : "下载到离线");
        }
        refreshDrawer();
        updateTimeline();
    }

    /**
     * Moves the seek bar, time labels, compact progress, lyrics and sleep-timer label. Progress is
     * per mille of duration with elapsed clamped to duration: 90 s of 180 s gives 500, and a zero
     * duration gives 0.
     */
    private void updateTimeline() {
        if (playback == null || !shell || playerArtist == null) {
            return;
        }
        long duration = playback.duration();
        long elapsed = playback.position();
        int progress = duration > 0 ? (int) (Math.min(duration, elapsed) * 1000 / duration) : 0;
        if (seek != null) {
            if (!dragging) {
                // Setters are skipped when nothing changed, since this runs as often as every 150
                // ms.
                if (seek.getProgress() != progress) {
                    seek.setProgress(progress);
                }
                String current = MediaItem.time(elapsed);
                if (!current.contentEquals(positionText.getText())) {
                    positionText.setText(current);
                }
            }
            durationText.setText(MediaItem.time(duration));
            seek.setEnabled(playback.current() != null && duration > 0);
        }
        if (miniProgress != null) {
            miniProgress.setProgress(progress);
            MediaItem current = playback.current();
            CharSequence state = playerState.getText();
            // Compact subtitle: optional status, artist, then elapsed / total.
            String subtitle = current == null ? "选择歌曲，开始聆听"
                    : (state.length() == 0 ? "" : state + " · ") + current.artist + " · "
                    + MediaItem.time(elapsed) + " / " + MediaItem.time(duration);
            if (!subtitle.contentEquals(playerArtist.getText())) {
                playerArtist.setText(subtitle);
            }
            playerArtist.setContentDescription(subtitle);
        }
        if ("player".equals(section) && nowLyrics != null) {
            // During a drag the lyrics follow the thumb instead of the real position.
            long timelinePosition = dragging && seek != null ? duration * seek.getProgress() / 1000 : elapsed;
            nowLyrics.updatePosition(timelinePosition);
            long sleep = playback.sleepRemaining();
            // Shows the end-of-track mode, the remaining time, or hides the label.
            CharSequence label = playback.sleepAfterTrack() ? "本曲结束" : sleep > 0 ? MediaItem.time(sleep) : "";
            nowTimer.setText(label);
            nowTimer.setVisibility(label.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Toggles the favourite on the server and applies it locally only after success. The playing
     * item can be a different object with the same id, so it is updated as well before the service
     * refreshes its metadata.
     */
    private void favorite(MediaItem item) {
        if (!client.authenticated()) {
            toast("请重新登录 Emby");
            return;
        }
        boolean nextValue = !item.favorite;
        EmbyClient embyClient = client;
        toast(nextValue ? "正在添加收藏…" : "正在取消收藏…");
        async(() -> {
            try {
                embyClient.favorite(item, nextValue);
                onUi(() -> {
                    // Ignore a result that arrives after the session changed.
                    if (!embyClient.currentSession()) {
                        return;
                    }
                    item.favorite = nextValue;
                    if (playback != null) {
                        MediaItem current = playback.current();
                        if (current != null && current.id.equals(item.id)) {
                            current.favorite = nextValue;
                        }
                        playback.refreshMetadata();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    toast(nextValue ? "已添加到我喜欢" : "已取消收藏");
                });
            } catch (Exception error) {
                showError(embyClient, error);
            }
        });
    }

    /**
     * Writes into body, which buildSettings assigns while the settings page is being built.
     */
    private void settingsHeading(String title) {
        Ui.gap(body, 20);
        TextView heading = text(title, 22, colors.TEXT, true);
        Ui.pad(heading, 0, 8, 0, 12);
        body.addView(heading);
    }

    private void settingsAction(String title, View.OnClickListener action) {
        TextView item = button(title, false, action);
        Ui.gap(body, 8);
        body.addView(item, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Builds the settings page into body as one scrolling column; toggle rows write preferences
     * directly, and several entries rebuild the page to refresh their labels.
     */
    private void buildSettings() {
        ScrollView scroll = new ScrollView(this);
        body = Ui.column(this);
        Ui.pad(body, 0, 0, 0, 24);
        scroll.addView(body);
        content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        settingsHeading("播放");
        setting("优先原始音质", "下次播放生效；解码失败时尝试 MP3 转码", "original", false, null);
        settingsAction("定时停止", view -> sleepMenu());
        settingsAction("停止播放", view -> {
            if (playback != null) {
                playback.stopPlayback(false);
            }
        });
        settingsHeading("显示与歌词");
        // After the toggle, onResume reapplies the keep-screen window flag at once.
        setting("屏幕常亮", "播放器在前台时保持屏幕亮起", "keep_screen", true, this::onResume);
        TextView theme = button("外观模式 · " + (prefs.bool("light_theme",false) ? "浅色" : "深色"),
                false, view -> chooseTheme());
        theme.setId(R.id.theme_toggle);
        body.addView(theme);
        Ui.gap(body,8); addThemeColorSetting();
        Ui.gap(body, 8);
        // Recomputes the player palette from the stored tint when the cover-colours toggle
        // changes.
        setting("播放页跟随封面", "随封面调整播放按钮与背景；关闭后使用所选主题色", "cover_colors", true,
                () -> tintPlayer(artworkTint)).setId(R.id.cover_colors);
        setting("界面动画", "轻量过渡与触控反馈；关闭后立即切换，遵循系统动画设置", "ui_motion", true, () -> {
            if (!prefs.bool("ui_motion", true)) {
                motion.finishAll();
            }
        }).setId(R.id.ui_motion);
        settingsAction("歌词字号", view -> lyricFont());
        // Rebuilding the page refreshes the on/off label.
        settingsAction("悬浮歌词 · " + (prefs.bool("floating_lyrics", false) ? "已开启" : "已关闭"), view -> {
            toggleFloatingLyrics();
            navigate("settings");
        });
        settingsAction("翻译服务设置", view -> translationSettings());
        settingsHeading("缓存与下载");
        setting("自动缓存音频", "完整音频保留到本机，达到上限时淘汰最久未使用的缓存", "audio_cache", true, null);
        settingsAction("自动缓存上限 · " + bytes(audioCache.limit(false)), view -> cacheSize(false));
        settingsAction("离线下载上限 · " + bytes(audioCache.limit(true)), view -> cacheSize(true));
        settingsAction("离线歌曲与存储管理", view -> navigate("downloads"));
        settingsAction("缓存与存储管理", view -> downloadMenu());
        settingsHeading("车机与账号");
        setting("开机打开 NoMusic", "收到系统开机广播后显示播放器", "boot", false, null);
        TextView session = text(prefs.username() + "\n" + prefs.server(), 18, colors.MUTED, false);
        session.setLineSpacing(dp(6), 1);
        Ui.pad(session, 0, 8, 0, 16);
        body.addView(session);
        settingsAction("退出当前账号", view -> dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK).setTitle("退出账号")
                .setMessage("退出后停止播放，清除登录和播放队列；手动下载保留在此账号目录中。重新登录同一账号后可以继续使用。")
                .setNegativeButton("取消", null).setPositiveButton("退出", (dialog,which)->logout())));

        settingsHeading("关于与更新");
        body.addView(text("NoMusic 0.4.3", 20, colors.TEXT, true));
        setting("启动时检查更新", "每天最多检查一次，安装由系统确认", "check_updates", true, null);
        settingsAction("检查更新", view -> checkUpdate(true));
        // Labels the build variant by comparing the package name with a fixed value.
        settingsAction("车机适配信息", view -> dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK).setTitle("车机适配")
                .setMessage((getPackageName().equals("com.netease.cloudmusic") ? "CS11 兼容版" : "标准版")
                        + "\nAndroid 4.1+ · 标准媒体按键\n" + getPackageName())
                .setPositiveButton("关闭", null)));
    }

    /**
     * Dark or light mode; a choice is saved and the shell rebuilt.
     */
    private void chooseTheme() {
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK).setTitle("外观模式")
                .setSingleChoiceItems(new String[]{"深色", "浅色"}, prefs.bool("light_theme", false) ? 1 : 0,
                        (dialog, which) -> {
                            dialog.dismiss();
                            prefs.setBool("light_theme", which == 1);
                            refreshAppearance();
                        })
                .setNegativeButton("取消", null));
    }

    /**
     * Applies a theme change by rebuilding the whole shell on the settings page, then restores the
     * settings scroll offset in a post, after the new views have been laid out.
     */
    private void refreshAppearance() {
        int scroll = content.getChildCount() > 0 ? content.getChildAt(0).getScrollY() : 0;
        section = "settings";
        showShell();
        View first = content.getChildAt(0);
        first.post(() -> first.scrollTo(0, scroll));
    }

    /**
     * Row showing the current accent swatch and name; it opens the colour picker.
     */
    private void addThemeColorSetting() {
        LinearLayout row = Ui.row(this);
        Ui.pad(row, 16, 12, 16, 12);
        row.setId(R.id.theme_color);
        row.setBackground(Ui.background(this, colors.SURFACE, colors.SOFT));
        View swatch = new View(this);
        swatch.setBackground(Ui.shape(colors.ACCENT, 20, this));
        row.addView(swatch, new LinearLayout.LayoutParams(dp(28), dp(28)));
        TextView label = text("主题颜色 · " + Ui.themeColor(prefs).label, 20, colors.TEXT, true);
        Ui.pad(label, 12, 0, 8, 0);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(new IconView(this, "forward", colors.MUTED), new LinearLayout.LayoutParams(dp(20), dp(20)));
        row.setMinimumHeight(dp(64));
        row.setContentDescription("主题颜色，" + Ui.themeColor(prefs).label);
        row.setFocusable(true);
        row.setClickable(true);
        row.setOnClickListener(view -> chooseThemeColor());
        body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        Ui.press(row);
    }

    /**
     * Grid of theme colours, two per row, each previewed in the day or night shade matching the
     * current mode; a tap saves the id and rebuilds the shell.
     */
    private void chooseThemeColor() {
        ScrollView scroll = new ScrollView(this); LinearLayout box = Ui.column(this); Ui.pad(box,20,8,20,8); box.setId(R.id.theme_color_picker); scroll.setFillViewport(true); scroll.addView(box);
        TextView hint = text("为首页、按钮和选中状态换一种颜色", 14, colors.MUTED, false);
        hint.setLineSpacing(dp(3), 1); box.addView(hint); Ui.gap(box, 16);
        Ui.ThemeColor current = Ui.themeColor(prefs);
        for (int offset = 0; offset < Ui.THEME_COLORS.length; offset += 2) {
            LinearLayout row = Ui.row(this);
            for (int index = offset; index < offset + 2 && index < Ui.THEME_COLORS.length; index++) {
                Ui.ThemeColor value = Ui.THEME_COLORS[index]; boolean selected = value == current;
                int preview = colors.light ? value.day : value.night;
                LinearLayout option = Ui.row(this); Ui.pad(option, 12, 12, 8, 12);
                option.setTag("theme_choice_" + value.id); option.setBackground(Ui.background(this, selected ? colors.SOFT : colors.PANEL, colors.SOFT));
                IconView mark = new IconView(this, "check", selected ? colors.ON_ACCENT : 0);
                mark.setBackground(Ui.shape(preview, 20, this)); Ui.pad(mark, 6, 6, 6, 6);
                option.addView(mark, new LinearLayout.LayoutParams(dp(32), dp(32)));
                TextView name = text(value.label, 18, colors.TEXT, selected); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); Ui.pad(name,10,0,0,0);
                option.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                option.setSelected(selected); option.setContentDescription(value.label + (selected ? "，已选择" : ""));
                option.setFocusable(true); option.setClickable(true);
                option.setOnClickListener(view -> { activeDialog.dismiss(); prefs.setThemeColor(value.id); refreshAppearance(); });
                Ui.press(option);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(64), 1);
                // Left cells, at even indices, get the gap to their right neighbour.
                if ((index % 2) == 0) params.rightMargin = dp(10);
                row.addView(option, params);
            }
            box.addView(row, new LinearLayout.LayoutParams(-1, -2)); Ui.gap(box, 10);
        }
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("主题颜色").setView(scroll).setNegativeButton("取消", null));
    }

    /**
     * Cache-limit picker. Presets run from 256 MiB to 20 GiB (<< 20 multiplies by 1,048,576, so
     * 5120 << 20 is 5,368,709,120 bytes), and none is checked when the current limit is custom.
     * The last entry opens a field for 256–20480 MB.
     */
    private void cacheSize(boolean offline) {
        final long[] values = {256L << 20, 512L << 20, 1024L << 20, 2048L << 20, 5120L << 20, 10240L << 20, 20480L << 20};
        String[] labels = new String[values.length + 1];
        int checked = -1;
        for (int index=0; index < values.length; index++) {
            labels[index] = bytes(values[index]);
            if (audioCache.limit(offline) == values[index]) checked = index;
        }
        labels[values.length] = "自定义（256–20480 MB）";
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle(offline ? "离线下载上限" : "自动缓存上限")
                .setSingleChoiceItems(labels, checked, (picker,which) -> {
                    picker.dismiss(); if (which < values.length) { saveCacheSize(offline, values[which]); return; }
                    EditText input = field("256–20480 MB", InputType.TYPE_CLASS_NUMBER, -1); input.setText(String.valueOf(audioCache.limit(offline) / AppPrefs.MIB));
                    dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK).setTitle("自定义上限（MB）").setView(input).setNegativeButton("取消", null).setPositiveButton("保存", null));
                    // Replacing the positive button's listener after show keeps the dialog open on
                    // invalid input, where the field shows an error; valid input dismisses it
                    // explicitly.
                    activeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                        try { long mb = Long.parseLong(input.getText().toString().trim()); if (mb < 256 || mb > 20480) throw new NumberFormatException(); activeDialog.dismiss(); saveCacheSize(offline, mb * AppPrefs.MIB); }
                        catch (NumberFormatException error) { input.setError("请输入 256–20480 MB"); }
                    }); })
                .setNegativeButton("取消", null));
    }
    /**
     * Saves the limit and refreshes whichever page shows it.
     */
    private void saveCacheSize(boolean offline, long bytes) {
        audioCache.setLimit(offline, bytes); toast(offline ? "已保存上限，已有下载会保留" : "已保存上限，超额缓存将在后台清理"); if ("settings".equals(section)) navigate("settings"); else if ("downloads".equals(section)) showDownloads();
    }
    /**
     * Toggle row bound to a boolean preference: each tap flips and stores the value, updates the
     * icon and description, then runs after if given.
     */
    private View setting(String title, String subtitle, String key, boolean defaultValue, Runnable after) {
        LinearLayout row = Ui.row(this); Ui.pad(row,8,12,8,12); row.setBackground(Ui.background(this,0,colors.SOFT));
        LinearLayout text = Ui.column(this); text.addView(text(title,20,colors.TEXT,true)); Ui.gap(text,6); TextView detail=text(subtitle,16,colors.MUTED,false); detail.setLineSpacing(dp(3),1); text.addView(detail); row.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        IconView toggle = new IconView(this, prefs.bool(key,defaultValue)?"toggle_on":"toggle_off", prefs.bool(key,defaultValue)?colors.ACCENT:colors.MUTED); Ui.pad(toggle,12,12,12,12); row.addView(toggle,new LinearLayout.LayoutParams(dp(64),dp(56)));
        row.setContentDescription(title + "，" + (prefs.bool(key,defaultValue)?"已开启":"已关闭")); row.setFocusable(true); row.setClickable(true);
        row.setOnClickListener(view -> { boolean next=!prefs.bool(key,defaultValue); prefs.setBool(key,next); toggle.setIcon(next?"toggle_on":"toggle_off",next?colors.ACCENT:colors.MUTED); row.setContentDescription(title+"，"+(next?"已开启":"已关闭")); if (after != null) after.run(); }); Ui.press(row); body.addView(row); return row;
    }

    /**
     * Stops playback and clears the queue, forgets the session, calls cancelStale on the audio
     * cache, stops floating lyrics and replaces the image loader before returning to the login
     * form; the requestId bump discards any reply still in flight.
     */
    private void logout() {
        requestId++; if (playback != null) playback.stopPlayback(true);
        prefs.logout(); audioCache.cancelStale(); stopService(new Intent(this, FloatingLyricsService.class)); expiredMessage = "";
        client = new EmbyClient(prefs); items.clear(); images.close(); images = new ImageLoader(); showLogin();
    }

    /**
     * Opens the full player over the shell. Unless it is returning from a linked page, it
     * remembers the current page, plus a snapshot of its list when one is loaded, for back
     * navigation. The shell underneath is hidden, not destroyed.
     */
    private void showLyrics() {
        if (!shell || "player".equals(section)) return;
        closeDrawer(); motion.finishTree(content); hideKeyboard(); if (!returningToPlayer) {
            playerBack=pageState();
            playerBackList = adapter != null && !loading && loaded > 0 && list != null
                    ? new BrowserSnapshot(items, loaded, total, list.getFirstVisiblePosition(), list.getChildAt(0) == null ? 0 : list.getChildAt(0).getTop())
                    : null;
        } returningToPlayer = false; section = "player"; adapter = null; dragging=false; loading=false; requestId++;
        shellRoot.setVisibility(View.GONE); setFullscreen(true); buildNowPlaying();
    }

    /**
     * Builds the full-screen player layer: top bar, cover panel, lyrics and controls combined in a
     * PlayerStage on shellFrame. nowTrack is cleared so the final updatePlayer loads the cover and
     * lyrics for the current track.
     */
    private void buildNowPlaying() {
        colors = Ui.themePalette(prefs, false); cancelLyrics(); nowTrack=""; baseLyrics=null; lyricEdits=LyricsEdits.EMPTY; restoreLyricBookmark=true;
        FrameLayout screen = new FrameLayout(this); nowRoot=screen; ambience = new AmbientDrawable(); screen.setBackground(ambience); screen.setFocusableInTouchMode(true);
        LinearLayout top=Ui.row(this); top.addView(iconButton("down","退出全屏播放",view->onBackPressed()),new LinearLayout.LayoutParams(dp(56),dp(56)));
        // The source label names the page the player was opened from, a section name, or the
        // queue.
        String source = playerBack == null ? "播放队列" : playerBack.name != null ? playerBack.name : "songs".equals(playerBack.section) ? "全部歌曲" : "playlists".equals(playerBack.section) ? "歌单" : "downloads".equals(playerBack.section) ? "离线歌曲" : "播放队列";
        TextView from=text("来自 · "+source,20,colors.MUTED,false); from.setSingleLine(true); from.setEllipsize(TextUtils.TruncateAt.END); Ui.pad(from,24,0,8,0);
        top.addView(from,new LinearLayout.LayoutParams(0,-1,1));
        View lyricsButton=iconButton("lyrics","显示封面",view->{ if(playerStage!=null)playerStage.toggleView(); });
        top.addView(lyricsButton,new LinearLayout.LayoutParams(dp(56),dp(56))); nowTimer=text("",18,colors.ACCENT,false); nowTimer.setSingleLine(true); top.addView(nowTimer); top.addView(iconButton("recent","定时停止",view->sleepMenu()),new LinearLayout.LayoutParams(dp(56),dp(56)));
        top.addView(iconButton("more","当前歌曲操作",view->{ if(playback!=null&&playback.current()!=null)trackMenu(playback.current(),-1,null); }),new LinearLayout.LayoutParams(dp(56),dp(56)));
        nowCover=new ArtView(this,16); nowCover.setContentDescription("当前歌曲封面"); nowTitle=text("好音乐，在路上",28,colors.TEXT,true); nowTitle.setMaxLines(2); nowTitle.setMinHeight(dp(40)); nowTitle.setGravity(Gravity.CENTER); nowTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout credits=Ui.row(this); nowArtist=text("选择歌曲",18,colors.MUTED,false); nowArtist.setGravity(Gravity.CENTER); nowArtist.setSingleLine(true); nowArtist.setEllipsize(TextUtils.TruncateAt.END); nowArtist.setMinHeight(dp(56)); nowArtist.setFocusable(true); nowArtist.setBackground(Ui.background(this,0,colors.SOFT)); nowArtist.setOnClickListener(view->openCurrentArtist()); nowAlbum=text("",18,colors.MUTED,false); nowAlbum.setGravity(Gravity.CENTER); nowAlbum.setSingleLine(true); nowAlbum.setEllipsize(TextUtils.TruncateAt.END); nowAlbum.setMinHeight(dp(56)); nowAlbum.setFocusable(true); nowAlbum.setBackground(Ui.background(this,0,colors.SOFT)); nowAlbum.setOnClickListener(view->{
            MediaItem track=playback==null?null:playback.current(); if(track==null)return;
            if(!client.authenticated())toast("联网后查看专辑"); else if(track.albumId.isEmpty())songInfo(track); else openLinked("albums",track.albumId,"MusicAlbum",track.album);
        });
        credits.addView(nowArtist,new LinearLayout.LayoutParams(0,-2,1)); credits.addView(nowAlbum,new LinearLayout.LayoutParams(0,-2,1));
        nowStatus=text("",16,colors.MUTED,false); nowStatus.setGravity(Gravity.CENTER); nowStatus.setMaxLines(2); nowStatus.setEllipsize(TextUtils.TruncateAt.END); nowStatus.setVisibility(View.GONE);
        // Tapping a lyric line seeks playback to that line's time; the handler reports false when
        // the line has no time or the service is gone.
        CoverPanel cover=new CoverPanel(this,nowCover,nowTitle,credits,nowStatus); nowLyrics=new LyricsView(this,prefs,SystemClock::elapsedRealtime,null); nowLyrics.setMoreListener(view->playerMenu()); nowLyrics.setSeekListener((trigger,positionMs,index,offsetMs)->{long target=nowLyrics.seekPosition(index);if(target>=0&&playback!=null){playback.seek(target);return true;}return false;}); playerPane=Ui.column(this); buildPlayer();
        screen.addView(playerStage=new PlayerStage(this,top,cover,nowLyrics,playerPane,lyricsButton),new FrameLayout.LayoutParams(-1,-1)); shellFrame.addView(screen,new FrameLayout.LayoutParams(-1,-1)); motion.player(screen); playButton.requestFocus(); updatePlayer();
    }

    /**
     * One linked artist opens directly, several give a choice, and none falls back to song info.
     */
    private void openCurrentArtist() {
        MediaItem track=playback==null?null:playback.current(); if(track==null)return;
        if(!client.authenticated()){toast("联网后查看歌手");return;}
        LinkedHashMap<String,Runnable> artists=new LinkedHashMap<>();
        for(int index=0;index<track.artistItems.length();index++){
            JSONObject artist=track.artistItems.optJSONObject(index); if(artist==null)continue;
            String id=artist.optString("Id"), name=artist.optString("Name");
            if(!id.isEmpty())artists.put(name,()->openLinked("artists",id,"MusicArtist",name));
        }
        if(artists.size()==1)artists.values().iterator().next().run();
        else if(artists.isEmpty())songInfo(track); else actions("选择歌手",artists);
    }

    /**
     * Fills the full player's labels on every update; cover, tint and lyrics reload only when the
     * track id changes.
     */
    private void updateNowPlaying(MediaItem track) {
        if(nowTitle==null)return;
        if(track==null){cancelLyrics();nowTitle.setText("好音乐，在路上");nowArtist.setText("选择歌曲，开始聆听");nowAlbum.setVisibility(View.GONE);nowStatus.setText("");nowLyrics.setMessage("选择歌曲后显示歌词");nowCover.setTag(null);nowCover.setImageResource(R.drawable.cover_placeholder);nowTrack="";baseLyrics=null;return;}
        nowTitle.setText(track.name); nowArtist.setText(track.artist+" ›"); nowAlbum.setText(track.album+" ›"); nowArtist.setContentDescription("查看歌手 "+track.artist); nowAlbum.setContentDescription("查看专辑 "+track.album); nowAlbum.setVisibility(track.album.isEmpty()?View.GONE:View.VISIBLE); nowStatus.setText(playerState.getText());
        if(!track.id.equals(nowTrack)){
            nowTrack=track.id; baseLyrics=null; lyricEdits=LyricsEdits.EMPTY;
            // The callback applies only while the player is still open on that track; the cover
            // then fades in over 200 ms.
            images.load(client,track,nowCover,(bitmap,color)->{if(destroyed||nowRoot==null||!track.id.equals(nowTrack))return;tintPlayer(color);updatePlayer();nowCover.setAlpha(0f);nowCover.animate().alpha(1f).setDuration(200L).start();});
            nowLyrics.setOffset(0); loadLyrics(track,false);
        }
    }

    /**
     * Shows cached lyrics at once when available, otherwise a loading message unless lyrics
     * already show, then requests fresh ones. A normal load also reads local edits from storage; a
     * forced refresh keeps the current edits.
     */
    private void loadLyrics(MediaItem track, boolean force) {
        cancelLyrics();
        LyricsView view = nowLyrics;
        EmbyClient client = this.client;
        LyricsRepository.Result cached = lyrics.peek(client, track);
        if (cached != null) {
            baseLyrics = cached;
            applyLyrics();
        } else if (baseLyrics == null) {
            view.setMessage(force ? "正在刷新歌词…" : "正在加载歌词…");
        }
        if (force) toast("正在刷新歌词…");
        lyricRequest = lyrics.load(client, track, force, result -> {
            if (!sameLyrics(view, track, client)) return;
            baseLyrics = result;
            applyLyrics();
            // A forced refresh reports one of four outcomes: failed with or without cached lyrics
            // left, no lyrics on the server, or refreshed.
            if (force) toast(!result.error.isEmpty()
                    ? (result.text.isEmpty() ? "刷新失败，请检查网络后重试" : "刷新失败，已保留缓存歌词")
                    : (result.text.isEmpty() ? "服务器暂无可用歌词" : "歌词已刷新"));
        });
        if (!force) async(() -> {
            LyricsEdits edits = LyricsEdits.read(this, client, track);
            onUi(() -> {
                if (sameLyrics(view, track, client)) { lyricEdits = edits; applyLyrics(); }
            });
        });
    }

    /**
     * True only while the player still shows the same lyrics view for the same track in the same
     * session, so late replies are discarded.
     */
    private boolean sameLyrics(LyricsView view, MediaItem track, EmbyClient client) {
        return !destroyed && shell && "player".equals(section) && view == nowLyrics
                && track.id.equals(nowTrack) && client.currentSession();
    }

    /**
     * Combines baseLyrics with lyricEdits and pushes the result to the view. A user-supplied
     * original shows even without server lyrics by applying it to an empty result. The saved
     * bookmark is restored once, after server lyrics exist for the matching track.
     */
    private void applyLyrics() {
        if (nowLyrics == null) return;
        nowLyrics.setOffset(lyricEdits.offset);
        if (baseLyrics != null || !lyricEdits.original.isEmpty()) {
            nowLyrics.setResult(lyricEdits.apply(baseLyrics == null
                    ? new LyricsRepository.Result("", "") : baseLyrics));
        }
        if (playback != null) nowLyrics.updatePosition(playback.position());
        if (restoreLyricBookmark && lyricBookmark != null
                && nowTrack.equals(lyricBookmarkTrack) && baseLyrics != null) {
            restoreLyricBookmark = false;
            nowLyrics.restore(lyricBookmark);
        }
    }

    /**
     * Lyrics menu; track entries appear only with a current track, and a server refresh only when
     * online.
     */
    private void playerMenu() {
        MediaItem track = playback == null ? null : playback.current();
        LinkedHashMap<String, Runnable> items = new LinkedHashMap<>();
        if (track != null) {
            items.put("歌词时间偏移", () -> lyricOffset(track));
            items.put("编辑歌词与独立译文", () -> editLyrics(track));
            items.put("翻译这首歌", () -> translate(track));
            if (client.authenticated()) items.put("从 Emby 刷新歌词", () -> loadLyrics(track, true));
        }
        items.put("歌词字号", this::lyricFont);
        items.put(prefs.bool("floating_lyrics", false) ? "关闭悬浮歌词" : "开启悬浮歌词",
                this::toggleFloatingLyrics);
        actions("歌词设置", items);
    }

    /**
     * Offset slider in 100 ms steps: progress 0–200 maps to −10,000…+10,000 ms, so progress 103
     * means +300 ms. Saving or resetting keeps the text edits and changes only the offset.
     */
    private void lyricOffset(MediaItem track) {
        LinearLayout box = Ui.column(this);
        Ui.pad(box, 20, 12, 20, 16);
        box.addView(text("正数让歌词提前，负数让歌词延后。", 15, colors.MUTED, false));
        int initial = lyricEdits.offset;
        TextView value = text("", 22, colors.TEXT, true);
        value.setGravity(Gravity.CENTER);
        box.addView(value, new LinearLayout.LayoutParams(-1, dp(48)));
        SeekBar bar = new SeekBar(this);
        bar.setMax(200);
        bar.setProgress((initial + 10000) / 100);
        box.addView(bar);
        value.setText((initial > 0 ? "+" : "") + initial + " ms");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                int current = progress * 100 - 10000;
                value.setText((current > 0 ? "+" : "") + current + " ms");
            }
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT
                        : AlertDialog.THEME_HOLO_DARK)
                .setTitle("歌词时间偏移").setView(box)
                .setNegativeButton("取消", null)
                .setNeutralButton("重置", (d, w) -> saveEdits(track, new LyricsEdits(
                        lyricEdits.original, lyricEdits.translation, 0)))
                .setPositiveButton("保存", (d, w) -> saveEdits(track, new LyricsEdits(
                        lyricEdits.original, lyricEdits.translation,
                        bar.getProgress() * 100 - 10000))));
    }

    /**
     * Three lyric sizes; the stored value defaults to 30, and none is checked when it matches no
     * option. A choice is stored and applied to an open lyrics view.
     */
    private void lyricFont() {
        int[] sizes = { 26, 30, 34 };
        String[] labels = { "标准 · 26", "舒适 · 30", "大字 · 34" };
        int saved = prefs.store.getInt("lyrics_font", 30);
        int selected = -1;
        for (int i = 0; i < sizes.length; i++) if (sizes[i] == saved) selected = i;
        dialog(new AlertDialog.Builder(this, !colors.light ? AlertDialog.THEME_HOLO_DARK
                        : AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("歌词字号")
                .setSingleChoiceItems(labels, selected, (dialog, i) -> {
                    prefs.store.edit().putInt("lyrics_font", sizes[i]).apply();
                    if (nowLyrics != null) nowLyrics.setFont(sizes[i]);
                    dialog.dismiss();
                })
                .setNegativeButton("关闭", null));
    }

    /**
     * Editor for the local original and translation. The original field starts from the saved
     * edit, or from server lyrics when no edit exists; the neutral button drops both texts but
     * keeps the offset.
     */
    private void editLyrics(MediaItem track) {
        ScrollView scroll = new ScrollView(this);
        LinearLayout box = Ui.column(this);
        Ui.pad(box, 20, 8, 20, 12);
        scroll.addView(box);
        TextView tip = text("支持 LRC 或纯文本。译文可使用自己的时间轴，纯文本译文需与原文行数相同。", 14, colors.MUTED, false);
        tip.setLineSpacing(dp(4), 1.0f);
        box.addView(tip);
        Ui.gap(box, 12);
        box.addView(text("原文", 16, colors.TEXT, true));
        String original = lyricEdits.original.isEmpty() && baseLyrics != null
                ? baseLyrics.text : lyricEdits.original;
        EditText originalEdit = lyricInput(original);
        box.addView(originalEdit, new LinearLayout.LayoutParams(-1, dp(136)));
        Ui.gap(box, 12);
        box.addView(text("独立译文（可选）", 16, colors.TEXT, true));
        EditText translationEdit = lyricInput(lyricEdits.translation);
        box.addView(translationEdit, new LinearLayout.LayoutParams(-1, dp(100)));
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("编辑本地歌词").setView(scroll)
                .setNegativeButton("取消", null)
                .setNeutralButton("恢复服务器歌词", (d, w) -> saveEdits(track,
                        new LyricsEdits("", "", lyricEdits.offset)))
                .setPositiveButton("保存", (d, w) -> {
                    String savedOriginal = originalEdit.getText().toString().trim();
                    String savedTranslation = translationEdit.getText().toString().trim();
                    // A translation must align with the original: if merging it leaves the
                    // original unchanged, lines or timestamps did not match and nothing is saved.
                    if (!savedTranslation.isEmpty()) {
                        String base = savedOriginal.isEmpty() && baseLyrics != null
                                ? baseLyrics.text : savedOriginal;
                        if (LyricsDocument.merge(base, savedTranslation).equals(base)) {
                            toast("译文与原文时间轴或行数不匹配");
                            return;
                        }
                    }
                    saveEdits(track, new LyricsEdits(savedOriginal, savedTranslation,
                            lyricEdits.offset));
                }));
    }

    private EditText lyricInput(String textValue) {
        EditText input = new EditText(this);
        input.setTextSize(15);
        input.setTextColor(colors.TEXT);
        input.setGravity(Gravity.TOP);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setBackground(Ui.shape(colors.SURFACE, 10, this));
        Ui.pad(input, 12, 8, 12, 8);
        input.setText(textValue);
        return input;
    }

    /**
     * Writes the edits on a worker, then applies them only while the player shows the same track;
     * failures are reported only within the same session.
     */
    private void saveEdits(MediaItem track, LyricsEdits edits) {
        EmbyClient client = this.client;
        LyricsView view = this.nowLyrics;
        async(() -> {
            try {
                edits.write(this, client, track);
                onUi(() -> {
                    if (!sameLyrics(view, track, client)) return;
                    lyricEdits = edits;
                    applyLyrics();
                    toast("歌词设置已保存");
                });
            } catch (Exception ignored) {
                onUi(() -> {
                    if (client.currentSession()) toast("保存歌词失败，请检查存储空间");
                });
            }
        });
    }

    private void translationSettings() {
        LinearLayout box = Ui.column(this);
        Ui.pad(box, 20, 10, 20, 14);
        TextView tip = text("填写 LibreTranslate 的 HTTPS /translate 地址。点「翻译这首歌」时才会向该服务发送歌词。", 14, colors.MUTED, false);
        tip.setLineSpacing(dp(4), 1.0f);
        box.addView(tip);
        Ui.gap(box, 12);
        EditText url = field("https://…/translate", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI, -1);
        EditText key = field("API 密钥（可选）", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, -1);
        url.setText(prefs.store.getString("translate_url", ""));
        key.setText(prefs.store.getString("translate_key", ""));
        box.addView(url); Ui.gap(box, 8); box.addView(key);
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT
                        : AlertDialog.THEME_HOLO_DARK)
                .setTitle("翻译服务设置").setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    String address = url.getText().toString().trim();
                    if (!address.isEmpty() && !address.startsWith("https://")) {
                        toast("请输入 HTTPS 翻译接口地址");
                        return;
                    }
                    prefs.store.edit()
                            .putString("translate_url", address)
                            .putString("translate_key", key.getText().toString().trim())
                            .apply();
                }));
    }

    /**
     * Translates the current lyrics through the configured endpoint; with none set, the settings
     * dialog opens instead. The source is the edited original when present, otherwise the server
     * document, and it must contain cues.
     */
    private void translate(MediaItem track) {
        String endpoint = prefs.store.getString("translate_url", "");
        String apiKey = prefs.store.getString("translate_key", "");
        if (endpoint.isEmpty()) {
            translationSettings();
            return;
        }
        LyricsEdits before = lyricEdits;
        LyricsView view = nowLyrics;
        EmbyClient client = this.client;
        LyricsDocument document = before.original.isEmpty()
                ? baseLyrics == null ? LyricsDocument.EMPTY : baseLyrics.document
                : LyricsDocument.parse(before.original);
        if (document.cues.isEmpty()) {
            toast("还没有可翻译的歌词");
            return;
        }
        toast("正在翻译歌词…");
        async(() -> {
            try {
                String translated = LyricTranslation.run(endpoint, apiKey, document);
                onUi(() -> {
                    // The result is saved only if the same track shows and the edits object is
                    // still the captured one, so edits made meanwhile are not overwritten.
                    if (sameLyrics(view, track, client) && before == lyricEdits) {
                        saveEdits(track, new LyricsEdits(before.original, translated,
                                before.offset));
                    }
                });
            } catch (Exception error) {
                onUi(() -> {
                    if (sameLyrics(view, track, client)) {
                        // Messages beginning with a fixed prefix are shown as they are; anything
                        // else, including a null message, gets a generic hint.
                        toast(error.getMessage() != null
                                && error.getMessage().startsWith("翻译")
                                ? error.getMessage() : "翻译失败，请检查服务地址和密钥");
                    }
                });
            }
        });
    }

    /**
     * Turning off stops the service. Turning on from API 23 without overlay permission opens the
     * permission screen and leaves the setting off; below API 23 it goes ahead.
     */
    private void toggleFloatingLyrics() {
        if (prefs.bool("floating_lyrics", false)) {
            prefs.setBool("floating_lyrics", false);
            stopService(new Intent(this, FloatingLyricsService.class));
            toast("悬浮歌词已关闭");
            return;
        }
        if (!FloatingLyricsService.allowed(this) && Build.VERSION.SDK_INT >= 23) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException ignored) {
                toast("设备没有悬浮窗权限设置");
            }
            toast("允许悬浮窗后，再开启悬浮歌词");
            return;
        }
        prefs.setBool("floating_lyrics", true);
        startService(new Intent(this, FloatingLyricsService.class));
        toast("离开应用后显示悬浮歌词");
    }

    /**
     * Checks for a release. A manual check with an installer already downloaded goes straight to
     * install. Otherwise a found release opens a dialog when manual, or is remembered and
     * announced by toast when automatic.
     */
    private void checkUpdate(boolean manual) {
        if (updateBusy) {
            if (manual) toast("正在处理更新，请稍候");
            return;
        }
        if (manual && pendingRelease != null && pendingApk != null && pendingApk.isFile()) {
            promptInstall(pendingApk);
            return;
        }
        updateBusy = true;
        if (manual) toast("正在检查更新…");
        UpdateManager.check(this, (release, error) -> {
            if (destroyed) return;
            updateBusy = false;
            if (!error.isEmpty()) {
                if (manual) toast(error);
                return;
            }
            // The check time is recorded only after a successful check, so a failed one is retried
            // at the next launch.
            prefs.store.edit().putLong("update_checked", System.currentTimeMillis()).apply();
            if (release == null) {
                if (manual) toast("已是最新版本：0.4.3");
                return;
            }
            if (manual) showUpdate(release);
            else {
                pendingRelease = release;
                toast("发现新版本 " + release.name + "，可在设置中更新");
            }
        });
    }

    private void showUpdate(UpdateManager.Release release) {
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT
                : AlertDialog.THEME_HOLO_DARK)
                .setTitle("NoMusic " + release.name + " 可更新")
                .setMessage(bytes(release.size) + "\n\n"
                        + (release.notes.isEmpty() ? "下载后可通过系统安装器更新。" : release.notes))
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载更新", (dialog, which) -> downloadUpdate(release)));
    }

    /**
     * Downloads the release behind a non-cancelable progress dialog. A negative percentage marks
     * the verification phase and makes the dialog indeterminate; a finished download offers
     * installation, and an error offers a retry.
     */
    private void downloadUpdate(UpdateManager.Release release) {
        if (updateBusy) return;
        updateBusy = true;
        ProgressDialog progress = new ProgressDialog(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT
                : AlertDialog.THEME_HOLO_DARK);
        progress.setTitle("正在下载更新");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        activeDialog = progress;
        progress.show();
        UpdateManager.download(this, release, percent -> {
            if (destroyed || !progress.isShowing()) return;
            if (percent < 0) {
                progress.setTitle("正在校验安装包");
                progress.setIndeterminate(true);
                progress.setMessage("请稍候，校验完成后可以安装");
            } else {
                progress.setProgress(percent);
                // Bytes shown are estimated from the percentage: 40% of 20,000,000 gives
                // 8,000,000.
                progress.setMessage(bytes(release.size * percent / 100) + " / " + bytes(release.size));
            }
        }, (file, error) -> {
            if (destroyed) return;
            updateBusy = false;
            progress.dismiss();
            if (!error.isEmpty()) {
                dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT
                        : AlertDialog.THEME_HOLO_DARK)
                        .setTitle("更新未完成").setMessage(error)
                        .setNegativeButton("关闭", null)
                        .setPositiveButton("重试", (d, w) -> downloadUpdate(release)));
                return;
            }
            pendingRelease = release;
            pendingApk = file;
            promptInstall(file);
        });
    }    private static final int UPDATE_WRITE_PERMISSION_REQUEST = 81;

    private void promptInstall(final File apk) {
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("安装包已验证")
                .setMessage("打开系统安装器更新 NoMusic。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("安装", (dialog, which) -> installUpdate(apk)));
    }

    /**
     * Three stages: from API 26, the unknown-sources permission screen when needed (onResume
     * continues); below API 24 with mounted external storage, the storage permission
     * (onRequestPermissionsResult continues); then the installer intent is built on a worker and
     * started.
     */
    @SuppressLint("NewApi")
    private void installUpdate(File apk) {
        if (UpdateManager.needsInstallerPermission(this) && Build.VERSION.SDK_INT >= 26) {
            try {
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

        if (Build.VERSION.SDK_INT < 24
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        UPDATE_WRITE_PERMISSION_REQUEST);
            } else {
                toast("系统需要允许 NoMusic 访问存储来安装更新");
            }
            // Kept so the permission callback can continue with the same file.
            pendingApk = apk;
            return;
        }

        updateBusy = true;
        async(() -> {
            try {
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

    /**
     * Continues the install only for this request code and only while a file is waiting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] granted) {
        super.onRequestPermissionsResult(requestCode, permissions, granted);
        if (requestCode != UPDATE_WRITE_PERMISSION_REQUEST || pendingApk == null) return;

        if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
            installUpdate(pendingApk);
        } else {
            toast("需要存储权限来打开旧版安装器");
        }
    }

    /**
     * Cancels and forgets the pending lyrics request; does nothing when none is pending.
     */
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

    /**
     * Hardware media keys become service commands. Only the first key-down is sent; key-ups and
     * auto-repeats are consumed so nothing else reacts to them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String command = MediaButtonReceiver.commandForKey(event.getKeyCode());
        if (command != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                startService(new Intent(this, PlaybackService.class).setAction(command));
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back priority: drawer, full player, return to the player, browse trail, folder trail, opened
     * parent, search, offline login, home, and finally sending the task to the background instead
     * of finishing.
     */
    @Override
    public void onBackPressed() {
        if (queueOverlay != null) {
            if (drawerClosing) closeDrawer();
            else dismissDrawer();
        } else if (shell && "player".equals(section)) {
            if (playerBack == null) navigate("home");
            else showPage(playerBack, BrowseCache.get(this).revision(client) == browserEpoch ? playerBackList : null);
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
            moveTaskToBack(true);
        }
    }

    /**
     * Tears down in order: overlays and lyrics first, then destroyed is set so queued tasks become
     * no-ops, pending callbacks are removed, workers interrupted, receivers unregistered and the
     * service unbound.
     */
    @Override
    public void onDestroy() {
        closeDrawer();
        cancelLyrics();
        if (motion != null) motion.finishAll();
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        io.shutdownNow();
        images.close();
        unregisterReceiver(changes);
        unregisterReceiver(appChanges);
        if (activeDialog != null) activeDialog.dismiss();
        if (bound) unbindService(connection);
        super.onDestroy();
    }

    /**
     * Drag handle on the queue page. Down records the row and queue revision and stops the list
     * intercepting; move auto-scrolls near the edges and highlights the row under the finger; up
     * moves the entry if it landed elsewhere, and otherwise showQueue picks up changes that the
     * drag held back.
     */
    private boolean dragQueue(int index, MotionEvent event) {
        if (playback == null || list == null) return false;

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            queueDrag = queueDrop = index;
            dragRevision = playback.queueRevision();
            list.requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE && queueDrag >= 0) {
            int[] screen = new int[2];
            list.getLocationOnScreen(screen);
            int y = (int) event.getRawY() - screen[1];
            int x = (int) event.getRawX() - screen[0];
            if (y < dp(24)) list.smoothScrollBy(-dp(54), 110);
            else if (y > list.getHeight() - dp(24)) list.smoothScrollBy(dp(54), 110);

            // Coordinates are clamped inside the list so a finger beyond its edge still maps to
            // the edge row.
            int position = list.pointToPosition(
                    Math.max(1, Math.min(list.getWidth() - 1, x)),
                    Math.max(1, Math.min(list.getHeight() - 1, y)));
            if (position >= 0 && position < items.size()) {
                queueDrop = position;
                if (dragIndicator != null) dragIndicator.setSelected(false);
                // getChildAt takes an index among visible children, hence the offset by the first
                // visible position.
                dragIndicator = list.getChildAt(position - list.getFirstVisiblePosition());
                if (dragIndicator != null) dragIndicator.setSelected(true);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragIndicator != null) dragIndicator.setSelected(false);
            dragIndicator = null;
            int from = queueDrag;
            int to = queueDrop;
            // Cleared before showQueue runs, since showQueue returns early while a drag is
            // recorded.
            queueDrag = queueDrop = -1;
            list.requestDisallowInterceptTouchEvent(false);
            if (action == MotionEvent.ACTION_UP && from >= 0 && to >= 0 && from != to) {
                moveQueue(from, to, dragRevision);
            } else {
                showQueue();
            }
        }
        return true;
    }

    /**
     * One grid row of up to gridColumns cards. Card width in dp is the screen minus the rail and
     * 48 dp of content padding, split across columns with 16 dp gaps, at least 80: a 1000 dp
     * screen with a 160 dp rail and 3 columns gives (792 − 32) / 3 = 253 dp square art. Missing
     * cells become blank spacers.
     */
    private View gridRow(int row) {
        LinearLayout line = Ui.row(this);
        line.setGravity(Gravity.TOP);
        Ui.pad(line, 0, 0, 0, 24);

        int rail = screenWidth < 900 ? 80 : (wide ? 192 : 160);
        int contentWidth = screenWidth - rail - 48;
        int width = Math.max(80, (contentWidth - (gridColumns - 1) * 16) / gridColumns);
        for (int column = 0; column < gridColumns; column++) {
            int index = row * gridColumns + column;
            if (index >= items.size()) {
                line.addView(new View(this), new LinearLayout.LayoutParams(
                        0, 1, 1));
                continue;
            }

            MediaItem item = items.get(index);
            LinearLayout card = Ui.column(this);
            card.setBackground(Ui.background(this, colors.BG, colors.SOFT));
            // Artist art uses a large radius so it looks round; other art uses 12.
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

    /**
     * Opens the queue drawer or, when one is already open, dismisses it; a drawer still animating
     * closed is reopened instead. The overlay sits below the 88 dp toolbar and above the player,
     * dims the screen and closes on a tap outside the panel.
     */
    private void openDrawer() {
        if (queueOverlay != null) {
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
            if (!drawerClosing && index < drawerItems.size()) playback.select(index);
        });
        drawerList.setOnItemLongClickListener((parent, view, index, id) -> {
            drawerTrackMenu(index, null);
            return true;
        });

        // Panel width is 520 dp or the screen minus 48 dp, whichever is smaller, aligned right.
        FrameLayout.LayoutParams overlay = new FrameLayout.LayoutParams(
                dp(Math.min(520, screenWidth - 48)), -1, Gravity.RIGHT);
        overlay.rightMargin = dp(24);
        queueOverlay.addView(panel, overlay);
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(-1, -1);
        placement.topMargin = dp(88);
        // The bottom margin leaves the player visible: 152 dp on the full player, 136 dp when the
        // compact bar shows, 24 dp otherwise.
        placement.bottomMargin = dp("player".equals(section) ? 152
                : (compactPane.getVisibility() == View.VISIBLE ? 136 : 24));
        shellFrame.addView(queueOverlay, placement);
        collectDrawerFocus(shellFrame);
        refreshDrawer();
        drawerList.requestFocus();
        motion.drawerOpen(queueOverlay, panel);
    }

    // Takes focus away from views behind the drawer so key navigation stays inside it.
    private void collectDrawerFocus(View view) {
        // The drawer itself and the player controls stay focusable, so playback can still be
        // controlled by keys.
        if (view == queueOverlay) return;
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

    /**
     * Removes the drawer at once, resets its state and restores focusability, then gives focus
     * back to the queue button; returns immediately when no drawer exists.
     */
    private void closeDrawer() {
        if (queueOverlay == null) return;

        motion.finishTree(queueOverlay);
        shellFrame.removeView(queueOverlay);
        queueOverlay = null;
        drawerPanel = null;
        drawerClosing = false;
        drawerList = null;
        drawerAdapter = null;
        drawerDrag = -1;
        for (View view : drawerFocus) view.setFocusable(true);
        drawerFocus.clear();
        if (queueButton != null) queueButton.requestFocus();
    }

    /**
     * Animated close, or an immediate one when motion is off. The end callback closes only if the
     * same overlay is still up and still closing, since openDrawer may have reversed or replaced
     * it.
     */
    private void dismissDrawer() {
        if (queueOverlay == null || drawerClosing) return;
        if (!motion.enabled()) {
            closeDrawer();
            return;
        }

        drawerClosing = true;
        drawerDrag = -1;
        drawerList.setEnabled(false);
        FrameLayout overlay = queueOverlay;
        motion.drawerClose(overlay, drawerPanel, () -> {
            if (queueOverlay == overlay && drawerClosing) closeDrawer();
        });
    }

    /**
     * Reloads drawer rows only when the queue revision or the current index changed, and not
     * during a drag.
     */
    private void refreshDrawer() {
        if (queueOverlay == null || playback == null || drawerDrag >= 0) return;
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
                    refreshDrawer();
                })));
        actions("队列管理", actions);
    }

    /**
     * Per-row drawer menu. Moves and removal capture the queue revision, so a menu opened before a
     * queue change cannot edit the new queue.
     */
    private void drawerTrackMenu(int index, View anchor) {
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
            if (validQueue(queueRevision)) playback.remove(index);
        });
        choices.put("歌曲操作", () -> trackMenu(item, -1, null));
        choices.put("歌曲信息", () -> { closeDrawer(); songInfo(item); });
        actions(item.name, choices);
    }

    /**
     * Drag handle in the drawer, following the same pattern as dragQueue but probing at a fixed x
     * of 60 dp since only the vertical position matters. Touches during the close animation are
     * swallowed.
     */
    private boolean dragDrawer(int position, MotionEvent event) {
        if (drawerClosing) return true;
        if (playback == null || drawerList == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            drawerDrag = drawerDrop = position;
            drawerDragRevision = playback.queueRevision();
            drawerList.requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE && drawerDrag >= 0) {
            int[] screen = new int[2];
            drawerList.getLocationOnScreen(screen);
            int y = (int) event.getRawY() - screen[1];
            // Auto-scroll the list while dragging near its top or bottom edge.
            int edge = dp(24);
            if (y < edge) drawerList.smoothScrollBy(-dp(54), 110);
            else if (y > drawerList.getHeight() - edge) drawerList.smoothScrollBy(dp(54), 110);
            y = Math.max(1, Math.min(drawerList.getHeight() - 1, y));
            int target = drawerList.pointToPosition(dp(60), y);
            if (target >= 0 && target < drawerItems.size()) drawerDrop = target;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int from = drawerDrag, to = drawerDrop;
            // Cleared before refreshDrawer, which skips while a drag is recorded.
            drawerDrag = -1;
            drawerList.requestDisallowInterceptTouchEvent(false);
            if (action == MotionEvent.ACTION_UP && from >= 0 && to >= 0 && from != to) {
                moveQueue(from, to, drawerDragRevision);
            }
            refreshDrawer();
        }
        return true;
    }

    /**
     * Adapter for the browser list. In grid mode each adapter row holds gridColumns items: 7 items
     * in 3 columns give (7 + 2) / 3 = 3 rows.
     */
    private final class LibraryAdapter extends BaseAdapter {
        @Override public int getCount() {
            return gridColumns > 0
                    ? (items.size() + gridColumns - 1) / gridColumns
                    : items.size();
        }
        /**
         * Used only in list mode, where positions map one to one onto items.
         */
        @Override public MediaItem getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Grid rows are built fresh on every call, without recycling.
            if (gridColumns > 0) return gridRow(position);
            Holder holder;
            View view;
            if (convertView == null) {
                LinearLayout row = Ui.row(MainActivity.this);
                view = row;
                Ui.pad(row, 0, 8, 0, 8);
                row.setBackground(Ui.background(MainActivity.this, colors.BG, colors.SOFT));
                // Descendants cannot take focus, so key navigation selects whole rows.
                row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                holder = new Holder();
                holder.number = text("", 16, colors.FAINT, false);
holder.number.setGravity(Gravity.CENTER);
                // The number column width follows the section when the row is created; every page
                // builds a new list, so recycled rows never cross sections.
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
                // The album column exists only on wide screens; on narrow ones the album joins the
                // detail line instead.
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
            boolean queueRow = "queue".equals(section);
            // On the queue page the current row is matched by position, so duplicates of the
            // playing track are not all highlighted; elsewhere by item id.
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
            // The drag listener is attached only on the queue page and cleared otherwise, so a
            // recycled row does not keep it.
            holder.number.setOnTouchListener(queueRow
                    ? (touching, event) -> dragQueue(position, event) : null);
            int progress = item.isAudio() ? audioCache.progress(client, item) : -1;
            boolean downloaded = "downloads".equals(section) && audioCache.saved(client, item);
            // Track detail shows, in order: a download failure, download progress (a bare ellipsis
            // at 0%), or the artist with the album on narrow screens and a saved marker on the
            // downloads page. Other types get a fixed label.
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
            holder.options.setOnClickListener(anchor -> {
                if (item.isAudio()) trackMenu(item, position, anchor);
                else playlistMenu(item.id, item.name);
            });
            images.load(client, item, holder.image);
            return view;
        }
    }

    /**
     * Drawer adapter over drawerItems; every call builds a new row, and the current row is matched
     * by queue position.
     */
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

    /**
     * Views of one list row, stored in the row's tag for reuse.
     */
    private static final class Holder {
        TextView number;
        ImageView image;
        TextView title;
        TextView detail;
        TextView album;
        TextView time;
        IconView options;
    }
}
