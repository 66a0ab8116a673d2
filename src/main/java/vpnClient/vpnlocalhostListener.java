/*
 * Accepts TCP connections on a loopback port and, for each one, opens a connection to a fixed
 * target host through an HTTPS proxy socket, then hands both sockets to a forwarder that relays
 * the traffic. The constructor and setters store configuration, startLocalhostListener runs the
 * accept loop on a new thread, and stop ends it from another thread by setting mustStop and
 * closing the server socket. Progress and errors go to the controller's message method.
 */
package vpnClient;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ClosedByInterruptException;

import net.HttpsSocket;
import net.HttpsSocketImplFactory;
import net.TCPFwd;

public class vpnlocalhostListener implements Runnable
{
	private static final long serialVersionUID = 2687955466074691940L;
	private vpnclient pControler;
	private String passPhrase=null;
	private String pathP12File=null;
	private static final int MAX_LISTEN = 16;
	ServerSocket listen = null;
	InetAddress    remoteIP = null;
	/**
	 * Written by stop on the caller's thread and read by the loop; the socket close in stop is
	 * what unblocks a waiting accept.
	 */
	Boolean        mustStop = false;
	Thread         listenerThread = null;
	String[]       proxy_conf;
	String[]	   certif_conf;
	String[]       target_conf;
	String[]       listenerConf;
	String         client_sid=null;

	public vpnlocalhostListener(vpnclient pController, String proxyHost,String proxyPort,String targetHost,String targetPort,String listenerPort)
	{
		proxy_conf     = new String[2];
		proxy_conf[0]  = proxyHost;
		proxy_conf[1]  = proxyPort;
		target_conf     = new String[2];
		target_conf[0]  = targetHost;
		target_conf[1]  = targetPort;
		listenerConf = new String[2];
		// Only slot 1 is filled; run reads just that slot as the port.
		listenerConf[1] = listenerPort;
		pControler=pController;
	}
	
	public void setClientSid(String sid) 
	{
		pControler.message("INFO > Network : Client SID is "+sid);
		this.client_sid=sid;
	}
	
	public void setVhost(String vhost) 
	{
		pControler.message("INFO > Network : VHOST is "+vhost);
		this.vhost=vhost;
	}
	
	String vhost = "";
	public void setClientCertificate(String pass, String pathP12File) 
	{
		this.passPhrase=pass;
		this.pathP12File=pathP12File;
	}
	
	public  synchronized void stop()
	{
		// Closing the server socket ends a blocked accept at once and frees the port.
		mustStop = true;
		try {
			listen.close();
		} catch (Exception e) {
		}
	}

	public void startLocalhostListener() {
		listenerThread = new Thread(this);
		listenerThread.start();	
	}

	Socket client = null;
	Socket server = null;
	TCPFwd fwd    = null;

	public void run() {
		ServerSocket listenSocket = null;
		String proxyHost     = proxy_conf[0];
		// A non-numeric port string makes parseInt throw NumberFormatException, which nothing here
		// catches, so the thread ends before any socket is opened.
		int    proxyPort     = Integer.parseInt(proxy_conf[1]);
		int    targetPort   = Integer.parseInt(target_conf[1]);
		String targetHost   = target_conf[0];
		int    listenerPort   = Integer.parseInt(listenerConf[1]);
		// ------------------------------------------
		// Resolve remote host
		// ------------------------------------------
		try{
			remoteIP   = InetAddress.getByName(targetHost);
		}catch(Exception e)
		{
			System.err.println("ERROR > Network : Error unable to resolve remote name : "+e.getMessage());
			pControler.message("ERROR > Network : Error unable to resolve remote host :"+targetHost);
			return;
		}
		// ---------------------------------------
		// Set HTTP-Socket Implementations factory
		// ---------------------------------------
		try{
			// The factory is installed before any HttpsSocket is created; if installing fails, the
			// error is only logged and the loop still starts.
			HttpsSocket.setSocketImplFactory(new HttpsSocketImplFactory(proxyHost,proxyPort));	
			pControler.message("INFO > Network : Succesfully connected to proxy server :"+proxyHost+":"+proxyPort+"\r\n");
		}catch(Exception e)
		{
			System.err.println("ERROR > Network : Error when setup HttpSocket : "+e.getMessage());
		}
		// ----------------------
		// Setup  servers socket 
		// ----------------------
		try {
			// Binding to the loopback address with a backlog of 16 means only local programs can
			// connect.
			listen = listenSocket = new ServerSocket(listenerPort,MAX_LISTEN,InetAddress.getLoopbackAddress());
			client = null;
			server = null;
			while (! mustStop){
				// Wait for connection from client.
				try {
					// When stop closes the socket, accept throws a SocketException, an
					// IOException, so the loop takes the break branch below.
					client = listenSocket.accept();
					pControler.message("INFO > Network : New client connection :" +client.getInetAddress().getHostAddress());
				} catch (ClosedByInterruptException e) {
					System.err.println("Stop localhost listenner !");
				} catch (IOException e) {
					System.err.println("ERROR > Network : Error while waiting for connection ...");
					System.err.println("ERROR > Network : "+e.getMessage());
					mustStop = true;
					break;
				}		
				try {
					pControler.message("INFO > Network : Establishing server connection ...");				
					pControler.message("INFO > Network : Remote host  :" +remoteIP.toString()+":"+targetPort);
					// client_sid, vhost and the certificate settings are read for every new
					// connection, so setter calls made after start apply to later clients.
					server = new HttpsSocket(remoteIP, targetPort,client_sid,vhost,pathP12File,passPhrase);
					pControler.message("INFO > Network : Connection established to : " +server.getInetAddress().getHostAddress()+":"+targetPort);
				} catch (IOException e) { 
					pControler.message("ERROR > Network : while creating server connection :(");
					pControler.message("ERROR > Network : "+e.getMessage());
					System.err.println("ERROR > Network : "+e.getMessage());
					try {
						client.close();
					} catch (IOException e1) {
					}
					// The failed client is closed and the loop goes back to waiting for the next
					// one.
					continue;
				}		
				try {
					System.err.println("Create forward tcp ...");
					// Each connection replaces the fwd field, so the finally block only reaches
					// the most recent forwarder.
					fwd = new TCPFwd(client, server);
					fwd.start();
				} catch (IOException e) {          
					System.err.println("ERROR > Network : Error allocating streams: "+e.getMessage());
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		} catch (IOException e) {
			pControler.message("ERROR > Network : Error binding socket on port "+listenerPort+" : "+e.getMessage());
		}finally{
			pControler.message("INFO > Local listenner received stop signal ...");
			try{
				// fwd is still null if no connection was ever forwarded; the resulting exception
				// is swallowed.
				fwd.stopForwarding();
			}catch(Exception e)
			{
				
			}
		}
		try {
			if (listenSocket != null) {
				// This runs even after stop has already closed the socket; closing an already
				// closed ServerSocket has no effect.
				listenSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.err.println("Exit loop");
	}
}
