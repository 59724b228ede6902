/*
 * Modal dialog for choosing, editing, adding and deleting recipient (Datenannahmestelle) entries
 * held by a KonfigDatei, and for saving the chosen one as the configured recipient. The
 * constructor builds the widgets, then initConfigFile fills the combo box and the parallel list
 * aEmpfaenger_ in the same order, so a combo index is also a list index. Selecting a combo entry
 * copies that element's eight fields into the text fields. OK compares the fields with the
 * element, writes any differences into the DA master file if it is writable, stores the selected
 * element as the configured recipient and writes the config file. Cancel and the window close
 * button both go through exitForm, which asks before discarding edited fields.
 */
package de.pridatix.edmp.evl.gui;

import de.pridatix.edmp.evl.PruefSummeException;
import de.pridatix.edmp.evl.io.KonfigDatei;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdom.Element;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public final class EmpfaengerDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    // Variablendeklaration//GEN-BEGIN:variables
    private JPanel FRAME_EMPFAENGER;
    private JLabel LABEL_DA;
    private JLabel LABEL_INFO;
    private JLabel LABEL_IK;
    private JLabel LABEL_NAME;
    private JLabel LABEL_NAME_ZUSATZ;
    private JLabel LABEL_ORT;
    private JLabel LABEL_PLZ;
    private JLabel LABEL_POSTFACH;
    private JLabel LABEL_STRASSE;
    private JButton buttonCancel_;
    private JButton buttonDeleteDA;
    private JButton buttonNewDA_;
    private JButton buttonOK_;
    private JComboBox comboDA_;
    private JTextField editHausNr_;
    private JTextField editIK_;
    private JTextField editNameZusatz_;
    private JTextField editName_;
    private JTextField editOrt_;
    private JTextField editPLZ_;
    private JTextField editPostfach_;
    private JTextField editStrasse_;
    private JPanel mainFrame;
    // Ende der Variablendeklaration//GEN-END:variables

    private KonfigDatei configFile_; // die Konfigurationsdaten
    /**
     * Parallel to the combo items: entry i is the Element behind combo item i. It holds the
     * Element objects taken from the recipient list's children, so the KonfigDatei setters and
     * deleteEmpfaenger act on those same objects. initConfigFile clears and refills it each time
     * the list is reloaded.
     */
    private ArrayList<Element> aEmpfaenger_;


	/** Creates new form EmpfaengerDialog */
    public EmpfaengerDialog(MainFrame owner, boolean modal, KonfigDatei config) {
		super(owner, modal);
		// Must exist before initConfigFile, because adding combo items fires the combo listener,
		// which indexes into this list.
		aEmpfaenger_ = new ArrayList<Element>();
		initComponents();
        // configFile_ has to be set before initConfigFile and after initComponents: the refill
        // reads the config and also needs the widgets to exist.
        configFile_ = config;
        initConfigFile();
        // Runs after pack() has fixed the size, so the centering uses the final dimensions; a null
        // owner, as passed by main, centers the dialog on the screen.
        setLocationRelativeTo(owner);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    //GEN-BEGIN:initComponents
    private void initComponents() {

        mainFrame = new JPanel();
        FRAME_EMPFAENGER = new JPanel();
        LABEL_INFO = new JLabel();
        LABEL_DA = new JLabel();
        comboDA_ = new JComboBox();
        LABEL_IK = new JLabel();
        editIK_ = new JTextField();
        LABEL_NAME = new JLabel();
        editName_ = new JTextField();
        LABEL_NAME_ZUSATZ = new JLabel();
        editNameZusatz_ = new JTextField();
        LABEL_STRASSE = new JLabel();
        editStrasse_ = new JTextField();
        editHausNr_ = new JTextField();
        LABEL_POSTFACH = new JLabel();
        editPostfach_ = new JTextField();
        LABEL_PLZ = new JLabel();
        editPLZ_ = new JTextField();
        LABEL_ORT = new JLabel();
        editOrt_ = new JTextField();
        buttonNewDA_ = new JButton();
        buttonDeleteDA = new JButton();
        buttonOK_ = new JButton();
        buttonCancel_ = new JButton();

        setTitle("Empfänger Angaben");
        setMinimumSize(new Dimension(480, 335));
        setResizable(false);
        // Closing the window does nothing by itself, so exitForm can veto the close when the
        // fields hold unsaved edits.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); // exitForm entscheidet
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        // Every component is placed at fixed pixel coordinates (x, y, width, height); a width or
        // height of -1 means the component's preferred size is used.
        getContentPane().setLayout(new AbsoluteLayout());

        mainFrame.setPreferredSize(new Dimension(450, 450));
        mainFrame.setLayout(new AbsoluteLayout());

        FRAME_EMPFAENGER.setBorder(BorderFactory.createTitledBorder(""));
        FRAME_EMPFAENGER.setFont(new Font("Dialog", 0, 11));
        FRAME_EMPFAENGER.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        LABEL_INFO.setFont(new Font("Dialog", 0, 12));
        LABEL_INFO.setHorizontalAlignment(SwingConstants.CENTER);
        LABEL_INFO.setText("Bitte selektieren Sie die gewünschte Datenannahmestelle");
        FRAME_EMPFAENGER.add(LABEL_INFO, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 15, 380, 20));

        LABEL_DA.setFont(new Font("Dialog", 0, 11));
        LABEL_DA.setText("Datenannahmestelle:");
        FRAME_EMPFAENGER.add(LABEL_DA, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 44, 130, 20));

        // Fires on user selection and also on programmatic changes (addItem, removeAllItems,
        // setSelectedIndex), so the text fields follow every change of the combo's selection.
        comboDA_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changeEmpfaenger(evt);
            }
        });

        FRAME_EMPFAENGER.add(comboDA_, new org.netbeans.lib.awtextra.AbsoluteConstraints(145, 44, 300, 20));

        LABEL_IK.setFont(new Font("Dialog", 0, 11));
        LABEL_IK.setText("IK:");
        FRAME_EMPFAENGER.add(LABEL_IK, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 72, 130, 20));

        editIK_.setColumns(21);
        editIK_.setFont(new Font("Dialog", 0, 11));
        editIK_.setMaximumSize(new Dimension(315, 21));
        editIK_.setMinimumSize(new Dimension(315, 21));
        FRAME_EMPFAENGER.add(editIK_, new org.netbeans.lib.awtextra.AbsoluteConstraints(145, 72, 300, -1));

        LABEL_NAME.setFont(new Font("Dialog", 0, 11));
        LABEL_NAME.setText("Name:");
        FRAME_EMPFAENGER.add(LABEL_NAME, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 100, 130, 20));

        editName_.setColumns(21);
        editName_.setFont(new Font("Dialog", 0, 11));
        editName_.setMaximumSize(new Dimension(315, 21));
        editName_.setMinimumSize(new Dimension(315, 21));
        FRAME_EMPFAENGER.add(editName_, new org.netbeans.lib.awtextra.AbsoluteConstraints(145, 100, 300, -1));

        LABEL_NAME_ZUSATZ.setFont(new Font("Dialog", 0, 11));
        LABEL_NAME_ZUSATZ.setText("Namenszusatz:");
        FRAME_EMPFAENGER.add(LABEL_NAME_ZUSATZ, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 128, 130, 20));

        editNameZusatz_.setColumns(21);
        editNameZusatz_.setFont(new Font("Dialog", 0, 11));
        editNameZusatz_.setMaximumSize(new Dimension(315, 21));
        editNameZusatz_.setMinimumSize(new Dimension(315, 21));
        FRAME_EMPFAENGER.add(editNameZusatz_, new org.netbeans.lib.awtextra.AbsoluteConstraints(145, 128, 300, -1));

        LABEL_STRASSE.setFont(new Font("Dialog", 0, 11));
        LABEL_STRASSE.setText("Strasse/Haus-Nr.:");
        FRAME_EMPFAENGER.add(LABEL_STRASSE, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 156, 130, 20));

        editStrasse_.setColumns(21);
        editStrasse_.setFont(new Font("Dialog", 0, 11));
        editStrasse_.setMaximumSize(new Dimension(315, 21));
        editStrasse_.setMinimumSize(new Dimension(315, 21));
        // Narrowed to 260 so the house-number field fits on the same row at x=410 with width 35,
        // ending at 445 like the other fields.
        FRAME_EMPFAENGER.add(editStrasse_, new org.netbeans.lib.awtextra.AbsoluteConstraints(145, 156, 260, -1));

        editHausNr_.setColumns(21);
        editHausNr_.setFont(new Font("Dialog", 0, 11));
        editHausNr_.setMaximumSize(new Dimension(315, 21));
        editHausNr_.setMinimumSize(new Dimension(315, 21));
        FRAME_EMPFAENGER.add(editHausNr_, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 156, 35, -1));

        LABEL_POSTFACH.setFont(new Font("Dialog", 0, 11));
        LABEL_POSTFACH.setText("Postfach:");
        FRAME_EMPFAENGER.add(LABEL_POSTFACH, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 184, 130, 20));

        editPostfach_.setColumns(21);
        editPostfach_.setFont(new Font("Dialog", 0, 11));
        editPostfach_.setMaximumSize(new Dimension(315, 21));
        editPostfach_.setMinimumSize(new Dimension(315, 21));
        FRAME_EMPFAENGER.add(editPostfach_, new org.netbeans.lib.awtextra.AbsoluteConstraints(145, 184, 300, -1));

        LABEL_PLZ.setFont(new Font("Dialog", 0, 11));
        LABEL_PLZ.setText("PLZ:");
        FRAME_EMPFAENGER.add(LABEL_PLZ, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 212, 130, 20));

        editPLZ_.setColumns(21);
        editPLZ_.setFont(new Font("Dialog", 0, 11));
        editPLZ_.setMaximumSize(new Dimension(315, 21));
        editPLZ_.setMinimumSize(new Dimension(315, 21));
        FRAME_EMPFAENGER.add(editPLZ_, new org.netbeans.lib.awtextra.AbsoluteConstraints(145, 212, 300, -1));

        LABEL_ORT.setFont(new Font("Dialog", 0, 11));
        LABEL_ORT.setText("Ort:");
        FRAME_EMPFAENGER.add(LABEL_ORT, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 240, 130, 20));

        editOrt_.setColumns(21);
        editOrt_.setFont(new Font("Dialog", 0, 11));
        editOrt_.setMaximumSize(new Dimension(315, 21));
        editOrt_.setMinimumSize(new Dimension(315, 21));
        FRAME_EMPFAENGER.add(editOrt_, new org.netbeans.lib.awtextra.AbsoluteConstraints(145, 240, 300, -1));

        mainFrame.add(FRAME_EMPFAENGER, new AbsoluteConstraints(10, 10, 460, 275));

        buttonNewDA_.setFont(new Font("Dialog", 0, 12));
        buttonNewDA_.setMnemonic('N');
        buttonNewDA_.setText("Neue DA");
        buttonNewDA_.setToolTipText("Neue Datenannahmestelle definieren und speichern");
        buttonNewDA_.setMaximumSize(new Dimension(100, 25));
        buttonNewDA_.setMinimumSize(new Dimension(100, 25));
        buttonNewDA_.setPreferredSize(new Dimension(100, 25));
        buttonNewDA_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                newDA(evt);
            }
        });

        mainFrame.add(buttonNewDA_, new AbsoluteConstraints(55, 295, 100, -1));

        buttonDeleteDA.setFont(new Font("Dialog", 0, 12));
        buttonDeleteDA.setMnemonic('l');
        buttonDeleteDA.setText("DA löschen");
        buttonDeleteDA.setToolTipText("Datenannahmestelle löschen");
        buttonDeleteDA.setMaximumSize(new Dimension(100, 25));
        buttonDeleteDA.setMinimumSize(new Dimension(100, 25));
        buttonDeleteDA.setPreferredSize(new Dimension(100, 25));
        buttonDeleteDA.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                deleteDA(evt);
            }
        });

        mainFrame.add(buttonDeleteDA, new AbsoluteConstraints(160, 295, 100, -1));

        buttonOK_.setFont(new Font("Dialog", 0, 12));
        buttonOK_.setMnemonic('O');
        buttonOK_.setText("Ok");
        buttonOK_.setToolTipText("Konfiguration speichern");
        buttonOK_.setMaximumSize(new Dimension(100, 25));
        buttonOK_.setMinimumSize(new Dimension(100, 25));
        buttonOK_.setPreferredSize(new Dimension(100, 25));
        buttonOK_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ok(evt);
            }
        });

        mainFrame.add(buttonOK_, new AbsoluteConstraints(265, 295, 100, -1));

        buttonOK_.getAccessibleContext().setAccessibleDescription(null);

        buttonCancel_.setFont(new Font("Dialog", 0, 12));
        buttonCancel_.setMnemonic('A');
        buttonCancel_.setText("Abbrechen");
        buttonCancel_.setToolTipText("Konfiguration verwerfen");
        buttonCancel_.setMaximumSize(new Dimension(100, 25));
        buttonCancel_.setMinimumSize(new Dimension(100, 25));
        buttonCancel_.setPreferredSize(new Dimension(100, 25));
        buttonCancel_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancel(evt);
            }
        });

        mainFrame.add(buttonCancel_, new AbsoluteConstraints(370, 295, 100, -1));

        buttonCancel_.getAccessibleContext().setAccessibleDescription(null);

        getContentPane().add(mainFrame, new AbsoluteConstraints(0, 0, 480, 335));

        pack();
    }
    //GEN-END:initComponents

    // ok
    private void ok(ActionEvent evt) {
    	// The recipient's master data is written only when a field differs from the selected
    	// element. The configured recipient and the config file are written afterwards in every
    	// case.
    	if (empfaengerChanged()) {
            // ist die DA-Stammdatei beschreibbar ?
            File fileDA = new File(configFile_.getEmpfaengerListeName());
            // canWrite is false both for a write-protected file and for a path that does not
            // exist. In that case the edits stay only in the text fields, and the config is saved
            // with the element's unchanged values.
            if (fileDA.canWrite())
                changeEmpfaenger();
            else
                JOptionPane.showMessageDialog(
                    this,
                    "Bitte beachten Sie, dass die Änderung der Empfängerangaben wegen "
                        + "Schreibschutz der DA-Stammdatei nicht gespeichert werden können!\n",
                    "EVL-Modul",
                    JOptionPane.ERROR_MESSAGE);
    	}

        // Empfaengerangaben in der config. Datei aktualisieren und speichern
        setEmpfaenger();
        // Save errors are reported in a message box but not passed on, so the dialog still closes
        // after a failed save.
        saveConfigFile();

        // Dialog beenden
        setVisible(false);
    }

    // cancel
    private void cancel(ActionEvent evt) {
        // exitForm does not read its event, so null is passed.
        exitForm(null);
    }

    // exitForm
    private void exitForm(WindowEvent evt) {
        // When nothing was edited the dialog closes without asking. Only an explicit OK, meaning
        // discard, closes it after edits; Cancel or closing the question box returns and leaves
        // the dialog open.
        if (empfaengerChanged()) {
             int nRet = JOptionPane.showConfirmDialog(
                                        this, 
                                        "Die Empfängerangaben wurden geändert.\n" +
                                        "\nWollen Sie die Eingaben verwerfen?",
                                        "EVL-Modul", 
                                        JOptionPane.OK_CANCEL_OPTION, 
                                        JOptionPane.QUESTION_MESSAGE);
            if (nRet != JOptionPane.OK_OPTION)
                return;
        }

        // Dialog beenden
        setVisible(false);
    }

    // changeEmpfaenger
    // Empfaengerangaben in den Eingabefeldern anzeigen
    private void changeEmpfaenger(ActionEvent evt) {
        // The index is -1 while the combo has no selection, for example during removeAllItems. In
        // that case the fields keep whatever text they last showed.
        int nIndex = comboDA_.getSelectedIndex();
        if (nIndex == -1)
            return;
        Element empfaenger = aEmpfaenger_.get(nIndex);
        editIK_.setText(configFile_.getEmpfaengerIK(empfaenger));
        editName_.setText(configFile_.getEmpfaengerName(empfaenger));
        editNameZusatz_.setText(configFile_.getEmpfaengerNamenszusatz(empfaenger));
        editStrasse_.setText(configFile_.getEmpfaengerStrasse(empfaenger));
        editHausNr_.setText(configFile_.getEmpfaengerHausNr(empfaenger));
        editPostfach_.setText(configFile_.getEmpfaengerPostfach(empfaenger));
        editPLZ_.setText(configFile_.getEmpfaengerPLZ(empfaenger));
        editOrt_.setText(configFile_.getEmpfaengerOrt(empfaenger));
    }

    // NeueDA
    private void newDA(ActionEvent evt) {
        // The child dialog is modal, so setVisible blocks until it closes. A null result from
        // getEmpfaenger means nothing was added, and nothing is reloaded.
        EmpfaengerNeuDialog dlg = new EmpfaengerNeuDialog(this, true, configFile_);
        dlg.setVisible(true);
        Element empfaenger = dlg.getEmpfaenger();
        if (empfaenger != null) {
            // Daten neu einlesen und als aktuellen Empfaenger anzeigen
            initConfigFile();
            // initConfigFile has just rebuilt the list and selected the configured recipient.
            // Switching to the new entry happens only if indexOf finds an equal element in the
            // rebuilt list; otherwise the configured recipient stays selected. Either way, unsaved
            // edits in the fields are replaced.
            int index = aEmpfaenger_.indexOf(empfaenger);
            if (index != -1)
                comboDA_.setSelectedIndex(index);
        }
    }
    		
    // DA löschen
    private void deleteDA(ActionEvent evt) {

        // keine Datenannahmestelle selektiert ?
        int nIndex = comboDA_.getSelectedIndex();
        // With no selection there is nothing to delete, so the user is warned and nothing changes.
        if (nIndex == -1) {
            JOptionPane.showMessageDialog(
                this,
                "Bitte selektieren Sie die gewünschte Datenannahmestelle in der Liste!",
                "EVL-Modul",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        // die letzte Datenannahmestelle darf nicht geloescht werden
        if (aEmpfaenger_.size() == 1) {
            JOptionPane.showMessageDialog(
                this,
                "Die letzte Datenannahmestelle darf nicht gelöscht werden!",
                "EVL-Modul",
                JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Bestätigung anfordern
        int nRet =
            JOptionPane.showConfirmDialog(
                this,
                "Wollen Sie die Datenannahmestelle wirklich löschen?",
                "EVL-Modul",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (nRet != JOptionPane.OK_OPTION)
            return;

        // Datenannahmestelle löschen
        Element empfaenger = aEmpfaenger_.get(nIndex);
        // A PruefSummeException is only reported. The reload below still runs, so the combo always
        // shows what the config currently holds, whether or not the delete succeeded.
        try {
            configFile_.deleteEmpfaenger(empfaenger);
        } catch (PruefSummeException ex) {
            JOptionPane.showMessageDialog(
                this,
                "Die Datenannahmestelle konnte nicht gelöscht werden!\n" + ex.getMessage(),
                "EVL-Modul",
                JOptionPane.ERROR_MESSAGE);
        }

        // Daten neu einlesen und als Default anzeigen
        initConfigFile();
    }

    // saveConfig
    private void saveConfigFile() {
        // Used only by ok(). On failure the user sees the exception message and the in-memory
        // config is kept.
        try {
            configFile_.writeConfigFile();
        } catch (PruefSummeException ex) {
            JOptionPane.showMessageDialog(
                this,
                "Die Konfigurationsdatei konnte nicht gespeichert werden!\n" + ex.getMessage(),
                "EVL-Modul",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    // saveDA
    private void saveDAFile() {
        // Used only by changeEmpfaenger() after the eight fields have been copied into the
        // element. Failures are reported the same way as for the config file.
        try {
            configFile_.writeDAFile();
        } catch (PruefSummeException ex) {
            JOptionPane.showMessageDialog(
                this,
                "Die DA-Stammdatei konnte nicht gespeichert werden!\n" + ex.getMessage(),
                "EVL-Modul",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    // setEmpfaenger
    // ausgew&auml;hlte Empf&auml;ngerangaben in der Konfigurationsdatei speichern
    private void setEmpfaenger() {
        // With no selection the previously configured recipient in the config is left as it was.
        int nIndex = comboDA_.getSelectedIndex();
        if (nIndex == -1)
            return;
        configFile_.setEmpfaenger(aEmpfaenger_.get(nIndex));
    }

    // initConfigFile
    // Liste der Datenannahmestellen einlesen
    private void initConfigFile() {

        // Combobox fuellen
        aEmpfaenger_.clear();
        // The list is cleared first, so any combo event fired during removeAllItems or refilling
        // never finds stale elements.
        comboDA_.removeAllItems();
        int nIndex = -1;
        String sId = configFile_.getKonfigEmpfaengerId();
        Element liste = configFile_.getEmpfaengerListe();
        for (Object element : liste.getChildren()) {
            Element empfaenger = (Element) element;
            // The element is added before its combo item because adding the first item to an empty
            // combo selects it and fires the listener. That listener then reads
            // aEmpfaenger_.get(0), which must already exist.
            aEmpfaenger_.add(empfaenger);
            // Wrapped so the combo shows the recipient name while each item stays a distinct
            // object.
            comboDA_.addItem(makeObject(configFile_.getEmpfaengerName(empfaenger)));
            // The last matching id wins. Example: ids A, B, C with configured id B give nIndex 1.
            // If no id matches, nIndex stays -1 and the combo ends with no selection.
            if (configFile_.getEmpfaengerId(empfaenger).equals(sId))
                nIndex = aEmpfaenger_.size() - 1;
        }
        // Anzeigen der DA aus der Konfigurationsdatei
        comboDA_.setSelectedIndex(nIndex);
        // The OK button is disabled here and never enabled again in this class, so reloading after
        // new/delete cannot turn saving back on.
        if (configFile_.isReadOnly())
            buttonOK_.setEnabled(false); // Speichern nicht erlaubt

        // Schreibzugriff auf die DA-Stammdatei moeglich ?
        File fileDA = new File(configFile_.getEmpfaengerListeName());
        // New and delete both change the DA master file, so both buttons are hidden when it cannot
        // be written. Nothing in this class shows them again.
        if (!fileDA.canWrite()) {
            buttonDeleteDA.setVisible(false);
            buttonNewDA_.setVisible(false);
            }
    }

    // empfaengerChanged
    // weicht eine Empfaengerangabe in den Eingabefeldern von der analogen Empfaengerangabe 
    // aus der Konfigurationsdatei ab ?
    private boolean empfaengerChanged() {
        // No selection means there is nothing to compare, so nothing counts as changed; ok() then
        // skips the master-data write and exitForm closes without asking.
        int nIndex = comboDA_.getSelectedIndex();
        if (nIndex == -1)
            return false;
        Element empfaenger = aEmpfaenger_.get(nIndex);
        // The fields are checked in display order and the first difference returns true. Example:
        // if only the postcode field was edited, the first five checks pass, the PLZ check fails
        // and the method returns true.
        if (!editIK_.getText().equals(configFile_.getEmpfaengerIK(empfaenger)))
            return true;
        if (!editName_.getText().equals(configFile_.getEmpfaengerName(empfaenger)))
            return true;
        if (!editNameZusatz_.getText().equals(configFile_.getEmpfaengerNamenszusatz(empfaenger)))
            return true;
        if (!editStrasse_.getText().equals(configFile_.getEmpfaengerStrasse(empfaenger)))
            return true;
        if (!editHausNr_.getText().equals(configFile_.getEmpfaengerHausNr(empfaenger)))
            return true;
        if (!editPostfach_.getText().equals(configFile_.getEmpfaengerPostfach(empfaenger)))
            return true;
        if (!editPLZ_.getText().equals(configFile_.getEmpfaengerPLZ(empfaenger)))
            return true;
        if (!editOrt_.getText().equals(configFile_.getEmpfaengerOrt(empfaenger)))
            return true;
        return false;
    }

    // changeEmpfaenger
    // Empfaengerangaben in der Konfigurationsdatei ändern
    private void changeEmpfaenger() {
        // This overload goes the other way from the combo listener's
        // changeEmpfaenger(ActionEvent): it copies the field texts into the element. Without a
        // selection it writes nothing and does not save.
        int nIndex = comboDA_.getSelectedIndex();
        if (nIndex == -1)
            return;
        Element empfaenger = aEmpfaenger_.get(nIndex);
        configFile_.setEmpfaengerIK(empfaenger, editIK_.getText());
        configFile_.setEmpfaengerName(empfaenger, editName_.getText());
        configFile_.setEmpfaengerNamenszusatz(empfaenger, editNameZusatz_.getText());
        configFile_.setEmpfaengerStrasse(empfaenger, editStrasse_.getText());
        configFile_.setEmpfaengerHausNr(empfaenger, editHausNr_.getText());
        configFile_.setEmpfaengerPostfach(empfaenger, editPostfach_.getText());
        configFile_.setEmpfaengerPLZ(empfaenger, editPLZ_.getText());
        configFile_.setEmpfaengerOrt(empfaenger, editOrt_.getText());
        // The DA master file is written right after the eight setters. ok() only calls this method
        // when that file is writable.
        saveDAFile();
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // Expects the config file path as the only argument and prints a usage line otherwise.
        if (args.length == 0) {
            System.err.println("Aufruf: EmpfaengerDialog <Konfigurationsdatei>");
            return;
        }
        try {
            // Reading the config can throw PruefSummeException; that path prints the message and
            // returns without opening the dialog.
            KonfigDatei file = new KonfigDatei(args[0]);
            EmpfaengerDialog konfig = new EmpfaengerDialog(null, true, file);
            konfig.setVisible(true);
            // setVisible on the modal dialog blocks until it is hidden. The explicit exit then
            // ends the program, since the Swing event thread would otherwise keep the JVM running.
            System.exit(0);
        } catch (PruefSummeException ex) {
            System.err.println("Die Konfigurationsdatei ist ungültig:\n" + ex.getMessage());
        }
    }
    
    // makeObject - Objekt das die uebergebene Zeichenkette anzeigt
    private Object makeObject(final String item) {
        // The anonymous object keeps Object's identity equals, so two recipients with the same
        // name are still separate combo items, while toString gives the text the combo displays.
        return new Object() {
            public String toString() {
                return item;
            }
        };
    }
    
}
