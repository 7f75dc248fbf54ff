/*
 * Checks the two ways a signed-in session ends: an explicit logout from the settings page and a
 * token the server revokes while music plays, with playback stopped in both.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;

public class AccountTest extends AppTestBase {
    @Test
    public void logoutStopsPlaybackClearsQueueAndShowsLogin() {
        signIn();
        play("Astronomy");
        click("设置");
        click("退出当前账号");
        // The second press confirms the logout dialog; the login button reappearing shows the app
        // is back at the login screen.
        click("退出");
        waitFor(() -> activity.findViewById(R.id.sign_in) != null);
        assertFalse(playback.isPlaying());
        assertEquals(0, playback.queueSize());
        assertFalse(new AppPrefs(app).loggedIn());
        // A voluntary logout must not show the expired-session notice.
        assertNull(find("Emby 登录已失效，请重新登录。已下载的歌曲仍可离线播放。"));
    }

    @Test
    public void revokedTokenLeadsToLoginWithNoticeAndStopsPlayback() {
        signIn();
        play("Astronomy");
        server.revokeTokens();
        // Every server call now fails; opening the favourites page is the request that makes the
        // app notice the revoked token.
        find("我喜欢").performClick();
        waitFor(() -> find("Emby 登录已失效，请重新登录。已下载的歌曲仍可离线播放。") != null);
        assertNotNull(activity.findViewById(R.id.sign_in));
        assertFalse(playback.isPlaying());
        assertEquals("Emby 登录已失效", playback.error());
        // The account stays: signing in again keeps the queue.
        type(R.id.password, PASSWORD);
        // Only the password is typed: server address and user name are still filled because the
        // account was kept.
        activity.findViewById(R.id.sign_in).performClick();
        waitFor(() -> activity.findViewById(R.id.sign_in) == null);
        // 10 songs, the size of the library list the song was played from, so the queue outlived
        // the forced sign-out.
        assertEquals(10, playback.queueSize());
    }

    /** Opens 曲库 and plays the song row showing {@code title}. */
    private void play(String title) {
        click("曲库");
        pick(title);
        waitFor(() -> playback.isPlaying());
        click("退出全屏播放");
    }
}
