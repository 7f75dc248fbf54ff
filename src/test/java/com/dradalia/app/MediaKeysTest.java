/*
 * Checks how keys from the activity, ACTION_MEDIA_BUTTON broadcasts and the boot broadcast reach
 * playback and the launcher. press sends a key-down and key-up to the activity, and broadcast
 * wraps one KeyEvent in an intent sent to the app. Both idle the main looper so the handlers have
 * run before each assertion.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;

public class MediaKeysTest extends AppTestBase {
    @Test
    public void nextKeyInFrontSkipsTrackAndBackStillNavigates() {
        signInAndPlay();
        int before = playback.index();
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Checked at once: the 3 s track would also move on by itself.
        assertEquals(before + 1, playback.index());
        // Random play opened the full player; Back returns to home.
        assertNull(find("随心播放"));
        press(KeyEvent.KEYCODE_BACK);
        waitFor(() -> find("随心播放") != null);
    }

    @Test
    public void mediaButtonBroadcastTogglesPlaybackOnFirstKeyDownOnly() {
        signInAndPlay();
        waitFor(() -> playback.isPlaying());
        // A down followed by an up of play/pause counts as one toggle, so playback no longer wants
        // to play.
        broadcast(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        broadcast(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(playback.wantsPlay());
        // A held key repeats key-downs: only the first one counts.
        broadcast(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1));
        assertFalse(playback.wantsPlay());
        // HEADSETHOOK toggles too, turning the play wish back on.
        broadcast(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(playback.wantsPlay());
    }

    @Test
    public void bootOpensTheAppOnlyWithTheSettingOn() {
        signIn();
        click("设置");
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Drains activities that were already started, so the next read sees only what the boot
        // broadcast starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        app.sendBroadcast(boot);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // With the setting on, boot starts MainActivity with FLAG_ACTIVITY_NEW_TASK, which Android
        // needs for starting an activity from a non-activity context.
        click("开机打开 NoMusic");
        app.sendBroadcast(boot);
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private void signInAndPlay() {
        signIn();
        click("随心播放");
        waitFor(() -> playback.current() != null);
    }

    private void press(int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idle();
    }

    /** Broadcasts a media key as the system does; it reaches the manifest's receiver. */
    private void broadcast(KeyEvent event) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
        idle();
    }
}
