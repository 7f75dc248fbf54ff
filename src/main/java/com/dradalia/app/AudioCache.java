/*
 * Keeps downloaded audio on device in two areas per account: a saved area of explicit downloads,
 * each with a JSON metadata sidecar, and an auto area. The auto area is filled by warm()
 * prefetches and by Capture copies taken while streaming, and it is pruned oldest-first to a byte
 * limit. Explicit downloads become Download jobs run one at a time on a single worker thread,
 * tracked in the active and failed maps, with a broadcast after each change and callbacks posted
 * to the main thread. Bytes are first written to files ending in .part and then renamed into
 * place, so lookups see only finished files. automaticEpoch lets clearAutomatic abandon warms that
 * are still running.
 */
package com.dradalia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Obtained through get(); the instance monitor guards the maps and sets and the renames and
 * deletes that commit or remove cached files.
 */
final class AudioCache {
  /**
   * Action of the broadcast sent by changed(), limited to this app's package.
   */
  static final String CHANGED = "com.dradalia.app.DOWNLOADS_CHANGED";
  /**
   * Per-track cap applied to auto and saved files alike, on top of each area's own limit.
   */
  private static final long TRACK_LIMIT = 1024L * AppPrefs.MIB;
  /**
   * freeBytes subtracts this reserve, so caching leaves at least this much usable space on the
   * files volume.
   */
  private static final long FREE_RESERVE = 64L * AppPrefs.MIB;
  private static AudioCache instance;
  private final Context context;
  private final AppPrefs prefs;
  private final File root;
  /**
   * One thread runs downloads, warms, prunes and deletes in queue order, so a long download delays
   * every task queued after it.
   */
  private final ExecutorService workers = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Keyed by jobKey; download() refuses new jobs once it holds 64 entries.
   */
  private final Map<String, Download> active = new HashMap<>();
  /**
   * Last error per job key; cleared when the same item is downloaded again or cancelled.
   */
  private final Map<String, Failure> failed = new HashMap<>();
  /**
   * Entries are jobKey plus a format suffix; warm() admits at most two at a time.
   */
  private final Set<String> warming = new HashSet<>();
  /**
   * Paths pruneAutomatic must skip; protect() keeps at most one.
   */
  private final Set<String> protectedFiles = new HashSet<>();
  /**
   * Copies bytes from a playing stream into a .stream.part file next to an auto-area target;
   * close(true) renames it into place only when the copy is complete.
   */
  final class Capture {
    final File target;
    final File part;
    final FileOutputStream output;
    final long length;
    long written;
    /**
     * Volatile because clearAutomatic sets it on the worker thread while another thread is
     * writing.
     */
    volatile boolean discard;

    Capture(File target, long length) throws IOException {
      this.target = target;
      this.length = length;
      part = new File(target.getPath() + ".stream.part");
      output = new FileOutputStream(part);
    }

    /**
     * Never throws: once discard is set, later bytes are dropped, so the stream feeding it is
     * unaffected.
     */
    void write(byte[] data, int count) {
      if (discard) return;
      // The free-space test runs only when written and next fall into different MIB-sized blocks,
      // for example when written is just below one MIB and next goes past it.
      long next = written + count;
      // Read on every call, so a lowered auto limit takes effect in the middle of a capture.
      long limit = Math.min(TRACK_LIMIT, prefs.cacheLimit(false));
      // Free space is only rechecked when a new megabyte is started.
      if (next > limit
          || (written / AppPrefs.MIB != next / AppPrefs.MIB
              && freeBytes() < count)) {
        discard = true;
        return;
      }
      try {
        output.write(data, 0, count);
        written = next;
      } catch (IOException ignored) {
        discard = true;
      }
    }

    /**
     * Always removes its captures entry, so a later stream of the same item can start a new
     * capture.
     */
    void close(boolean commit) {
      try {
        output.close();
      } catch (IOException ignored) {
        discard = true;
      }
      synchronized (AudioCache.this) {
        // A commit needs at least one byte and, when the length is known, exactly that many bytes;
        // a chunked body (length -1) needs only a non-empty file.
        if (commit && !discard && written > 0L
            && (length < 0L || written == length)
            && part.renameTo(target)) {
          // The new file may push the auto area over its limit.
          pruneAutomatic();
        }
        // Removes an uncommitted part; after a successful rename the part path no longer exists.
        part.delete();
        captures.remove(target.getPath());
      }
    }
  }
  /**
   * Keyed by target path, so capture() refuses a second capture of the same file.
   */
  private final Map<String, Capture> captures = new HashMap<>();
  /**
   * Incremented by clearAutomatic; warm compares it against a snapshot before each chunk and
   * before committing.
   */
  private volatile int automaticEpoch;

