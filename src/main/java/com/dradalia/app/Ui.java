/*
 * Central helpers for the code-built views' sizes, colours and drawables. Palettes come from
 * THEME_COLORS plus the light or dark choice in AppPrefs, and coverPalette derives a tinted
 * variant from a base palette. The overloads without a palette find one by walking a Context's
 * ContextWrapper chain to MainActivity. Colours are ARGB ints throughout, mixed with blend and
 * checked with a luminance-based contrast ratio. The button and background helpers pair a
 * StateListDrawable with press, which scales the view on touch and respects UiMotion when the
 * activity supplies one.
 */
package com.dradalia.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Static helpers for the code-built UI: sizes, text, buttons, state drawables and the palettes.
 * Methods without a palette argument take the colours of the running MainActivity, or NIGHT
 * elsewhere.
 */
final class Ui {
    /** The colours of one screen. ON_ACCENT is drawn on ACCENT; light picks the light dialog theme. */
    static final class Palette {
        final int TEXT, MUTED, FAINT, BG, PANEL, SURFACE, SOFT, ACCENT, ON_ACCENT, LINE;
        final boolean light;

        Palette(int text, int muted, int faint, int bg, int panel, int surface, int soft, int accent, int line, boolean light) {
            TEXT = text; MUTED = muted; FAINT = faint; BG = bg; PANEL = panel; SURFACE = surface; SOFT = soft;
            // ON_ACCENT is derived here from the accent and is never passed in, so every palette,
            // including a cover palette, gets a label colour matched to its own accent.
            ACCENT = accent; ON_ACCENT = onAccent(accent); LINE = line; this.light = light;
        }
    }

    /** A theme colour choice: id is stored in pref theme_color, day and night are its light / dark accents. */
    static final class ThemeColor {
        final String id, label;
        final int day, night;

        ThemeColor(String id, String label, int day, int night) {
            this.id = id; this.label = label; this.day = day; this.night = night;
        }
    }

    /** The first entry is the default. */
    static final ThemeColor[] THEME_COLORS = {
            new ThemeColor("gold", "金色", 0xFF8A5F12, 0xFFE0B25C),
            new ThemeColor("blue", "蓝色", 0xFF1F5FA8, 0xFF7FB2F0),
            new ThemeColor("green", "绿色", 0xFF2B7247, 0xFF7CCB98),
            new ThemeColor("red", "红色", 0xFFB0353A, 0xFFF08A80),
            new ThemeColor("purple", "紫色", 0xFF6A4BB0, 0xFFB7A0F0),
            new ThemeColor("teal", "青色", 0xFF00736A, 0xFF5FD3C4),
    };

    /** The dark palette with the default accent. */
    static final Palette NIGHT = palette(false, THEME_COLORS[0]);

    private Ui() {}

    /**
     * Only the accent varies with the theme colour; every other colour is fixed for light and for
     * dark.
     */
    private static Palette palette(boolean light, ThemeColor color) {
        return light
                ? new Palette(0xFF1E1B17, 0xFF575045, 0xFF6B6458, 0xFFF6F3EE, 0xFFEDE8E0, 0xFFFFFFFF, 0xFFE2DACD, color.day, 0xFFCDC5B8, true)
                : new Palette(0xFFF4F0E8, 0xFFB8B0A3, 0xFF8E867A, 0xFF121110, 0xFF1B1916, 0xFF25221E, 0xFF37312A, color.night, 0xFF3D3831, false);
    }

    /** The pages' palette: pref light_theme chooses light or dark. */
    static Palette libraryPalette(AppPrefs prefs) {
        return themePalette(prefs, prefs.bool("light_theme", false));
    }

    /** light chooses the light palette, else the dark one; both take the chosen theme colour. */
    static Palette themePalette(AppPrefs prefs, boolean light) {
        return palette(light, themeColor(prefs));
    }

    /** One of the THEME_COLORS instances; an unknown id gives the first. */
    static ThemeColor themeColor(AppPrefs prefs) {
        String id = prefs.themeColor();
        // An unknown id matches nothing and falls through to the default; a null id does the same,
        // since equals(null) is false.
        for (ThemeColor color : THEME_COLORS) if (color.id.equals(id)) return color;
        return THEME_COLORS[0];
    }

