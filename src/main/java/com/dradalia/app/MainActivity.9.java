package com.dradalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;

public final class MainActivity extends Activity {
    private AppPrefs prefs;

    private EmbyClient client;

    private LyricsRepository lyrics;

    private PlaybackService playback;

    private String section = "home";

    private boolean shell;

    private LyricsView nowLyrics;

    private LyricsRepository.Result baseLyrics;

    private LyricsEdits lyricEdits = LyricsEdits.EMPTY;

    private String nowTrack = "";

    private Ui.Palette colors = Ui.NIGHT;

    private LyricsRepository.Request lyricRequest;

    private LyricsView.Bookmark lyricBookmark;

    private String lyricBookmarkTrack = "";

    private boolean restoreLyricBookmark;

    private boolean destroyed;

    private boolean updateBusy;

    private AlertDialog activeDialog;

    private File pendingApk;

    private UpdateManager.Release pendingRelease;

    private void loadLyrics(MediaItem track, boolean force) {
        cancelLyrics();
        // View and client are captured now so each callback can be compared with whatever is
        // current when it runs.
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
            if (force) toast(!result.error.isEmpty()
                    ? (result.text.isEmpty() ? "刷新失败，请检查网络后重试" : "刷新失败，已保留缓存歌词")
                    : (result.text.isEmpty() ? "服务器暂无可用歌词" : "歌词已刷新"));
        });
        // A forced refresh keeps the local edits already in memory and reloads only the server
        // lyrics.
        if (!force) async(() -> {
            LyricsEdits edits = LyricsEdits.read(this, client, track);
            onUi(() -> {
                if (sameLyrics(view, track, client)) { lyricEdits = edits; applyLyrics(); }
            });
        });
    }

    /**
     * Async lyric callbacks must pass this check before touching UI state. It drops results once
     * the activity is destroyed, the player page has been left or rebuilt with another LyricsView,
     * the track has changed, or the client session is no longer current.
     */
    private boolean sameLyrics(LyricsView view, MediaItem track, EmbyClient client) {
        return !destroyed && shell && "player".equals(section) && view == nowLyrics
                && track.id.equals(nowTrack) && client.currentSession();
    }

    private void applyLyrics() {
        if (nowLyrics == null) return;
        nowLyrics.setOffset(lyricEdits.offset);
        // Local edits can be shown even before server lyrics arrive, by applying them to an empty
        // result.
        if (baseLyrics != null || !lyricEdits.original.isEmpty()) {
            nowLyrics.setResult(lyricEdits.apply(baseLyrics == null
                    ? new LyricsRepository.Result("", "") : baseLyrics));
        }
        if (playback != null) nowLyrics.updatePosition(playback.position());
        // The bookmark is restored only once, and only after server lyrics for the bookmarked
        // track have arrived. Before that there are no real line positions to scroll to.
        if (restoreLyricBookmark && lyricBookmark != null
                && nowTrack.equals(lyricBookmarkTrack) && baseLyrics != null) {
            restoreLyricBookmark = false;
            nowLyrics.restore(lyricBookmark);
        }
    }

    private void playerMenu() {
        MediaItem track = playback == null ? null : playback.current();
        LinkedHashMap<String, Runnable> items = new LinkedHashMap<>();
        if (track != null) {
            items.put("歌词时间偏移", () -> lyricOffset(track));
            items.put("编辑歌词与独立译文", () -> editLyrics(track));
            items.put("翻译这首歌", () -> translate(track));
            // Refreshing from the server is offered only while the client is authenticated.
            if (client.authenticated()) items.put("从 Emby 刷新歌词", () -> loadLyrics(track, true));
        }
        items.put("歌词字号", this::lyricFont);
        items.put(prefs.bool("floating_lyrics", false) ? "关闭悬浮歌词" : "开启悬浮歌词",
                this::toggleFloatingLyrics);
        actions("歌词设置", items);
    }

    private void lyricOffset(MediaItem track) {
        LinearLayout box = Ui.column(this);
        Ui.pad(box, 20, 12, 20, 16);
        box.addView(text("正数让歌词提前，负数让歌词延后。", 15, colors.MUTED, false));
        int initial = lyricEdits.offset;
        TextView value = text("", 22, colors.TEXT, true);
        value.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-1, dp(48));
        box.addView(value, valueParams);
        SeekBar bar = new SeekBar(this);
        bar.setMax(200);
        // The bar maps progress 0..200 to -10000..+10000 ms in 100 ms steps. For example, an
        // offset of 1500 ms gives progress (1500 + 10000) / 100 = 115, and saving turns 115 back
        // into 1500.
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

    private void lyricFont() {
        int[] sizes = { 26, 30, 34 };
        String[] labels = { "标准 · 26", "舒适 · 30", "大字 · 34" };
        int saved = prefs.store.getInt("lyrics_font", 30);
        // If the saved size is not one of the offered sizes, this stays -1 and no item is checked.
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
        // The editor is prefilled with server lyrics when there is no local original.
        String original = lyricEdits.original.isEmpty() && baseLyrics != null
                ? baseLyrics.text : lyricEdits.original;
        EditText originalEdit = lyricInput(original);
        LinearLayout.LayoutParams originalParams = new LinearLayout.LayoutParams(-1, dp(136));
        box.addView(originalEdit, originalParams);
        Ui.gap(box, 12);
        box.addView(text("独立译文（可选）", 16, colors.TEXT, true));
        EditText translationEdit = lyricInput(lyricEdits.translation);
        LinearLayout.LayoutParams translationParams = new LinearLayout.LayoutParams(-1, dp(100));
        box.addView(translationEdit, translationParams);
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("编辑本地歌词").setView(scroll)
                .setNegativeButton("取消", null)
                .setNeutralButton("恢复服务器歌词", (d, w) -> saveEdits(track,
                        new LyricsEdits("", "", lyricEdits.offset)))
                .setPositiveButton("保存", (d, w) -> {
                    String savedOriginal = originalEdit.getText().toString().trim();
                    String savedTranslation = translationEdit.getText().toString().trim();
                    if (!savedTranslation.isEmpty()) {
                        String base = savedOriginal.isEmpty() && baseLyrics != null
                                ? baseLyrics.text : savedOriginal;
                        // A translation that cannot be aligned comes back from merge as the
                        // unchanged base, so equality here means a timeline or line-count
                        // mismatch. When the original field is left empty, the server text is used
                        // as the base because that is what will be shown.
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

    private void saveEdits(MediaItem track, LyricsEdits edits) {
        EmbyClient client = this.client;
        // The write runs off the UI thread. The captured view and client let the result be
        // discarded if the player moved on meanwhile.
        LyricsView nowLyrics = this.nowLyrics;
        async(() -> {
            try {
                edits.write(this, client, track);
                onUi(() -> {
                    if (!sameLyrics(nowLyrics, track, client)) return;
                    lyricEdits = edits;
                    applyLyrics();
                    toast("歌词设置已保存");
                });
            } catch (Exception ignored) {
                onUi(() -> {
                    // The failure toast is suppressed once the session has changed, because it
                    // would refer to another account's data.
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
                    // An empty address is accepted and clears the setting. Any non-empty address
                    // must use HTTPS.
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

    private void translate(MediaItem track) {
        String endpoint = prefs.store.getString("translate_url", "");
        String apiKey = prefs.store.getString("translate_key", "");
        // With no endpoint configured, the settings dialog opens instead and nothing is sent.
        if (endpoint.isEmpty()) {
            translationSettings();
            return;
        }
        LyricsEdits before = lyricEdits;
        LyricsView view = nowLyrics;
        EmbyClient client = this.client;
        // A locally edited original takes precedence over the server document as the translation
        // source.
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
                    // The reference comparison drops a finished translation if the edits were
                    // replaced while it ran, because every save installs a new LyricsEdits object.
                    // The saved result keeps the original text and offset captured at the start.
                    if (sameLyrics(view, track, client) && before == lyricEdits) {
                        saveEdits(track, new LyricsEdits(before.original, translated,
                                before.offset));
                    }
                });
            } catch (Exception error) {
                onUi(() -> {
                    if (sameLyrics(view, track, client)) {
                        // Exception messages starting with "翻译" are user-facing and shown as-is.
                        // Any other failure gets the generic message.
                        toast(error.getMessage() != null
                                && error.getMessage().startsWith("翻译")
                                ? error.getMessage() : "翻译失败，请检查服务地址和密钥");
                    }
                });
            }
        });
    }

    private void toggleFloatingLyrics() {
        if (prefs.bool("floating_lyrics", false)) {
            prefs.setBool("floating_lyrics", false);
            stopService(new Intent(this, FloatingLyricsService.class));
            toast("悬浮歌词已关闭");
            return;
        }
        // Overlay permission is only requested on API 23 and later. The preference stays off until
        // the user grants permission and toggles again.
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

    private void checkUpdate(boolean manual) {
        // updateBusy keeps checks and downloads from overlapping. It is cleared only in their
        // callbacks.
        if (updateBusy) {
            if (manual) toast("正在处理更新，请稍候");
            return;
        }
        // A manual check reuses an APK that was already downloaded and still exists, instead of
        // checking again.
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
            // The check time is recorded only when the check succeeds.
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

    private void downloadUpdate(UpdateManager.Release release) {
        if (updateBusy) return;
        updateBusy = true;
        ProgressDialog progress = new ProgressDialog(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT
                : AlertDialog.THEME_HOLO_DARK);
        progress.setTitle("正在下载更新");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        // The dialog cannot be cancelled, because the download callback keeps running and clears
        // updateBusy.
        progress.setCancelable(false);
        activeDialog = progress;
        progress.show();
        UpdateManager.download(this, release, percent -> {
            // Progress updates are ignored after the dialog is gone or the activity is destroyed.
            if (destroyed || !progress.isShowing()) return;
            // A negative percent marks the verification phase, which has no measurable progress.
            if (percent < 0) {
                progress.setTitle("正在校验安装包");
                progress.setIndeterminate(true);
                progress.setMessage("请稍候，校验完成后可以安装");
            } else {
                progress.setProgress(percent);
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
    }

}