  AudioCache(Context context) {
    this.context = context;
    prefs = new AppPrefs(context);
    // Layout is root / account key / saved or auto.
    root = new File(context.getFilesDir(), "offline-v1");
    // Startup task: removes stale .part files left from earlier runs, then prunes the auto area.
    workers.execute(() -> {
      cleanParts(root);
      synchronized (AudioCache.this) {
        pruneAutomatic();
      }
    });
  }

  /**
   * Stores the application context, so the long-lived instance holds no Activity.
   */
  static synchronized AudioCache get(Context context) {
    if (instance == null) instance = new AudioCache(context.getApplicationContext());
    return instance;
  }

  private File account(EmbyClient client) {
    return new File(root, StorageFiles.key(client.accountKey()));
  }

  private File directory(EmbyClient client, boolean saved) {
    return new File(account(client), saved ? "saved" : "auto");
  }

  private static String name(MediaItem item) {
    return StorageFiles.key(item.id);
  }

  /**
   * .src holds the original format and .mp3 the transcoded one.
   */
  private static File audio(File directory, String key, boolean original) {
    return new File(directory, key + (original ? ".src" : ".mp3"));
  }

  long limit(boolean saved) {
    return prefs.cacheLimit(saved);
  }

  /**
   * Pruning and the broadcast happen later on the worker; only the auto area is pruned, so
   * lowering the saved limit deletes nothing.
   */
  void setLimit(boolean saved, long bytes) {
    prefs.setCacheLimit(saved, bytes);
    workers.execute(() -> {
      synchronized (this) {
        pruneAutomatic();
      }
      changed();
    });
  }

  /**
   * A result below the reserve clamps to 0; for example, usable space of 100 MiB gives 36 MiB.
   */
  private long freeBytes() {
    return Math.max(0L, context.getFilesDir().getUsableSpace() - FREE_RESERVE);
  }

  /**
   * Replaces the single protected path; when one was already set, a prune is queued because that
   * file may now be deletable.
   */
  synchronized void protect(Local local) {
    boolean clearing = !protectedFiles.isEmpty();
    protectedFiles.clear();
    if (local != null) protectedFiles.add(local.file.getPath());
    if (clearing) workers.execute(() -> {
      synchronized (AudioCache.this) {
        pruneAutomatic();
      }
    });
  }

