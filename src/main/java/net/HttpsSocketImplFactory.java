/*
 * Builds HttpsSocketImpl objects that all share one proxy address, proxy port, Properties and
 * stream flag, fixed when the factory is constructed. Every proxy-taking constructor funnels into
 * the InetAddress-based four-argument one, supplying null properties and a stream flag of true
 * where they are omitted. HttpsSocket calls createSocketImpl once per socket when a factory has
 * been installed with setSocketImplFactory.
 */
package net;

import java.net.InetAddress;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.net.UnknownHostException;
import java.util.Properties;

/*
 * Factory for HttpsSocketImpl objects. It has to be
 * configured with the proxy address and port.
 */
public class HttpsSocketImplFactory implements SocketImplFactory {

    /*
     * Proxy address and port through which the sockets are connected.
     */
    private InetAddress proxyAddress = null;
    /**
     * Kept by the no-argument and boolean-only constructors, which also leave proxyAddress and
     * properties null.
     */
    private int proxyPort = 8080;
    /**
     * Passed to each created impl; it becomes false only when a caller passes false explicitly.
     */
    private boolean stream = true;
    private Properties properties = null;

    public HttpsSocketImplFactory() {
        super();
    }

    /**
     * Changes only the stream choice, leaving proxy address null and port 8080.
     */
    public HttpsSocketImplFactory(final boolean stream) {
        this.stream = stream;
    }

    public HttpsSocketImplFactory (
                final String proxyAddress, 
                final int proxyPort)
    throws UnknownHostException { 
        this (proxyAddress, proxyPort, null, true);
    }

    public HttpsSocketImplFactory (
                final String proxyAddress, 
                final int proxyPort, 
                final boolean stream)
    throws UnknownHostException { 
        this (proxyAddress, proxyPort, null, stream);
    }

    public HttpsSocketImplFactory (
                final String proxyAddress, 
                final int proxyPort, 
                final Properties properties)
    throws UnknownHostException { 
        this (proxyAddress, proxyPort, properties, true);
    }

    public HttpsSocketImplFactory (
                final String proxyAddress, 
                final int proxyPort,
                final Properties properties,
                final boolean stream) 
                throws UnknownHostException { 
        // A null host name stays null rather than being looked up; otherwise name resolution
        // happens here, so an unknown name makes the constructor throw UnknownHostException.
        this ((proxyAddress == null ? null : InetAddress.getByName (proxyAddress)),
                proxyPort, 
                properties,
                stream);
    }
  
    public HttpsSocketImplFactory (
                final InetAddress proxyAddress, 
                final int proxyPort) { 
        this (proxyAddress, proxyPort, null, true);
    }
  
    public HttpsSocketImplFactory (
                final InetAddress proxyAddress, 
                final int proxyPort, 
                final boolean stream) { 
        this (proxyAddress, proxyPort, null, stream);
    }
  
    public HttpsSocketImplFactory (
                final InetAddress proxyAddress, 
                final int proxyPort,
                final Properties properties) { 
        this (proxyAddress, proxyPort, properties, true);
    }
  
    public HttpsSocketImplFactory (
                final InetAddress proxyAddress, 
                final int proxyPort,
                final Properties properties,
                final boolean stream) { 
        
        this.proxyAddress = proxyAddress;
        this.proxyPort = proxyPort;
        this.properties = properties;
        this.stream = stream;
    }

    /*
     * Creates a HttpsSocketImpl with this factory's proxy configuration.
     */
    public SocketImpl createSocketImpl() {
         // Returns a new impl on each call, and the same Properties reference goes to every impl
         // this factory builds.
         return (new HttpsSocketImpl (proxyAddress, proxyPort, properties, stream));
    }

} // end of HttpsSocketImplFactory
