/*
 * Applet host stand-in. vpnclient is an applet: a browser's Java plug-in created it, handed it the
 * parameters PROXY_IP, PROXY_PORT and SID, and started it. This program does that part and no more.
 * Start: java -cp target/classes stubs/AppletHost.java PROXY_IP=127.0.0.1 PROXY_PORT=8443 SID=demo-sid
 * (with -Djavax.net.ssl.trustStore pointing at stubs/client-trust.p12, see the README).
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import vpnClient.vpnclient;

public class AppletHost {

    public static void main(String[] args) {
        Map<String, String> parameters = new HashMap<>();
        for (String arg : args) {
            parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        // The stub answers the parameters; as the applet's context it loads images.
        Object host = Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
            new Class<?>[] {AppletStub.class, AppletContext.class},
            (proxy, method, methodArgs) -> switch (method.getName()) {
                case "getParameter" -> parameters.get(methodArgs[0]);
                case "getAppletContext" -> proxy;
                case "getImage" -> Toolkit.getDefaultToolkit().getImage((URL) methodArgs[0]);
                // Every other call answers null here, so getDocumentBase and getCodeBase give null
                // where a browser plug-in gives URLs, and isActive, which returns boolean, throws
                // NullPointerException.
                default -> null;
            });
        vpnclient applet = new vpnclient();
        applet.setStub((AppletStub) host);
        Frame frame = new Frame("vpnclient");
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.add(applet);
        applet.init();
        applet.start();
        frame.setSize(applet.getSize());
        frame.setVisible(true);
    }
}
