/*
 * Builds and drives the lyrics pane. setResult or setMessage fill a ScrollView column with one
 * TextView per cue, updatePosition marks the playing cue and its sung prefix, and center scrolls
 * that cue to the middle. Touch dispatch, key focus, the follow button and tap seeking all change
 * the following state through setFollowing. setFollowing also restamps touched, so the
 * FOLLOW_AFTER countdown restarts. Scrolling that needs measured line positions is deferred
 * through recenter and pending, and both are used up in onLayout.
 */
package com.dradalia.app;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Lyrics of the full player: a scrolling column of lines, one TextView per cue with its
 * translation under it. While following, the current line is kept in view and the words sung so
 * far are drawn in ACCENT. Dragging the list (or moving key focus onto a line) stops following;
 * the follow button, a seeking tap on a line or FOLLOW_AFTER ms without touch bring it back. The
 * top corner holds the translation toggle and the more button.
 */
final class LyricsView extends FrameLayout {
    /** A paused list follows playback again after this long without touch. */
    private static final long FOLLOW_AFTER = 6000;

    /**
     * Asked when a timed line is tapped or clicked with a key. trigger is "tap" or "key";
     * positionMs is seekPosition(index). Returns true only when playback seeked.
     */
    interface SeekListener { boolean seek(String trigger, long positionMs, int index, int offsetMs); }

    /** Opaque reading position: the list's scroll and whether it was following. */
    static final class Bookmark {
        private final int scrollY;
        private final boolean following;
        private Bookmark(int scrollY, boolean following) { this.scrollY = scrollY; this.following = following; }
    }

    private final AppPrefs prefs;
    private final LyricsRepository.Clock clock;
    private final ScrollView scroll;
    private final LinearLayout lines;
    private final TextView status, followButton;
    private final IconView translation, more;
    /**
     * Touch slop in pixels. A vertical move beyond it counts as a drag and stops following.
     */
    private final int slop;
    private Ui.Palette palette = Ui.NIGHT;
    private LyricsDocument document = LyricsDocument.EMPTY;
    private String shownText;
    private SeekListener seekListener;
    private View.OnClickListener moreListener;
    /** Applied at the next layout that has lines, when their positions are known. */
    private Bookmark pending;
    /**
     * current is the marked cue index, or -1 for none. sung is that cue's wordEnd value, which
     * paint uses as the number of original-text characters to colour.
     */
    private int offset, font, current = -1, sung;
    /**
     * recenter asks the next onLayout to centre the current line without animation. It is set
     * whenever line content or sizes change, because positions are only known after layout.
     */
    private boolean following = true, showTranslation, recenter;
    /**
     * Clock time of the last touch or following change. updatePosition measures FOLLOW_AFTER from
     * it.
     */
    private long touched;
    /**
     * Y of the last ACTION_DOWN, the starting point for the slop test on moves.
     */
    private float downY;

