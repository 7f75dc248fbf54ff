/*
 * Exercises the full player's lyrics view through Robolectric. Each test opens the player on 晚风
 * with playback paused, then drives it with taps, menu picks and dialog buttons. It checks the
 * playback service's position and the rendered line TextViews. The static helpers take an
 * AppTestBase so other test classes can reuse them: lines reads the rows of R.id.lyrics_list, line
 * finds a row by its first text line, and marked finds the highlighted row only by its unique text
 * colour. Pausing first keeps the position still, so exact position assertions hold.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Lyrics in the full player against the Emby stand-in's timed lyrics of 夏夜's 晚风. */
public class LyricsTest extends AppTestBase {
    /**
     * From the assertions below, LINE0 is timed at 0 ms, LINE1 at 1000 ms and LINE2 at 2000 ms:
     * tapping seeks to 2000 and 0, and LINE1 becomes marked once playback passes 1000.
     */
    static final String LINE0 = "晚风吹过街角", LINE1 = "The evening wind is blowing", LINE2 = "灯火照亮归途";

    @Test
    public void markedLineFollowsPlaybackAndTapSeeksThere() {
        openPlayer(this);
        // Tapping a timed line seeks to its timestamp; because playback is paused, the position
        // stays exactly at 2000.
        click(LINE2);
        assertEquals(2000, playback.position());
        assertEquals(LINE2, marked(this));
        click(LINE0);
        assertEquals(0, playback.position());
        assertEquals(LINE0, marked(this));
        // Resuming from 0 ms lets the marking move on by itself once playback passes LINE1's 1000
        // ms.
        activity.findViewById(R.id.player_toggle).performClick();
        waitFor(() -> LINE1.equals(marked(this)));
        assertTrue(playback.position() >= 1000);
    }

    @Test
    public void savedOffsetMovesMarkingAndSeekTargets() {
        openPlayer(this);
        click(LINE0);
        // The offset dialog's first SeekBar sets the offset, and it is stored only when the
        // positive button is pressed.
        menu(this, "歌词时间偏移");
        ((SeekBar) views(screen(), SeekBar.class).get(0)).setProgress(110); // +1000 ms
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the 1000 ms offset, position 0 already reads as 1000 ms, so LINE1 is marked without
        // playing.
        waitFor(() -> LINE1.equals(marked(this)));
        click(LINE2);
        // Seek targets subtract the offset too: LINE2's 2000 ms now seeks to 2000 − 1000 = 1000.
        assertEquals(1000, playback.position());
    }

    @Test
    public void trackWithoutLyricsShowsNoLyricsText() {
        openPlayer(this);
        // The next track, City Lights, has no lyrics. The wait checks the track change, the empty
        // list and the status text together because the view updates after the track switches.
        activity.findViewById(R.id.player_next).performClick();
        waitFor(() -> "City Lights".equals(playback.current().name) && lines(this).isEmpty()
                && ((TextView) activity.findViewById(R.id.lyrics_status)).getText().toString().startsWith("暂无可用歌词"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyrics_status).getVisibility());
    }

