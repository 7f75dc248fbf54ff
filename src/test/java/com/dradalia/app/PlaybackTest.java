/*
 * End-to-end playback tests. play and length set the ShadowMediaPlayer duration, sign in and start
 * a 曲库 row. Tests then drive transport controls, play modes, the sleep timer, queue editing, the
 * notification, audio focus, network loss and stream errors. State is read back from the playback
 * service, from the device player (reached by reflection through player and source) and from the
 * local HTTP proxy via read. The track length decides whether tracks end: 600000 ms keeps them
 * playing, while 3000 ms lets advance() run them out. Assertions assume a 10-track list that
 * begins Astronomy, Blue Hour, City Lights, with demo tone after City Lights.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradalia.stubs.DemoLibrary;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class PlaybackTest extends AppTestBase {
    /**
     * Signs in, opens 曲库 and taps the row titled {@code title}; the full player opens. The
     * device's player takes every track as 10 min long, so none ends unless a test says so.
     */
    void play(String title) {
        play(title, 600000);
    }

    void play(String title, int length) {
        length(length);
        signIn();
        click("曲库");
        pick(title);
        // Checking the name keeps the wait from passing on a track that was already playing.
        waitFor(() -> playback.isPlaying() && title.equals(playback.current().name));
    }

    /**
     * Returns null when nothing is current, so waits can compare with equals without a null
     * pointer error.
     */
    String playing() { return playback.current() == null ? null : playback.current().name; }

    /** The address the service handed to the device's player. */
    String source() { return ReflectionHelpers.getField(shadowOf(player()).getDataSource(), "dataSource"); }

    static void length(int ms) {
        // Applies to every source from now on; the second argument is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /**
     * Reads the service's private player field. Playback may replace the player, so tests compare
     * identities.
     */
    MediaPlayer player() { return ReflectionHelpers.getField(playback, "player"); }

    /**
     * idleFor moves the main looper clock by ms and runs what falls due; the following idle runs
     * whatever those tasks posted.
     */
    void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); idle(); }

    static byte[] read(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        // Expects 206 Partial Content for a ranged request and 200 otherwise.
        assertEquals(range == null ? 200 : 206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) { return in.readAllBytes(); }
    }

    @Test
    public void rowStreamsThroughProxyAndFullPlayerShowsTrack() throws Exception {
        play("City Lights");
        assertTrue(texts().containsAll(List.of("来自 · 全部歌曲", "City Lights", "林夏 ›", "夏夜 ›")));
        // The album's red cover shows and tints the backdrop.
        waitFor(() -> ((ImageView) find("当前歌曲封面")).getDrawable() instanceof BitmapDrawable);
        Bitmap cover = ((BitmapDrawable) ((ImageView) find("当前歌曲封面")).getDrawable()).getBitmap();
        // The centre pixel must carry the cover's colour, proving the album image was decoded.
        assertEquals(0xffc0392b, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));
        float[] hsv = new float[3];
        View backdrop = find("当前歌曲封面");
        while (!(backdrop.getBackground() instanceof AmbientDrawable)) backdrop = (View) backdrop.getParent();
        Color.colorToHSV(ReflectionHelpers.getField(backdrop.getBackground(), "tint"), hsv);
        // A hue of 6 ± 3 degrees is a red, matching the cover.
        assertEquals(6f, hsv[0], 3f);
        String url = source();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        byte[] range = read(url, "bytes=100-199");
        byte[] whole = read(server.url() + "/Audio/" + playback.current().id + "/stream.mp3?api_key="
                + new AppPrefs(app).token(), null);
        // Bytes 100–199 fetched through the proxy equal the same slice of the direct stream.
        assertTrue(whole.length > 200 && Arrays.equals(Arrays.copyOfRange(whole, 100, 200), range));
        // A whole track read through the proxy is kept, and played from that file next time.
        assertTrue(Arrays.equals(whole, read(url, null)));
        MediaItem track = playback.current();
        // local returns non-null once the track is stored in the cache.
        waitFor(() -> AudioCache.get(app).local(new EmbyClient(new AppPrefs(app)), track, false, false) != null);
        click("下一首");
        click("上一首");
        waitFor(() -> "City Lights".equals(playing()) && playback.isPlaying());
        // Going to the next track and back replays City Lights from the cached file.
        assertTrue(playback.isOfflinePlayback());
    }

    @Test
    public void transportButtonsAndSeekBarMovePlayback() {
        play("City Lights");
        click("下一首");
        waitFor(() -> "demo tone".equals(playing()) && playback.isPlaying());
        click("上一首");
        waitFor(() -> "City Lights".equals(playing()) && playback.isPlaying());
        seekHalfway();
        click("暂停");
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        click("播放");
        // Play resumes from the sought point, so the position is at least 1400 ms and not 0.
        waitFor(() -> playback.isPlaying() && playback.position() >= 1400);
    }

    /** Touches the middle of the full player's seek bar; playback goes on from there. */
    void seekHalfway() {
        View bar = find("播放进度");
        // Sends a down and an up at the bar's centre, with both down time and event time 0.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        waitFor(() -> playback.isPlaying() && playback.position() >= 1400);
    }

    /** Picks a 播放模式 choice from the full player. */
    void mode(String label) {
        // The button's label names the current mode. Shuffle wins; otherwise repeat() indexes 0
        // 顺序播放, 1 列表循环, 2 单曲循环, and a value outside 0–2 throws.
        click("播放模式：" + (playback.shuffle() ? "随机播放" : new String[]{"顺序播放", "列表循环", "单曲循环"}[playback.repeat()]));
        pick(label);
    }

    @Test
    public void playModesChangeWhatPlaysNext() {
        play("Astronomy", 3000);
        mode("单曲循环");
        // 3100 ms passes the 3000 ms track's end; with single repeat, Astronomy starts again.
        advance(3100);
        waitFor(() -> playback.isPlaying() && "Astronomy".equals(playing()));
        mode("列表循环");
        // In list loop, Previous from index 0 wraps to the last index, 9.
        click("上一首");
        waitFor(() -> playback.isPlaying() && playback.index() == 9);
        advance(3100);
        // The end of index 9 wraps to 0.
        waitFor(() -> playback.isPlaying() && playback.index() == 0);
        click("上一首");
        mode("顺序播放");
        advance(3100);
        // In order mode, the end of index 9 stops playback instead of wrapping, and the index
        // stays 9.
        waitFor(() -> !playback.wantsPlay());
        assertEquals(9, playback.index());
        mode("随机播放");
        HashSet<String> seen = new HashSet<>(List.of(playing()));
        // In shuffle, nine presses of Next give nine new names, so all ten tracks play before any
        // repeats.
        for (int i = 1; i < 10; i++) {
            click("下一首");
            waitFor(() -> playback.isPlaying());
            assertTrue(playing(), seen.add(playing()));
        }
    }

    @Test
    public void sleepTimerStopsWhenTimeIsUpOrAtTrackEnd() {
        play("City Lights");
        click("定时停止");
        ((EditText) first(screen(), EditText.class)).setText("1");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(58000);
        // 最后 8 秒逐渐降低音量 is on by default: 2–3 s before the stop the volume is below half.
        assertTrue(playback.isPlaying() && shadowOf(player()).getLeftVolume() < 0.4f);
        advance(3000);
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        assertEquals("City Lights", playing());
        // The next track gets a 3000 ms length, so it can end under advance.
        length(3000);
        click("下一首");
        click("定时停止");
        // 播完当前歌曲 stops at the end of the track. At 2 s it is still playing with sleepAfterTrack
        // set; after 3.1 s it has stopped on demo tone.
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
        // Moving Blue Hour down swaps it with City Lights; the playing track stays the same.
        pick("下移");
        assertEquals(List.of("Astronomy", "City Lights", "Blue Hour"), names().subList(0, 3));
        assertEquals("City Lights", playing());
        click("Encore 的队列操作");
        pick("从队列移除");
        assertFalse(names().contains("Encore"));
        click("关闭播放队列");
        click("退出全屏播放");
        click("demo tone 的操作");
        pick("加入播放队列");
        click("Astronomy 的操作");
        pick("下一首播放");
        // Astronomy is added as a second entry after the current track rather than moved. The
        // count becomes 10 − Encore + demo tone + Astronomy = 11, and demo tone, appended at index
        // 9, shifts to 10.
        assertEquals(List.of("City Lights", "Astronomy"), names().subList(1, 3));
        assertEquals("demo tone", names().get(10));
        click("下一首");
        // Next goes to index 2, the inserted Astronomy.
        waitFor(() -> playback.index() == 2 && "Astronomy".equals(playing()) && playback.isPlaying());
        click("播放队列，11 首");
        click("队列管理");
        pick("清空播放队列");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clearing empties the queue and stops playback.
        assertEquals(0, playback.queueSize());
        assertFalse(playback.isPlaying() || playback.wantsPlay());
    }

    @Test
    public void stopInSettingsKeepsQueueAndRestartResumesPaused() {
        play("City Lights");
        // Single repeat (repeat() == 2) is checked again after the restart.
        mode("单曲循环");
        seekHalfway();
        click("退出全屏播放");
        click("设置");
        click("停止播放");
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        assertEquals(10, playback.queueSize());
        long position = playback.position();
        assertTrue(position >= 1400);
        // Destroying the activity and the service, then starting again, simulates a fresh launch.
        // The queue, index, position and mode must come back with playback still paused.
        controller.pause().stop().destroy();
        playback.onDestroy();
        startDevice();
        launch();
        waitFor(() -> texts().contains("City Lights") && texts().contains("来自 · 播放队列"));
        // Index 2 is City Lights in the list's order.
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
        // The notification has three actions in order: previous, pause, next.
        assertEquals("上一首 暂停 下一首", shown.actions[0].title + " " + shown.actions[1].title + " " + shown.actions[2].title);
        Intent meta = null;
        // Keeps the last com.android.music.metachanged broadcast sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) if (sent.getAction().equals("com.android.music.metachanged")) meta = sent;
        assertEquals("City Lights", meta.getStringExtra("track"));
        assertTrue(meta.getBooleanExtra("playing", false));
        // Fires the pause action's PendingIntent; afterwards the middle action reads 播放.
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
        // BECOMING_NOISY pauses playback and also clears the play wish.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        click("播放");
        waitFor(() -> playback.isPlaying());
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Takes the listener from the service's latest focus request.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A transient loss pauses playback but keeps the wish to play, so a later gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(playback.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> playback.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking keeps playing at a volume below 0.3; a gain brings it back to 1.
        assertTrue(playback.isPlaying() && shadowOf(player()).getLeftVolume() < 0.3f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duck followed by a full loss stops playback and clears the wish.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        // A refused request keeps the track paused; the next 播放 plays it on a fresh player, and
        // the duck that ended in a loss no longer lowers the volume.
        MediaPlayer paused = player();
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        click("播放");
        assertFalse(playback.isPlaying() || playback.wantsPlay());
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        click("播放");
        waitFor(() -> playback.isPlaying());
        // The END state shows the old player was released and a new one created.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0f);
    }

    @Test
    public void serverGetsReportsAndTrackShowsInRecent() {
        play("City Lights");
        String id = playback.current().id;
        waitFor(() -> server.reports().contains("Playing " + id));
        advance(10500);
        waitFor(() -> server.reports().contains("Progress " + id));
        click("下一首");
        // The server receives Playing at the start, Progress after 10.5 s and Stopped when the
        // track is left.
        waitFor(() -> server.reports().contains("Stopped " + id));
        click("退出全屏播放");
        click("首页");
        click("最近播放");
        // Listings come from the browse cache (filled at sign-in) until the page is refreshed.
        click("页面操作");
        pick("刷新当前页面");
        waitFor(() -> texts().contains("City Lights"));
        List<String> shown = texts();
        // demo tone, played last, is listed before City Lights.
        assertTrue(shown.toString(), shown.indexOf("demo tone") >= 0 && shown.indexOf("demo tone") < shown.indexOf("City Lights"));
    }

    @Test
    public void queueFromLongListLoadsFurtherPages() throws Exception {
        // Adds 100 generated tracks numbered 1–100 to a 长列表 album; rescan makes the server pick
        // them up.
        for (int i = 0; i < 100; i++)
            DemoLibrary.tone(new File(library, "长列表/" + i + ".wav"), String.format("Tone %03d", i), "Nova Lane", "长列表", "摇滚", i + 1, 0.05);
        server.rescan();
        length(600000);
        signIn();
        click("播放 Ignition");
        waitFor(() -> playback.queueSize() == 106 && playback.hasMore() && playback.isPlaying());
        // Playing Ignition queues 106 entries with more to load, and Ignition sits at index 5.
        assertEquals(5, playback.index());
        click("播放队列，106 首，将继续加载");
        String last = playback.queue().get(105).name;
        ((ListView) activity.findViewById(R.id.queue_list)).setSelection(105);
        pick(last);
        // Picking the last loaded entry loads the rest: 110 entries in all and no more pages.
        waitFor(() -> playback.queueSize() == 110 && !playback.hasMore());
        assertEquals(last, playing());
        HashSet<String> ids = new HashSet<>();
        for (MediaItem item : playback.queue()) ids.add(item.id);
        // 110 distinct ids show that no page was added twice.
        assertEquals(110, ids.size());
    }

    @Test
    public void originalQualityStreamsTheFileAndSeeksInPlace() throws Exception {
        length(600000);
        signIn();
        click("设置");
        click("优先原始音质");
        type(R.id.search_input, "晚风");
        click("搜索歌曲、专辑、歌手");
        pick("晚风");
        waitFor(() -> playback.isPlaying() && find("灯火照亮归途") != null);
        MediaPlayer player = player();
        String url = source();
        byte[] file = Files.readAllBytes(new File(library, "流行/林夏/夏夜/01 晚风.wav").toPath());
        // The proxy serves the original file's bytes unchanged.
        assertTrue(Arrays.equals(Arrays.copyOfRange(file, 100, 200), read(url, "bytes=100-199")));
        click("灯火照亮归途");
        waitFor(() -> playback.position() >= 2000 && playback.isPlaying());
        // Same player and a raw position of at least 2000 ms, so the seek happened in place.
        assertTrue(player == player() && shadowOf(player).getCurrentPositionRaw() >= 2000);
        // The device cannot decode the original: playback falls back to MP3 at the same point.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        // A new player replaces the failed one and keeps the 2000 ms position.
        waitFor(() -> player() != player && playback.isPlaying());
        assertTrue(playback.position() >= 2000);
        // The first three bytes are either an "ID3" tag or start with the 0xFF frame sync.
        String mp3 = new String(read(source(), "bytes=0-2"), "ISO-8859-1");
        assertTrue(mp3, mp3.equals("ID3") || mp3.charAt(0) == 0xff);
    }

    @Test
    public void failedStreamIsRetriedUntilTheServerAnswers() throws Exception {
        play("City Lights");
        server.failStreams(true);
        HttpURLConnection connection = (HttpURLConnection) new URL(source()).openConnection();
        // The proxy passes the server's 500 status through.
        assertEquals(500, connection.getResponseCode());
        // An IO error from the player starts the retry wait instead of moving to another track.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        waitFor(() -> texts().contains("连接中断，正在等待重试…"));
        assertFalse(playback.isPlaying());
        server.failStreams(false);
        // After streams recover, the retry fires within the 2 s advanced here.
        advance(2000);
        waitFor(() -> playback.isPlaying() && !texts().contains("连接中断，正在等待重试…"));
        assertEquals("City Lights", playing());
    }

    @Test
    public void lostNetworkWaitsAndPlaysWhenItIsBack() {
        play("City Lights");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the service see
        // the network as gone.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        click("下一首");
        waitFor(() -> texts().contains("等待网络恢复…"));
        assertFalse(playback.isPlaying());
        advance(30000);
        // 30 s with no network does not start playback.
        assertFalse(playback.isPlaying());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Restoring the network and broadcasting again resumes on demo tone, the track chosen by
        // Next.
        advance(1000);
        waitFor(() -> "demo tone".equals(playing()) && playback.isPlaying() && !texts().contains("等待网络恢复…"));
    }

    @Test
    public void fullQueuePageEditsAndPlaysTheQueue() {
        play("City Lights");
        click("播放队列，10 首");
        click("队列管理");
        pick("展开完整队列");
        // The full queue page's header shows the track count.
        waitFor(() -> texts().contains("10 首歌曲 · 长按或拖动可编辑"));
        click("Blue Hour 的操作");
        // Moving up swaps Blue Hour with Astronomy.
        pick("上移");
        assertEquals(List.of("Blue Hour", "Astronomy", "City Lights"), names().subList(0, 3));
        click("Astronomy 的操作");
        pick("从队列移除");
        waitFor(() -> texts().contains("9 首歌曲 · 长按或拖动可编辑"));
        assertEquals(List.of("Blue Hour", "City Lights"), names().subList(0, 2));
        assertEquals("City Lights", playing());
        // Tapping a row on this page plays it.
        pick("Blue Hour");
        waitFor(() -> "Blue Hour".equals(playing()) && playback.isPlaying());
        click("页面操作");
        pick("清空队列");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts().contains("队列还是空的\n去音乐库选择一首歌曲吧"));
        assertFalse(playback.isPlaying() || playback.wantsPlay());
    }

    /**
     * Depth-first search that returns the first match in pre-order, or null.
     */
    static View first(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
