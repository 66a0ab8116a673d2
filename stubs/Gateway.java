/*
 * Gateway stand-in. The HTTPS gateway that vpnclient talks to is a server this project doesn't
 * have; this small program does its part on loopback, from a config file (stubs/gateway.properties):
 * - /?getApps=1 with the session cookie: the applications of that session as <vpnApps> XML;
 * - CONNECT host:port, with the session as Proxy-Authorization user and a trusted client
 *   certificate: a tunnel to one of that session's applications.
 * Start: java stubs/Gateway.java stubs/gateway.properties
 */
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class Gateway {

    static final String[] TAGS = {"internetName", "serviceName", "targetHost", "targetPort",
                                  "localBindingHost", "localBindingPort"};
    static Properties config = new Properties();

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream(args[0])) {
            config.load(in);
        }
        File folder = new File(args[0]).getAbsoluteFile().getParentFile();
        char[] password = config.getProperty("storePassword").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(folder, config.getProperty("keyStore")), password), password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(new File(folder, config.getProperty("trustStore")), password));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        int port = Integer.parseInt(config.getProperty("port"));
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
            .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.setWantClientAuth(true);
        System.out.println("Gateway stand-in listening on 127.0.0.1:" + port);
        while (true) {
            SSLSocket socket = (SSLSocket) server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /** The applications of a session, each as the six values of TAGS; none for an unknown one. */
    static List<String[]> apps(String sid) {
        List<String[]> apps = new ArrayList<>();
        for (String key : new TreeSet<>(config.stringPropertyNames())) {
            if (key.startsWith("app." + sid + ".")) {
                apps.add(config.getProperty(key).trim().split("\\s+"));
            }
        }
        return apps;
    }

    static void serve(SSLSocket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            System.out.println(requestLine);
            String[] request = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            OutputStream out = socket.getOutputStream();
            if (request[0].equals("CONNECT")) {
                tunnel(socket, request[1], headers.getOrDefault("proxy-authorization", ""));
                return;
            }
            in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            if (!request[1].equals("/?getApps=1")) {
                reply(out, "404 Not Found", "");
                return;
            }
            List<String[]> apps = List.of();
            for (String cookie : headers.getOrDefault("cookie", "").split(";")) {
                List<String[]> found = apps(cookie.substring(cookie.indexOf('=') + 1).trim());
                apps = found.isEmpty() ? apps : found;
            }
            if (apps.isEmpty()) {
                reply(out, "403 Forbidden", "");
                return;
            }
            StringBuilder xml = new StringBuilder("<vpnApps>");
            for (String[] app : apps) {
                xml.append("<vpnApp>");
                for (int i = 0; i < TAGS.length; i++) {
                    xml.append("<" + TAGS[i] + ">" + app[i] + "</" + TAGS[i] + ">");
                }
                xml.append("</vpnApp>");
            }
            reply(out, "200 OK", xml.append("</vpnApps>").toString());
        } catch (IOException e) {
            System.err.println("Connection error: " + e.getMessage());
        }
    }

    static void tunnel(SSLSocket socket, String target, String authorization) throws IOException {
        OutputStream out = socket.getOutputStream();
        String user = "";
        if (authorization.startsWith("Basic ")) {
            user = new String(Base64.getDecoder().decode(authorization.substring(6).trim())).split(":", 2)[0];
        }
        List<String[]> apps = apps(user);
        if (apps.isEmpty()) {
            reply(out, "407 Proxy Authentication Required", "");
            return;
        }
        try {
            socket.getSession().getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            reply(out, "403 Forbidden", "");
            return;
        }
        int colon = target.lastIndexOf(':');
        InetAddress host = InetAddress.getByName(target.substring(0, colon));
        String port = target.substring(colon + 1);
        boolean allowed = false;
        for (String[] app : apps) {
            allowed |= InetAddress.getByName(app[2]).equals(host) && app[3].equals(port);
        }
        if (!allowed) {
            reply(out, "403 Forbidden", "");
            return;
        }
        Socket targetSocket;
        try {
            targetSocket = new Socket(host, Integer.parseInt(port));
        } catch (IOException e) {
            reply(out, "502 Bad Gateway", "");
            return;
        }
        out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
        out.flush();
        new Thread(() -> relay(targetSocket, socket)).start();
        relay(socket, targetSocket);
    }

    /** Copies from one socket to the other until either side closes, then closes both. */
    static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException e) {
        }
    }

    static void reply(OutputStream out, String status, String body) throws IOException {
        System.out.println("-> " + status);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/xml\r\nContent-Length: " + body.length()
                   + "\r\n\r\n" + body).getBytes());
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int data; (data = in.read()) != '\n'; ) {
            if (data == -1) {
                throw new EOFException("connection closed");
            }
            line.append((char) data);
        }
        return line.toString().trim();
    }
}
