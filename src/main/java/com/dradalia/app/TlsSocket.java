/*
 * Decorates an SSLSocket by delegation. The constructor enables the fixed protocol list on the
 * wrapped socket, and both setters that could change the protocols apply that list again. Every
 * other SSLSocket and Socket method forwards unchanged. The wrapper's own inherited Socket state
 * is never connected, so any method added here must forward to socket to reach the real
 * connection.
 */
package com.dradalia.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Wraps a TLS socket so that only the given protocols stay enabled, whatever a caller sets later.
 * Everything else is handed to the wrapped socket.
 */
final class TlsSocket extends SSLSocket {
    private final SSLSocket socket;
    /**
     * A private copy of the caller's array, so later edits to that array cannot change the list
     * being enforced.
     */
    private final String[] protocols;

    TlsSocket(SSLSocket socket, String[] protocols) {
        this.socket = socket;
        this.protocols = protocols.clone();
        // The protocols are enabled at once, so a handshake started without further setter calls
        // already uses only them.
        socket.setEnabledProtocols(this.protocols);
    }

    @Override public String[] getSupportedCipherSuites() { return socket.getSupportedCipherSuites(); }
    @Override public String[] getEnabledCipherSuites() { return socket.getEnabledCipherSuites(); }
    @Override public void setEnabledCipherSuites(String[] suites) { socket.setEnabledCipherSuites(suites); }
    /**
     * Reports only the enforced protocols as supported, so a caller choosing from the supported
     * list can only pick among them.
     */
    @Override public String[] getSupportedProtocols() { return protocols.clone(); }
    /**
     * Reads back from the wrapped socket, which every setter here has reset to the fixed list.
     */
    @Override public String[] getEnabledProtocols() { return socket.getEnabledProtocols(); }
    // Requests for other protocols are ignored: the given ones stay enabled.
    @Override public void setEnabledProtocols(String[] ignored) { socket.setEnabledProtocols(protocols); }
    @Override public SSLParameters getSSLParameters() { return socket.getSSLParameters(); }
    /**
     * SSLParameters can carry protocols as well, so they are overwritten before being passed on.
     * The caller's parameters object is changed in place.
     */
    @Override public void setSSLParameters(SSLParameters parameters) {
        parameters.setProtocols(protocols);
        socket.setSSLParameters(parameters);
    }
    @Override public SSLSession getSession() { return socket.getSession(); }
    @Override public SSLSession getHandshakeSession() { return socket.getHandshakeSession(); }
    @Override public void addHandshakeCompletedListener(HandshakeCompletedListener listener) { socket.addHandshakeCompletedListener(listener); }
    @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) { socket.removeHandshakeCompletedListener(listener); }
    /**
     * Handshake, session and client-mode calls go straight to the wrapped socket, whose enabled
     * protocols decide the negotiation.
     */
    @Override public void startHandshake() throws IOException { socket.startHandshake(); }
    @Override public void setUseClientMode(boolean mode) { socket.setUseClientMode(mode); }
    @Override public boolean getUseClientMode() { return socket.getUseClientMode(); }
    @Override public void setNeedClientAuth(boolean need) { socket.setNeedClientAuth(need); }
    @Override public boolean getNeedClientAuth() { return socket.getNeedClientAuth(); }
    @Override public void setWantClientAuth(boolean want) { socket.setWantClientAuth(want); }
    @Override public boolean getWantClientAuth() { return socket.getWantClientAuth(); }
    @Override public void setEnableSessionCreation(boolean flag) { socket.setEnableSessionCreation(flag); }
    @Override public boolean getEnableSessionCreation() { return socket.getEnableSessionCreation(); }

    /**
     * Connection, stream, address and option calls go to the wrapped socket, because the wrapper
     * itself never connects.
     */
    @Override public void connect(SocketAddress endpoint) throws IOException { socket.connect(endpoint); }
    @Override public void connect(SocketAddress endpoint, int timeout) throws IOException { socket.connect(endpoint, timeout); }
    @Override public void bind(SocketAddress local) throws IOException { socket.bind(local); }
    @Override public InputStream getInputStream() throws IOException { return socket.getInputStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return socket.getOutputStream(); }
    /**
     * Closing the wrapper closes the wrapped socket, which is the only open connection.
     */
    @Override public void close() throws IOException { socket.close(); }
    @Override public boolean isConnected() { return socket.isConnected(); }
    @Override public boolean isBound() { return socket.isBound(); }
    @Override public boolean isClosed() { return socket.isClosed(); }
    @Override public boolean isInputShutdown() { return socket.isInputShutdown(); }
    @Override public boolean isOutputShutdown() { return socket.isOutputShutdown(); }
    @Override public void shutdownInput() throws IOException { socket.shutdownInput(); }
    @Override public void shutdownOutput() throws IOException { socket.shutdownOutput(); }
    @Override public InetAddress getInetAddress() { return socket.getInetAddress(); }
    @Override public InetAddress getLocalAddress() { return socket.getLocalAddress(); }
    @Override public int getPort() { return socket.getPort(); }
    @Override public int getLocalPort() { return socket.getLocalPort(); }
    @Override public SocketAddress getRemoteSocketAddress() { return socket.getRemoteSocketAddress(); }
    @Override public SocketAddress getLocalSocketAddress() { return socket.getLocalSocketAddress(); }
    @Override public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
    @Override public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
    @Override public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
    @Override public boolean getTcpNoDelay() throws SocketException { return socket.getTcpNoDelay(); }
    @Override public void setKeepAlive(boolean on) throws SocketException { socket.setKeepAlive(on); }
    @Override public boolean getKeepAlive() throws SocketException { return socket.getKeepAlive(); }
    @Override public void setSoLinger(boolean on, int linger) throws SocketException { socket.setSoLinger(on, linger); }
    @Override public int getSoLinger() throws SocketException { return socket.getSoLinger(); }
    @Override public String toString() { return "TlsSocket[" + socket + "]"; }
}
