package com.dradalia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashMap;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private EmbyClient client;
    private PlaybackService playback;
    private AppPrefs prefs;

    private View shellRoot, toolbarBack, toolbarFilter, toolbarSort;
    private View nowRoot;
    private FrameLayout shellFrame;
    private EditText searchInput;
    private LinearLayout searchBox;
    private boolean searchExpanded;
    private int screenWidth;
    private boolean wide;
    private LinearLayout nav, content, compactPane, playerPane;
    private View settingsEntry;
    private TextView toolbarTitle, toolbarMeta;
    private boolean shell, loading;
    private Ui.Palette colors = Ui.NIGHT;
    private UiMotion motion;
    private String section = "home", parentId = null, parentName = null, query = "", genre = "", genreName = "", expiredMessage = "";
    private LibraryAdapter adapter;
    private int requestId;
    private boolean returningToPlayer;
    // Access-ordered, so the most recently viewed pages come last.
    private final LinkedHashMap<String, BrowserSnapshot> browserPages = new LinkedHashMap<>(16, 0.75f, true);
    private BrowserSnapshot playerBackList;

    private void showLogin() {
        motion.finishAll();
        closeDrawer();
        colors = Ui.libraryPalette(prefs);
        cancelLyrics();
        shell = false;
        section = "home";
        returningToPlayer = false;
        adapter = null;
        // Advances requestId when the shell is left, so work tagged with the earlier value no
        // longer matches the current one.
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
        View.OnClickListener submit = view -> {
            String address;
            try {
                // normalizeServer throws on an address it rejects, and its message is shown as the
                // status text.
                address = EmbyClient.normalizeServer(server.getText().toString());
            } catch (Exception e) {
                status.setText(e.getMessage());
                return;
            }
            // The username is trimmed but the password is not, so spaces inside a password are
            // kept. An empty password is accepted; only the username is required.
            String user = username.getText().toString().trim();
            String secret = password.getText().toString();
            if (user.isEmpty()) {
                status.setText("\u8bf7\u8f93\u5165\u7528\u6237\u540d");
                return;
            }
            // The button is disabled while a sign-in is in flight. The IME Done handler below
            // checks isEnabled, so neither path can start a second request.
            signIn.setEnabled(false);
            signIn.setAlpha(0.6f);
            signIn.setText("\u6b63\u5728\u8fde\u63a5\u2026");
            status.setText("\u6b63\u5728\u9a8c\u8bc1\u8d26\u53f7\uff0c\u8bf7\u7a0d\u5019");
            hideKeyboard();
            async(() -> {
                try {
                    JSONObject session = EmbyClient.authenticate(address, user, secret, prefs.deviceId());
                    // getJSONObject throws if "User" is absent. That lands in the catch below and
                    // is shown as a failure, not a partial sign-in.
                    JSONObject account = session.getJSONObject("User");
                    onUi(() -> {
                        // The server saved is the "_Server" value from the session, not the raw
                        // text typed. The display name falls back to the typed username when
                        // "Name" is missing.
                        prefs.saveSession(session.optString("_Server"), account.optString("Id"),
                                account.optString("Name", user), session.optString("AccessToken"));
                        password.setText("");
                        expiredMessage = "";
                        // Built after saveSession so the client reads the new session from prefs.
                        client = new EmbyClient(prefs);
                        section = "home";
                        parentId = null;
                        query = "";
                        showShell();
                        // The floating lyrics service only starts when the preference is on and
                        // FloatingLyricsService.allowed passes.
                        if (prefs.bool("floating_lyrics", false) && FloatingLyricsService.allowed(this)) {
                            startService(new Intent(this, FloatingLyricsService.class));
                        }
                    });
                } catch (Exception e) {
                    onUi(() -> {
                        // The password field is cleared on failure as well as on success. The
                        // button is restored so the user can retry.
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
            // Done only submits while the button is enabled. This keeps the keyboard from
            // bypassing the in-flight guard.
            if (action == EditorInfo.IME_ACTION_DONE && signIn.isEnabled()) {
                submit.onClick(signIn);
                return true;
            }
            return false;
        });
        form.addView(signIn, new LinearLayout.LayoutParams(-1, dp(56)));
        // The offline entry only appears when an account is stored. It opens the shell on
        // "downloads" without signing in again.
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
        // Screen width in dp, the unit the form width is chosen in.
        int width = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        // Half the screen width, clamped to 320–440 dp. For example, 1280 dp gives 440 and 560 dp
        // gives 320.
        root.addView(scroll, new LinearLayout.LayoutParams(dp(Math.min(440, Math.max(320, width / 2))), -1));
        setContentView(root);
    }

    /**
     * The 56 dp minimum keeps a touch target larger than the 24 dp icon.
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

    private void showShell() {
        closeDrawer();
        motion.finishAll();
        shell = true;
        client = new EmbyClient(prefs);
        colors = Ui.libraryPalette(prefs);
        // Layout breakpoints are in dp. At 1100 dp or more the layout is wide. Below 900 dp the
        // navigation becomes a narrow rail (see buildRail).
        screenWidth = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
        wide = screenWidth >= 1100;
        shellFrame = new FrameLayout(this);
        nowRoot = null;
        LinearLayout root = Ui.row(this);
        shellRoot = root;
        root.setBackgroundColor(colors.BG);
        // Lets the root take focus in touch mode, so the requestFocus below lands on it rather
        // than on a text field.
        root.setFocusableInTouchMode(true);
        buildRail(root);
        LinearLayout main = Ui.column(this);
        root.addView(main, new LinearLayout.LayoutParams(0, -1, 1));
        buildToolbar(main);
        content = Ui.column(this);
        Ui.pad(content, 24, 8, 24, 0);
        main.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        playerPane = Ui.column(this);
        // compactPane and playerPane refer to the same view.
        compactPane = playerPane;
        LinearLayout.LayoutParams player = new LinearLayout.LayoutParams(-1, dp(96));
        player.setMargins(dp(24), dp(16), dp(24), dp(24));
        main.addView(playerPane, player);
        shellFrame.addView(root, new FrameLayout.LayoutParams(-1, -1));
        buildPlayer();
        setContentView(shellFrame);
        root.requestFocus();
        // Reopens whatever section was set before the shell was built, e.g. "downloads" from the
        // offline button on the login screen.
        navigate(section);
    }

    private LinearLayout navigationItem(String icon, String label, String key, boolean rail) {
        LinearLayout item = rail ? Ui.column(this) : Ui.row(this);
        item.setGravity(rail ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        Ui.pad(item, rail ? 0 : 16, 0, 8, 0);
        // updateNavigationItem reads the section key from this tag and the icon name from the
        // glyph's tag. It also expects the icon at child 0 and the label at child 1.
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

    private void buildRail(LinearLayout root) {
        // The panel is 80 dp as a rail, 192 dp when wide and 160 dp otherwise. A 1000 dp screen
        // therefore gets the 160 dp labelled list.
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
        // Each row is icon name, label, section key.
        for (String[] item : new String[][]{{"home", "\u9996\u9875", "home"}, {"music", "\u66f2\u5e93", "songs"},
                {"heart", "\u6211\u559c\u6b22", "favorites"}, {"queue", "\u6b4c\u5355", "playlists"},
                {"download", "\u79bb\u7ebf", "downloads"}}) {
            LinearLayout link = navigationItem(item[0], item[1], item[2], rail);
            LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(-1, dp(rail ? 72 : 56));
            position.bottomMargin = dp(8);
            nav.addView(link, position);
        }
        scroll.addView(nav);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        View divider = new View(this);
        divider.setBackgroundColor(colors.LINE);
        panel.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        Ui.gap(panel, 16);
        settingsEntry = navigationItem("settings", "\u8bbe\u7f6e", "settings", rail);
        panel.addView(settingsEntry, new LinearLayout.LayoutParams(-1, dp(rail ? 72 : 56)));
        root.addView(panel, new LinearLayout.LayoutParams(dp(rail ? 80 : wide ? 192 : 160), -1));
    }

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
        // On narrow screens the field starts hidden. The first tap on the search icon expands the
        // box to 200 dp, and a later tap runs the search.
        searchInput.setVisibility(wide || searchExpanded ? View.VISIBLE : View.GONE);
        searchBox.addView(searchInput, new LinearLayout.LayoutParams(0, dp(56), 1));
        searchBox.addView(iconButton("search", "搜索歌曲、专辑、歌手", view -> {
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
        searchInput.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            searchMusic();
            return true;
        });
        // The box is 288 dp when wide, 200 dp once expanded, and otherwise just the 56 dp icon.
        toolbar.addView(searchBox, new LinearLayout.LayoutParams(dp(wide ? 288 : searchExpanded ? 200 : 56), dp(56)));
        toolbarFilter = iconButton("filter", "筛选曲库", view -> filterMenu(view));
        toolbar.addView(toolbarFilter, new LinearLayout.LayoutParams(dp(56), dp(56)));
        toolbarSort = iconButton("sort", "排序方式", view -> sortMenu());
        toolbar.addView(toolbarSort, new LinearLayout.LayoutParams(dp(56), dp(56)));
        toolbar.addView(iconButton("more", "\u9875\u9762\u64cd\u4f5c", view -> pageMenu()), new LinearLayout.LayoutParams(dp(56), dp(56)));
        root.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(88)));
    }

    /**
     * These sections count as the library for highlighting and are grouped under the songs entry.
     */
    private boolean librarySection() {
        return "songs".equals(section) || "albums".equals(section) || "artists".equals(section)
                || "genres".equals(section) || "folders".equals(section) || "search".equals(section);
    }

    private void pageMenu() {
        if ("queue".equals(section)) {
            queueMenu();
        } else if ("downloads".equals(section)) {
            downloadMenu();
        } else if ("playlists".equals(section)) {
            // At the playlist list (no parentId) the menu calls playlistName with nulls. Inside a
            // playlist it opens that playlist's own menu.
            if (parentId == null) {
                playlistName(null, null, null);
            } else {
                playlistMenu(parentId, parentName);
            }
        } else {
            LinkedHashMap<String, Runnable> items = new LinkedHashMap<>();
            items.put("刷新当前页面", this::refreshPage);
            if (!genre.isEmpty()) items.put("清除筛选", () -> {
                genre = "";
                genreName = "";
                loading = false;
                load(false);
            });
            // The queue entry is offered only while something is current in playback.
            if (playback != null && playback.current() != null) items.put("\u64ad\u653e\u961f\u5217", this::openDrawer);
            actions("页面操作", items);
        }
    }

    private void searchMusic() {
        String value = searchInput.getText().toString().trim();
        // A blank search is rejected with a toast, and the keyboard stays open.
        if (value.isEmpty()) {
            toast("请输入搜索内容");
            return;
        }
        hideKeyboard();
        navigate("search", value);
    }

    /**
     * A refresh drops the client's browse cache, every stored browser page and the player back
     * list before reloading.
     */
    private void refreshPage() {
        client.invalidateBrowse();
        browserPages.clear();
        playerBackList = null;
        if ("player".equals(section)) {
            // In the player only the lyrics of the current item are reloaded, with the second
            // argument set to true.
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

    private void updateNavigation() {
        for (int index = 0; index < nav.getChildCount(); index++) updateNavigationItem((LinearLayout) nav.getChildAt(index));
        updateNavigationItem((LinearLayout) settingsEntry);
        toolbarTitle.setText("home".equals(section) ? "首页" : "settings".equals(section) ? "设置" : sectionName());
        toolbarMeta.setText(genreName.isEmpty() ? "" : "筛选 · " + genreName);
        toolbarMeta.setVisibility(toolbarMeta.getText().length() == 0 ? View.GONE : View.VISIBLE);
        // Back is shown only when inside a parent, showing a query, or returning to the player.
        toolbarBack.setVisibility(parentId == null && query.isEmpty() && !returningToPlayer ? View.GONE : View.VISIBLE);
        // Filter is shown for every section except home, settings, queue and downloads. Sort is
        // additionally hidden for genres.
        boolean library = !"home".equals(section) && !"settings".equals(section)
                && !"queue".equals(section) && !"downloads".equals(section);
        toolbarFilter.setVisibility(library ? View.VISIBLE : View.GONE);
        toolbarSort.setVisibility(library && !"genres".equals(section) ? View.VISIBLE : View.GONE);
    }

    private void updateNavigationItem(LinearLayout item) {
        String key = (String) item.getTag();
        // The songs entry stays highlighted for any library section, so albums, artists, genres,
        // folders and search all mark it.
        boolean selected = key.equals(section) || ("songs".equals(key) && librarySection());
        item.setSelected(selected);
        IconView icon = (IconView) item.getChildAt(0);
        icon.setIcon((String) icon.getTag(), selected ? colors.ACCENT : colors.MUTED);
        ((TextView) item.getChildAt(1)).setTextColor(selected ? colors.ACCENT : colors.MUTED);
    }

    private void navigate(String key) {
        // Navigates with an empty query.
        navigate(key, "");
    }

}
