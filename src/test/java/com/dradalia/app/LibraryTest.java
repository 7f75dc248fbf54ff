package com.dradalia.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LibraryTest extends AppTestBase {
    List<String> rows() {
        ListView list = activity.findViewById(R.id.library_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) all(list.getAdapter().getView(i, null, list), out);
        return out;
    }
    static void all(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
    }
    void row(String text) {
        ListView list = activity.findViewById(R.id.library_list);
        waitFor(() -> find(list, text) != null);
        int position = list.getPositionForView(find(list, text));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }
    void choose(String label) {
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null && find(dialog().getListView(), label) != null);
        ListView list = dialog().getListView();
        int position = list.getPositionForView(find(list, label));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }
    void settle() { for (int i = 0; i < 20; i++) { idle(); try { Thread.sleep(20); } catch (Exception e) { } } }

    String api(String method, String path, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Emby-Token", new AppPrefs(app).token());
        if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes("UTF-8")); }
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }
    String id(String name) throws Exception {
        return new org.json.JSONObject(api("GET", "/Users/" + new AppPrefs(app).userId() + "/Items?Recursive=true&IncludeItemTypes=Audio&SearchTerm="
                + java.net.URLEncoder.encode(name, "UTF-8"), null)).getJSONArray("Items").getJSONObject(0).getString("Id");
    }

    @Test
    public void explore2() throws Exception {
        signIn();
        waitFor(() -> texts().contains("你的专辑"));
        api("POST", "/Users/" + new AppPrefs(app).userId() + "/FavoriteItems/" + id("Encore"), null);
        api("POST", "/Sessions/Playing", "{\"ItemId\":\"" + id("Ignition") + "\"}");
        api("POST", "/Sessions/Playing", "{\"ItemId\":\"" + id("晚风") + "\"}");
        click("页面操作"); settle();
        System.out.println("PAGEMENU " + texts());
        choose("刷新当前页面"); settle();
        System.out.println("HOME2 " + texts());
        click("我喜欢"); settle();
        System.out.println("FAV " + rows());
        click("首页"); settle();
        click("最近播放，重温听过的旋律"); settle();
        System.out.println("RECENT " + texts() + rows());
        click("曲库"); settle();
        click("排序方式"); settle();
        System.out.println("SORTMENU " + texts());
        choose("时长由长到短"); settle();
        System.out.println("SORTED " + rows());
        click("排序方式"); choose("最近添加"); settle();
        System.out.println("SORTED2 " + rows());
        click("筛选曲库"); settle();
        System.out.println("FILTERMENU " + texts());
        choose("按曲风筛选"); settle();
        System.out.println("GENREMENU " + texts());
        choose("摇滚"); settle();
        System.out.println("FILTERED " + texts() + rows());
        click("筛选曲库"); choose("清除曲风筛选"); settle();
        System.out.println("UNFILTERED " + texts() + rows());
        row("晚风");
        settle();
        System.out.println("PLAYING " + texts());
    }

    @Test
    public void explore3() throws Exception {
        signIn();
        waitFor(() -> texts().contains("你的专辑"));
        click("随心播放，发现下一首好歌"); settle();
        System.out.println("RANDOM " + texts() + " " + (playback.current() == null ? null : playback.current().name) + " " + playback.queue().size() + " " + ShadowToast.getTextOfLatestToast());
        activity.onBackPressed(); settle();
        System.out.println("RANDOMBACK " + texts());
        click("曲库"); settle();
        ListView list = activity.findViewById(R.id.library_list);
        View more = list.getChildAt(list.getChildCount() - 1);
        ((ViewGroup) list.getChildAt(0)).getChildAt(5).performClick(); settle();
        System.out.println("TRACKMENU " + texts());
        choose("歌曲信息"); settle();
        System.out.println("INFO " + texts());
        click("查看专辑  ›"); settle();
        System.out.println("INFOALBUM " + texts());
        activity.onBackPressed(); settle();
        System.out.println("INFOBACK " + texts());
    }

    @Test
    public void explore4() throws Exception {
        for (int i = 0; i < 105; i++) com.dradalia.stubs.DemoLibrary.tone(new java.io.File(library, "extra/t" + i + ".wav"), "Tone " + (1000 + i), "Tester", "Tones", "电子", i + 1, 0.05);
        server.rescan();
        signIn();
        waitFor(() -> texts().contains("你的专辑"));
        click("曲库"); settle();
        ListView list = activity.findViewById(R.id.library_list);
        System.out.println("PAGE1 " + list.getAdapter().getCount() + " " + texts());
        list.setSelection(99); settle();
        System.out.println("PAGE2 " + list.getAdapter().getCount() + " " + texts());
        list.setSelection(50); settle();
        System.out.println("AT50 " + list.getFirstVisiblePosition());
        row("Tone 1045"); settle();
        activity.onBackPressed(); settle();
        list = activity.findViewById(R.id.library_list);
        System.out.println("BACK50 " + list.getFirstVisiblePosition() + " " + texts());
    }

    @Test
    public void explore5() throws Exception {
        for (int i = 0; i < 105; i++) com.dradalia.stubs.DemoLibrary.tone(new java.io.File(library, "extra/t" + i + ".wav"), "Tone " + (1000 + i), "Tester", "Tones", "电子", i + 1, 0.05);
        server.rescan();
        signIn();
        waitFor(() -> texts().contains("你的专辑"));
        click("曲库"); settle();
        ListView list = activity.findViewById(R.id.library_list);
        list.setSelection(40); settle();
        click("专辑"); settle();
        click("歌曲"); settle();
        list = activity.findViewById(R.id.library_list);
        System.out.println("RESTORE40 " + list.getFirstVisiblePosition() + " " + list.getAdapter().getCount());
        click("我喜欢"); settle();
        click("曲库"); settle();
        list = activity.findViewById(R.id.library_list);
        System.out.println("RESTORE40b " + list.getFirstVisiblePosition() + " " + list.getAdapter().getCount());
        list.setSelection(100); settle();
        System.out.println("FOOTER " + texts());
        com.dradalia.stubs.DemoLibrary.tone(new java.io.File(library, "extra/new.wav"), "Aaa New", "Tester", "Tones", "电子", 200, 0.05);
        server.rescan();
        click("首页"); settle();
        click("曲库"); settle();
        list = activity.findViewById(R.id.library_list);
        System.out.println("BEFOREREFRESH " + list.getFirstVisiblePosition() + " " + texts());
        click("页面操作"); choose("刷新当前页面"); settle();
        list = activity.findViewById(R.id.library_list);
        System.out.println("REFRESH " + list.getFirstVisiblePosition() + " " + texts());
        ((TextView) activity.findViewById(R.id.search_input)).setText("e");
        click("搜索歌曲、专辑、歌手"); settle();
        System.out.println("SEARCHE " + rows().subList(0, 30) + texts());
        row("Electric Sky"); settle();
        System.out.println("SEARCHALBUM " + texts());
        activity.onBackPressed(); settle();
        System.out.println("SEARCHBACK " + texts());
        click("曲库"); settle();
        click("筛选曲库"); choose("按曲风筛选"); choose("爵士"); settle();
        click("页面操作"); settle();
        System.out.println("PAGEMENU " + texts());
        choose("清除筛选"); settle();
        System.out.println("CLEARED " + texts());
        click("专辑"); settle();
        list = activity.findViewById(R.id.library_list);
        System.out.println("ALBUMS " + list.getAdapter().getCount() + rows());
        click("排序方式"); choose("名称 Z → A"); settle();
        System.out.println("ALBUMSZA " + rows());
        click("夏夜"); settle();
        row("晚风"); settle();
        System.out.println("PLAYER " + texts());
        click("夏夜 ›"); settle();
        System.out.println("LINKED " + texts());
        activity.onBackPressed(); settle();
        System.out.println("LINKBACK " + texts());
        activity.onBackPressed(); settle();
        System.out.println("PLAYERBACK " + texts());
    }

    @Test
    public void explore() {
        signIn();
        waitFor(() -> texts().contains("你的专辑"));
        click("曲库");
        settle();
        System.out.println("SONGS " + rows());
        click("专辑"); settle();
        System.out.println("ALBUMS " + rows());
        click("夏夜"); settle();
        System.out.println("ALBUM " + texts() + rows());
        activity.onBackPressed(); settle();
        System.out.println("BACK " + texts());
        click("歌手"); settle();
        System.out.println("ARTISTS " + rows());
        click("Nova Lane"); settle();
        System.out.println("ARTIST " + rows());
        activity.onBackPressed(); settle();
        click("曲风"); settle();
        System.out.println("GENRES " + rows());
        row("爵士"); settle();
        System.out.println("GENRE " + texts() + rows());
        activity.onBackPressed(); settle();
        System.out.println("GENREBACK " + texts());
        click("曲库"); settle();
        click("文件夹"); settle();
        System.out.println("FOLDERS " + rows());
        row("音乐"); settle();
        System.out.println("FOLDER " + rows());
        row("摇滚"); settle();
        System.out.println("FOLDER2 " + rows());
        activity.onBackPressed(); settle();
        System.out.println("FOLDERBACK " + texts());
        click("我喜欢"); settle();
        System.out.println("FAV " + texts());
        ((TextView) activity.findViewById(R.id.search_input)).setText("");
        click("搜索歌曲、专辑、歌手"); settle();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.search_input)).setText("ni");
        click("搜索歌曲、专辑、歌手"); settle();
        System.out.println("SEARCH " + texts() + rows());
        click("专辑"); settle();
        System.out.println("SEARCH ALBUMS " + rows());
        click("歌手"); settle();
        System.out.println("SEARCH ARTISTS " + rows());
    }
}
