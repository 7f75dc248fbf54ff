/*
 * Keeps account session data, a device id, the theme, cache limits and boolean flags in one
 * private SharedPreferences file. Every session write (save, logout, expire) holds the lock on
 * AppPrefs.class, stores a new random session_revision and then broadcasts SESSION_CHANGED to this
 * package. A caller that captured url, id, token and revision earlier can use matches to tell
 * whether the session has changed since then.
 */
package com.dradalia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AppPrefs {
    public static final String SESSION_CHANGED = "com.dradalia.app.SESSION_CHANGED";
    static final long MIB = 1024L * 1024L;
    static final long MAX_CACHE = 20L * 1024L * MIB;
    final SharedPreferences store;
    private final Context context;

    public AppPrefs(Context context) {
        this.context = context.getApplicationContext();
        store = context.getSharedPreferences("nomusic", Context.MODE_PRIVATE);
        // The check and the synchronous commit happen under the class lock, so a concurrent
        // constructor sees the stored id instead of generating a second one.
        synchronized (AppPrefs.class) {
            if (!store.contains("device_id")) {
                store.edit().putString("device_id", UUID.randomUUID().toString()).commit();
            }
        }
    }

    public String server() { return store.getString("server", ""); }
    public String userId() { return store.getString("user_id", ""); }
    public String username() { return store.getString("username", ""); }
    public String token() { return store.getString("token", ""); }
    public String revision() { return store.getString("session_revision", ""); }
    public String deviceId() { return store.getString("device_id", ""); }
    /**
     * loggedIn needs both a token and a user id. hasAccount needs a server and a user id, so after
     * an expiry the account can still be known even though the user is not logged in.
     */
    public boolean loggedIn() { return token().length() > 0 && userId().length() > 0; }
    public boolean hasAccount() { return !server().isEmpty() && !userId().isEmpty(); }
    public boolean bool(String name, boolean fallback) { return store.getBoolean(name, fallback); }
    public void setBool(String name, boolean value) { store.edit().putBoolean(name, value).apply(); }
    String themeColor() { return store.getString("theme_color", "gold"); }
    void setThemeColor(String value) { store.edit().putString("theme_color", value).commit(); }
    Context context() { return context; }

    /**
     * The stored limit is clamped between 256 MiB and MAX_CACHE (20 × 1024 MiB). The defaults are
     * 2048 MiB for offline and 256 MiB for the audio cache, and a stored 100 MiB reads back as 256
     * MiB.
     */
    long cacheLimit(boolean offline) {
        long fallback = offline ? 2048L * MIB : 256L * MIB;
        return Math.max(256L * MIB, Math.min(MAX_CACHE,
                store.getLong(offline ? "offline_limit" : "audio_cache_limit", fallback)));
    }

    void setCacheLimit(boolean offline, long value) {
        store.edit().putLong(offline ? "offline_limit" : "audio_cache_limit",
                Math.max(256L * MIB, Math.min(MAX_CACHE, value))).commit();
    }

    public void saveSession(String url, String id, String name, String token) {
        synchronized (AppPrefs.class) {
            SharedPreferences.Editor editor = store.edit();
            // The queue and its position are dropped only when the server or user changes, so
            // signing in again to the same account keeps the queue.
            if (!url.equals(server()) || !id.equals(userId())) clearQueue(editor);
            editor.putString("server", url).putString("user_id", id).putString("username", name)
                    .putString("token", token).putString("session_revision", UUID.randomUUID().toString()).commit();
        }
        notifySession();
    }

    public void logout() {
        synchronized (AppPrefs.class) {
            // Server and username are kept, while removing the token and user id makes both
            // loggedIn and hasAccount false.
            clearQueue(store.edit()).remove("token").remove("user_id")
                    .putString("session_revision", UUID.randomUUID().toString()).commit();
        }
        notifySession();
    }

    private static SharedPreferences.Editor clearQueue(SharedPreferences.Editor editor) {
        return editor.remove("queue").remove("queue_index").remove("position")
                .remove("queue_source").remove("queue_priority").remove("queue_trimmed");
    }

    boolean matches(String url, String id, String token, String revision) {
        synchronized (AppPrefs.class) {
            return url.equals(server()) && id.equals(userId())
                    && token.equals(token()) && revision.equals(revision());
        }
    }

    void expire(String url, String id, String token, String revision) {
        synchronized (AppPrefs.class) {
            // Expiry happens only if all four values still match, so a request that captured an
            // older session cannot remove a token saved by a newer login. matches takes the same
            // class lock reentrantly.
            if (token.isEmpty() || !matches(url, id, token, revision)) return;
            store.edit().remove("token").putString("session_revision", UUID.randomUUID().toString()).commit();
        }
        notifySession();
    }

    private void notifySession() {
        // setPackage restricts the broadcast to receivers in this app.
        context.sendBroadcast(new Intent(SESSION_CHANGED).setPackage(context.getPackageName()));
    }
}
