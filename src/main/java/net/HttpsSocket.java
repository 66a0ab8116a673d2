package net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketOptions;

/*
 * HttpsSocket implements a simple HTTP Tunnelling client.
 * It has to be configured with the address and port, and
 * user name and password of the proxy that it uses.
 *
 * This class is derived from the Socket class.
 *
 */
public class HttpsSocket extends Socket {

    /*
     * Default HTTP Proxy port
     */
    public static final int HTTP_PROXY_PORT = 80;

    /*
     * Constants used for logging in to the proxy server
     */
    public static final String USER = "USER";
    /**
     * Alias of USER with the same key text, so either constant selects the same entry.
     */
    public static final String USERNAME = "USER";
    public static final String PASSWD = "PASSWD";
    /**
     * Alias of PASSWD; both constants hold the same key text.
     */
    public static final String PASSWORD = "PASSWD";
    
    /*
     * This is the one and only socket implementation factory
     */
    private static HttpsSocketImplFactory factory = null;

    /*
     * This is the implementation object
     */
    private HttpsSocketImpl impl;
 
    /*
     * Sets the one and only HttpsSocketImplFactory that 
     * will be used to do the magic of HTTP tunnelling.
     */
    public static synchronized void setSocketImplFactory (HttpsSocketImplFactory factory) 
    throws IOException {
        // Only sockets built after this call see the new factory. Passing null makes later sockets
        // fall back to a plain HttpsSocketImpl.
        HttpsSocket.factory = factory;
    }
 
    /*
     * Creates the socket implementation, using the factory if one is set.
     */
    protected HttpsSocket() {
	   // The static factory is read once here, so an existing socket keeps the impl it got at
	   // construction even if the factory is replaced later.
	   if (factory != null) {
           // createSocketImpl is declared to return SocketImpl. The cast holds for
           // HttpsSocketImplFactory, which always returns an HttpsSocketImpl.
           impl = (HttpsSocketImpl) factory.createSocketImpl();
       } else {
           impl = new HttpsSocketImpl();
       }
    }

    /*
     * Creates a HttpsSocket around the specified socket implementation.
     */
    protected HttpsSocket (HttpsSocketImpl impl) {
	    this.impl = impl;
    }

    /*
     * Create a stream socket and connects it to the specified port 
     * number via the specified proxy server.
     */
    public HttpsSocket (String host, 
                        int port, 
                        String user, 
                        String passwd) 
    throws IOException {
        // A null local address and local port 0 are handed to bind unchanged.
        this (host, port, user, passwd, null, 0);
    }
 
    /*
     * Connects this socket to the server. Specifies local IP address and
     * local port to bind socket to.
     */
    public HttpsSocket (String host,
                        int port, 
                        String user, 
                        String passwd, 
                        InetAddress localAddress,
                        int localPort) 
    throws IOException {
	    // This call must come first so that impl exists before the steps below use it.
	    this ();
        try {
            // Order matters: the impl is created, then bound locally, then connected through the
            // proxy.
            impl.create (true); // stream socket
            impl.bind (localAddress,localPort);
            impl.connect (host,port,user,passwd);
        } catch (SocketException socketException) {
            // On a SocketException the half-built impl is closed before the caller sees the error.
            // Other IOExceptions pass through without this close.
            impl.close();
            throw (socketException);
        }
    }
 
    /*
     * Creates a stream socket with the given certificate configuration
     * and connects it to the specified address and port using the
     * specified user name and password.
     */
    public HttpsSocket (InetAddress address, 
                        int port, 
                        String user, 
                        String passwd,
			            String certificate,
			            String certificatePassword)
    throws IOException {
        this (address, port, user, passwd, certificate, certificatePassword, null, 0);
    }

    /*
     * Connects this socket to the server. Specifies local IP address and
     * local port to bind socket to.
     */
    public HttpsSocket (InetAddress address, 
                        int port, 
                        String user, 
                        String passwd,
			            String certificate,
			           	String certificatePassword, 
                        InetAddress localAddress, 
                        int localPort) 
    throws IOException {
	    this();
        try {
            impl.create (true); // stream socket
		    // The certificate settings are applied before bind and connect so the connection can
		    // use them.
		    impl.setCertificateConfiguration (certificate, certificatePassword);
            impl.bind (localAddress,localPort);
            impl.connect (address,port,user,passwd);
        } catch (SocketException socketException) {
            impl.close();
            throw (socketException);
        }
    }

    /*
     * Closes this socket.
     */
    public synchronized void close() throws IOException {
	    impl.close();
    }

    /*
     * Return an input stream for this socket.
     */
    public InputStream getInputStream() throws IOException {
	    return impl.getInputStream ();
    }

