/*
 * Tests UI animations with the Choreographer paused so that frames follow the looper clock. The
 * tests cover the queue drawer's slide-out, reversing it by reopening, the immediate close with
 * motion off, and uiMotion().finishAll() forcing entrance animations to their end. hidden walks up
 * the parent chain because an animation may run on an ancestor rather than on the view itself.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

public class MotionTest extends AppTestBase {
    /** Frames wait for the clock, as on a device, instead of running each animation at once. */
    @Before
    public void realFrames() {
        // This runs before each test, so every animation the activity creates is driven by the
        // paused choreographer.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void queueDrawerSlidesShutThenGoes() {
        signInAndPlay();
        activity.findViewById(R.id.queue_open).performClick();
        settle();
        View overlay = activity.findViewById(R.id.queue_panel);
        // Fully open means an alpha of exactly 1, with no tolerance.
        assertEquals(1f, overlay.getAlpha(), 0f);
        find("关闭播放队列").performClick();
        // While it slides out, opening again turns the close back and the drawer stays.
        waitFor(() -> overlay.getAlpha() < 1f);
        activity.findViewById(R.id.queue_open).performClick();
        settle();
        // assertSame shows the overlay was kept and reversed rather than removed and rebuilt.
        assertSame(overlay, activity.findViewById(R.id.queue_panel));
        assertEquals(1f, overlay.getAlpha(), 0f);
        // A close that runs to its end removes the overlay.
        find("关闭播放队列").performClick();
        // One idle is not enough for the slide, so the panel is still attached right after the
        // click.
        idle();
        assertNotNull(activity.findViewById(R.id.queue_panel));
        waitFor(() -> activity.findViewById(R.id.queue_panel) == null);
    }

    @Test
    public void withMotionOffTheDrawerClosesAtOnce() {
        signIn();
        click("设置");
        // The check reads with a default of true, so false proves the toggle was stored.
        activity.findViewById(R.id.ui_motion).performClick();
        assertFalse(new AppPrefs(app).bool("ui_motion", true));
        click("首页");
        click("随心播放");
        waitFor(() -> playback.current() != null);
        activity.findViewById(R.id.queue_open).performClick();
        idle();
        find("关闭播放队列").performClick();
        // No idle is needed: with motion off, the panel is removed during the click itself.
        assertNull(activity.findViewById(R.id.queue_panel));
    }

    @Test
    public void pagesBuiltWhileAnimatingEndFullyVisible() {
        signIn();
        waitFor(() -> find("随心播放") != null);
        click("曲库");
        // A second page is built while the first one's entrance still runs.
        click("我喜欢");
        View page = pageContent();
        // Right after the second click, the new page is still faded or offset.
        assertTrue(hidden(page));
        activity.uiMotion().finishAll();
        assertFalse(hidden(page));
        // Home's cards enter one after another; finishing shows the delayed ones too.
        click("首页");
        View last = find("离线歌曲");
        assertTrue(hidden(last));
        activity.uiMotion().finishAll();
        assertFalse(hidden(last));
        assertFalse(hidden(find("随心播放")));
    }

    private void signInAndPlay() {
        signIn();
        click("随心播放");
        waitFor(() -> playback.current() != null);
    }

    /** Runs the clock well past the 220 ms drawer slide. */
    private void settle() {
        for (int i = 0; i < 20; i++) idle();
    }

    /** The shell's page column: the second child of the column right of the rail. */
    private View pageContent() {
        // Fixed index path from the content root: first child, first child, second child, second
        // child. Any change to the shell layout breaks it.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(1)).getChildAt(1);
    }

    /** True while the view or a parent is faded or moved by an animation. */
    private static boolean hidden(View view) {
        // The loop stops at the top of the tree, whose parent is not a View.
        for (Object at = view; at instanceof View; at = ((View) at).getParent())
            if (((View) at).getAlpha() < 1f || ((View) at).getTranslationY() != 0f) return true;
        return false;
    }
}
