package vpnClient;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Modal passphrase dialog; on OK it hides itself and passes the typed text to the parent through
 * setPassPhrase.
 */
class vpnInputPasswordFrame extends Dialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	boolean okPressed;
	Button ok, cancel;

	vpnclient applet;
	// Passphrase input dialog
	vpnInputPasswordFrame(Frame f, vpnclient applet) { // title and modality
		// The true argument makes the dialog modal, so setVisible(true) at the end of the
		// constructor blocks until the dialog is hidden.
		super(f, "Input passphrase :", true);

		this.applet = applet;

		setLayout(new BorderLayout());
		Panel np = new Panel();
		np.setLayout(new GridLayout(1, 2));

		passPhraseTextField = new TextField(); // password text field
		passPhraseTextField.setSize(100, 20);
		passPhraseTextField.setBounds(0, 20, 100, 20);
		passPhraseTextField.setEchoChar('x');

		np.add(this.passPhraseTextField);

		ok  = new Button(" OK ");

		np.add(ok);

		ok.addActionListener(this);

		add(np);
		pack();

		Dimension screenSize = getToolkit().getScreenSize();
		this.setLocation(screenSize.width / 3, screenSize.height / 3);

		this.setSize(200, 50);
		// finally make it visible
		this.setVisible(true);

	}
	// Button action handler

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == ok) { // the user clicked OK

			okPressed = true;

			this.setVisible(false);
			// hand the passphrase over to the parent
			applet.setPassPhrase(passPhraseTextField.getText());

		} else if (ae.getSource() == cancel) { // the user clicked Cancel

			okPressed = false;

			this.setVisible(false);
		}
	}

	TextField passPhraseTextField;

}
