/*
 * Drives the favourite and playlist screens through the AppTestBase helpers, then checks each
 * result on the server by querying it over HTTP with the saved user id and token. UI actions
 * finish asynchronously, so every step that changes server state is followed by a waitFor on a
 * toast or a view before the server is read. The helpers build on each other: commute makes a
 * two-song playlist that two tests share, name fills the name dialog, and names and playlist read
 * item names back from the server's JSON.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaylistTest extends AppTestBase {
    /**
     * Appended to the IncludeItemTypes query built by user(), so names(FAVOURITES) asks for Audio
     * items filtered to favourites.
     */
    static final String FAVOURITES = "Audio&Filters=IsFavorite";

    @Test
    public void favouriteFromTrackMenuAndUnfavouriteWithPlayersHeart() {
        signIn();
        click("曲库");
        click("Astronomy 的操作");
        pick("添加收藏");
        waitFor(() -> "已添加到我喜欢".equals(ShadowToast.getTextOfLatestToast()));
        // Reads the favourites from the server itself, so this proves the toast followed a real
        // change on the server and not only on screen.
        assertEquals(List.of("Astronomy"), names(FAVOURITES));
        click("我喜欢");
        pick("Astronomy");
        click("取消收藏当前歌曲");
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(), names(FAVOURITES));
        assertNotNull(find("收藏当前歌曲"));
        // Back from the player, 我喜欢 no longer lists the song.
        click("退出全屏播放");
        waitFor(() -> find("这里还没有音乐\n可刷新曲库，或换个分类看看") != null);
    }

    @Test
    public void blankNameIsRefusedAndNewPlaylistIsCreated() {
        signIn();
        click("歌单");
        // Three spaces must be refused like an empty name, and the toast states the 1–120
        // character range.
        name("新建歌单", "   ");
        assertEquals("歌单名需为 1–120 个字符", ShadowToast.getTextOfLatestToast());
        name("新建歌单", "通勤");
        waitFor(() -> find("通勤") != null);
        // names("Playlist") lists every playlist the user has, so this also proves the blank
        // attempt created nothing.
        assertEquals(List.of("通勤"), names("Playlist"));
    }

    @Test
    public void addsToPlaylistAndToANewOneThenOpensAndShufflesInOrder() {
        commute();
        add("Blue Hour", "新建歌单并添加歌曲");
        // The button is null because choosing 新建歌单并添加歌曲 has already opened the name dialog.
        name(null, "夜归");
        // Order matters: commute added City Lights before Astronomy, and the server must return
        // them in that order.
        waitFor(() -> List.of("City Lights", "Astronomy").equals(playlist("通勤")));
        waitFor(() -> List.of("Blue Hour").equals(playlist("夜归")));
        click("歌单");
        waitFor(() -> find("夜归") != null);
        click("通勤");
        waitFor(() -> find("Astronomy") != null);
        // Astronomy sorts before City Lights by name, so seeing City Lights first proves the
        // screen shows playlist order and not the SortName order.
        ListView list = activity.findViewById(R.id.library_list);
        assertEquals("City Lights", ((MediaItem) list.getItemAtPosition(0)).name);
        assertEquals("Astronomy", ((MediaItem) list.getItemAtPosition(1)).name);
        click("随机播放此歌单");
        // Shuffling must still enqueue exactly the two tracks of the playlist.
        assertTrue(playback.shuffle());
        assertEquals(2, playback.queueSize());
    }

    @Test
    public void removesFromPlaylistRenamesAndDeletes() {
        commute();
        click("歌单");
        click("通勤");
        click("City Lights 的操作");
        pick("从此歌单移除");
        // Waiting on both conditions means the list has been redrawn with the remaining song, not
        // just emptied.
        waitFor(() -> find("City Lights") == null && find("Astronomy") != null);
        assertEquals(List.of("Astronomy"), playlist("通勤"));
        click("页面操作");
        pick("重命名");
        name(null, "上班");
        waitFor(() -> find("上班") != null && find("通勤") == null);
        assertEquals(List.of("上班"), names("Playlist"));
        View card = find("上班");
        while (!card.isClickable()) card = (View) card.getParent();
        card.performLongClick();
        pick("删除歌单");
        click("删除");
        waitFor(() -> find("上班") == null);
        assertEquals(List.of(), names("Playlist"));
    }

    /** Chooses {@code choice} in the 添加到歌单 menu of the song row {@code song}. */
    /** Signs in and makes the playlist 通勤 holding City Lights, then Astronomy, from 曲库. */
    private void commute() {
        signIn();
        click("歌单");
        name("新建歌单", "通勤");
        waitFor(() -> find("通勤") != null);
        click("曲库");
        add("City Lights", "通勤");
        add("Astronomy", "通勤");
    }

    /**
     * Opens the row's action menu, then the 添加到歌单 submenu, then picks choice, which is either an
     * existing playlist's name or the option that creates a new one.
     */
    private void add(String song, String choice) {
        click(song + " 的操作");
        pick("添加到歌单");
        pick(choice);
    }

    /** Presses {@code button} (when given), types {@code name} into the name dialog and saves. */
    private void name(String button, String name) {
        if (button != null) click(button);
        // The dialog appears asynchronously, so the text is typed only once edit(screen()) finds a
        // field.
        waitFor(() -> edit(screen()) != null);
        edit(screen()).setText(name);
        click("保存");
    }

    /** Track names of the stand-in's playlist {@code name} in its order, or null. */
    private List<String> playlist(String name) {
        // Matches playlists by display name; if names repeat the first match wins, and the method
        // returns null when none matches.
        JSONArray items = get(user() + "Playlist").optJSONArray("Items");
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i).optString("Name").equals(name))
                return names(get("/Playlists/" + items.optJSONObject(i).optString("Id") + "/Items"));
        return null;
    }

    /** Names the stand-in lists among the user's items of {@code types} (and filters). */
    private List<String> names(String types) {
        return names(get(user() + types));
    }

    private String user() {
        // Reads the user id from AppPrefs on every call, so it only works after signIn; callers
        // append the item types, for example user() + "Playlist" ends in
        // IncludeItemTypes=Playlist.
        return "/Users/" + new AppPrefs(app).userId() + "/Items?Recursive=true&SortBy=SortName&IncludeItemTypes=";
    }

    private static List<String> names(JSONObject page) {
        List<String> out = new ArrayList<>();
        JSONArray items = page.optJSONArray("Items");
        for (int i = 0; i < items.length(); i++) out.add(items.optJSONObject(i).optString("Name"));
        return out;
    }

    /** Asks the stand-in over HTTP with the signed-in user's token. */
    private JSONObject get(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
            // Sends the signed-in user's token so the server answers as that user.
            connection.setRequestProperty("X-Emby-Token", new AppPrefs(app).token());
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any I/O or JSON failure becomes an AssertionError, so the test fails at this step
            // and the helpers need no checked exceptions.
            throw new AssertionError(e);
        }
    }
}
