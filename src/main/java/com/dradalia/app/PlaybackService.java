/*
 * Runs an Android service that owns the play queue and drives one MediaPlayer for the current
 * track, playing either a locally cached file or a network stream routed through a StreamProxy.
 * Commands arrive from bound callers, start intents, audio-focus callbacks and broadcast
 * receivers. Each path ends in startTrack or stopTrack followed by changed(), which republishes
 * the state to the lock-screen controls, the notification and broadcasts. A one-second ticker on
 * the main handler runs sleep timers, network retries, stall detection, page prefetching, periodic
 * saving and progress reports. Page loads, artwork and reports run on single-thread executors and
 * post their results back to the handler, where generation counters discard results that are out
 * of date.
 */
package com.dradalia.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the focus listener so that onAudioFocusChange receives the focus changes requested in
 * acquireFocus and abandoned in pause paths, fail and stopPlayback.
 */
public final class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Start-command actions handled in onStartCommand; the notification's buttons send PREVIOUS,
     * TOGGLE and NEXT through command().
     */
    public static final String PLAY = "nomusic.PLAY";
    public static final String PAUSE = "nomusic.PAUSE";
    public static final String TOGGLE = "nomusic.TOGGLE";
    public static final String NEXT = "nomusic.NEXT";
    public static final String PREVIOUS = "nomusic.PREVIOUS";
    public static final String STOP = "nomusic.STOP";
    public static final String FORWARD = "nomusic.FORWARD";
    public static final String REWIND = "nomusic.REWIND";
    /**
     * Sent by changed() after every state change, limited to this package by setPackage.
     */
    public static final String CHANGED = "com.dradalia.app.PLAYBACK_CHANGED";
    /**
     * The same id is passed to every startForeground call, so each update replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 11;

    private final LocalBinder binder = new LocalBinder();
    /**
     * Created with no Looper argument while the service is constructed, so it is bound to the main
     * thread; every async result is posted here and touches state on the same thread as the
     * lifecycle calls.
     */
    private final Handler handler = new Handler();
    /**
     * Each executor runs one task at a time in submission order. onDestroy calls shutdown on
     * reports, so queued reports may still finish, but calls shutdownNow on artwork and pages.
     */
    private final ExecutorService reports = Executors.newSingleThreadExecutor();
    private final ExecutorService artwork = Executors.newSingleThreadExecutor();
    private final ExecutorService pages = Executors.newSingleThreadExecutor();
    /**
     * index points into this list. Items added from outside go through copy(), while items from
     * loaded pages are added as they are.
     */
    private final ArrayList<MediaItem> queue = new ArrayList<MediaItem>();
    /**
     * Stack of items left in shuffle mode, popped by previous(); remember() caps it at 500
     * entries.
     */
    private final ArrayList<MediaItem> shuffleHistory = new ArrayList<MediaItem>();
    /**
     * Play-next items that next() takes from the front. enqueue(item, true) pushes to the front,
     * so the most recent play-next item, which also sits right after the current one, plays first.
     */
    private final ArrayList<MediaItem> priority = new ArrayList<MediaItem>();
    /**
     * Items already played in the current shuffle cycle; pickUnplayed chooses only among the rest.
     */
    private final HashSet<MediaItem> shuffled = new HashSet<MediaItem>();
    private final Random random = new Random();
    private AppPrefs prefs;
    private EmbyClient client;
    private AudioCache cache;
    private AudioManager audio;
    private RemoteControlClient remote;
    private ComponentName mediaReceiver;
    private MediaPlayer player;
    private StreamProxy proxy;
    private AudioCache.Local local;
    private WifiManager.WifiLock wifiLock;
    /**
     * index -1 means there is no current item. generation is bumped by every startTrack and
     * stopTrack so that player callbacks tagged with an older value do nothing. repeat: 0 stops at
     * the end, 1 wraps the queue, 2 repeats the track on natural completion.
     */
    private int index = -1, generation, queueRevision, repeat = 1;
    /**
     * desiredPlay is the intent to play and can be true while no player is running (buffering,
     * retry wait, page wait). original means the current track plays the original file, which can
     * be seeked in place. fallback forces a transcoded stream after an original one fails.
     * reported means a start report was sent, which allows progress and stop reports.
     */
    private boolean shuffle, fallback, reported, original, prepared, buffering, desiredPlay;
    /**
     * transientResume is set only by a transient focus loss while playing, so a later focus gain
     * resumes; every user-driven pause or play clears it.
     */
    private boolean waitingNetwork, ducked, registered, sleepAfter, fadeSleep, transientResume;
    private QueueSource source;
    /**
     * sourceTrimmed means the queue no longer holds the source from its first item, so reaching
     * the end must reload the source instead of wrapping. pageLoading blocks overlapping page
     * requests. waitingPage means playback is held until the next page arrives.
     */
    private boolean sourceTrimmed, pageLoading, waitingPage;
    /**
     * sourceGeneration is bumped whenever the source is replaced or dropped, so a page result
     * still in flight for the old source is ignored.
     */
    private int sourceGeneration, pageFailures;
    private long pageRetryAt;
    /**
     * offset is non-zero only for a transcoded stream started mid-track, where the player counts
     * from zero; seekTarget -1 means no seek is pending; stalledSince and lastMotion drive the
     * stall detector.
     */
    private long savedPosition, offset, seekTarget = -1, stalledSince, lastMotion;
    /**
     * sleepAt and retryAt are elapsedRealtime deadlines; sleepAt 0 means no timed sleep.
     */
    private long sleepAt, retryAt, lastReport, lastPersist;
    private boolean lastOnline;
    /**
     * upstreamStatus holds the last HTTP status passed back by the proxy, and 0 when none has
     * arrived for this track.
     */
    private int retryCount, upstreamStatus;
    /**
     * The requested level before ducking; applyVolume scales it by 0.2 while ducked, so ending a
     * duck restores this value.
     */
    private float volume = 1f;
    private String session = "", error = "";
    private Bitmap cover;
    private final SystemArtwork systemArtwork = new SystemArtwork();

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Cleared before pausing so a later focus gain does not resume output that was cut off
            // by the audio route change.
            transientResume = false;
            pause();
        }
    };

    private final BroadcastReceiver network = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            boolean online = online();
            // Only an offline-to-online transition clears the deadlines, so the ticker retries the
            // track or the page load on its next run instead of waiting out the backoff.
            if (online && !lastOnline) {
                if (waitingNetwork) retryAt = 0;
                // Make the next reconnect eligible for an immediate page load.
                if (pageFailures > 0) pageRetryAt = 0;
            }
            lastOnline = online;
        }
    };
    private final BroadcastReceiver sessions = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // A client that still matches the current session needs no rebuild, so repeated
            // broadcasts are ignored.
            if (client.currentSession()) return;
            EmbyClient oldClient = client;
            // terminal false skips the /Stopped report, which would otherwise go out through a
            // client whose session has changed.
            stopTrack(false);
            cancelSleepInternal();
            waitingPage = false;
            pageLoading = false;
            // Bumping the generation makes any page result still in flight for the old client drop
            // itself.
            sourceGeneration++;
            transientResume = false;
            audio.abandonAudioFocus(PlaybackService.this);
            client = new EmbyClient(prefs);
            cache.cancelStale();
            // The same account keeps its queue; a different account clears every queue structure
            // and reloads whatever restore() finds in the preferences.
            if (!client.sameAccount(oldClient)) {
                queue.clear(); priority.clear(); shuffleHistory.clear(); shuffled.clear();
                source = null; index = -1; savedPosition = 0; cover = null;
                sourceTrimmed = false;
                restore(); queueRevision++;
            }
            // An error shows only when an account is configured but the new client is not
            // authenticated; no account at all leaves the error empty.
            error = client.authenticated() || !prefs.hasAccount()
                    ? "" : "Emby 登录已失效";
            if (!client.authenticated()) stopForeground(true);
            updateMetadata(); persist(); changed();
        }
    };

    /**
     * Reschedules itself one second after each run; onCreate posts it first and onDestroy removes
     * it with the other callbacks.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            long now = SystemClock.elapsedRealtime();
            if (sleepAt != 0) {
                if (now >= sleepAt) {
                    cancelSleepInternal();
                    stopPlayback(false);
                } else if (fadeSleep) {
                    // Fading timed sleep: volume is the milliseconds left divided by 8000, clamped
                    // to 0.05 to 1. For example, 4000 ms left gives 0.5, and 20000 ms gives 1.
                    applyVolume(Math.max(.05f, Math.min(1f, (sleepAt - now) / 8000f)));
                }
            } else if (sleepAfter && fadeSleep && duration() > 0) {
                // Sleep-after-track fades over the end of the track instead. With duration 200000
                // and position 196000, the volume is 0.5.
                applyVolume(Math.max(.05f, Math.min(1f, (duration() - position()) / 8000f)));
            }
            if (waitingNetwork && desiredPlay && now >= retryAt) {
                // A cached local copy lets the retry go ahead even while offline.
                if (!online() && !localAvailable()) {
                    // Still offline: probe again shortly.
                    retryAt = now + 4000;
                } else {
                    waitingNetwork = false;
                    startTrack(savedPosition, true);
                }
            }
            // Stall detection covers prepared network playback only and pauses while a seek is
            // pending, because position() then returns the fixed target.
            if (desiredPlay && prepared && player != null && local == null
                    && seekTarget < 0) {
                long current = position();
                // The position has to move more than 100 ms past the last recorded motion to
                // count. After 18 seconds without such motion, streamFailed runs with stalled
                // true, which schedules a retry when playback is wanted.
                if (current > lastMotion + 100) {
                    lastMotion = current;
                    stalledSince = now;
                } else if (now - stalledSince >= 18000) {
                    streamFailed(current, true);
                }
                // prepared is checked again because streamFailed above may have released the
                // player. savedPosition only grows here, so a retry resumes from the furthest
                // point reached.
                if (prepared) savedPosition = Math.max(savedPosition, current);
            }
            // Prefetching is skipped while a network retry is pending and runs only when playback
            // is wanted or held for a page.
            if ((desiredPlay || waitingPage) && !waitingNetwork
                    && shouldPrefetch()) loadMore();
            // Saving every 5 s and progress reports every 10 s run only while audio is actually
            // playing.
            if (isPlaying() && now - lastPersist >= 5000) {
                persist(); lastPersist = now;
            }
            if (isPlaying() && now - lastReport >= 10000) {
                report("/Progress");
                lastReport = now;
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        prefs = new AppPrefs(this);
        client = new EmbyClient(prefs);
        cache = AudioCache.get(this);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaReceiver = new ComponentName(this, MediaButtonReceiver.class);
        // Lock-screen and headset buttons are delivered as ACTION_MEDIA_BUTTON broadcasts to
        // MediaButtonReceiver through this PendingIntent.
        PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(mediaReceiver), PendingIntent.FLAG_UPDATE_CURRENT);
        remote = new RemoteControlClient(broadcast);
        remote.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifi != null) {
            // The lock is not reference counted, so one release undoes any number of acquires;
            // holdWifi relies on isHeld to keep the calls balanced.
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NoMusic:stream");
            wifiLock.setReferenceCounted(false);
        }
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        registerReceiver(network, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(sessions, new IntentFilter(AppPrefs.SESSION_CHANGED));
        // Sets the starting state so the first connectivity broadcast is compared with the real
        // state at creation.
        lastOnline = online();
        restore();
        // A restored item gets lock-screen controls and metadata without requesting focus or
        // starting playback.
        if (current() != null) { registerRemote(); updateMetadata(); }
        handler.post(ticker);
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    /**
     * FORWARD and REWIND move by 15 s, and seek() clamps the result. START_STICKY lets the system
     * recreate the service, in which case intent is null and no action runs.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent == null ? null : intent.getAction();
        if (TOGGLE.equals(action)) toggle();
        else if (PLAY.equals(action)) play();
        else if (PAUSE.equals(action)) pause();
        else if (NEXT.equals(action)) next(false);
        else if (PREVIOUS.equals(action)) previous();
        else if (STOP.equals(action)) stopPlayback(false);
        else if (FORWARD.equals(action)) seek(position() + 15000);
        else if (REWIND.equals(action)) seek(position() - 15000);
        return START_STICKY;
    }

    /**
     * Returns null whenever index is out of range, including -1, so callers check current()
     * instead of index.
     */
    public MediaItem current() {
        return index >= 0 && index < queue.size() ? queue.get(index) : null;
    }
    /**
     * Returns a new list, so callers cannot change the queue structure, though the items inside
     * are the same objects.
     */
    public List<MediaItem> queue() { return new ArrayList<MediaItem>(queue); }
    public int queueSize() { return queue.size(); }
    public int queueRevision() { return queueRevision; }
    public int index() { return index; }
    /**
     * MediaPlayer.isPlaying throws IllegalStateException in some player states, which is treated
     * as not playing.
     */
    public boolean isPlaying() {
        try { return prepared && player != null && player.isPlaying(); }
        catch (IllegalStateException e) { return false; }
    }
    public boolean isBuffering() { return buffering; }
    public boolean isOfflinePlayback() { return local != null; }
    public boolean hasMore() { return source != null && source.more(); }
    public boolean allRandom() { return source != null && source.random(); }
    public boolean sleepAfterTrack() { return sleepAfter; }
    public long sleepRemaining() {
        return sleepAt == 0 ? 0 : Math.max(0, sleepAt - SystemClock.elapsedRealtime());
    }
    public boolean wantsPlay() { return desiredPlay; }
    public String error() { return error; }
    public boolean shuffle() { return shuffle; }
    public int repeat() { return repeat; }
    public Bitmap cover() { return cover; }

    /**
     * The item's known duration is preferred. Otherwise the player's duration plus offset is used,
     * because a transcoded stream started at offset reports only the remaining length. The result
     * is 0 before preparation.
     */
    public long duration() {
        if (current() != null && current().durationMs > 0) return current().durationMs;
        try { return prepared && player != null ? Math.max(0, player.getDuration()) + offset : 0; }
        catch (IllegalStateException e) { return 0; }
    }

    /**
     * A pending seek target takes priority, so the position does not jump back while the seek
     * runs. Without a prepared player, the last saved position is returned.
     */
    public long position() {
        if (seekTarget >= 0) return seekTarget;
        try {
            return prepared && player != null
                    ? Math.max(0, player.getCurrentPosition()) + offset : savedPosition;
        } catch (IllegalStateException e) { return savedPosition; }
    }

    public void playQueue(List<MediaItem> items, int start) {
        playQueue(items, start, null);
    }

    /**
     * Does nothing unless start points at an audio item and an account exists. Non-audio items are
     * filtered out and start is remapped: items [audio, video, audio] with start 2 give a two-item
     * queue with index 1.
     */
    void playQueue(List<MediaItem> items, int start, QueueSource queueSource) {
        if (start < 0 || start >= items.size() || !items.get(start).isAudio()
                || !prefs.hasAccount()) return;
        stopTrack();
        client = new EmbyClient(prefs);
        queue.clear();
        index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isAudio()) continue;
            if (i == start) index = queue.size();
            queue.add(copy(items.get(i)));
        }
        source = queueSource;
        sourceTrimmed = false;
        sourceGeneration++; pageLoading = false;
        pageFailures = 0; pageRetryAt = 0;
        shuffleHistory.clear(); shuffled.clear(); priority.clear();
        queueRevision++;
        // A random source already shuffles each page in loadMore, so shuffle mode is turned off
        // for it.
        if (allRandom()) shuffle = false;
        savedPosition = 0; cover = null; fallback = false; retryCount = 0;
        waitingPage = false; persist();
        startTrack(0, true);
    }

    /**
     * Jumps to a queue position and always restarts from 0. The cover is kept when the item is
     * unchanged, as with repeat-one, and the item is dropped from priority and counted as played
     * in the shuffle cycle.
     */
    public void select(int value) {
        if (value < 0 || value >= queue.size()) return;
        MediaItem before = current();
        stopTrack();
        waitingPage = false;
        pageRetryAt = 0;
        index = value; priority.remove(current()); shuffled.add(current());
        queueRevision++; if (current() != before) cover = null; savedPosition = 0; fallback = false;
        retryCount = 0; persist(); startTrack(0, true);
    }

    public void toggle() {
        // Checks desiredPlay as well as isPlaying so a toggle also pauses while buffering or
        // waiting for the network or a page.
        if (desiredPlay || isPlaying()) pause(); else play();
    }

    public void play() {
        if (current() == null || !prefs.hasAccount()) return;
        transientResume = false;
        if (!acquireFocus()) return;
        retryCount = 0;
        // A prepared player with no error resumes in place without restarting the stream.
        if (prepared && player != null && error.isEmpty()) {
            desiredPlay = true;
            player.start();
            holdWifi(local == null);
            stalledSince = SystemClock.elapsedRealtime();
            report("/Progress");
        } else if (player != null && buffering && error.isEmpty()) {
            desiredPlay = true;
            holdWifi(local == null);
        } else if (waitingPage) {
            desiredPlay = true;
            pageRetryAt = 0;
            loadMore();
            return;
        } else {
            fallback = false;
            waitingNetwork = false;
            // A player kept after an error, such as refused focus, is released before the restart.
            stopTrack(false);
            startTrack(savedPosition, true);
            return;
        }
        changed();
    }

    public void pause() {
        transientResume = false;
        desiredPlay = false;
        waitingNetwork = false;
        waitingPage = false;
        // buffering stays true only while a player is still preparing; the value is read before
        // anything else is reset.
        buffering = !prepared && player != null;
        error = "";
        if (isPlaying()) player.pause();
        // Captured after pausing so a later play(), persist() or retry starts from here.
        savedPosition = position();
        holdWifi(false);
        persist();
        report("/Progress");
        changed();
    }

    /**
     * completed is true only from the completion listener. Checks run in order: sleep after track,
     * repeat-one, play-next items, shuffle pick, sequential step, then end-of-queue handling.
     */
    public void next(boolean completed) {
        if (queue.isEmpty()) return;
        if (completed && sleepAfter) {
            cancelSleepInternal();
            stopTrack();
            savedPosition = 0;
            stopPlayback(false);
            return;
        }
        // Repeat-one applies only to natural completion; a manual next still moves on.
        if (completed && repeat == 2) { select(index); return; }
        if (!priority.isEmpty()) {
            // A play-next item that is no longer in the queue gives -1 and falls through to the
            // normal order.
            int priorityIndex = queue.indexOf(priority.remove(0));
            if (priorityIndex >= 0) {
                if (shuffle) remember();
                select(priorityIndex);
                return;
            }
        }
        int value = index + 1;
        // The current item is marked played first so it cannot be picked again in this cycle.
        if (shuffle && queue.size() > 1) {
            shuffled.add(current());
            value = pickUnplayed();
            // When the cycle is exhausted and no more pages remain, a repeating queue starts a new
            // cycle that still excludes the current item.
            if (value < 0 && !hasMore() && repeat != 0) {
                shuffled.clear(); shuffled.add(current()); value = pickUnplayed();
            }
            if (value >= 0) remember();
        }
        if (value < 0 || value >= queue.size()) {
            // An exhausted source that repeats but is not fully in the queue (random, or history
            // trimmed) is rebuilt: a new random ordering, or the same spec from offset 0. Pages
            // then load again instead of wrapping to index 0.
            if (source != null && !source.more() && repeat > 0
                    && (source.random() || sourceTrimmed)) {
                source = source.random()
                        ? QueueSource.random(source.total, random)
                        : new QueueSource(source.spec, 0, source.total);
                sourceTrimmed = true;
                sourceGeneration++;
                pageLoading = false; pageFailures = 0;
            }
            // More pages exist: playback is held with a waiting message until loadMore's callback
            // selects the first new item.
            if (hasMore()) {
                stopTrack();
                waitingPage = true;
                desiredPlay = true;
                buffering = true;
                pageRetryAt = 0;
                error = "正在补充播放队列…";
                persist();
                changed();
                loadMore();
                return;
            }
            if (repeat == 0) { stopPlayback(false); return; }
            value = 0;
        }
        select(value);
    }

    /**
     * Reservoir sampling in one pass: the k-th unplayed item replaces the choice with probability
     * 1/k, so each unplayed item is equally likely. With three unplayed, the first survives with 1
     * × 1/2 × 2/3 = 1/3. Returns -1 when all are played.
     */
    private int pickUnplayed() {
        int choice = -1, seen = 0;
        for (int i = 0; i < queue.size(); i++)
            if (!shuffled.contains(queue.get(i))
                    && random.nextInt(++seen) == 0) choice = i;
        return choice;
    }

    private void remember() { shuffleHistory.add(current()); if (shuffleHistory.size() > 500) shuffleHistory.remove(0); }

    /**
     * More than 3 s into a track restarts it instead of going back. This is skipped while waiting
     * for the network or a page, when position() only reflects the saved position.
     */
    public void previous() {
        if (current() == null) return;
        if (position() > 3000 && !waitingNetwork && !waitingPage) { seek(0); return; }
        int value = -1;
        if (shuffle && !shuffleHistory.isEmpty())
            value = queue.indexOf(shuffleHistory.remove(shuffleHistory.size() - 1));
        // Without shuffle history, steps back one. At the start it wraps to the last item when
        // repeat is on, and otherwise stays at 0.
        if (value < 0) value = index <= 0 ? (repeat > 0 ? queue.size() - 1 : 0) : index - 1;
        select(value);
    }

    private static MediaItem copy(MediaItem item) {
        // Rebuilding from JSON gives the queue its own instance; if serialising fails, the
        // caller's object is used.
        try { return new MediaItem(item.toJson()); }
        catch (Exception ignored) { return item; }
    }

    public void enqueue(MediaItem item, boolean next) {
        if (!item.isAudio() || !prefs.hasAccount()) return;
        MediaItem copy = copy(item);
        // On an empty queue the item becomes current without starting playback. With next set, it
        // goes right after the current item and to the front of priority.
        if (index < 0) { queue.add(copy); index = 0; }
        else if (next) { queue.add(index + 1, copy); priority.add(0, copy); }
        else queue.add(copy);
        queueRevision++; persist(); updateMetadata(); changed();
    }

    public void move(int source, int target) {
        if (source < 0 || source >= queue.size() || target < 0 || target >= queue.size()
                || source == target) return;
        MediaItem currentItem = current();
        MediaItem moved = queue.remove(source);
        queue.add(target, moved);
        priority.remove(moved);
        // The current item is found again by lookup because removing and inserting shift its
        // position; the moved item loses play-next status.
        index = queue.indexOf(currentItem);
        queueRevision++; persist(); changed();
    }

    public void remove(int value) {
        if (value < 0 || value >= queue.size()) return;
        MediaItem removed = queue.get(value);
        MediaItem currentItem = current();
        boolean removedCurrent = removed == currentItem;
        boolean wasPlaying = desiredPlay;
        if (removedCurrent) stopTrack();
        queue.remove(value);
        priority.remove(removed); shuffled.remove(removed); shuffleHistory.removeAll(Collections.singleton(removed));
        if (removedCurrent) {
            waitingPage = false;
            // The item that slides into the removed slot becomes current, or the new last item:
            // removing current index 4 of 5 gives index 3.
            index = queue.isEmpty() ? -1 : Math.min(value, queue.size() - 1);
            savedPosition = 0;
            cover = null;
            retryCount = 0;
            fallback = false;
            error = "";
        } else index = queue.indexOf(currentItem);
        queueRevision++; persist();
        // A removed current track continues with the next one if playback was wanted, or waits for
        // a page if the queue ran empty but the source has more; otherwise the service goes idle.
        if (removedCurrent && wasPlaying && current() != null) startTrack(0, true);
        else if (removedCurrent && wasPlaying && hasMore()) {
            waitingPage = true; desiredPlay = true; buffering = true; loadMore(); changed();
        } else {
            if (current() == null) {
                stopForeground(true); audio.abandonAudioFocus(this);
            }
            updateMetadata(); changed();
        }
    }

    private boolean shouldPrefetch() {
        // Prefetches when three or fewer items remain: unplayed items in shuffle mode, or items
        // after index otherwise. Size 50 with index 47 leaves 2, so a page loads.
        return hasMore() && (waitingPage || (shuffle
                ? queue.size() - shuffled.size() : queue.size() - index - 1) <= 3);
    }

    private void loadMore() {
        if (!hasMore() || pageLoading
                || SystemClock.elapsedRealtime() < pageRetryAt) return;
        if (!client.authenticated()) {
            if (waitingPage) {
                waitingPage = false;
                buffering = false;
                desiredPlay = false;
                error = "请重新登录以加载更多歌曲";
                changed();
            }
            return;
        }
        if (!online()) {
            pageRetryAt = SystemClock.elapsedRealtime() + 4000;
            if (waitingPage && !error.equals("等待网络恢复…")) {
                error = "等待网络恢复…";
                changed();
            }
            return;
        }
        // Shows buffering while playback waits on this page.
        if (waitingPage && !buffering) { buffering = true; changed(); }
        // Source, generation, offset and client are captured on the main thread; the worker reads
        // only these copies.
        QueueSource currentSource = source;
        int expectedSource = sourceGeneration;
        int offset = currentSource.offset();
        EmbyClient currentClient = client;
        pageLoading = true;
        pages.execute(() -> {
            try {
                EmbyClient.Page page = currentClient.browse(currentSource.spec, offset, EmbyClient.PAGE_SIZE);
                // Random sources shuffle each page on the worker before posting, so the queue
                // order is already random.
                if (currentSource.random()) Collections.shuffle(page.items);
                handler.post(() -> {
                    // Drops the result if the source was replaced or the login changed while the
                    // request ran.
                    if (expectedSource != sourceGeneration || !currentClient.currentSession()) return;
                    pageLoading = false; pageFailures = 0; pageRetryAt = 0;
                    currentSource.advance(page);
                    int oldSize = queue.size();
                    for (MediaItem item : page.items)
                        if (item.isAudio()) queue.add(item);
                    queueRevision++; persist();
                    // When playback waits on this page: new audio selects the first new item, or a
                    // random unplayed one in shuffle mode. An empty page from a finished source
                    // moves on or stops, and an empty page with more to come loads the next page
                    // at once.
                    if (waitingPage && desiredPlay) {
                        if (queue.size() > oldSize) {
                            waitingPage = false;
                            if (shuffle) {
                                int next = pickUnplayed();
                                if (next >= 0) { remember(); select(next); }
                                else select(oldSize);
                            } else select(oldSize);
                        } else if (!hasMore()) {
                            waitingPage = false;
                            if (current() == null) stopPlayback(false);
                            else next(false);
                        } else loadMore();
                    }
                    if (!waitingPage) trimHistory();
                    changed();
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (expectedSource != sourceGeneration || !currentClient.currentSession()) return;
                    pageLoading = false;
                    // pageFailures feeds backoff(): the first failure waits 2 s, the third 8 s,
                    // the sixth and later 60 s.
                    pageRetryAt = SystemClock.elapsedRealtime() + backoff(++pageFailures);
                    // A status below 500 drops the source entirely and stops waiting; server and
                    // connection errors keep it and retry after the backoff.
                    if (e instanceof EmbyClient.ApiException
                            && ((EmbyClient.ApiException) e).status < 500) {
                        source = null;
                        waitingPage = false; buffering = false;
                        // Intent to play survives only if the current track is still actually
                        // playing.
                        desiredPlay = isPlaying(); persist();
                    }
                    // A failed page request does not interrupt the current song;
                    // the error is only shown when nothing plays or playback
                    // is waiting for this page.
                    if (!desiredPlay || waitingPage) {
                        error = EmbyClient.message(e)
                                + (waitingPage ? " · 将自动重试" : "");
                        changed();
                    }
                });
            }
        });
    }

    private void trimHistory() {
        // For ordered sources, drop old history so long playback stays bounded.
        // Nothing is trimmed while play-next items lie in the trimmed range.
        if (source == null || shuffle || queue.size() < 600 || index < 100) return;
        int remove = index - 50;
        // subList is a view of the queue, so old.clear() removes the items from the queue itself.
        // The removeAll calls must run before it, while the view still holds them.
        List<MediaItem> old = queue.subList(0, remove);
        if (!Collections.disjoint(old, priority)) return;
        shuffled.removeAll(old); shuffleHistory.removeAll(old);
        old.clear(); index -= remove; sourceTrimmed = true; queueRevision++;
        persist();
    }

    public void seek(long requested) {
        if (current() == null) return;
        // Clamps to 0 through duration minus 500 ms. With an unknown duration of 0, every seek
        // becomes 0.
        requested = Math.max(0, Math.min(requested, Math.max(0, duration() - 500)));
        boolean wasPlaying = desiredPlay;
        waitingPage = false;
        // Without a player, the target is only stored for the next start; a pending network retry
        // is made due at once.
        if (player == null) {
            savedPosition = requested; retryCount = 0;
            if (waitingNetwork) retryAt = 0; persist(); changed(); return;
        }
        // Only local files and original streams seek inside the player. A transcoded stream is
        // restarted with a new start offset, keeping the play or pause intent.
        if (prepared && (local != null || original)) {
            seekPlayer(player, requested); persist(); changed();
        } else { stopTrack(); startTrack(requested, wasPlaying); }
    }

    /**
     * Cycles 0, 1, 2 and back to 0.
     */
    public void cycleRepeat() { repeat = (repeat + 1) % 3; persist(); changed(); }
    public void toggleShuffle() {
        shuffle = !shuffle;
        // Switching modes starts shuffle bookkeeping fresh, so previous() cannot return to items
        // from the other mode.
        shuffleHistory.clear(); shuffled.clear();
        persist(); changed();
    }
    public void refreshMetadata() { persist(); updateMetadata(); changed(); }

    void sleep(long delayMs, boolean afterTrack, boolean fade) {
        // Any earlier timer is cancelled first. A delay of 0 arms only the after-track mode, so a
        // timed sleep and sleep-after-track never both run.
        cancelSleepInternal();
        sleepAfter = afterTrack; fadeSleep = fade;
        if (delayMs > 0) sleepAt = SystemClock.elapsedRealtime() + delayMs;
        changed();
    }

    private void cancelSleepInternal() {
        // Also restores full volume, undoing any fade in progress.
        sleepAt = 0; sleepAfter = false; fadeSleep = false; applyVolume(1f);
    }

    private boolean acquireFocus() {
        int result = audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            error = "暂时无法获得音频焦点，请稍后重试";
            desiredPlay = false; changed(); return false;
        }
        // No gain callback follows a granted request, so a duck that ended in a loss ends here.
        ducked = false; applyVolume(volume);
        // Lock-screen controls are registered only once focus is held; registerRemote ignores
        // repeat calls.
        registerRemote(); return true;
    }

    private void registerRemote() {
        if (registered) return;
        audio.registerMediaButtonEventReceiver(mediaReceiver);
        audio.registerRemoteControlClient(remote); registered = true;
    }

    private boolean online() {
        ConnectivityManager connectivity =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // No connectivity service or no active network counts as offline.
        return active != null && active.isConnected();
    }

    private boolean localAvailable() {
        // Asks the cache with the same quality choice startTrack would make, so a retry while
        // offline goes ahead only when a matching file exists.
        return current() != null && cache.local(client, current(),
                prefs.bool("original", false) && !fallback, true) != null;
    }

    /**
     * controlPlayback false prepares the track without requesting focus and leaves it paused. Each
     * call sets a new generation that every listener below checks.
     */
    private void startTrack(long startAt, boolean controlPlayback) {
        if (current() == null || !prefs.hasAccount()) return;
        if (controlPlayback && !acquireFocus()) return;
        savedPosition = startAt;
        boolean byOriginal = prefs.bool("original", false) && !fallback;
        // The last argument is true whenever the network or the login is unavailable.
        local = cache.local(client, current(), byOriginal, !online() || !client.authenticated());
        // Paired with protect(null) in stopTrack.
        cache.protect(local);
        if (local == null && !client.authenticated()) {
            fail("请重新登录 Emby，或播放已下载歌曲");
            return;
        }
        // No local copy while offline: with playback control, a backoff retry is scheduled;
        // otherwise only the state is published.
        if (local == null && !online()) {
            if (controlPlayback) scheduleRetry(startAt);
            else changed();
            return;
        }
        int expected = ++generation;
        // A local file decides original from how it was stored; a network stream follows the
        // quality preference and the fallback flag.
        session = UUID.randomUUID().toString(); original = local == null ? byOriginal : local.original;
        // A transcoded stream started at 90000 ms gets offset 90000 and StartTimeTicks 900000000,
        // since the request counts 10000 ticks per millisecond.
        offset = original || local != null ? 0 : startAt;
        desiredPlay = controlPlayback; prepared = false; buffering = true; error = ""; reported = false;
        upstreamStatus = 0; seekTarget = -1; lastMotion = startAt;
        stalledSince = SystemClock.elapsedRealtime();
        waitingNetwork = false; updateMetadata();
        holdWifi(controlPlayback && local == null); changed();
        try {
            String dataSource;
            if (local != null) dataSource = local.file.getAbsolutePath();
            else {
                String url = client.streamPath(current(), original, session);
                if (!original && startAt > 0) url += "&StartTimeTicks=" + startAt * 10000L;
                // The proxy gets the cache only for original or from-the-start streams with
                // audio_cache on, so the cache never sees a stream that starts mid-track. Status
                // callbacks are posted to the handler, and 401 or 403 fails at once.
                proxy = new StreamProxy(client, url, (original || startAt == 0)
                        && prefs.bool("audio_cache", true) ? cache : null, current(), original, code ->
                        handler.post(() -> {
                            if (expected != generation) return;
                            upstreamStatus = code;
                            if (code == 401 || code == 403)
                                fail(new EmbyClient.ApiException(code).getMessage());
                        }));
                dataSource = proxy.url();
            }
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(mp -> {
                if (expected != generation || player != mp) return;
                prepared = true; buffering = false;
                // After 6 s, if the same item still plays, the cache is asked to warm it with the
                // client and quality captured now.
                if (local == null && desiredPlay && prefs.bool("audio_cache", true)) {
                    EmbyClient warmClient = client;
                    MediaItem warmItem = current();
                    boolean warmOriginal = original;
                    handler.postDelayed(() -> {
                        if (expected == generation && desiredPlay && current() != null
                                && warmItem.id.equals(current().id))
                            cache.warm(warmClient, warmItem, warmOriginal);
                    }, 6000);
                }
                stalledSince = SystemClock.elapsedRealtime();
                lastMotion = savedPosition;
                // Local files and original streams start at zero and seek to the saved position; a
                // transcoded stream already starts at its offset.
                if (local != null || original)
                    if (savedPosition > 0) seekPlayer(mp, savedPosition);
                applyVolume(volume);
                // A track prepared while paused releases the Wi-Fi lock instead of starting.
                if (desiredPlay) mp.start(); else holdWifi(false);
                // The start report goes out only for network playback and enables later progress
                // and stop reports.
                if (local == null) { report(""); reported = true; }
                persist(); changed();
            });
            player.setOnSeekCompleteListener(mp -> {
                if (expected != generation) return;
                // Clearing seekTarget first lets position() read the player again.
                seekTarget = -1; savedPosition = position(); lastMotion = savedPosition;
                stalledSince = SystemClock.elapsedRealtime();
                report("/Progress"); persist(); changed();
            });
            player.setOnCompletionListener(mp -> {
                if (expected != generation || !desiredPlay) return;
                long observed = Math.max(savedPosition, position());
                // A stream that completes well before the known duration is
                // treated as an interruption and resumed from the last position.
                if (local == null && duration() > 0 && observed + 5000 < duration())
                    streamFailed(observed, true);
                else next(true);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                if (expected == generation) streamFailed(Math.max(savedPosition, position()), false);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (expected != generation) return false;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) { buffering = true; changed(); }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) { buffering = false; changed(); }
                return false;
            });
            if (local == null) player.setDataSource(dataSource);
            else {
                // The descriptor can be closed once setDataSource returns, so try-with-resources
                // closes the stream right away.
                try (FileInputStream stream = new FileInputStream(local.file)) {
                    player.setDataSource(stream.getFD());
                }
            }
            player.prepareAsync();
            MediaItem item = current(); EmbyClient currentClient = client;
            // Artwork is fetched only when no cover is held; select and remove reset the cover
            // when the item changes.
            if (currentClient.authenticated() && online() && cover == null)
                artwork.execute(() -> {
                    Bitmap image = null; try { image = currentClient.image(item); } catch (Exception ignored) {}
                    Bitmap loaded = image;
                    handler.post(() -> { if (expected == generation) { cover = loaded; updateMetadata(); changed(); } });
                });
            // Watchdog: a player still unprepared and buffering after 26 s is treated as a stall.
            handler.postDelayed(() -> {
                if (expected == generation && !prepared && buffering) streamFailed(savedPosition, true);
            }, 26000);
        } catch (Exception e) { streamFailed(startAt, false); }
    }

    private void seekPlayer(MediaPlayer mp, long milliseconds) {
        // The target is recorded before seekTo so position() reports it at once and the stall
        // detector waits for motion from there.
        seekTarget = milliseconds; savedPosition = milliseconds; lastMotion = milliseconds;
        stalledSince = SystemClock.elapsedRealtime();
        // seekTo takes an int, so very large millisecond values are clamped.
        mp.seekTo((int) Math.min(Integer.MAX_VALUE, milliseconds));
        int expected = generation;
        // If no seek-complete callback clears the target within 4 s, it is cleared here so
        // position() reads the player again.
        handler.postDelayed(() -> {
            if (expected == generation && seekTarget == milliseconds) {
                seekTarget = -1; lastMotion = position();
                stalledSince = SystemClock.elapsedRealtime();
            }
        }, 4000);
    }

    private static long backoff(int attempt) {
        // 2000 shifted left by min(5, attempt - 1), capped at 60000: attempts 1 to 5 give 2, 4, 8,
        // 16 and 32 s, and attempt 6 or later gives 60 s.
        return Math.min(60000, 2000L << Math.min(5, Math.max(0, attempt - 1)));
    }

    private void scheduleRetry(long position) {
        // stopTrack clears desiredPlay, so it runs first and the intent to play is set again
        // afterwards for the ticker's retry.
        stopTrack(false); savedPosition = position; waitingNetwork = true;
        desiredPlay = true; buffering = true;
        retryAt = SystemClock.elapsedRealtime() + backoff(++retryCount);
        error = online() ? "连接中断，正在等待重试…" : "等待网络恢复…";
        persist(); changed();
    }

    /**
     * Decision order: an auth status fails; a broken local file is dropped and streamed instead;
     * an ended session fails; while playing, offline failures, stalls and server errors retry; an
     * original stream falls back to transcoded once; anything else fails.
     */
    private void streamFailed(long position, boolean stalled) {
        boolean wasPlaying = desiredPlay;
        if (upstreamStatus == 401 || upstreamStatus == 403) {
            fail(new EmbyClient.ApiException(upstreamStatus).getMessage()); return;
        }
        if (local != null) {
            AudioCache.Local broken = local;
            // The position is saved after stopTrack, which would overwrite it, and the broken file
            // is invalidated before any restart.
            stopTrack(false); savedPosition = position; cache.invalidate(broken);
            if (client.authenticated() && online()) startTrack(position, wasPlaying);
            else fail("离线音频无法播放，请联网后重新下载");
            return;
        }
        if (!client.currentSession()) {
            fail("Emby 登录已失效，请重新登录"); return;
        }
        if (wasPlaying) {
            // Retry stalls, offline failures and server or connection errors;
            // other failures fall through to the original-audio fallback.
            if (!online() || stalled) { scheduleRetry(position); return; }
            // upstreamStatus 0 means no status was received. It is handled like a server error.
            if (upstreamStatus == 0 || upstreamStatus >= 500) { scheduleRetry(position); return; }
        }
        if (original && !fallback) {
            // Falls back only once per track, since select, playQueue, play and remove reset
            // fallback.
            stopTrack(false); fallback = true; startTrack(position, wasPlaying);
        } else fail("播放失败，请检查网络、转码权限或切换原始音质后重试");
    }

    private void fail(String message) {
        // Ends playback with the message shown and focus released; the queue and position stay for
        // a later play().
        stopTrack(false); waitingPage = false; desiredPlay = false; buffering = false;
        error = message; audio.abandonAudioFocus(this); persist(); changed();
    }

    private void stopTrack() {
        stopTrack(true);
    }

    /**
     * terminal true also sends /Stopped. The position is read before the generation bump and
     * release, because position() still needs the live player.
     */
    private void stopTrack(boolean terminal) {
        if (reported && terminal) report("/Stopped");
        reported = false;
        savedPosition = position();
        generation++;
        if (player != null) { player.release(); player = null; }
        if (proxy != null) { proxy.close(); proxy = null; }
        local = null; cache.protect(null);
        // Clears desiredPlay; callers that keep playing, such as scheduleRetry, set it again
        // afterwards.
        seekTarget = -1; prepared = buffering = desiredPlay = waitingNetwork = false;
        holdWifi(false);
    }

    public void stopPlayback(boolean clearQueue) {
        transientResume = false; waitingPage = false; cancelSleepInternal(); stopTrack(); error = "";
        audio.abandonAudioFocus(this);
        // clearQueue also drops the source and bumps its generation, so pending page results are
        // ignored.
        if (clearQueue) {
            queue.clear(); index = -1; savedPosition = 0; cover = null;
            shuffleHistory.clear(); shuffled.clear(); priority.clear();
            source = null; sourceGeneration++; pageLoading = false;
            queueRevision++; updateMetadata();
        }
        persist(); changed();
        stopForeground(true);
        if (registered) {
            audio.unregisterMediaButtonEventReceiver(mediaReceiver);
            audio.unregisterRemoteControlClient(remote); registered = false;
        }
        // The service stops itself; onDestroy then releases receivers, executors and the ticker.
        stopSelf();
    }

    private void holdWifi(boolean on) {
        // Checking isHeld keeps acquire and release balanced on the non-counted lock.
        if (wifiLock == null) return;
        if (on && !wifiLock.isHeld()) wifiLock.acquire();
        if (!on && wifiLock.isHeld()) wifiLock.release();
    }

    private void applyVolume(float value) {
        // The requested level is stored even without a prepared player; the prepared listener
        // applies it later.
        volume = value;
        if (player != null && prepared) {
            float actual = value * (ducked ? .2f : 1f);
            player.setVolume(actual, actual);
        }
    }

    @Override public void onAudioFocusChange(int change) {
        // Permanent loss pauses and gives up focus; play() must request it again.
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            pause(); audio.abandonAudioFocus(this);
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // pause() clears transientResume, so the earlier play intent is restored after it.
            boolean wasPlaying = desiredPlay; pause(); transientResume = wasPlaying;
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking plays at 20% of the requested volume without pausing.
            ducked = true; applyVolume(volume);
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            ducked = false; applyVolume(volume);
            if (transientResume) { transientResume = false; play(); }
        }
    }

    private PendingIntent command(String action, int code) {
        // Each notification button uses its own request code, and FLAG_UPDATE_CURRENT reuses the
        // existing PendingIntent for that code.
        return PendingIntent.getService(this, code, new Intent(this, PlaybackService.class)
                .setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void updateNotification() {
        MediaItem item = current(); if (item == null) return;
        // SystemArtwork gets a builder callback and a publish callback; publishing always goes
        // through startForeground with the same id.
        systemArtwork.publish(cover, bitmap -> notification(item, bitmap),
                notification -> startForeground(NOTIFICATION_ID, notification));
    }

    private Notification notification(MediaItem item, Bitmap bitmap) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is ongoing only while playback is wanted, and an error text replaces
        // the artist line.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(item.name)
                .setContentText(error.isEmpty()
                        ? item.artist + (buffering ? " · 缓冲中" : "") : error)
                .setContentIntent(open).setOngoing(desiredPlay).setAutoCancel(false)
                .addAction(android.R.drawable.ic_media_previous, "上一首",
                        command(PREVIOUS, 1))
                .addAction(desiredPlay ? android.R.drawable.ic_media_pause
                                : android.R.drawable.ic_media_play,
                        desiredPlay ? "暂停" : "播放", command(TOGGLE, 2))
                .addAction(android.R.drawable.ic_media_next, "下一首", command(NEXT, 3));
        if (bitmap != null) builder.setLargeIcon(bitmap);
        return builder.build();
    }

    private void updateMetadata() {
        MediaItem item = current();
        // editMetadata(true) clears earlier values, so a missing item or cover removes old
        // metadata from the lock screen.
        RemoteControlClient.MetadataEditor metadata = remote.editMetadata(true);
        if (item != null) {
            metadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.name)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, item.artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, item.album)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, item.durationMs);
            if (cover != null)
                metadata.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                        SystemArtwork.copy(cover, 256));
        }
        metadata.apply();
    }

    private void changed() {
        // Buffering takes priority over playing; no current item means stopped, and anything else
        // is paused.
        int state = buffering ? RemoteControlClient.PLAYSTATE_BUFFERING
                : (isPlaying() ? RemoteControlClient.PLAYSTATE_PLAYING
                : (current() == null ? RemoteControlClient.PLAYSTATE_STOPPED
                : RemoteControlClient.PLAYSTATE_PAUSED));
        remote.setPlaybackState(state);
        // The notification is refreshed only when there is an item and either play intent, a
        // player, or an error while logged in; otherwise the last one stays until stopForeground.
        if (current() != null && (desiredPlay || player != null
                || (!error.isEmpty() && client.authenticated())))
            updateNotification();
        sendBroadcast(new Intent(CHANGED).setPackage(getPackageName()));
        // Publish the common music-player state broadcasts.
        for (String prefix : new String[]{"com.android.music", getPackageName()}) {
            for (String suffix : new String[]{".metachanged", ".playstatechanged"}) {
                sendBroadcast(new Intent(prefix + suffix)
                        .putExtra("id", current() == null ? -1L
                                : current().id.hashCode() & 0x7fffffffL)
                        .putExtra("media_id", current() == null ? "" : current().id)
                        .putExtra("track", current() == null ? "" : current().name)
                        .putExtra("artist", current() == null ? "" : current().artist)
                        .putExtra("album", current() == null ? "" : current().album)
                        .putExtra("playing", isPlaying())
                        .putExtra("position", position())
                        .putExtra("duration", duration())
                        .putExtra("package", getPackageName()));
            }
        }
    }

    private void report(String action) {
        // Reports are skipped for local files, when logged out and when offline. Progress and stop
        // reports also need a prior start report, which is the empty action.
        if (current() == null || local != null || !client.authenticated()
                || !online() || !(reported || action.isEmpty())) return;
        // Values are read on the main thread before handing off, since the worker must not read
        // service state.
        MediaItem item = current(); String sessionId = session;
        long pos = position(); boolean paused = !isPlaying();
        boolean originalAudio = original; int repeatMode = repeat;
        EmbyClient currentClient = client;
        if (!reports.isShutdown()) reports.execute(() -> {
            try {
                if (currentClient.currentSession()) currentClient.report(action, item, sessionId, pos,
                        paused, originalAudio, repeatMode);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Nothing is saved without an account or once the client's session has changed, so a stale
     * client cannot overwrite another account's queue.
     */
    private void persist() {
        if (!prefs.hasAccount() || !client.currentSession()) return;
        JSONArray values = new JSONArray();
        JSONArray upcoming = new JSONArray();
        try {
            for (MediaItem item : queue) values.put(item.toJson());
            // Play-next items are saved as queue indices, which restore() maps back to items.
            for (MediaItem item : priority) upcoming.put(queue.indexOf(item));
            prefs.store.edit().putString("queue", values.toString())
                    .putInt("queue_index", index).putString("queue_priority", upcoming.toString())
                    .putLong("position", position())
                    .putBoolean("shuffle", shuffle).putInt("repeat", repeat)
                    .putString("queue_source", source == null ? "" : source.toJson().toString())
                    .putBoolean("queue_trimmed", sourceTrimmed).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Appends to the queue, so callers clear it first. Shuffle and repeat load even without an
     * account, and repeat is clamped to 0 through 2.
     */
    private void restore() {
        shuffle = prefs.bool("shuffle", false);
        repeat = Math.max(0, Math.min(2, prefs.store.getInt("repeat", 1)));
        if (!prefs.hasAccount()) return;
        try {
            JSONArray values = new JSONArray(prefs.store.getString("queue", "[]"));
            for (int i = 0; i < values.length(); i++) {
                MediaItem item = new MediaItem(values.getJSONObject(i));
                if (item.isAudio()) queue.add(item);
            }
            index = prefs.store.getInt("queue_index", -1);
            // A saved index out of range falls back to 0, or to -1 for an empty queue.
            if (index < 0 || index >= queue.size()) index = queue.isEmpty() ? -1 : 0;
            savedPosition = Math.max(0, prefs.store.getLong("position", 0));
            JSONArray upcoming = new JSONArray(prefs.store.getString("queue_priority", "[]"));
            for (int i = 0; i < upcoming.length(); i++) {
                int value = upcoming.optInt(i, -1);
                // Priority indices outside the restored queue are skipped.
                if (value >= 0 && value < queue.size()) priority.add(queue.get(value));
            }
            String sourceValue = prefs.store.getString("queue_source", "");
            if (!sourceValue.isEmpty()) source = new QueueSource(new JSONObject(sourceValue));
            sourceTrimmed = prefs.bool("queue_trimmed", false);
        } catch (Exception ignored) { queue.clear(); index = -1; }
    }

    @Override public void onDestroy() {
        // persist runs before stopTrack while the live player can still report the position;
        // removing the callbacks stops the ticker and pending watchdogs.
        persist(); stopTrack(); handler.removeCallbacksAndMessages(null);
        unregisterReceiver(noisy); unregisterReceiver(network);
        unregisterReceiver(sessions);
        if (registered) {
            audio.unregisterMediaButtonEventReceiver(mediaReceiver);
            audio.unregisterRemoteControlClient(remote);
        }
        audio.abandonAudioFocus(this); reports.shutdown(); artwork.shutdownNow();
        pages.shutdownNow(); stopForeground(true); super.onDestroy();
    }

    /**
     * Gives in-process clients a direct reference to the service from onBind.
     */
    public final class LocalBinder extends Binder {
        public PlaybackService service() { return PlaybackService.this; }
    }
}
