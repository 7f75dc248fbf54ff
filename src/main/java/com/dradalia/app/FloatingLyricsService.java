/*
 * Shows the current lyric cue in a floating window near the bottom of the screen while the bound
 * PlaybackService is playing. onCreate checks the overlay permission, adds a non-focusable,
 * non-touchable TextView to the WindowManager, binds the playback service and starts a tick that
 * reruns every 300 ms on the main thread. The tick hides the window when the app flag is set or
 * nothing is playing, starts load() whenever the account-and-item key changes, and otherwise shows
 * the cue at the playback position plus the edit offset. load() fetches lyrics through
 * LyricsRepository and reads saved edits on a single background thread. A generation counter lets
 * the callbacks of a superseded track discard themselves.
 */
package com.dradalia.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FloatingLyricsService extends Service {
    /**
     * Read by the tick on each pass; while true the overlay stays hidden and the loaded track is
     * forgotten.
     */
    static volatile boolean insideApp;
    private final Handler handler = new Handler();
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    private WindowManager windows;
    private TextView line;
    private PlaybackService playback;
    private LyricsRepository.Request request;
    private LyricsRepository.Result base;
    private LyricsEdits edits = LyricsEdits.EMPTY;
    private LyricsDocument document = LyricsDocument.EMPTY;
    private AppPrefs prefs;
    private String track = "";
    /**
     * Bumped by each load() and whenever the app flag clears a loaded track; async callbacks
     * capture its value and do nothing if it has moved on.
     */
    private int generation;
    private boolean bound, destroyed;

    static boolean allowed(Context context) {
        // Before API 23 the overlay permission needs no runtime check, and
        // Settings.canDrawOverlays exists only from that level.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    @Override public void onCreate() {
        super.onCreate();
        prefs = new AppPrefs(this);
        // Stops before any window or binding exists, so onDestroy finds line null and bound false
        // and skips both cleanups.
        if (!allowed(this)) { stopSelf(); return; }
        windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        line = Ui.text(this, "", 21, 0xFFF4F0E8, true);
        line.setGravity(Gravity.CENTER);
        line.setMaxLines(3);
        Ui.pad(line, 18, 8, 18, 8);
        line.setBackground(Ui.shape(0xEE171B22, 16, this));
        line.setVisibility(View.GONE);
        // Overlays must use TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE before it; the two
        // flags keep the window from taking key focus and let touches pass through to whatever is
        // underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.y = Ui.dp(this, 32);
        // Limits the text to four fifths of the screen width, for example 864 px on a 1080 px wide
        // display.
        line.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 4 / 5);
        // If the window cannot be added, line is cleared so onDestroy does not try to remove a
        // view that was never attached.
        try { windows.addView(line, params); } catch (RuntimeException e) {
            line = null;
            stopSelf();
            return;
        }
        // Records whether binding succeeded so onDestroy only unbinds a connection that exists.
        bound = bindService(new Intent(this, PlaybackService.class), connection,
                Context.BIND_AUTO_CREATE);
        handler.post(tick);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            playback = ((PlaybackService.LocalBinder) service).service();
        }
        @Override public void onServiceDisconnected(ComponentName name) { playback = null; }
    };

    private final Runnable tick = new Runnable() { @Override public void run() {
        // playback stays null until the connection callback runs, so early ticks see no item and
        // only hide the line.
        MediaItem item = playback == null ? null : playback.current();
        if (!prefs.hasAccount()) {
            stopSelf();
            return;
        }
        if (insideApp || item == null || !playback.isPlaying()) {
            line.setVisibility(View.GONE);
            // Clearing track forces a fresh load() once the overlay may show again, and the
            // generation bump makes any pending callbacks for the old track drop their results.
            if (insideApp && !track.isEmpty()) {
                track = "";
                generation++;
            }
            handler.postDelayed(this, 300);
            return;
        }
        EmbyClient client = new EmbyClient(prefs);
        // The key pairs the account with the item id, so the same item under another account still
        // triggers a reload.
        String key = client.accountKey() + '\n' + item.id;
        if (!key.equals(track)) load(client, item, key);
        // The offset from the saved edits shifts the lookup: a position of 10000 with an offset of
        // -500 looks up the cue at 9500.
        int index = document.indexAt(playback.position() + edits.offset);
        if (index >= 0) {
            LyricsDocument.Cue cue = document.cues.get(index);
            String text = cue.original
                    + ((prefs.bool("lyrics_translation", true) && !cue.translation.isEmpty())
                    ? "\n" + cue.translation : "");
            // Skips setText when the text is unchanged, as the tick repeats every 300 ms.
            if (!text.contentEquals(line.getText())) line.setText(text);
            line.setVisibility(View.VISIBLE);
        } else line.setVisibility(View.GONE);
        handler.postDelayed(this, 300);
    }};

    private void load(EmbyClient client, MediaItem item, String key) {
        track = key;
        final int current = ++generation;
        // Clears the previous track's lyrics and edits at once so none of them are shown while the
        // new ones load.
        document = LyricsDocument.EMPTY;
        base = null;
        edits = LyricsEdits.EMPTY;
        if (request != null) request.cancel();
        // Applies whatever edits are held when the lyrics arrive, which may still be EMPTY if the
        // disk read has not finished.
        request = LyricsRepository.get(this).load(client, item, false, result -> {
            if (current == generation) {
                base = result;
                document = edits.apply(result).document;
            }
        });
        // Whichever of the two async results lands second produces the final document: edits read
        // after the lyrics are applied to the stored base here, and edits read first are already
        // in place when the lyrics callback runs.
        disk.execute(() -> {
            LyricsEdits saved = LyricsEdits.read(this, client, item);
            handler.post(() -> {
                // The destroyed check covers a disk task that posts after onDestroy has already
                // cleared the handler's queue.
                if (!destroyed && current == generation) {
                    edits = saved;
                    if (base != null) document = saved.apply(base).document;
                }
            });
        });
    }

    @Override public int onStartCommand(Intent intent, int flags, int start) { return START_NOT_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        // Set first so a result posted by the disk thread during teardown is ignored.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (request != null) request.cancel();
        if (bound) unbindService(connection);
        if (line != null) windows.removeView(line);
        // shutdownNow interrupts a read still in progress, and its posted result is dropped by the
        // destroyed check.
        disk.shutdownNow();
        super.onDestroy();
    }
}
