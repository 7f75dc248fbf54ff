package com.dradalia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.dradalia.stubs.UpdateServer;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestBase {
    private final File keyStore = new File(System.getProperty("stubs.keystore"));
    private File folder;
    private UpdateServer updates;

    /** The device: this app installed signed with the stand-in's key; installs from it allowed. */
    @Before
    public void installedApp() throws Exception {
        PackageManager pm = app.getPackageManager();
        KeyStore keys = KeyStore.getInstance(keyStore, "changeit".toCharArray());
        // The installed app's signature is the "stub" certificate, the one serve() signs with by
        // default, so an APK signed under any other alias fails the signature match.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(keys.getCertificate("stub").getEncoded())};
        shadowOf(pm).setCanRequestPackageInstalls(true);
        folder = temp.newFolder("updates");
    }

    @After
    public void stopUpdates() {
        if (updates != null) updates.stop();
    }

    private File serve(int versionCode, String versionName) throws Exception {
        return serve(versionCode, versionName, keyStore, "stub");
    }

    /** Serves an APK of this package signed by {@code alias} at https://updates.example (port 443). */
    private File serve(int versionCode, String versionName, File signer, String alias) throws Exception {
        File apk = UpdateServer.buildApk(folder, app.getPackageName(), versionCode, versionName, signer, "changeit", alias);
        // The release notes go in a .txt with the APK's base name, and the update screen shows
        // them, as the first test checks.
        Files.writeString(new File(folder, apk.getName().replace(".apk", ".txt")).toPath(), "修复车机播放问题");
        // Robolectric's PackageManager reads no APK signatures: give it what the device would read.
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        try (JarFile jar = new JarFile(apk)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // JarFile reports an entry's code signers only after the entry has been read to its
            // end, so the bytes are drained before getCodeSigners().
            try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
            info.signatures = new Signature[]{new Signature(entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded())};
        }
        // This registers the info under the path the app downloads to, because the shadow package
        // manager answers getPackageArchiveInfo from what was set for that path.
        shadowOf(pm).setPackageArchiveInfo(new File(app.getFilesDir(), "updates/download.apk").getAbsolutePath(), info);
        updates = new UpdateServer(folder, 443, keyStore, "changeit");
        return apk;
    }

    /** Waits for the automatic check MainActivity posts after its start to be recorded. */
    private void autoChecked() {
        // update_checked stays 0 after a failed check, as the no-server test shows, so a value
        // above 0 means the startup check reached the server.
        waitFor(() -> new AppPrefs(app).store.getLong("update_checked", 0) > 0);
    }

    private void waitForToast(String text) {
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }

    @Test
    public void newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        // Version code 44 against the installed 43, which sameVersionInSettingsIsUpToDate treats
        // as current, is the newer-version case.
        File apk = serve(44, "0.4.4");
        launch();
        waitForToast("发现新版本 0.4.4，可在设置中更新");
        click("检查更新");
        waitFor(() -> find("下载更新") != null);
        assertTrue(texts().contains("NoMusic 0.4.4 可更新"));
        assertTrue(texts().stream().anyMatch(text -> text.endsWith("修复车机播放问题")));
        click("下载更新");
        click("安装");
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        Uri uri = started[0].getData();
        // The installer gets a content URI from the app's provider with read permission granted,
        // not a file path, and reading it back must give the served APK byte for byte.
        assertEquals("content://com.dradalia.app.updates/update.apk", uri.toString());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        assertTrue((started[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void sameVersionInSettingsIsUpToDate() throws Exception {
        serve(43, "0.4.3");
        signIn();
        autoChecked();
        click("设置");
        click("检查更新");
        waitForToast("已是最新版本");
        assertNull(find("下载更新"));
    }

    @Test
    public void fileChangedAfterTheManifestFailsTheIntegrityCheck() throws Exception {
        File apk = serve(44, "0.4.4");
        launch();
        autoChecked();
        click("检查更新");
        waitFor(() -> find("下载更新") != null);
        // One byte in the middle is inverted after the update info was fetched, so the file keeps
        // its size but no longer matches what the check reported.
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.seek(file.length() / 2);
            int b = file.read();
            file.seek(file.length() / 2);
            file.write(b ^ 0xff);
        }
        click("下载更新");
        waitFor(() -> find("安装包完整性校验失败，请重新下载") != null);
        assertNotNull(find("重试"));
        // A failed check leaves no update.apk behind and starts no installer.
        assertFalse(new File(app.getFilesDir(), "updates/update.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void apkFromAnotherSignerIsRefused() throws Exception {
        File other = new File(temp.getRoot(), "other.p12");
        // Makes a new EC key pair under alias other, in a PKCS12 store with the same changeit
        // password, so serve() can sign with a certificate that differs from the installed one.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "other", "-keyalg", "EC", "-dname", "CN=other", "-storetype", "PKCS12",
                "-keystore", other.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        serve(44, "0.4.4", other, "other");
        launch();
        autoChecked();
        click("检查更新");
        click("下载更新");
        waitFor(() -> find("安装包签名不匹配，已拒绝安装") != null);
        assertFalse(new File(app.getFilesDir(), "updates/update.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutUpdateServerTheAutomaticCheckIsQuietAndAManualOneSaysSo() {
        launch();
        // No UpdateServer is started here. About 150 polling rounds give the automatic check time
        // to fail, and it must then show no toast and record no update_checked time.
        int[] rounds = {0};
        waitFor(() -> ++rounds[0] > 150);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(0, new AppPrefs(app).store.getLong("update_checked", 0));
        click("检查更新");
        // A manual check, unlike the automatic one, does report the failed connection.
        waitForToast("无法连接更新服务器，请稍后重试");
    }
}
