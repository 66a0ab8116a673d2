/*
 * Starts, once per JVM, the Gateway program as a child process and an echo server on loopback,
 * then waits until the gateway's port accepts connections. The synchronized start and the started
 * flag let several test classes call it, and started is set only after the gateway answers.
 */
package net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the gateway stand-in as the README does, and the target of its "Echo" application: a
 * server on loopback that sends back the first line it reads, then closes.
 */
public class StandIns {

    public static final String SID = "demo-sid";
    public static final int GATEWAY_PORT = 8443;
    public static final int ECHO_PORT = 7007;
    public static final String CLIENT_P12 = "stubs/client.p12";
    public static final String CLIENT_PASS = "clientpass";

    private static boolean started = false;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Runs the Gateway source file as a single-file program with the java launcher of the
        // running JVM; inheritIO sends its log to the test output.
        Process gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/Gateway.java", "stubs/gateway.properties").inheritIO().start();
        // Without this hook the child process would outlive the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(gateway::destroy));
        // Binding fails with BindException if ECHO_PORT is already taken, before the flag is set.
        ServerSocket echo = new ServerSocket(ECHO_PORT, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = echo.accept();
                    // Each connection gets its own thread, which reads one line, writes it back
                    // with a newline and closes the connection.
                    new Thread(() -> {
                        try (client) {
                            String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                            OutputStream out = client.getOutputStream();
                            out.write((line + "\n").getBytes());
                        } catch (Exception e) {
                        }
                    }).start();
                } catch (Exception e) {
                    // The accept loop ends only when accept fails.
                    return;
                }
            }
        }).start();
        // Probes the gateway up to 301 times, 100 ms apart, about 30 s in all, and rethrows at
        // once if the gateway process has ended.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), GATEWAY_PORT)) {
                break;
            } catch (Exception e) {
                if (tries == 300 || !gateway.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        started = true;
    }
}
