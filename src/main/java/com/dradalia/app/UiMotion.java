/*
 * Runs the app's short view animations and keeps each one in a map from its views to its animator,
 * so any of them can be jumped to its end or cancelled. Entrances go through enter, which first
 * ends the view's current animator and then starts a decelerating ObjectAnimator with explicit
 * start and end values. The drawer instead builds a two-view AnimatorSet whose animators start
 * from the views' current values. track registers an animator with its end listener, drop cancels
 * one after unmapping it so the listener does nothing, and the finish methods end only animators
 * still mapped.
 */
package com.dradalia.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Interface animation: short entrances, touch feedback and the queue drawer slide. Switched by the
 * 界面动画 setting (pref ui_motion) and off while the system animator duration scale is 0. Every
 * running animator is tracked by its views, so finishing jumps it to its end state.
 */
final class UiMotion {
    /**
     * Read on every enabled() call, so a change to ui_motion applies from the next animation on.
     */
    private final AppPrefs prefs;
    // Each animating view maps to its animator; an entry leaves when its animator ends.
    private final Map<View, Animator> running = new HashMap<>();
    // Taken from the last view handed in, because enabled() itself gets no context.
    private ContentResolver resolver;

    UiMotion(AppPrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Motion is on only when ui_motion is true (true when unset) and the system animator scale is
     * nonzero; before any view has been seen the resolver is null and only the pref counts.
     */
    boolean enabled() {
        if (!prefs.bool("ui_motion", true)) return false;
        // Settings.Global exists from API 17; on 16 the system scale is taken as 1.
        return resolver == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                || Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    /** Leaving the foreground finishes everything, so nothing resumes half-way. */
    void foreground(boolean visible) {
        if (!visible) finishAll();
    }

    void page(View view) {
        // The page starts 16 dp below its place and transparent, and rises while fading in over
        // 200 ms.
        enter(view, 0, 200, fade(), PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, Ui.dp(view.getContext(), 16), 0f));
    }

    void player(View view) {
        enter(view, 0, 250, fade(), PropertyValuesHolder.ofFloat(View.SCALE_X, 0.97f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.97f, 1f));
    }

    void dialog(View decor) {
        enter(decor, 0, 180, fade(), PropertyValuesHolder.ofFloat(View.SCALE_X, 0.94f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.94f, 1f));
    }

    /** Cards enter one after another, 40 ms apart by index. */
    void card(View view, int index) {
        float rise = Ui.dp(view.getContext(), 16);
        // The delay grows with the index, so index 0 starts at once and index 3 waits 120 ms; the
        // card is hidden only when enter really started an animator, so with motion off it keeps
        // its current look.
        if (enter(view, 40L * index, 220, fade(), PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, rise, 0f))) {
            // A delayed animator applies its start values only when the delay is over, so the card
            // is hidden here to keep it from showing during the wait.
            view.setAlpha(0f);
            view.setTranslationY(rise);
        }
    }

    void image(View view) {
        enter(view, 0, 200, fade());
    }