    /**
     * Mixes the cover tint into the backgrounds and derives the accent from it. The tint is first
     * halved toward BG, so even a white or black cover leaves TEXT well readable; the accent is
     * moved toward TEXT until it reads on BG and SOFT. The neutral tint returns base itself.
     */
    static Palette coverPalette(Palette base, int tint) {
        // The default tint means no cover colour, and base is returned as the same instance.
        if (tint == AmbientDrawable.DEFAULT) return base;
        // Forces full alpha, so a translucent tint cannot make the blended backgrounds
        // translucent.
        tint |= 0xFF000000;
        // tone is the tint halfway to BG. BG then moves 20% toward tone and SOFT 30%, so the new
        // BG carries only 10% of the tint.
        int tone = blend(tint, base.BG, 0.5f);
        int bg = blend(base.BG, tone, 0.2f), soft = blend(base.SOFT, tone, 0.3f);
        int accent = tint;
        // Each step moves the accent 20% toward TEXT until it reaches contrast 4.5 on bg and 3 on
        // soft. After the 12-step cap the accent is about 93% TEXT even if neither is met.
        for (int i = 0; i < 12 && (contrast(accent, bg) < 4.5 || contrast(accent, soft) < 3); i++) accent = blend(accent, base.TEXT, 0.2f);
        // TEXT, MUTED and FAINT stay those of base. Only the surfaces, LINE and the accent change,
        // and the constructor recomputes ON_ACCENT.
        return new Palette(base.TEXT, base.MUTED, base.FAINT, bg, blend(base.PANEL, tone, 0.22f), blend(base.SURFACE, tone, 0.26f),
                soft, accent, blend(base.LINE, tone, 0.3f), base.light);
    }

