package com.dradalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private AppPrefs prefs;
    private EmbyClient client;
    private PlaybackService playback;
    private AudioCache audioCache;
    private Ui.Palette colors = Ui.NIGHT;
    private AlertDialog activeDialog;

    private final List<MediaItem> items = new ArrayList<>();
    private String section = "home";
    private String parentId = null;
    private String parentType = null;
    private String genre = "";
    private String genreName = "";
    private String downloadTab = "saved";
    private int requestId;
    private boolean loading;
    private boolean downloadsLoading;
    private boolean playlistBusy;
    private boolean destroyed;

    private LibraryAdapter adapter;
    private ListView list;
    private ProgressBar spinner;
    private TextView more;
    private LinearLayout empty;
    private TextView emptyText;
    private TextView subheading;
    private TextView playList;

    private interface PlaylistAction {
        void run(EmbyClient client) throws Exception;
    }

    private void chooseGenre(int offset) {
        // The client and requestId are captured before the background call, so a reply can be
        // matched to the view and session that asked for it.
        EmbyClient client = this.client;
        int token = requestId;
        async(() -> {
            try {
                EmbyClient.Page genres = client.genres(offset);
                onUi(() -> {
                    // Drops the reply if the user has since navigated (requestId changed) or the
                    // session changed, so a stale genre menu never opens.
                    if (token != requestId || !client.currentSession()) return;
                    LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
                    // Added first so it heads the menu, because LinkedHashMap keeps insertion
                    // order; loading is cleared so load(false) is not skipped as already running.
                    choices.put("全部流派", () -> { genre = ""; genreName = ""; loading = false; load(false); });
                    for (MediaItem genreItem : genres.items) {
                        choices.put(genreItem.name, () -> {
                            genre = genreItem.id;
                            genreName = genreItem.name;
                            loading = false;
                            load(false);
                        });
                    }
                    // Pages continue from what was actually received, e.g. offset 0, received 50,
                    // total 120 gives nextOffset 50.
                    int nextOffset = offset + genres.received;
                    // A page with zero items stops paging, otherwise "more" would request the same
                    // offset forever.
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

    private void showError(EmbyClient client, Exception exception) {
        onUi(() -> {
            // Errors from an old session are dropped instead of being shown under the current one.
            if (client.currentSession()) toast(EmbyClient.message(exception));
        });
    }

    private void queueMenu() {
        if (playback == null) return;
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        choices.put("回到全屏播放", this::showLyrics);
        choices.put("定时停止", this::sleepMenu);
        // Clearing is only offered when there is something in the queue.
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

    private void showDownloads() {
        // Only one downloads refresh runs at a time, and only while the downloads section is
        // showing.
        if (!"downloads".equals(section) || adapter == null || downloadsLoading) return;
        downloadsLoading = true;
        EmbyClient client = this.client;
        int token = requestId;
        async(() -> {
            List<MediaItem> saved = audioCache.savedItems(client);
            List<MediaItem> pending = audioCache.pending(client);
            long[] usage = audioCache.usage(client);
            onUi(() -> {
                // The section is checked again because the user may have left downloads while the
                // cache was being read.
                if (token != requestId || !client.currentSession()
                        || !"downloads".equals(section)) return;
                downloadsLoading = false;
                items.clear();
                if ("saved".equals(downloadTab)) {
                    items.addAll(saved);
                } else {
                    for (MediaItem item : pending) {
                        // An item can finish downloading between the pending and saved reads, so
                        // finished items are kept out of the pending tab.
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
                // The play button is shown only on the saved tab and only when there is something
                // to play.
                playList.setVisibility("saved".equals(downloadTab) && !saved.isEmpty()
                        ? View.VISIBLE : View.GONE);
                playList.setText("播放已下载");
            });
        });
    }

    private String bytes(long value) {
        Locale locale = Locale.getDefault();
        // Switches to GB at 1 GiB: 1536 MiB shows as "1.5 GB", 512 MiB as "512.0 MB". The default
        // locale may use a comma as the decimal mark.
        return value >= 1024L * 1024L * 1024L
                ? String.format(locale, "%.1f GB", value / 1073741824.0)
                : String.format(locale, "%.1f MB", value / 1048576.0);
    }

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
        // Re-login is offered only when the client is not authenticated.
        if (!client.authenticated()) choices.put("重新登录", this::showLogin);
        actions("下载管理", choices);
    }

    private void trackMenu(MediaItem item, int position, View anchor) {
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        // A negative position means the row is not a queue entry, so queue-only actions are not
        // offered.
        boolean queue = "queue".equals(section) && position >= 0;
        boolean downloads = "downloads".equals(section);
        // The queue revision is taken when the menu opens; edits chosen later are checked against
        // it, so a shifted queue does not move or remove the wrong track.
        int revision = playback == null ? -1 : playback.queueRevision();
        if (queue) {
            // Up is offered only below the first row and down only above the last.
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
        // The download actions depend on the state: a saved file can be removed only from the
        // downloads section, an active download (progress 0 or more) can be cancelled, and a new
        // download needs an authenticated client.
        if (audioCache.saved(client, item)) {
            if (downloads) choices.put("移除离线文件", () -> audioCache.remove(client, item));
        } else if (audioCache.progress(client, item) >= 0) {
            choices.put("取消下载", () -> audioCache.cancel(client, item));
        } else if (client.authenticated()) {
            choices.put("下载到离线", () -> {
                audioCache.download(client, item, prefs.bool("original", false),
                        message -> {
                            // An empty message means success. The callback can fire after the
                            // activity is gone, so destroyed is checked before showing a toast.
                            if (!destroyed) toast(message.isEmpty() ? "已保存到离线歌曲" : message);
                        });
                toast("已加入下载");
            });
        }
        // A recorded failure adds retry and remove actions on top of whichever download action was
        // chosen above.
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
            // Removing needs the playlist's own entry id, not the song id, so entries without one
            // get no remove action.
            if ("Playlist".equals(parentType) && !item.playlistEntryId.isEmpty()) {
                // The playlist id is copied now, so navigating away before the choice is made does
                // not change which playlist is edited.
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

    private void moveQueue(int from, int to, int revision) {
        if (validQueue(revision)) playback.move(from, to);
    }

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
                    // Names are trimmed before the 1–120 character check, so a name of only spaces
                    // is rejected.
                    if (name.isEmpty() || name.length() > 120) {
                        toast("歌单名需为 1–120 个字符");
                        return;
                    }
                    playlistWrite(remoteClient -> {
                                if (playlistId == null) {
                                    // When seed is given, the new playlist is created holding that
                                    // song.
                                    remoteClient.createPlaylist(name, seed == null ? null : seed.id);
                                } else {
                                    remoteClient.renamePlaylist(playlistId, name);
                                }
                            },
                            playlistId == null ? "歌单已创建" : "歌单已重命名",
                            true);
                }));
    }

    private void choosePlaylist(MediaItem song, int offset) {
        EmbyClient client = this.client;
        async(() -> {
            try {
                EmbyClient.Page playlists = client.browse("playlists", null, null, "", offset);
                onUi(() -> {
                    // Only the session is checked here, so the picker can still open after the
                    // user has navigated elsewhere.
                    if (!client.currentSession()) return;
                    LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
                    choices.put("新建歌单并添加歌曲", () -> playlistName(null, null, song));
                    for (MediaItem playlist : playlists.items) {
                        String label = playlist.name;
                        int duplicate = 2;
                        // Menu labels are map keys, so a repeated playlist name gets a suffix,
                        // e.g. "Mix", "Mix (2)", "Mix (3)". Otherwise a later playlist would
                        // replace an earlier one.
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

    private void playlistWrite(PlaylistAction action, String success, boolean refresh) {
        // Only one playlist write runs at a time, which prevents double submission from repeated
        // taps.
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
                    // The busy flag is cleared before the session check, so a write that finishes
                    // after a session change still frees the next write.
                    playlistBusy = false;
                    if (!client.currentSession()) return;
                    toast(success);
                    if (refresh && "playlists".equals(section)) {
                        // Entry additions and removals reload the open list; other changes return to the overview.
                        if (success.equals("已从歌单移除") || success.startsWith("已加入")) {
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

    private void songInfo(MediaItem item) {
        EmbyClient client = this.client;
        if (!client.authenticated()) {
            // Without authentication, or when the details request fails, the dialog shows only
            // what the item already holds.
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
            JSONArray sources = details.optJSONArray("MediaSources");
            JSONObject source = sources == null ? null : sources.optJSONObject(0);
            JSONArray streams = source == null ? null
                    : source.optJSONArray("MediaStreams");
            // The first media source's streams are preferred; the top-level stream list is used
            // when the source has none.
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
                // The audio stream's bit rate is used first, then the source bitrate. Bits per
                // second are shown as whole kbps, e.g. 320000 gives "320 kbps".
                int bitRate = audio.optInt("BitRate", source == null
                        ? 0 : source.optInt("Bitrate"));
                if (sampleRate > 0) infoLine(body, "采样率", sampleRate + " Hz");
                if (bitDepth > 0) infoLine(body, "位深", bitDepth + " bit");
                if (channels > 0) infoLine(body, "声道", String.valueOf(channels));
                if (bitRate > 0) infoLine(body, "码率", (bitRate / 1000) + " kbps");
            }
            // A year of zero or a missing year is not shown.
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
            String albumId = details == null
                    ? item.albumId : details.optString("AlbumId", item.albumId);
            if (!albumId.isEmpty()) {
                Ui.gap(body, 12);
                String targetId = albumId;
                body.addView(button("查看专辑  ›", false, view -> {
                    // The dialog is closed before navigating so it does not stay over the new
                    // list.
                    activeDialog.dismiss();
                    openLinked("albums", targetId, "MusicAlbum", item.album);
                }));
            }
            JSONArray artists = details == null
                    ? null : details.optJSONArray("ArtistItems");
            // Artist links fall back to the item's own artist list when the details have none.
            if (artists == null) artists = item.artistItems;
            for (int index = 0; index < artists.length(); index++) {
                JSONObject object = artists.optJSONObject(index);
                if (object == null) continue;
                String artistId = object.optString("Id");
                String artistName = object.optString("Name");
                // Artists without an id cannot be opened, so they get no button.
                if (artistId.isEmpty()) continue;
                Ui.gap(body, 8);
                body.addView(button("歌手  ·  " + artistName + "  ›", false, view -> {
                    activeDialog.dismiss();
                    openLinked("artists", artistId, "MusicArtist", artistName);
                }));
            }
            // Only when no artist links exist and the name is known, the artist list is searched
            // by name instead.
            if (artists.length() == 0 && !item.artist.isEmpty()
                    && !"未知艺术家".equals(item.artist)) {
                Ui.gap(body, 8);
                body.addView(button("查找歌手  ›", false, view -> {
                    activeDialog.dismiss();
                    // Only the first of several joined artists is searched, e.g. "A / B" searches
                    // "A".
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
}
