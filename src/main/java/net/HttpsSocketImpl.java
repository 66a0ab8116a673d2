/*
 * Provides a SocketImpl that carries a socket's bytes over TLS, either straight to the target or
 * through a tunnel that an HTTP CONNECT request opens on a proxy. The proxy settings come from the
 * constructor and an optional PKCS12 client certificate from setCertificateConfiguration, and both
 * must be in place before connect. create must also run first, since it makes the plain socket
 * that bind, connect and the options use. All connect overloads end in the four-argument
 * InetAddress one, which builds the SSLContext, connects the plain socket, lays an SSLSocket over
 * it and, with a proxy, sends CONNECT and checks the reply's status. Afterwards the streams come
 * from the SSLSocket, while options and local addresses come from the plain socket beneath it.
 */
package net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/*
 * HttpsSocketImpl opens a TLS connection to the proxy and asks it
 * with HTTP CONNECT for a tunnel to the target. The bytes of the
 * tunnel then go through the TLS socket.
 *
 * Without a proxy address, TLS goes straight to the target.
 */
public class HttpsSocketImpl extends SocketImpl {

    /*
     * Proxy address and port, and the Properties that may hold
     * the user name and password for the proxy.
     */
    private InetAddress proxyAddress = null;
    /**
     * Used only when proxyAddress is set; a direct connection uses the target's own port.
     */
    private int proxyPort = HttpsSocket.HTTP_PROXY_PORT;
    private Properties properties = null;

    /*
     * PKCS12 file and its password for the client certificate.
     */
    private String certificate = null;
    /**
     * Must not be null whenever certificate is set, because connect turns it into a char array;
     * the same password opens both the file and its private key.
     */
    private String certificatePassword = null;

    /*
     * The plain TCP socket, and the TLS socket laid over it.
     */
    private Socket socket = null;
    /**
     * Null until connect lays TLS over socket, so the stream methods and available need a finished
     * connect first.
     */
    private SSLSocket sslSocket = null;

    public HttpsSocketImpl() {
        super();
    }

    /**
     * Keeps the proxy settings only; the plain socket is made later by create.
     */
    public HttpsSocketImpl (InetAddress proxyAddress, 
                            int proxyPort, 
                            Properties properties, 
                            boolean stream) {
        this.proxyAddress = proxyAddress;
        this.proxyPort = proxyPort;
        this.properties = properties;
    }

    public void setCertificateConfiguration (String certificate, String certificatePassword) {
        this.certificate = certificate;
        this.certificatePassword = certificatePassword;
    }

    protected void create (boolean stream) throws IOException {
        socket = new Socket();
    }

    protected void bind (InetAddress host, int port) throws IOException {
        // Binds the plain socket, which fixes the local end of the TCP connection to the proxy or
        // the target.
        socket.bind (new InetSocketAddress (host, port));
    }

    protected void connect (String host, int port) throws IOException {
        connect (host, port, null, null);
    }

    protected void connect (InetAddress address, int port) throws IOException {
        connect (address, port, null, null);
    }

    protected void connect (SocketAddress address, int timeout) throws IOException {
        // Only an InetSocketAddress is accepted; any other kind fails the cast with
        // ClassCastException.
        InetSocketAddress target = (InetSocketAddress) address;
        connect (target.getAddress(), target.getPort(), null, null);
    }

    protected void connect (String host, int port, String user, String passwd) 
    throws IOException {
        // The host name is resolved here, so an unknown name fails with UnknownHostException
        // before any connection is made.
        connect (InetAddress.getByName (host), port, user, passwd);
    }

    /*
     * Connects to the proxy, lays TLS over the connection and opens
     * the tunnel to address:port.
     */
    protected void connect (InetAddress address, int port, String user, String passwd) 
    throws IOException {
        // These SocketImpl fields always hold the target, even through a proxy, so getInetAddress
        // and getPort report the far end of the tunnel rather than the proxy.
        this.address = address;
        this.port = port;
        // Credentials passed in take precedence; only when no user is given are both user and
        // password read from properties, and either one stays null if its key is absent.
        if (user == null && properties != null) {
            user = properties.getProperty (HttpsSocket.USER);
            passwd = properties.getProperty (HttpsSocket.PASSWD);
        }
        SSLContext context;
        try {
            KeyManager[] keyManagers = null;
            // Without a certificate the key managers stay null, so no client certificate is
            // offered; null trust managers in init give the JVM's default trust, which the
            // javax.net.ssl.trustStore property sets.
            if (certificate != null) {
                char[] password = certificatePassword.toCharArray();
                KeyStore keyStore = KeyStore.getInstance ("PKCS12");
                try (InputStream in = new FileInputStream (certificate)) {
                    // A wrong password or a missing file ends here in an IOException, which passes
                    // out of connect unchanged.
                    keyStore.load (in, password);
                }
                KeyManagerFactory keyManagerFactory = 
                    KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init (keyStore, password);
                keyManagers = keyManagerFactory.getKeyManagers();
            }
            context = SSLContext.getInstance ("TLS");
            context.init (keyManagers, null, null);
        } catch (GeneralSecurityException securityException) {
            // Other key store and TLS setup failures are wrapped, so callers see only IOException.
            throw new IOException (securityException);
        }
        // With a proxy P on port 8443 and a target T on port 7007, the TCP connection goes to
        // P:8443; without a proxy it goes to T:7007.
        InetAddress peerAddress = (proxyAddress != null) ? proxyAddress : address;
        int peerPort = (proxyAddress != null) ? proxyPort : port;
        socket.connect (new InetSocketAddress (peerAddress, peerPort));
        // The TLS socket is layered on the already connected plain socket with autoClose true, so
        // closing it also closes the plain socket; the handshake itself starts on the first read
        // or write, which here is the CONNECT request.
        sslSocket = (SSLSocket) context.getSocketFactory().createSocket (
                        socket, peerAddress.getHostAddress(), peerPort, true);
        // A direct connection needs no tunnel; the handshake then happens on the caller's first
        // use of the streams.
        if (proxyAddress == null) {
            return;
        }
        String request = "CONNECT " + address.getHostAddress() + ":" + port + " HTTP/1.0\r\n";
        if (user != null) {
            // Basic credentials are the Base64 of user:password; user demo with password x gives
            // ZGVtbzp4.
            request += "Proxy-Authorization: Basic " 
                + Base64.getEncoder().encodeToString ((user + ":" + passwd).getBytes()) + "\r\n";
        }
        OutputStream out = sslSocket.getOutputStream();
        // The extra CRLF makes the blank line that ends the request's headers.
        out.write ((request + "\r\n").getBytes());
        out.flush();
        // The reply is read byte by byte up to the blank line, so nothing
        // of the tunnel is taken from the stream.
        String status = readLine();
        // readLine trims away the CR, so the blank line that ends the reply's headers comes back
        // empty and stops the loop.
        while (readLine().length() > 0) {
        }
        // Any HTTP version with a 2xx code passes, as in HTTP/1.0 200 Connection established; a
        // reply such as HTTP/1.0 403 Forbidden becomes the message of the SocketException.
        if (!status.matches ("HTTP/\\S+ 2\\d\\d.*")) {
            throw new SocketException (status);
        }
    }

