/*
 * Starts a second server over HTTPS with a chosen keystore and checks two things: sign-in works
 * over it only at TLS 1.2 or 1.3, and a certificate the app does not trust fails with the app's
 * HTTPS message. The running server is kept in a field so the @After hook stops it even when a
 * test fails midway.
 */
package com.dradalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dradalia.stubs.EmbyServer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;

public class TlsTest extends AppTestBase {
    private EmbyServer https;

    @After
    public void stopHttps() {
        if (https != null) https.stop();
    }

    private String startHttps(File keyStore) throws Exception {
        // Serves the same library as the base test and registers the same USER and PASSWORD, so
        // the normal sign-in steps work against it.
        https = new EmbyServer(library, 0, keyStore, "changeit");
        https.addUser(USER, PASSWORD);
        return https.url();
    }

    @Test
    public void signsInOverHttpsAtTls12Or13Only() throws Exception {
        // stubs.keystore must name a keystore whose certificate the app accepts; the other test
        // generates one it does not.
        signIn(startHttps(new File(System.getProperty("stubs.keystore"))), USER, PASSWORD);
        waitFor(() -> texts().contains("你的专辑"));
        assertEquals(https.url(), new AppPrefs(app).server());
        // The app's sockets keep TLS 1.2 / 1.3 even when a caller asks for an older protocol.
        try (SSLSocket socket = (SSLSocket) TlsSocketFactory.get().createSocket("127.0.0.1", https.port())) {
            // Asks for TLSv1 alone; the asserts below require that both the negotiated protocol
            // and the enabled protocols are still 1.2 or 1.3.
            socket.setEnabledProtocols(new String[]{"TLSv1"});
            socket.startHandshake();
            List<String> kept = Arrays.asList("TLSv1.2", "TLSv1.3");
            assertTrue(kept.contains(socket.getSession().getProtocol()));
            assertTrue(kept.containsAll(Arrays.asList(socket.getEnabledProtocols())));
        }
    }

    @Test
    public void untrustedCertificateFailsWithTheHttpsMessage() throws Exception {
        File other = new File(temp.getRoot(), "other.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "other", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", other.getPath(), "-storepass", "changeit").inheritIO().start();
        // Exit status 0 means keytool wrote the keystore before the server loads it.
        assertEquals(0, keytool.waitFor());
        launch();
        type(R.id.server, startHttps(other));
        type(R.id.username, USER);
        type(R.id.password, PASSWORD);
        activity.findViewById(R.id.sign_in).performClick();
        waitFor(() -> find("HTTPS 连接失败，请检查服务器证书和设备时间") != null);
        assertNotNull(activity.findViewById(R.id.sign_in));
        // A failed handshake must leave no account logged in.
        assertFalse(new AppPrefs(app).loggedIn());
    }
}
