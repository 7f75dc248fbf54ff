package com.dradalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public final class MainActivity extends Activity {
    private AppPrefs prefs;
    private EmbyClient client;
    private PlaybackService playback;
    private boolean shell;
    private boolean destroyed;
    private ImageLoader images;
    private AudioCache audioCache;
    private UiMotion motion;
    private LinearLayout content;
    private LinearLayout body;
    private String section = "home";
    private LinearLayout playerPane;
    private TextView playerTitle;
    private TextView playerArtist;
    private TextView playerState;
    private ProgressBar miniProgress;
    private ImageView cover;
    private LyricsView nowLyrics;
    private TextView nowTimer;
    private TextView nowStatus;
    private String renderedTrack = "";
    private Bitmap renderedCover;
    private SeekBar seek;
    private boolean dragging;
    private TextView positionText;
    private TextView durationText;
    private View playButton;
    private IconView playIcon;
    private View queueButton;
    private TextView repeatLabel;
    private IconView shuffleIcon;
    private IconView favoriteIcon;
    private LinearLayout empty;
    private LibraryAdapter adapter;
    private View downloadButton;
    private IconView downloadIcon;
    private Ui.Palette colors = Ui.NIGHT;
    private Ui.Palette playerColors = Ui.NIGHT;
    private int artworkTint = -12373215;
    private String paletteTrack = "";

    private void updatePlayer() {
        if (!shell || playback == null || playIcon == null) {
            return;
        }
        MediaItem current = playback.current();
        boolean playerVisible = "player".equals(section);
        String track = current == null ? "" : current.id;
        // A new track drops back to the default tint until its artwork reports a colour.
        if (!track.equals(paletteTrack)) {
            paletteTrack = track;
            tintPlayer(-12373215);
        }
        playIcon.setIcon(playback.wantsPlay() ? "pause" : "play", playerColors.DARK);
        playButton.setContentDescription(playback.wantsPlay() ? "\u6682\u505c" : "\u64ad\u653e");
        // Priority is error, then buffering, then offline, then paused. Plain playing shows
        // nothing.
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
            if (current != null && !current.id.equals(renderedTrack)) {
                renderedTrack = current.id;
                // This is cleared so the playback cover for the new track is applied even if it is
                // the same bitmap object as before.
                renderedCover = null;
                images.load(client, current, cover, (result, tint) -> {
                    // A late artwork callback is dropped if the activity is gone, the full player
                    // is open, or another track has started since.
                    if (!destroyed && !"player".equals(section) && current.id.equals(paletteTrack)) {
                        tintPlayer(tint);
                        updatePlayer();
                    }
                });
            }
            // This is an identity check, so the image view is only reassigned when playback hands
            // out a different bitmap.
            if (current != null && playback.cover() != null && playback.cover() != renderedCover) {
                renderedCover = playback.cover();
                cover.setImageBitmap(renderedCover);
            }
        }
        // Shuffle and library-wide random take precedence over the repeat mode. Repeat values
        // other than 0 and 1 all mean single-track loop.
        String mode = playback.shuffle() ? "随机播放"
                : playback.allRandom() ? "全库随机"
                : playback.repeat() == 0 ? "顺序播放"
                : playback.repeat() == 1 ? "列表循环"
                : "单曲循环";
        repeatLabel.setText(mode);
        if (shuffleIcon != null) {
            shuffleIcon.setIcon(playback.shuffle() || playback.allRandom() ? "shuffle"
                    : playback.repeat() == 2 ? "repeat_one" : "repeat", playerColors.ACCENT);
            ((View) shuffleIcon.getParent()).setContentDescription("播放模式：" + mode);
        }
        if (queueButton != null) {
            queueButton.setContentDescription("播放队列，" + playback.queueSize() + " 首"
                    + (playback.hasMore() ? "，将继续加载" : ""));
        }
        favoriteIcon.setIcon(current != null && current.favorite ? "heart_filled" : "heart",
                playerColors.ACCENT);
        // The favourite icon's parent is only given a description when it is a View.
        if (favoriteIcon.getParent() instanceof View) {
            ((View) favoriteIcon.getParent()).setContentDescription(
                    current != null && current.favorite ? "取消收藏当前歌曲" : "收藏当前歌曲");
        }
        if (downloadIcon != null) {
            // A value of -1 means no download is in progress. A finished download shows as saved
            // even if progress is still reported.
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

    private void updateTimeline() {
        if (playback == null || !shell || playerArtist == null) {
            return;
        }
        long duration = playback.duration();
        long elapsed = playback.position();
        // Progress is per-mille of the track. It is computed in long and only then cast, and
        // elapsed is clamped so the value stays in 0..1000. For example, 50 000 of 200 000 ms
        // gives 250. A zero or unknown duration gives 0.
        int position = duration > 0 ? (int) (Math.min(duration, elapsed) * 1000 / duration) : 0;
        if (seek != null) {
            // The seek bar and the position text are left alone during a drag so the player does
            // not pull the thumb back under the finger.
            if (!dragging) {
                if (seek.getProgress() != position) {
                    seek.setProgress(position);
                }
                String current = MediaItem.time(elapsed);
                // Text is set only when it differs, which avoids a relayout on every timeline
                // tick.
                if (!current.contentEquals(positionText.getText())) {
                    positionText.setText(current);
                }
            }
            durationText.setText(MediaItem.time(duration));
            seek.setEnabled(playback.current() != null && duration > 0);
        }
        if (miniProgress != null) {
            miniProgress.setProgress(position);
            MediaItem current = playback.current();
            // This reuses the state text last written by updatePlayer, so the mini subtitle lags
            // until that runs.
            CharSequence state = playerState.getText();
            String subtitle = current == null ? "选择歌曲，开始聆听"
                    : (state.length() == 0 ? "" : state + " · ") + current.artist + " · "
                    + MediaItem.time(elapsed) + " / " + MediaItem.time(duration);
            if (!subtitle.contentEquals(playerArtist.getText())) {
                playerArtist.setText(subtitle);
            }
            playerArtist.setContentDescription(subtitle);
        }
        if ("player".equals(section) && nowLyrics != null) {
            // While the thumb is dragged, the lyrics follow the thumb rather than the player,
            // using the same per-mille scale. For example, 200 000 ms at 250 gives 50 000 ms.
            long timelinePosition = dragging && seek != null ? duration * seek.getProgress() / 1000 : elapsed;
            nowLyrics.updatePosition(timelinePosition);
            long sleep = playback.sleepRemaining();
            CharSequence label = playback.sleepAfterTrack() ? "本曲结束" : sleep > 0 ? MediaItem.time(sleep) : "";
            nowTimer.setText(label);
            nowTimer.setVisibility(label.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void favorite(MediaItem item) {
        if (!client.authenticated()) {
            toast("请重新登录 Emby");
            return;
        }
        // The target value and the client are captured now, so the background call and its result
        // refer to the session and state at the time of the tap.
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
                        // The queue may hold a separate object for the same track, so it is
                        // matched by id and updated too.
                        if (current != null && current.id.equals(item.id)) {
                            current.favorite = nextValue;
                        }
                        // This lets playback republish metadata so the favourite state shows
                        // outside the activity.
                        playback.refreshMetadata();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    toast(nextValue ? "已添加到我喜欢" : "已取消收藏");
                });
            } catch (Exception error) {
                // The error is reported against the client that made the call, not whatever client
                // is current.
                showError(embyClient, error);
            }
        });
    }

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

    private void buildSettings() {
        ScrollView scroll = new ScrollView(this);
        body = Ui.column(this);
        Ui.pad(body, 0, 0, 0, 24);
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll view fill the space left in the content
        // column.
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
        // Re-running onResume applies the keep-screen-on change immediately.
        setting("屏幕常亮", "播放器在前台时保持屏幕亮起", "keep_screen", true, this::onResume);
        TextView theme = button("外观模式 · " + (prefs.bool("light_theme",false) ? "浅色" : "深色"),
                false, view -> chooseTheme());
        theme.setId(R.id.theme_toggle);
        body.addView(theme);
        Ui.gap(body,8); addThemeColorSetting();
        Ui.gap(body, 8);
        setting("播放页跟随封面", "随封面调整播放按钮与背景；关闭后使用所选主题色", "cover_colors", true,
                () -> tintPlayer(artworkTint)).setId(R.id.cover_colors);
        setting("界面动画", "轻量过渡与触控反馈；关闭后立即切换，遵循系统动画设置", "ui_motion", true, () -> {
            if (!prefs.bool("ui_motion", true)) {
                // Turning motion off finishes running animations so nothing is left half-way.
                motion.finishAll();
            }
        }).setId(R.id.ui_motion);
        settingsAction("歌词字号", view -> lyricFont());
        settingsAction("悬浮歌词 · " + (prefs.bool("floating_lyrics", false) ? "已开启" : "已关闭"), view -> {
            toggleFloatingLyrics();
            // Settings are rebuilt so the label shows the new floating-lyrics state.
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
        // 3 and 2 are the AlertDialog holo light and holo dark themes, matched to the current
        // palette.
        settingsAction("退出当前账号", view -> dialog(new AlertDialog.Builder(this, colors.light ? 3 : 2).setTitle("退出账号")
                .setMessage("退出后停止播放，清除登录和播放队列；手动下载保留在此账号目录中。重新登录同一账号后可以继续使用。")
                .setNegativeButton("取消", null).setPositiveButton("退出", (dialog,which)->logout())));

        settingsHeading("关于与更新");
        body.addView(text("NoMusic 0.4.3", 20, colors.TEXT, true));
        setting("启动时检查更新", "每天最多检查一次，安装由系统确认", "check_updates", true, null);
        settingsAction("检查更新", view -> checkUpdate(true));
        settingsAction("车机适配信息", view -> dialog(new AlertDialog.Builder(this, colors.light ? 3 : 2).setTitle("车机适配")
                .setMessage((getPackageName().equals("com.netease.cloudmusic") ? "CS11 兼容版" : "标准版")
                        + "\nAndroid 4.1+ · 标准媒体按键\n" + getPackageName())
                .setPositiveButton("关闭", null)));
    }

    private void chooseTheme() {
        dialog(new AlertDialog.Builder(this, colors.light ? 3 : 2).setTitle("外观模式")
                .setSingleChoiceItems(new String[]{"深色", "浅色"}, prefs.bool("light_theme", false) ? 1 : 0,
                        (dialog, which) -> {
                            // The dialog is closed before the rebuild so it does not outlive the
                            // views it belonged to.
                            dialog.dismiss();
                            prefs.setBool("light_theme", which == 1);
                            refreshAppearance();
                        })
                .setNegativeButton("取消", null));
    }

    private void refreshAppearance() {
        // The settings scroll offset is read before the shell is rebuilt.
        int scroll = content.getChildCount() > 0 ? content.getChildAt(0).getScrollY() : 0;
        // The section is forced so the rebuilt shell opens on settings again.
        section = "settings";
        showShell();
        View first = content.getChildAt(0);
        // The scroll is posted so it runs after layout. Scrolling the new view before it is
        // measured would be clamped to the top.
        first.post(() -> first.scrollTo(0, scroll));
    }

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
}
