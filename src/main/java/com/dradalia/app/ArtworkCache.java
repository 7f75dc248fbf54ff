/*
 * Loads cover bitmaps for media items, caching them in a byte-sized memory LRU and on disk as an
 * image file plus a JSON metadata file per key. load walks a fallback chain: the item's image id,
 * the item id, the album id, then the album's browsed tracks. Each source call first checks memory
 * and a timed map of known-missing keys, then shares one FutureTask per key so that concurrent
 * callers trigger a single fetch. loadSource prefers a fresh disk copy, otherwise downloads,
 * remembers absent images for six hours, and writes downloads through a temporary file before
 * pruning the directory.
 */
package com.dradalia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

final class ArtworkCache {
    private static ArtworkCache instance;
    private static final long FRESH = 7L * 24L * 60L * 60L * 1000L;
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private static final long MISSING_RETRY = 6L * 60L * 60L * 1000L;
    private static final long DISK_LIMIT = 256L * AppPrefs.MIB;
    private final File root;
    private final LruCache<String, Bitmap> memory;
    private final Map<String, Long> missing = new HashMap<>();
    private final Map<String, FutureTask<Bitmap>> pending = new HashMap<>();

    ArtworkCache(Context context) {
        root = new File(context.getFilesDir(), "artwork-cache-v1");
        // The memory budget is the smaller of 12 MiB and a tenth of the maximum heap; for example,
        // a 64 MiB heap gives about 6.4 MiB.
        int bytes = (int) Math.min(12L * AppPrefs.MIB, Runtime.getRuntime().maxMemory() / 10L);
        memory = new LruCache<String, Bitmap>(bytes) {
            // Sizing entries by byte count makes the LRU limit a byte budget rather than an entry
            // count.
            @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
        };
    }

    static synchronized ArtworkCache get(Context context) {
        if (instance == null) instance = new ArtworkCache(context.getApplicationContext());
        return instance;
    }

    private String key(EmbyClient client, String id, String tag) {
        // Joining account, id and tag means the same id under another account or tag gets its own
        // memory entry and its own files.
        return StorageFiles.key(client.accountKey() + "\n" + id + "\n" + tag);
    }

    /**
     * Reads memory only, in the same order as load's first three steps, so it never blocks on disk
     * or network.
     */
    Bitmap peek(EmbyClient client, MediaItem item) {
        Bitmap value = memory.get(key(client, item.imageId, item.imageTag));
        if (value == null) value = memory.get(key(client, item.id, ""));
        if (value == null && !item.albumId.isEmpty()) value = memory.get(key(client, item.albumId, ""));
        return value;
    }

    Bitmap load(EmbyClient client, MediaItem item) throws Exception {
        Bitmap value = source(client, item.imageId, item.imageTag);
        // The item id without a tag is tried only when it differs from the image id already tried.
        if (value == null && !item.id.equals(item.imageId)) value = source(client, item.id, "");
        if (value == null && item.isAudio() && !item.albumId.isEmpty()
                && !item.albumId.equals(item.imageId)) value = source(client, item.albumId, "");
        if (value == null && "MusicAlbum".equals(item.type)) {
            // For albums, the browsed tracks are tried in order until one yields an image. A
            // track's tag is passed only when its image id is its own id.
            for (MediaItem track : client.browse(new BrowseSpec("albums", item.id, "MusicAlbum",
                    "", "", false, ""), 0, 5).items) {
                value = source(client, track.id, track.id.equals(track.imageId) ? track.imageTag : "");
                if (value != null) break;
            }
        }
        return value;
    }

    private Bitmap source(EmbyClient client, String id, String tag) throws Exception {
        if (id.isEmpty()) return null;
        String key = key(client, id, tag);
        Bitmap cached = memory.get(key);
        if (cached != null) return cached;
        FutureTask<Bitmap> task;
        boolean owner;
        synchronized (this) {
            Long until = missing.get(key);
            // A key marked missing returns null without touching disk or network until its retry
            // time passes.
            if (until != null && System.currentTimeMillis() < until) return null;
            task = pending.get(key);
            if (task == null) {
                task = new FutureTask<>(() -> loadSource(client, id, tag, key));
                pending.put(key, task);
                owner = true;
            } else owner = false;
        }
        // Only the thread that registered the task runs it; the others block in get for the same
        // result. The owner alone removes the task afterwards, so a later call starts fresh or
        // hits memory.
        if (owner) task.run();
        try {
            return task.get();
        } catch (ExecutionException error) {
            // The loader's own exception is rethrown unwrapped so callers see the original error
            // type.
            if (error.getCause() instanceof Exception) throw (Exception) error.getCause();
            throw new RuntimeException(error.getCause());
        } finally {
            if (owner) synchronized (this) { pending.remove(key); }
        }
    }

