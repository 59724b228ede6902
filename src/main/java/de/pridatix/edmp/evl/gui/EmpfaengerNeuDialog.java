/*
 * A dialog for entering a new recipient (Datenannahmestelle): it collects IK, name, address and
 * PLZ, validates them, and on success builds a JDOM element through KonfigDatei and adds it to
 * that configuration. The constructor builds the widgets, then swaps the PLZ field's document. OK
 * runs ok, then saveEmpfaenger, then checkPLZ and the required-field check, and only then creates,
 * fills and adds the element. Cancel and window closing only hide the dialog. A caller reads the
 * result through getEmpfaenger once a modal show returns; main runs the dialog standalone against
 * a file named on the command line.
 */
package de.pridatix.edmp.evl.gui;

import de.pridatix.edmp.evl.PruefSummeException;
import de.pridatix.edmp.evl.io.KonfigDatei;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdom.Element;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public final class EmpfaengerNeuDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * The configuration the dialog writes into; it creates the new element and takes it in through
	 * addEmpfaenger.
	 */
	private KonfigDatei configFile_;
	/**
	 * Stays null until a save passes validation; after that it holds the element that was added to
	 * configFile_.
	 */
	private Element empfaenger_;
	private javax.swing.JPanel FRAME_DA;
	private javax.swing.JButton buttonCancel_;
	private javax.swing.JButton buttonOK_;
	private javax.swing.JTextField editHausNr_;
	private javax.swing.JTextField editIK_;
	private javax.swing.JTextField editName_;
	private javax.swing.JTextField editNameZusatz_;
	private javax.swing.JTextField editOrt_;
	private javax.swing.JTextField editPLZ_;
	private javax.swing.JTextField editPostfach_;
	private javax.swing.JTextField editStrasse_;
	private javax.swing.JLabel LABEL_IK;
	private javax.swing.JLabel LABEL_NAME;
	private javax.swing.JLabel LABEL_NAME_ZUSATZ;
	private javax.swing.JLabel LABEL_ORT;
	private javax.swing.JLabel LABEL_PLZ;
	private javax.swing.JLabel LABEL_POSTFACH;
	private javax.swing.JLabel LABEL_STRASSE;
	private javax.swing.JPanel mainFrame;

	public EmpfaengerNeuDialog(EmpfaengerDialog parent, boolean modal, KonfigDatei cfgFile) {
		super(parent, modal);
		this.configFile_ = cfgFile;
		initComponents();
		// This has to run after initComponents, because editPLZ_ is null before that; it replaces
		// the document the field was created with by a TextDoc built with 5.
		this.editPLZ_.setDocument(new TextDoc(5));

		// Runs after pack inside initComponents, so the centering uses the dialog's final size;
		// with a null parent the dialog is centred on the screen.
		setLocationRelativeTo(parent);
	}

	private void initComponents() {

		this.mainFrame = new JPanel();
		this.FRAME_DA = new JPanel();
		this.LABEL_IK = new JLabel();
		this.editIK_ = new JTextField();
		this.LABEL_NAME = new JLabel();
		this.editName_ = new JTextField();
		this.LABEL_NAME_ZUSATZ = new JLabel();
		this.editNameZusatz_ = new JTextField();
		this.LABEL_STRASSE = new JLabel();
		this.editStrasse_ = new JTextField();
		this.editHausNr_ = new JTextField();
		this.LABEL_POSTFACH = new JLabel();
		this.editPostfach_ = new JTextField();
		this.LABEL_PLZ = new JLabel();
		this.editPLZ_ = new JTextField();
		this.LABEL_ORT = new JLabel();
		this.editOrt_ = new JTextField();
		this.buttonOK_ = new JButton();
		this.buttonCancel_ = new JButton();

		setTitle("Empfänger Anlegen");
		setResizable(false);
		// Closing the window goes through exitForm, which only hides the dialog, just as Abbrechen
		// does.
		addWindowListener( 
			new java.awt.event.WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					exitForm(evt);
				}
			});

		// AbsoluteLayout places each child at fixed pixel positions given as
		// AbsoluteConstraints(x, y, width, height), where -1 means the preferred size.
		getContentPane().setLayout( new AbsoluteLayout() );

		this.mainFrame.setPreferredSize(new java.awt.Dimension(450, 450));
		this.mainFrame.setLayout( new AbsoluteLayout() );

		this.FRAME_DA.setBorder(
				BorderFactory.createTitledBorder( 
						BorderFactory.createEtchedBorder(),
						"Datenannahmestelle", 0, 0,
						new java.awt.Font("Dialog", 0, 11)
				)
		);
		this.FRAME_DA.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.FRAME_DA.setLayout( new AbsoluteLayout() );
		this.LABEL_IK.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.LABEL_IK.setText("IK:");
		// Rows sit 28 pixels apart starting at y=20 (20, 48, 76, 104, 132, 160, 188). Labels take
		// x=15 to 115 and fields start at x=115.
		this.FRAME_DA.add(this.LABEL_IK, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 20, 100, 20));

		this.editIK_.setColumns(21);
		this.editIK_.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.editIK_.setMaximumSize( new java.awt.Dimension(315, 21) );
		this.editIK_.setMinimumSize( new java.awt.Dimension(315, 21) );
		this.FRAME_DA.add(this.editIK_, new org.netbeans.lib.awtextra.AbsoluteConstraints(115, 20, 300, -1));

		this.LABEL_NAME.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.LABEL_NAME.setText("Name:");
		this.FRAME_DA.add(this.LABEL_NAME, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 48, 100, 20));

		this.editName_.setColumns(21);
		this.editName_.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.editName_.setMaximumSize( new java.awt.Dimension(315, 21) );
		this.editName_.setMinimumSize( new java.awt.Dimension(315, 21) );
		this.FRAME_DA.add(this.editName_, new org.netbeans.lib.awtextra.AbsoluteConstraints(115, 48, 300, -1));

		this.LABEL_NAME_ZUSATZ.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.LABEL_NAME_ZUSATZ.setText("Namenszusatz:");
		this.FRAME_DA.add(this.LABEL_NAME_ZUSATZ, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 76, 100, 20));

		this.editNameZusatz_.setColumns(21);
		this.editNameZusatz_.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.editNameZusatz_.setMaximumSize( new java.awt.Dimension(315, 21) );
		this.editNameZusatz_.setMinimumSize( new java.awt.Dimension(315, 21) );
		this.FRAME_DA.add(this.editNameZusatz_, new org.netbeans.lib.awtextra.AbsoluteConstraints(115, 76, 300, -1));

		this.LABEL_STRASSE.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.LABEL_STRASSE.setText("Strasse/Haus-Nr.:");
		this.FRAME_DA.add(this.LABEL_STRASSE, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 104, 100, 20));

		this.editStrasse_.setColumns(21);
		this.editStrasse_.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.editStrasse_.setMaximumSize( new java.awt.Dimension(315, 21) );
		this.editStrasse_.setMinimumSize( new java.awt.Dimension(315, 21) );
		// The street field is narrowed to 260 so that the house number fits on the same row:
		// 115+260=375, a 5-pixel gap, then 380+35=415. That matches the right edge 115+300 of the
		// full-width fields.
		this.FRAME_DA.add(this.editStrasse_, new org.netbeans.lib.awtextra.AbsoluteConstraints(115, 104, 260, -1));

		this.editHausNr_.setColumns(21);
		this.editHausNr_.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.editHausNr_.setMaximumSize( new java.awt.Dimension(315, 21) );
		this.editHausNr_.setMinimumSize( new java.awt.Dimension(315, 21) );
		this.FRAME_DA.add(this.editHausNr_, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 104, 35, -1));

		this.LABEL_POSTFACH.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.LABEL_POSTFACH.setText("Postfach:");
		this.FRAME_DA.add(this.LABEL_POSTFACH, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 132, 100, 20));

		this.editPostfach_.setColumns(21);
		this.editPostfach_.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.editPostfach_.setMaximumSize( new java.awt.Dimension(315, 21) );
		this.editPostfach_.setMinimumSize( new java.awt.Dimension(315, 21) );
		this.FRAME_DA.add(this.editPostfach_, new org.netbeans.lib.awtextra.AbsoluteConstraints(115, 132, 300, -1));

		this.LABEL_PLZ.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.LABEL_PLZ.setText("PLZ:");
		this.FRAME_DA.add(this.LABEL_PLZ, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 160, 100, 20));

		this.editPLZ_.setColumns(21);
		this.editPLZ_.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.editPLZ_.setMaximumSize( new java.awt.Dimension(315, 21) );
		this.editPLZ_.setMinimumSize( new java.awt.Dimension(315, 21) );
		this.FRAME_DA.add(this.editPLZ_, new org.netbeans.lib.awtextra.AbsoluteConstraints(115, 160, 300, -1));

		this.LABEL_ORT.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.LABEL_ORT.setText("Ort:");
		this.FRAME_DA.add(this.LABEL_ORT, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 188, 100, 20));

		this.editOrt_.setColumns(21);
		this.editOrt_.setFont( new java.awt.Font("Dialog", 0, 11) );
		this.editOrt_.setMaximumSize( new java.awt.Dimension(315, 21) );
		this.editOrt_.setMinimumSize( new java.awt.Dimension(315, 21) );
		this.FRAME_DA.add(this.editOrt_, new org.netbeans.lib.awtextra.AbsoluteConstraints(115, 188, 300, -1));

		// The 430x225 titled panel is inset 10 pixels in the 450-wide main panel. The buttons sit
		// below it at y=245.
		this.mainFrame.add(this.FRAME_DA, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 430, 225));

		this.buttonOK_.setFont( new java.awt.Font("Dialog", 0, 12) );
		this.buttonOK_.setMnemonic('O');
		this.buttonOK_.setText("Ok");
		this.buttonOK_.setToolTipText("Konfiguration speichern");
		this.buttonOK_.setMaximumSize( new java.awt.Dimension(100, 25) );
		this.buttonOK_.setMinimumSize( new java.awt.Dimension(100, 25) );
		this.buttonOK_.setPreferredSize( new java.awt.Dimension(100, 25) );
		this.buttonOK_.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ok(evt);
			}
		});
		this.mainFrame.add(
						this.buttonOK_,
						new org.netbeans.lib.awtextra.AbsoluteConstraints(230, 245, 100, -1));	
		this.buttonOK_.getAccessibleContext().setAccessibleDescription(null);
		this.buttonCancel_.setFont( new java.awt.Font("Dialog", 0, 12) );
		this.buttonCancel_.setMnemonic('A');
		this.buttonCancel_.setText("Abbrechen");
		this.buttonCancel_.setToolTipText("Konfiguration verwerfen");
		this.buttonCancel_.setMaximumSize( new java.awt.Dimension(100, 25) );
		this.buttonCancel_.setMinimumSize( new java.awt.Dimension(100, 25) );
		this.buttonCancel_.setPreferredSize( new java.awt.Dimension(100, 25) );
		this.buttonCancel_.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancel(evt);
			}
		});
		this.mainFrame.add(
				this.buttonCancel_ ,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(340, 245, 100, -1));
		this.buttonCancel_ .getAccessibleContext().setAccessibleDescription(null);
		getContentPane().add(
				this.mainFrame ,
				new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 450, 285) );

		// Sizes the dialog from the preferred sizes set above, so it must stay last here, before
		// the constructor positions the dialog.
		pack();
	}

	/**
	 * The dialog is hidden only when saveEmpfaenger returns true. On a validation failure or an
	 * exception it stays open so the user can correct the input.
	 */
	private void ok(ActionEvent evt) {
		try {
			if (saveEmpfaenger())
				setVisible(false);
		}
		catch (PruefSummeException psex) {
			// saveEmpfaenger declares PruefSummeException; its message is shown below a fixed line
			// of text.
			JOptionPane.showMessageDialog(this,
					"Die Datenannahmestelle konnte nicht gespeichert werden!\n" + psex.getMessage(),
					"EVL-Modul",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Hides the dialog without touching configFile_ or empfaenger_.
	 */
	private void cancel(ActionEvent evt) {
		setVisible(false);
	}

	private void exitForm(WindowEvent evt) {
		setVisible(false);
	}

	/**
	 * Returns true only after a new element has been added to configFile_. The PLZ check runs
	 * first and shows its own message, so at most one error box appears per click.
	 */
	private boolean saveEmpfaenger() throws PruefSummeException {
		if (!checkPLZ())
			return false;
		String sMessage = ""; //$NON-NLS-1$
		// Name and Ort are required, and so is at least one of Strasse and Postfach. For example,
		// an empty Strasse with Postfach "12" passes. IK, Namenszusatz and Hausnummer may be
		// empty. Only the length is tested, so a field holding just spaces counts as filled.
		if (this.editName_.getText().length() == 0 ||
				(this.editStrasse_.getText().length() == 0 && this.editPostfach_.getText().length() == 0) ||
				this.editOrt_.getText().length() == 0) {
			sMessage = "Bitte beachten Sie, dass die Felder Name, Strasse bzw. Postfach und Ort gefüllt werden müssen!";
		}
		// An empty message means every required field passed.
		if (sMessage.equals("")){
			// The element is created only after validation, so a rejected form leaves the
			// configuration unchanged.
			this.empfaenger_ = this.configFile_.createEmpfaenger();
			this.configFile_.setEmpfaengerIK(this.empfaenger_, this.editIK_.getText());
			this.configFile_.setEmpfaengerName(this.empfaenger_, this.editName_.getText());
			this.configFile_.setEmpfaengerNamenszusatz(this.empfaenger_, this.editNameZusatz_.getText());
			this.configFile_.setEmpfaengerStrasse(this.empfaenger_, this.editStrasse_.getText());
			this.configFile_.setEmpfaengerHausNr(this.empfaenger_, this.editHausNr_.getText());
			this.configFile_.setEmpfaengerPostfach(this.empfaenger_, this.editPostfach_.getText());
			this.configFile_.setEmpfaengerPLZ(this.empfaenger_, this.editPLZ_.getText());
			this.configFile_.setEmpfaengerOrt(this.empfaenger_, this.editOrt_.getText());

			// The element is added only after all eight values are set. If a setter throws
			// PruefSummeException, the element is created but never added.
			this.configFile_.addEmpfaenger(this.empfaenger_);
			return true;
		}
		else
			JOptionPane.showMessageDialog(this,
							sMessage,
							"EVL-Modul",
							JOptionPane.ERROR_MESSAGE);
		return false;
	}
	/**
	 * Returns null until a save succeeds.
	 */
	public Element getEmpfaenger() {
		return this.empfaenger_;
	}
	public boolean checkPLZ() {
		// Uses this dialog as the parent of any error box.
		return checkPLZ(this, this.editPLZ_.getText());
	}
	/**
	 * Returns true for a valid PLZ; otherwise it shows one error box over parent and returns
	 * false. The check picks a case by length: 0 gives the empty message, 5 must parse as an int,
	 * and any other length gives the 5-digit message. For example, "1234" fails on length, "12a45"
	 * fails on parsing, and "01234" passes.
	 */
	static boolean checkPLZ(java.awt.Component parent, String sPLZ) {
		// Stays null when the input is valid; any non-null value causes the error box and a false
		// return.
		String sMessage = null;
		switch (sPLZ.length()) {
			case 0:
				sMessage = "Bitte beachten Sie, dass die PLZ gefüllt werden muss!";
				break;
			case 5:
				try {
					Integer.parseInt(sPLZ);
				}
				catch (NumberFormatException xEx) {
					sMessage = "Bitte beachten Sie, dass die PLZ nummerisch sein muss!";
				}
				break;
			default:
				sMessage = "Bitte beachten Sie, dass die PLZ 5 stellig sein muss!";
				break;
		}
		if (sMessage != null) {
			JOptionPane.showMessageDialog(parent,
				sMessage,
				"EVL-Modul",
				JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Exactly one argument is used, the path of the configuration file; without it the method
		// prints the usage line and returns.
		if (args.length == 0) {
			System.err.println("Aufruf: EmpfaengerNeuDialog <Konfigurationsdatei>");
			return;
		}
		try {
			KonfigDatei file = new KonfigDatei(args[0]);
			// Passes no parent and modal true, so setVisible below blocks until the dialog is
			// hidden.
			EmpfaengerNeuDialog konfig = new EmpfaengerNeuDialog(null, true, file);
			konfig.setVisible(true);
			// Reached once the modal dialog has been hidden, whether by Ok, Abbrechen or closing.
			// Any new recipient was only added to the in-memory KonfigDatei here.
			System.exit(0);
		}
		catch (PruefSummeException ex) {
			// Reached when the KonfigDatei constructor rejects the file. System.exit is not called
			// on this path.
			System.err.println("Die Konfigurationsdatei ist ungültig:\n" + ex.getMessage());
		}
	}
}
