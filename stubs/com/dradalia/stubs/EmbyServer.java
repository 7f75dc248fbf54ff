// Stands in for the Emby media server the app talks to; the class comment says how.
package com.dradalia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Emby media server the app signs in to (EmbyClient, StreamProxy, AudioCache,
 * ArtworkCache, LyricsRepository, PlaybackService). It listens on 127.0.0.1
 * only and builds its library from a folder, as the real server does: every sub-folder is a
 * "Folder" under one music view; every RIFF/WAVE file (PCM) is a track whose tags come from its
 * LIST/INFO chunk (UTF-8 text: INAM title, IART artists separated by "; ", IAAR album artist,
 * IPRD album, IGNR genres separated by "; ", ITRK track, IDSK disc, ICRD year) or, when absent,
 * from its names (title = file name, album = parent folder); the length comes from the fmt and
 * data chunks. Albums (album artist + album), artists and genres are gathered from the tracks;
 * cover.png / cover.jpg / folder.jpg beside the tracks is the album's and folder's cover; a .lrc
 * file beside a track gives its lyrics. Ids are hex MD5 hashes of the relative path or names, so
 * they survive a rescan. Accounts, tokens, favourites, play state and playlists live in memory.
 * /Audio/{id}/stream serves the file with byte ranges; /Audio/{id}/stream.mp3 encodes MP3 at
 * 192 kb/s with the system's lame from StartTimeTicks on. /Items/{id}/Lyrics answers
 * {"Lyrics":[{"Start":seconds,"Text"}]}, the shape LyricsRepository.parse reads.
 */