  /**
   * Prefetches one track into the auto area; it returns at once when caching is off, the session
   * is stale, a copy exists, this key is already warming, or two warms are running.
   */
  void warm(EmbyClient client, MediaItem item, boolean original) {
    if (!prefs.bool("audio_cache", true) || !client.authenticated()
        || !client.currentSession()) return;
    String warmKey = jobKey(client, item) + (original ? ".src" : ".mp3");
    // Taken before queueing, so a clearAutomatic call that runs before or during the task makes it
    // give up.
    int epoch = automaticEpoch;
    synchronized (this) {
      // local() with fallback false still accepts a saved copy in either format, since the saved
      // scope always allows fallback.
      if (local(client, item, original, false) != null
          || warming.contains(warmKey) || warming.size() >= 2) return;
      warming.add(warmKey);
    }
    workers.execute(() -> {
      File directory = directory(client, false);
      File temp = new File(directory, name(item)
          + (original ? ".src" : ".mp3") + ".warm.part");
      File target = audio(directory, name(item), original);
      HttpURLConnection connection = null;
      try {
        // Checked again on the worker, because a capture or download may have produced the file
        // while the task waited.
        synchronized (this) {
          if (local(client, item, original, false) != null) {
            temp.delete();
            return;
          }
        }
        if (!prefs.bool("audio_cache", true) || !client.currentSession()
            || !(directory.isDirectory() || directory.mkdirs())) return;
        connection = client.open(client.streamPath(item, original,
            UUID.randomUUID().toString()));
        // Identity encoding keeps the byte count equal to Content-Length.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Connection", "close");
        int status = client.response(connection);
        long expected = completeLength(connection, status);
        // Only 200 is accepted here; an expected value of -1 (chunked) passes and is bounded chunk
        // by chunk below.
        if (status != HttpURLConnection.HTTP_OK || expected == -2L
            || expected > Math.min(TRACK_LIMIT, limit(false))
            || expected > freeBytes()) return;
        long written = 0L;
        try (InputStream input = connection.getInputStream();
            FileOutputStream output = new FileOutputStream(temp)) {
          byte[] data = new byte[32 * 1024];
          for (int count; (count = input.read(data)) != -1;) {
            // Returning here still runs the finally block, which deletes the temp file and
            // releases the warming slot.
            if (epoch != automaticEpoch || !client.currentSession()
                || !prefs.bool("audio_cache", true)) return;
            long next = written + count;
            if (next > Math.min(TRACK_LIMIT, limit(false))
                || (written / AppPrefs.MIB != next / AppPrefs.MIB
                    && freeBytes() < count)) return;
            output.write(data, 0, count);
            written = next;
          }
          // A truncated or empty body is discarded.
          if (written == 0L || (expected >= 0L && written != expected)) return;
          // Flushes to disk before the rename, so a crash cannot leave a short file under the
          // final name.
          output.getFD().sync();
        }
        synchronized (this) {
          // Commits only if no clear happened, the session is current, the item was not saved
          // meanwhile, and no capture created the target first.
          if (epoch == automaticEpoch && client.currentSession()
              && !saved(client, item) && !target.isFile()) {
            temp.renameTo(target);
          }
          pruneAutomatic();
        }
      } catch (Exception ignored) {
      } finally {
        // Also removes the temp file when the rename failed or was skipped.
        temp.delete();
        if (connection != null) connection.disconnect();
        synchronized (this) {
          warming.remove(warmKey);
        }
      }
    });
  }

  /**
   * Searches saved first, then auto; a hit in auto gets a fresh modification time, so
   * pruneAutomatic treats it as recently used.
   */
  synchronized Local local(EmbyClient client, MediaItem item, boolean original, boolean fallback) {
    boolean[] scopes = {true, false};
    for (boolean saved : scopes) {
      File directory = directory(client, saved);
      Local local = find(directory, name(item), original, fallback || saved);
      if (local != null) {
        if (!saved) local.file.setLastModified(System.currentTimeMillis());
        return local;
      }
    }
    return null;
  }

  /**
   * In the saved area an audio file counts only when its JSON sidecar exists, and zero-length
   * files never count.
   */
  private static Local find(File directory, String key, boolean original, boolean fallback) {
    boolean savedScope = "saved".equals(directory.getName());
    if (savedScope && !new File(directory, key + ".json").isFile()) return null;
    File selected = audio(directory, key, original);
    if (selected.isFile() && selected.length() > 0L) return new Local(selected, original);
    if (fallback) {
      File other = audio(directory, key, !original);
      if (other.isFile() && other.length() > 0L) return new Local(other, !original);
    }
    return null;
  }

  /**
   * True for a saved copy in either format.
   */
  synchronized boolean saved(EmbyClient client, MediaItem item) {
    return find(directory(client, true), name(item), false, true) != null;
  }

  /**
   * After deletion, lookups fall back to the other format or scope, or return null.
   */
  synchronized void invalidate(Local local) {
    local.file.delete();
  }

  /**
   * Running jobs that are not cancelled, then failures with no running job; order follows HashMap
   * iteration.
   */
  synchronized List<MediaItem> pending(EmbyClient client) {
    List<MediaItem> items = new ArrayList<>();
    for (Download download : active.values()) {
      if (!download.cancelled && download.client.sameAccount(client))
        items.add(download.item);
    }
    for (Failure failure : failed.values()) {
      if (failure.client.sameAccount(client)
          && !active.containsKey(jobKey(client, failure.item)))
        items.add(failure.item);
    }
    return items;
  }

