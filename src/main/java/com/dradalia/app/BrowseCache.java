/*
 * Caches browse pages as JSON per account in a memory LRU and in per-account directories on disk,
 * serving stale content while revalidating. A page up to a day old is returned as is. One up to 30
 * days old is returned while a background refresh runs on a single worker thread. Anything older
 * or missing is loaded synchronously through the caller's Loader. Refreshes of one key share a
 * FutureTask, and a per-account generation counter bumped by invalidate stops loads started
 * earlier from storing results or touching newer bookkeeping.
 */
package com.dradalia.app;

import android.content.Context;
import android.util.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

final class BrowseCache {
    private static BrowseCache instance;
    private static final long FRESH = 24L * 60L * 60L * 1000L;
    private static final long DISK_LIMIT = 64L * AppPrefs.MIB;
    private static final long MAX_AGE = 30L * 24L * 60L * 60L * 1000L;
    private final File root;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Two bytes per char approximates UTF-16 size, so the 2 MiB budget holds about a million
     * characters of JSON text.
     */
    private final LruCache<String, String> memory = new LruCache<String, String>(2 * 1024 * 1024) {
        @Override protected int sizeOf(String key, String value) {
            return value.length() * 2;
        }
    };
    private final Map<String, FutureTask<JSONObject>> pending = new HashMap<>();
    private final Map<String, Long> cooldown = new HashMap<>();
    private final Map<String, Integer> generations = new HashMap<>();

    BrowseCache(Context context) {
        root = new File(context.getFilesDir(), "browse-cache-v1");
    }

    static synchronized BrowseCache get(Context context) {
        if (instance == null) instance = new BrowseCache(context.getApplicationContext());
        return instance;
    }

    private String account(EmbyClient client) {
        return StorageFiles.key(client.accountKey());
    }
    private String key(EmbyClient client, String path) {
        // Keys place each page file in its account's subdirectory, which invalidate deletes and
        // prune walks.
        return account(client) + "/" + StorageFiles.key(path);
    }
    private File file(String key) { return new File(root, key + ".json"); }

    private int generation(String account) {
        Integer value = generations.get(account);
        return value == null ? 0 : value;
    }

    JSONObject page(EmbyClient client, String path, Loader loader) throws Exception {
        String key = key(client, path);
        JSONObject cached = read(key);
        long age = cached == null ? Long.MAX_VALUE : System.currentTimeMillis() - cached.optLong("saved");
        // A missing saved field reads as 0, giving a huge age, so the page is treated as expired.
        // Future timestamps also fail the age >= 0 test.
        if (cached != null && age >= 0 && age <= MAX_AGE) {
            // The background call returns null at once, and the caller still gets the cached page.
            if (age > FRESH) refresh(client, key, loader, true);
            return cached.getJSONObject("page");
        }
        return refresh(client, key, loader, false);
    }

    /**
     * A hit loaded from disk is put in memory and its file is touched, keeping it last in line for
     * pruning. Any read or parse failure drops the entry from memory and disk, so a corrupt file
     * is not retried.
     */
    private synchronized JSONObject read(String key) {
        try {
            String value = memory.get(key);
            if (value == null) {
                File file = file(key);
                if (!file.isFile()) return null;
                value = StorageFiles.readJson(file, 8 * 1024 * 1024).toString();
                memory.put(key, value);
                file.setLastModified(System.currentTimeMillis());
            }
            // Each call parses a new JSONObject, so callers cannot alter the cached text.
            return new JSONObject(value);
        } catch (Exception ignored) {
            memory.remove(key);
            file(key).delete();
            return null;
        }
    }

