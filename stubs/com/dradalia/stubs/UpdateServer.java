// Stands in for the update server https://updates.example (检查更新, 下载更新) that
// UpdateManager reads: GET /updates/latest.json, then GET /downloads/<file> of the APK it names.
package com.dradalia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * HTTPS on 127.0.0.1 (port 443 unless given) with a certificate for updates.example. The manifest
 * is built on each request from the *.apk files of a folder: package, versionCode, versionName and
 * minSdk as `aapt dump badging` reads them, size and SHA-256 of the file, notes from
 * `<name>.txt` beside `<name>.apk`. The newest versionCode of each package is listed.
 */
public final class UpdateServer {
    private static final String AAPT = "aapt", FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    private static final Pattern PACKAGE = Pattern.compile("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'"),
            SDK = Pattern.compile("sdkVersion:'(\\d+)'");

    private final File folder;
    private final HttpsServer server;

    public UpdateServer(File folder, int port, File keyStore, String password) throws IOException {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(TranslationServer.tls(keyStore, password)));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith("/downloads/") ? path.substring(11) : "";
        File apk = new File(folder, name);
        try {
            if (!"GET".equals(exchange.getRequestMethod())) send(exchange, 405, "text/plain", new byte[0]);
            else if (path.equals("/updates/latest.json"))
                send(exchange, 200, "application/json", manifest().toString().getBytes(StandardCharsets.UTF_8));
            else if (name.endsWith(".apk") && !name.contains("/") && apk.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, apk.length());
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(apk.toPath(), out); }
            } else send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    /** {"schemaVersion":1,"packages":{name:{versionCode,…}}}, the highest versionCode per package. */
    JSONObject manifest() throws Exception {
        JSONObject packages = new JSONObject();
        File[] files = folder.listFiles((dir, child) -> child.endsWith(".apk"));
        if (files != null) for (File apk : files) {
            String badging = run(AAPT, "dump", "badging", apk.getPath());
            Matcher pkg = PACKAGE.matcher(badging), sdk = SDK.matcher(badging);
            if (!pkg.find()) continue;
            int code = Integer.parseInt(pkg.group(2));
            JSONObject known = packages.optJSONObject(pkg.group(1));
            if (known != null && known.getInt("versionCode") >= code) continue;
            File notes = new File(folder, apk.getName().replaceAll("\\.apk$", ".txt"));
            packages.put(pkg.group(1), new JSONObject().put("versionCode", code).put("versionName", pkg.group(3))
                    .put("minSdk", sdk.find() ? Integer.parseInt(sdk.group(1)) : 1)
                    .put("url", "https://updates.example/downloads/" + apk.getName())
                    .put("sha256", sha256(apk)).put("size", apk.length())
                    .put("notes", notes.isFile() ? Files.readString(notes.toPath()).trim() : "版本 " + pkg.group(3) + " 已发布。"));
        }
        return new JSONObject().put("schemaVersion", 1).put("packages", packages);
    }

    static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Runs a tool, returns its output, fails on a non-zero exit. */
    private static String run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException(e); }
        return output;
    }

    /**
     * Builds dir/<package>-<versionCode>.apk from a minimal manifest (uses-sdk minSdk 16) with aapt and
     * signs it with jarsigner using the given key store entry.
     */
    public static File buildApk(File dir, String packageName, int versionCode, String versionName,
            File keyStore, String storePassword, String alias) throws IOException, InterruptedException {
        File source = Files.createTempDirectory("apk").toFile(), manifest = new File(source, "AndroidManifest.xml");
        File apk = new File(dir, packageName + "-" + versionCode + ".apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                + versionName + "\">\n    <uses-sdk android:minSdkVersion=\"16\" />\n    <application />\n</manifest>\n");
        run(AAPT, "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK, "-F", apk.getPath());
        run("jarsigner", "-keystore", keyStore.getPath(), "-storepass", storePassword, apk.getPath(), alias);
        manifest.delete(); source.delete();
        return apk;
    }

    public static void main(String[] args) throws IOException {
        new UpdateServer(new File(args[0]), args.length > 3 ? Integer.parseInt(args[3]) : 443, new File(args[1]), args[2]);
        System.out.println("https://updates.example" + (args.length > 3 ? ":" + args[3] : "") + "/updates/latest.json");
    }
}
