package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class PlaybackTest extends AppTestBase {
    /** Signs in, opens 曲库 and taps the row titled {@code title}; the full player opens. */
    void play(String title) {
        signIn();
        click("曲库");
        tapRow(title);
        waitFor(() -> playback.isPlaying() && title.equals(playback.current().name));
    }

    /** Taps a list row (library, queue drawer or a menu's choices) by its text. */
    void tapRow(String text) {
        waitFor(() -> find(text) != null);
        View view = find(text);
        while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
        ListView list = (ListView) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        idle();
    }

    String playing() { return playback.current() == null ? null : playback.current().name; }

    MediaPlayer player() { return ReflectionHelpers.getField(playback, "player"); }

    void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); idle(); }

    static byte[] read(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        assertEquals(range == null ? 200 : 206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) { return in.readAllBytes(); }
    }

    @Test
    public void rowStreamsThroughProxyAndFullPlayerShowsTrack() throws Exception {
        play("City Lights");
        assertTrue(texts().containsAll(List.of("来自 · 全部歌曲", "City Lights", "林夏 ›", "夏夜 ›")));
        String url = ReflectionHelpers.getField(shadowOf(player()).getDataSource(), "dataSource");
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        byte[] range = read(url, "bytes=100-199");
        byte[] whole = read(server.url() + "/Audio/" + playback.current().id + "/stream.mp3?api_key="
                + new AppPrefs(app).token(), null);
        assertTrue(whole.length > 200 && Arrays.equals(Arrays.copyOfRange(whole, 100, 200), range));
    }

    @Test
    public void transportButtonsAndSeekBarMovePlayback() {
        play("City Lights");
        click("下一首");
        waitFor(() -> "demo tone".equals(playing()) && playback.isPlaying());
        click("上一首");
        waitFor(() -> "City Lights".equals(playing()) && playback.isPlaying());
        View bar = find("播放进度");
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        waitFor(() -> playback.isPlaying() && playback.position() >= 1400);
        click("暂停");
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        click("播放");
        waitFor(() -> playback.isPlaying() && playback.position() >= 1400);
    }

    /** Picks a 播放模式 choice from the full player. */
    void mode(String label) {
        click("播放模式：" + (playback.shuffle() ? "随机播放" : new String[]{"顺序播放", "列表循环", "单曲循环"}[playback.repeat()]));
        tapRow(label);
    }

    @Test
    public void playModesChangeWhatPlaysNext() {
        play("City Lights");
        mode("单曲循环");
        advance(3100);
        waitFor(() -> playback.isPlaying());
        assertEquals("City Lights", playing());
        mode("随机播放");
        HashSet<String> seen = new HashSet<>(List.of(playing()));
        for (int i = 1; i < 10; i++) {
            click("下一首");
            waitFor(() -> playback.isPlaying());
            assertTrue(playing(), seen.add(playing()));
        }
        mode("顺序播放");
        assertFalse(playback.shuffle());
        playback.select(9);
        waitFor(() -> playback.isPlaying());
        advance(3100);
        waitFor(() -> !playback.wantsPlay());
        assertEquals(9, playback.index());
        mode("列表循环");
        click("播放");
        waitFor(() -> playback.isPlaying());
        advance(3100);
        waitFor(() -> playback.isPlaying() && playback.index() == 0);
    }

    @Test
    public void sleepTimerStopsWhenTimeIsUpOrAtTrackEnd() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        play("City Lights");
        click("定时停止");
        ((EditText) first(screen(), EditText.class)).setText("1");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        advance(58000);
        assertTrue(playback.isPlaying());
        advance(3000);
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        assertEquals("City Lights", playing());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        click("下一首");
        click("定时停止");
        click("播完当前歌曲");
        advance(2000);
        assertTrue(playback.isPlaying() && playback.sleepAfterTrack());
        advance(1100);
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        assertEquals("demo tone", playing());
    }

    List<String> names() {
        List<String> out = new ArrayList<>();
        for (MediaItem item : playback.queue()) out.add(item.name);
        return out;
    }

    @Test
    public void queueDrawerReordersRemovesInsertsAndClears() {
        play("City Lights");
        click("播放队列，10 首");
        click("Blue Hour 的队列操作");
        tapRow("下移");
        assertEquals(List.of("Astronomy", "City Lights", "Blue Hour"), names().subList(0, 3));
        assertEquals("City Lights", playing());
        click("Encore 的队列操作");
        tapRow("从队列移除");
        assertFalse(names().contains("Encore"));
        click("关闭播放队列");
        click("退出全屏播放");
        click("Astronomy 的操作");
        tapRow("加入播放队列");
        click("Ignition 的操作");
        tapRow("下一首播放");
        assertEquals(List.of("City Lights", "Ignition"), names().subList(1, 3));
        assertEquals("Astronomy", names().get(10));
        click("下一首");
        waitFor(() -> "Ignition".equals(playing()) && playback.index() == 2 && playback.isPlaying());
        click("播放队列，11 首");
        click("队列管理");
        tapRow("清空播放队列");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, playback.queueSize());
        assertFalse(playback.isPlaying() || playback.wantsPlay());
    }

    @Test
    public void stopInSettingsKeepsQueueAndRestartResumesPaused() {
        play("City Lights");
        mode("单曲循环");
        View bar = find("播放进度");
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        waitFor(() -> playback.isPlaying() && playback.position() >= 1400);
        click("退出全屏播放");
        click("设置");
        click("停止播放");
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        assertEquals(10, playback.queueSize());
        long position = playback.position();
        assertTrue(position >= 1400);
        controller.pause().stop().destroy();
        playback.onDestroy();
        startDevice();
        launch();
        waitFor(() -> texts().contains("City Lights") && texts().contains("来自 · 播放队列"));
        assertEquals(2, playback.index());
        assertEquals(10, playback.queueSize());
        assertEquals(position, playback.position());
        assertEquals(2, playback.repeat());
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        click("播放");
        waitFor(() -> playback.isPlaying() && playback.position() >= position);
    }

    @Test
    public void notificationShowsTrackAndItsActionsWork() throws Exception {
        play("City Lights");
        Notification shown = shadowOf(playback).getLastForegroundNotification();
        assertEquals("City Lights", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("林夏", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("上一首 暂停 下一首", shown.actions[0].title + " " + shown.actions[1].title + " " + shown.actions[2].title);
        shown.actions[1].actionIntent.send();
        idle();
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        assertEquals("播放", shadowOf(playback).getLastForegroundNotification().actions[1].title);
        shown.actions[2].actionIntent.send();
        waitFor(() -> "demo tone".equals(playing()) && playback.isPlaying());
        shown.actions[0].actionIntent.send();
        waitFor(() -> "City Lights".equals(playing()) && playback.isPlaying());
        assertEquals("City Lights", shadowOf(playback).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void unplugAndFocusLossPause() {
        play("City Lights");
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        click("播放");
        waitFor(() -> playback.isPlaying());
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(playback.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> playback.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(playback.isPlaying() || playback.wantsPlay());
    }

    @Test
    public void serverGetsReportsAndTrackShowsInRecent() {
        play("City Lights");
        String id = playback.current().id;
        waitFor(() -> server.reports().contains("Playing " + id));
        advance(10500);
        waitFor(() -> server.reports().contains("Progress " + id));
        click("下一首");
        waitFor(() -> server.reports().contains("Stopped " + id));
        click("退出全屏播放");
        click("首页");
        click("最近播放");
        waitFor(() -> find("City Lights") != null && find("demo tone") != null);
    }

    static View first(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
