package com.dradalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    private AppPrefs prefs;
    private EmbyClient client;
    private PlaybackService playback;
    private ImageLoader images;
    private AudioCache audioCache;

    private LinearLayout content;
    private FrameLayout shellFrame;
    private View shellRoot;
    private LinearLayout body;
    private ListView list;
    private LibraryAdapter adapter;
    private final List<MediaItem> items = new ArrayList<>();
    private int loaded;
    private int total;
    private boolean loading;
    private boolean dragging;
    private int requestId;
    private UiMotion motion;
    private AlertDialog activeDialog;
    private AmbientDrawable ambience;
    private PlayerStage playerStage;
    private boolean destroyed;

    private String section = "home";
    private String expiredMessage = "";
    private boolean shell;
    private Ui.Palette colors = Ui.NIGHT;

    private TextView nowTitle, nowArtist, nowAlbum, nowStatus, nowTimer, playerState;
    private LyricsView nowLyrics;
    private ImageView nowCover;
    private View nowRoot;
    private View playButton;
    private LinearLayout playerPane;
    private String nowTrack = "";
    private LyricsRepository.Result baseLyrics;
    private LyricsEdits lyricEdits = LyricsEdits.EMPTY;
    private static final class PageState {
        final String section, id, type, name, search, sort, genre, genreName; final boolean descending;
        PageState(String section,String id,String type,String name,String search,String sort,boolean descending,String genre,String genreName){this.section=section;this.id=id;this.type=type;this.name=name;this.search=search;this.sort=sort;this.descending=descending;this.genre=genre;this.genreName=genreName;}
    }
    private static final class BrowserSnapshot {
        final List<MediaItem> items; final int loaded,total,first,top;
        /**
         * The list is copied so later changes to items do not alter the snapshot.
         */
        BrowserSnapshot(List<MediaItem> source,int loaded,int total,int first,int top){this.items=new ArrayList<>(source);this.loaded=loaded;this.total=total;this.first=first;this.top=top;}
    }
    private PageState playerBack;
    private BrowserSnapshot playerBackList;
    private boolean restoreLyricBookmark;
    private boolean returningToPlayer;

    private void chooseThemeColor() {
        final int selectorId = R.id.theme_color_picker;
        ScrollView scroll = new ScrollView(this); LinearLayout box = Ui.column(this); Ui.pad(box,20,8,20,8); box.setId(selectorId); scroll.setFillViewport(true); scroll.addView(box);
        TextView hint = text("为首页、按钮和选中状态换一种颜色", 14, colors.MUTED, false);
        hint.setLineSpacing(dp(3), 1); box.addView(hint); Ui.gap(box, 16);
        Ui.ThemeColor current = Ui.themeColor(prefs);
        // Options are laid out two per row. With an odd count, the last row holds one option, and
        // its weight stretches it across the whole row.
        for (int offset = 0; offset < Ui.THEME_COLORS.length; offset += 2) {
            LinearLayout row = Ui.row(this);
            for (int index = offset; index < offset + 2 && index < Ui.THEME_COLORS.length; index++) {
                // Identity comparison assumes themeColor returns one of the THEME_COLORS
                // instances.
                Ui.ThemeColor value = Ui.THEME_COLORS[index]; boolean selected = value == current;
                int preview = colors.light ? value.day : value.night;
                LinearLayout option = Ui.row(this); Ui.pad(option, 12, 12, 8, 12);
                option.setTag("theme_choice_" + value.id); option.setBackground(Ui.background(this, selected ? colors.SOFT : colors.PANEL, colors.SOFT));
                IconView mark = new IconView(this, "check", selected ? colors.DARK : 0);
                mark.setBackground(Ui.shape(preview, 20, this)); Ui.pad(mark, 6, 6, 6, 6);
                option.addView(mark, new LinearLayout.LayoutParams(dp(32), dp(32)));
                TextView name = text(value.label, 18, colors.TEXT, selected); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); Ui.pad(name,10,0,0,0);
                option.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                option.setSelected(selected); option.setContentDescription(value.label + (selected ? "，已选择" : ""));
                option.setFocusable(true); option.setClickable(true);
                // activeDialog is read at click time and must still be this picker. It is
                // dismissed before refreshAppearance rebuilds the UI with the new color.
                option.setOnClickListener(view -> { activeDialog.dismiss(); prefs.setThemeColor(value.id); refreshAppearance(); });
                Ui.press(option);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(64), 1);
                // Only the left column gets a margin, which makes the gap between the pair.
                if ((index % 2) == 0) params.rightMargin = dp(10);
                row.addView(option, params);
            }
            box.addView(row, new LinearLayout.LayoutParams(-1, -2)); Ui.gap(box, 10);
        }
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle("主题颜色").setView(scroll).setNegativeButton("取消", null));
    }

    private void cacheSize(boolean offline) {
        // Preset limits are in bytes, and the shifts must be done on longs: 20480L << 20 is
        // 21,474,836,480, which is beyond int range.
        final long[] values = {256L << 20, 512L << 20, 1024L << 20, 2048L << 20, 5120L << 20, 10240L << 20, 20480L << 20};
        String[] labels = new String[values.length + 1];
        // This stays -1 when the stored limit matches no preset, such as a custom value, so no row
        // starts checked.
        int checked = -1;
        for (int index=0; index < values.length; index++) {
            labels[index] = bytes(values[index]);
            if (audioCache.limit(offline) == values[index]) checked = index;
        }
        labels[values.length] = "自定义（256–20480 MB）";
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
                .setTitle(offline ? "离线下载上限" : "自动缓存上限")
                .setSingleChoiceItems(labels, checked, (picker,which) -> {
                    // Any index past the presets is the custom row.
                    picker.dismiss(); if (which < values.length) { saveCacheSize(offline, values[which]); return; }
                    // The current limit is prefilled in whole MB; integer division drops any
                    // remainder.
                    EditText input = field("256–20480 MB", InputType.TYPE_CLASS_NUMBER, -1); input.setText(String.valueOf(audioCache.limit(offline) / 1048576L));
                    dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK).setTitle("自定义上限（MB）").setView(input).setNegativeButton("取消", null).setPositiveButton("保存", null));
                    // The positive button is given a null listener above and replaced here so an
                    // invalid entry does not close the dialog. getButton returns null until the
                    // dialog is created, so activeDialog must already be the shown custom dialog
                    // at this point.
                    activeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                        // Empty, non-numeric or too-long text makes parseLong throw, and
                        // out-of-range values throw too, so every bad input shows the same field
                        // error and the dialog stays open. The 256–20480 bound keeps the product
                        // small: 512 MB is stored as 536,870,912 bytes.
                        try { long mb = Long.parseLong(input.getText().toString().trim()); if (mb < 256 || mb > 20480) throw new NumberFormatException(); activeDialog.dismiss(); saveCacheSize(offline, mb * 1048576L); }
                        catch (NumberFormatException error) { input.setError("请输入 256–20480 MB"); }
                    }); })
                .setNegativeButton("取消", null));
    }
    private void saveCacheSize(boolean offline, long bytes) {
        // Only the settings and downloads pages show this limit, so only those are rebuilt.
        audioCache.setLimit(offline, bytes); toast(offline ? "已保存上限，已有下载会保留" : "已保存上限，超额缓存将在后台清理"); if ("settings".equals(section)) navigate("settings"); else if ("downloads".equals(section)) showDownloads();
    }
    private View setting(String title, String subtitle, String key, boolean defaultValue, Runnable after) {
        LinearLayout row = Ui.row(this); Ui.pad(row,8,12,8,12); row.setBackground(Ui.background(this,0,colors.SOFT));
        LinearLayout text = Ui.column(this); text.addView(text(title,20,colors.TEXT,true)); Ui.gap(text,6); TextView detail=text(subtitle,16,colors.MUTED,false); detail.setLineSpacing(dp(3),1); text.addView(detail); row.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        IconView toggle = new IconView(this, prefs.bool(key,defaultValue)?"toggle_on":"toggle_off", prefs.bool(key,defaultValue)?colors.ACCENT:colors.MUTED); Ui.pad(toggle,12,12,12,12); row.addView(toggle,new LinearLayout.LayoutParams(dp(64),dp(56)));
        row.setContentDescription(title + "，" + (prefs.bool(key,defaultValue)?"已开启":"已关闭")); row.setFocusable(true); row.setClickable(true);
        // The preference is read again on each click rather than captured, so the toggle flips the
        // stored value. The after callback runs only once the new value is saved.
        row.setOnClickListener(view -> { boolean next=!prefs.bool(key,defaultValue); prefs.setBool(key,next); toggle.setIcon(next?"toggle_on":"toggle_off",next?colors.ACCENT:colors.MUTED); row.setContentDescription(title+"，"+(next?"已开启":"已关闭")); if (after != null) after.run(); }); Ui.press(row); body.addView(row); return row;
    }

    private void logout() {
        // The request counter is bumped first so that page loads already in flight are stale
        // before the account is cleared.
        requestId++; if (playback != null) playback.stopPlayback(true);
        prefs.logout(); audioCache.cancelStale(); stopService(new Intent(this, FloatingLyricsService.class)); expiredMessage = "";
        client = new EmbyClient(prefs); items.clear(); images.close(); images = new ImageLoader(); showLogin();
    }

    private void showLyrics() {
        // The player opens only from the shell, and never a second time over itself.
        if (!shell || "player".equals(section)) return;
        // When returningToPlayer is set, the saved back page and list snapshot are kept as they
        // are. The flag is cleared on every entry.
        closeDrawer(); motion.finishTree(content); hideKeyboard(); if (!returningToPlayer) {
            playerBack=pageState();
            // A snapshot is taken only for a settled list: it has an adapter, is not loading and
            // has items. It records the first visible row and that row's pixel offset, or 0 when
            // no row is laid out.
            playerBackList = adapter != null && !loading && loaded > 0 && list != null
                    ? new BrowserSnapshot(items, loaded, total, list.getFirstVisiblePosition(), list.getChildAt(0) == null ? 0 : list.getChildAt(0).getTop())
                    : null;
        } returningToPlayer = false; section = "player"; adapter = null; dragging=false; loading=false; requestId++;
        shellRoot.setVisibility(View.GONE); setFullscreen(true); buildNowPlaying();
    }

    private void buildNowPlaying() {
        // Clearing nowTrack makes the next updateNowPlaying treat the current song as new, so its
        // cover and lyrics are loaded into the rebuilt views.
        colors = Ui.themePalette(prefs, false); cancelLyrics(); nowTrack=""; baseLyrics=null; lyricEdits=LyricsEdits.EMPTY; restoreLyricBookmark=true;
        FrameLayout screen = new FrameLayout(this); nowRoot=screen; ambience = new AmbientDrawable(); screen.setBackground(ambience); screen.setFocusableInTouchMode(true);
        LinearLayout top=Ui.row(this); top.addView(iconButton("down","退出全屏播放",view->onBackPressed()),new LinearLayout.LayoutParams(dp(56),dp(56)));
        String source = playerBack == null ? "播放队列" : playerBack.name != null ? playerBack.name : "songs".equals(playerBack.section) ? "全部歌曲" : "playlists".equals(playerBack.section) ? "歌单" : "downloads".equals(playerBack.section) ? "离线歌曲" : "播放队列";
        TextView from=text("来自 · "+source,20,colors.MUTED,false); from.setSingleLine(true); from.setEllipsize(TextUtils.TruncateAt.END); Ui.pad(from,24,0,8,0);
        top.addView(from,new LinearLayout.LayoutParams(0,-1,1));
        View lyricsButton=iconButton("lyrics","显示封面",view->{ if(playerStage!=null)playerStage.toggleView(); });
        top.addView(lyricsButton,new LinearLayout.LayoutParams(dp(56),dp(56))); nowTimer=text("",18,colors.ACCENT,false); nowTimer.setSingleLine(true); top.addView(nowTimer); top.addView(iconButton("recent","定时停止",view->sleepMenu()),new LinearLayout.LayoutParams(dp(56),dp(56)));
        top.addView(iconButton("more","当前歌曲操作",view->{ if(playback!=null&&playback.current()!=null)trackMenu(playback.current(),-1,null); }),new LinearLayout.LayoutParams(dp(56),dp(56)));
        nowCover=new ArtView(this,16); nowCover.setContentDescription("当前歌曲封面"); nowTitle=text("好音乐，在路上",28,colors.TEXT,true); nowTitle.setMaxLines(2); nowTitle.setMinHeight(dp(40)); nowTitle.setGravity(Gravity.CENTER); nowTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout credits=Ui.row(this); nowArtist=text("选择歌曲",18,colors.MUTED,false); nowArtist.setGravity(Gravity.CENTER); nowArtist.setSingleLine(true); nowArtist.setEllipsize(TextUtils.TruncateAt.END); nowArtist.setMinHeight(dp(56)); nowArtist.setFocusable(true); nowArtist.setBackground(Ui.background(this,0,colors.SOFT)); nowArtist.setOnClickListener(view->openCurrentArtist()); nowAlbum=text("",18,colors.MUTED,false); nowAlbum.setGravity(Gravity.CENTER); nowAlbum.setSingleLine(true); nowAlbum.setEllipsize(TextUtils.TruncateAt.END); nowAlbum.setMinHeight(dp(56)); nowAlbum.setFocusable(true); nowAlbum.setBackground(Ui.background(this,0,colors.SOFT)); nowAlbum.setOnClickListener(view->{
            MediaItem track=playback==null?null:playback.current(); if(track==null)return;
            // Opening an album needs a connection. A track without an album id falls back to song
            // info.
            if(!client.authenticated())toast("联网后查看专辑"); else if(track.albumId.isEmpty())songInfo(track); else openLinked("albums",track.albumId,"MusicAlbum",track.album);
        });
        credits.addView(nowArtist,new LinearLayout.LayoutParams(0,-2,1)); credits.addView(nowAlbum,new LinearLayout.LayoutParams(0,-2,1));
        nowStatus=text("",16,colors.MUTED,false); nowStatus.setGravity(Gravity.CENTER); nowStatus.setMaxLines(2); nowStatus.setEllipsize(TextUtils.TruncateAt.END); nowStatus.setVisibility(View.GONE);
        // Returns true only when a seek actually happened. A negative position from seekPosition
        // means the line has no time to seek to.
        CoverPanel cover=new CoverPanel(this,nowCover,nowTitle,credits,nowStatus); nowLyrics=new LyricsView(this,prefs,SystemClock::elapsedRealtime,null); nowLyrics.setMoreListener(view->playerMenu()); nowLyrics.setSeekListener((decision,positionMs,index,offsetMs)->{long seek=nowLyrics.seekPosition(index);if(seek>=0&&playback!=null){playback.seek(seek);return true;}return false;}); playerPane=Ui.column(this); buildPlayer();
        // playButton is created by buildPlayer, so it can take focus only after that and after the
        // screen is attached.
        screen.addView(playerStage=new PlayerStage(this,top,cover,nowLyrics,playerPane,lyricsButton),new FrameLayout.LayoutParams(-1,-1)); shellFrame.addView(screen,new FrameLayout.LayoutParams(-1,-1)); motion.player(screen); playButton.requestFocus(); updatePlayer();
    }

    private void openCurrentArtist() {
        MediaItem track=playback==null?null:playback.current(); if(track==null)return;
        if(!client.authenticated()){toast("联网后查看歌手");return;}
        LinkedHashMap<String,Runnable> artists=new LinkedHashMap<>();
        for(int index=0;index<track.artistItems.length();index++){
            JSONObject artist=track.artistItems.optJSONObject(index); if(artist==null)continue;
            String id=artist.optString("Id"), name=artist.optString("Name");
            // Entries are keyed by name, so two artists with the same name collapse into one
            // entry, and the later id wins. Artists without an id are skipped.
            if(!id.isEmpty())artists.put(name,()->openLinked("artists",id,"MusicArtist",name));
        }
        // A single artist opens directly. With none, song info is shown instead.
        if(artists.size()==1)artists.values().iterator().next().run();
        else if(artists.isEmpty())songInfo(track); else actions("选择歌手",artists);
    }

    private void updateNowPlaying(MediaItem track) {
        // This does nothing until the player screen has been built.
        if(nowTitle==null)return;
        // No track resets the screen to placeholders. Clearing nowTrack makes the next track load
        // in full.
        if(track==null){cancelLyrics();nowTitle.setText("好音乐，在路上");nowArtist.setText("选择歌曲，开始聆听");nowAlbum.setVisibility(View.GONE);nowStatus.setText("");nowLyrics.setMessage("选择歌曲后显示歌词");nowCover.setTag(null);nowCover.setImageResource(R.drawable.cover_placeholder);nowTrack="";baseLyrics=null;return;}
        nowTitle.setText(track.name); nowArtist.setText(track.artist+" ›"); nowAlbum.setText(track.album+" ›"); nowArtist.setContentDescription("查看歌手 "+track.artist); nowAlbum.setContentDescription("查看专辑 "+track.album); nowAlbum.setVisibility(track.album.isEmpty()?View.GONE:View.VISIBLE); nowStatus.setText(playerState.getText());
        // Text is refreshed on every call, but the cover and lyrics reload only when the track id
        // changes.
        if(!track.id.equals(nowTrack)){
            nowTrack=track.id; baseLyrics=null; lyricEdits=LyricsEdits.EMPTY;
            // The result is dropped if the activity is destroyed, the player is closed or another
            // track started while the cover was loading.
            images.load(client,track,nowCover,(bitmap,color)->{if(destroyed||nowRoot==null||!track.id.equals(nowTrack))return;tintPlayer(color);updatePlayer();nowCover.setAlpha(0f);nowCover.animate().alpha(1f).setDuration(200L).start();});
            nowLyrics.setOffset(0); loadLyrics(track,false);
        }
    }
}
