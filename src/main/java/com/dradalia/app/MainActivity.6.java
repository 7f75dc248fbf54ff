package com.dradalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public final class MainActivity extends Activity {
    private AlertDialog activeDialog;
    private AmbientDrawable ambience;
    private AudioCache audioCache;
    private EmbyClient client;
    private ImageView cover;
    private boolean destroyed;
    private View downloadButton;
    private IconView downloadIcon;
    private boolean dragging;
    private QueueAdapter drawerAdapter;
    private TextView durationText;
    private IconView favoriteIcon;
    private ProgressBar miniProgress;
    private LyricsView nowLyrics;
    private TextView nowTimer;
    private View playButton;
    private IconView playIcon;
    private PlaybackService playback;
    private TextView playerArtist;
    private LinearLayout playerPane;
    private TextView playerState;
    private TextView playerTitle;
    private TextView positionText;
    private AppPrefs prefs;
    private View queueButton;
    private TextView queueLabel;
    private Bitmap renderedCover;
    private IconView repeatIcon;
    private TextView repeatLabel;
    private boolean returningToPlayer;
    private int screenWidth;
    private SeekBar seek;
    private IconView shuffleIcon;
    private String section = "home";
    private String renderedTrack = "";
    private Ui.Palette colors = Ui.NIGHT;
    private Ui.Palette playerColors = Ui.NIGHT;
    private int artworkTint = 0xff433321;

    /**
     * A snapshot of one browsing page, passed to showPage.
     */
    private static final class PageState {
        final String section;
        final String id;
        final String type;
        final String name;
        final String search;
        final String sort;
        final boolean descending;
        final String genre;
        final String genreName;

        PageState(String section, String id, String type, String name, String search, String sort, boolean descending,
                String genre, String genreName) {
            this.section = section;
            this.id = id;
            this.type = type;
            this.name = name;
            this.search = search;
            this.sort = sort;
            this.descending = descending;
            this.genre = genre;
            this.genreName = genreName;
        }
    }

    private void infoLine(LinearLayout parent, String label, String value) {
        // Null or empty values add no row.
        if (value == null || value.isEmpty()) return;
        TextView line = text(label + "  ·  " + value, 15, colors.MUTED, false);
        Ui.pad(line, 0, 9, 0, 2);
        parent.addView(line);
    }

    private void openLinked(String destination, String id, String type, String name) {
        // Both values are read before showPage, while section still names the page being left. The
        // browser state is remembered only when leaving a browsing page.
        if (!"player".equals(section)) rememberBrowser();
        returningToPlayer = "player".equals(section);
        // A linked page always starts with no search, no sort, ascending order and no genre
        // filter.
        showPage(new PageState(destination, id, type, name, "", "", false, "", ""));
    }

    // Sleep timer: preset minutes, a custom duration, or stop after the current track.
    private void sleepMenu() {
        if (playback == null) return;
        LinearLayout body = Ui.column(this); Ui.pad(body, 20, 8, 20, 16);
        long left = playback.sleepRemaining(); TextView state = text(playback.sleepAfterTrack() ? "当前歌曲播完后停止" : (left > 0 ? "剩余 " + MediaItem.time(left) : "播放会自动暂停，可继续播放。"), 16, colors.TEXT, false); body.addView(state); Ui.gap(body,12);
        // The fade choice defaults to on. It is saved only when a timer is actually started, not
        // when the dialog is cancelled or the timer is turned off.
        CheckBox fade=new CheckBox(this); fade.setText("最后 8 秒逐渐降低音量"); fade.setChecked(prefs.bool("sleep_fade",true)); body.addView(fade);
        LinearLayout preset=Ui.row(this); body.addView(preset); int[] minutes={15,30,60};
        for (int m:minutes) { LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(0,dp(52),1); pp.rightMargin=dp(5); preset.addView(button(m+" 分钟",false,v -> { activeDialog.dismiss(); setSleep(m,fade.isChecked()); }), pp); }
        EditText custom=field("自定分钟数（1–720）",InputType.TYPE_CLASS_NUMBER,-1); Ui.gap(body,12); body.addView(custom,new LinearLayout.LayoutParams(-1,dp(48))); Ui.gap(body,10);
        // This option needs a current track. It passes a zero duration with the after-track flag
        // set.
        body.addView(button("播完当前歌曲",false,v -> { if(playback.current()==null){toast("还没有正在播放的歌曲"); return;} activeDialog.dismiss(); prefs.setBool("sleep_fade",fade.isChecked()); playback.sleep(0L,true,fade.isChecked()); toast("本曲结束后停止"); }));
        // Blank text, non-numbers and values outside 1–720 all end in the same catch block, so
        // they all show one hint. Closing the timer sends a zero duration with every flag off.
        dialog(new AlertDialog.Builder(this,colors.light?AlertDialog.THEME_HOLO_LIGHT:AlertDialog.THEME_HOLO_DARK).setTitle("定时停止").setView(body).setNeutralButton("关闭定时",(d,w)->playback.sleep(0L,false,false)).setNegativeButton("取消",null).setPositiveButton("开始计时",(d,w)->{ try{ int m=Integer.parseInt(custom.getText().toString().trim()); if(m<1||m>720) throw new NumberFormatException(); setSleep(m,fade.isChecked()); }catch(NumberFormatException e){toast("请输入 1–720 分钟");} }));
    }
    /**
     * The multiplication is done in long milliseconds, so the 720-minute cap gives 43,200,000.
     */
    private void setSleep(int minutes,boolean fade){prefs.setBool("sleep_fade",fade); playback.sleep(minutes*60_000L,false,fade); toast(minutes+" 分钟后停止播放");}
    private void buildPlayer() {
        // Every view reference tied to one layout is cleared first. The mini bar and the full
        // player fill different fields, and later updates check for null instead of touching views
        // from the old layout.
        playerPane.removeAllViews();
        boolean full = "player".equals(section);
        miniProgress = null;
        seek = null;
        downloadButton = null;
        downloadIcon = null;
        playerPane.setBackground(Ui.surface(this, full ? 32 : 24));
        shuffleIcon = null;
        repeatIcon = null;
        playerTitle = text("好音乐，在路上", 22, colors.TEXT, true);
        playerArtist = text("选择歌曲，开始聆听", 18, colors.MUTED, false);
        playerState = text("", 16, colors.MUTED, false);
        playerTitle.setSingleLine(true); playerTitle.setEllipsize(TextUtils.TruncateAt.END);
        playerArtist.setSingleLine(true); playerArtist.setEllipsize(TextUtils.TruncateAt.END);
        playerState.setSingleLine(true); playerState.setEllipsize(TextUtils.TruncateAt.END);
        repeatLabel = text("", 16, colors.MUTED, false); queueLabel = text("", 16, colors.MUTED, false);
        cover = new ArtView(this, 12);
        IconView favorite = new IconView(this, "heart", colors.MUTED);
        favoriteIcon = favorite;
        View favoriteButton = smallControl(favorite, "收藏当前歌曲", v -> { if (playback!=null && playback.current()!=null)favorite(playback.current()); });
        View previous = iconButton("previous", "上一首", v -> { if (playback != null) playback.previous(); }); previous.setId(R.id.player_previous);
        View next = iconButton("next", "下一首", v -> { if (playback != null) playback.next(false); }); next.setId(R.id.player_next);
        // With nothing loaded, the play button opens the song list instead of toggling playback.
        LinearLayout play = Ui.row(this); play.setGravity(Gravity.CENTER); play.setBackground(Ui.circleButton(this,colors.ACCENT)); playIcon = new IconView(this, "play", colors.DARK); play.addView(playIcon,new LinearLayout.LayoutParams(dp(28),dp(28))); play.setFocusable(true); play.setClickable(true); play.setOnClickListener(v -> { if(playback==null)return; if(playback.current()==null)navigate("songs"); else playback.toggle(); }); play.setContentDescription("播放"); play.setId(R.id.player_toggle); playButton=play; Ui.press(play);
        View queue = iconButton("queue", "播放队列", v -> openDrawer()); queue.setId(R.id.queue_open); queueButton=queue;
        if (full) {
            LinearLayout progress = Ui.row(this); Ui.pad(progress,24,0,24,0);
            positionText = text("0:00", 16, colors.MUTED, false); durationText = text("0:00", 16, colors.MUTED, false); durationText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            progress.addView(positionText,new LinearLayout.LayoutParams(dp(72),-1));
            // The seek bar runs from 0 to 1000, a per-mille of the track. Releasing it seeks to
            // duration × progress / 1000, so with a 240000 ms track and progress 500 it seeks to
            // 120000 ms. The dragging flag is set while the thumb is held and cleared only after
            // that seek. Changes made by the user while dragging only preview the time and lyrics,
            // without seeking.
            seek = new TimelineSeekBar(this); seek.setMax(1000); seek.setContentDescription("播放进度"); seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onStartTrackingTouch(SeekBar b){dragging=true;} public void onStopTrackingTouch(SeekBar b){if(playback!=null)playback.seek(playback.duration()*b.getProgress()/1000L);dragging=false;} public void onProgressChanged(SeekBar b,int p,boolean u){if(u&&playback!=null){long preview=playback.duration()*p/1000L;positionText.setText(MediaItem.time(preview));if(nowLyrics!=null)nowLyrics.updatePosition(preview);}}});
            progress.addView(seek,new LinearLayout.LayoutParams(0,dp(48),1)); progress.addView(durationText,new LinearLayout.LayoutParams(dp(72),-1)); playerPane.addView(progress,new LinearLayout.LayoutParams(-1,dp(48)));
            View repeat = smallControl(shuffleIcon = new IconView(this, "repeat", colors.MUTED), "播放模式", v -> playbackMode()); repeat.setId(R.id.player_mode);
            downloadButton = smallControl(downloadIcon = new IconView(this, "download", colors.MUTED), "下载到离线", v -> currentDownload());
            playerPane.addView(new PlaybackControls(this, favoriteButton, repeat, previous, play, next, downloadButton, queue), new LinearLayout.LayoutParams(-1, dp(80)));
        } else {
            FrameLayout bar = new FrameLayout(this); playerPane.addView(bar,new LinearLayout.LayoutParams(-1,dp(96)));
            LinearLayout info = Ui.row(this); Ui.pad(info,16,8,8,8); bar.addView(info,new FrameLayout.LayoutParams(-1,-1)); cover.setContentDescription("专辑封面，打开全屏播放"); cover.setFocusable(true); cover.setOnClickListener(v -> showLyrics()); info.addView(cover,new LinearLayout.LayoutParams(dp(64),dp(64)));
            LinearLayout titles = Ui.column(this); Ui.pad(titles,16,0,8,0); titles.addView(playerTitle); Ui.gap(titles,4); titles.addView(playerArtist); titles.setFocusable(true); titles.setContentDescription("打开全屏播放和歌词"); titles.setOnClickListener(v->showLyrics()); info.addView(titles,new LinearLayout.LayoutParams(0,-2,1));
            // The favourite control appears in the mini bar only when screenWidth is at least
            // 1100.
            info.addView(previous,new LinearLayout.LayoutParams(dp(56),dp(56))); info.addView(play,new LinearLayout.LayoutParams(dp(64),dp(64))); info.addView(next,new LinearLayout.LayoutParams(dp(56),dp(56))); if(screenWidth>=1100)info.addView(favoriteButton,new LinearLayout.LayoutParams(dp(56),dp(56))); info.addView(queue,new LinearLayout.LayoutParams(dp(56),dp(56))); View expand=iconButton("expand","展开全屏播放",v->showLyrics()); expand.setId(R.id.player_expand); info.addView(expand,new LinearLayout.LayoutParams(dp(56),dp(56)));
            // The bar uses the same 0–1000 scale as the seek bar. The layer ids let ProgressBar
            // clip the accent layer as progress. The time labels are created but never added in
            // this layout, so code that writes to them still has non-null targets.
            miniProgress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); miniProgress.setMax(1000); LayerDrawable mini=new LayerDrawable(new Drawable[]{Ui.shape(colors.LINE,2,this),new ClipDrawable(Ui.shape(colors.ACCENT,2,this),Gravity.LEFT,ClipDrawable.HORIZONTAL)}); mini.setId(0,android.R.id.background); mini.setId(1,android.R.id.progress); miniProgress.setProgressDrawable(mini); FrameLayout.LayoutParams mp=new FrameLayout.LayoutParams(-1,dp(2),Gravity.BOTTOM); mp.setMargins(dp(24),0,dp(24),dp(2)); bar.addView(miniProgress,mp); positionText=text("",16,colors.MUTED,false); durationText=text("",16,colors.MUTED,false);
        }
        // The cleared track and cover mean the new views are treated as showing nothing yet.
        // Tinting runs before updatePlayer so it draws with the current palette.
        renderedTrack=""; renderedCover=null; tintPlayer(artworkTint); updatePlayer();
    }

    private void tintPlayer(int tint) {
        artworkTint = tint;
        boolean full = "player".equals(section);
        boolean dynamic = prefs.bool("cover_colors", true);
        // When cover colours are off, the fixed tint is used, which is also the value artworkTint
        // starts with. The full player builds on the theme palette; the mini bar builds on the
        // page palette.
        playerColors = Ui.coverPalette(full ? Ui.themePalette(prefs, false) : colors, dynamic ? tint : 0xff433321);
        if (full) {
            colors = playerColors;
            // The artwork tint lights the backdrop only when it differs from that starting value.
            // Otherwise the backdrop is a dark base blended with 24% of the accent.
            if (ambience != null) ambience.setTintColor(dynamic && tint != 0xff433321 ? tint : Ui.blend(0xff151412, playerColors.ACCENT, 0.24f));
        }
        if (playButton != null)playButton.setBackground(Ui.circleButton(this,playerColors.ACCENT));
        if (playIcon != null)playIcon.setIcon(playback != null && playback.wantsPlay() ? "pause" : "play",playerColors.DARK);
        // Existing controls are found by the ids set in buildPlayer and recoloured in place. A
        // control is skipped unless its first child is an IconView.
        if (playerPane != null)for(int id:new int[]{R.id.player_previous,R.id.player_next,R.id.queue_open,R.id.player_expand}){
            View control=playerPane.findViewById(id); if(control instanceof ViewGroup&&((ViewGroup)control).getChildCount()>0&&((ViewGroup)control).getChildAt(0) instanceof IconView){((IconView)((ViewGroup)control).getChildAt(0)).setIcon(id==R.id.player_previous?"previous":id==R.id.player_next?"next":id==R.id.queue_open?"queue":"expand",playerColors.ACCENT); control.setBackground(Ui.background(this,0,playerColors.SOFT,playerColors));}
        }
        // Icons that the current layout did not build are null and are skipped.
        for(IconView icon:new IconView[]{favoriteIcon,shuffleIcon,downloadIcon})if(icon!=null&&icon.getParent() instanceof View)((View)icon.getParent()).setBackground(Ui.background(this,0,playerColors.SOFT,playerColors));
        if(seek instanceof TimelineSeekBar)((TimelineSeekBar)seek).setPalette(playerColors);
        if (miniProgress != null) {
            // The progress drawable is rebuilt because its accent colour is fixed when the shape
            // is made.
            LayerDrawable mini=new LayerDrawable(new Drawable[]{Ui.shape(colors.LINE,2,this),new ClipDrawable(Ui.shape(playerColors.ACCENT,2,this),Gravity.LEFT,ClipDrawable.HORIZONTAL)}); mini.setId(0,android.R.id.background); mini.setId(1,android.R.id.progress); miniProgress.setProgressDrawable(mini);
        }
        if (full && nowLyrics != null) nowLyrics.setPalette(playerColors); if (full && nowTimer != null) nowTimer.setTextColor(playerColors.ACCENT);
        if (drawerAdapter != null) drawerAdapter.notifyDataSetChanged();
    }

    private void playbackMode() {
        if (playback == null) return;
        String[] labels = {"顺序播放", "列表循环", "单曲循环", "随机播放"};
        // Maps the playback state to a list index: shuffle is index 3, otherwise the repeat value
        // 0–2 is used as the index.
        int current = playback.shuffle() ? 3 : playback.repeat();
        dialog(new AlertDialog.Builder(this, colors.light ? AlertDialog.THEME_HOLO_LIGHT : AlertDialog.THEME_HOLO_DARK)
            .setTitle("播放模式").setSingleChoiceItems(labels, current, (d, selected) -> {
                // Shuffle is toggled only when it differs from the chosen item, so picking the
                // current mode changes nothing.
                if (playback.shuffle() != (selected == 3)) playback.toggleShuffle();
                // Shuffle is stored alongside list repeat.
                int repeat = selected == 3 ? 1 : selected;
                while (playback.repeat() != repeat) playback.cycleRepeat();
                d.dismiss(); updatePlayer();
            }).setNegativeButton("关闭", null));
    }

    private void currentDownload() {
        MediaItem item = playback == null ? null : playback.current(); if (item == null) return;
        // A track that is already saved or still downloading (progress ≥ 0) opens the track menu
        // instead of starting another download.
        if (audioCache.saved(client,item) || audioCache.progress(client,item) >= 0) trackMenu(item,-1,null);
        else if (!client.authenticated()) toast("联网并登录后可下载歌曲");
        else { audioCache.download(client,item,prefs.bool("original",false),m -> { if(!destroyed)toast(m.isEmpty()?"已保存到离线歌曲":m); }); toast("已加入下载"); updatePlayer(); }
    }
    /**
     * The background uses the page palette at build time; tintPlayer recolours it later.
     */
    private View smallControl(IconView icon, String label, View.OnClickListener action){ LinearLayout c=Ui.row(this); c.setGravity(Gravity.CENTER);c.addView(icon,new LinearLayout.LayoutParams(dp(24),dp(24)));c.setBackground(Ui.background(this,0,colors.SOFT));c.setFocusable(true);c.setClickable(true);c.setContentDescription(label);c.setOnClickListener(action);Ui.press(c);return c;}
}
