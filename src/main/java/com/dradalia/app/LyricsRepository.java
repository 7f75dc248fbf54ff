/*
 * Fetches song lyrics from an Emby-style client and caches them in memory and as small JSON files
 * on disk, serving each result once to a callback on the main thread. load merges concurrent
 * requests for the same song under one key, then runs fetch on a two-thread pool. fetch reuses a
 * still-valid memory or disk entry, or calls retrieve, which asks the lyrics endpoint and falls
 * back to text embedded in media streams. finish stores the entry and posts it to every waiting
 * Request. Both the pending map and the memory cache are guarded by lock, and file access is
 * serialized by diskLock.
 */
package com.dradalia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class LyricsRepository {
    /**
     * Disk budget is four times AppPrefs.MIB and at most MAX_FILES files; write enforces both
     * after each save, while MAX_FILE caps a single cache file on both read and write.
     */
    private static final long MAX_DISK = 4L * AppPrefs.MIB;
    private static final int MAX_FILE = 512 * 1024;
    private static final int MAX_FILES = 256;
    /**
     * Lifetimes in milliseconds: found lyrics last 30 days, an empty answer 6 hours, and a failure
     * only 30 seconds so that the next load retries soon.
     */
    static final long FOUND_TTL = 30L * 24L * 60L * 60L * 1000L;
    static final long MISSING_TTL = 6L * 60L * 60L * 1000L;
    static final long ERROR_TTL = 30L * 1000L;
    static final int MAX_TEXT = 128 * 1024;

    interface Clock { long now(); }

    /**
     * Either text or error may be empty, but neither may be null, because display, sizeOf and the
     * constructor's parse all read them.
     */
    static final class Result {
        final String text;
        final String error;
        final LyricsDocument document;
        /**
         * The document is parsed once here, so every entry carries its parsed form and its
         * sizeBytes counts toward the memory cache budget.
         */
        Result(String text, String error) { this.text = text; this.error = error; this.document = LyricsDocument.parse(text); }
        String display() {
            if (!text.isEmpty()) return text;
            return error.isEmpty() ? "暂无可用歌词\n服务器未提供此歌曲的歌词，可补充后点击顶部刷新。" : "歌词加载失败\n" + error + "\n可点击顶部刷新重试。";
        }
    }

    interface Callback { void ready(Result result); }

    private static final class Entry {
        final Result result; final long expires;
        Entry(Result result, long expires) { this.result = result; this.expires = expires; }
    }

    /**
     * A single-use handle: deliver clears the callback before invoking it, so a result reaches a
     * caller at most once, and cancel before delivery silences it.
     */
    static final class Request {
        private volatile Callback callback;
        Request(Callback callback) { this.callback = callback; }
        void cancel() { callback = null; }
        void deliver(Result result) { Callback current = callback; callback = null; if (current != null) current.ready(result); }
    }

    private static LyricsRepository instance;
    private final File directory;
    private final Clock clock;
    private final Object lock = new Object();
    private final Object diskLock = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * Keys with a fetch in flight, mapped to every Request waiting on it; the presence of a key
     * means a worker will call finish for it.
     */
    private final Map<String, List<Request>> pending = new HashMap<>();
    /**
     * The budget of 512 * 1024 is measured in sizeOf units, roughly bytes: a 1000-character text
     * with no error costs 1000 * 2 + 128 plus the document's sizeBytes.
     */
    private final LruCache<String, Entry> memory = new LruCache<String, Entry>(512 * 1024) {
        @Override protected int sizeOf(String key, Entry value) {
            return (value.result.text.length() + value.result.error.length()) * 2 + 128
                    + value.result.document.sizeBytes;
        }
    };
    private boolean closed;

    LyricsRepository(File directory, Clock clock) {
        this.directory = directory;
        this.clock = clock;
    }

    static synchronized LyricsRepository get(Context context) {
        if (instance == null) {
            instance = new LyricsRepository(new File(context.getApplicationContext().getCacheDir(), "lyrics-v2"),
                    System::currentTimeMillis);
        }
        return instance;
    }

    /**
     * Returns a cached result without fetching; an expired entry is still returned while it has
     * text, so stale lyrics can be shown, and only an expired empty entry yields null.
     */
    Result peek(EmbyClient client, MediaItem song) {
        synchronized (lock) {
            Entry entry = memory.get(key(client, song));
            return entry == null || entry.expires <= clock.now() && entry.result.text.isEmpty() ? null : entry.result;
        }
    }

    /**
     * Requests are coalesced: if a fetch for this key is pending, the new request joins it even
     * when forceRefresh is set, and a fresh cache hit is still posted to the main thread rather
     * than delivered synchronously.
     */
    Request load(final EmbyClient client, final MediaItem song, boolean forceRefresh, final Callback callback) {
        final String key = key(client, song);
        final Request request = new Request(callback);
        synchronized (lock) {
            // After close the returned request is cancelled, so the callback never runs.
            if (closed) { request.cancel(); return request; }
            List<Request> callbacks = pending.get(key);
            if (callbacks != null) { callbacks.add(request); return request; }
            Entry entry = memory.get(key);
            if (!forceRefresh && entry != null && entry.expires > clock.now()) {
                main.post(() -> request.deliver(entry.result));
                return request;
            }
            callbacks = new ArrayList<>();
            callbacks.add(request);
            pending.put(key, callbacks);
            workers.execute(() -> fetch(key, client, song, forceRefresh));
        }
        return request;
    }

    /**
     * Runs on a worker thread; the memory cache is read under lock but disk and network work
     * happen outside it so other loads are not blocked.
     */
    private void fetch(String key, EmbyClient client, MediaItem song, boolean forceRefresh) {
        Entry old;
        synchronized (lock) { old = memory.get(key); }
        // Disk is consulted when memory has nothing or holds only a failure entry, since failure
        // entries are never written to disk.
        if (old == null || !old.result.error.isEmpty()) {
            Entry disk = read(key);
            if (disk != null) old = disk;
        }
        // Without authentication any known entry is served even if expired, because retrieve would
        // only fail with Offline.
        if (!client.authenticated() && old != null) { finish(key, old); return; }
        if (!forceRefresh && old != null && old.expires > clock.now()) { finish(key, old); return; }

        Entry next;
        try {
            String text = retrieve(client, song);
            next = new Entry(new Result(text, ""), clock.now()
                    + (text.isEmpty() ? MISSING_TTL : FOUND_TTL));
            write(key, next);
        } catch (Exception e) {
            String old_text = old == null ? "" : old.result.text;
            next = new Entry(new Result(old_text, EmbyClient.message(e)), clock.now() + ERROR_TTL);
        }
        finish(key, next);
    }

    /**
     * If the repository was closed meanwhile, the entry is dropped and nothing is delivered; close
     * already cancelled and cleared the waiters.
     */
    private void finish(String key, Entry entry) {
        List<Request> callbacks;
        synchronized (lock) {
            if (closed) return;
            memory.put(key, entry);
            callbacks = pending.remove(key);
        }
        if (callbacks != null) {
            for (Request request : callbacks) main.post(() -> request.deliver(entry.result));
        }
    }

    /**
     * Each part is prefixed with its length so that different server, user and id splits cannot
     * concatenate to the same material; the SHA-256 digest becomes 64 lowercase hex characters,
     * also used as the file name.
     */
    private static String key(EmbyClient client, MediaItem song) {
        try {
            String material = client.server.length() + ":" + client.server
                    + client.userId.length() + ":" + client.userId
                    + song.id.length() + ":" + song.id;
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(material.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) {
                out.append(Character.forDigit((b >> 4) & 15, 16));
                out.append(Character.forDigit(b & 15, 16));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Any problem reading or validating the file deletes it and returns null, so a corrupt entry
     * is treated as a miss instead of failing again on every load.
     */
    private Entry read(String key) {
        synchronized (diskLock) {
            File file = new File(directory, key + ".json");
            if (!file.isFile()) return null;
            try {
                // The length check is repeated while streaming because the file may grow between
                // the check and the read.
                if (file.length() > MAX_FILE) throw new java.io.IOException("Oversized lyric cache");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                FileInputStream input = new FileInputStream(file);
                try {
                    byte[] data = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        if (output.size() > MAX_FILE) throw new java.io.IOException("Oversized lyric cache");
                    }
                } finally { input.close(); }
                JSONObject cached = new JSONObject(output.toString("UTF-8"));
                String text = cached.getString("Text");
                long expires = cached.getLong("Expires");
                int version = cached.optInt("Version");
                if ((version != 2 && version != 3) || text.length() > MAX_TEXT || expires <= 0) {
                    throw new java.io.IOException("Invalid lyric cache");
                }
                Result result = new Result(text, "");
                // Untimed lyrics from version 2 caches count as already expired.
                if (version == 2 && !text.isEmpty() && !result.document.timed) {
                    expires = Math.min(expires, clock.now() - 1L);
                }
                // Touching the modification time marks the file as recently used for the eviction
                // order in write.
                file.setLastModified(clock.now());
                return new Entry(result, expires);
            } catch (Exception ignored) { file.delete(); return null; }
        }
    }

    /**
     * Writes to a temporary file, syncs it and renames it over the target, so readers never see a
     * partly written cache file; the temporary file is deleted in every case.
     */
    private void write(String key, Entry entry) {
        synchronized (diskLock) {
            File file = new File(directory, key + ".json");
            File temporary = new File(directory, key + ".tmp");
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) return;
                byte[] data = new JSONObject().put("Version", 3).put("Text", entry.result.text)
                        .put("Expires", entry.expires).toString().getBytes("UTF-8");
                if (data.length > MAX_FILE) return;
                FileOutputStream output = new FileOutputStream(temporary);
                try { output.write(data); output.getFD().sync(); }
                finally { output.close(); }
                if (!temporary.renameTo(file)) return;
                File[] files = directory.listFiles((dir, name) -> name.endsWith(".json"));
                if (files == null) return;
                // Evict least recently used files until within the size and count limits.
                Arrays.sort(files, (a, b) -> a.lastModified() < b.lastModified() ? -1
                        : a.lastModified() > b.lastModified() ? 1 : 0);
                long total = 0;
                int count = files.length;
                for (File item : files) total += item.length();
                // Files are sorted oldest first, so deletion starts with the least recently
                // touched; a file that cannot be deleted is skipped without reducing the totals.
                for (File item : files) {
                    if (total <= MAX_DISK && count <= MAX_FILES) break;
                    long size = item.length();
                    if (item.delete()) { total -= size; count--; }
                }
            } catch (Exception ignored) {
            } finally { temporary.delete(); }
        }
    }

    /**
     * Auth failures (401, 403) are thrown at once, 404 just means no lyrics from this endpoint,
     * and other failures are held back and thrown only if the embedded-stream fallback also finds
     * nothing.
     */
    private static String retrieve(EmbyClient client, MediaItem song) throws Exception {
        if (!client.authenticated()) throw new java.io.IOException("Offline");
        String best = "";
        Exception failure = null;
        try { best = parse(client.lyrics(song)); }
        catch (EmbyClient.ApiException error) {
            if (error.status == 401 || error.status == 403) throw error;
            if (error.status != 404) failure = error;
        } catch (Exception error) { failure = error; }
        if (!best.isEmpty()) return best;
        // Errors from the detail request itself are not caught here and reach fetch directly.
        JSONObject detail = client.lyricDetails(song);
        List<JSONArray> streams = new ArrayList<>();
        // Streams are gathered from the item itself and from each media source; absent arrays are
        // added as null and skipped by embedded.
        streams.add(detail.optJSONArray("MediaStreams"));
        JSONArray sources = detail.optJSONArray("MediaSources");
        if (sources != null) for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source != null) streams.add(source.optJSONArray("MediaStreams"));
        }
        String streamText = embedded(streams);
        if (streamText.isEmpty() && failure != null) throw failure;
        return streamText;
    }

    /**
     * Keeps the first non-empty original and the first non-empty translation track, judged by
     * title keywords in several languages; if merging them exceeds MAX_TEXT, only the original is
     * returned.
     */
    private static String embedded(List<JSONArray> media) throws java.io.IOException {
        String translationText = "", originalText = "";
        for (JSONArray streams : media) {
            if (streams == null) continue;
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.optJSONObject(i);
                if (stream == null) continue;
                String type = stream.optString("Type"), codec = stream.optString("Codec");
                String title = stream.optString("Title", stream.optString("DisplayTitle"))
                        .toLowerCase(Locale.ROOT);
                boolean translation = title.contains("translat") || title.contains("译")
                        || title.contains("訳") || title.contains("번역");
                boolean lyric = "Lyric".equalsIgnoreCase(type);
                // Subtitle streams count only with a text or lrc codec, a title mentioning lyrics,
                // or a translation title; other stream types are ignored.
                boolean subtitle = "Subtitle".equalsIgnoreCase(type) && (
                        "text".equalsIgnoreCase(codec) || "lrc".equalsIgnoreCase(codec)
                        || title.contains("lyric") || translation);
                if (!lyric && !subtitle) continue;
                String text = string(stream, "Extradata").trim();
                if (text.isEmpty()) continue;
                if (text.length() > MAX_TEXT) throw new java.io.IOException("Lyrics are too large");
                if (translation) { if (translationText.isEmpty()) translationText = text; }
                else if (originalText.isEmpty()) originalText = text;
            }
        }
        String text = translationText.isEmpty() ? originalText
                : LyricsDocument.merge(originalText, translationText);
        return text.length() > MAX_TEXT ? originalText : text;
    }

    /**
     * Tries the array fields in order and returns the first that yields any output; only if none
     * does are plain string fields tried, so Lyrics may be either an array or a string.
     */
    static String parse(JSONObject lyrics) throws java.io.IOException {
        StringBuilder out = new StringBuilder();
        for (String field : new String[]{"Lyrics", "Lines", "LyricLines"}) {
            JSONArray lines = lyrics.optJSONArray(field);
            if (lines == null) continue;
            for (int i = 0; i < lines.length(); i++) {
                Object value = lines.opt(i);
                JSONObject object = value instanceof JSONObject ? (JSONObject) value : null;
                String text = value instanceof JSONObject ? string(object, "Text")
                        : value instanceof String ? (String) value : "";
                long start = startMillis(object);
                // A line is kept when it has visible text or a valid start time, so timed blank
                // lines survive as pauses.
                if (!text.trim().isEmpty() || start >= 0) {
                    if (out.length() > 0) out.append('\n');
                    // Timed lines get a timestamp prefix, repeated after every embedded line break
                    // so each physical line stays timed; a translation follows with the same
                    // timestamp plus a [tr:] marker.
                    if (start >= 0 && !LyricsDocument.hasTimestamp(text)) {
                        String timestamp = LyricsDocument.timestamp(start);
                        String words = enhance(text, object == null ? null : object.optJSONArray("Words"), start);
                        out.append(timestamp).append(words.replace("\r", "")
                                .replace("\n", "\n" + timestamp));
                        String translation = string(object, "Translation");
                        if (translation.isEmpty()) translation = string(object, "TranslatedText");
                        if (!translation.trim().isEmpty()) {
                            out.append('\n').append(timestamp).append("[tr:]")
                                    .append(translation.replace("\r", "")
                                            .replace("\n", "\n" + timestamp + "[tr:]"));
                        }
                    } else out.append(text);
                }
                // Checked after each line, so oversized lyrics fail early instead of building the
                // whole text.
                if (out.length() > MAX_TEXT) throw new java.io.IOException("Lyrics are too large");
            }
            if (out.length() > 0) return out.toString();
        }
        for (String field : new String[]{"Lyrics", "Text", "Lyric"}) {
            Object value = lyrics.opt(field);
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                String text = ((String) value).trim();
                if (text.length() > MAX_TEXT) throw new java.io.IOException("Lyrics are too large");
                return text;
            }
        }
        return "";
    }

    /**
     * Tick fields are divided by 10,000 (100-nanosecond ticks to milliseconds) and Start is taken
     * as seconds: StartTicks 123,450,000 gives 12,345 ms and Start 1.5 gives 1,500 ms; NaN,
     * negative or over-seven-day values fall through to the next name, and -1 means untimed.
     */
    private static long startMillis(JSONObject object) {
        if (object == null) return -1;
        for (String name : new String[]{"StartTicks", "StartTimeTicks", "Start"}) {
            if (!object.has(name) || object.isNull(name)) continue;
            double value = object.optDouble(name, Double.NaN);
            value = name.equals("Start") ? value * 1000.0 : value / 10_000.0;
            if (!Double.isNaN(value) && value >= 0 && value <= 7L * 24L * 60L * 60L * 1000L) {
                return (long) value;
            }
        }
        return -1;
    }

    /**
     * Inserts a word timestamp before each word found in the line, searching from the end of the
     * previous match; offset tracks inserted characters, so for "a b" with stamps at 1000 and 1500
     * ms the second stamp goes at index 2 plus the first stamp's length.
     */
    private static String enhance(String line, JSONArray words, long lineStart) {
        if (words == null) return line;
        StringBuilder out = new StringBuilder(line);
        int position = 0, offset = 0;
        long previous = lineStart;
        for (int i = 0; i < words.length(); i++) {
            JSONObject word = words.optJSONObject(i);
            String text = string(word, "Text");
            long start = startMillis(word);
            // Words without text or starting before the previous accepted word are skipped,
            // keeping timestamps non-decreasing.
            if (text.isEmpty() || start < previous) continue;
            int found = line.indexOf(text, position);
            if (found < 0) continue;
            String stamp = LyricsDocument.wordTimestamp(start);
            out.insert(found + offset, stamp);
            position = found + text.length();
            offset += stamp.length();
            previous = start;
        }
        return out.toString();
    }

    /**
     * Only actual string values are returned; numbers, null or missing keys give an empty string.
     */
    private static String string(JSONObject object, String name) {
        Object value = object == null ? null : object.opt(name);
        return value instanceof String ? (String) value : "";
    }

    /**
     * Cancels waiters and clears caches under lock, then interrupts workers and drops posted
     * deliveries, so no callback runs after close returns on the main thread.
     */
    void close() {
        synchronized (lock) {
            closed = true;
            for (List<Request> requests : pending.values()) for (Request request : requests) request.cancel();
            pending.clear();
            memory.evictAll();
        }
        workers.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
