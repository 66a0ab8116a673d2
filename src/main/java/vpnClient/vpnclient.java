/*
 * Applet that loads the list of forwarding services from the proxy when it starts, lets the user
 * pick one, load a PKCS12 client certificate with its passphrase, and start or stop a
 * vpnlocalhostListener for the chosen service. Choosing a service copies its hosts and ports into
 * the fields and enables Run; Run hands those fields, the certificate path, the passphrase and the
 * SID to a new listener.
 */
package vpnClient;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;

public class vpnclient extends Applet implements ItemListener {
	// VPN UI CONTROL 

	private static final long serialVersionUID = 1L;
	/**
	 * True while a listener started here is meant to be running; loadVpnClient toggles on it and
	 * stopVpnClientInstance clears it.
	 */
	private boolean vpnLocalhostListener_IsLoad = false;
	private vpnlocalhostListener vpn            = null;

	

	public vpnclientframe userInterfaceVpn;

	private 	Image vpnStatus;
	private 	TextArea appConsoleTextField = null;
	/**
	 * These show the selected service's target host, target port and local host; they are filled
	 * in appVpnListWidgetStateChanged.
	 */
	TextField 	appAdressTextField      = new TextField("",1);
	TextField 	appPortTextField        = new TextField("",1);
	TextField   appLocalAdressTextField = new TextField("",1);


	private 	Button  buttonRunVpnClient = new Button ("Run");

	public vpnclientframe getFrame()
	{
		return this.userInterfaceVpn;
	}


	private	String appSid 		= "";
	private String appProxyPort = "";
	private String appProxyHost = "";
	private String appVpnLocalPort = "";
	private String appVpnLocalHost = "";
	private String appVpnTargetHost = "";
	private String appVpnTargetPort = "";

	private String certificateClientPath = null;
	private String passPhrase            = "";
	FileDialog certifDialogueFile = null;	 


	public void loadCertificate() {
		Frame frame = new Frame();
		frame.enable();
		// The dialog is modal and shows itself in its constructor, so this call blocks until OK
		// hides it; passPhrase is therefore set before the file chooser opens.
		vpnInputPasswordFrame inputPasswordUF = new vpnInputPasswordFrame(frame,this);
		certifDialogueFile =  new FileDialog(frame,"Import certificate");

		// A FileDialog is modal by default, so getFile is read only after the user closes the
		// chooser.
		certifDialogueFile.show();
		// getFile is null when the chooser is cancelled, and certificateClientPath then keeps its
		// previous value, or stays null when no file was ever chosen.
		if (certifDialogueFile.getFile() != null) {
			certificateClientPath = certifDialogueFile.getDirectory() + certifDialogueFile.getFile();

		}

					/* Check if the passphrase and the the file is correct */

		if (certificateClientPath == null || !checkClientCertificate(certificateClientPath, passPhrase)) {
			// Reached when no file was chosen, or whenever the file cannot be loaded as PKCS12 with
			// the passphrase, whatever the cause.
			message("ERROR > SSL : bad password ! ");

		} else {
			inputPasswordUF.dispose();
			message("INFO ssl> Load client certificate " + certificateClientPath);
		}
		// The helper frame only parents the two dialogs and is disposed on both outcomes.
		frame.dispose();
	}

	/**
	 * Calling paint directly skips the default clearing of the background, so a repaint draws the
	 * new status image over the old one without a blank frame.
	 */
	public void update(Graphics g) {
		paint(g);

	}

	public void paint(Graphics g) {
		g.drawImage(vpnStatus, 22, 22, this);
	}

	/**
	 * Load vpn client by listening localhost connection
	 * throw network socket.
	 */
	public void loadVpnClient()
	{
		System.out.println("load vpn client");
		// When running, stop the listener, reset the label and show the disconnected image;
		// otherwise start it and mark it running.
		if (vpnLocalhostListener_IsLoad) {
			stopVpnClientInstance();
			vpnLocalhostListener_IsLoad = false;

			buttonRunVpnClient.setLabel("Run");
			vpnStatus = getImage(ClassLoader.getSystemResource("connect_no.png"));
			repaint();
		} else
		{		
			vpnStatus = getImage(ClassLoader.getSystemResource("connect_established.png"));
			repaint();
			buttonRunVpnClient.setLabel("Stop");
			startVpnClientInstance();
			vpnLocalhostListener_IsLoad = true;
		}

	}