    /**
     * Reads one byte at a time so the stream stops right after the newline; each byte becomes one
     * char, so only single-byte text comes back unchanged, and trim removes the CR.
     */
    private String readLine() throws IOException {
        InputStream in = sslSocket.getInputStream();
        StringBuilder line = new StringBuilder();
        int data;
        while ((data = in.read()) != '\n') {
            if (data == -1) {
                // The stream ending before a newline means the proxy closed the connection during
                // its reply.
                throw new SocketException ("Connection closed by proxy");
            }
            line.append ((char) data);
        }
        return line.toString().trim();
    }

    /**
     * Only client use is supported: listen, accept and urgent data each throw SocketException.
     */
    protected void listen (int backlog) throws IOException {
        throw new SocketException ("listen is not supported");
    }

    protected void accept (SocketImpl s) throws IOException {
        throw new SocketException ("accept is not supported");
    }

    protected void sendUrgentData (int data) throws IOException {
        throw new SocketException ("urgent data is not supported");
    }

    protected InputStream getInputStream() throws IOException {
        // These are the TLS streams, so on a proxied connection they read and write the tunnel's
        // bytes, none of which readLine took.
        return sslSocket.getInputStream();
    }

    protected OutputStream getOutputStream() throws IOException {
        return sslSocket.getOutputStream();
    }

    protected int available() throws IOException {
        return sslSocket.getInputStream().available();
    }

    /**
     * Closing the TLS socket also closes the plain one through autoClose; the second close covers
     * a connect that failed before sslSocket existed, and closing a closed Socket has no effect.
     */
    protected void close() throws IOException {
        if (sslSocket != null) {
            sslSocket.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    /*
     * Socket options are those of the plain socket.
     */
    public void setOption (int optID, Object value) throws SocketException {
        switch (optID) {
            case SO_TIMEOUT:
                // A timeout set on the plain socket also bounds reads on the TLS streams, since
                // the TLS layer reads from it.
                socket.setSoTimeout ((Integer) value);
                break;
            case TCP_NODELAY:
                socket.setTcpNoDelay ((Boolean) value);
                break;
            case SO_LINGER:
                // An Integer turns linger on with that time, a Boolean turns it off.
                socket.setSoLinger (value instanceof Integer, 
                                    (value instanceof Integer) ? (Integer) value : 0);
                break;
            case SO_SNDBUF:
                socket.setSendBufferSize ((Integer) value);
                break;
            case SO_RCVBUF:
                socket.setReceiveBufferSize ((Integer) value);
                break;
            default:
                // Any other option, such as SO_KEEPALIVE or SO_REUSEADDR, is refused.
                throw new SocketException ("unsupported option " + optID);
        }
    }

    public Object getOption (int optID) throws SocketException {
        switch (optID) {
            case SO_TIMEOUT:
                return socket.getSoTimeout();
            case TCP_NODELAY:
                return socket.getTcpNoDelay();
            case SO_LINGER:
                int linger = socket.getSoLinger();
                // The plain socket gives -1 when linger is off; that becomes Boolean.FALSE, which
                // java.net.Socket.getSoLinger reports as -1, while an Integer is reported as the
                // linger time.
                return (linger < 0) ? Boolean.FALSE : linger;
            case SO_SNDBUF:
                return socket.getSendBufferSize();
            case SO_RCVBUF:
                return socket.getReceiveBufferSize();
            default:
                throw new SocketException ("unsupported option " + optID);
        }
    }

    protected InetAddress getInetAddress() {
        // The target given to connect, also when going through a proxy; null before connect.
        return address;
    }

    protected int getPort() {
        return port;
    }

    protected InetAddress getLocalAddress() {
        // Local end of the TCP connection, whether that connection goes to the proxy or to the
        // target.
        return socket.getLocalAddress();
    }

    protected int getLocalPort() {
        return socket.getLocalPort();
    }

    protected InetAddress getProxyAddress() {
        // Null when the connection goes straight to the target.
        return proxyAddress;
    }

    protected int getProxyPort() {
        return proxyPort;
    }

} // end of HttpsSocketImpl