    /*
     * Return an output stream for this socket.
     */
    public OutputStream getOutputStream() throws IOException {
	    return impl.getOutputStream();
    }

    /*
     * Get the local address to which the socket is bound.
     */
    public InetAddress getLocalAddress() {
        return impl.getLocalAddress();
    }

    /*
     * Get the local port this socket is bound to.
     */
    public int getLocalPort() {
        return impl.getLocalPort();
    }

    /*
     * Gets the timeout for the socket.
     */
    public synchronized int getSoTimeout() throws SocketException {
        // Any option value that is not an Integer, including null, reads as 0.
        Object option = impl.getOption(SocketOptions.SO_TIMEOUT);
        if (option instanceof Integer) {
            return ((Integer) option).intValue();
        }
        return 0;
    }

    /*
     * Checks if the Nagle's algorithm is in use.
     */
    public boolean getTcpNoDelay() throws SocketException {
        return ((Boolean) impl.getOption(SocketOptions.TCP_NODELAY)).booleanValue();
    }

    /*
     * Checks if the SO_LINGER timeout is set for the socket.
     */
    public int getSoLinger() throws SocketException {
        // -1 is returned when no Integer linger value is set, for example after setSoLinger(false,
        // ...).
        Object option = impl.getOption(SocketOptions.SO_LINGER);
        if (option instanceof Integer) {
            return ((Integer) option).intValue();
        }
        return -1;
    }

    /*
     * Get the send buffer size.
     */
    public synchronized int getSendBufferSize() throws SocketException {
        Object option = impl.getOption(SocketOptions.SO_SNDBUF);
        if (option instanceof Integer) {
            return ((Integer) option).intValue();
        }
        return 0;
    }

    /*
     * Return the remote address this socket is connected to.
     */
    public InetAddress getInetAddress() {
        return impl.getInetAddress();
    }

    /*
     * Returns the remote port this socket is connected to.
     */
    public int getPort() {
        return impl.getPort();
    }

    /*
     * Gets the receive buffer size.
     */
    public synchronized int getReceiveBufferSize()
    throws SocketException {
        Object option = impl.getOption(SocketOptions.SO_RCVBUF);
        if (option instanceof Integer) {
            return ((Integer) option).intValue();
        }
        return 0;
    }

    /*
     * Enables/disables the Nagle's algorithm.
     */
    public void setTcpNoDelay (boolean on) throws SocketException {
        impl.setOption (SocketOptions.TCP_NODELAY, new Boolean (on));
    }
 
    /*
     * Enables/disables the SO_LINGER timeout.
     */
    public void setSoLinger (boolean on, int val) throws SocketException {
        // When enabling, negative values are rejected and values above 65535 are capped, so 70000
        // is stored as 65535.
        if (on) {
            if (val < 0) {
                throw new IllegalArgumentException("invalid value for SO_LINGER");
            }
            if (val > 65535) {
                val = 65535;
            }
            impl.setOption(SocketOptions.SO_LINGER, new Integer(val));
        } else {
            // Disabling stores Boolean false instead of a time value.
            impl.setOption(SocketOptions.SO_LINGER, new Boolean(on));
        }
    }

    /*
     * Sets the timeout for the socket.
     */
    public synchronized void setSoTimeout (int timeout) throws SocketException {
        impl.setOption (SocketOptions.SO_TIMEOUT, new Integer(timeout));
    }

    /*
     * Sets the send buffer size for this Socket.
     */
    public synchronized void setSendBufferSize (int size) throws SocketException {

        // Zero is rejected here as well as negative sizes, although the receive buffer setter
        // below accepts zero.
        if (!(size > 0)) {
            throw new IllegalArgumentException ("negative send size");
        }
        impl.setOption (SocketOptions.SO_SNDBUF, new Integer(size));
    }

    /*
     * Sets the receive buffer size for this Socket.
     */
    public synchronized void setReceiveBufferSize (int size) throws SocketException {

        // Only negative sizes are rejected; zero is passed on to the impl.
        if (size < 0) {
            throw new IllegalArgumentException ("invalid receive size");
        }
        impl.setOption (SocketOptions.SO_RCVBUF, new Integer(size));
    }
 
    /*
     * Converts this socket to a String.
     */
    public String toString() {
        return  "HttpSocket[addr=" + impl.getInetAddress() + 
                ",port=" + impl.getPort() + 
                ",localaddr=" + 
                    (impl.getLocalAddress() != null ? impl.getLocalAddress ().toString() : "127.0.0.1") + 
                ",localport=" + impl.getLocalPort() + 
                ((impl.getProxyAddress() != null) ? 
                    (",proxyddr=" + impl.getProxyAddress() 
                    + ",proxyport=" + impl.getProxyPort()) : "") + 
                "]";
    }

} // end of HttpsSocket
