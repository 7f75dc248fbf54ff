/*
 * Covers offline downloads and the automatic audio cache against the server's library. download
 * uses the 曲库 row menu, play runs a row long enough to warm the cache, and audio lists finished
 * .mp3 and .src files under files/offline-v1/<account>/<scope>. Tests check both the files on disk
 * and the texts of the 离线 pages. Holding the AudioCache monitor or making server streams fail
 * controls when the download worker finishes or fails.
 */
package com.dradalia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

public class OfflineTest extends AppTestBase {

    @Test
    public void downloadSavesMp3ListsItAndRemoveDeletesIt() throws Exception {
        signIn();
        download("Astronomy");
        waitFor(() -> audio("saved").size() == 1);
        File saved = audio("saved").get(0);
        byte[] mp3 = Files.readAllBytes(saved.toPath());
        // The first byte is either 'I', the start of an ID3 tag, or 0xFF, an MPEG frame sync. It
        // is masked because Java bytes are signed.
        assertTrue(saved.getName().endsWith(".mp3") && (mp3[0] == 'I' || (mp3[0] & 0xFF) == 0xFF));
        click("离线");
        waitFor(() -> find("林夏 · 已下载") != null);
        assertNotNull(find("播放已下载"));
        click("Astronomy 的操作");
        pick("移除离线文件");
        waitFor(() -> find("还没有离线歌曲\n在歌曲菜单中选择「下载到离线」") != null);
        assertTrue(audio("saved").isEmpty());
    }

    @Test
    public void playersDownloadButtonSavesTheOriginalWhenPreferred() throws Exception {
        // Every source reports a 20000 ms duration with no preparation delay, so the device player
        // can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        signIn();
        click("设置");
        click("优先原始音质");
        click("曲库");
        pick("Astronomy");
        click("下载到离线");
        waitFor(() -> audio("saved").size() == 1 && find("已下载，歌曲操作") != null);
        // With original quality preferred, the saved file ends in .src and is byte-identical to
        // the library's WAV.
        assertTrue(audio("saved").get(0).getName().endsWith(".src"));
        assertArrayEquals(Files.readAllBytes(new File(library, "流行/林夏/夏夜/03 Astronomy.wav").toPath()),
                Files.readAllBytes(audio("saved").get(0).toPath()));
    }

    @Test
    public void cancelledDownloadSavesNothing() {
        signIn();
        // While the download worker is held busy, the job waits and can be cancelled.
        synchronized (AudioCache.get(app)) {
            download("Astronomy");
            click("Astronomy 的操作");
            pick("取消下载");
        }
        // The single worker runs jobs in order, so this one ends after the cancelled one.
        download("City Lights");
        // Exactly one saved file means the cancelled Astronomy job wrote nothing.
        waitFor(() -> audio("saved").size() == 1);
        click("离线");
        waitFor(() -> find("City Lights") != null);
        assertEquals(null, find("Astronomy"));
    }

    @Test
    public void failedDownloadsShowInDownloadingAndRetrySucceeds() {
        signIn();
        // With streams failing, both downloads fail and each shows the retry text.
        server.failStreams(true);
        download("Astronomy");
        download("City Lights");
        waitFor(() -> texts().stream().filter("下载失败 · 点击重试"::equals).count() == 2);
        click("离线");
        click("下载中");
        click("City Lights 的操作");
        pick("移除失败任务");
        // Removing City Lights' failed task leaves only Astronomy's failed row.
        waitFor(() -> find("City Lights") == null && find("下载失败 · 点击重试") != null);
        server.failStreams(false);
        click("Astronomy 的操作");
        pick("重试下载");
        // Once streams recover, the retry saves the file and the downloading list becomes empty.
        waitFor(() -> audio("saved").size() == 1 && find("没有正在下载的歌曲") != null);
    }

