/*
 * Wraps one Emby account's HTTP API: it normalizes the server address, logs in, sends JSON
 * requests, pages through audio listings, edits playlists and favorites, builds stream paths,
 * fetches artwork and reports playback. Every request passes through open, which sets timeouts,
 * turns off redirects and adds the auth headers, and then through response, which tells the
 * preferences the session expired on a 401. Browse results go through cachedPage, and every
 * mutating call ends with invalidateBrowse so stale pages are dropped. Clients built by the
 * package constructor have no prefs, so they skip the browse cache, the artwork cache and expiry
 * reporting.
 */
package com.dradalia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Compact Emby REST client covering authentication, audio browsing, playlists, artwork and scrobbling. */
public final class EmbyClient {
    /**
     * Default Limit for browse and genres requests; the public browse overload always uses it.
     */
    public static final int PAGE_SIZE = 100;

    /**
     * These values are a snapshot taken when the client is built, so a later login does not change
     * an existing client; currentSession detects that case.
     */
    public final String server, userId, deviceId;
    private final String token;
    /**
     * Session revision from the preferences; currentSession compares it and expire receives it, so
     * a stale client cannot expire a newer session.
     */
    private final String revision;
    private final AppPrefs prefs;

    /**
     * All five values are read under a lock on AppPrefs.class, so a writer holding the same lock
     * cannot change the preferences between the reads.
     */
    public EmbyClient(AppPrefs prefs) {
        synchronized (AppPrefs.class) {
            this.server = prefs.server();
            this.userId = prefs.userId();
            this.token = prefs.token();
            this.deviceId = prefs.deviceId();
            this.revision = prefs.revision();
        }
        this.prefs = prefs;
    }

    /**
     * Used by authenticate with empty userId and token; with prefs null there is no caching and no
     * expiry callback, and revision is empty.
     */
    EmbyClient(String server, String userId, String token, String deviceId) {
        this.server = server;
        this.userId = userId;
        this.token = token;
        this.deviceId = deviceId;
        this.prefs = null;
        this.revision = "";
    }

    /**
     * Both the token and the userId must be non-empty; authenticate's temporary clients fail this
     * check.
     */
    boolean authenticated() {
        return !token.isEmpty() && !userId.isEmpty();
    }

    /**
     * Prefs-less clients always count as current; otherwise the preferences must still hold this
     * exact server, user, token and revision.
     */
    boolean currentSession() {
        return prefs == null || prefs.matches(server, userId, token, revision);
    }

    /**
     * Compares only server and userId, so two clients for the same account with different tokens
     * still match.
     */
    boolean sameAccount(EmbyClient other) {
        return other != null && server.equals(other.server) && userId.equals(other.userId);
    }

    /**
     * The newline separator keeps a server ending in a user-like suffix from colliding with a
     * different server and user pair.
     */
    String accountKey() { return server + "\n" + userId; }

    /**
     * Without prefs the loader runs directly on every call; otherwise BrowseCache decides whether
     * to reuse a stored page for this key.
     */
    private JSONObject cachedPage(String key, BrowseCache.Loader loader)
            throws Exception {
        return prefs == null ? loader.load() :
                BrowseCache.get(prefs.context()).page(this, key, loader);
    }

    void invalidateBrowse() {
        if (prefs != null) BrowseCache.get(prefs.context()).invalidate(this);
    }

