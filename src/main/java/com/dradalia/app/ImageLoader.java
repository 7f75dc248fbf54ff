/*
 * Fetches cover bitmaps for media items into ImageViews. It checks an in-memory LRU cache, then
 * the client's own cached image, before queuing a fetch on a two-thread pool. Concurrent requests
 * for one key share a single fetch, and the result reaches each still-matching view through a
 * Handler. The maps and flag are touched both in load and in posted callbacks without locking, so
 * load and close must run on the Handler's thread. Keys that failed are not fetched again for 30
 * seconds.
 */
package com.dradalia.app;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ImageLoader {
  /**
   * Called synchronously in load on a cache hit, otherwise from a posted callback on the Handler's
   * thread.
   */
  interface Ready { void loaded(Bitmap bitmap, int accent); }
  private static final class Waiting {
    /**
     * Held weakly so a queued fetch does not keep a discarded view alive. Cleared references are
     * skipped on delivery.
     */
    final WeakReference<ImageView> view;
    final Ready ready;
    Waiting(ImageView view, Ready ready) { this.view = new WeakReference<>(view); this.ready = ready; }
  }
  private final Handler main = new Handler();
  private final ExecutorService workers = Executors.newFixedThreadPool(2);
  /**
   * Bounded to 4 MiB of bitmap bytes, because sizeOf reports each bitmap's byte count instead of
   * counting entries.
   */
  private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
  };
  /**
   * Key to the time of its last failed fetch.
   */
  private final Map<String, Long> failed = new HashMap<String, Long>();
  /**
   * Memoized accent colors, at most 128 keys.
   */
  private final LruCache<String, Integer> tints = new LruCache<String, Integer>(128);
  /**
   * Keys with a fetch in flight, each mapped to every view and callback waiting on it.
   */
  private final Map<String, List<Waiting>> waiting = new HashMap<String, List<Waiting>>();
  private boolean closed;

  void load(final EmbyClient client, final MediaItem item, final ImageView target) { load(client, item, target, null); }

  void load(final EmbyClient client, final MediaItem item, final ImageView target, final Ready ready) {
    if (closed || !client.currentSession()) return;
    final String key = client.server + ":" + client.userId + ":" + item.imageId + ":" + item.imageTag;
    // The tag records the key the view last asked for. Asking again for the same key keeps the
    // current image and animation. A new key finishes any running animation and shows a
    // placeholder.
    boolean recycled = key.equals(target.getTag());
    target.setTag(key);
    UiMotion motion = Ui.motion(target.getContext());
    if (!recycled && motion != null) motion.finish(target);
    Bitmap hit = cache.get(key);
    if (hit == null) hit = client.cachedImage(item);
    if (hit != null) {
      cache.put(key, hit);
      Integer cachedAccent = tints.get(key);
      // The accent is sampled at most once per key while it stays in tints.
      int accent = cachedAccent == null ? AmbientDrawable.sample(hit) : cachedAccent;
      if (cachedAccent == null) tints.put(key, accent);
      target.setImageBitmap(hit);
      if (ready != null) ready.loaded(hit, accent);
      return;
    }
    if (!recycled) target.setImageDrawable(new CoverDrawable());
    // A failed load is not retried for 30 seconds.
    Long failedAt = failed.get(key);
    // A failure at time t blocks fetches for that key until t + 30000 ms, and the placeholder
    // stays meanwhile.
    if (failedAt != null && System.currentTimeMillis() - failedAt < 30000L) return;
    if (closed) return;
    Waiting pending = new Waiting(target, ready);
    List<Waiting> joined = waiting.get(key);
    // A fetch already in flight for this key just gains another waiter.
    if (joined != null) { joined.add(pending); return; }
    List<Waiting> created = new ArrayList<Waiting>();
    created.add(pending);
    waiting.put(key, created);
    workers.execute(() -> {
      Bitmap loaded = null;
      // Any exception is treated like a null result and is recorded below as a failure.
      try { loaded = client.image(item); } catch (Exception ignored) {}
      final Bitmap result = loaded;
      // Sampling happens on the worker thread, so the posted callback only applies results.
      final int accent = result == null ? AmbientDrawable.DEFAULT : AmbientDrawable.sample(result);
      main.post(() -> {
        if (closed) return;
        // Waiters are removed before the session check, so a stale session still clears the entry
        // and a later load can start a new fetch.
        List<Waiting> queued = waiting.remove(key);
        if (!client.currentSession()) return;
        if (result == null) { failed.put(key, System.currentTimeMillis()); return; }
        cache.put(key, result);
        tints.put(key, accent);
        Set<ImageView> animated = new HashSet<ImageView>();
        if (queued == null) return;
        for (Waiting entry : queued) {
          ImageView view = entry.view.get();
          // Skips views that were collected or whose tag now holds another key, because they were
          // reused for a different item.
          if (view == null || !key.equals(view.getTag())) continue;
          view.setImageBitmap(result);
          UiMotion viewMotion = Ui.motion(view.getContext());
          // A view queued more than once animates only once, though the callback of each entry
          // still runs.
          if (animated.add(view) && viewMotion != null) viewMotion.image(view);
          if (entry.ready != null) entry.ready.loaded(result, accent);
        }
      });
    });
  }

  void close() {
    // After this, load returns at once, and a callback posted by a fetch that still finishes
    // returns early on this flag.
    closed = true;
    workers.shutdownNow();
    main.removeCallbacksAndMessages(null);
    waiting.clear();
    cache.evictAll();
  }
}
