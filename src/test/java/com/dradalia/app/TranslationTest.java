/*
 * Runs the translation flow against a local TranslationServer, with each test ending by checking
 * lyric lines, the latest toast or the saved preferences. translate() signs in, saves the service
 * URL and key in the 翻译服务设置 dialog, starts the demo album and picks 翻译这首歌.
 */
package com.dradalia.app;

import static com.dradalia.app.LyricsTest.LINE0;
import static com.dradalia.app.LyricsTest.line;
import static com.dradalia.app.LyricsTest.menu;
import static com.dradalia.app.LyricsTest.openPlayer;
import static com.dradalia.app.LyricsTest.views;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.dradalia.stubs.TranslationServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 翻译这首歌 through the translation stand-in, set up in 翻译服务设置. */
public class TranslationTest extends AppTestBase {
    private TranslationServer translator;

    @Before
    public void startTranslator() throws Exception {
        // k3y is the key the server accepts: translate("k3y") gets translations, while
        // translate("wrong") gets an HTTP 403 toast.
        translator = new TranslationServer(0, new File(System.getProperty("stubs.keystore")), "changeit", "k3y");
    }

    @After
    public void stopTranslator() { translator.stop(); }

    @Test
    public void translationShowsUnderEachTimedLineAndIsKept() {
        translate("k3y");
        String last = "Lights guide the way home";
        // A translated line reads original, newline, translation, so the last .lrc line becomes
        // "Lights guide the way home\nLights guide the way 家".
        waitFor(() -> (last + "\nLights guide the way 家").equals(line(this, last).getText().toString()));
        // Two parts on every line means each timed line got exactly one translation.
        for (TextView line : LyricsTest.lines(this)) assertEquals(2, line.getText().toString().split("\n").length);
        // Closing and reopening the full player rebuilds the lyric lines, which checks that the
        // translation is kept.
        activity.onBackPressed();
        idle();
        activity.findViewById(R.id.player_expand).performClick();
        waitFor(() -> line(this, last) != null && line(this, last).getText().toString().endsWith("\nLights guide the way 家"));
    }

    @Test
    public void wrongKeyAndMissingLyricsAreReported() {
        translate("wrong");
        waitFor(() -> "翻译服务请求失败（HTTP 403）".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LINE0, line(this, LINE0).getText().toString());
        activity.findViewById(R.id.player_next).performClick();
        // City Lights has no .lrc in the demo library, so no lines show and the menu reports that
        // there is nothing to translate.
        waitFor(() -> LyricsTest.lines(this).isEmpty() && "City Lights".equals(playback.current().name));
        menu(this, "翻译这首歌");
        assertEquals("还没有可翻译的歌词", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void plainHttpAddressIsRefusedInSettings() {
        openPlayer(this);
        // No service set yet: 翻译这首歌 opens the settings instead.
        menu(this, "翻译这首歌");
        waitFor(() -> find("翻译服务设置") != null);
        ((EditText) views(screen(), EditText.class).get(0)).setText(translator.url().replace("https", "http"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("请输入 HTTPS 翻译接口地址", ShadowToast.getTextOfLatestToast());
        // The refused address is not saved.
        assertEquals("", new AppPrefs(app).store.getString("translate_url", ""));
    }

    /** Sets the service in Settings with {@code key}, opens 晚风 in the full player and asks for a translation. */
    private void translate(String key) {
        signIn();
        click("设置");
        click("翻译服务设置");
        // The dialog has two fields, with the URL first and the key second.
        waitFor(() -> views(screen(), EditText.class).size() == 2);
        ((EditText) views(screen(), EditText.class).get(0)).setText(translator.url());
        ((EditText) views(screen(), EditText.class).get(1)).setText(key);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click("首页");
        LyricsTest.playAlbum(this);
        menu(this, "翻译这首歌");
    }
}
