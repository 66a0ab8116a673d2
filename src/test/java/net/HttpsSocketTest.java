/*
 * Runs HttpsSocket against the Gateway program and the echo server that StandIns starts on
 * loopback, after giving the socket factory the gateway's address and port once for the whole
 * class. Each test opens a socket to the echo port through the gateway, and the session id and
 * client certificate it passes decide whether the gateway grants the tunnel.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpsSocketTest {

    static InetAddress target;

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
        target = InetAddress.getByName("127.0.0.1");
        // as vpnlocalhostListener sets it
        HttpsSocket.setSocketImplFactory(new HttpsSocketImplFactory("127.0.0.1", StandIns.GATEWAY_PORT));
    }

    static HttpsSocket open(String sid, String certificate) throws Exception {
        // The same client password is passed even when the certificate is null.
        return new HttpsSocket(target, StandIns.ECHO_PORT, sid, "127.0.0.1", certificate, StandIns.CLIENT_PASS);
    }

    @Test
    public void tunnelCarriesBytesBothWays() throws Exception {
        try (HttpsSocket socket = open(StandIns.SID, StandIns.CLIENT_P12)) {
            socket.getOutputStream().write("hello through the tunnel\n".getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            assertEquals("hello through the tunnel", in.readLine());
            // The echo server closes after answering one line, and the gateway's relay then closes
            // both sides, so the next read reaches end of stream.
            assertEquals(null, in.readLine());
            // The reported address is the target, not the gateway the bytes went through.
            assertEquals(target, socket.getInetAddress());
        }
    }

    @Test
    public void refusedTunnelsEndInSocketException() {
        // Either refusal makes the gateway answer with a non-2xx status, which
        // HttpsSocketImpl.connect turns into a SocketException.
        assertThrows(SocketException.class, () -> open("unknown-sid", StandIns.CLIENT_P12));
        assertThrows(SocketException.class, () -> open(StandIns.SID, null));
    }

    @Test
    public void optionRules() throws Exception {
        try (HttpsSocket socket = open(StandIns.SID, StandIns.CLIENT_P12)) {
            socket.setSoLinger(true, 70000);
            // 70000 comes back as 65535, the largest linger time the socket keeps.
            assertEquals(65535, socket.getSoLinger());
            socket.setSoLinger(false, 10);
            // With linger off, setOption turns it off on the plain socket whatever time is passed,
            // and it reads back as -1.
            assertEquals(-1, socket.getSoLinger());
            assertThrows(IllegalArgumentException.class, () -> socket.setSoLinger(true, -1));
            assertThrows(IllegalArgumentException.class, () -> socket.setSendBufferSize(0));
            assertThrows(IllegalArgumentException.class, () -> socket.setReceiveBufferSize(-1));
            socket.setSoTimeout(300);
            assertEquals(300, socket.getSoTimeout());
            // The echo server answers only after a full line, and nothing was written, so this
            // read waits until the 300 ms timeout ends it.
            assertThrows(SocketTimeoutException.class, () -> socket.getInputStream().read());
        }
    }
}