	public void quit() {

		System.exit(0);
	}

	Choice appVpnList = new Choice();
	HashMap <String,String[]> hconfVpnApps = new HashMap<>();


	public void startVpnClientInstance()
	{
		// startLocalhostListener is called last, after the certificate, the virtual host (the
		// proxy host) and the SID have been handed over.
		vpn = new vpnlocalhostListener(this,appProxyHost,appProxyPort,appVpnTargetHost,appVpnTargetPort,appVpnLocalPort);
		vpn.setClientCertificate(passPhrase, certificateClientPath);
		vpn.setVhost(appProxyHost);
		vpn.setClientSid(appSid);
		vpn.startLocalhostListener();

	}

	/**
	 * Builds the controls, then reads the parameters and fetches the service list, so init returns
	 * only after the proxy answers or the request fails.
	 */
	public void init() {

		
		//  listener on appVpnList
		appVpnList.addItemListener(
				new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						appVpnListWidgetStateChanged(e);
					}
				}
		);
	
		Button loadCertificateButton = new Button("Load certificate");
		Button quitButton = new Button("Quit");

		Panel interfaceButtonPanel = new Panel ();


		interfaceButtonPanel.add(loadCertificateButton);
		interfaceButtonPanel.add(buttonRunVpnClient);
		interfaceButtonPanel.add(quitButton);
		
		vpnStatus = getImage(ClassLoader.getSystemResource("connect_no.png"));

		loadCertificateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				loadCertificate();
			}
		}
		);

		
		buttonRunVpnClient.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				loadVpnClient();
			}
		}
		);
		// Run stays disabled until appVpnListWidgetStateChanged enables it, so the button cannot
		// start a listener before a service is chosen.
		buttonRunVpnClient.disable();
		
		quitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				quit();
			}
		}	

		);


		appConsoleTextField = new TextArea("Vpn-SSL Client ... \r\n",10,40);

		appConsoleTextField.setSize(80,50);

		appConsoleTextField.setEditable(false);

		// vpn client configuration
		

		Panel vpnOptionsPanel = new Panel();

		vpnOptionsPanel.setLayout(new GridLayout(5,2));
		vpnOptionsPanel.add(new Label("Application host :"));

		appAdressTextField.setSize(5,1);
		vpnOptionsPanel.add(appAdressTextField);
		add("Center",vpnOptionsPanel);

		appPortTextField.setSize(5,1);
		vpnOptionsPanel.add(new Label("Application port :"));
		vpnOptionsPanel.add(appPortTextField);

		// local adress configuration
		vpnOptionsPanel.add(new Label("Local adress :"));
		vpnOptionsPanel.add(appLocalAdressTextField);

		// vpn service choice
		vpnOptionsPanel.add (new Label("Choose vpn service :"));
		vpnOptionsPanel.add (appVpnList);

		// vpn console
		Panel consolePanel = new Panel();
		consolePanel.setSize(100,50);
		consolePanel.setLayout(new GridLayout(1, 1));

		consolePanel.add(appConsoleTextField);

		add("South", interfaceButtonPanel);
		add("Center", vpnOptionsPanel);
		add("North", consolePanel);
		this.setSize(350,350);


		// getParameter gives null for a missing parameter, and that null flows into the webservice
		// and the listener.
		appProxyHost =  this.getParameter("PROXY_IP");
		appProxyPort =  this.getParameter("PROXY_PORT");
		appSid       =  this.getParameter("SID");
		vpnWebservice webserviceClient = new vpnWebservice(appProxyHost,appProxyPort);
		// The map is keyed by service name, so duplicate names keep only the last entry; it is
		// empty when the reply holds no vpnApp element or cannot be parsed.
		this.hconfVpnApps = webserviceClient.loadConfFromWebservice(appSid);

		message("Load vpn apps conf ...");
		message( "Proxy :" + appProxyHost + ':' + appProxyPort );
		message( "SID   :" + appSid );

		// Each array is {internetName, serviceName, targetHost, targetPort, localBindingHost,
		// localBindingPort}, so conf[1] is the name listed; the list follows HashMap order, not
		// reply order.
		for (String[] conf : this.hconfVpnApps.values() ) {
			System.out.println( conf[1]);
			appVpnList.add(conf [1]);
		}


	}

	/* 
	 * Show status of choice vpn app and load his in the vpn conf 
	 * */

	public void appVpnListWidgetStateChanged( ItemEvent e)
	{

		// Find the the state of vpn application

		String appName = appVpnList.getSelectedItem();

		// A matching entry fills local host from index 4, local port from 5, target host from 2
		// and target port from 3; with no match the fields keep their earlier values.
		for (String[] conf : this.hconfVpnApps.values() )
		{
			if( appName == conf[1] ) // find by application name
			{
				this.appVpnLocalHost = conf[4];
				this.appVpnLocalPort = conf[5];
				this.appVpnTargetHost= conf[2];
				this.appVpnTargetPort= conf[3];
			}


		}
		// update ui view
		appAdressTextField.setText(this.appVpnTargetHost);
		appPortTextField.setText(this.appVpnTargetPort);
		appLocalAdressTextField.setText(this.appVpnLocalHost);
		appAdressTextField.disable();
		appPortTextField.disable();

		String messageTrc="";
		messageTrc += "---------------------- \r\n";
		messageTrc += "Launch Vpn conf : \r\n";
		messageTrc += "=>" + this.appVpnLocalHost + " \r\n";
		messageTrc += "=>" + this.appVpnLocalPort + " \r\n";
		messageTrc += "=>" + this.appVpnTargetHost + " \r\n";
		messageTrc += "=>" + this.appVpnTargetPort + " \r\n";
		messageTrc += "---------------------- \r\n";


		this.cleanConsole();
		message(messageTrc);

		buttonRunVpnClient.enable();



	}

	/**
	 * Required by ItemListener; choice changes reach appVpnListWidgetStateChanged through the
	 * anonymous listener added in init instead.
	 */
	public void itemStateChanged(ItemEvent e) {
    
	}

 
	
	public void cleanConsole ( ){
		appConsoleTextField.setText("");
	}

	public void message(String newMsgInconsole) {
		// matches needs the whole text to match, and (?s) lets the dot cross line breaks, so any
		// message starting with ERROR, even a multi-line one, turns the console red; the colour
		// stays until another ERROR or INFO message.
		if (newMsgInconsole.matches("(?s)(ERROR.*)")) {
			appConsoleTextField.setBackground(Color.red);
		}
		if (newMsgInconsole.matches("(?s)(INFO.*)")) {
			appConsoleTextField.setBackground(Color.blue);
		}
		if (appConsoleTextField.getText() != newMsgInconsole) {
			appConsoleTextField.setFont( new Font("Verdanna", Font.ITALIC, 12) );
			appConsoleTextField.setText(appConsoleTextField.getText() + newMsgInconsole + "\r\n");
		}
	}

	/**
	 * Returns true only when the file loads as a PKCS12 keystore with the passphrase; a wrong
	 * passphrase or unreadable content makes load throw, giving false.
	 */
	public Boolean checkClientCertificate(String certificateToCheck, String passphrase) {

		KeyStore cert = null;
		FileInputStream inputStream = null;
		char[] passphraseChar = passphrase.toCharArray();

		// load the client certificate
		try {
			cert = KeyStore.getInstance("PKCS12");
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		try {
			inputStream = new FileInputStream(certificateToCheck);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		try {
			cert.load(inputStream, passphraseChar);
		}

		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (CertificateException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
  /**
   * Method killing vpn client instance
   */

	public void stopVpnClientInstance() {

		// The guard makes a call while nothing runs a no-op, and it clears the flag before
		// stopping.
		if (vpnLocalhostListener_IsLoad) {
			vpnLocalhostListener_IsLoad = false;
			this.message("INFO > Network : Disconnect");
			vpn.stop(); // kill  listener and terminate vpn tunnel  
			
		}
	}

	

	public void setPassPhrase(String passphrase) {
		this.passPhrase = passphrase;
	}
}
