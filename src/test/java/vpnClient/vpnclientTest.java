/*
 * Drives the vpnclient applet without a browser, against the Gateway program and echo server that
 * StandIns starts. start builds a dynamic proxy that serves as both AppletStub and AppletContext,
 * hands it the applet's parameters, places the applet in a Frame and calls init. The helpers then
 * find components by walking the container tree, select a service by dispatching its ItemEvent by
 * hand, and answer the certificate dialogs from a second thread. Tests read the console TextArea
 * and the second button, and send lines through local port 10007 to the echo server.
 */
package vpnClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import net.StandIns;

public class vpnclientTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    /** Creates the applet in a frame and calls init, handing it the parameters as the applet host does. */
    static vpnclient start(String sid) {
        // The port is passed as text because applet parameters are strings; a parameter missing
        // from the map comes back null.
        Map<String, String> parameters = Map.of("PROXY_IP", "127.0.0.1",
            "PROXY_PORT", "" + StandIns.GATEWAY_PORT, "SID", sid);
        // Implementing both interfaces lets getAppletContext return the proxy itself; every other
        // method answers null.
        Object host = Proxy.newProxyInstance(vpnclientTest.class.getClassLoader(),
            new Class<?>[] {AppletStub.class, AppletContext.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getParameter" -> parameters.get(args[0]);
                case "getAppletContext" -> proxy;
                case "getImage" -> Toolkit.getDefaultToolkit().getImage((URL) args[0]);
                default -> null;
            });
        vpnclient client = new vpnclient();
        client.setStub((AppletStub) host);
        Frame frame = new Frame();
        // The applet is in the frame before init runs, and pack after init sizes the frame to the
        // components that init added.
        frame.add(client);
        client.init();
        frame.pack();
        return client;
    }

    static void choose(vpnclient client, String service) {
        // Selecting by code fires no ItemEvent in AWT, so the event is dispatched by hand to reach
        // the applet's item listener, with the service name as its item.
        client.appVpnList.select(service);
        client.appVpnList.dispatchEvent(
            new ItemEvent(client.appVpnList, ItemEvent.ITEM_STATE_CHANGED, service, ItemEvent.SELECTED));
    }

    static List<Component> components(Container container) {
        // Walks depth first in container order, so a component's children follow it; runButton and
        // console depend on this order.
        List<Component> all = new ArrayList<>();
        for (Component component : container.getComponents()) {
            all.add(component);
            if (component instanceof Container) {
                all.addAll(components((Container) component));
            }
        }
        return all;
    }

    /** The second button: Run, or Stop while the VPN runs. */
    static Button runButton(vpnclient client) {
        // skip(1) takes the second Button in tree order; with fewer than two buttons, get throws
        // NoSuchElementException.
        return (Button) components(client).stream().filter(c -> c instanceof Button).skip(1).findFirst().get();
    }

    static TextArea console(vpnclient client) {
        // The first TextArea in tree order is taken as the console.
        return (TextArea) components(client).stream().filter(c -> c instanceof TextArea).findFirst().get();
    }

    /** Connects to the local port of the Echo service, waiting for the listener to bind. */
    static Socket connectLocal() throws Exception {
        // Retries only on ConnectException, up to 101 attempts 100 ms apart (about 10 s), while
        // the listener binds; the 10 s read timeout makes a silent tunnel fail the test instead of
        // hanging it.
        for (int tries = 0; ; tries++) {
            try {
                Socket local = new Socket(InetAddress.getLoopbackAddress(), 10007);
                local.setSoTimeout(10000);
                return local;
            } catch (ConnectException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static String[] services(vpnclient client) {
        String[] services = new String[client.appVpnList.getItemCount()];
        for (int i = 0; i < services.length; i++) {
            services[i] = client.appVpnList.getItem(i);
        }
        // Sorting makes the assertions independent of the order in which the gateway lists the
        // services.
        Arrays.sort(services);
        return services;
    }

    @Test
    public void startShowsTheServicesOfTheSid() {
        vpnclient client = start(StandIns.SID);
        assertArrayEquals(new String[] {"Echo", "Web"}, services(client));
        assertTrue(console(client).getText().contains("SID   :" + StandIns.SID));
        // No service has been chosen yet, so Run stays disabled.
        assertFalse(runButton(client).isEnabled());
    }

    @Test
    public void unknownSidStartsWithAnEmptyList() {
        vpnclient client = start("unknown-sid");
        // An unknown session gets no services, and Run stays disabled.
        assertEquals(0, services(client).length);
        assertFalse(runButton(client).isEnabled());
    }

    @Test
    public void choosingAServiceFillsTheFieldsAndEnablesRun() {
        vpnclient client = start(StandIns.SID);
        choose(client, "Web");
        assertEquals("localhost", client.appAdressTextField.getText());
        assertEquals("8080", client.appPortTextField.getText());
        assertEquals("127.0.0.1", client.appLocalAdressTextField.getText());
        assertTrue(console(client).getText().contains("=>10080"));
        assertTrue(runButton(client).isEnabled());
    }

    /** Waits for a shown window of the given kind. */
    static Window shown(Class<? extends Window> kind) throws InterruptedException {
        // Polls every 50 ms with no limit, so only the test's timeout ends a wait for a window
        // that never shows.
        while (true) {
            for (Window window : Window.getWindows()) {
                if (kind.isInstance(window) && window.isShowing()) {
                    return window;
                }
            }
            Thread.sleep(50);
        }
    }

    /** Answers each dialog of loadCertificate as the user does: the passphrase, then a file of the working directory, or a cancelled chooser. */
    static void loadCertificate(vpnclient client, String passphrase, String file) {
        // client.loadCertificate runs on the test thread, so the answers come from this second
        // thread, which waits for each window to show.
        Thread user = new Thread(() -> {
            try {
                vpnInputPasswordFrame asked = (vpnInputPasswordFrame) shown(vpnInputPasswordFrame.class);
                asked.passPhraseTextField.setText(passphrase);
                // Dispatching the ActionEvent runs the OK button's action listeners, as a click
                // does.
                asked.ok.dispatchEvent(new ActionEvent(asked.ok, ActionEvent.ACTION_PERFORMED, " OK "));
                FileDialog chooser = (FileDialog) shown(FileDialog.class);
                if (file != null) {
                    // For CLIENT_P12 the directory is the working directory with a trailing
                    // separator and the file is stubs/client.p12, which together make the absolute
                    // path the test later expects in the console.
                    chooser.setDirectory(new File("").getAbsolutePath() + File.separator);
                    chooser.setFile(file);
                }
                // Hiding the chooser ends its wait; when no file was set, nothing is chosen.
                chooser.setVisible(false);
            } catch (InterruptedException e) {
            }
        });
        user.start();
        client.loadCertificate();
    }

    /**
     * The timeout bounds shown, which waits for each dialog with no limit.
     */
    @Test(timeout = 20000)
    public void loadCertificateChecksTheChosenFile() {
        vpnclient client = start(StandIns.SID);
        // Three rounds share one applet: a cancelled chooser, then a wrong passphrase with the
        // right file, then both right; only the last round is expected to log INFO ssl>.
        loadCertificate(client, StandIns.CLIENT_PASS, null);
        assertTrue(console(client).getText().contains("ERROR > SSL : bad password !"));
        loadCertificate(client, "wrong passphrase", StandIns.CLIENT_P12);
        assertFalse(console(client).getText().contains("INFO ssl>"));
        // the passphrase is asked once
        loadCertificate(client, StandIns.CLIENT_PASS, StandIns.CLIENT_P12);
        assertTrue(console(client).getText().contains("INFO ssl> Load client certificate "
            + new File(StandIns.CLIENT_P12).getAbsolutePath()));
    }

    @Test
    public void runCarriesEachLocalConnectionToTheTarget() throws Exception {
        vpnclient client = start(StandIns.SID);
        // as startVpnClientInstance joins it, with the client certificate
        vpnlocalhostListener vpn = new vpnlocalhostListener(client, "127.0.0.1", "" + StandIns.GATEWAY_PORT,
            "127.0.0.1", "" + StandIns.ECHO_PORT, "10007");
        // The listener is configured by hand, so no certificate dialog is needed; its host and
        // port arguments are strings.
        vpn.setClientCertificate(StandIns.CLIENT_PASS, StandIns.CLIENT_P12);
        vpn.setVhost("127.0.0.1");
        vpn.setClientSid(StandIns.SID);
        vpn.startLocalhostListener();
        try {
            // Each connection is echoed and then reaches end of stream when the echo server
            // closes, so two rounds show that each new local connection is served.
            for (String text : new String[] {"first connection", "second connection"}) {
                try (Socket local = connectLocal()) {
                    local.getOutputStream().write((text + "\n").getBytes());
                    BufferedReader in = new BufferedReader(new InputStreamReader(local.getInputStream()));
                    assertEquals(text, in.readLine());
                    assertEquals(null, in.readLine());
                }
            }
            // Stop ends the last tunnel
            try (Socket local = connectLocal()) {
                // split gives one piece more than there are matches while text follows the last
                // match, so this waits until the console holds three, the number of local
                // connections made so far.
                while (console(client).getText().split("Connection established").length < 4) {
                    Thread.sleep(50);
                }
                Thread.sleep(200);
                vpn.stop();
                // Stop must end the still-open local connection, so its read reaches end of
                // stream.
                assertEquals(-1, local.getInputStream().read());
            }
        } finally {
            // Runs whether or not the body reached the stop above.
            vpn.stop();
        }
    }

    @Test
    public void refusedConnectionIsReportedAndTheListenerGoesOn() throws Exception {
        vpnclient client = start(StandIns.SID);
        // No certificate is loaded in this test, and the console must show the gateway's 403
        // reply.
        choose(client, "Echo");
        // The first loadVpnClient starts the listener and the one in finally stops it, as the
        // label change in the next test shows.
        client.loadVpnClient();
        try {
            // Two rounds show the listener still accepts connections after a refused tunnel.
            for (int i = 0; i < 2; i++) {
                try (Socket local = connectLocal()) {
                    assertEquals(-1, local.getInputStream().read());
                }
            }
            assertTrue(console(client).getText().contains("ERROR > Network : HTTP/1.0 403 Forbidden"));
        } finally {
            client.loadVpnClient();
        }
    }

    @Test
    public void stopFreesThePortAndRunBindsAgain() throws Exception {
        vpnclient client = start(StandIns.SID);
        choose(client, "Echo");
        client.loadVpnClient();
        // While the listener runs, the button's label reads Stop.
        assertEquals("Stop", runButton(client).getLabel());
        connectLocal().close();
        // Stop once the listener has taken the connection, as a user would
        while (!console(client).getText().contains("New client connection")) {
            Thread.sleep(50);
        }
        client.loadVpnClient();
        assertEquals("Run", runButton(client).getLabel());
        // Binding the port here fails with BindException unless stop released it.
        new ServerSocket(10007, 1, InetAddress.getLoopbackAddress()).close();
        client.loadVpnClient();
        // The restarted listener accepts again, and the read gives -1, as in the
        // refused-connection test above.
        try (Socket local = connectLocal()) {
            assertEquals(-1, local.getInputStream().read());
        } finally {
            client.loadVpnClient();
        }
    }
}