  /**
   * Returns -1 when there is no job or it was cancelled; otherwise the last published percentage.
   */
  synchronized int progress(EmbyClient client, MediaItem item) {
    Download download = active.get(jobKey(client, item));
    return download == null || download.cancelled ? -1 : download.progress;
  }

  synchronized String failure(EmbyClient client, MediaItem item) {
    Failure failure = failed.get(jobKey(client, item));
    return failure == null ? "" : failure.error;
  }

  /**
   * Reads each sidecar up to 64 KiB, keeps items whose audio still exists, skips unreadable ones,
   * and sorts by name ignoring case.
   */
  List<MediaItem> savedItems(EmbyClient client) {
    List<MediaItem> items = new ArrayList<>();
    File[] files = directory(client, true).listFiles(
        (dir, name) -> name.endsWith(".json"));
    if (files != null) {
      for (File file : files) {
        try {
          MediaItem item = new MediaItem(StorageFiles.readJson(file, 64 * 1024));
          if (saved(client, item)) items.add(item);
        } catch (Exception ignored) {
        }
      }
    }
    Collections.sort(items, (left, right) ->
        left.name.compareToIgnoreCase(right.name));
    return items;
  }

  /**
   * For example, account directory a1 and item key k give a1/k; this key is the same for both
   * formats.
   */
  private String jobKey(EmbyClient client, MediaItem item) {
    return account(client).getName() + "/" + name(item);
  }

  /**
   * A request for an item that already has a live job only adds its callback, and the new original
   * flag is ignored; a cancelled job under the same key is replaced.
   */
  void download(EmbyClient client, MediaItem item, boolean original, Result result) {
    synchronized (this) {
      String key = jobKey(client, item);
      failed.remove(key);
      Download existing = active.get(key);
      if (existing != null && !existing.cancelled) {
        existing.callbacks.add(result);
        return;
      }
      // The full message goes to the main thread, like the other callbacks.
      if (active.size() >= 64) {
        main.post(() -> result.done("下载任务已满，请稍后添加"));
        return;
      }
      Download download = new Download(client, item, original, key, result);
      active.put(key, download);
      workers.execute(() -> run(download));
    }
    changed();
  }

  /**
   * The job stops at its next check(), which makes run() record no failure.
   */
  void cancel(EmbyClient client, MediaItem item) {
    synchronized (this) {
      String key = jobKey(client, item);
      Download download = active.get(key);
      if (download != null) download.cancelled = true;
      failed.remove(key);
    }
    changed();
  }

  /**
   * Cancels jobs belonging to a client whose session is no longer current.
   */
  void cancelStale() {
    synchronized (this) {
      for (Download download : active.values()) {
        if (!download.client.currentSession()) download.cancelled = true;
      }
    }
    changed();
  }

  /**
   * The deletion is queued behind any running download, which is already cancelled and stops at
   * its next check, so its files are not recreated afterwards.
   */
  void remove(EmbyClient client, MediaItem item) {
    cancel(client, item);
    workers.execute(() -> {
      synchronized (this) {
        File directory = directory(client, true);
        String key = name(item);
        audio(directory, key, true).delete();
        audio(directory, key, false).delete();
        new File(directory, key + ".json").delete();
      }
      changed();
    });
  }

  /**
   * Deletes finished auto files of this account and leaves .part files to their writers; captures
   * into this directory are flagged so close() will not commit them.
   */
  void clearAutomatic(EmbyClient client) {
    automaticEpoch++;
    workers.execute(() -> {
      synchronized (this) {
        File directory = directory(client, false);
        File[] files = directory.listFiles(
            (dir, name) -> !name.endsWith(".part"));
        if (files != null) {
          for (File file : files) file.delete();
        }
        for (Capture capture : captures.values()) {
          if (directory.equals(capture.target.getParentFile())) {
            capture.discard = true;
          }
        }
      }
      changed();
    });
  }