    /**
     * One page of a listing response, with the usable items plus the server's counts for paging.
     */
    public static final class Page {
        public final java.util.List<MediaItem> items = new java.util.ArrayList<>();
        public final int total;
        public final int received;
        Page(JSONObject response) {
            JSONArray array = response.optJSONArray("Items");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    // Entries that are not objects or lack an Id are skipped, but they still count
                    // toward received.
                    if (object != null && object.optString("Id").length() > 0)
                        items.add(new MediaItem(object));
                }
            }
            // received is the raw array length, so 100 returned entries with 2 lacking an Id give
            // 98 items and received 100; callers can advance StartIndex by received.
            received = array != null ? array.length() : 0;
            // If the server omits TotalRecordCount, total falls back to received, so the listing
            // looks complete after this page.
            total = response.optInt("TotalRecordCount", received);
        }
    }

    /**
     * Carries the HTTP status; 401, 403 and 404 get specific messages and any other status gets a
     * generic one with the number.
     */
    public static final class ApiException extends IOException {
        public final int status;
        ApiException(int status) {
            super(status == 401 ? "Emby 登录已失效，请重新登录" :
                    status == 403 ? "当前 Emby 账号没有此操作的权限" :
                    status == 404 ? "服务器未找到此接口或媒体" :
                    "服务器请求失败（HTTP " + status + "）");
            this.status = status;
        }
    }

    public static String normalizeServer(String input) throws IOException {
        String candidate = input.trim();
        if (!candidate.contains("://")) candidate = "http://" + candidate;
        try {
            URI source = new URI(candidate);
            String scheme = source.getScheme().toLowerCase(java.util.Locale.US);
            // Rejects other schemes, a missing host, embedded user info and ports above 65535; a
            // missing port (-1) passes.
            if ((!"https".equals(scheme) && !"http".equals(scheme)) ||
                    source.getHost() == null || source.getUserInfo() != null ||
                    source.getPort() > 65535) {
                throw new IOException("请输入有效的 HTTP / HTTPS 服务器地址");
            }
            String path = source.getPath() == null ? "" : source.getPath();
            // Only a whole "/web" segment is cut, so "/web" and "/web/x" are cut but "/webdav"
            // stays because the next character is not a slash.
            int web = path.indexOf("/web");
            if (web >= 0 && (web + 4 == path.length() || path.charAt(web + 4) == '/')) {
                path = path.substring(0, web);
            }
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            // The address is rebuilt from scheme, host, port and path only, so any query or
            // fragment in the input is dropped.
            return new URI(scheme, null, source.getHost(), source.getPort(), path, null,
                    null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IOException("服务器地址格式不正确");
        }
    }

    /**
     * Logs in by name and returns the server's JSON with the working base URL added; on a 404 it
     * retries once under an "/emby" suffix.
     */
    public static JSONObject authenticate(String server, String username, String password,
            String deviceId) throws Exception {
        EmbyClient client = new EmbyClient(server, "", "", deviceId);
        JSONObject body = new JSONObject().put("Username", username).put("Pw", password);
        try {
            body = client.json("POST", "/Users/AuthenticateByName", body);
        } catch (ApiException e) {
            if (e.status == 401) throw new IOException("用户名或密码不正确", e);
            // Only a 404 on a base without the suffix triggers the retry; every other error
            // propagates unchanged.
            if (e.status != 404 || server.endsWith("/emby")) throw e;
            String fallback = server + "/emby";
            try {
                body = new EmbyClient(fallback, "", "", deviceId)
                        .json("POST", "/Users/AuthenticateByName", body);
            } catch (ApiException fallbackError) {
                if (fallbackError.status == 401) throw new IOException("用户名或密码不正确", fallbackError);
                throw fallbackError;
            }
            // The suffixed base worked, so it becomes the address recorded in _Server.
            server = fallback;
        }
        // A 2xx response still fails unless it has a token, a User object and a non-empty user Id.
        if (body.optString("AccessToken").length() == 0 ||
                body.optJSONObject("User") == null ||
                body.getJSONObject("User").optString("Id").length() == 0) {
            throw new IOException("服务器没有返回有效登录信息");
        }
        // _Server tells the caller which base succeeded, which may differ from the one passed in.
        body.put("_Server", server);
        return body;
    }

    private String authorization() {
        return "MediaBrowser Client=\"NoMusic\", Device=\"Lynk CS11\", DeviceId=\"" +
                deviceId + "\", Version=\"0.4.3\"";
    }

    /**
     * All requests start here; server plus pathAndQuery must form the full URL, which is why
     * normalizeServer strips trailing slashes.
     */
    HttpURLConnection open(String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + pathAndQuery).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(TlsSocketFactory.get());
        }
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(18000);
        // Redirects are not followed, so a 3xx status reaches jsonOnce and fails its 2xx check as
        // an ApiException.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("X-Emby-Authorization", authorization());
        // The token header is skipped while logging in, when the token is empty.
        if (token.length() > 0) connection.setRequestProperty("X-Emby-Token", token);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "NoMusic/0.4.3 (Android; CS11)");
        return connection;
    }

    /**
     * Reads the status and, on 401, expires the stored session only if it still matches this
     * client's snapshot.
     */
    int response(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status == 401 && prefs != null) prefs.expire(server, userId, token, revision);
        return status;
    }

    /**
     * Retries once, only for GET and only for transport-level failures; a POST or DELETE is never
     * sent twice, and ApiException is rethrown because its message never matches.
     */
    public JSONObject json(String method, String pathAndQuery, JSONObject body) throws Exception {
        try {
            return jsonOnce(method, pathAndQuery, body);
        } catch (IOException e) {
            if (!"GET".equals(method) || !(e instanceof EOFException
                    || e instanceof ProtocolException || e instanceof SocketException
                    || "unexpected end of stream".equals(e.getMessage()))) {
                throw e;
            }
        }
        // The second attempt's errors propagate to the caller.
        return jsonOnce(method, pathAndQuery, body);
    }

    private JSONObject jsonOnce(String method, String pathAndQuery, JSONObject body)
            throws Exception {
        HttpURLConnection connection = open(pathAndQuery);
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                // The body is encoded first so its exact byte length can be declared with
                // fixed-length streaming.
                byte[] data = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try { out.write(data); } finally { out.close(); }
            }
            int status = response(connection);
            // Any status outside 2xx becomes an ApiException before the body is read.
            if (status < 200 || status >= 300) throw new ApiException(status);
            // 204 has no body, so an empty object stands in for it.
            if (status == HttpURLConnection.HTTP_NO_CONTENT) return new JSONObject();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // The size is checked after each chunk, so at most 8 MiB plus one 8192-byte
                    // chunk is buffered before the request fails.
                    if (out.size() > 8 * 1024 * 1024) throw new IOException("响应过大，请缩小查询范围");
                }
            } finally { in.close(); }
            String text = out.toString("UTF-8");
            // A blank 2xx body, as some POST endpoints return, also yields an empty object instead
            // of a parse error.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // The connection is released on every path, including thrown errors.
            connection.disconnect();
        }
    }

    /**
     * Public entry that uses default genre, sort and order and the standard page size.
     */
    public Page browse(String section, String parentId, String parentType, String search,
            int startIndex) throws Exception {
        return browse(new BrowseSpec(section, parentId, parentType, search, "", false, ""),
                startIndex, PAGE_SIZE);
    }

    /**
     * Turns a BrowseSpec into one Items query; every result except the folder root is cached under
     * the full request path.
     */
    Page browse(BrowseSpec spec, int startIndex, int pageSize)
            throws Exception {
        String section = spec.section;
        String parentId = spec.parentId;
        String parentType = spec.parentType;
        String search = spec.search;
        String path = "/Users/" + Uri.encode(userId) + "/Items";
        boolean folders = "folders".equals(section);
        boolean playlistExpansion = "Playlist".equals(parentType);
        // The folder root lists the user's views and keeps only those whose CollectionType is
        // music, ignoring case; it is cached under a fixed key and ignores startIndex.
        if (folders && parentId == null) {
            return new Page(cachedPage("music-views", () -> {
                JSONObject response = json("GET", "/Users/" + Uri.encode(userId) + "/Views", null);
                JSONArray source = response.optJSONArray("Items");
                JSONArray filtered = new JSONArray();
                if (source != null) {
                    for (int i = 0; i < source.length(); i++) {
                        JSONObject object = source.optJSONObject(i);
                if (object != null && "music".equalsIgnoreCase(object.optString("CollectionType")))
                    filtered.put(object);
                    }
                }
                return new JSONObject().put("Items", filtered);
            }));
        }

        Uri.Builder query = new Uri.Builder()
                .appendQueryParameter("Fields", "Artists,ArtistItems,Album,AlbumId,"
                        + "AlbumPrimaryImageTag,RunTimeTicks,UserData,ImageTags")
                .appendQueryParameter("StartIndex", String.valueOf(startIndex))
                .appendQueryParameter("Limit", String.valueOf(pageSize))
                .appendQueryParameter("EnableTotalRecordCount", "true");

        // Albums list MusicAlbum, search mixes tracks, albums and artists, and every other section
        // lists Audio.
        String includeTypes = "albums".equals(section) ? "MusicAlbum" : "Audio";
        if ("search".equals(section)) includeTypes = "Audio,MusicAlbum,MusicArtist";
        // The artist list uses the /Artists endpoint, and IncludeItemTypes is left off further
        // down.
        boolean artistRoot = "artists".equals(section) &&
                (parentId == null || parentId.isEmpty());
        if (artistRoot) {
            path = "/Artists";
            query.appendQueryParameter("UserId", userId);
        }
        if ("playlists".equals(section)) {
            includeTypes = "Playlist";
            query.appendQueryParameter("MediaTypes", "Audio");
        }
        if ("favorites".equals(section)) query.appendQueryParameter("Filters", "IsFavorite");
        // Recent means played items; with no explicit sort they are sorted by DatePlayed in
        // descending order.
        if ("recent".equals(section)) query.appendQueryParameter("Filters", "IsPlayed");
        if (!spec.genre.isEmpty())
            query.appendQueryParameter("GenreIds", spec.genre);

        // With a parent, the type list becomes Audio and the parent is passed as ArtistIds, as a
        // playlist path or as ParentId, depending on parentType.
        if (parentId != null && !parentId.isEmpty()) {
            // Children of any parent are listed as tracks
            includeTypes = "Audio";
            if ("MusicArtist".equals(parentType)) {
                query.appendQueryParameter("ArtistIds", parentId);
            } else if (playlistExpansion) {
                path = "/Playlists/" + Uri.encode(parentId) + "/Items";
                query.appendQueryParameter("UserId", userId);
            } else {
                query.appendQueryParameter("ParentId", parentId);
            }
        }
        // Playlist contents get no type filter, recursion or sort, so entries come back in the
        // playlist's own order.
        if (!playlistExpansion) {
            if (!folders && !artistRoot) query.appendQueryParameter("IncludeItemTypes", includeTypes);
            // Folders are browsed one level at a time, while all other listings search
            // recursively.
            query.appendQueryParameter("Recursive", String.valueOf(!folders));
            // With no explicit sort, album contents are ordered by disc, then track number, then
            // name, so tracks play in album order.
            String sort = spec.sort.isEmpty() ?
                    ("recent".equals(section) ? "DatePlayed" :
                    "MusicAlbum".equals(parentType) ? "ParentIndexNumber,IndexNumber,SortName" :
                    "SortName") : spec.sort;
            // The order is descending for recent with its default sort or when spec.descending is
            // set; otherwise it is ascending.
            query.appendQueryParameter("SortBy", sort)
                    .appendQueryParameter("SortOrder",
                            spec.sort.isEmpty() && "recent".equals(section) ||
                            spec.descending ? "Descending" : "Ascending");
        }
        if (search != null && !search.trim().isEmpty())
            query.appendQueryParameter("SearchTerm", search.trim());

        // The full path and query is both the request and the cache key, so each start index, sort
        // or search is cached on its own.
        String target = path + "?" + query.build().getEncodedQuery();
        return new Page(cachedPage(target, () -> json("GET", target, null)));
    }

    /**
     * Lists audio genres a page at a time, with the same caching as browse.
     */
    Page genres(int startIndex) throws Exception {
        String target = "/MusicGenres?UserId=" + Uri.encode(userId) +
                "&Recursive=true&IncludeItemTypes=Audio&SortBy=SortName&StartIndex=" +
                startIndex + "&Limit=" + PAGE_SIZE;
        return new Page(cachedPage(target, () -> json("GET", target, null)));
    }

    /**
     * Creates an audio playlist, optionally seeded with ids, and fails if the response carries no
     * new Id.
     */
    String createPlaylist(String name, String ids) throws Exception {
        Uri.Builder query = new Uri.Builder().appendQueryParameter("Name", name)
                .appendQueryParameter("UserId", userId)
                .appendQueryParameter("MediaType", "Audio");
        if (ids != null) query.appendQueryParameter("Ids", ids);
        String result = json("POST", "/Playlists?" + query.build().getEncodedQuery(), null)
                .optString("Id");
        if (result.isEmpty()) throw new IOException("服务器未返回新歌单 ID");
        invalidateBrowse();
        return result;
    }

    void addToPlaylist(String playlistId, String ids) throws Exception {
        json("POST", "/Playlists/" + Uri.encode(playlistId) + "/Items?Ids=" + Uri.encode(ids) +
                "&UserId=" + Uri.encode(userId), null);
        invalidateBrowse();
    }

    /**
     * Tries DELETE first and, only on 405, falls back to POST on the /Delete sub-path with the
     * same EntryIds.
     */
    void removeFromPlaylist(String playlistId, String entryIds) throws Exception {
        if (entryIds.isEmpty()) throw new IOException("服务器没有提供歌单条目 ID");
        String base = "/Playlists/" + Uri.encode(playlistId) + "/Items";
        String query = "?EntryIds=" + Uri.encode(entryIds);
        try {
            json("DELETE", base + query, null);
        } catch (ApiException e) {
            if (e.status != 405) throw e;
            json("POST", base + "/Delete" + query, null);
        }
        invalidateBrowse();
    }

    /**
     * Fetches the full item, changes only Name and posts the whole object back, so the other
     * fields are resent as the server returned them.
     */
    void renamePlaylist(String playlistId, String name) throws Exception {
        String id = Uri.encode(playlistId);
        JSONObject current = json("GET", "/Users/" + Uri.encode(userId) + "/Items/" + id, null);
        json("POST", "/Items/" + id, current.put("Name", name));
        invalidateBrowse();
    }

    void deletePlaylist(String playlistId) throws Exception {
        json("DELETE", "/Items/" + Uri.encode(playlistId), null);
        invalidateBrowse();
    }

    /**
     * POST marks the item as a favorite and DELETE clears it; either way cached listings are
     * invalidated.
     */
    public void favorite(MediaItem item, boolean favorite) throws Exception {
        json(favorite ? "POST" : "DELETE",
                "/Users/" + Uri.encode(userId) + "/FavoriteItems/" + Uri.encode(item.id), null);
        invalidateBrowse();
    }

    /**
     * Returns a path relative to server; directStatic asks for the original file from /stream,
     * otherwise /stream.mp3 at 192 kbps.
     */
    public String streamPath(MediaItem item, boolean directStatic, String sessionId) {
        String path = "/Audio/" + Uri.encode(item.id) + (directStatic ? "/stream" : "/stream.mp3");
        Uri.Builder query = new Uri.Builder().appendQueryParameter("UserId", userId)
                .appendQueryParameter("DeviceId", deviceId)
                .appendQueryParameter("api_key", token)
                .appendQueryParameter("Static", String.valueOf(directStatic))
                .appendQueryParameter("AudioCodec", "mp3")
                .appendQueryParameter("AudioBitRate", "192000")
                .appendQueryParameter("MaxStreamingBitrate", "192000")
                .appendQueryParameter("Container", directStatic ? "" : "mp3")
                .appendQueryParameter("PlaySessionId", sessionId);
        return path + "?" + query.build().getEncodedQuery();
    }

    /**
     * With prefs the artwork cache handles loading; otherwise bytes are fetched directly, and a
     * missing image (404) gives null.
     */
    public Bitmap image(MediaItem item) throws Exception {
        if (prefs != null)
            return ArtworkCache.get(prefs.context()).load(this, item);
        byte[] data = imageBytes(item.imageId, item.imageTag);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Returns only what the artwork cache already holds and never touches the network; always null
     * without prefs.
     */
    Bitmap cachedImage(MediaItem item) {
        return prefs == null ? null :
                ArtworkCache.get(prefs.context()).peek(this, item);
    }

    /**
     * Fetches the primary image scaled to at most 420x420; the tag is added only when non-empty,
     * and a 404 returns null while any other non-200 throws.
     */
    byte[] imageBytes(String ownerId, String tag) throws Exception {
        String path = "/Items/" + Uri.encode(ownerId) +
                "/Images/Primary?MaxWidth=420&MaxHeight=420&Quality=85";
        if (!tag.isEmpty()) path += "&Tag=" + Uri.encode(tag);
        HttpURLConnection connection = open(path);
        try {
            int status = response(connection);
            if (status == 404) return null;
            if (status != HttpURLConnection.HTTP_OK) throw new ApiException(status);
            InputStream in = connection.getInputStream();
            try { return StorageFiles.read(in, 8 * 1024 * 1024); } finally { in.close(); }
        } finally { connection.disconnect(); }
    }

    /**
     * Positions are converted to ticks at 10,000 per millisecond, so 2500 ms becomes 25,000,000;
     * repeatMode 2 and 1 map to RepeatOne and RepeatAll, and any other value to RepeatNone.
     */
    public void report(String endpoint, MediaItem item, String sessionId, long positionMillis,
            boolean paused, boolean direct, int repeatMode) throws Exception {
        JSONObject body = new JSONObject().put("ItemId", item.id)
                .put("UserId", userId).put("PlaySessionId", sessionId)
                .put("PositionTicks", positionMillis * 10000L).put("IsPaused", paused)
                .put("CanSeek", true).put("PlayMethod", direct ? "DirectStream" : "Transcode")
                .put("RepeatMode", repeatMode == 2 ? "RepeatOne" :
                        repeatMode == 1 ? "RepeatAll" : "RepeatNone");
        json("POST", "/Sessions/Playing" + endpoint, body);
    }

    public JSONObject lyrics(MediaItem item) throws Exception {
        return json("GET", "/Items/" + Uri.encode(item.id) + "/Lyrics", null);
    }

    public JSONObject lyricDetails(MediaItem item) throws Exception {
        return json("GET", "/Users/" + Uri.encode(userId) + "/Items/" +
                Uri.encode(item.id) + "?Fields=MediaSources,MediaStreams", null);
    }

    /**
     * Maps an error to a user message; ApiException is checked first so its status-based text wins
     * over the generic fallback.
     */
    public static String message(Throwable error) {
        if (error instanceof ApiException) return error.getMessage();
        if (error instanceof SSLException) return "HTTPS 连接失败，请检查服务器证书和设备时间";
        if (error instanceof java.net.SocketTimeoutException) return "连接超时，请检查网络后重试";
        if (error instanceof java.net.UnknownHostException) return "无法解析服务器地址，请检查网络和地址";
        if (error instanceof org.json.JSONException) return "服务器响应格式不正确，请检查地址是否为 Emby 服务";
        // These prefixes match messages thrown by authenticate, createPlaylist and
        // removeFromPlaylist, so those pass through unchanged.
        if (error.getMessage() != null && (error.getMessage().startsWith("用户名") ||
                error.getMessage().startsWith("服务器未返回") ||
                error.getMessage().startsWith("服务器没有"))) return error.getMessage();
        return "无法连接服务器，请检查地址、网络及服务状态";
    }
}
