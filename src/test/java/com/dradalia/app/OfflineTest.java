package com.dradalia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

public class OfflineTest extends AppTestBase {
    /** A fresh process: Robolectric keeps the app's singletons (and their old files dir) between tests. */
    @Override protected void startDevice() {
        freshProcess();
        super.startDevice();
    }

    static void freshProcess() {
        try {
            for (Class<?> type : new Class<?>[] {AudioCache.class, LyricsRepository.class, ArtworkCache.class, BrowseCache.class}) {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void downloadSavesMp3ListsItAndRemoveDeletesIt() throws Exception {
        signIn();
        download("Astronomy");
        waitFor(() -> audio("saved").size() == 1);
        byte[] mp3 = Files.readAllBytes(audio("saved").get(0).toPath());
        assertTrue(audio("saved").get(0).getName().endsWith(".mp3"));
        assertTrue(mp3[0] == 'I' || (mp3[0] & 0xFF) == 0xFF);
        click("离线");
        waitFor(() -> find("林夏 · 已下载") != null);
        assertNotNull(find("播放已下载"));
        click("Astronomy 的操作");
        pick("移除离线文件");
        waitFor(() -> find("还没有离线歌曲\n在歌曲菜单中选择「下载到离线」") != null);
        assertTrue(audio("saved").isEmpty());
    }

    @Test
    public void originalQualitySavesTheServersFile() throws Exception {
        signIn();
        click("设置");
        click("优先原始音质");
        download("Astronomy");
        waitFor(() -> audio("saved").size() == 1);
        assertTrue(audio("saved").get(0).getName().endsWith(".src"));
        assertArrayEquals(Files.readAllBytes(new File(library, "流行/林夏/夏夜/03 Astronomy.wav").toPath()),
                Files.readAllBytes(audio("saved").get(0).toPath()));
    }

    @Test
    public void cancelDownloadLeavesNothing() {
        signIn();
        // The download worker is busy, so the job waits and can be cancelled.
        synchronized (AudioCache.get(app)) {
            download("Astronomy");
            click("Astronomy 的操作");
            pick("取消下载");
        }
        waitFor(() -> find("林夏") != null);
        sleep(500);
        assertTrue(audio("saved").isEmpty());
    }

    @Test
    public void failedDownloadShowsFailureAndRetrySucceeds() {
        signIn();
        server.failStreams(true);
        download("Astronomy");
        waitFor(() -> find("下载失败 · 点击重试") != null);
        click("离线");
        click("下载中");
        waitFor(() -> find("Astronomy") != null);
        server.failStreams(false);
        click("Astronomy 的操作");
        pick("重试下载");
        waitFor(() -> audio("saved").size() == 1);
        waitFor(() -> find("没有正在下载的歌曲") != null);
    }

    @Test
    public void signedOutPlaysOnlyDownloadedTracks() {
        signIn();
        download("Astronomy");
        waitFor(() -> audio("saved").size() == 1);
        AppPrefs prefs = new AppPrefs(app);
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
        pick("Astronomy");
        waitFor(() -> playback.isPlaying() && !playback.isOfflinePlayback());
        ShadowLooper.idleMainLooper(7, java.util.concurrent.TimeUnit.SECONDS);
        waitFor(() -> audio("auto").size() == 1);
        click("曲库");
        pick("Astronomy");
        waitFor(() -> playback.isPlaying() && playback.isOfflinePlayback());
        click("离线");
        click("页面操作");
        pick("清除自动音频缓存");
        click("清除");
        waitFor(() -> audio("auto").isEmpty());
        assertEquals(1, audio("saved").size());
    }

    @Test
    public void cacheLimitDialogsStoreLimitsWithin256MbAnd20Gb() {
        signIn();
        click("设置");
        click("自动缓存上限 · 256.0 MB");
        pick("20.0 GB");
        assertEquals(20480L << 20, new AppPrefs(app).cacheLimit(false));
        click("离线下载上限 · 2.0 GB");
        pick("自定义（256–20480 MB）");
        type(dialog(), "100");
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入 256–20480 MB", field(dialog()).getError().toString());
        type(dialog(), "300");
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(300L << 20, new AppPrefs(app).cacheLimit(true));
        assertNotNull(find("离线下载上限 · 300.0 MB"));
    }

    private static android.widget.EditText field(android.app.Dialog dialog) {
        return (android.widget.EditText) findEdit(dialog.getWindow().getDecorView());
    }

    private static View findEdit(View view) {
        if (view instanceof android.widget.EditText) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private void type(android.app.Dialog dialog, String text) {
        field(dialog).setText(text);
    }

    private void download(String title) {
        click("曲库");
        click(title + " 的操作");
        pick("下载到离线");
    }

    private void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
        idle();
    }

    /** Presses the list or menu row showing {@code text}. */
    private void pick(String text) {
        waitFor(() -> find(text) != null);
        View row = find(text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The finished audio files of one scope ("saved" or "auto") under files/offline-v1. */
    private List<File> audio(String scope) {
        List<File> out = new ArrayList<>();
        File[] accounts = new File(app.getFilesDir(), "offline-v1").listFiles();
        if (accounts != null) for (File account : accounts) {
            File[] files = new File(account, scope).listFiles((dir, name) -> name.endsWith(".mp3") || name.endsWith(".src"));
            if (files != null) for (File file : files) out.add(file);
        }
        return out;
    }
}
