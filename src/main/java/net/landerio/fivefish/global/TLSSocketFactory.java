/*
 * Wraps a TLS socket factory built on the platform's default trust managers and forwards every
 * call to it. Each createSocket overload passes the new socket through enableTLSOnSocket before
 * returning it, so the socket's enabled protocols are narrowed whichever overload a caller uses.
 * Cipher suite queries are forwarded unchanged.
 */
package net.landerio.fivefish.global;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An SSLSocketFactory whose sockets have TLS 1.1 and 1.2 enabled and SSLv3 disabled. Below API 20
 * these protocols are supported but not enabled by default.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    // Fields
    private final SSLSocketFactory mInternalSSLSocketFactory;

    // Constructors
    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init((java.security.KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        // With no key managers, no client certificate is offered; a null SecureRandom lets the
        // context pick its default.
        context.init(null, trustManagerFactory.getTrustManagers(), null);
        mInternalSSLSocketFactory = context.getSocketFactory();
    }

    // Methods
    @Override
    public String[] getDefaultCipherSuites() {
        return mInternalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mInternalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket also goes through enableTLSOnSocket, so its protocols are set
        // before it connects.
        return enableTLSOnSocket(mInternalSSLSocketFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        return enableTLSOnSocket(mInternalSSLSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSOnSocket(mInternalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSOnSocket(mInternalSSLSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSOnSocket(mInternalSSLSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSOnSocket(mInternalSSLSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLSOnSocket(Socket socket) {
        // Sockets that are not SSLSockets are returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            // Keeps those of TLSv1.1 and TLSv1.2 that this socket supports, in that order.
            for (String protocol : new String[] { "TLSv1.1", "TLSv1.2" }) {
                if (supported.contains(protocol)) {
                    protocols.add(protocol);
                }
            }
            // setEnabledProtocols replaces the whole list, so every other protocol is turned off;
            // if the socket supports neither, its default list stays as it was.
            if (!protocols.isEmpty()) {
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        return socket;
    }
}
