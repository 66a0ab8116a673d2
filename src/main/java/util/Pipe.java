package util;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one stream to another byte by byte on its own thread until the input ends; label only
 * names the log line.
 */
public class Pipe extends Thread {
    
  
    private BufferedInputStream in = null;
    private DataOutputStream out = null;
    private String label = null;
    
    InputStream from = null;
    OutputStream  to = null;

    
    public Pipe(InputStream from, OutputStream to, String label)
            throws IOException {
        this.in = new BufferedInputStream(from);
        this.out = new DataOutputStream(to);
        this.label = label;
    }
    
    public void run() {
        int data = 0;
        try {
            // read returns -1 at end of stream; the streams are closed then as after an IO error,
            // so that the other end learns it.
            while ( ( data = in.read() ) != -1 ) {
                out.write(data);
              
            }
           
            System.out.println(label + " => Connection closed.");
        }
        catch (IOException e) {
            System.err.println("Stream error => "+ e.getMessage());
        }
        finally {
            try {
                in.close();
                out.close();
            }
            catch (Exception e1) {
                System.out.println("Closed exception => "+ e1.getMessage());
            }
        }
    }
    
   
    
}