    /** start, when not null, is restored once the first lines are laid out. */
    LyricsView(Context context, AppPrefs prefs, LyricsRepository.Clock clock, Bookmark start) {
        super(context);
        this.prefs = prefs;
        this.clock = clock;
        pending = start;
        // Text size in sp, applied by line() to each new line. setFont changes it without saving
        // the preference.
        font = prefs.store.getInt("lyrics_font", 30);
        showTranslation = prefs.bool("lyrics_translation", true);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        lines = Ui.column(context);
        // The wide bottom padding lets the last lines scroll up to the middle; the right padding
        // keeps text clear of the corner buttons.
        Ui.pad(lines, 8, 48, 64, 160);
        scroll = new ScrollView(context);
        scroll.setId(R.id.lyrics_list);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(lines, new ScrollView.LayoutParams(-1, -2));
        addView(scroll, new LayoutParams(-1, -1));
        status = Ui.text(context, "", 20, palette.MUTED, false);
        status.setId(R.id.lyrics_status);
        status.setGravity(Gravity.CENTER);
        Ui.pad(status, 24, 24, 64, 24);
        status.setVisibility(GONE);
        addView(status, new LayoutParams(-1, -1));
        LinearLayout corner = Ui.column(context);
        translation = icon("translation_none", R.id.lyrics_translation, v -> toggleTranslation());
        more = icon("more", R.id.lyrics_more, v -> { if (moreListener != null) moreListener.onClick(v); });
        more.setContentDescription("歌词设置");
        corner.addView(translation, new LinearLayout.LayoutParams(dp(56), dp(56)));
        corner.addView(more, new LinearLayout.LayoutParams(dp(56), dp(56)));
        addView(corner, new LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        followButton = Ui.text(context, "回到当前歌词", 18, palette.ON_ACCENT, true);
        followButton.setId(R.id.lyrics_follow);
        followButton.setGravity(Gravity.CENTER);
        followButton.setMinHeight(dp(48));
        Ui.pad(followButton, 20, 8, 20, 8);
        followButton.setFocusable(true);
        followButton.setClickable(true);
        // Following is turned on before center, because center does nothing while following is
        // off.
        followButton.setOnClickListener(v -> { setFollowing(true); center(true); });
        followButton.setVisibility(GONE);
        LayoutParams followParams = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        followParams.setMargins(0, 0, dp(8), dp(16));
        addView(followButton, followParams);
        // Applies the starting colours to the status, the buttons and the icons; there are no
        // lines yet at this point.
        setPalette(palette);
    }

    void setSeekListener(SeekListener listener) { seekListener = listener; }

    void setMoreListener(View.OnClickListener listener) { moreListener = listener; }

    /**
     * Shows the result's cues, or result.display() when it has none. Other text than the one
     * shown starts at the top and follows; the same text again keeps the reading position.
     */
    void setResult(LyricsRepository.Result result) {
        // Whether the reading position survives is decided by comparing the raw text, not the
        // document. A refreshed result with identical text keeps both the scroll and the following
        // state.
        boolean same = result.text.equals(shownText);
        shownText = result.text;
        document = result.document;
        // Resetting current makes the next updatePosition repaint and centre even at the same
        // playback time, since -1 differs from any cue it finds.
        current = -1;
        sung = 0;
        lines.removeAllViews();
        for (int i = 0; i < document.cues.size(); i++) lines.addView(line(i), new LinearLayout.LayoutParams(-1, -2));
        boolean empty = document.cues.isEmpty();
        status.setText(empty ? result.display() : "");
        status.setVisibility(empty ? VISIBLE : GONE);
        if (!same) {
            scroll.scrollTo(0, 0);
            following = true;
        }
        // When the same text comes back while paused, the follow button stays visible for timed
        // lyrics; untimed documents never show it.
        followButton.setVisibility(following || !document.timed ? GONE : VISIBLE);
        updateIcon();
        // The new lines have no positions yet, so centring waits for the next layout.
        recenter = true;
    }

    /** Replaces the lines with a status text, e.g. while lyrics load. */
    void setMessage(String message) {
        // Clearing shownText makes the next setResult treat any text as new, so it starts at the
        // top and follows.
        shownText = null;
        document = LyricsDocument.EMPTY;
        current = -1;
        lines.removeAllViews();
        status.setText(message);
        status.setVisibility(VISIBLE);
        setFollowing(true);
        updateIcon();
    }

    /** Marks the line at ms + offset and its sung words; untimed lyrics mark nothing. */
    void updatePosition(long ms) {
        // Auto-resume: a paused list follows again once FOLLOW_AFTER has passed since touched. For
        // example, touched at 10000 and now at 16000 resumes.
        boolean resumed = !following && clock.now() - touched >= FOLLOW_AFTER;
        if (resumed) setFollowing(true);
        // A positive offset moves the lookup time later, so lines are reached earlier in playback.
        // With offset 500, playback at 9500 already marks a cue that starts at 10000.
        long time = ms + offset;
        int index = document.indexAt(time);
        int words = index < 0 ? 0 : document.cues.get(index).wordEnd(time);
        // Skips the repaint when neither the cue nor the sung count changed, which is the usual
        // case between ticks. A resume still falls through so it can centre.
        if (index == current && words == sung && !resumed) return;
        int previous = current;
        current = index;
        sung = words;
        // The previous line is repainted without highlight before the new one is painted. When
        // previous equals index it is painted only once.
        if (previous >= 0 && previous != index) paint(previous);
        if (index >= 0) paint(index);
        // Only a cue change or a resume scrolls the list; sung words advancing within one line do
        // not.
        if (previous != index || resumed) center(true);
    }

    /** The LyricsEdits offset in ms: positive marks lines earlier. */
    void setOffset(int ms) { offset = ms; }

    void setFont(int size) {
        font = size;
        // setTextSize(float) uses sp, matching Ui.text. The new line heights are known only after
        // layout, so centring is deferred.
        for (int i = 0; i < lines.getChildCount(); i++) ((TextView) lines.getChildAt(i)).setTextSize(size);
        recenter = true;
    }

    void setPalette(Ui.Palette colors) {
        palette = colors;
        Context context = getContext();
        status.setTextColor(colors.MUTED);
        followButton.setTextColor(colors.ON_ACCENT);
        followButton.setBackground(Ui.background(context, colors.ACCENT, Ui.blend(colors.ACCENT, colors.ON_ACCENT, 0.18f), colors));
        more.setIcon("more", colors.TEXT);
        more.setBackground(Ui.background(context, 0, colors.SURFACE, colors));
        translation.setBackground(Ui.background(context, 0, colors.SURFACE, colors));
        updateIcon();
        // Every line gets a new background and is repainted, because paint bakes palette colours
        // into its spans.
        for (int i = 0; i < lines.getChildCount(); i++) {
            lines.getChildAt(i).setBackground(Ui.background(context, 0, colors.SOFT, colors));
            paint(i);
        }
    }

    /** The line's time less the offset (at least 0), or -1 when the line has no time. */
    long seekPosition(int index) {
        // Undoes the offset used in updatePosition. A cue at 10000 with offset 500 seeks to 9500,
        // and playback at 9500 then marks this cue. A cue at 200 with the same offset clamps to 0.
        return document.timed && index >= 0 && index < document.cues.size()
                ? Math.max(0, document.cues.get(index).timeMs - offset) : -1;
    }

    /**
     * Captures the scroll pixel offset and the following flag. Restoring goes through pending and
     * onLayout.
     */
    Bookmark bookmark() { return new Bookmark(scroll.getScrollY(), following); }

    void restore(Bookmark bookmark) {
        pending = bookmark;
        // requestLayout forces an onLayout pass even without a size change, and that pass applies
        // the bookmark once lines exist.
        requestLayout();
    }

    /**
     * Sees every touch before the children do, so a drag that starts on a line still stops
     * following. It never consumes the event itself.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) downY = event.getY();
        if (action == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - downY) > slop) setFollowing(false);
        // While paused, every touch event pushes touched forward, so the FOLLOW_AFTER countdown
        // starts from the last touch.
        if (!following) touched = clock.now();
        return super.dispatchTouchEvent(event);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A bookmark waits until lines exist, because ScrollView clamps scrollTo to the content
        // height and an empty list would reset the scroll to 0.
        if (pending != null && lines.getChildCount() > 0) {
            Bookmark mark = pending;
            pending = null;
            setFollowing(mark.following);
            // Untimed lyrics mark no line, so only the scroll keeps their reading position.
            scroll.scrollTo(0, mark.scrollY);
            // A following bookmark centres on the current line afterwards, replacing the saved
            // scroll; a paused bookmark keeps its exact scroll.
            recenter = mark.following;
        }
        if (recenter) {
            recenter = false;
            center(false);
        }
    }

    private int dp(float value) { return Ui.dp(getContext(), value); }

    private IconView icon(String name, int id, View.OnClickListener click) {
        IconView icon = new IconView(getContext(), name, palette.TEXT);
        icon.setId(id);
        icon.setFocusable(true);
        icon.setClickable(true);
        icon.setOnClickListener(click);
        Ui.pad(icon, 16, 16, 16, 16);
        Ui.press(icon);
        return icon;
    }

    private TextView line(int index) {
        TextView line = Ui.text(getContext(), "", font, palette.MUTED, false);
        Ui.pad(line, 16, 10, 16, 10);
        line.setFocusable(true);
        line.setClickable(true);
        line.setBackground(Ui.background(getContext(), 0, palette.SOFT, palette));
        // isInTouchMode tells a finger tap from a key click, and that difference is reported to
        // the seek listener as the trigger.
        line.setOnClickListener(v -> tap(index, v.isInTouchMode() ? "tap" : "key"));
        // Key focus scrolls the list to the focused line, so following pauses as for a drag.
        line.setOnFocusChangeListener((v, focused) -> { if (focused && !v.isInTouchMode()) setFollowing(false); });
        paint(line, index);
        return line;
    }

    private void paint(int index) { paint((TextView) lines.getChildAt(index), index); }

    private void paint(TextView line, int index) {
        LyricsDocument.Cue cue = document.cues.get(index);
        boolean now = index == current;
        String under = showTranslation ? cue.translation : "";
        // start is where the translation begins in the joined text: after the original and its
        // newline, or 0 when the original is empty. For example, "abc" with "xyz" gives "abc\nxyz"
        // and start 4.
        int start = under.isEmpty() || cue.original.isEmpty() ? cue.original.length() : cue.original.length() + 1;
        SpannableString text = new SpannableString(under.isEmpty() ? cue.original
                : cue.original.isEmpty() ? under : cue.original + "\n" + under);
        // Only the current line gets sung colouring, capped at the original's length so it never
        // reaches into the translation. For example, sung 7 on a 5-character original colours all
        // 5.
        int end = now ? Math.min(sung, cue.original.length()) : 0;
        if (end > 0) text.setSpan(new ForegroundColorSpan(palette.ACCENT), 0, end, 0);
        if (!under.isEmpty()) {
            // The translation is drawn at 62% size and dimmer than its line: MUTED on the current
            // line, FAINT on the others.
            text.setSpan(new RelativeSizeSpan(0.62f), start, text.length(), 0);
            text.setSpan(new ForegroundColorSpan(now ? palette.MUTED : palette.FAINT), start, text.length(), 0);
        }
        // The base colour is TEXT for the current line and MUTED otherwise. The spans override it
        // for sung words and for the translation.
        line.setTextColor(now ? palette.TEXT : palette.MUTED);
        line.setText(text);
    }

    private void tap(int index, String trigger) {
        long position = seekPosition(index);
        // Seeks only for timed lines, when a listener exists and accepts. A false return leaves
        // following and marking unchanged.
        if (position < 0 || seekListener == null || !seekListener.seek(trigger, position, index, offset)) return;
        setFollowing(true);
        // Marks from the seek target at once instead of waiting for the next tick. Because
        // seekPosition subtracted the offset, this marks the tapped cue unless the target was
        // clamped to 0.
        updatePosition(position);
        // Centres even when updatePosition did not, since tapping the current line changes no
        // index.
        center(true);
    }

    private void toggleTranslation() {
        // Without translations the toggle does nothing, and the saved preference stays as it is.
        if (!document.hasTranslation) return;
        showTranslation = !showTranslation;
        prefs.setBool("lyrics_translation", showTranslation);
        updateIcon();
        for (int i = 0; i < lines.getChildCount(); i++) paint(i);
        recenter = true;
    }

    private void updateIcon() {
        boolean has = document.hasTranslation;
        translation.setIcon(!has ? "translation_none" : showTranslation ? "translation_on" : "translation",
                has ? palette.TEXT : palette.FAINT);
        translation.setContentDescription(!has ? "没有译文" : showTranslation ? "隐藏译文" : "显示译文");
    }

    /** The follow button shows only while timed lyrics are not followed. */
    private void setFollowing(boolean on) {
        following = on;
        touched = clock.now();
        followButton.setVisibility(on || !document.timed ? GONE : VISIBLE);
    }

    /** Scrolls the current line to the middle while following; waits for layout when needed. */
    private void center(boolean smooth) {
        // Nothing scrolls while paused, when no line is marked, or before that line's view exists.
        if (!following || current < 0 || current >= lines.getChildCount()) return;
        View line = lines.getChildAt(current);
        // Before measurement, line positions are stale or zero, so centring is handed to onLayout
        // through recenter.
        if (scroll.getHeight() == 0 || scroll.isLayoutRequested()) { recenter = true; return; }
        // Puts the line's centre at the view's centre, clamped at 0. A 100 px line at top 1000 in
        // an 800 px view scrolls to 1050 - 400 = 650.
        int y = Math.max(0, line.getTop() + line.getHeight() / 2 - scroll.getHeight() / 2);
        UiMotion motion = Ui.motion(getContext());
        // Animates only when motion is allowed. Outside MainActivity motion is null, and the
        // scroll still animates.
        if (smooth && (motion == null || motion.enabled())) scroll.smoothScrollTo(0, y);
        else scroll.scrollTo(0, y);
    }
}
