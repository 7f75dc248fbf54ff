package com.dradalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {

    private static final class BrowserSnapshot {
        final List<MediaItem> items;
        final int loaded;
        final int total;
        final int first;
        final int top;

        BrowserSnapshot(List<MediaItem> list, int loaded, int total, int first, int top) {
            // Copies the list so that later changes to the live items list do not alter a saved
            // snapshot.
            items = new ArrayList<>(list);
            this.loaded = loaded;
            this.total = total;
            this.first = first;
            this.top = top;
        }
    }

    /**
     * Immutable description of one browse location, kept in the folder and browse trails and as
     * the page to return to from the player.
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
     * Pairs a location with its list snapshot so that going back can restore both together.
     */
    private static final class BrowseReturn {
        final PageState state;
        final BrowserSnapshot snapshot;

        BrowseReturn(PageState state, BrowserSnapshot snapshot) {
            this.state = state;
            this.snapshot = snapshot;
        }
    }

    private final Handler handler = new Handler();
    /**
     * Two worker threads, so background tasks may run at the same time and finish in any order.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final List<MediaItem> items = new ArrayList<>();
    private EmbyClient client;
    private AppPrefs prefs;
    private ImageLoader images;
    private LyricsRepository lyrics;
    private AudioCache audioCache;
    private UiMotion motion;
    private LyricsView.Bookmark lyricBookmark;
    private String lyricBookmarkTrack = "";
    private boolean restoreLyricBookmark;
    private LyricsRepository.Request lyricRequest;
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
    private boolean shell;
    private boolean bound;
    private boolean wide;
    private int screenWidth;
    private boolean loading;
    private int loaded;
    private int total;
    private String section = "home";
    private String parentId = null;
    private String parentType = null;
    private String parentName = null;
    private String query = "";
    private String sort = "";
    private boolean descending;
    private String genre = "";
    private String genreName = "";
    private String expiredMessage = "";
    private int gridColumns;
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
    private TextView playList;
    private PlaybackService playback;
    private ProgressBar miniProgress;
    private View playButton;
    private View downloadButton;
    private IconView downloadIcon;
    private IconView favoriteIcon;
    private IconView repeatIcon;
    private TextView repeatLabel;
    private IconView shuffleIcon;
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
    private LinearLayout compactPane;
    private Bitmap renderedCover;
    private String renderedTrack = "";
    private LyricsEdits lyricEdits = LyricsEdits.EMPTY;
    private String nowTrack = "";
    private Ui.Palette colors = Ui.NIGHT;
    private Ui.Palette playerColors = Ui.NIGHT;
    private int artworkTint = 0xFF433321;
    private String paletteTrack = "";
    private int requestId;
    private boolean restoreAtStartup = true;
    private boolean returningToPlayer;
    private PageState playerBack;
    private BrowserSnapshot playerBackList;
    /**
     * Access-ordered map: a get() moves the entry to the end, so iteration starts at the least
     * recently used page. Evicting from the front therefore drops the stalest snapshot.
     */
    private final LinkedHashMap<String, BrowserSnapshot> browserPages = new LinkedHashMap<>(16, 0.75F, true);
    private int browserEpoch = -1;
    private final List<PageState> folderTrail = new ArrayList<>();
    private final List<BrowseReturn> browseTrail = new ArrayList<>();
    private String downloadTab = "saved";
    private AlertDialog activeDialog;
    private boolean destroyed;
    private boolean downloadsLoading;
    private boolean updateBusy;
    private boolean playlistBusy;
    private boolean awaitingInstallPermission;
    private File pendingApk;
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
    private int dragRevision;
    private boolean dragging;
    private int shownQueueRevision = -1;
    private int queueDrag = -1;
    private int queueDrop = -1;
    private QueueAdapter drawerAdapter;
    private boolean drawerClosing;
    private int drawerDragRevision;
    private ListView drawerList;
    private View drawerPanel;
    private TextView drawerSummary;
    private int drawerRevision = -1;
    private int drawerIndex = -2;
    private int drawerDrag = -1;
    private int drawerDrop = -1;
    private final List<MediaItem> drawerItems = new ArrayList<>();
    private final List<View> drawerFocus = new ArrayList<>();

    Ui.Palette uiColors() {
        return colors;
    }
    UiMotion uiMotion() {
        return motion;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = new AppPrefs(this);
        client = new EmbyClient(prefs);
        images = new ImageLoader();
        lyrics = LyricsRepository.get(this);
        audioCache = AudioCache.get(this);
        motion = new UiMotion(prefs);
        // An account is stored but not logged in, so the login screen will carry this notice.
        if (prefs.hasAccount() && !prefs.loggedIn())
            expiredMessage = "请重新登录 Emby，或播放已下载的歌曲。";
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        registerReceiver(changes, new IntentFilter("com.dradalia.app.PLAYBACK_CHANGED"));
        IntentFilter session=new IntentFilter("com.dradalia.app.SESSION_CHANGED");
        session.addAction("com.dradalia.app.DOWNLOADS_CHANGED");
        registerReceiver(appChanges,session);
        // Starting the service as well as binding keeps it running after this activity unbinds.
        startService(new Intent(this, PlaybackService.class));
        bound = bindService(new Intent(this, PlaybackService.class), connection, BIND_AUTO_CREATE);
        if (prefs.loggedIn()) showShell(); else showLogin();
        if (prefs.bool("floating_lyrics", false) && FloatingLyricsService.allowed(this) && prefs.hasAccount())
            startService(new Intent(this, FloatingLyricsService.class));
        // 86_400_000 ms is 24 hours. The check starts 1.6 s after creation and only when the last
        // stored check is older than that.
        if (prefs.bool("check_updates", true) && System.currentTimeMillis() - prefs.store.getLong("update_checked", 0) > 86_400_000L)
            handler.postDelayed(() -> checkUpdate(false), 1600);
        handler.post(tick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (motion != null) motion.foreground(true);
        FloatingLyricsService.insideApp = true;
        if (prefs != null && prefs.bool("keep_screen", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Fullscreen applies only to the player page inside the shell. Every other screen clears
        // it.
        setFullscreen(shell && "player".equals(section));
        // The flag is cleared before trying, so each trip to settings gets one install attempt.
        // That attempt needs the permission now granted and the APK still on disk.
        if (awaitingInstallPermission) {
            awaitingInstallPermission = false;
            if (!UpdateManager.needsInstallerPermission(this) && pendingApk != null && pendingApk.isFile()) promptInstall(pendingApk);
        }
    }

    @Override
    protected void onPause() {
        // A drawer caught mid-close is closed at once, so it is not left half closed while paused.
        if (drawerClosing) closeDrawer();
        if (motion != null) motion.foreground(false);
        FloatingLyricsService.insideApp = false;
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Reapplies fullscreen on regaining focus, because a dialog or system panel can bring the
        // bars back while the player is shown.
        if (focus) setFullscreen(shell && "player".equals(section));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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
     * Tasks submitted after destruction are dropped rather than queued.
     */
    private void async(Runnable task) {
        if (!destroyed) io.execute(task);
    }

    private void onUi(Runnable task) {
        // The destroyed check runs when the task executes, not when it is posted. A task queued
        // just before destruction is still skipped.
        handler.post(() -> {
            if (!destroyed) task.run();
        });
    }

    /** Shows the dialog and restyles the platform alert parts to the current palette. */
    private void dialog(AlertDialog.Builder builder) {
        if (destroyed || isFinishing()) return;
        // activeDialog must be assigned before any dialogPart lookup, because dialogPart searches
        // inside it.
        Window window = (activeDialog = builder.show()).getWindow();
        if (window != null) {
            // Turns off the platform window animation so that motion.dialog alone animates the
            // decor view.
            window.setWindowAnimations(0);
            window.setBackgroundDrawable(Ui.shape(colors.SURFACE, 20, this));
            window.getDecorView().setPadding(0, 0, 0, 0);
            motion.dialog(window.getDecorView());
        }
        for (String part : new String[] {"parentPanel", "topPanel", "contentPanel", "customPanel", "buttonPanel"}) {
            View view = dialogPart(part);
            // Colour 0 is fully transparent, so the rounded SURFACE window background shows
            // through the stock panels.
            if (view != null) view.setBackgroundColor(0);
        }
        View title = dialogPart("alertTitle");
        if (title instanceof TextView) ((TextView) title).setTextColor(colors.TEXT);
        for (String part : new String[] {"titleDivider", "titleDividerTop", "titleDividerNoCustom"}) {
            View divider = dialogPart(part);
            if (divider != null) divider.setVisibility(View.GONE);
        }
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

    private View dialogPart(String name) {
        // getIdentifier returns 0 when the platform has no view with this id. The set of alert
        // parts differs across Android versions, so every lookup may yield null.
        int id = getResources().getIdentifier(name, "id", "android");
        if (id == 0) return null;
        return activeDialog.findViewById(id);
    }

    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // IMMERSIVE_STICKY only exists from KitKat, so older releases fall back to low profile.
        // Passing 0 clears every flag when leaving fullscreen.
        getWindow().getDecorView().setSystemUiVisibility(!fullscreen ? 0
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        : View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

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

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playback = ((PlaybackService.LocalBinder) binder).service();
            updatePlayer();
            if ("queue".equals(section) && shell) showQueue();
            // Cleared on the first connection, so a reconnect never reopens the lyrics page. The
            // page opens only inside the shell and only when a track is current.
            if (restoreAtStartup) {
                restoreAtStartup = false;
                if (shell && playback.current()!=null) showLyrics();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) { playback = null; }
    };

    private final BroadcastReceiver changes = new BroadcastReceiver() {
        // The queue page is rebuilt in full on a playback change. Other pages only redraw their
        // rows, and the drawer is always refreshed.
        @Override public void onReceive(Context context, Intent intent) {
            updatePlayer();
            if ("queue".equals(section) && shell) showQueue();
            else if (adapter != null) adapter.notifyDataSetChanged();
            refreshDrawer();
        }
    };
    private final BroadcastReceiver appChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if("com.dradalia.app.DOWNLOADS_CHANGED".equals(action)) {
                updatePlayer();
                // A downloads change returns early and never touches the session handling below.
                if (shell && "downloads".equals(section)) showDownloads(); else if (adapter != null) adapter.notifyDataSetChanged(); return;
            }
            // Nothing is rebuilt while the client still reports the current session. Otherwise the
            // client is recreated from prefs. The login screen appears only when authentication
            // went from true to false and an account is still stored.
            if (client.currentSession()) return;
            boolean wasAuthenticated=client.authenticated();
            client=new EmbyClient(prefs);
            if (wasAuthenticated && !client.authenticated() && prefs.hasAccount()) {
                if (activeDialog!=null) activeDialog.dismiss();
                expiredMessage="Emby 登录已失效，请重新登录。已下载的歌曲仍可离线播放。";
                showLogin();
            }
        }
    };

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (shell) updateTimeline();
            // Reposts itself forever on the main handler: every 150 ms on the player page, every
            // 500 ms elsewhere. The timeline is updated only while the shell is shown.
            handler.postDelayed(this, shell && "player".equals(section) ? 150 : 500);
        }
    };

}
