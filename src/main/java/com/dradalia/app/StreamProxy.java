/*
 * Serves one remote media path to local players through a loopback HTTP/1.0 endpoint whose URL
 * carries a random path. A daemon thread accepts connections and hands each to a three-thread
 * pool. There, relay reads the request line and headers, forwards GET or HEAD with any Range
 * header through the client, copies back a fixed set of response headers and streams the body,
 * optionally into a cache capture. The socket and connection sets are shared between workers and
 * close, which sets the volatile closed flag, stops the pool and tears everything down on a
 * separate thread.
 */
package com.dradalia.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class StreamProxy {
    /**
     * Receives the upstream status code, or 0 when no code arrived or the body read failed; HEAD
     * results and 416 answers are not reported.
     */
    interface Failure { void failed(int httpCode); }

    private final EmbyClient client;
    private final String remotePath;
    private final AudioCache cache;
    private final MediaItem item;
    private final boolean original;
    private final Failure failure;
    /**
     * Random request path; any request line that is not GET or HEAD for exactly this path is
     * answered with 404.
     */
    private final String localPath = "/" + UUID.randomUUID();
    private final ServerSocket server;
    /**
     * At most three relays run at once; further accepted sockets wait in the pool's queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Tracked so close can force blocked reads and writes in the workers to fail; each relay
     * removes its own entries in its finally block.
     */
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private final Set<HttpURLConnection> connections = Collections.synchronizedSet(new HashSet<HttpURLConnection>());
    /**
     * Read by the accept thread, the workers and the closer thread without locking, hence
     * volatile.
     */
    private volatile boolean closed;

    /**
     * A plain proxy with no cache, item or failure callback.
     */
    StreamProxy(EmbyClient client, String remotePath) throws IOException { this(client, remotePath, null, null, false, null); }

    StreamProxy(EmbyClient client, String remotePath, AudioCache cache, MediaItem item, boolean original, Failure failure) throws IOException {
        this.client = client;
        this.remotePath = remotePath;
        this.cache = cache;
        this.item = item;
        this.original = original;
        this.failure = failure;
        // Port 0 picks a free port, with a backlog of 8, bound to the loopback address so only
        // this device can reach it.
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!closed) {
                Socket socket = null;
                try {
                    socket = server.accept();
                    // close may have run while accept was blocked; the socket is dropped rather
                    // than queued on a stopped pool.
                    if (closed) { socket.close(); return; }
                    sockets.add(socket);
                    Socket accepted = socket;
                    workers.execute(() -> relay(accepted));
                } catch (IOException | RejectedExecutionException e) {
                    // Any accept failure ends the loop, including the IOException from
                    // server.close or a rejection by the stopped pool; the proxy closes itself
                    // unless close already started this.
                    if (socket != null) { sockets.remove(socket); try { socket.close(); } catch (IOException ignored) { } }
                    if (!closed) close();
                    return;
                }
            }
        }, "nomusic-stream");
        accept.setDaemon(true);
        accept.start();
    }

    String url() { return "http://127.0.0.1:" + server.getLocalPort() + localPath; }

    private void relay(Socket socket) {
        HttpURLConnection connection = null;
        OutputStream out = null;
        boolean requested = false, complete = false;
        AudioCache.Capture capture = null;
        int upstreamStatus = 0;
        try {
            // Bounds how long a client may take to send its request headers.
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
            String request = in.readLine();
            out = socket.getOutputStream();
            // The prefix match includes the trailing space, so a longer path that merely starts
            // with the random path is rejected.
            if (request == null || !(request.startsWith("GET " + localPath + " ") || request.startsWith("HEAD " + localPath + " "))) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                return;
            }
            boolean head = request.startsWith("HEAD ");
            String range = null, line; int lineBytes = request.length();
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                lineBytes += line.length();
                // Reading stops after 16384 characters of request line and headers, not counting
                // line terminators, and the socket closes without a response.
                if (lineBytes > 16384) return;
                // Matching is case-insensitive; the last Range header wins and is passed upstream
                // as written.
                if (line.regionMatches(true, 0, "Range:", 0, 6)) range = line.substring(6).trim();
            }
            connection = client.open(remotePath);
            connections.add(connection);
            connection.setReadTimeout(30000);
            // Identity encoding keeps Content-Length and Content-Range describing the same bytes
            // that are copied through.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "close");
            if (range != null) connection.setRequestProperty("Range", range);
            if (head) connection.setRequestMethod("HEAD");
            // Marks that the request went upstream, so an exception before any status code is
            // reported as 0.
            requested = true;
            upstreamStatus = client.response(connection);
            // Reported before the body is relayed, success codes included; 416 answers to
            // out-of-range requests are not reported.
            if (!closed && failure != null && !head && upstreamStatus != 416) failure.failed(upstreamStatus);
            // Reason text: 206 gives Partial Content, 200 gives OK, and anything else gives
            // Upstream Error, while the numeric code passes through unchanged.
            StringBuilder status = new StringBuilder("HTTP/1.0 ").append(upstreamStatus).append(' ')
                    .append(upstreamStatus == HttpURLConnection.HTTP_PARTIAL ? "Partial Content" : upstreamStatus == HttpURLConnection.HTTP_OK ? "OK" : "Upstream Error").append("\r\n");
            for (String header : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                String value = connection.getHeaderField(header);
                // Values containing CR or LF are dropped, so an upstream header cannot add extra
                // lines to this response.
                if (value != null && !value.contains("\r") && !value.contains("\n")) status.append(header).append(": ").append(value).append("\r\n");
            }
            // Each relay serves exactly one request; the client must reconnect for the next range.
            status.append("Connection: close\r\n\r\n");
            out.write(status.toString().getBytes("US-ASCII"));
            // HEAD and non-2xx responses end after the headers, with no body copied and nothing
            // captured.
            if (head || upstreamStatus < 200 || upstreamStatus >= 300) return;
            if (cache != null) capture = cache.capture(client, item, original, connection, upstreamStatus);
            InputStream body = connection.getInputStream();
            try {
                byte[] buffer = new byte[32768];
                // Checking closed for each chunk lets close stop a transfer between reads; a read
                // blocked in body.read is broken by the disconnect in the closer thread.
                while (!closed) {
                    int read;
                    try {
                        read = body.read(buffer);
                    } catch (IOException upstreamFailed) {
                        // Reported as 0 here. upstreamStatus is already non-zero, so the outer
                        // catch does not report it again.
                        if (!closed && failure != null) failure.failed(0);
                        throw upstreamFailed;
                    }
                    if (read == -1) break;
                    if (capture != null) capture.write(buffer, read);
                    out.write(buffer, 0, read);
                }
                // A loop that ended because of close leaves complete false, so the capture is
                // closed as incomplete.
                complete = !closed;
                out.flush();
            } finally {
                body.close();
            }
        } catch (Exception ignored) {
            // The request reached upstream but no response code was received.
            if (!closed && failure != null && requested && upstreamStatus == 0) failure.failed(0);
        } finally {
            // The capture is finished before the connection is disconnected; complete is true only
            // if end of stream was reached while the proxy was open.
            if (capture != null) capture.close(complete);
            if (connection != null) { connections.remove(connection); connection.disconnect(); }
            sockets.remove(socket);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * A second call returns at once; the blocking closes run on a daemon thread, so callers, the
     * accept thread included, are not held up.
     */
    synchronized void close() {
        if (closed) return;
        closed = true;
        // Interrupts running relays and discards queued tasks; their sockets are still in the set
        // and are closed below.
        workers.shutdownNow();
        Thread closeAll = new Thread(() -> {
            try { server.close(); } catch (IOException ignored) { }
            Socket[] openSockets;
            // Copied under the set's lock, because iterating a synchronized set needs manual
            // locking while workers may still add or remove entries.
            synchronized (sockets) { openSockets = sockets.toArray(new Socket[0]); }
            for (Socket socket : openSockets) { try { socket.close(); } catch (IOException ignored) { } }
            HttpURLConnection[] openConnections;
            synchronized (connections) { openConnections = connections.toArray(new HttpURLConnection[0]); }
            for (HttpURLConnection connection : openConnections) { connection.disconnect(); }
        }, "nomusic-stream-close");
        closeAll.setDaemon(true);
        closeAll.start();
    }
}