public final class EmbyServer {
    private static final String SERVER = md5("server"), VIEW = md5("view:music");
    private static final Set<String> WORDS = Set.of("users", "views", "items", "artists",
            "musicgenres", "playlists", "favoriteitems", "sessions", "playing", "progress",
            "stopped", "lyrics", "images", "primary", "audio", "delete", "authenticatebyname");
    private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+(?:[.:]\\d+)?)\\]");

    private final File library;
    private final HttpServer http;
    private final String scheme;
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "emby-stub");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, String[]> users = new LinkedHashMap<>();   // id -> {name, password}
    private final Map<String, String> tokens = new HashMap<>();          // token -> user id
    private final Set<String> favorites = new HashSet<>();               // "user/item"
    private final Map<String, Long> played = new HashMap<>();            // "user/item" -> time
    private final Map<String, Integer> counts = new HashMap<>();         // "user/item" -> plays
    private final Map<String, Item> playlists = new LinkedHashMap<>();
    private final List<String> reports = new ArrayList<>();
    private Map<String, Item> items = new LinkedHashMap<>();
    private long lastPlayed;
    private volatile boolean failStreams;

    /** A library entry: track, album, artist, genre, folder, the view or a playlist. */
    private static final class Item {
        final String id, type;
        String name, parent = "", rel = "", album = "", albumId = "", albumArtist = "", owner = "";
        final List<String> artists = new ArrayList<>(), genres = new ArrayList<>();
        final List<Item> tracks = new ArrayList<>();
        final List<String[]> entries = new ArrayList<>();   // playlist: {entry id, track id}
        File file, cover, lyrics;
        int track, disc, year, rate, channels, bits;
        long dataOffset, dataSize, ticks, created;

        Item(String id, String type, String name) {
            this.id = id;
            this.type = type;
            this.name = name;
        }
    }

    /** One listed item; entry is its PlaylistItemId inside a playlist. */
    private record Row(Item item, String entry) { }

    private interface Body { void write(OutputStream out, long from, long count) throws IOException; }

    public EmbyServer(File library, int port) throws IOException {
        this(library, HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), "http");
    }

    public EmbyServer(File library, int port, File keyStore, String password) throws IOException {
        this(library, https(port, keyStore, password), "https");
    }

    private EmbyServer(File library, HttpServer http, String scheme) {
        this.library = library;
        this.http = http;
        this.scheme = scheme;
        rescan();
        http.createContext("/", this::handle);
        http.setExecutor(workers);
        http.start();
    }

    private static HttpServer https(int port, File keyStore, String password) throws IOException {
        try (FileInputStream in = new FileInputStream(keyStore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public String url() { return scheme + "://127.0.0.1:" + port(); }

    public int port() { return http.getAddress().getPort(); }

    public synchronized void addUser(String name, String password) {
        users.put(md5("user:" + name.toLowerCase(Locale.ROOT)), new String[]{name, password});
    }

    public synchronized void revokeTokens() { tokens.clear(); }

    public void failStreams(boolean fail) { failStreams = fail; }

    public synchronized List<String> reports() { return new ArrayList<>(reports); }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    /** Re-reads the library folder; ids come from paths and names, so existing ones stay. */
    public synchronized void rescan() {
        Map<String, Item> next = new LinkedHashMap<>();
        Item view = new Item(VIEW, "CollectionFolder", "音乐");
        view.created = library.lastModified();
        next.put(VIEW, view);
        scan(library, view, next);
        Map<String, Item> groups = new LinkedHashMap<>();
        for (Item t : new ArrayList<>(next.values())) {
            if (!"Audio".equals(t.type)) continue;
            if (!t.album.isEmpty()) {
                t.albumId = md5("album:" + lower(t.albumArtist) + "/" + lower(t.album));
                Item album = group(groups, t.albumId, "MusicAlbum", t.album, t);
                album.albumArtist = t.albumArtist;
                if (album.cover == null) album.cover = t.cover;
                if (album.year == 0) album.year = t.year;
                for (String genre : t.genres) if (!album.genres.contains(genre)) album.genres.add(genre);
            }
            Set<String> names = new java.util.LinkedHashSet<>(t.artists);
            if (!t.albumArtist.isEmpty()) names.add(t.albumArtist);
            for (String name : names) group(groups, artistId(name), "MusicArtist", name, t);
            for (String name : t.genres) group(groups, genreId(name), "MusicGenre", name, t);
        }
        next.putAll(groups);
        items = next;
    }

    private static Item group(Map<String, Item> groups, String id, String type, String name, Item track) {
        Item group = groups.computeIfAbsent(id, key -> new Item(key, type, name));
        group.tracks.add(track);
        group.created = Math.max(group.created, track.created);
        return group;
    }

    private void scan(File dir, Item folder, Map<String, Item> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        File cover = null;
        for (String name : new String[]{"cover.png", "cover.jpg", "folder.jpg", "folder.png"}) {
            if (cover == null && new File(dir, name).isFile()) cover = new File(dir, name);
        }
        if (!folder.id.equals(VIEW)) folder.cover = cover;
        for (File child : children) {
            if (child.getName().startsWith(".")) continue;
            String rel = folder.rel.isEmpty() ? child.getName() : folder.rel + "/" + child.getName();
            Item item = null;
            if (child.isDirectory()) {
                item = new Item(md5("folder:" + rel), "Folder", child.getName());
            } else if (lower(child.getName()).endsWith(".wav")) {
                try { item = readWav(child, md5("track:" + rel)); } catch (IOException ignored) { }
                if (item != null) {
                    item.cover = cover;
                    String base = child.getName().substring(0, child.getName().length() - 4);
                    File lrc = new File(dir, base + ".lrc");
                    item.lyrics = lrc.isFile() ? lrc : null;
                    if (item.name == null) item.name = base;
                    if (item.album.isEmpty() && !folder.id.equals(VIEW)) item.album = dir.getName();
                }
            }
            if (item == null) continue;
            item.rel = rel;
            item.parent = folder.id;
            item.file = child;
            item.created = child.lastModified();
            out.put(item.id, item);
            if (child.isDirectory()) scan(child, item, out);
        }
    }

    private static Item readWav(File file, String id) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (!"RIFF".equals(ascii(head, 0)) || !"WAVE".equals(ascii(head, 8))) return null;
            Item t = new Item(id, "Audio", null);
            Map<String, String> tags = new HashMap<>();
            while (in.getFilePointer() + 8 <= in.length()) {
                byte[] chunk = new byte[8];
                in.readFully(chunk);
                String name = ascii(chunk, 0);
                long size = le32(chunk, 4) & 0xffffffffL, start = in.getFilePointer();
                if ("fmt ".equals(name) && size >= 16) {
                    byte[] format = new byte[16];
                    in.readFully(format);
                    t.channels = le16(format, 2);
                    t.rate = le32(format, 4);
                    t.bits = le16(format, 14);
                } else if ("data".equals(name)) {
                    t.dataOffset = start;
                    t.dataSize = Math.min(size, in.length() - start);
                } else if ("LIST".equals(name) && size >= 4 && size < (1 << 20)) {
                    byte[] list = new byte[(int) size];
                    in.readFully(list);
                    for (int i = 4; "INFO".equals(ascii(list, 0)) && i + 8 <= list.length; ) {
                        int length = Math.min(le32(list, i + 4), list.length - i - 8);
                        String value = new String(list, i + 8, length, StandardCharsets.UTF_8);
                        tags.put(ascii(list, i), value.replace("\0", "").trim());
                        i += 8 + length + (length & 1);
                    }
                }
                in.seek(start + size + (size & 1));
            }
            int frame = t.channels * t.bits / 8;
            if (t.rate <= 0 || frame <= 0) return null;
            t.ticks = t.dataSize / frame * 10_000_000L / t.rate;
            if (!tags.getOrDefault("INAM", "").isEmpty()) t.name = tags.get("INAM");
            t.artists.addAll(split(tags.get("IART"), "; "));
            t.genres.addAll(split(tags.get("IGNR"), "; "));
            t.album = tags.getOrDefault("IPRD", "");
            t.albumArtist = tags.getOrDefault("IAAR", t.artists.isEmpty() ? "" : t.artists.get(0));
            t.track = number(tags.get("ITRK"));
            t.disc = number(tags.get("IDSK"));
            t.year = number(tags.get("ICRD"));
            return t;
        }
    }

    private void handle(HttpExchange x) {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            String method = x.getRequestMethod().equals("HEAD") ? "GET" : x.getRequestMethod();
            String path = x.getRequestURI().getPath().replaceFirst("(?i)^/emby(?=/)", "");
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            List<String> ids = new ArrayList<>();
            StringBuilder shape = new StringBuilder();
            for (String part : path.split("/")) {
                if (part.isEmpty()) continue;
                if (shape.length() > 0) shape.append('/');
                if (WORDS.contains(lower(part))) shape.append(lower(part));
                else { shape.append('*'); ids.add(part); }
            }
            String route = method + " " + shape;
            if (route.equals("POST users/authenticatebyname")) {
                answer(x, authenticate(body));
                return;
            }
            String user = user(x, q);
            if (user == null) answer(x, 401);
            else if (route.equals("GET audio/*/*")) stream(x, ids.get(0), lower(ids.get(1)), q);
            else if (route.startsWith("GET items/*/images/primary")) image(x, ids.get(0));
            else {
                Object result;
                synchronized (this) { result = route(route, ids, q, body, user); }
                answer(x, result);
            }
        } catch (Exception e) {
            if (!(e instanceof IOException)) e.printStackTrace();
            try { answer(x, 500); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    /** Answers a JSON object (200) or a bare status (Integer). */
    private Object route(String route, List<String> ids, Map<String, String> q, byte[] body,
            String user) throws IOException, JSONException {
        Item item = ids.isEmpty() ? null : find(ids.get(ids.size() - 1));
        Item playlist = ids.isEmpty() ? null : playlists.get(ids.get(0));
        switch (route) {
            case "GET users/*/views":
                // This stub always answers exactly one music view with TotalRecordCount 1, where
                // Emby lists every library the user can see.
                return new JSONObject().put("Items", new JSONArray().put(json(items.get(VIEW), user, null, false)))
                        .put("TotalRecordCount", 1);
            case "GET users/*/items":
                // The user id in the path is not read, so the token's user decides favourites,
                // play state and playlists, whereas Emby uses the path's user.
                return page(user, q, pool(user, q), true);
            case "GET users/*/items/*":
                return item == null ? 404 : json(item, user, null, q.getOrDefault("Fields", "").contains("MediaSources"));
            case "GET artists":
            case "GET musicgenres": {
                String type = route.endsWith("artists") ? "MusicArtist" : "MusicGenre";
                List<Row> rows = pool(user, q);
                rows.removeIf(row -> !row.item.type.equals(type));
                return page(user, q, rows, false);
            }
            case "GET items/*/lyrics":
                return lyrics(item);
            case "POST items/*":
                if (item == null) return 404;
                // Only playlists can be renamed here, and other items get 403, while Emby's item
                // update edits the metadata of any item the user may change.
                if (playlist == null) return 403;
                String name = parse(body).optString("Name").trim();
                if (!name.isEmpty()) playlist.name = name;
                return 204;
            case "DELETE items/*":
                if (item == null) return 404;
                // Only playlists can be deleted, and library items get 403, while Emby can delete
                // media items for users allowed to.
                return playlists.remove(item.id) == null ? 403 : 204;
            case "POST playlists": {
                Item created = new Item(UUID.randomUUID().toString().replace("-", ""), "Playlist",
                        q.getOrDefault("Name", "").isBlank() ? "新歌单" : q.get("Name").trim());
                created.owner = user;
                created.created = System.currentTimeMillis();
                playlists.put(created.id, created);
                return new JSONObject().put("Id", created.id).put("Name", created.name)
                        .put("ItemAddedCount", append(created, q.get("Ids")));
            }
            case "GET playlists/*/items":
                return playlist == null ? 404 : page(user, q, entries(playlist), true);
            case "POST playlists/*/items":
                if (playlist == null) return 404;
                append(playlist, q.get("Ids"));
                return 204;
            case "DELETE playlists/*/items":
            case "POST playlists/*/items/delete":
                if (playlist == null) return 404;
                Set<String> remove = set(q.get("EntryIds"));
                playlist.entries.removeIf(entry -> remove.contains(lower(entry[0])));
                return 204;
            case "POST users/*/favoriteitems/*":
            case "DELETE users/*/favoriteitems/*":
                if (item == null) return 404;
                if (route.startsWith("POST")) favorites.add(user + "/" + item.id);
                else favorites.remove(user + "/" + item.id);
                return userData(item, user);
            case "POST sessions/playing":
            case "POST sessions/playing/progress":
            case "POST sessions/playing/stopped": {
                String id = parse(body).optString("ItemId", q.getOrDefault("ItemId", ""));
                String kind = route.endsWith("progress") ? "Progress" : route.endsWith("stopped") ? "Stopped" : "Playing";
                reports.add(kind + " " + id);
                if (items.containsKey(id)) {
                    // Any report, even the start of playback, marks the item played here, while
                    // Emby sets Played only when playback stops near the end of the item.
                    lastPlayed = Math.max(System.currentTimeMillis(), lastPlayed + 1);
                    played.put(user + "/" + id, lastPlayed);
                    if (kind.equals("Playing")) counts.merge(user + "/" + id, 1, Integer::sum);
                }
                return 204;
            }
            default:
                return 404;
        }
    }

    private JSONObject authenticate(byte[] body) throws IOException, JSONException {
        JSONObject request = parse(body);
        String name = request.optString("Username"), password = request.optString("Pw", request.optString("Password"));
        synchronized (this) {
            String id = md5("user:" + lower(name));
            String[] account = users.get(id);
            if (account == null || !account[1].equals(password)) return null;
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, id);
            return new JSONObject().put("AccessToken", token).put("ServerId", SERVER)
                    .put("User", new JSONObject().put("Id", id).put("Name", account[0]).put("ServerId", SERVER));
        }
    }

    /** The signed-in user of a request, from the X-Emby-Token header or the api_key parameter. */
    private synchronized String user(HttpExchange x, Map<String, String> q) {
        String token = x.getRequestHeaders().getFirst("X-Emby-Token");
        if (token == null) token = q.get("api_key");
        return token == null ? null : tokens.get(token);
    }

    private Item find(String id) {
        Item item = items.get(id);
        return item != null ? item : playlists.get(id);
    }

    /** The candidates of /Users/{u}/Items before filtering: children of ParentId, or everything. */
    private List<Row> pool(String user, Map<String, String> q) {
        List<Row> rows = new ArrayList<>();
        String parentId = q.get("ParentId");
        Item parent = parentId == null || parentId.isEmpty() ? null : find(parentId);
        if (parentId != null && !parentId.isEmpty() && parent == null) return rows;
        if (parent != null && parent.type.equals("Playlist")) return entries(parent);
        if (parent != null && !parent.type.equals("Folder") && !parent.type.equals("CollectionFolder")) {
            for (Item track : parent.tracks) rows.add(new Row(track, null));
            return rows;
        }
        boolean recursive = "true".equalsIgnoreCase(q.get("Recursive"));
        List<Item> all = new ArrayList<>(items.values());
        for (Item p : playlists.values()) if (p.owner.equals(user)) all.add(p);
        for (Item item : all) {
            boolean held = item.type.equals("Audio") || item.type.equals("Folder");
            if (item.id.equals(VIEW)) continue;
            if (parent == null || (held ? recursive ? parent.id.equals(VIEW) || item.rel.startsWith(parent.rel + "/")
                    : item.parent.equals(parent.id) : recursive && (parent.id.equals(VIEW)
                    || tracks(item).stream().anyMatch(t -> t.rel.startsWith(parent.rel + "/"))))) {
                rows.add(new Row(item, null));
            }
        }
        return rows;
    }

    private List<Row> entries(Item playlist) {
        List<Row> rows = new ArrayList<>();
        for (String[] entry : playlist.entries) {
            Item track = items.get(entry[1]);
            if (track != null) rows.add(new Row(track, entry[0]));
        }
        return rows;
    }

    private int append(Item playlist, String ids) {
        int added = 0;
        for (String id : split(ids, ",")) {
            Item item = items.get(id.trim());
            if (item == null) continue;
            for (Item track : tracks(item)) {
                playlist.entries.add(new String[]{UUID.randomUUID().toString().replace("-", ""), track.id});
                added++;
            }
        }
        return added;
    }

    private List<Item> tracks(Item item) {
        if (item.type.equals("Audio")) return List.of(item);
        if (!item.type.equals("Playlist")) return item.tracks;
        List<Item> out = new ArrayList<>();
        for (Row row : entries(item)) out.add(row.item);
        return out;
    }

    /** Filters, sorts and slices one listing; typed is false where IncludeItemTypes names the children. */
    private JSONObject page(String user, Map<String, String> q, List<Row> rows, boolean typed)
            throws JSONException {
        Set<String> types = set(typed ? q.get("IncludeItemTypes") : null), media = set(q.get("MediaTypes")),
                filters = set(q.get("Filters")), artists = set(q.get("ArtistIds")), genres = set(q.get("GenreIds"));
        String term = lower(q.getOrDefault("SearchTerm", "").trim());
        rows.removeIf(row -> {
            Item i = row.item;
            String key = user + "/" + i.id;
            return !types.isEmpty() && !types.contains(lower(i.type))
                    || !media.isEmpty() && !media.contains(lower(mediaType(i)))
                    || filters.contains("isfavorite") && !favorites.contains(key)
                    || filters.contains("isplayed") && !played.containsKey(key)
                    || filters.contains("isunplayed") && played.containsKey(key)
                    || !artists.isEmpty() && Collections.disjoint(artists, related(i, true))
                    || !genres.isEmpty() && Collections.disjoint(genres, related(i, false))
                    || !term.isEmpty() && !lower(i.name).contains(term);
        });
        String sortBy = q.getOrDefault("SortBy", "");
        if (lower(sortBy).contains("random")) Collections.shuffle(rows);
        else if (!sortBy.isBlank()) {
            Comparator<Row> order = null;
            for (String key : sortBy.split(",")) {
                Comparator<Row> next = comparator(lower(key.trim()), user);
                if (next != null) order = order == null ? next : order.thenComparing(next);
            }
            if (order != null) {
                if (lower(q.getOrDefault("SortOrder", "")).startsWith("descending")) order = order.reversed();
                rows.sort(order.thenComparing(row -> lower(row.item.name)).thenComparing(row -> row.item.id));
            }
        }
        int total = rows.size(), start = Math.max(0, number(q.get("StartIndex")));
        int end = q.containsKey("Limit") ? (int) Math.min(total, (long) start + Math.max(0, number(q.get("Limit")))) : total;
        JSONArray out = new JSONArray();
        for (Row row : rows.subList(Math.min(start, total), Math.max(Math.min(start, total), end))) {
            out.put(json(row.item, user, row.entry, false));
        }
        return new JSONObject().put("Items", out).put("TotalRecordCount", total).put("StartIndex", start);
    }

    /**
     * Sort keys outside this list are skipped, so Emby keys such as Album or AlbumArtist fall back
     * to the name and id order.
     */
    private Comparator<Row> comparator(String key, String user) {
        switch (key) {
            case "sortname": case "name": return Comparator.comparing(row -> lower(row.item.name));
            case "datecreated": return Comparator.comparingLong(row -> row.item.created);
            case "runtime": return Comparator.comparingLong(row -> ticks(row.item));
            case "dateplayed":
                return Comparator.comparingLong(row -> played.getOrDefault(user + "/" + row.item.id, 0L));
            case "playcount": return Comparator.comparingInt(row -> counts.getOrDefault(user + "/" + row.item.id, 0));
            case "indexnumber": return Comparator.comparingInt(row -> row.item.track);
            case "parentindexnumber": return Comparator.comparingInt(row -> row.item.disc);
            default: return null;
        }
    }

    private Set<String> related(Item item, boolean artist) {
        Set<String> out = new HashSet<>();
        for (Item t : tracks(item)) {
            if (!artist) for (String genre : t.genres) out.add(genreId(genre));
            else {
                for (String name : t.artists) out.add(artistId(name));
                if (!t.albumArtist.isEmpty()) out.add(artistId(t.albumArtist));
            }
        }
        return out;
    }

    private long ticks(Item item) {
        if (item.type.equals("Audio")) return item.ticks;
        long sum = 0;
        for (Item t : tracks(item)) sum += t.ticks;
        return sum;
    }

    private static String mediaType(Item item) {
        return item.type.equals("Audio") || item.type.equals("Playlist") ? "Audio" : "";
    }

    private JSONObject json(Item i, String user, String entry, boolean media) throws JSONException {
        JSONObject o = new JSONObject().put("Id", i.id).put("Name", i.name).put("Type", i.type)
                .put("ServerId", SERVER).put("IsFolder", !i.type.equals("Audio"))
                .put("DateCreated", Instant.ofEpochMilli(i.created).toString())
                .put("UserData", userData(i, user)).put("ImageTags", new JSONObject());
        if (entry != null) o.put("PlaylistItemId", entry);
        if (!mediaType(i).isEmpty()) o.put("MediaType", mediaType(i));
        if (!i.parent.isEmpty()) o.put("ParentId", i.parent);
        switch (i.type) {
            case "CollectionFolder": o.put("CollectionType", "music"); break;
            case "Folder": case "MusicAlbum": if (i.cover != null) o.getJSONObject("ImageTags").put("Primary", tag(i.cover)); break;
            default: break;
        }
        if (i.type.equals("Audio") || i.type.equals("MusicAlbum")) {
            List<String> names = i.type.equals("Audio") ? i.artists
                    : i.albumArtist.isEmpty() ? List.of() : List.of(i.albumArtist);
            o.put("Artists", new JSONArray(names)).put("ArtistItems", refs(names, true))
                    .put("Genres", new JSONArray(i.genres)).put("GenreItems", refs(i.genres, false));
            if (!i.albumArtist.isEmpty()) {
                o.put("AlbumArtist", i.albumArtist).put("AlbumArtists", refs(List.of(i.albumArtist), true));
            }
            if (i.year > 0) o.put("ProductionYear", i.year);
        }
        if (!i.type.equals("Audio") && !i.type.equals("Folder") && !i.type.equals("CollectionFolder")) {
            o.put("ChildCount", tracks(i).size());
        }
        if (i.type.equals("Audio")) {
            Item album = items.get(i.albumId);
            if (!i.album.isEmpty()) o.put("Album", i.album).put("AlbumId", i.albumId);
            if (album != null && album.cover != null) o.put("AlbumPrimaryImageTag", tag(album.cover));
            if (i.track > 0) o.put("IndexNumber", i.track);
            if (i.disc > 0) o.put("ParentIndexNumber", i.disc);
            o.put("Container", "wav");
        }
        if (i.type.equals("Audio") || i.type.equals("MusicAlbum") || i.type.equals("Playlist")) {
            o.put("RunTimeTicks", ticks(i));
        }
        if (media && i.type.equals("Audio")) {
            int bitrate = i.rate * i.channels * i.bits;
            JSONArray streams = new JSONArray().put(new JSONObject().put("Type", "Audio").put("Index", 0)
                    .put("Codec", "pcm_s" + i.bits + "le").put("SampleRate", i.rate).put("BitDepth", i.bits)
                    .put("Channels", i.channels).put("BitRate", bitrate).put("IsDefault", true));
            o.put("MediaStreams", streams).put("MediaSources", new JSONArray().put(new JSONObject()
                    .put("Id", i.id).put("Protocol", "File").put("Container", "wav")
                    .put("Size", i.file.length()).put("Bitrate", bitrate).put("RunTimeTicks", i.ticks)
                    .put("SupportsDirectStream", true).put("SupportsTranscoding", true)
                    .put("MediaStreams", streams)));
        }
        return o;
    }

    private JSONObject userData(Item i, String user) throws JSONException {
        String key = user + "/" + i.id;
        JSONObject data = new JSONObject().put("IsFavorite", favorites.contains(key))
                .put("Played", played.containsKey(key)).put("PlayCount", counts.getOrDefault(key, 0))
                .put("PlaybackPositionTicks", 0).put("Key", i.id);
        if (played.containsKey(key)) data.put("LastPlayedDate", Instant.ofEpochMilli(played.get(key)).toString());
        return data;
    }

    private static JSONArray refs(List<String> names, boolean artists) throws JSONException {
        JSONArray out = new JSONArray();
        for (String name : names) {
            out.put(new JSONObject().put("Id", artists ? artistId(name) : genreId(name)).put("Name", name));
        }
        return out;
    }

    /** The .lrc beside a track as timed lines; Start is in seconds, as LyricsRepository reads it. */
    private static Object lyrics(Item track) throws IOException, JSONException {
        if (track == null || track.lyrics == null || !track.lyrics.isFile()) return 404;
        List<Object[]> lines = new ArrayList<>();
        boolean timed = true;
        for (String raw : Files.readAllLines(track.lyrics.toPath(), StandardCharsets.UTF_8)) {
            String line = raw.replace("\uFEFF", "").trim();
            List<Long> times = new ArrayList<>();
            for (Matcher m = TIME.matcher(line); m.lookingAt(); m = TIME.matcher(line)) {
                times.add(Long.parseLong(m.group(1)) * 60000L
                        + Math.round(Double.parseDouble(m.group(2).replace(':', '.')) * 1000));
                line = line.substring(m.end());
            }
            if (times.isEmpty()) {
                if (line.isEmpty() || line.matches("\\[[A-Za-z#]+:.*]")) continue;
                lines.add(new Object[]{-1L, line});
                timed = false;
            }
            for (long time : times) lines.add(new Object[]{time, line.trim()});
        }
        if (timed) lines.sort(Comparator.comparingLong(line -> (Long) line[0]));
        JSONArray out = new JSONArray();
        for (Object[] line : lines) {
            JSONObject o = new JSONObject().put("Text", line[1]);
            if ((Long) line[0] >= 0) o.put("Start", (Long) line[0] / 1000.0);
            out.put(o);
        }
        return new JSONObject().put("Metadata", new JSONObject()).put("Lyrics", out);
    }

    /**
     * The stored file is sent as is, so size parameters such as maxWidth, which Emby uses to
     * resize, are ignored.
     */
    private void image(HttpExchange x, String id) throws IOException {
        File cover;
        synchronized (this) {
            Item item = find(id), album = item == null ? null : items.get(item.albumId);
            cover = item == null ? null : item.cover != null ? item.cover : album != null ? album.cover : null;
        }
        if (cover == null || !cover.isFile()) { answer(x, 404); return; }
        byte[] data = Files.readAllBytes(cover.toPath());
        send(x, 200, lower(cover.getName()).endsWith(".png") ? "image/png" : "image/jpeg", data.length,
                (out, from, count) -> out.write(data, (int) from, (int) count));
    }

    private void stream(HttpExchange x, String id, String name, Map<String, String> q) throws IOException {
        Item track;
        synchronized (this) { track = items.get(id); }
        // failStreams makes every stream request answer 500, a switch Emby does not have.
        if (failStreams) { answer(x, 500); return; }
        if (track == null || !track.type.equals("Audio") || !name.startsWith("stream")) { answer(x, 404); return; }
        if (name.equals("stream.mp3")) {
            // Only StartTimeTicks is read, so bitrate parameters that Emby honours, such as
            // AudioBitRate, have no effect.
            byte[] mp3 = encode(track, Math.max(0, number(q.get("StartTimeTicks"), 0L)));
            ranged(x, "audio/mpeg", mp3.length, (out, from, count) -> out.write(mp3, (int) from, (int) count));
        } else {
            ranged(x, "audio/wav", track.file.length(), (out, from, count) -> copy(track.file, from, count, out));
        }
    }

    /** Encodes the track's PCM from the given time on to 192 kb/s MP3 with lame. */
    private static byte[] encode(Item t, long startTicks) throws IOException {
        long frame = t.channels * t.bits / 8;
        long skip = Math.min(t.dataSize, startTicks * t.rate / 10_000_000L * frame);
        List<String> command = new ArrayList<>(List.of("lame", "--quiet", "-r", "-s",
                BigDecimal.valueOf(t.rate, 3).stripTrailingZeros().toPlainString(), "--bitwidth",
                String.valueOf(t.bits), "-m", t.channels == 1 ? "m" : "j", "-b", "192", "--cbr"));
        // 192 kb/s needs an MPEG-1 rate (32 kHz and above).
        if (t.rate < 32000) command.addAll(List.of("--resample", "44.1"));
        command.addAll(List.of("-", "-"));
        Process lame = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Thread feed = new Thread(() -> {
            try (OutputStream in = lame.getOutputStream()) {
                copy(t.file, t.dataOffset + skip, t.dataSize - skip, in);
            } catch (IOException ignored) { }
        }, "emby-stub-lame");
        feed.setDaemon(true);
        feed.start();
        byte[] mp3 = lame.getInputStream().readAllBytes();
        try {
            if (lame.waitFor() != 0) throw new IOException("lame failed");
        } catch (InterruptedException e) {
            lame.destroy();
            throw new IOException(e);
        }
        return mp3;
    }

    private static void copy(File file, long from, long count, OutputStream out) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buffer = new byte[32768];
            for (int read; count > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0; count -= read) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** Sends a whole body (200) or the first range of a Range header (206, or 416 when out of range). */
    private static void ranged(HttpExchange x, String type, long length, Body body) throws IOException {
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = x.getRequestHeaders().getFirst("Range");
        long from = 0, to = length - 1;
        if (range != null && range.trim().startsWith("bytes=")) {
            String first = range.trim().substring(6).split(",")[0].trim();
            int dash = first.indexOf('-');
            try {
                if (dash == 0) from = Math.max(0, length - Long.parseLong(first.substring(1)));
                else {
                    from = Long.parseLong(first.substring(0, dash));
                    if (dash < first.length() - 1) to = Math.min(to, Long.parseLong(first.substring(dash + 1)));
                }
            } catch (RuntimeException malformed) {
                from = -1;
            }
            if (from >= length || from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + length);
                answer(x, 416);
                return;
            }
            if (from >= 0) {
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
                long start = from;
                send(x, 206, type, to - from + 1, (out, ignored, count) -> body.write(out, start, count));
                return;
            }
        }
        send(x, 200, type, length, body);
    }

    private static void send(HttpExchange x, int status, String type, long length, Body body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        if (x.getRequestMethod().equals("HEAD") || length == 0) {
            x.getResponseHeaders().set("Content-Length", String.valueOf(length));
            x.sendResponseHeaders(status, -1);
            return;
        }
        x.sendResponseHeaders(status, length);
        try (OutputStream out = x.getResponseBody()) { body.write(out, 0, length); }
    }

    private static void answer(HttpExchange x, Object result) throws IOException {
        if (result == null) result = 401;
        if (result instanceof Integer) {
            x.sendResponseHeaders((Integer) result, -1);
            return;
        }
        byte[] data = result.toString().getBytes(StandardCharsets.UTF_8);
        send(x, 200, "application/json; charset=utf-8", data.length,
                (out, from, count) -> out.write(data, (int) from, (int) count));
    }

    private static JSONObject parse(byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Set<String> set(String list) {
        Set<String> out = new HashSet<>();
        for (String value : split(list, ",")) out.add(lower(value.trim()));
        return out;
    }

    private static List<String> split(String value, String separator) {
        List<String> out = new ArrayList<>();
        if (value != null) for (String part : value.split(Pattern.quote(separator))) if (!part.isBlank()) out.add(part.trim());
        return out;
    }

    private static int number(String value) { return (int) number(value, 0L); }

    private static long number(String value, long fallback) {
        Matcher m = Pattern.compile("^\\s*(-?\\d+)").matcher(value == null ? "" : value);
        return m.find() ? Long.parseLong(m.group(1)) : fallback;
    }

    private static String lower(String value) { return value.toLowerCase(Locale.ROOT); }

    private static String artistId(String name) { return md5("artist:" + lower(name)); }

    private static String genreId(String name) { return md5("genre:" + lower(name)); }

    private static String tag(File file) { return md5(file.getPath() + ":" + file.length() + ":" + file.lastModified()); }

    private static String ascii(byte[] data, int offset) { return new String(data, offset, 4, StandardCharsets.ISO_8859_1); }

    private static int le32(byte[] data, int offset) { return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt(); }

    private static int le16(byte[] data, int offset) { return ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff; }

    static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the stand-in: port libraryDir [user [password]]; an absent or empty folder gets the demo library. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: EmbyServer port libraryDir [user [password]]");
            System.exit(2);
        }
        File dir = new File(args[1]);
        String[] present = dir.list();
        if (present == null || present.length == 0) DemoLibrary.write(dir);
        EmbyServer server = new EmbyServer(dir, Integer.parseInt(args[0]));
        server.addUser(args.length > 2 ? args[2] : "demo", args.length > 3 ? args[3] : "");
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
