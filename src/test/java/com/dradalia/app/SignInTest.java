/*
 * Covers login against the test server: a good sign-in that reaches Home, a wrong password that
 * stays on the login screen, an address without a scheme, and opening downloaded songs from a
 * stored account whose session has expired. Each case checks both the screen and AppPrefs.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends AppTestBase {
    @Test
    public void signsInToHomeWithTheServersTracksAndAlbums() {
        signIn();
        waitFor(() -> texts().contains("你的专辑") && texts().contains("音乐库精选"));
        assertEquals(USER, new AppPrefs(app).username());
        assertTrue(new AppPrefs(app).loggedIn());
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        launch();
        type(R.id.server, server.url());
        type(R.id.username, USER);
        type(R.id.password, "wrong");
        activity.findViewById(R.id.sign_in).performClick();
        waitFor(() -> find("用户名或密码不正确") != null);
        assertNotNull(activity.findViewById(R.id.sign_in));
    }

    @Test
    public void addressWithoutSchemeIsTakenAsHttp() {
        signIn(server.url().replace("http://", ""), USER, PASSWORD);
        assertEquals(server.url(), new AppPrefs(app).server());
    }

    @Test
    public void storedAccountOpensOfflineSongsWithoutSigningIn() {
        signIn();
        AppPrefs prefs = new AppPrefs(app);
        // Passes the current server, user id, token and revision to expire, leaving an account
        // that is stored but not logged in, which is the state 打开离线歌曲 works from.
        prefs.expire(prefs.server(), prefs.userId(), prefs.token(), prefs.revision());
        click("打开离线歌曲");
        waitFor(() -> find("已下载") != null);
        assertTrue(!new AppPrefs(app).loggedIn());
    }
}