    void pulse(View view) {
        // Three keyframes grow the view to 115 % halfway through the 200 ms and bring it back;
        // there is no fade, so it stays visible throughout.
        enter(view, 0, 200, PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.15f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.15f, 1f));
    }

    /** Slides the panel in and fades the overlay in; during a close it turns back from where it is. */
    void drawerOpen(View overlay, View panel) {
        // Dropped without finishing, so the close's callback never runs.
        boolean reversing = drop(panel, overlay);
        // With motion off the drawer snaps to its open state: overlay opaque, panel at its
        // laid-out position.
        if (!enabled(panel)) {
            overlay.setAlpha(1f);
            panel.setTranslationX(0f);
            return;
        }
        // Only a fresh open starts from the closed look; after a dropped close the views keep
        // their current values and the new animation continues from there.
        if (!reversing) {
            overlay.setAlpha(0f);
            panel.setTranslationX(offscreen(panel));
        }
        drawer(overlay, panel, 1f, 0f, null);
    }

    /** Slides the panel out and fades the overlay; done runs once, when the close ends or is finished. */
    void drawerClose(View overlay, View panel, Runnable done) {
        // A running open is cancelled first, so two drawer animations never compete for the same
        // views.
        drop(panel, overlay);
        if (!enabled(panel)) {
            // With motion off the caller's work runs at once, just as it would after an animation.
            done.run();
            return;
        }
        drawer(overlay, panel, 0f, offscreen(panel), done);
    }

    void finish(View view) {
        Animator animator = running.get(view);
        // end() jumps to the final values and calls the end listener synchronously, which unmaps
        // the views and runs any done callback.
        if (animator != null) animator.end();
    }

    /** Finishes the animations of the view and of every view inside it. */
    void finishTree(View root) {
        List<Animator> found = new ArrayList<>();
        for (Map.Entry<View, Animator> entry : running.entrySet()) {
            // getParent returns a ViewParent, so the walk stops at the first parent that is not a
            // View; an entry matches when root is the view itself or any ancestor.
            for (Object at = entry.getKey(); at instanceof View; at = ((View) at).getParent()) {
                if (at == root) {
                    found.add(entry.getValue());
                    break;
                }
            }
        }
        // Collected first and ended afterwards, because ending an animator removes entries from
        // the map being iterated.
        end(found);
    }

    void finishAll() {
        end(running.values());
    }

    // The copy lets listeners change the map while animators end; one already ended is skipped.
    private void end(Collection<Animator> animators) {
        // The set also drops duplicates: a drawer AnimatorSet is stored under both panel and
        // overlay and must be ended once.
        for (Animator animator : new LinkedHashSet<>(animators)) {
            if (running.containsValue(animator)) animator.end();
        }
    }

    private boolean enabled(View view) {
        // Refreshed on each call so the no-argument enabled() reads the scale through this view's
        // context.
        resolver = view.getContext().getContentResolver();
        return enabled();
    }

    /** Starts an entrance on the view after finishing its current one; false when motion is off. */
    private boolean enter(View view, long delay, long duration, PropertyValuesHolder... values) {
        if (!enabled(view)) return false;
        // Ending first applies the old animation's final values and unmaps it, so the new animator
        // takes its place in the map.
        finish(view);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, values);
        animator.setStartDelay(delay);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        track(animator, null, view);
        return true;
    }

    // Single-value animators start from the current alpha and offset, which makes reversal smooth.
    private void drawer(View overlay, View panel, float alpha, float x, Runnable done) {
        AnimatorSet set = new AnimatorSet();
        // ofFloat with a single value animates from the property's current value, e.g. a close
        // stopped at alpha 0.6 reopens from 0.6 to 1.
        set.playTogether(ObjectAnimator.ofFloat(overlay, View.ALPHA, alpha),
                ObjectAnimator.ofFloat(panel, View.TRANSLATION_X, x));
        // The set's duration applies to both children, so overlay and panel finish together after
        // 220 ms.
        set.setDuration(220);
        set.setInterpolator(new DecelerateInterpolator());
        // panel goes first because the end listener and drop look the animator up by the first
        // view.
        track(set, done, panel, overlay);
    }

    private void track(final Animator animator, final Runnable done, final View... views) {
        for (View view : views) running.put(view, animator);
        // cancel() also calls onAnimationEnd, so the ownership check in this listener keeps a
        // dropped or replaced animator from clearing the new owner's entries or running its done.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator ended) {
                // An animator dropped from the map no longer owns its views and runs nothing.
                if (running.get(views[0]) != animator) return;
                for (View view : views) running.remove(view);
                if (done != null) done.run();
            }
        });
        animator.start();
    }

    /** Cancels the views' animator without its end work; true when one was running. */
    private boolean drop(View... views) {
        Animator animator = running.get(views[0]);
        if (animator == null) return false;
        // Entries are removed before cancel, so the end listener that cancel triggers finds no
        // match and returns early.
        for (View view : views) running.remove(view);
        animator.cancel();
        return true;
    }

    // The panel's width plus its right margin; before layout the width comes from its params.
    private static float offscreen(View panel) {
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        // getWidth is 0 before layout and params.width is negative for match or wrap content, so
        // the max keeps the usable one; e.g. width 0, params 320, right margin 16 gives 336.
        int width = Math.max(panel.getWidth(), params == null ? 0 : params.width);
        if (params instanceof ViewGroup.MarginLayoutParams) width += ((ViewGroup.MarginLayoutParams) params).rightMargin;
        return width;
    }

    private static PropertyValuesHolder fade() {
        return PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f);
    }
}
