/*
 * Builds one process-wide TLS socket factory that checks servers against the platform trust store.
 * When that store rejects a chain, a second store holding two bundled ISRG root certificates is
 * tried. initialize must succeed before get, which returns a shared instance that wraps each TLS
 * socket it creates with only TLSv1.2 and TLSv1.3 among the supported protocols. The SSL context
 * comes from a Conscrypt provider.
 */
package com.dradalia.app;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;

final class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Both fields are accessed only inside the two synchronized static methods and the constructor
     * called from get; verifiedFactory stays null until initialize succeeds.
     */
    private static TlsSocketFactory sharedFactory;
    private static SSLSocketFactory verifiedFactory;

    static synchronized void initialize(final Context context) throws Exception {
        if (verifiedFactory != null) return;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        factory.init((KeyStore) null);
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // An empty in-memory store, filled only with the bundled roots.
        store.load(null, null);
        CertificateFactory certificates = CertificateFactory.getInstance("X.509");
        int[] resources = {R.raw.isrg_root_x1, R.raw.isrg_root_x2};
        for (int i = 0; i < resources.length; i++) {
            InputStream input = context.getResources().openRawResource(resources[i]);
            // Uses the aliases isrg-0 and isrg-1; the stream is closed even if parsing fails, and
            // a failure aborts initialize with verifiedFactory still null.
            try { store.setCertificateEntry("isrg-" + i, certificates.generateCertificate(input)); }
            finally { input.close(); }
        }
        TrustManagerFactory extraFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        extraFactory.init(store);
        final X509TrustManager normal = find(factory), additional = find(extraFactory);
        X509TrustManager manager = new X509TrustManager() {
            // Client chains are checked against the platform trust manager only.
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { normal.checkClientTrusted(chain, authType); }
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // A chain the platform accepts never reaches the bundled roots, and only the
                // second check's exception reaches the caller.
                try { normal.checkServerTrusted(chain, authType); return; }
                catch (CertificateException ignored) { /* Fall back to the bundled ISRG roots. */ }
                additional.checkServerTrusted(chain, authType);
            }
            @Override public X509Certificate[] getAcceptedIssuers() {
                // The accepted-issuer list combines the platform issuers followed by the bundled
                // roots.
                X509Certificate[] left = normal.getAcceptedIssuers(), right = additional.getAcceptedIssuers();
                X509Certificate[] issuers = new X509Certificate[left.length + right.length];
                System.arraycopy(left, 0, issuers, 0, left.length);
                System.arraycopy(right, 0, issuers, left.length, right.length);
                return issuers;
            }
        };
        // The TLS implementation comes from the Conscrypt provider rather than the platform's
        // default provider.
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        // No key managers are given, so this context presents no client certificate, and null
        // selects the default random source.
        tls.init(null, new TrustManager[]{manager}, null);
        verifiedFactory = tls.getSocketFactory();
    }

    private static X509TrustManager find(TrustManagerFactory factory) throws CertificateException {
        // Takes the first X509 trust manager the factory offers.
        for (TrustManager manager : factory.getTrustManagers()) if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        throw new CertificateException("No X509 trust manager available");
    }

    /**
     * Creates the shared instance lazily; before initialize succeeds this throws IOException and
     * stores nothing, so a later call can try again.
     */
    static synchronized TlsSocketFactory get() throws IOException {
        if (sharedFactory == null) sharedFactory = new TlsSocketFactory();
        return sharedFactory;
    }

    private final SSLSocketFactory delegate;

    private TlsSocketFactory() throws IOException {
        if (verifiedFactory == null) throw new IOException("TLS provider was not initialized");
        this.delegate = verifiedFactory;
    }

    private Socket configure(Socket socket) throws IOException {
        // Sockets that are not SSLSocket are returned unchanged.
        if (!(socket instanceof SSLSocket)) return socket;
        SSLSocket tls = (SSLSocket) socket;
        List<String> protocols = new ArrayList<>();
        // Keeps only the two versions the socket supports; a socket supporting TLSv1, TLSv1.1 and
        // TLSv1.2 is handed just TLSv1.2.
        for (String protocol : tls.getSupportedProtocols()) {
            if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) protocols.add(protocol);
        }
        try {
            if (protocols.isEmpty()) throw new IOException("No supported TLS protocol");
            return new TlsSocket(tls, protocols.toArray(new String[0]));
        } catch (IOException | RuntimeException e) {
            // The underlying socket is closed on failure so it does not stay open, then the error
            // is rethrown.
            try { tls.close(); } catch (IOException ignored) { }
            throw e;
        }
    }

    /**
     * Cipher suites come unchanged from the verified delegate.
     */
    @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    /**
     * Every createSocket variant routes the delegate's socket through configure.
     */
    @Override public Socket createSocket() throws IOException { return configure(delegate.createSocket()); }
    @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return configure(delegate.createSocket(socket, host, port, autoClose));
    }
    @Override public Socket createSocket(String host, int port) throws IOException { return configure(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(delegate.createSocket(host, port, localHost, localPort));
    }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return configure(delegate.createSocket(host, port)); }
    @Override public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(delegate.createSocket(host, port, localHost, localPort));
    }
}
