/*
 * Starts the app cold and checks that the application class set up TLS and the login screen
 * appears, then that an empty user name is caught before any request is sent.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class AppStartTest extends AppTestBase {
    @Test
    public void startsFromManifestWithTlsAndShowsLogin() throws Exception {
        launch();
        // NoMusicApplication set up TLS from the bundled certificates, or the app would not run.
        assertNotNull(TlsSocketFactory.get());
        assertTrue(app instanceof NoMusicApplication);
        assertNotNull(activity.findViewById(R.id.server));
        assertNotNull(find("连接 Emby"));
    }

    @Test
    public void emptyUsernameIsRefusedBeforeAnyRequest() {
        launch();
        type(R.id.server, server.url());
        activity.findViewById(R.id.sign_in).performClick();
        idle();
        assertNotNull(find("请输入用户名"));
        // The button keeps its idle label, which shows no sign-in began.
        assertEquals("连接 Emby", ((TextView) activity.findViewById(R.id.sign_in)).getText().toString());
    }
}
