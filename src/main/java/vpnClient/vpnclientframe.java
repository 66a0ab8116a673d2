/*
 * Window holding target host and port fields, three buttons and a console text area, with a
 * message method that colours and appends console text like vpnclient.message. No listeners are
 * attached to its buttons, and action accepts every old-style action event; setPassPhrase only
 * stores the text.
 */
package vpnClient;

import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;

public class vpnclientframe extends Frame {

	private vpnclient parentControler;

	private TextField appAdressTextField;
	private TextField appPortTextField;
	private TextArea appConsoleTextField;
	private FileDialog  fDiagCertif;
	
	
	public vpnclientframe(vpnclient parent)
	{
		// UI

		super("Vulture - VPN SSL Client");
		this.parentControler = parent;
	
		Panel vpnOptionsPanel = new Panel();
			
		vpnOptionsPanel.setSize(100,25);		
		// Three rows of two cells hold the two label and field pairs, leaving the last row empty.
		vpnOptionsPanel.setLayout(new GridLayout(3, 2));
		
		vpnOptionsPanel.add(new Label("Application @ :"));
		appAdressTextField = new TextField("",1);
		appAdressTextField.setSize(5,1);
		
		vpnOptionsPanel.add(appAdressTextField);

		add("Center",vpnOptionsPanel);
		
		appPortTextField = new TextField("",1);
		
		appPortTextField.setSize(5,1);
		
		vpnOptionsPanel.add(new Label("Application port :"));
		vpnOptionsPanel.add(appPortTextField);

		add("Center",vpnOptionsPanel);

		Panel interfaceButtonPanel = new Panel ();
		
		// The buttons are created inline with no reference kept, so their clicks arrive only
		// through the old event path handled by action.
		interfaceButtonPanel.add(new Button("Save settings"));	
		interfaceButtonPanel.add(new Button("Load certificate"));
		
		
		interfaceButtonPanel.add(new Button("Run"));
		
		add("North",interfaceButtonPanel);
		
		appConsoleTextField = new TextArea();
		
		appConsoleTextField.setSize(150,50);
		fDiagCertif = new FileDialog(this,"Load certificate");
		


		Panel consolePanel = new Panel();
		consolePanel.setSize(150,50);
		consolePanel.setLayout(new GridLayout(1, 1));
		consolePanel.add(appConsoleTextField);
		add("South",consolePanel);
	}


	
	/**
	 * The patterns work as in vpnclient.message: text that starts with ERROR turns the console red,
	 * text that starts with INFO turns it blue.
	 */
	public void setConsoleMessage(String newMsgInconsole) {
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
	
	String certificate_client_path = null;
	
	/**
	 * Delegates every event to the Frame default, which passes action events on to action.
	 */
	public boolean handleEvent( Event evt ){
		return super.handleEvent(evt);
	}
	
	
	private  String passphrase   = "";
	private vpnInputPasswordFrame windowInputPassphrase;
	
	 

	/**
	 * Returning true marks the event as handled, so it is not passed up to a containing component.
	 */
	public boolean action ( Event e, Object o){
			
			return true;
	}
	
	 
	public void setPassPhrase(String passphrase) {
		this.passphrase = passphrase;
}

  /**
   * Component.setVisible(true) goes through show, so the window is moved to 50,50 on either call.
   */
  public synchronized void show()
  {
     this.move(50, 50);
      super.show();
	}
}