    private Bitmap loadSource(EmbyClient client, String id, String tag, String key) throws Exception {
        File image = new File(root, key + ".img"), metaFile = new File(root, key + ".json");
        Bitmap disk = null;
        long age = Long.MAX_VALUE;
        try {
            JSONObject meta = StorageFiles.readJson(metaFile, 4096);
            age = System.currentTimeMillis() - meta.optLong("saved");
            // A persisted missing marker is honoured for the rest of its window; for example, if
            // it was saved 2 hours ago, the key stays missing for 4 more hours. The age >= 0 test
            // ignores timestamps from the future.
            if (meta.optBoolean("missing") && age >= 0 && age < MISSING_RETRY) {
                synchronized (this) {
                    missing.put(key, System.currentTimeMillis() + MISSING_RETRY - age);
                }
                return null;
            }
            if (image.isFile()) {
                try (FileInputStream input = new FileInputStream(image)) {
                    disk = decode(StorageFiles.read(input, 8 * 1024 * 1024));
                }
            }
            // Tagged images stay fresh for 30 days and untagged ones for 7. Touching the image and
            // its metadata keeps both last in line for pruning.
            if (disk != null && age >= 0 && age < (tag.isEmpty() ? FRESH : 30L * DAY)) {
                memory.put(key, disk);
                image.setLastModified(System.currentTimeMillis());
                metaFile.setLastModified(System.currentTimeMillis());
                return disk;
            }
        } catch (Exception ignored) {}
        byte[] bytes;
        try {
            bytes = client.imageBytes(id, tag);
        } catch (Exception error) {
            if (error instanceof EmbyClient.ApiException) {
                EmbyClient.ApiException api = (EmbyClient.ApiException) error;
                // Auth failures always propagate. Other download errors return the stale disk copy
                // if one exists.
                if (api.status == 401 || api.status == 403) throw error;
            }
            if (disk == null) throw error;
            memory.put(key, disk);
            return disk;
        }
        // If the session changed during the download, the result is discarded without being
        // cached.
        if (!client.currentSession()) return null;
        // A null body is treated as the server having no image. The key is marked missing in
        // memory and on disk, and any stale image file is deleted.
        if (bytes == null) {
            synchronized (this) {
                missing.put(key, System.currentTimeMillis() + MISSING_RETRY);
            }
            try {
                StorageFiles.writeJson(metaFile, new JSONObject()
                        .put("missing", true).put("saved", System.currentTimeMillis()));
                image.delete();
            } catch (Exception ignored) {}
            return null;
        }
        Bitmap decoded = decode(bytes);
        // Undecodable bytes throw instead of being marked missing, so the next request tries
        // again.
        if (decoded == null) throw new IOException("Invalid artwork");
        memory.put(key, decoded);
        // The bytes are written and synced to a .part file, then renamed, so an .img file is never
        // left half-written. Metadata is written only after the rename succeeds, and the finally
        // block removes any leftover .part file.
        synchronized (this) {
            File temporary = new File(root, key + ".part");
            boolean ready = false;
            try {
                if (root.isDirectory() || root.mkdirs()) {
                    try (FileOutputStream output = new FileOutputStream(temporary)) {
                        output.write(bytes);
                        output.getFD().sync();
                    }
                    ready = temporary.renameTo(image);
                    if (ready) StorageFiles.writeJson(metaFile,
                            new JSONObject().put("saved", System.currentTimeMillis()));
                    prune();
                }
            } catch (Exception ignored) {
            } finally {
                temporary.delete();
            }
        }
        return decoded;
    }

    private static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Failed bounds decoding or any side above 16000 pixels yields null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || bounds.outWidth > 16000 || bounds.outHeight > 16000) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        // Doubles the sample size until the largest side divided by it is at most 840; for
        // example, 3000 px gives 3000, 1500, then 750 at a sample size of 4.
        while (largest / options.inSampleSize > 840) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    synchronized void clearMemory() {
        memory.evictAll();
        // Clearing the in-memory missing map lets the next request check disk and network again.
        // Disk markers are still honoured there.
        missing.clear();
    }

    private void prune() {
        File[] files = root.listFiles((dir, name) -> name.endsWith(".img") || name.endsWith(".json"));
        if (files == null) return;
        long bytes = 0;
        for (File file : files) bytes += file.length();
        // Prunes only when the total exceeds 256 MiB or 4096 files. Oldest-modified files are
        // deleted first until both limits hold. An image and its metadata count as separate files.
        if (bytes <= DISK_LIMIT && files.length <= 4096) return;
        Arrays.sort(files, (a, b) -> {
            long first = a.lastModified(), second = b.lastModified();
            return first < second ? -1 : first == second ? 0 : 1;
        });
        int remaining = files.length;
        for (File file : files) {
            if (bytes <= DISK_LIMIT && remaining <= 4096) break;
            long length = file.length();
            if (file.delete()) {
                bytes -= length;
                remaining--;
            }
        }
    }
}
