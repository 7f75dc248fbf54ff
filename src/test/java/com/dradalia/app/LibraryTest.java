/*
 * Drives the library screens against the demo library: tabs, folders, search, sorting, genre
 * filter, paging and refresh, plus the navigation stack of rail tabs, back key and links. Lists
 * are read straight from the library ListView's adapter through titles and rows, so items off
 * screen count too; menus are operated through the latest dialog's list with choose. Some tests
 * seed the server over HTTP with api, using either the app's stored session or a token from their
 * own login, and tones adds generated tracks and rescans.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dradalia.stubs.DemoLibrary;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LibraryTest extends AppTestBase {
    /**
     * The ten demo songs in the order the default name sort shows them; "demo tone" between City
     * Lights and Encore shows the sort ignores case.
     */
    static final List<String> BY_NAME = List.of("Astronomy", "Blue Hour", "City Lights", "demo tone", "Encore",
            "Ignition", "Thunder Road", "双城 Two Cities", "晚风", "雨夜");

    @Test
    public void railTabsAndBackMoveBetweenPagesAndKeepTheListPosition() throws Exception {
        // 30 extra tones make 40 songs in all.
        tones(30);
        signIn();
        click("曲库");
        waitFor(() -> titles().size() == 40);
        // Row 20 is scrolled to the top to check the position survives leaving the list.
        list().setSelection(20);
        waitFor(() -> list().getFirstVisiblePosition() == 20);
        // Tone 1013 is tone index 13, in the album Tones that holds all 30 tones.
        click("Tone 1013 的操作");
        choose("歌曲信息");
        click("查看专辑  ›");
        waitFor(() -> titles().size() == 30 && "Tones".equals(toolbarTitle()));
        click("返回");
        // 返回 leaves the album and restores the 40-song list at row 20.
        waitFor(() -> titles().size() == 40 && list().getFirstVisiblePosition() == 20);
        // The back key leaves the list for home, and reopening 曲库 still restores row 20.
        back();
        waitFor(() -> find("你的专辑") != null);
        click("曲库");
        waitFor(() -> titles().size() == 40 && list().getFirstVisiblePosition() == 20);
        click("专辑");
        waitFor(() -> rows().contains("Electric Sky") && "专辑".equals(toolbarTitle()));
    }

    @Test
    public void backClimbsFoldersToTheirRootAndReturnsToThePlayerAfterALink() {
        signIn();
        click("曲库");
        click("文件夹");
        row("音乐");
        row("摇滚");
        // Nova Lane is the only entry inside the 摇滚 folder.
        waitFor(() -> titles().equals(List.of("Nova Lane")));
        back();
        // Each back climbs one folder level until leaving the root goes home.
        waitFor(() -> titles().equals(List.of("其他", "摇滚", "流行", "爵士")));
        back();
        waitFor(() -> titles().equals(List.of("音乐")));
        back();
        waitFor(() -> find("你的专辑") != null);
        click("曲库");
        row("Astronomy");
        // The album link in the full player opens 夏夜 in track order.
        click("夏夜 ›");
        waitFor(() -> titles().equals(List.of("晚风", "City Lights", "Astronomy")));
        back();
        // Back from a page opened by a link returns to the player, and back again to the song list
        // playback began from.
        waitFor(() -> find("退出全屏播放") != null);
        back();
        waitFor(() -> find("10 项 · 默认顺序") != null);
    }

    @Test
    public void homeShowsLibraryPicksThenRecentTracksAndAlbums() throws Exception {
        signIn();
        waitFor(() -> texts().containsAll(List.of("音乐库精选", "你的专辑", "Electric Sky", "蓝色时刻")));
        // Before anything is played, the picks section shows the first six songs by name.
        assertEquals(BY_NAME.subList(0, 6), between("音乐库精选", "你的专辑"));
        played("Ignition");
        played("晚风");
        click("页面操作");
        choose("刷新当前页面");
        // After refresh the picks section is gone and recent tracks show, newest first.
        waitFor(() -> !texts().contains("音乐库精选") && texts().contains("晚风"));
        assertEquals(List.of("晚风", "Ignition"), between("查看全部", "你的专辑"));
        click("专辑 夏夜");
        waitFor(() -> titles().equals(List.of("晚风", "City Lights", "Astronomy")));
    }

    @Test
    public void randomPlayQueuesTheWholeLibraryShuffled() {
        signIn();
        click("随心播放，发现下一首好歌");
        waitFor(() -> playback.current() != null && find("退出全屏播放") != null);
        List<String> queue = new ArrayList<>();
        for (MediaItem item : playback.queue()) queue.add(item.name);
        assertEquals(new HashSet<>(BY_NAME), new HashSet<>(queue));
        assertEquals(10, queue.size());
        // Only checks that the order differs from the name order.
        assertNotEquals(BY_NAME, queue);
        assertTrue(playback.allRandom());
    }

    @Test
    public void tabsListTheLibraryAndAnAlbumOpensInTrackOrder() {
        signIn();
        click("曲库");
        waitFor(() -> titles().equals(BY_NAME));
        click("专辑");
        waitFor(() -> rows().containsAll(List.of("Electric Sky", "夏夜", "未整理", "蓝色时刻")));
        click("歌手");
        waitFor(() -> rows().containsAll(List.of("Nova Lane", "林夏")));
        click("曲风");
        waitFor(() -> titles().equals(List.of("摇滚", "流行", "爵士")));
        row("爵士");
        waitFor(() -> titles().equals(List.of("Blue Hour", "Encore", "雨夜")));
        click("文件夹");
        waitFor(() -> titles().equals(List.of("音乐")));
        click("专辑");
        click("蓝色时刻");
        waitFor(() -> titles().equals(List.of("雨夜", "Blue Hour", "Encore")));
    }

    @Test
    public void moreButtonAndTheListEndLoadTheNextPages() throws Exception {
        tones(205);
        signIn();
        click("曲库");
        // Pages hold 100 items: the first shows 100 of 215 and ends with a load-more row carrying
        // the counts.
        waitFor(() -> titles().size() == 100 && rows().contains("加载更多（100 / 215）"));
        // The last adapter view is the load-more row; clicking it fetches the second page.
        list().getAdapter().getView(list().getCount() - 1, null, list()).performClick();
        waitFor(() -> titles().size() == 200);
        // Selecting the last loaded row reaches the list end, which loads the final 15 without a
        // click.
        list().setSelection(199);
        waitFor(() -> titles().size() == 215);
        // No item is loaded twice across pages.
        assertEquals(215, new HashSet<>(titles()).size());
        // rows() still builds the footer with 215 / 215, but it is no longer shown once everything
        // is loaded.
        assertTrue(rows().contains("加载更多（215 / 215）") && find("加载更多（215 / 215）") == null);
    }

    @Test
    public void favouritesAndRecentlyPlayedListTheUsersItems() throws Exception {
        // Logs in as a second client so the favourite and play records exist before the app signs
        // in; with token set, api and user use this session.
        token = new JSONObject(api("POST", "/Users/AuthenticateByName", "{\"Username\":\"demo\",\"Pw\":\"secret\"}"));
        api("POST", "/Users/" + user() + "/FavoriteItems/" + id("Encore"), null);
        played("Ignition");
        played("晚风");
        signIn();
        click("我喜欢");
        waitFor(() -> titles().equals(List.of("Encore")));
        click("首页");
        click("最近播放，重温听过的旋律");
        waitFor(() -> titles().equals(List.of("晚风", "Ignition")));
    }

    @Test
    public void searchFindsSongsAlbumsAndArtistsAndRefusesBlank() {
        signIn();
        search(" ");
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        search("e");
        waitFor(() -> titles().containsAll(List.of("Encore", "Electric Sky", "Nova Lane")));
        // "e" matches songs, albums and artists in one mixed list of 7.
        assertEquals(7, titles().size());
        click("专辑");
        // The kind tabs narrow the results, and each list ends with its own load-more row.
        waitFor(() -> rows().equals(List.of("Electric Sky", "Nova Lane", "加载更多（1 / 1）")));
        click("歌手");
        waitFor(() -> rows().equals(List.of("Nova Lane", "歌手", "加载更多（1 / 1）")));
        click("歌曲");
        waitFor(() -> titles().equals(List.of("Blue Hour", "demo tone", "Encore", "Thunder Road", "双城 Two Cities")));
    }

    @Test
    public void eachSortChoiceReordersTheSongs() {
        signIn();
        click("曲库");
        // Each entry gives a sort label, the expected first song and the expected last; the final
        // entry restores name order.
        String[][] orders = {{"名称 Z → A", "雨夜", "Astronomy"}, {"最近添加", "demo tone", "晚风"},
            {"最早添加", "晚风", "demo tone"}, {"时长由短到长", "Blue Hour", "晚风"},
            {"时长由长到短", "晚风", "Ignition"}, {"名称 A → Z", "Astronomy", "雨夜"}};
        for (String[] order : orders) {
            click("排序方式");
            choose(order[0]);
            // Waits for all ten songs and both ends, since the old order stays until the new one
            // has loaded.
            waitFor(() -> titles().size() == 10 && titles().get(0).equals(order[1]) && titles().get(9).equals(order[2]));
        }
    }

    @Test
    public void genreFilterNarrowsTheSongsAndClearingRestoresThem() {
        signIn();
        click("曲库");
        waitFor(() -> titles().size() == 10);
        click("筛选曲库");
        choose("按曲风筛选");
        choose("摇滚");
        waitFor(() -> titles().equals(List.of("Ignition", "Thunder Road", "双城 Two Cities")));
        // The summary line names the active genre.
        assertTrue(texts().contains("3 项 · 摇滚 · 默认顺序"));
        click("筛选曲库");
        choose("清除曲风筛选");
        waitFor(() -> titles().equals(BY_NAME));
    }

    @Test
    public void refreshShowsWhatTheServerAddedSince() throws Exception {
        signIn();
        click("曲库");
        waitFor(() -> titles().equals(BY_NAME));
        // Writes a new tone titled Aaa New into the library folder and rescans so the server lists
        // it.
        DemoLibrary.tone(new File(library, "extra/new.wav"), "Aaa New", "Tester", "Tones", "电子", 1, 0.05);
        server.rescan();
        click("首页");
        click("曲库");
        // Leaving and returning still shows the ten songs; only the explicit refresh fetches the
        // new one.
        waitFor(() -> titles().equals(BY_NAME));
        click("页面操作");
        choose("刷新当前页面");
        // Aaa New sorts first by name, making 11 songs.
        waitFor(() -> titles().size() == 11 && titles().get(0).equals("Aaa New"));
    }

    @Test
    public void songInfoShowsTheFileDetailsAndOpensItsAlbum() {
        signIn();
        click("曲库");
        click("Astronomy 的操作");
        choose("歌曲信息");
        waitFor(() -> find("容器  ·  wav") != null);
        assertTrue(texts().containsAll(List.of("编码  ·  PCM_S16LE", "采样率  ·  22050 Hz", "流派  ·  流行")));
        click("查看专辑  ›");
        waitFor(() -> titles().equals(List.of("晚风", "City Lights", "Astronomy")));
    }

    @Test
    public void randomSourceVisitsEveryWindowOnce() {
        for (int seed = 0; seed < 20; seed++) {
            // 1050 items in windows of 100 give 11 offsets, 0 to 1000, the last window holding 50;
            // every seed must visit each exactly once.
            QueueSource source = QueueSource.random(1050, new Random(seed));
            List<Integer> offsets = new ArrayList<>();
            while (source.more()) {
                offsets.add(source.offset());
                source.advance(null);
            }
            // Sorting discards the random visiting order, so only coverage and duplicates are
            // compared.
            offsets.sort(null);
            assertEquals(List.of(0, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000), offsets);
        }
    }

    private void tones(int count) throws Exception {
        // Tone i gets the title Tone 1000+i and track number i+1, all in album Tones and genre 电子.
        for (int i = 0; i < count; i++)
            DemoLibrary.tone(new File(library, "extra/t" + i + ".wav"), "Tone " + (1000 + i), "Tester", "Tones", "电子", i + 1, 0.05);
        server.rescan();
    }

    /** Another client of the account (none: the app's own session). */
    private JSONObject token;

    private String toolbarTitle() {
        List<String> shown = texts();
        // In layout order the toolbar title comes right after the rail's 设置 label.
        return shown.get(shown.indexOf("设置") + 1);
    }

    private ListView list() {
        return activity.findViewById(R.id.library_list);
    }

    /** The names of the items the shown list holds, loaded or not yet on screen. */
    private List<String> titles() {
        List<String> out = new ArrayList<>();
        ListView list = list();
        if (list == null || !list.isShown()) return out;
        // Footer rows are excluded and only MediaItem entries count, so a load-more row never
        // appears as a title.
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof MediaItem) out.add(((MediaItem) item).name);
        }
        return out;
    }

    /** Every text of every row the list adapter builds (grid rows too). */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        ListView list = list();
        // Every row is built fresh with getView and no convertView, so rows off screen are
        // included.
        if (list != null && list.isShown())
            for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
        return out;
    }

    private List<String> between(String from, String to) {
        List<String> shown = texts();
        // The texts from the from label up to, not including, the to label, kept only where they
        // are demo song names.
        return shown.subList(shown.indexOf(from), shown.indexOf(to)).stream().filter(BY_NAME::contains).toList();
    }

    private static void collect(View view, List<String> out) {
        // Unlike the base class's collect, empty and invisible texts are kept.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Taps the list row showing {@code text}. */
    private void row(String text) {
        waitFor(() -> list() != null && find(list(), text) != null);
        tap(list(), find(list(), text));
    }

    /** Picks {@code label} in the open menu dialog's list. */
    private void choose(String label) {
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null
                && find(dialog().getListView(), label) != null);
        tap(dialog().getListView(), find(dialog().getListView(), label));
    }

    private void tap(ListView list, View child) {
        int position = list.getPositionForView(child);
        // The child index is the position minus the first visible position; the position also
        // serves as the id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    private void back() {
        // A full key press, down then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private void search(String text) {
        type(R.id.search_input, text);
        // The search button is found by its content description.
        click("搜索歌曲、专辑、歌手");
    }

    private void played(String name) throws Exception {
        // Records a play of the named item on the server, which feeds the recently played lists.
        api("POST", "/Sessions/Playing", new JSONObject().put("ItemId", id(name)).toString());
    }

    private String id(String name) throws Exception {
        // Takes the first audio item the server returns when searching for the name.
        return new JSONObject(api("GET", "/Users/" + user() + "/Items?Recursive=true&IncludeItemTypes=Audio&SearchTerm="
                + URLEncoder.encode(name, "UTF-8"), null)).getJSONArray("Items").getJSONObject(0).getString("Id");
    }

    private String user() throws Exception {
        return token != null ? token.getJSONObject("User").getString("Id") : new AppPrefs(app).userId();
    }

    /** Sets the user's state on the stand-in as another client of the account would. */
    private String api(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Emby-Token", token != null ? token.getString("AccessToken") : new AppPrefs(app).token());
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw, so a refused call fails the test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
