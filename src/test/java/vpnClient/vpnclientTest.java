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
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.lang.reflect.Proxy;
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
        Map<String, String> parameters = Map.of("PROXY_IP", "127.0.0.1",
            "PROXY_PORT", "" + StandIns.GATEWAY_PORT, "SID", sid);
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
        frame.add(client);
        client.init();
        frame.pack();
        return client;
    }

    static void choose(vpnclient client, String service) {
        client.appVpnList.select(service);
        client.appVpnList.dispatchEvent(
            new ItemEvent(client.appVpnList, ItemEvent.ITEM_STATE_CHANGED, service, ItemEvent.SELECTED));
    }

    static List<Component> components(Container container) {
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
        return (Button) components(client).stream().filter(c -> c instanceof Button).skip(1).findFirst().get();
    }

    static TextArea console(vpnclient client) {
        return (TextArea) components(client).stream().filter(c -> c instanceof TextArea).findFirst().get();
    }

    static String[] services(vpnclient client) {
        String[] services = new String[client.appVpnList.getItemCount()];
        for (int i = 0; i < services.length; i++) {
            services[i] = client.appVpnList.getItem(i);
        }
        Arrays.sort(services);
        return services;
    }

    @Test
    public void startShowsTheServicesOfTheSid() {
        vpnclient client = start(StandIns.SID);
        assertArrayEquals(new String[] {"Echo", "Web"}, services(client));
        assertTrue(console(client).getText().contains("SID   :" + StandIns.SID));
        assertFalse(runButton(client).isEnabled());
    }

    @Test
    public void unknownSidStartsWithAnEmptyList() {
        vpnclient client = start("unknown-sid");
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

    @Test
    public void certificateCheck() {
        vpnclient client = new vpnclient();
        assertTrue(client.checkClientCertificate(StandIns.CLIENT_P12, StandIns.CLIENT_PASS));
        assertFalse(client.checkClientCertificate(StandIns.CLIENT_P12, "wrong passphrase"));
    }
}
