/*
 * Exercises the settings screen: the floating-lyrics overlay service, the request for overlay
 * permission, the keep-screen-on window flag and the adaptation info dialog. Robolectric only
 * records the intent for a started service, so the lyrics test builds the service from that intent
 * itself and reads its window views back through ShadowWindowManagerImpl. That test also writes an
 * .lrc file next to a track in library before signing in, so the lyrics exist when the track
 * plays.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class SettingsTest extends AppTestBase {
    @Test
    public void floatingLyricsShowTheLineAndTranslationOutsideTheApp() throws Exception {
        // Grants overlay permission up front; the second test covers the case where it is missing.
        ShadowSettings.setCanDrawOverlays(true);
        // Every media source reports a 60000 ms duration, which lets playback run under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both lines are timed at zero, so the line and its [tr:] translation apply from the first
        // moment of playback.
        Files.write(new File(library, "流行/林夏/夏夜/01 晚风.lrc").toPath(),
                "[00:00.00]晚风吹过街角\n[00:00.00][tr:]The evening wind\n".getBytes(StandardCharsets.UTF_8));
        signIn();
        click("设置");
        // The system creates the service the app asked for.
        find("悬浮歌词 · 已关闭").performClick();
        FloatingLyricsService overlay = null;
        // Finds the recorded intent that names FloatingLyricsService and creates the service from
        // that same intent.
        for (Intent started : shadowOf(app).getAllStartedServices())
            if (FloatingLyricsService.class.getName().equals(started.getComponent().getClassName()))
                overlay = Robolectric.buildService(FloatingLyricsService.class, started).create().get();
        assertNotNull(overlay);
        // overlay is reassigned in the loop, so the lambdas below need this copy, which never
        // changes.
        FloatingLyricsService service = overlay;
        click("曲库");
        click("专辑");
        click("夏夜");
        pick("晚风");
        waitFor(() -> playback.isPlaying() && find("隐藏译文") != null);
        // While playing, the overlay shows nothing; pausing shows the line and its translation,
        // and resuming hides it again.
        assertEquals(null, overlay(service));
        controller.pause();
        waitFor(() -> "晚风吹过街角\nThe evening wind".equals(overlay(service)));
        controller.resume();
        waitFor(() -> overlay(service) == null);
        click("隐藏译文");
        controller.pause();
        // After 隐藏译文 the paused overlay shows only the original line.
        waitFor(() -> "晚风吹过街角".equals(overlay(service)));
        controller.resume();
        click("退出全屏播放");
        click("设置");
        click("悬浮歌词 · 已开启");
        // Switching the setting off must stop the service; onDestroy is then called here because
        // the test created the service itself.
        assertEquals(FloatingLyricsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.onDestroy();
    }

    @Test
    public void floatingLyricsWithoutOverlayPermissionAskForIt() {
        signIn();
        click("设置");
        click("悬浮歌词 · 已关闭");
        // Without permission the toggle opens the system overlay-permission screen and the label
        // stays 已关闭.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNotNull(find("悬浮歌词 · 已关闭"));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        signIn();
        // The flag is already set right after sign-in, and each tap on 屏幕常亮 flips it.
        assertTrue(keepScreenOn());
        click("设置");
        click("屏幕常亮");
        assertFalse(keepScreenOn());
        click("屏幕常亮");
        assertTrue(keepScreenOn());
    }

    @Test
    public void adaptationInfoShowsPackageAndEdition() {
        signIn();
        click("设置");
        click("车机适配信息");
        // The dialog text is matched as one string, with its lines joined by \n.
        waitFor(() -> find("标准版\nAndroid 4.1+ · 标准媒体按键\ncom.dradalia.app") != null);
    }

    private boolean keepScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** The overlay's text, or null while it is hidden. */
    private static String overlay(FloatingLyricsService service) {
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) return ((TextView) view).getText().toString();
        return null;
    }
}