    @Test
    public void ownTranslationShowsUnderLinesTogglesAndIsRemoved() {
        openPlayer(this);
        menu(this, "编辑歌词与独立译文");
        ((EditText) views(screen(), EditText.class).get(1)).setText("[00:01.00]晚风正在吹\n[00:03.00]灯光指引回家");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> (LINE1 + "\n晚风正在吹").equals(line(this, LINE1).getText().toString()));
        // The toggle hides the translation rows and stores false under lyrics_translation; tapping
        // it again brings them back.
        activity.findViewById(R.id.lyrics_translation).performClick();
        idle();
        assertEquals(LINE1, line(this, LINE1).getText().toString());
        assertFalse(new AppPrefs(app).bool("lyrics_translation", true));
        activity.findViewById(R.id.lyrics_translation).performClick();
        idle();
        assertEquals(LINE1 + "\n晚风正在吹", line(this, LINE1).getText().toString());
        menu(this, "编辑歌词与独立译文");
        // The neutral button removes the translation, after which the toggle's content description
        // reads 没有译文.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> LINE1.equals(line(this, LINE1).getText().toString()));
        assertEquals("没有译文", activity.findViewById(R.id.lyrics_translation).getContentDescription());
    }

    @Test
    public void misalignedTranslationIsRefusedAndUntimedLinesDoNotSeek() {
        openPlayer(this);
        menu(this, "编辑歌词与独立译文");
        ((EditText) views(screen(), EditText.class).get(1)).setText("只有一行");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("译文与原文时间轴或行数不匹配", ShadowToast.getTextOfLatestToast());
        assertEquals(LINE1, line(this, LINE1).getText().toString());
        menu(this, "编辑歌词与独立译文");
        ((EditText) views(screen(), EditText.class).get(0)).setText("第一行\n第二行\n第三行");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> line(this, "第三行") != null);
        long position = playback.position();
        click("第三行");
        assertEquals(position, playback.position());
        assertNull(marked(this));
    }

    @Test
    public void largeFontEnlargesLines() {
        openPlayer(this);
        float before = line(this, LINE0).getTextSize();
        menu(this, "歌词字号");
        pick("大字 · 34");
        // The expected size is the previous size scaled by 34/30, the picked size over the default
        // size the test assumes.
        assertEquals(before * 34 / 30, line(this, LINE0).getTextSize(), 0.01f);
    }

    @Test
    public void reopeningSameTrackResumesReadingPosition() {
        openPlayer(this);
        // Dragging shows the lyrics_follow button. It stays visible after the player is left and
        // reopened for the same track, so the reading position is kept.
        drag();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyrics_follow).getVisibility());
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.player_expand).performClick();
        waitFor(() -> line(this, LINE0) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyrics_follow).getVisibility());
        // 回到当前歌词 is the follow button's text; tapping it hides the button.
        click("回到当前歌词");
        assertEquals(View.GONE, activity.findViewById(R.id.lyrics_follow).getVisibility());
        // Left alone for 6 s (FOLLOW_AFTER), a dragged list follows playback again.
        drag();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyrics_follow).getVisibility());
        // 5800 ms stays short of the delay named above. The next 400 ms brings the total to 6200
        // ms, past it, so the button is gone only after the second wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5800));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyrics_follow).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, activity.findViewById(R.id.lyrics_follow).getVisibility());
    }

    /** Signs in, plays album 夏夜 from its first track 晚风 and opens the full player. */
    static void openPlayer(AppTestBase t) {
        t.signIn();
        playAlbum(t);
    }

    /** From home: plays album 夏夜, pauses its first track 晚风 and opens the full player. */
    static void playAlbum(AppTestBase t) {
        t.click("夏夜");
        t.click("播放歌曲");
        // Waits for both playing and the expand control, so the pause below acts on a started
        // track.
        t.waitFor(() -> t.playback.isPlaying() && t.activity.findViewById(R.id.player_expand) != null);
        t.activity.findViewById(R.id.player_toggle).performClick();
        // From here the position no longer advances, which the exact position checks rely on.
        t.waitFor(() -> !t.playback.isPlaying());
        t.activity.findViewById(R.id.player_expand).performClick();
        // A non-null LINE0 row means the lyrics list has been built.
        t.waitFor(() -> line(t, LINE0) != null);
    }

    /** Drags the lyrics list down by 200 px. */
    private void drag() {
        // Touches go to the parent of R.id.lyrics_list rather than to the list itself.
        View view = (View) activity.findViewById(R.id.lyrics_list).getParent();
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp; the move from y=100 to y=300 is the 200 px drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 300, 0));
        idle();
    }

    /** Opens the lyrics menu (歌词设置) and picks an entry. */
    static void menu(AppTestBase t, String entry) {
        t.click("歌词设置");
        t.pick(entry);
    }

    /**
     * Reads the rows as the children of the first child of R.id.lyrics_list. Every child is cast
     * to TextView, so another view type there throws ClassCastException, and a missing list throws
     * a null pointer error.
     */
    static List<TextView> lines(AppTestBase t) {
        List<TextView> out = new ArrayList<>();
        ViewGroup column = (ViewGroup) ((ViewGroup) t.activity.findViewById(R.id.lyrics_list)).getChildAt(0);
        for (int i = 0; i < column.getChildCount(); i++) out.add((TextView) column.getChildAt(i));
        return out;
    }

    /** The line whose first row is {@code original}, or null. */
    static TextView line(AppTestBase t, String original) {
        // This guard runs before lines(), which would fail when the player is closed.
        if (t.activity.findViewById(R.id.lyrics_list) == null) return null;
        // Matches on the first row only, so a line with a translation row still matches its
        // original; with duplicate originals the first one wins.
        for (TextView line : lines(t)) if (line.getText().toString().split("\n")[0].equals(original)) return line;
        return null;
    }

    /** The one line drawn in a colour no other line has, or null. */
    static String marked(AppTestBase t) {
        // A line counts as marked when no other line shares its colour. For example, colours A, B,
        // B return the A line, and all B returns null.
        List<TextView> lines = lines(t);
        for (TextView line : lines) {
            int same = 0;
            for (TextView other : lines) if (other.getCurrentTextColor() == line.getCurrentTextColor()) same++;
            // With two or fewer lines nothing is reported, because a lone differing colour could
            // be either row.
            if (same == 1 && lines.size() > 2) return line.getText().toString().split("\n")[0];
        }
        return null;
    }

    /**
     * Collects root and every descendant of the given type in depth-first pre-order; tests index
     * into the result, so the order follows the view tree.
     */
    static <T extends View> List<View> views(View root, Class<T> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }
}