    /** Linear mix of two ARGB colours per channel: f 0 gives a, f 1 gives b. */
    static int blend(int a, int b, float f) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int x = (a >>> shift) & 0xFF, y = (b >>> shift) & 0xFF;
            // Alpha is mixed like the colour channels, and each channel is rounded. Blending 0x00
            // with 0xFF at 0.5 gives 128.
            out |= (Math.round(x + (y - x) * f) & 0xFF) << shift;
        }
        return out;
    }

    private static double luminance(int color) {
        double sum = 0;
        // The weights run blue, green, red because i = 0 reads the lowest byte of the ARGB int;
        // alpha is never read.
        double[] weights = {0.0722, 0.7152, 0.2126};
        for (int i = 0; i < 3; i++) {
            double c = ((color >> (i * 8)) & 0xFF) / 255.0;
            // Each channel is linearised from its sRGB value before weighting.
            sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return sum;
    }

    private static double contrast(int a, int b) {
        double x = luminance(a), y = luminance(b);
        // Lighter over darker luminance, with 0.05 added to both, so the ratio ranges from 1 for
        // equal colours to 21 for black on white.
        return (Math.max(x, y) + 0.05) / (Math.min(x, y) + 0.05);
    }

    /** Near-black or white, whichever reads better on the accent. */
    private static int onAccent(int accent) {
        // On a tie the near-black label is chosen.
        return contrast(accent, 0xFF17130D) >= contrast(accent, 0xFFFFFFFF) ? 0xFF17130D : 0xFFFFFFFF;
    }

    private static MainActivity activity(Context context) {
        // Unwraps ContextWrapper layers until MainActivity is found. The null and self checks stop
        // at a wrapper with no base, or one whose base is itself.
        while (!(context instanceof MainActivity) && context instanceof ContextWrapper) {
            Context inner = ((ContextWrapper) context).getBaseContext();
            if (inner == null || inner == context) break;
            context = inner;
        }
        return context instanceof MainActivity ? (MainActivity) context : null;
    }

    private static Palette colors(Context context) {
        MainActivity activity = activity(context);
        Palette colors = activity == null ? null : activity.uiColors();
        // NIGHT is the fallback both outside MainActivity and when uiColors returns null.
        return colors == null ? NIGHT : colors;
    }

    /** The running activity's motion, or null outside MainActivity. */
    static UiMotion motion(Context context) {
        MainActivity activity = activity(context);
        return activity == null ? null : activity.uiMotion();
    }

    static int dp(Context context, float value) {
        // Rounds to the nearest pixel. For example, 56 dp at density 2.75 gives 154.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /** A 56dp-high focusable button; primary is filled with ACCENT and labelled in ON_ACCENT. */
    static TextView button(Context context, String label, boolean primary, View.OnClickListener listener) {
        Palette colors = colors(context);
        TextView view = text(context, label, 18, primary ? colors.ON_ACCENT : colors.TEXT, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(context, 56));
        pad(view, 20, 8, 20, 8);
        // Primary buttons highlight 18% toward ON_ACCENT; the others use SURFACE with SOFT as the
        // highlight.
        view.setBackground(primary
                ? background(context, colors.ACCENT, blend(colors.ACCENT, colors.ON_ACCENT, 0.18f), colors)
                : background(context, colors.SURFACE, colors.SOFT, colors));
        view.setFocusable(true);
        view.setClickable(true);
        if (listener != null) view.setOnClickListener(listener);
        // press installs the view's only touch listener, so a touch listener set later by a caller
        // removes the shrink effect.
        press(view);
        return view;
    }

    static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /** Adds an empty square of the given size, so it spaces rows and columns alike. */
    static void gap(LinearLayout layout, int dp) {
        int size = dp(layout.getContext(), dp);
        layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(size, size));
    }

    static void pad(View view, int left, int top, int right, int bottom) {
        Context context = view.getContext();
        view.setPadding(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
    }

    /**
     * Shrinks the view slightly while touched. The listener returns false, so clicks still work;
     * it replaces any earlier touch listener.
     */
    static void press(View view) {
        view.setOnTouchListener((touched, event) -> {
            int action = event.getActionMasked();
            // Only down, up and cancel change the scale, so move events do not restart the
            // animation.
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return false;
            float scale = action == MotionEvent.ACTION_DOWN ? 0.96f : 1f;
            UiMotion motion = motion(touched.getContext());
            // Cancelling first stops a running animation from overriding the direct scale set just
            // below.
            touched.animate().cancel();
            // With motion turned off the scale jumps. A null motion, outside MainActivity, still
            // animates over 90 ms.
            if (motion != null && !motion.enabled()) { touched.setScaleX(scale); touched.setScaleY(scale); }
            else touched.animate().scaleX(scale).scaleY(scale).setDuration(90).start();
            return false;
        });
    }

    static Drawable background(Context context, int normal, int highlight) {
        return background(context, normal, highlight, colors(context));
    }

    /**
     * Rounded state fill: pressed is highlight mixed toward TEXT, focused is highlight with a
     * 2dp ring (ACCENT, or TEXT on an ACCENT fill), selected is highlight.
     */
    static Drawable background(Context context, int normal, int highlight, Palette colors) {
        // An ACCENT ring would vanish on an ACCENT fill, so the ring becomes TEXT there.
        int ring = normal == colors.ACCENT || highlight == colors.ACCENT ? colors.TEXT : colors.ACCENT;
        GradientDrawable focused = shape(highlight, 12, context);
        focused.setStroke(dp(context, 2), ring);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so pressed wins over focused and
        // focused over selected. The empty state set must stay last as the catch-all.
        states.addState(new int[] {android.R.attr.state_pressed}, shape(blend(highlight, colors.TEXT, 0.12f), 12, context));
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        states.addState(new int[] {android.R.attr.state_selected}, shape(highlight, 12, context));
        states.addState(new int[0], shape(normal, 12, context));
        return states;
    }

    static GradientDrawable shape(int color, int radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /** Vertical gradient from top to bottom with corners of radiusDp. */
    static Drawable gradient(Context context, int top, int bottom, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {top, bottom});
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /** A rounded SURFACE panel with a 1dp LINE border. */
    static Drawable surface(Context context, int radiusDp) {
        Palette colors = colors(context);
        GradientDrawable drawable = shape(colors.SURFACE, radiusDp, context);
        // At least 1 pixel, so the border survives screens where 1 dp rounds to 0.
        drawable.setStroke(Math.max(1, dp(context, 1)), colors.LINE);
        return drawable;
    }

    /** An oval state button: pressed darkens the fill, focused adds a TEXT ring. */
    static Drawable circleButton(Context context, int color) {
        Palette colors = colors(context);
        StateListDrawable states = new StateListDrawable();
        // The pressed fill is the colour moved 20% toward opaque black; the focused fill keeps the
        // colour and gets a 3 dp ring.
        GradientDrawable pressed = oval(blend(color, 0xFF000000, 0.2f)), focused = oval(color);
        focused.setStroke(dp(context, 3), colors.TEXT);
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        states.addState(new int[0], oval(color));
        return states;
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }
}
