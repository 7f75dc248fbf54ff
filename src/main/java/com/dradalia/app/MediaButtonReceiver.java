/*
 * Turns media-key and boot broadcasts into actions. Boot may open MainActivity in a new task. Key
 * events are mapped by commandForKey and sent to PlaybackService as an Intent action through
 * startService. commandForKey is static, so it can be called without a receiver instance.
 */
package com.dradalia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives media-button broadcasts (steering-wheel and headset keys while the app is in the
 * background) and the boot broadcast, which opens the player when the setting 开机打开 is on.
 */
public final class MediaButtonReceiver extends BroadcastReceiver {
    /**
     * Returns the PlaybackService action for a media key, or null for every other key so that Back
     * and the D-pad keep their usual meaning.
     */
    static String commandForKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY: return PlaybackService.PLAY;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return PlaybackService.PAUSE;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // The headset hook key toggles playback, the same as play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK: return PlaybackService.TOGGLE;
            case KeyEvent.KEYCODE_MEDIA_NEXT: return PlaybackService.NEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return PlaybackService.PREVIOUS;
            case KeyEvent.KEYCODE_MEDIA_STOP: return PlaybackService.STOP;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return PlaybackService.FORWARD;
            case KeyEvent.KEYCODE_MEDIA_REWIND: return PlaybackService.REWIND;
            default: return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
            if (new AppPrefs(context).bool("boot", false)) {
                context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Broadcasts without a key event, or with a non-media key, send nothing.
        String command = event == null ? null : commandForKey(event.getKeyCode());
        // Only the first key-down sends a command, as in MainActivity.dispatchKeyEvent.
        if (command != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // Only the action string reaches PlaybackService; the key event itself is not passed
            // on.
            context.startService(new Intent(context, PlaybackService.class).setAction(command));
        }
    }
}