  /**
   * Job steps: move an existing auto copy into the saved area, or else fetch it from the network;
   * then trigger a lyrics load and report the outcome.
   */
  private void run(Download download) {
    String failure = "";
    try {
      download.check();
      File pinned = directory(download.client, true);
      if (!pinned.isDirectory() && !pinned.mkdirs()) {
        throw new IOException("无法写入下载目录");
      }
      if (!saved(download.client, download.item)) {
        Local local = null;
        String key = name(download.item);
        // Reuse an automatically cached copy when one exists.
        Local source = find(directory(download.client, false), key,
            download.original, true);
        // Moving the file means a track already cached while streaming is not downloaded again.
        if (source != null) {
          synchronized (this) {
            download.check();
            // The moved file counts against the saved limit, for all accounts together.
            if (pinBytes() + source.file.length() > limit(true)) {
              throw new IOException("离线存储已满");
            }
            // When the sidecar write fails, the file is moved back to the auto area; when the
            // rename itself fails, local stays null and the network path runs.
            if (source.file.renameTo(audio(pinned, key, source.original))) {
              local = new Local(audio(pinned, key, source.original), source.original);
              try {
                StorageFiles.writeJson(new File(pinned, key + ".json"), download.item.toJson());
              } catch (Exception e) {
                audio(pinned, key, source.original).renameTo(source.file);
                local = null;
                throw e;
              }
            }
          }
        }
        if (local == null) {
          try {
            transferWithRetry(download, pinned, key, download.original);
          } catch (EmbyClient.ApiException e) {
            // Only an original-format request falls back to the transcoded stream, and only on
            // 404, 415 or 400.
            if (!download.original || (e.status != 404
                && e.status != 415 && e.status != 400)) throw e;
            transferWithRetry(download, pinned, key, false);
          }
        }
      }
      // Starts a lyrics load for the item and ignores its result.
      if (download.client.currentSession()) {
        LyricsRepository.get(context).load(download.client, download.item,
            false, ignored -> { });
      }
    } catch (Exception e) {
      // Cancellation or a stale session gives an empty message, so no failure is recorded; this
      // class's own storage messages pass through; other errors go through EmbyClient.message.
      failure = download.cancelled || !download.client.currentSession()
          ? "" : e instanceof IOException && e.getMessage() != null
          && (e.getMessage().startsWith("离线")
          || e.getMessage().startsWith("无法写入") || e.getMessage().startsWith("音频"))
          ? e.getMessage() : EmbyClient.message(e);
    }
    List<Result> callbacks;
    synchronized (this) {
      // Removes the entry only if it is still this job, since download() may have put a
      // replacement in after a cancel.
      if (active.get(download.key) == download) active.remove(download.key);
      if (!download.cancelled && !failure.isEmpty()) {
        failed.put(download.key, new Failure(download.client, download.item, failure));
      }
      // Copied under the lock because download() can append callbacks from another thread.
      callbacks = new ArrayList<>(download.callbacks);
    }
    changed();
    if (!download.cancelled && download.client.currentSession()) {
      String finalFailure = failure;
      main.post(() -> {
        // Checked again on the main thread, because a cancel may arrive before the post runs.
        if (download.cancelled || !download.client.currentSession()) return;
        for (Result callback : callbacks) callback.done(finalFailure);
      });
    }
  }

  /**
   * Retries once after a connection-level error, with progress reset; API status errors are not
   * retried.
   */
  private void transferWithRetry(
      Download download, File pinned, String key, boolean original) throws Exception {
    try {
      transfer(download, pinned, key, original);
    } catch (ProtocolException | SocketException | EOFException interrupted) {
      download.check();
      download.progress = 0;
      transfer(download, pinned, key, original);
    }
  }