    private JSONObject refresh(EmbyClient client, String key, Loader loader, boolean background) throws Exception {
        FutureTask<JSONObject> task;
        boolean owner;
        synchronized (this) {
            // Background refreshes are skipped within 60 seconds of the key's last completed load;
            // foreground loads ignore this cooldown.
            if (background && cooldown.containsKey(key)
                    && System.currentTimeMillis() - cooldown.get(key) < 60_000L) return null;
            task = pending.get(key);
            if (task == null) {
                final String account = account(client);
                // The generation is captured when the task is created and compared again once the
                // load finishes.
                final int generation = generation(account);
                task = new FutureTask<>(() -> {
                    try {
                        JSONObject result = loader.load();
                        synchronized (BrowseCache.this) {
                            // The result is stored only if the session is still current and
                            // invalidate has not run for this account since the task started.
                            if (client.currentSession() && generation == generation(account)) {
                                JSONObject wrapped = new JSONObject()
                                        .put("saved", System.currentTimeMillis()).put("page", result);
                                memory.put(key, wrapped.toString());
                                try {
                                    StorageFiles.writeJson(file(key), wrapped);
                                    prune();
                                } catch (Exception ignored) {}
                            }
                        }
                        return result;
                    } finally {
                        synchronized (BrowseCache.this) {
                            // When the generation has moved on, invalidate has already cleared
                            // this key's entries, and a newer task may own it, so pending and
                            // cooldown are left alone.
                            if (generation == generation(account)) {
                                pending.remove(key);
                                cooldown.put(key, System.currentTimeMillis());
                            }
                        }
                    }
                });
                pending.put(key, task);
                owner = true;
            } else owner = false;
        }
        if (owner) {
            // A background task runs on the worker and the caller returns at once. A foreground
            // owner runs it on its own thread, and non-owners wait in get.
            if (background) worker.execute(task);
            else task.run();
        }
        if (background) return null;
        try {
            // The result is copied through its text so each waiting caller gets an independent
            // object.
            return new JSONObject(task.get().toString());
        } catch (ExecutionException error) {
            if (error.getCause() instanceof Exception) throw (Exception) error.getCause();
            throw new RuntimeException(error.getCause());
        }
    }

    /**
     * Tasks already running are not cancelled. The bumped generation makes them drop their results
     * instead.
     */
    synchronized void invalidate(EmbyClient client) {
        String account = account(client);
        generations.put(account, generation(account) + 1);
        String prefix = account + "/";
        for (String key : new ArrayList<>(memory.snapshot().keySet())) {
            if (key.startsWith(prefix)) memory.remove(key);
        }
        for (String key : new ArrayList<>(pending.keySet())) {
            if (key.startsWith(prefix)) pending.remove(key);
        }
        for (String key : new ArrayList<>(cooldown.keySet())) {
            if (key.startsWith(prefix)) cooldown.remove(key);
        }
        File[] files = new File(root, account).listFiles();
        if (files == null) return;
        for (File file : files) if (file.isFile()) file.delete();
    }

    synchronized void clearMemory() {
        memory.evictAll();
    }

    /**
     * The generation starts at 0 and rises by one with each invalidate for the account.
     */
    synchronized int revision(EmbyClient client) {
        return generation(account(client));
    }

    private void prune() {
        ArrayList<File> files = new ArrayList<>();
        long bytes = 0;
        File[] accounts = root.listFiles();
        if (accounts != null) for (File directory : accounts) {
            File[] cached = directory.listFiles((dir, name) -> name.endsWith(".json"));
            if (cached == null) continue;
            for (File file : cached) {
                files.add(file);
                bytes += file.length();
            }
        }
        // Limits of 64 MiB and 512 files apply across all accounts together. The oldest-modified
        // files are deleted first until both hold.
        if (bytes <= DISK_LIMIT && files.size() <= 512) return;
        File[] ordered = files.toArray(new File[0]);
        Arrays.sort(ordered, (a, b) -> {
            long first = a.lastModified(), second = b.lastModified();
            return first < second ? -1 : first == second ? 0 : 1;
        });
        int remaining = ordered.length;
        for (File file : ordered) {
            if (bytes <= DISK_LIMIT && remaining <= 512) break;
            long length = file.length();
            if (file.delete()) {
                bytes -= length;
                remaining--;
            }
        }
    }

    interface Loader { JSONObject load() throws Exception; }
}
