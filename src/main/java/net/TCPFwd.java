/*
 * Relays bytes both ways between two connected sockets, one Pipe thread per direction. The
 * constructor opens all four streams, so an unusable socket fails there with IOException; start
 * launches both pipes, and stopForwarding tears them down.
 */
package net;

import java.io.IOException;
import java.net.Socket;

import util.Pipe;

public class TCPFwd extends Thread {

    private Pipe client2server = null, server2client = null;
    private Socket client = null, server = null;

    public TCPFwd(Socket client, Socket server) throws IOException {
        this.client = client;
        this.server = server;
        client2server = new Pipe(client.getInputStream(), 
            server.getOutputStream(),"clientSpeakToserver");
        server2client = new Pipe( server.getInputStream(), 
           client.getOutputStream(),"serverSpeakToclient");

    }

    /**
     * Returns as soon as both pipes are started; the copying goes on in the pipe threads.
     */
    public void run()
    {
        server2client.start();
        client2server.start();
    }

    
    /**
     * Closing both sockets ends both pipes.
     */
    public void stopForwarding()
    {
        client2server = null;
        server2client = null;
        try {
            client.close();
            server.close();
        }
        catch (IOException e) {
            System.err.println("Close error => " + e.getMessage());
        }
    }
}
