/*
 * Checks that switching the appearance mode rebuilds the shell and later dialogs in light colours
 * while the full player keeps the dark palette, and that choosing a theme colour recolours the
 * selected rail entry and moves the picker's selected mark.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class AppearanceTest extends AppTestBase {
    @Test
    public void lightModeRebuildsShellAndDialogsLight() {
        signIn();
        click("设置");
        // The shell starts dark: its average channel is below 64.
        assertTrue(brightness(shellBackground()) < 64);
        click("外观模式 · 深色");
        assertFalse(lightTheme());
        // Position 1 of the mode list is the choice that turns light mode on, as the label check
        // after it shows.
        dialog().getListView().performItemClick(null, 1, 1);
        waitFor(() -> find("外观模式 · 浅色") != null);
        assertTrue(brightness(shellBackground()) > 192);
        // Reopening the dialog shows it is now built with a light theme.
        click("外观模式 · 浅色");
        assertTrue(lightTheme());
        // The full player stays on the dark palette: its title is the dark palette's text colour.
        dialog().dismiss();
        click("首页");
        LyricsTest.playAlbum(this);
        assertEquals(Ui.NIGHT.TEXT, ((TextView) find("晚风")).getCurrentTextColor());
    }

    @Test
    public void themeColourChangesNavigationAccentAndPickerMarksCurrent() {
        signIn();
        click("设置");
        activity.findViewById(R.id.theme_color).performClick();
        idle();
        assertNotNull(screen().findViewById(R.id.theme_color_picker));
        assertNotNull(find("金色，已选择"));
        click("蓝色");
        waitFor(() -> find("主题颜色 · 蓝色") != null);
        // The selected rail item (设置) is drawn in the new accent.
        LinearLayout entry = (LinearLayout) find("设置");
        // Child 1 of the rail entry is its text label, whose colour is compared.
        assertEquals(0xFF7FB2F0, ((TextView) entry.getChildAt(1)).getCurrentTextColor());
        activity.findViewById(R.id.theme_color).performClick();
        idle();
        assertNotNull(find("蓝色，已选择"));
        assertNull(find("金色，已选择"));
    }

    private int shellBackground() {
        // The content frame's first child holds the shell, whose first child carries the
        // background ColorDrawable read here.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((ColorDrawable) frame.getChildAt(0).getBackground()).getColor();
    }

    private static int brightness(int color) {
        // Mean of red, green and blue on a 0 to 255 scale; e.g. 0xFF202020 gives 32 and 0xFFF0F0F0
        // gives 240.
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }

    private boolean lightTheme() {
        TypedValue value = new TypedValue();
        dialog().getContext().getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true);
        // isLightTheme resolves to nonzero only under a light theme.
        return value.data != 0;
    }
}
