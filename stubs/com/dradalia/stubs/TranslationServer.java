// Stands in for the lyric translation service (翻译服务设置) that LyricTranslation
// posts to: POST <url> {"q":[lines],"source","target","format"[,"api_key"]} -> {"translatedText":[...]}.
package com.dradalia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTPS on 127.0.0.1 that translates each line of the request word by word from a small
 * English-to-Chinese word list; unknown words pass through unchanged. A key given at start must be
 * sent as api_key (403 otherwise); without one any key is accepted.
 */
public final class TranslationServer {
    private static final Map<String, String> WORDS = new HashMap<>();
    static {
        String[] pairs = {"i", "我", "you", "你", "we", "我们", "love", "爱", "my", "我的", "your", "你的",
                "heart", "心", "night", "夜晚", "day", "白天", "sky", "天空", "star", "星星", "moon", "月亮",
                "sun", "太阳", "rain", "雨", "road", "路", "home", "家", "dream", "梦", "song", "歌",
                "light", "光", "time", "时间", "forever", "永远", "and", "和", "stars", "星星", "tonight", "今夜"};
        for (int i = 0; i < pairs.length; i += 2) WORDS.put(pairs[i], pairs[i + 1]);
    }
    private static final Pattern WORD = Pattern.compile("[A-Za-z']+");

    private final HttpsServer server;
    private final String key;

    public TranslationServer(int port, File keyStore, String password, String key) throws IOException {
        this.key = key;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore, password)));
        server.createContext("/translate", this::handle);
        server.start();
    }

    /** A TLS context serving the first key entry of a PKCS12 (or JKS) key store. */
    static SSLContext tls(File keyStore, String password) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance(keyStore, password.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) { throw new IOException(e); }
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "https://127.0.0.1:" + port() + "/translate"; }

    public void stop() { server.stop(0); }

    /** One line translated: known words replaced, no space left between two Chinese words. */
    static String translate(String line) {
        Matcher matcher = WORD.matcher(line);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String word = WORDS.get(matcher.group().toLowerCase());
            matcher.appendReplacement(out, Matcher.quoteReplacement(word != null ? word : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString().replaceAll("(?<=[\\u4e00-\\u9fff]) +(?=[\\u4e00-\\u9fff])", "").trim();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200; String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException();
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray lines = request.getJSONArray("q"), translated = new JSONArray();
            if (key != null && !key.equals(request.optString("api_key", null))) {
                status = 403; body = new JSONObject().put("error", "Invalid API key").toString();
            } else {
                // The stub never reads source, target or format, so every line goes through the
                // same English-to-Chinese word list whatever languages the request names, and
                // words missing from the list stay in English; the service it imitates translates
                // each line between the requested languages.
                for (int i = 0; i < lines.length(); i++) translated.put(translate(lines.getString(i)));
                body = new JSONObject().put("translatedText", translated).toString();
            }
        } catch (Exception e) {
            status = 400; body = "{\"error\":\"Bad request\"}";
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    public static void main(String[] args) throws IOException {
        TranslationServer server = new TranslationServer(Integer.parseInt(args[0]), new File(args[1]), args[2],
                args.length > 3 ? args[3] : null);
        System.out.println(server.url());
    }
}