    @Test
    public void signedOutPlaysOnlyDownloadedTracks() {
        signIn();
        download("Astronomy");
        waitFor(() -> audio("saved").size() == 1);
        AppPrefs prefs = new AppPrefs(app);
        // Expiring the current session leaves only downloaded tracks playable, so the queue holds
        // just Astronomy.
        prefs.expire(prefs.server(), prefs.userId(), prefs.token(), prefs.revision());
        click("打开离线歌曲");
        click("播放已下载");
        waitFor(() -> playback.isPlaying());
        assertEquals(1, playback.queueSize());
        assertEquals("Astronomy", playback.current().name);
        assertTrue(playback.isOfflinePlayback());
    }

    @Test
    public void playingCachesTheTrackForTheNextPlayUntilCleared() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        signIn();
        download("City Lights");
        waitFor(() -> audio("saved").size() == 1);
        play("Astronomy");
        // The first play streams from the server; after the 7 s run the track appears in the auto
        // scope.
        assertTrue(!playback.isOfflinePlayback());
        waitFor(() -> audio("auto").size() == 1);
        click("退出全屏播放");
        // Playing the same row again now uses the cached file.
        pick("Astronomy");
        waitFor(() -> playback.isPlaying() && playback.isOfflinePlayback());
        click("退出全屏播放");
        click("离线");
        click("页面操作");
        pick("清除自动音频缓存");
        click("清除");
        // Clearing the automatic cache leaves the saved download in place.
        waitFor(() -> audio("auto").isEmpty());
        assertEquals(1, audio("saved").size());
    }

    @Test
    public void withAutomaticCacheOffPlayingCachesNothing() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
        signIn();
        click("设置");
        click("自动缓存音频");
        play("Astronomy");
        click("退出全屏播放");
        // A warm-up queued while playing would run on the worker before this download.
        download("City Lights");
        // Waiting for this download proves that any warm-up queued earlier would already have run.
        waitFor(() -> audio("saved").size() == 1);
        assertTrue(audio("auto").isEmpty());
    }

    @Test
    public void cacheLimitDialogsStoreLimitsWithin256MbAnd20Gb() {
        signIn();
        click("设置");
        click("自动缓存上限 · 256.0 MB");
        pick("20.0 GB");
        // 20480L << 20 is 20480 MB in bytes. false reads the automatic cache limit and true the
        // offline limit.
        assertEquals(20480L << 20, new AppPrefs(app).cacheLimit(false));
        click("离线下载上限 · 2.0 GB");
        pick("自定义（256–20480 MB）");
        EditText input = (EditText) edit(dialog().getWindow().getDecorView());
        input.setText("100");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 100 is below the 256 MB minimum, so the dialog stays open with an error on the field.
        assertEquals("请输入 256–20480 MB", String.valueOf(input.getError()));
        input.setText("300");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 300L << 20 is 314572800 bytes.
        assertEquals(300L << 20, new AppPrefs(app).cacheLimit(true));
        assertNotNull(find("离线下载上限 · 300.0 MB"));
    }

    /** Plays the 曲库 row and lets it run past the 6 s after which playback warms the cache. */
    private void play(String title) {
        click("曲库");
        pick(title);
        waitFor(() -> playback.isPlaying());
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
    }

    private void download(String title) {
        click("曲库");
        click(title + " 的操作");
        pick("下载到离线");
    }

    /** The finished audio files of one scope ("saved" or "auto") under files/offline-v1. */
    private List<File> audio(String scope) {
        List<File> out = new ArrayList<>();
        // listFiles returns null for a missing directory, hence the guards. Files are gathered
        // across all account directories.
        File[] accounts = new File(app.getFilesDir(), "offline-v1").listFiles();
        if (accounts != null) for (File account : accounts) {
            File[] files = new File(account, scope).listFiles((dir, name) -> name.endsWith(".mp3") || name.endsWith(".src"));
            if (files != null) for (File file : files) out.add(file);
        }
        return out;
    }
}