  private void transfer(
      Download download, File pinned, String key, boolean original) throws Exception {
    if (!download.client.authenticated()) {
      throw new IOException("离线状态下无法下载新歌曲");
    }
    File temp = new File(pinned, key + ".download.part");
    File target = audio(pinned, key, original);
    HttpURLConnection connection = download.client.open(download.client.streamPath(
        download.item, original, UUID.randomUUID().toString()));
    try {
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setRequestProperty("Connection", "close");
      int status = download.client.response(connection);
      if (status != HttpURLConnection.HTTP_OK) {
        throw new EmbyClient.ApiException(status);
      }
      long expected = completeLength(connection, status);
      if (expected == -2L) throw new IOException("音频响应不完整，无法保存");
      // For example, a saved limit of 2 GiB with 1.5 GiB used leaves 0.5 GiB, and maximum is the
      // smallest of that, the track cap and free space.
      long remaining = limit(true) - pinBytes();
      long maximum = Math.min(Math.min(TRACK_LIMIT, remaining), freeBytes());
      if (maximum <= 0L || expected > maximum) {
        throw new IOException("离线存储已满或单曲超过大小限制");
      }

      long written = 0L;
      try (InputStream input = connection.getInputStream();
          FileOutputStream output = new FileOutputStream(temp)) {
        byte[] data = new byte[32 * 1024];
        // With a known length, reads never ask for more than the remaining bytes; a chunked body
        // is read to end of stream.
        for (int count; (expected < 0L || written < expected)
            && (count = input.read(data,
                    0, expected < 0L
                    ? data.length
                    : (int) Math.min(data.length, expected - written))) != -1;) {
          download.check();
          // This check is what bounds chunked bodies, whose length was unknown in advance.
          written += count;
          if (written > maximum) throw new IOException("离线存储已满或单曲超过大小限制");
          output.write(data, 0, count);
          // Publishes in steps of at least 10 points to limit broadcasts; for example, 1 MB of 10
          // MB gives 10. A chunked body stays at 0.
          int progress = expected > 0L
              ? (int) (written * 100L / expected) : 0;
          if (progress >= download.progress + 10) {
            download.progress = progress;
            changed();
          }
        }
        if (written == 0L || (expected >= 0L && expected != written)) {
          throw new IOException("音频下载中断，请重试");
        }
        output.getFD().sync();
      }
      synchronized (this) {
        download.check();
        // Checked again under the lock with the actual byte count.
        if (pinBytes() + written > limit(true)) {
          throw new IOException("离线存储已满");
        }
        // The audio appears first and the sidecar after it; find() needs both, so the track counts
        // as saved only once both exist.
        if (!temp.renameTo(target)) {
          throw new IOException("无法写入离线音频");
        }
        try {
          StorageFiles.writeJson(new File(pinned, key + ".json"), download.item.toJson());
        } catch (Exception e) {
          // Keeps no audio file without its sidecar.
          target.delete();
          throw e;
        }
      }
    } finally {
      temp.delete();
      connection.disconnect();
    }
  }

  /** Returns the full body length, -1 for a chunked body of unknown length, or -2 if unusable. */
  static long completeLength(HttpURLConnection connection, int status) {
    String type = connection.getContentType();
    // A missing content type is allowed; any type other than audio or octet-stream is rejected.
    if (type != null && !type.startsWith("audio/")
        && !type.startsWith("application/octet-stream")) return -2L;
    try {
      // For example, bytes 0-999/1000 gives 1000, while bytes 0-499/1000 or a total of * gives -2.
      if (status == HttpURLConnection.HTTP_PARTIAL) {
        String range = connection.getHeaderField("Content-Range");
        if (range == null || !range.startsWith("bytes 0-")) return -2L;
        int slash = range.indexOf('/');
        long length = Long.parseLong(range.substring(slash + 1));
        long end = Long.parseLong(range.substring(8, slash));
        return end == length - 1L && length > 0L ? length : -2L;
      }
      if (status != HttpURLConnection.HTTP_OK) return -2L;
      // A zero length counts as unusable.
      String length = connection.getHeaderField("Content-Length");
      if (length != null) {
        long value = Long.parseLong(length);
        return value > 0L ? value : -2L;
      }
      if ("chunked".equalsIgnoreCase(connection.getHeaderField("Transfer-Encoding"))) {
        return -1L;
      }
    } catch (RuntimeException ignored) {
    }
    // Also reached when a header fails to parse.
    return -2L;
  }

  /**
   * Null means do not cache; the caller's stream is not affected. A full-range 206 response is
   * accepted here, unlike in warm().
   */
  synchronized Capture capture(EmbyClient client, MediaItem item, boolean original,
      HttpURLConnection connection, int status) {
    long length = completeLength(connection, status);
    // Rejects unusable responses, bodies over the limits, and stale sessions before any file is
    // created.
    if (length == -2L || length > Math.min(TRACK_LIMIT, limit(false))
        || length > freeBytes() || !client.currentSession()) return null;
    File directory = directory(client, false);
    File target = audio(directory, name(item), original);
    if (target.isFile() || saved(client, item)
        || captures.containsKey(target.getPath())) return null;
    try {
      if (!directory.isDirectory() && !directory.mkdirs()) return null;
      Capture capture = new Capture(target, length);
      captures.put(target.getPath(), capture);
      return capture;
    } catch (IOException ignored) {
      return null;
    }
  }

