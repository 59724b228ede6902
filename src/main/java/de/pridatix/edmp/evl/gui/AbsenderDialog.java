/*
 * Edits the sender fields held in a KonfigDatei. The constructor fills the text fields from the
 * getters. Ok validates the postcode, copies every field back through the setters and writes the
 * configuration file. Abbrechen only hides the dialog. When the configuration is read-only, the Ok
 * button is disabled, so nothing can be saved from here.
 */
package de.pridatix.edmp.evl.gui;

import de.pridatix.edmp.evl.PruefSummeException;
import de.pridatix.edmp.evl.io.KonfigDatei;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Dialog fuer die Absenderangaben (Arzt bzw. Krankenhaus) der Konfigurationsdatei
 */
public final class AbsenderDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * Labels are matched by index to the aEdits array in initComponents, so both must keep the
     * same order and count (eleven). The house number field has no label of its own and shares
     * "Strasse/Haus-Nr.:".
     */
    private static final String[] aLabels_ = {"BSNR:", "LANR:", "Krankenhaus-IK:", "Titel:", "Vorname:",
        "Name:", "Strasse/Haus-Nr.:", "Postfach:", "PLZ:", "Ort:", "Telefon:"};

    private KonfigDatei configFile_;
    private JTextField editBSNR_ = new JTextField();
    private JTextField editLANR_ = new JTextField();
    private JTextField editIK_ = new JTextField();
    private JTextField editTitel_ = new JTextField();
    private JTextField editVorname_ = new JTextField();
    private JTextField editName_ = new JTextField();
    private JTextField editStrasse_ = new JTextField();
    private JTextField editHausNr_ = new JTextField();
    private JTextField editPostfach_ = new JTextField();
    private JTextField editPLZ_ = new JTextField();
    private JTextField editOrt_ = new JTextField();
    private JTextField editTelefon_ = new JTextField();
    private JButton buttonOK_ = new JButton();
    private JButton buttonCancel_ = new JButton();

    public AbsenderDialog(MainFrame parent, boolean modal, KonfigDatei cfgFile) {
        super(parent, modal);
        configFile_ = cfgFile;
        initComponents();
        // Runs after initComponents and before the texts are set. The TextDoc rejects any insert
        // that would make the postcode longer than five characters, so a stored postcode longer
        // than that leaves the field empty.
        editPLZ_.setDocument(new TextDoc(5));

        editBSNR_.setText(configFile_.getAbsenderBSNR());
        editLANR_.setText(configFile_.getAbsenderLANR());
        editIK_.setText(configFile_.getAbsenderIK());
        editTitel_.setText(configFile_.getAbsenderTitel());
        editVorname_.setText(configFile_.getAbsenderVorname());
        editName_.setText(configFile_.getAbsenderName());
        editStrasse_.setText(configFile_.getAbsenderStrasse());
        editHausNr_.setText(configFile_.getAbsenderHausNr());
        editPostfach_.setText(configFile_.getAbsenderPostfach());
        editPLZ_.setText(configFile_.getAbsenderPLZ());
        editOrt_.setText(configFile_.getAbsenderOrt());
        editTelefon_.setText(configFile_.getAbsenderTelefon());
        // Only Ok is disabled; the fields stay editable and Abbrechen still closes the dialog.
        if (configFile_.isReadOnly())
            buttonOK_.setEnabled(false); // Speichern nicht erlaubt

        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        setTitle("Absender Angaben");
        setResizable(false);
        getContentPane().setLayout(new AbsoluteLayout());

        JPanel FRAME_ABSENDER = new JPanel();
        FRAME_ABSENDER.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            "Absender", 0, 0, new Font("Dialog", 0, 11)));
        FRAME_ABSENDER.setLayout(new AbsoluteLayout());

        JTextField[] aEdits = {editBSNR_, editLANR_, editIK_, editTitel_, editVorname_,
            editName_, editStrasse_, editPostfach_, editPLZ_, editOrt_, editTelefon_};
        // Each row is 28 pixels below the previous one, starting at y = 20, so row 6 (the street)
        // sits at y = 188.
        for (int i = 0; i < aEdits.length; i++) {
            JLabel label = new JLabel(aLabels_[i]);
            label.setFont(new Font("Dialog", 0, 11));
            FRAME_ABSENDER.add(label, new AbsoluteConstraints(15, 20 + i * 28, 100, 20));
            aEdits[i].setFont(new Font("Dialog", 0, 11));
            // The street field is 260 wide instead of 300, ending at x = 375, to leave room for
            // the house number beside it.
            FRAME_ABSENDER.add(aEdits[i], new AbsoluteConstraints(115, 20 + i * 28, aEdits[i] == editStrasse_ ? 260 : 300, -1));
        }
        editHausNr_.setFont(new Font("Dialog", 0, 11));
        // y = 188 puts the house number on the street row (20 + 6 * 28), at x = 380, just right of
        // the shortened street field.
        FRAME_ABSENDER.add(editHausNr_, new AbsoluteConstraints(380, 188, 35, -1));
        getContentPane().add(FRAME_ABSENDER, new AbsoluteConstraints(10, 10, 430, 330));

        buttonOK_.setFont(new Font("Dialog", 0, 12));
        buttonOK_.setMnemonic('O');
        buttonOK_.setText("Ok");
        buttonOK_.setToolTipText("Konfiguration speichern");
        buttonOK_.setPreferredSize(new Dimension(100, 25));
        buttonOK_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ok(evt);
            }
        });
        getContentPane().add(buttonOK_, new AbsoluteConstraints(230, 350, 100, -1));

        buttonCancel_.setFont(new Font("Dialog", 0, 12));
        buttonCancel_.setMnemonic('A');
        buttonCancel_.setText("Abbrechen");
        buttonCancel_.setToolTipText("Konfiguration verwerfen");
        buttonCancel_.setPreferredSize(new Dimension(100, 25));
        buttonCancel_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });
        getContentPane().add(buttonCancel_, new AbsoluteConstraints(340, 350, 100, -1));

        pack();
    }

    /**
     * Returns without saving, leaving the dialog open, when EmpfaengerNeuDialog.checkPLZ returns
     * false for the entered postcode.
     */
    private void ok(ActionEvent evt) {
        if (!EmpfaengerNeuDialog.checkPLZ(this, editPLZ_.getText()))
            return;
        // All twelve values are copied into the configuration object before the write, so after a
        // failed write the object already holds the edited values.
        configFile_.setAbsenderBSNR(editBSNR_.getText());
        configFile_.setAbsenderLANR(editLANR_.getText());
        configFile_.setAbsenderIK(editIK_.getText());
        configFile_.setAbsenderTitel(editTitel_.getText());
        configFile_.setAbsenderVorname(editVorname_.getText());
        configFile_.setAbsenderName(editName_.getText());
        configFile_.setAbsenderStrasse(editStrasse_.getText());
        configFile_.setAbsenderHausNr(editHausNr_.getText());
        configFile_.setAbsenderPostfach(editPostfach_.getText());
        configFile_.setAbsenderPLZ(editPLZ_.getText());
        configFile_.setAbsenderOrt(editOrt_.getText());
        configFile_.setAbsenderTelefon(editTelefon_.getText());
        try {
            // The dialog is hidden only when writeConfigFile returns normally. A
            // PruefSummeException keeps it open and shows the exception message below a fixed
            // first line.
            configFile_.writeConfigFile();
            setVisible(false);
        }
        catch (PruefSummeException ex) {
            JOptionPane.showMessageDialog(this,
                "Die Konfigurationsdatei konnte nicht gespeichert werden!\n" + ex.getMessage(),
                "EVL-Modul",
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
