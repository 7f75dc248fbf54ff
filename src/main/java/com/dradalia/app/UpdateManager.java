/*
 * Checks an HTTPS JSON manifest for a newer build of the running package, downloads the listed
 * APK, verifies it and builds an install intent. check turns the manifest entry into a Release.
 * download streams that Release's url to a part file while hashing it, has validate compare
 * package, version and signing certificates, then renames the file to update.apk. installer points
 * an install intent at that APK. Network and file work runs on one shared background thread, and
 * every callback is posted to the main looper.
 */
package com.dradalia.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class UpdateManager {
    /**
     * Every manifest and download URL lives under this origin; Release rejects any url whose
     * parsed scheme and authority differ from it.
     */
    static final String BASE = "https://updates.example";
    static final String MANIFEST = BASE + "/updates/latest.json";
    /**
     * 100 << 20 = 104857600 bytes, the largest size a Release may declare.
     */
    private static final long MAX_APK = 100L << 20;
    /**
     * One thread runs check and download tasks one at a time in submission order, so two downloads
     * never write the same fixed part file at once.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Callbacks run on the main thread; error is empty when nothing failed.
     */
    interface Checked { void done(Release release, String error); }
    interface Progress { void changed(int percent); }
    interface Downloaded { void done(File apk, String error); }

    static final class Release {
        final String packageName, name, url, sha256, notes;
        final int code, minSdk;
        final long size;

        /**
         * The package name comes from the caller, not the JSON. A missing required key throws, and
         * so does any bound failing: versionCode at least 1, minSdk at least 16, sha256 exactly 64
         * lowercase hex chars, size 1 to MAX_APK, name up to 80 chars, notes up to 8192.
         */
        Release(String expectedPackage, JSONObject release) throws Exception {
            packageName = expectedPackage;
            code = release.getInt("versionCode");
            name = release.getString("versionName");
            minSdk = release.getInt("minSdk");
            url = release.getString("url");
            sha256 = release.getString("sha256");
            size = release.getLong("size");
            notes = release.optString("notes");
            Uri uri = Uri.parse(url);
            // The url is checked twice: as a string prefix under /downloads/, and as a parsed URI
            // whose scheme and authority must rebuild BASE exactly, with no user info or fragment.
            if (code < 1 || minSdk < 16 || !sha256.matches("[a-f0-9]{64}") || size < 1 || size > MAX_APK
                    || !url.startsWith(BASE + "/downloads/")
                    || !BASE.equals(uri.getScheme() + "://" + uri.getAuthority())
                    || uri.getUserInfo() != null || uri.getFragment() != null
                    || name.length() > 80 || notes.length() > 8192) throw new IOException("更新清单无效");
        }
    }

    static void check(Context context, Checked callback) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            Release release = null; String error = "";
            Release found = null;
            HttpURLConnection conn = null;
            try {
                conn = open(MANIFEST);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("更新服务暂时不可用");
                JSONObject root;
                try (InputStream in = conn.getInputStream()) { root = new JSONObject(new String(StorageFiles.read(in, 64 << 10), "UTF-8")); }
                if (root.optInt("schemaVersion") != 1) throw new IOException("更新清单版本不兼容");
                // The entry is keyed by this app's own package name; a missing key throws and
                // becomes an error.
                found = new Release(app.getPackageName(), root.getJSONObject("packages").getJSONObject(app.getPackageName()));
                if (found.minSdk > Build.VERSION.SDK_INT) throw new IOException("新版本不支持当前安卓版本");
                int current = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
                // An equal or older versionCode leaves release null with an empty error, meaning
                // no update.
                if (found.code > current) release = found;
            } catch (Exception e) { error = message(e); release = found; }
            finally { if (conn != null) conn.disconnect(); }
            // If the entry parsed but a later step failed, such as the minSdk check, the callback
            // gets both the parsed Release and the error.
            Release finalRelease = release; String finalError = error;
            MAIN.post(() -> callback.done(finalRelease, finalError));
        });
    }

    static void download(Context context, Release release, Progress progress, Downloaded callback) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            File dir = new File(app.getFilesDir(), "updates");
            File part = new File(dir, "download.apk"), apk = new File(dir, "update.apk");
            HttpURLConnection conn = null; String error = "";
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法写入安装包");
                // Clears any earlier verified file so a failed run leaves no update.apk behind.
                apk.delete();
                conn = open(release.url);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("安装包下载失败");
                String length = conn.getHeaderField("Content-Length");
                // When sent, Content-Length must equal the declared size; open asks for identity
                // encoding, so this is the file's own byte count.
                if (length != null && Long.parseLong(length) != release.size) throw new IOException("安装包大小不符");
                // Hash while streaming; signatures are checked afterwards through PackageManager.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[32 << 10]; long downloaded = 0; int lastProgress = -1;
                    while (downloaded < release.size) {
                        // Each read is capped at the bytes still expected, so the part file never
                        // grows past release.size.
                        int n = in.read(buffer, 0, (int) Math.min(buffer.length, release.size - downloaded));
                        if (n == -1) break;
                        downloaded += n;
                        if (downloaded > release.size) throw new IOException("安装包大小不符");
                        out.write(buffer, 0, n); digest.update(buffer, 0, n);
                        int percent = (int) (downloaded * 100 / release.size);
                        // Posts only when the percentage enters a new block of five: 9 to 10 posts
                        // because 9/5 = 1 and 10/5 = 2, while 10 to 14 posts nothing.
                        if (percent / 5 != lastProgress / 5)
                            MAIN.post(() -> progress.changed(percent));
                        lastProgress = percent;
                    }
                    // Without a Content-Length, one extra read must hit end of stream to prove no
                    // bytes follow the declared size.
                    if (downloaded != release.size || length == null && in.read() != -1
                            || !StorageFiles.hex(digest.digest()).equals(release.sha256))
                        throw new IOException("安装包完整性校验失败，请重新下载");
                    // Forces the bytes to storage before PackageManager parses the file.
                    out.getFD().sync();
                }
                // -1 is reported once all bytes are in, before validation runs.
                MAIN.post(() -> progress.changed(-1));
                validate(app, part, release);
                // Only a file that passed hashing and validate becomes update.apk; the finally
                // delete of part does nothing after a successful rename.
                if (!part.renameTo(apk)) throw new IOException("无法保存已验证的安装包");
            } catch (Exception e) { error = message(e); apk.delete(); }
            finally { part.delete(); if (conn != null) conn.disconnect(); }
            File finalFile = error.isEmpty() ? apk : null; String finalError = error;
            MAIN.post(() -> callback.done(finalFile, finalError));
        });
    }

    /**
     * The archive must carry the Release's package name, which must also be the installed one. Its
     * versionCode must equal the Release's and exceed the installed code, and its certificate set
     * must equal the installed set.
     */
    static void validate(Context app, File apk, Release release) throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        PackageInfo installed = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        if (archive == null || !release.packageName.equals(archive.packageName)
                || !installed.packageName.equals(archive.packageName)
                || archive.versionCode != release.code || archive.versionCode <= installed.versionCode)
            throw new IOException("安装包与当前版本或软件包不匹配");
        List<String> left = signatures(installed.signatures), right = signatures(archive.signatures);
        // An empty installed list is rejected so two empty lists can't count as a match.
        if (left.isEmpty() || !left.equals(right)) throw new IOException("安装包签名不匹配，已拒绝安装");
    }

    /**
     * SHA-256 hex of each certificate, sorted so order doesn't affect equality; null yields an
     * empty list.
     */
    private static List<String> signatures(Signature[] values) throws Exception {
        List<String> result = new ArrayList<>();
        if (values != null) for (Signature value : values)
            result.add(StorageFiles.hex(MessageDigest.getInstance("SHA-256").digest(value.toByteArray())));
        Collections.sort(result); return result;
    }

    /**
     * The cast means a non-https URL throws here, and message maps that to the generic error.
     */
    private static HttpURLConnection open(String value) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(value).openConnection();
        conn.setSSLSocketFactory(TlsSocketFactory.get());
        conn.setConnectTimeout(12000); conn.setReadTimeout(25000);
        // A redirect arrives as a non-200 code and fails instead of being followed.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Connection", "close"); conn.setUseCaches(false);
        return conn;
    }

    static Intent installer(Context context, File source) throws Exception {
        Uri uri;
        // Below API 24 the installer gets a file URI, so the APK is copied where it can be read.
        // That is app external files when storage is mounted, otherwise internal storage opened
        // world-readable.
        if (Build.VERSION.SDK_INT < 24) {
            File externalDir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? context.getExternalFilesDir(null) : null;
            File targetDir = externalDir != null ? externalDir : context.getFilesDir();
            boolean internal = targetDir.equals(context.getFilesDir());
            // A fresh random name keeps this copy apart from the older copies deleted below.
            String name = "NoMusic-" + UUID.randomUUID() + ".apk";
            File staged = new File(targetDir, name);
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = internal ? context.openFileOutput(name, Context.MODE_WORLD_READABLE)
                         : new FileOutputStream(staged)) {
                byte[] buffer = new byte[32 << 10]; int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                out.getFD().sync();
            } catch (Throwable error) { staged.delete(); throw error; }
            // Reached only after a complete copy; a failed copy deletes its own file and rethrows
            // first.
            File[] stale = targetDir.listFiles((dir, child) -> child.startsWith("NoMusic-")
                    && child.endsWith(".apk") && !child.equals(staged.getName()));
            if (stale != null) for (File old : stale) old.delete();
            uri = Uri.fromFile(staged);
        } else uri = new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".updates").appendPath("update.apk").build();
        // From API 24 the URI names update.apk under the authority package name plus ".updates";
        // the read grant lets the installer open it.
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    static boolean needsInstallerPermission(Context context) {
        // Only API 26 and later need per-app permission to install packages.
        return Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls();
    }

    private static String message(Exception error) {
        if (error instanceof SSLException) return "更新服务器 HTTPS 校验失败，请检查设备时间";
        // IOException messages containing a CJK ideograph (U+4E00 to U+9FFF) pass through
        // unchanged; everything else gets the generic connection message.
        if (error instanceof IOException && error.getMessage() != null && error.getMessage().matches(".*[\u4e00-\u9fff].*"))
            return error.getMessage();
        return "无法连接更新服务器，请稍后重试";
    }
}