  /**
   * Summed over every account's saved area, so the saved limit is shared by all accounts.
   */
  private long pinBytes() {
    long total = 0L;
    for (File file : audioFiles("saved")) total += file.length();
    return total;
  }

  /**
   * Index 0 is this account's saved bytes and index 1 its auto bytes.
   */
  synchronized long[] usage(EmbyClient client) {
    long[] bytes = new long[2];
    for (int scope = 0; scope < 2; scope++) {
      File[] files = directory(client, scope == 0).listFiles(
          (dir, name) -> name.endsWith(".src") || name.endsWith(".mp3"));
      if (files == null) continue;
      for (File file : files) bytes[scope] += file.length();
    }
    return bytes;
  }

  /**
   * Returns an empty array when the root does not exist yet.
   */
  private File[] audioFiles(String scope) {
    List<File> files = new ArrayList<>();
    File[] accounts = root.listFiles();
    if (accounts == null) return files.toArray(new File[0]);
    for (File account : accounts) {
      File[] found = new File(account, scope).listFiles(
          (dir, name) -> name.endsWith(".src") || name.endsWith(".mp3"));
      if (found != null) Collections.addAll(files, found);
    }
    return files.toArray(new File[0]);
  }

  /**
   * Callers hold the lock; the total covers every account, so one account's files can be evicted
   * for another's.
   */
  private void pruneAutomatic() {
    File[] files = audioFiles("auto");
    long total = 0L;
    for (File file : files) total += file.length();
    long limit = limit(false);
    if (total <= limit) return;
    // Oldest files go first.
    Arrays.sort(files, (left, right) -> {
      long leftTime = left.lastModified();
      long rightTime = right.lastModified();
      return leftTime < rightTime ? -1 : leftTime == rightTime ? 0 : 1;
    });
    for (File file : files) {
      if (total <= limit) break;
      // Skipped files still count, so the total can stay above the limit.
      if (protectedFiles.contains(file.getPath())) continue;
      long length = file.length();
      // A failed delete leaves the total unchanged.
      if (file.delete()) total -= length;
    }
  }

  /**
   * Walks the tree and deletes only .part files untouched for over an hour, so parts still being
   * written survive.
   */
  private static void cleanParts(File directory) {
    File[] files = directory.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file.isDirectory()) cleanParts(file);
      else if (file.getName().endsWith(".part")
          && System.currentTimeMillis() - file.lastModified() > 3600_000L) {
        file.delete();
      }
    }
  }

  /**
   * Listeners reread state from this class after each broadcast.
   */
  private void changed() {
    context.sendBroadcast(new Intent(CHANGED).setPackage(context.getPackageName()));
  }

  /**
   * An empty string means success.
   */
  interface Result {
    void done(String error);
  }

  /**
   * original records the format actually found, which can differ from the one requested when
   * fallback applies.
   */
  static final class Local {
    final File file;
    final boolean original;

    Local(File file, boolean original) {
      this.file = file;
      this.original = original;
    }
  }

  /**
   * cancelled and progress are volatile because other threads set or read them while the worker
   * runs.
   */
  private static final class Download {
    final EmbyClient client;
    final MediaItem item;
    final boolean original;
    final String key;
    final List<Result> callbacks = new ArrayList<>();
    volatile boolean cancelled;
    volatile int progress;

    Download(EmbyClient client, MediaItem item, boolean original, String key, Result first) {
      this.client = client;
      this.item = item;
      this.original = original;
      this.key = key;
      callbacks.add(first);
    }

    /**
     * The Cancelled message never reaches users, since run() maps this case to an empty failure.
     */
    void check() throws IOException {
      if (cancelled || !client.currentSession()) throw new IOException("Cancelled");
    }
  }

  /**
   * Remembers the client so pending() can filter failures by account.
   */
  private static final class Failure {
    final EmbyClient client;
    final MediaItem item;
    final String error;

    Failure(EmbyClient client, MediaItem item, String error) {
      this.client = client;
      this.item = item;
      this.error = error;
    }
  }
}
