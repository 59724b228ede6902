/*
 * Builds and runs a fixed-size Swing window that takes an archive file or folder path, starts a
 * background run on it and reports the result. main creates the frame, parseOpt reads the command
 * line into the configuration and option fields, and initGUI copies them into the controls and
 * shows the window. dateiVorhanden re-checks the path field after every key, focus change and
 * chooser selection, and its result enables or disables starting. pruefsummeStarten locks the
 * input controls, configures a MainThread that holds this frame and starts it; pruefungBeenden
 * reports its return code, unlocks the controls and enables the viewer menus. The cancel button's
 * own label decides whether pressing it stops the run or exits the process with the last return
 * code.
 */
package de.pridatix.edmp.evl.gui;

import de.pridatix.edmp.evl.ErrorCode;
import de.pridatix.edmp.evl.MainThread;
import de.pridatix.edmp.evl.PruefSummeException;
import de.pridatix.edmp.evl.Steuerung;
import de.pridatix.edmp.evl.io.KonfigDatei;
import de.pridatix.edmp.evl.util.ProgressLogger;
import de.pridatix.pdfviewer.Main;

import gnu.getopt.Getopt;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.log4j.Logger;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Hauptklasse des EVL-Moduls
 * 
 */
public final class MainFrame extends JFrame {

 	private static final long serialVersionUID = 110L;
	private static final String cPROGRAMM = "KBV EVL-Modul";
	/**
	 * cBEENDEN and cABBRECHEN are compared against the cancel button's text in setCancelControls
	 * and abbruchOderEnde. The button state is therefore stored in its label, and changing either
	 * string changes both the label and that comparison.
	 */
	private static final String cBEENDEN = "Beenden";
	private static final String cABBRECHEN = "Abbrechen";
	private static final String cTTIP_BEENDEN = "Beendet das EVL-Modul";
	private static final Logger logger_ = Logger.getLogger(MainFrame.class);

	/**
	 * Tooltip the cancel button gets while a run is active. initGUI sets it according to the
	 * environment, before setCancelControls can switch the button to cABBRECHEN.
	 */
	private String  sToolTipAbbrechen_;
  /**
   * Last folder used in the file chooser. It becomes the start folder when the path field names
   * neither an existing file nor a folder.
   */
  protected File fileLastDir_;
    
	/**
	 * Configuration from the -c option. Every handler that reads it assumes it is set, which
	 * parseOpt ensures by ending the process when it is missing.
	 */
	private KonfigDatei konfigDatei_;
	/**
	 * Current path, written by parseOpt, dateiVorhanden, pruefsummeStarten, the chooser and
	 * setZipDatei. initGUI copies it into the path field only once.
	 */
	private String sZipDatei_;
	/**
	 * Command-line flags for -m, -r and -b. They take effect only when initGUI copies them into
	 * the check boxes, and -r and -b are ignored in the DA environment.
	 */
	private boolean bMove_ = false;
	private boolean bOverWrite_ = false;
	private boolean bBS_;
	/**
	 * Worker of the current run. It stays null until the first start and is afterwards only
	 * interrupted, never cleared.
	 */
	private MainThread threadPruefSumme_;
	/**
	 * Return code of the last finished run, used by exit() as the process exit code. It stays cOK
	 * if no run has finished.
	 */
	private int nRet_ = ErrorCode.cOK;
	private KBVFileFilter fileFilter_;

    /** Creates new form MainFrame */
    public MainFrame() {
        // The components must exist before anything else touches them; the filter is first needed
        // later, by setSelectFile.
        initComponents();
        String[] extensions = {"zip"};
        fileFilter_ = new KBVFileFilter(extensions);
        fileFilter_.setDescription("Archive");
    }
    
    /**
     * Creates every control, wires each listener to a handler method and places everything at
     * fixed pixel positions. Some initial states set here, such as the check boxes, are
     * overwritten by initGUI.
     */
    private void initComponents() {
        mainFrame = new JPanel();
        FRAME_DMP = new JPanel();
        editZipArchiv_ = new JTextField();
        buttonSelectZip_ = new JButton();
        checkMove_ = new JCheckBox();
        checkBSchreiben_ = new JCheckBox();
        checkOverWrite_ = new JCheckBox();
        FRAME_STATUS = new JPanel();
        LABEL_STATUS = new JLabel();
        labelStatus_ = new JLabel();
        LABEL_FORTSCHRITT = new JLabel();
        progressFortschritt_ = new JProgressBar();
        FRAME_ACTION = new JPanel();
        buttonStart_ = new JButton();
        buttonCancel_ = new JButton();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        menueSelectZipFileItem_ = new JMenuItem();
        separatorFile1 = new JSeparator();
        menuePrintBS_ = new JMenuItem();
        separatorFile2 = new JSeparator();
        exitMenuItem = new JMenuItem();
        editMenu = new JMenu();
        menueStartItem_ = new JMenuItem();
        menueCancelItem_ = new JMenuItem();
        separatorEdit1 = new JSeparator();
        menueEmpfaengerItem_ = new JMenuItem();
        menueAbsenderItem_ = new JMenuItem();
        showMenu = new JMenu();
        menueShowBSchreibenItem_ = new JMenuItem();
        menueShowEVLItem_ = new JMenuItem();
        helpMenu = new JMenu();
        contentsMenuItem_ = new JMenuItem();
        aboutMenuItem_ = new JMenuItem();

        setResizable(false);
        // Closing the window goes through exit(), so it ends the process with nRet_ even while a
        // run is active.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        // AbsoluteLayout places each child at the x, y, width and height given in its
        // AbsoluteConstraints, so no component moves when the content changes.
        getContentPane().setLayout(new AbsoluteLayout());

        mainFrame.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        mainFrame.setLayout(new AbsoluteLayout());

        // In Font("Dialog", 0, 11) the 0 is Font.PLAIN. The two zeros before it in
        // createTitledBorder are the default title justification and position.
        FRAME_DMP.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "ZIP-Archiv / Verzeichnis", 0, 0, new Font("Dialog", 0, 11)));
        FRAME_DMP.setFont(new Font("Dialog", 0, 11));
        FRAME_DMP.setLayout(new AbsoluteLayout());

        editZipArchiv_.setColumns(21);
        editZipArchiv_.setFont(new Font("Dialog", 0, 11));
        editZipArchiv_.setBorder(BorderFactory.createEtchedBorder());
        editZipArchiv_.setMaximumSize(new Dimension(260, 21));
        editZipArchiv_.setMinimumSize(new Dimension(260, 21));
        editZipArchiv_.setPreferredSize(new Dimension(172, 21));
        // Every focus change re-runs dateiVorhanden, so the status line and start controls follow
        // the typed path.
        editZipArchiv_.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                editZipArchiv_FocusGained(evt);
            }
         
            public void focusLost(FocusEvent evt) {
                editZipArchiv_FocusLost(evt);
            }
        });
        // On keyReleased the field already holds the new text, so each keystroke re-validates the
        // current path.
        editZipArchiv_.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                editZipArchiv_KeyReleased(evt);
            }
        });

        FRAME_DMP.add(editZipArchiv_, new AbsoluteConstraints(16, 25, 260, 21));

        buttonSelectZip_.setFont(new Font("Dialog", 0, 11));
        buttonSelectZip_.setText("...");
        buttonSelectZip_.setToolTipText("Auswählen eines einzelnen ZIP-Archivs bzw. eines eDMP-Ordners");
        buttonSelectZip_.setMaximumSize(new Dimension(35, 21));
        buttonSelectZip_.setMinimumSize(new Dimension(35, 21));
        buttonSelectZip_.setPreferredSize(new Dimension(35, 21));
        buttonSelectZip_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                zipDateiSelektion(evt);
            }
        });

        // A width or height of -1 makes AbsoluteLayout use the component's preferred size, here 35
        // by 21 from above.
        FRAME_DMP.add(buttonSelectZip_, new AbsoluteConstraints(280, 25, 35, -1));


        checkMove_.setFont(new Font("Dialog", 0, 11));
        // The selected defaults of checkMove_ and checkBSchreiben_ last only until initGUI sets
        // them from the command-line flags. Those flags are false unless -m and -b are given.
        checkMove_.setSelected(true);
        checkMove_.setText("ZIP-Archiv(e) nach der Bearbeitung verschieben");
        checkMove_.setToolTipText("");
        checkMove_.setHorizontalAlignment(SwingConstants.LEFT);
        checkMove_.setMargin(new Insets(2, 0, 2, 2));
        FRAME_DMP.add(checkMove_, new AbsoluteConstraints(16, 54, 300, 20));

        checkBSchreiben_.setFont(new Font("Dialog", 0, 11));
        checkBSchreiben_.setSelected(true);
        checkBSchreiben_.setText("Bestätigungsschreiben erzeugen und anzeigen");
        checkBSchreiben_.setToolTipText("");
        checkBSchreiben_.setHorizontalAlignment(SwingConstants.LEFT);
        checkBSchreiben_.setMargin(new Insets(2, 0, 2, 2));
        FRAME_DMP.add(checkBSchreiben_, new AbsoluteConstraints(16, 76, 300, 20));

        checkOverWrite_.setFont(new Font("Dialog", 0, 11));
        checkOverWrite_.setText("Vorhandene EVL-Liste im ZIP-Archiv überschreiben");
        checkOverWrite_.setToolTipText("");
        checkOverWrite_.setHorizontalAlignment(SwingConstants.LEFT);
        checkOverWrite_.setMargin(new Insets(2, 0, 2, 2));
        FRAME_DMP.add(checkOverWrite_, new AbsoluteConstraints(16, 98, 300, 20));

        mainFrame.add(FRAME_DMP, new AbsoluteConstraints(10, 8, 330, 130));
        FRAME_DMP.getAccessibleContext().setAccessibleName("Dokumentationsarchiv");
        FRAME_STATUS.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Status", 0, 0, new Font("Dialog", 0, 11)));
        FRAME_STATUS.setFont(new Font("Dialog", 0, 11));
        FRAME_STATUS.setLayout(new AbsoluteLayout());

        LABEL_STATUS.setFont(new Font("Dialog", 0, 11));
        LABEL_STATUS.setText("Status:");
        FRAME_STATUS.add(LABEL_STATUS, new AbsoluteConstraints(18, 20, 80, 20));

        labelStatus_.setFont(new Font("Dialog", 0, 11));
        labelStatus_.setText("Ok");
        FRAME_STATUS.add(labelStatus_, new AbsoluteConstraints(98, 20, 215, 20));

        LABEL_FORTSCHRITT.setFont(new Font("Dialog", 0, 11));
        LABEL_FORTSCHRITT.setText("Fortschritt:");
        FRAME_STATUS.add(LABEL_FORTSCHRITT, new AbsoluteConstraints(18, 50, 80, 20));
        LABEL_FORTSCHRITT.getAccessibleContext().setAccessibleName("Fortschritti:");

        progressFortschritt_.setFont(new Font("Dialog", 0, 11));
        progressFortschritt_.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        progressFortschritt_.setString("");
        progressFortschritt_.setStringPainted(true);
        FRAME_STATUS.add(progressFortschritt_, new AbsoluteConstraints(98, 50, 215, 20));

        mainFrame.add(FRAME_STATUS, new AbsoluteConstraints(10, 142, 330, 90));

        FRAME_ACTION.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "EVL-Generierung", 0, 0, new Font("Dialog", 0, 11)));
        FRAME_ACTION.setFont(new Font("Dialog", 0, 11));
        FRAME_ACTION.setLayout(new AbsoluteLayout());

        buttonStart_.setFont(new Font("Dialog", 0, 12));
        buttonStart_.setMnemonic('S');
        buttonStart_.setText(" Starten ");
        buttonStart_.setToolTipText("Startet eine EVL-Generierung");
        // Starting stays disabled until dateiVorhanden accepts a path.
        buttonStart_.setEnabled(false);
        buttonStart_.setMaximumSize(new Dimension(100, 25));
        buttonStart_.setMinimumSize(new Dimension(100, 25));
        buttonStart_.setPreferredSize(new Dimension(100, 25));
        buttonStart_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pruefsummeStarten(evt);
            }
        });

        FRAME_ACTION.add(buttonStart_, new AbsoluteConstraints(50, 26, 100, -1));

        // The cancel button gets no text here. The first setCancelControls call in initGUI sees a
        // label other than cBEENDEN and turns it into the Beenden button.
        buttonCancel_.setFont(new Font("Dialog", 0, 12));
        buttonCancel_.setToolTipText("");
        buttonCancel_.setMaximumSize(new Dimension(100, 25));
        buttonCancel_.setMinimumSize(new Dimension(100, 25));
        buttonCancel_.setPreferredSize(new Dimension(100, 25));
        // Passes the button's current label to abbruchOderEnde, which either exits or interrupts
        // the running worker.
        buttonCancel_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                abbruchOderEnde(evt);
            }
        });

        FRAME_ACTION.add(buttonCancel_, new AbsoluteConstraints(185, 26, 100, -1));

        mainFrame.add(FRAME_ACTION, new AbsoluteConstraints(10, 236, 330, 70));

        getContentPane().add(mainFrame, new AbsoluteConstraints(0, 0, 350, 316));

        fileMenu.setText("Datei");
        fileMenu.setFont(new Font("Dialog", 0, 12));

        menueSelectZipFileItem_.setFont(new Font("Dialog", 0, 12));
        menueSelectZipFileItem_.setMnemonic('P');
        menueSelectZipFileItem_.setText("ZIP-Archiv selektieren...");
        menueSelectZipFileItem_.setToolTipText("Auswählen eines einzelnen ZIP-Archivs bzw. eines ZIP-Ordners");
        menueSelectZipFileItem_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                zipDateiSelektion(evt);
            }
        });

        fileMenu.add(menueSelectZipFileItem_);
        menueSelectZipFileItem_.getAccessibleContext().setAccessibleDescription("Auswählen eines einzelnen ZIP-Archivs bzw. eines Ordners");
        fileMenu.add(separatorFile1);

        menuePrintBS_.setFont(new Font("Dialog", 0, 12));
        menuePrintBS_.setMnemonic('P');
        menuePrintBS_.setText("Bestätigungsschreiben drucken...");
        menuePrintBS_.setToolTipText("Druckt das Bestätigungsschreiben");
        // Printing and both viewer items start disabled. enableShowMenu turns them on after a run,
        // but only when the generated files exist.
        menuePrintBS_.setEnabled(false);
        menuePrintBS_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                menuePrintBS(evt);
            }
        });

        fileMenu.add(menuePrintBS_);
        fileMenu.add(separatorFile2);

        exitMenuItem.setFont(new Font("Dialog", 0, 12));
        exitMenuItem.setMnemonic('B');
        exitMenuItem.setText("Beenden");
        exitMenuItem.setToolTipText("Beendet das KBV-EVL-Modul");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItem(evt);
            }
        });

        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        editMenu.setText("EVL");
        editMenu.setFont(new Font("Dialog", 0, 12));

        // F2 triggers the same handler as the start button. This item is enabled and disabled
        // together with the button.
        menueStartItem_.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        menueStartItem_.setFont(new Font("Dialog", 0, 12));
        menueStartItem_.setMnemonic('S');
        menueStartItem_.setText("Generieren");
        menueStartItem_.setToolTipText("Startet die Generierung der eVersandliste");
        menueStartItem_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pruefsummeStarten(evt);
            }
        });

        editMenu.add(menueStartItem_);
        menueStartItem_.getAccessibleContext().setAccessibleDescription("Startet die Erstellung der eVersandliste");
        menueCancelItem_.setFont(new Font("Dialog", 0, 12));
        menueCancelItem_.setMnemonic('A');
        menueCancelItem_.setText("Abbruch");
        menueCancelItem_.setToolTipText("Bricht eine laufende EVL-Generierung ab");
        // This item is enabled only while the cancel button reads cABBRECHEN; setCancelControls
        // keeps the two in step.
        menueCancelItem_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pruefsummeAbbrechen(evt);
            }
        });

        editMenu.add(menueCancelItem_);
        editMenu.add(separatorEdit1);

        menueEmpfaengerItem_.setFont(new Font("Dialog", 0, 12));
        menueEmpfaengerItem_.setMnemonic('O');
        menueEmpfaengerItem_.setText("Empfänger...");
        menueEmpfaengerItem_.setToolTipText("Zeigt die Empfängerdaten");
        menueEmpfaengerItem_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editEmpfaenger(evt);
            }
        });

        editMenu.add(menueEmpfaengerItem_);

        menueAbsenderItem_.setFont(new Font("Dialog", 0, 12));
        menueAbsenderItem_.setMnemonic('O');
        menueAbsenderItem_.setText("Absender...");
        menueAbsenderItem_.setToolTipText("Zeigt die Absenderdaten");
        menueAbsenderItem_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                editAbsender(evt);
            }
        });

        editMenu.add(menueAbsenderItem_);

        menuBar.add(editMenu);

        showMenu.setText("Ansicht");
        showMenu.setFont(new Font("Dialog", 0, 12));

        menueShowBSchreibenItem_.setFont(new Font("Dialog", 0, 12));
        menueShowBSchreibenItem_.setText("Bestätigungsschreiben");
        menueShowBSchreibenItem_.setToolTipText("Bestätigungsschreiben anzeigen");
        menueShowBSchreibenItem_.setEnabled(false);
        menueShowBSchreibenItem_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showBestaetigung(evt);
            }
        });

        showMenu.add(menueShowBSchreibenItem_);

        menueShowEVLItem_.setFont(new Font("Dialog", 0, 12));
        menueShowEVLItem_.setText("eVersandliste");
        menueShowEVLItem_.setToolTipText("eVersandliste anzeigen");
        menueShowEVLItem_.setEnabled(false);
        menueShowEVLItem_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showEVL(evt);
            }
        });

        showMenu.add(menueShowEVLItem_);

        menuBar.add(showMenu);

        helpMenu.setText("Hilfe");
        helpMenu.setToolTipText("");
        helpMenu.setFont(new Font("Dialog", 0, 12));

        contentsMenuItem_.setFont(new Font("Dialog", 0, 12));
        contentsMenuItem_.setMnemonic('H');
        contentsMenuItem_.setText("Hilfe");
        contentsMenuItem_.setToolTipText("Zeigt die Hilfe");
        contentsMenuItem_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showHilfe(evt);
            }
        });

        helpMenu.add(contentsMenuItem_);

        aboutMenuItem_.setFont(new Font("Dialog", 0, 12));
        aboutMenuItem_.setMnemonic('I');
        aboutMenuItem_.setText("Info");
        aboutMenuItem_.setToolTipText("Info über das KBV-EVL-Modul");
        aboutMenuItem_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                aboutMenuItem(evt);
            }
        });

        helpMenu.add(aboutMenuItem_);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        pack();
    }

    private void editZipArchiv_FocusGained(FocusEvent evt) {
        dateiVorhanden();
    }

    /**
     * Prints the stored report kept next to the confirmation letter, whose name is the letter path
     * with its last extension replaced by .print. For example, out/schreiben.pdf gives
     * out/schreiben.print, and a path without any dot just gets .print appended.
     */
    private void menuePrintBS(ActionEvent evt) { 
			 int nPos = konfigDatei_.getBestaetigungsSchreiben().lastIndexOf( '.' );
			 String sFile;
			 
			 if (nPos == -1)
			   sFile = konfigDatei_.getBestaetigungsSchreiben() + ".print";
			 else
			   sFile = konfigDatei_.getBestaetigungsSchreiben().substring(0, nPos) + ".print";

			 try {
		     // The file is read as a serialized JasperPrint. A missing or unreadable file raises
		     // JRException and ends in the message below.
		     JasperPrint print = (JasperPrint)JRLoader.loadObject(sFile);
		     JasperPrintManager.printReport(print, (evt != null));
				 // der Druckdialog erscheint nur bei expliziter Anforderung über das Menü
				} 
			 catch (JRException e) {
				 // Print errors are shown with an information icon and do not change nRet_.
				 JOptionPane.showMessageDialog(
						 this,
						 "Fehler beim Drucken des Bestätigungsschreibens!\n" + e.getMessage(),
						 "EVL-Modul",
						 JOptionPane.INFORMATION_MESSAGE);
			 }
		}

    private void showEVL(ActionEvent evt) {
	  	showListe( konfigDatei_.getEVersandlistePdf() );
    }

    /**
     * Only sets the worker's interrupt flag. The controls stay locked until pruefungBeenden is
     * called.
     */
    private void pruefsummeAbbrechen(ActionEvent evt) {
			threadPruefSumme_.interrupt();
    }

    private void editZipArchiv_KeyReleased(KeyEvent evt) {
        dateiVorhanden();
    }

    private void editZipArchiv_FocusLost(FocusEvent evt) {
        dateiVorhanden();
    }

    private void showHilfe(ActionEvent evt) {
        showHilfe();
    }

    private void showBestaetigung(ActionEvent evt) {
        showListe( konfigDatei_.getBestaetigungsSchreiben() );
    }

    private void abbruchOderEnde(ActionEvent evt) {
        abbruchOderEnde(buttonCancel_.getText());
    }

    /**
     * Re-reads the field and checks the path once more at start time, then locks the controls and
     * launches the worker.
     */
    private void pruefsummeStarten(ActionEvent evt) {
			File zipFile;
			
			sZipDatei_ = editZipArchiv_.getText();

			zipFile = new File(sZipDatei_);
			if (! zipFile.exists())
			{
		 		JOptionPane.showMessageDialog(
			 		this,
			 		"Das Archiv bzw. das Verzeichnis '" + sZipDatei_ + "' existiert nicht!.\n"
				  			+ "Bitte überprüfen Sie Ihre Angaben!" ,
			 		"EVL-Modul",
			 		JOptionPane.ERROR_MESSAGE);
		 		return;
			}
			
			// Only plain files are opened as ZIP; a folder goes to the worker unchecked. Opening
			// the ZipFile and reading its entry count rejects damaged or non-ZIP files before any
			// control is locked, and the finally block closes the file in every case.
			if (zipFile.isFile())
			{
			  try {
          ZipFile zip = new ZipFile(zipFile);
          try {
            zip.size();
          }
          finally {
            zip.close();
          }
        }
			  catch (IOException ex) {
			    JOptionPane.showMessageDialog(
				      this,
				      "Das Archiv ist ungültig und kann nicht geöffnet werden.\n"
					  			+ "Bitte überprüfen Sie das Archiv!" ,
				      "EVL-Modul",
				      JOptionPane.ERROR_MESSAGE);
			    return;
			  }
			}
			
      // Because the controls are locked before the worker exists, the error path below must unlock
      // them again. pruefungBeenden does that through enablePruefung and a second
      // setCancelControls.
      disableSelection();
			disablePruefung();
			// Turns the cancel button from Beenden into Abbrechen and enables the Abbruch menu
			// item. pruefungBeenden makes the matching second call.
			setCancelControls(buttonCancel_, menueCancelItem_);

			try {
	  		// The worker gets the absolute path, not the text as typed, together with this frame.
	  		threadPruefSumme_ = new MainThread(konfigDatei_, zipFile.getAbsolutePath(), this);
	  		Steuerung steuerung = threadPruefSumme_.getSteuerung();
	  		
	  		steuerung.setGeneriereBestaetigungsSchreiben(checkBSchreiben_.isSelected());
        // The PDF list is always requested and the XML list never, whatever the options. The other
        // switches copy the check box values at this moment as primitives, so ticking a box during
        // the run does not reach this Steuerung.
        steuerung.setGeneriereEVersandlistePDF(true);
        steuerung.setGeneriereEVersandlisteXML(false);
        steuerung.setMoveZip(checkMove_.isSelected());
        steuerung.setOverWriteEVL(checkOverWrite_.isSelected());
        // Progress is reported through a ProgressLogger built around this frame's progress bar.
        steuerung.setProgressLogger(new ProgressLogger(progressFortschritt_));

        // The status text is set before start, so it is already showing when the worker begins.
        labelStatus_.setText("In Bearbeitung ...");
  		  threadPruefSumme_.start();
        }
			catch (PruefSummeException ex) {
	  		// A failure to build the worker is reported like a finished run with cCANCEL_ERROR,
	  		// which also sets nRet_ and unlocks the controls. For example, exception text "xyz"
	  		// shows the status "Abbruch Fehler! Errorlevel 3".
	  		pruefungBeenden(ErrorCode.cCANCEL_ERROR, "Abbruch Fehler!\n" + ex.getMessage());
        }
    }

    /**
     * Any exception while building or showing the dialog is reported as an unreadable recipient
     * list. It is both shown to the user and logged.
     */
    private void editEmpfaenger(ActionEvent evt) { 
        try {
            EmpfaengerDialog dialog = new EmpfaengerDialog(this, true, konfigDatei_);
            dialog.setVisible(true);
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(
                this,
                "Die Empfängerliste konnte nicht korrekt gelesen werden!\n" +
                "Bitte überprüfen Sie die Empfängerliste: " + konfigDatei_.getEmpfaengerListeName() +
                "\noder ersetzen Sie diese mit der Empfängerliste aus dem Installationsarchiv.",
                "EVL-Modul",
                JOptionPane.ERROR_MESSAGE);
            logger_.error(ex);
        }
    }

    /**
     * The "..." button and the menu item both end here, and both files and folders can be chosen.
     */
    private void zipDateiSelektion(ActionEvent evt) {
        setSelectFile(JFileChooser.FILES_AND_DIRECTORIES);
    }

    private void aboutMenuItem(ActionEvent evt) {
        // The info dialog is told whether the DA environment is active.
        AboutDialog dialog = new AboutDialog(this, konfigDatei_.isDAUmgebung());
        dialog.setVisible(true);
    }

    private void exitMenuItem(ActionEvent evt) {
        exit();
    }

    private void exitForm(WindowEvent evt) {
        exit();
    }

    private void editAbsender(ActionEvent evt) { 
        AbsenderDialog absenderdialog = new AbsenderDialog(this, true, konfigDatei_);
        absenderdialog.setVisible(true);
    }

    // Variablendeklaration - nicht modifizieren
    private JPanel FRAME_ACTION;
    private JPanel FRAME_DMP;
    private JPanel FRAME_STATUS;
    private JLabel LABEL_FORTSCHRITT;
    private JLabel LABEL_STATUS;
    private JPanel mainFrame;
    private JMenuItem aboutMenuItem_;
    private JButton buttonCancel_;
    private JButton buttonSelectZip_;
    private JButton buttonStart_;
    private JCheckBox checkBSchreiben_;
    private JCheckBox checkMove_;
    private JCheckBox checkOverWrite_;
    private JMenuItem contentsMenuItem_;
    private JMenu editMenu;
    private JTextField editZipArchiv_;
    private JMenuItem exitMenuItem;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JLabel labelStatus_;
    private JMenuBar menuBar;
    private JMenuItem menueAbsenderItem_;
    private JMenuItem menueCancelItem_;
    private JMenuItem menueEmpfaengerItem_;
    private JMenuItem menuePrintBS_;
    private JMenuItem menueSelectZipFileItem_;
    private JMenuItem menueShowBSchreibenItem_;
    private JMenuItem menueShowEVLItem_;
    private JMenuItem menueStartItem_;
    private JProgressBar progressFortschritt_;
    private JSeparator separatorEdit1;
    private JSeparator separatorFile1;
    private JSeparator separatorFile2;
    private JMenu showMenu;

   /**
    * Main
    * 
    * Parameter:
    *  -b Bestätigungsschreiben generieren und anzeigen
    *  -c Konfigurationsdatei mit Pfad (Pflicht)
    *  -m ZIP-Archiv nach der Bearbeitung verschieben
    *  -r vorhandene EVL-Liste im ZIP-Archiv überschreiben
    *  -z ZIP-Datei
    *
    * @param   args the command line arguments
    */
    public static void main(String args[]) {
      MainFrame  evl;

      // Order matters here. The constructor builds the controls, parseOpt fills konfigDatei_ and
      // the flags, and initGUI reads both. parseOpt ends the process on bad input, so initGUI
      // never runs without a configuration.
      evl = new MainFrame();  
      evl.parseOpt(args);
      evl.initGUI();
    }
   
    /**
     * Parametrisierung mit Hilfe der Kommandozeile 
     */
    private void parseOpt(String[] args) {
    	
   		// In "bc:mrz:" a letter followed by a colon takes a value, so -c and -z need an argument,
   		// as in -c evl.cfg -m -z daten.zip.
   		Getopt g = new Getopt(cPROGRAMM, args, "bc:mrz:");
   		
     	try
   	  {
       	int c;
       	
      	// Getopt prints no message of its own here. An unknown option or a missing value returns a
      	// code the switch does not list, and getOptopt supplies the option character for the
      	// exception text.
      	g.setOpterr(false);
      	while ((c = g.getopt()) != -1) {
         	switch (c) {
				    case 'b':
				    	bBS_ = true;
				      break;
						case 'c':
							// A repeated -c replaces the earlier configuration, so only the last
							// one is kept.
							konfigDatei_ = new KonfigDatei(g.getOptarg());
				      break;
				    case 'm':
				    	bMove_ = true;
				      break;
				    case 'r':
				    	bOverWrite_ = true;
				      break;
				    case 'z':
				    	sZipDatei_ = g.getOptarg();
				      break;
				  	default:
				  		throw new PruefSummeException("\nFehlerhafte Kommandozeile: Unbekannte Option \"-" + (char)g.getOptopt() + "\"\n");
         	}
    	  }
     		
      	// This is checked after the loop, so -c may appear anywhere on the command line.
      	if (konfigDatei_ == null)
      		throw new PruefSummeException("\nFehlerhafte Kommandozeile: Die Konfigurationsatei fehlt.\n");
      }
     	catch (PruefSummeException ex) {
     		// exit(ex) shows the message and ends the process. The look and feel is not set yet at
     		// this point, so the dialog uses the default one.
     		exit(ex);
      }
    }

   /**
    * Prüft das Vorhandensein einer Datei. Beim Fehlerfall wird
    * der Text in der Statuszeile ausgegeben bzw. gelöscht.
    * 
    * @return  true : Datei vorhanden, false : Datei fehlt
    */
    private boolean dateiVorhanden()
		{
     	// Outcomes: empty text disables starting and shows Bereit, and a folder is accepted. A
     	// path that is neither folder nor file shows "Das Archiv existiert nicht!", and a 0-byte
     	// file shows "Die Datei ist leer!". Any other file is accepted without its contents being
     	// checked.
     	boolean bOk = true;
     	String  sMessage = null;
     	File file;

     	// waehrend einer laufenden Pruefung bleibt alles gesperrt
     	if (! editZipArchiv_.isEditable())
     		return false;
     	sZipDatei_ = editZipArchiv_.getText();
     	if ((sZipDatei_ == null) || (sZipDatei_.length() == 0))
     		bOk = false;
     	else {
     		file = new File(sZipDatei_);
     		// A folder is accepted before the file checks run, so the length test applies only to
     		// regular files.
     		if (file.isDirectory())
        	bOk = true;
      	else
      		if (! file.isFile()) {
		    		sMessage = "Das Archiv existiert nicht!";
      			bOk = false;
      		}
      		else
      			if (file.length() == 0) {
			  			sMessage = "Die Datei ist leer!";
      				bOk = false;
      			}
      }
     	// setInfos turns a null message into Bereit, so a valid path and an empty field both show
     	// Bereit.
     	setInfos(sMessage);

     	// Success calls enablePruefung, which also unlocks the selection controls and clears the
     	// progress bar. Failure only disables the start controls.
     	if (bOk)
     		enablePruefung();
			else
				disablePruefung();
			return (bOk);
		}
    
    private void setInfos(String sMessage) 
		{
    	if (sMessage == null)
      	labelStatus_.setText("Bereit");
      else
				labelStatus_.setText(sMessage);
		}

  /**
   * Prozedur wird nach Beendigung der Verarbeitung gerufen. 
   */
  public void pruefungBeenden(int nRet, String sMessage)
  {
  	// Stores the code for the later exit, then sets the status and message text. The two
  	// comparison codes build their own text and ignore sMessage, and cOK keeps sMessage. Any other
  	// code shows the first line of sMessage followed by Errorlevel 3.
  	nRet_ = nRet;
  	switch (nRet_)
  	{
	    case ErrorCode.cOK :
				labelStatus_.setText("Ok");
    		// The bar is filled here, but enablePruefung resets it to 0 once the modal dialog
    		// below is closed.
    		progressFortschritt_.setValue(progressFortschritt_.getMaximum());
    		break;
	    case ErrorCode.cVERGLEICH_NOT_OK :
				sMessage = "Der Vergleich der Gesamtprüfsumme ist nicht erfolgreich.\n" +
					"Der Vergleich der Dateiprüfsumme ist erfolgreich.\n" +
					"Errorlevel " + nRet_;
				labelStatus_.setText("Gesamtprüfsumme unterschiedlich. Errorlevel " + nRet_);
		    break;
	    case ErrorCode.cDATEI_VERGLEICH_NOT_OK :
				sMessage = "Der Vergleich der Gesamtprüfsumme ist nicht erfolgreich.\n" +
					"Der Vergleich der Dateiprüfsumme ist nicht erfolgreich.\n" +
					"Errorlevel " + nRet_;
				labelStatus_.setText("Dateiprüfsumme unterschiedlich. Errorlevel " + nRet_);
		    break;
	    default :
	    	// With nPos > 0 the status keeps everything up to the first line break. A message that
	    	// starts with a break, or has none, is shown whole.
	    	int nPos = sMessage.indexOf('\n');
	    	if (nPos > 0)
					labelStatus_.setText(sMessage.substring(0, nPos) + " Errorlevel 3");
				else
					labelStatus_.setText(sMessage + " Errorlevel 3");
				break;
  	}
  	if (nRet_ == ErrorCode.cOK)
  	{
  		// The letter prompt appears only when the letter box was ticked and the DA environment is
  		// off, and the letter opens only if the user confirms with OK. In every other cOK case,
  		// sMessage is shown as it is.
  		if (checkBSchreiben_.isSelected() && (! konfigDatei_.isDAUmgebung()))
  		{
  			sMessage += "\n\nBitte drucken Sie das gleich erscheinende Bestätigungsschreiben über den Menüpunkt";
  			sMessage += "\nDatei/Drucken aus und unterschreiben Sie es.\n\nZum Anzeigen bitte OK drücken.";
		    // nRet is reused here for the dialog answer. nRet_ was already stored, so the exit
		    // code is unaffected.
		    nRet = JOptionPane.showConfirmDialog(
		                   this, sMessage, "EVL-Modul",
		                   JOptionPane.OK_CANCEL_OPTION,
		                   JOptionPane.INFORMATION_MESSAGE);
		    if (nRet == JOptionPane.OK_OPTION)
			    new Main(konfigDatei_.getBestaetigungsSchreiben(), this);
  		}
  		else
	   		JOptionPane.showMessageDialog(
			   		this,
			   	  sMessage,
			   		"EVL-Modul",
			   		JOptionPane.INFORMATION_MESSAGE);
  	}
  	else
	 		JOptionPane.showMessageDialog(
			 		this,
			 		sMessage,
			 		"EVL-Modul",
			 		JOptionPane.ERROR_MESSAGE	);
  	// Order matters: enablePruefung makes the path field editable again before dateiVorhanden,
  	// which would otherwise return at once. setCancelControls then flips Abbrechen back to
  	// Beenden.
  	enablePruefung();
  	setCancelControls(buttonCancel_, menueCancelItem_);  	
  	enableShowMenu();
  	dateiVorhanden();
  }

  private void disableSelection()
	{
  	buttonSelectZip_.setEnabled(false);
  	menueSelectZipFileItem_.setEnabled(false);
  	// A read-only path field is also what dateiVorhanden treats as the sign that a run is active.
  	editZipArchiv_.setEditable(false);
	}

  private void disablePruefung()
	{
  	buttonStart_.setEnabled(false);
  	menueStartItem_.setEnabled(false);
	}
  
  /**
   * Unlocks both the start and the selection controls and empties the progress bar, undoing
   * disableSelection and disablePruefung together.
   */
  private void enablePruefung()
  {
  	buttonStart_.setEnabled(true);
  	menueStartItem_.setEnabled(true);
  	
  	buttonSelectZip_.setEnabled(true);
  	menueSelectZipFileItem_.setEnabled(true);
  	editZipArchiv_.setEditable(true);

		progressFortschritt_.setValue(0);
  	progressFortschritt_.setString("");
}
  
  /**
   * Requires konfigDatei_ to be set, since setTitel and isDAUmgebung read it immediately.
   */
  public void initGUI()
  {
		setLookAndFeel();
   	if (sZipDatei_ != null)
    	editZipArchiv_.setText(sZipDatei_);
   	setTitel();

		// Anpassungen für die DA-Umgebung
   	if (konfigDatei_.isDAUmgebung())
   	{
   		// In the DA environment, printing, sender data and the letter item are hidden. The letter
   		// and overwrite boxes are forced off and locked, and the texts describe a check instead of
   		// a generation, so the -b and -r flags have no effect.
   		menuePrintBS_.setVisible(false);
   		separatorFile2.setVisible(false);
   		menueAbsenderItem_.setVisible(false);
   		menueStartItem_.setText("Prüfen");
   		menueStartItem_.setToolTipText("Startet die Prüfsummenprüfung der eVersandliste");
   		menueShowBSchreibenItem_.setVisible(false);
   		checkBSchreiben_.setEnabled(false);
   		checkBSchreiben_.setSelected(false);
   		checkOverWrite_.setEnabled(false);
   		checkOverWrite_.setSelected(false);
   	 	sToolTipAbbrechen_ = "Bricht eine laufende EVL-Prüfung ab";
   	  try {
		   	   // FRAME_ACTION's border comes from createTitledBorder in initComponents, so the
		   	   // cast holds. Any exception simply leaves the old title in place.
		   	   TitledBorder border = (TitledBorder)FRAME_ACTION.getBorder();
 			  	 border.setTitle("EVL-Prüfung");
   	  }
   	  catch (Exception ex) {
   	  	
   	  }
   		buttonStart_.setToolTipText("Startet eine EVL-Prüfung");
   	}
   	else
   	{
   		checkBSchreiben_.setSelected(bBS_);
   		checkOverWrite_.setSelected(bOverWrite_);
   	 	sToolTipAbbrechen_ = "Bricht eine laufende EVL-Generierung ab";
   	}
   	// The -m flag applies in both environments.
   	checkMove_.setSelected(bMove_);
   	
		// sToolTipAbbrechen_ is already set at this point. This first toggle turns the still empty
		// label into Beenden and disables the Abbruch item.
		setCancelControls(buttonCancel_, menueCancelItem_);
		
   	// The window is centred on screen. The first path check runs after it is visible and can
   	// enable starting at once when -z named a valid path.
   	setLocationRelativeTo(null);
		setVisible(true);
   	progressFortschritt_.setString("");
   	dateiVorhanden();
   	
   	// The read-only notice is only a warning; all controls remain usable afterwards.
   	if (konfigDatei_.isReadOnly())
		{
		  JOptionPane.showMessageDialog(
		 		this,
		 	  "Die Konfigurationsdatei kann nicht modifiziert werden!\n" +
		 	  "Dadurch sind Änderungen an den Absender- und Empfänger-Angaben nicht möglich.\n" +
		 	  "Bitte entfernen Sie ggf. den Schreibschutz.",
		 		"EVL-Modul",
		 		JOptionPane.WARNING_MESSAGE	);
	  }
  }

  /**
   * Only existing files enable their items. A null path leaves that item's state unchanged, so
   * items enabled by an earlier run stay enabled.
   */
  protected void enableShowMenu()
  {
    if (konfigDatei_.getBestaetigungsSchreiben() != null)
    {
	    File file = new File(konfigDatei_.getBestaetigungsSchreiben());
   	  menueShowBSchreibenItem_.setEnabled(file.exists());
   	  menuePrintBS_.setEnabled(file.exists());
    }
    if (konfigDatei_.getEVersandlistePdf() != null)
    {
  	  File file = new File(konfigDatei_.getEVersandlistePdf());
    	menueShowEVLItem_.setEnabled(file.exists());
    }
  }

  private void setTitel()
	{
  	// For example, environment X and version V give the title "EVL-Modul X V".
  	setTitle( "EVL-Modul " + konfigDatei_.getUmgebung() + ' ' + de.pridatix.edmp.evl.Main.cVERSION );
	}
	
  /**
   * Toggles on the button's label. cBEENDEN becomes cABBRECHEN with mnemonic A and enables
   * menuItem; any other label becomes cBEENDEN with mnemonic B and disables it. Calls must
   * alternate between start and end, otherwise the two controls show the opposite state.
   */
  private void setCancelControls(JButton button, JMenuItem menuItem)
	{
  	if (button.getText().equals(cBEENDEN))
 		{
  		button.setMnemonic('A');
  	 	button.setText(cABBRECHEN);
   		button.setToolTipText(sToolTipAbbrechen_);
   		menuItem.setEnabled(true);
 		}
 		else
 		{
  	 		button.setMnemonic('B');
   			button.setText(cBEENDEN);
   			button.setToolTipText(cTTIP_BEENDEN);
  	 		menuItem.setEnabled(false);
 		}
	}

  public void setLookAndFeel() 
	{
    try { 
      // A failing system look and feel is only printed to stderr, and the default stays active.
      UIManager.setLookAndFeel(
				UIManager.getSystemLookAndFeelClassName());

      SwingUtilities.updateComponentTreeUI(this);  
    } 
    catch (Exception e) { 
      System.err.println(e.getMessage());
    }
  }
  
  /**
   * Hands the path and this frame to the viewer Main. It is used for the letter, the list and the
   * help file.
   */
  private void showListe(String sPath)
	{
  	new Main(sPath, this);
	}
  
  private void showHilfe()
	{
    String sPfad = konfigDatei_.getDoku();
    // A missing or empty doku setting falls back to the relative path Doku/Anwenderhandbuch.pdf.
    if ((sPfad == null) || (sPfad.length() == 0))
      sPfad = "Doku/Anwenderhandbuch.pdf";
    showListe(sPfad);
	}

  private void abbruchOderEnde(String sStatus)
  {
    // The label is the state: Beenden means no run is active, so the process ends; otherwise the
    // worker is interrupted.
    if (sStatus.equals(cBEENDEN))
   		exit();
   	else
    	threadPruefSumme_.interrupt();
  }
  
  private void exit()
	{
    logger_.info("### Log-Ende EVL-Modul: " + de.pridatix.edmp.evl.Main.cVERSION);
    logger_.info("ReturnCode: " + nRet_);
    // The exit code is that of the last finished run, or cOK if none has finished.
    System.exit(nRet_);
	}

	private void exit(PruefSummeException ex)
	{
    // The cause is logged only when Steuerung.bCanLog_ is set. The exit code is always
    // cCANCEL_ERROR, whatever nRet_ holds.
    if ((ex.getCause() != null) && Steuerung.bCanLog_)
     logger_.error(ex.getMessage(), ex.getCause());

    JOptionPane.showMessageDialog(this, ex.getMessage(), "EVL-Modul", JOptionPane.ERROR_MESSAGE );
    System.exit(ErrorCode.cCANCEL_ERROR);
  }
  

	public KonfigDatei getKonfigDatei() {
			return konfigDatei_;
	}
	
	public void setKonfigDatei(KonfigDatei konfigDatei) {
			konfigDatei_ = konfigDatei;
	}
	
	public String getZipDatei() {
			return sZipDatei_;
	}
	
	/**
	 * Setting the path here updates neither the text field nor the start controls.
	 */
	public void setZipDatei(String zipDatei) {
			sZipDatei_ = zipDatei;
	}

 	/**
   * Diese Methode setzt die Selektion auf ein Verzeichnis/eine Datei
   * Parameters: FileChooser.MODE
   * 
   */
  private void setSelectFile(int nMode) {
  	JFileChooser chooser;
  	
  	// The start folder comes from the field. A folder is used as it is, and an existing file gives
  	// its parent folder, which is also remembered. Anything else falls back to fileLastDir_.
  	chooser = new JFileChooser();
 		chooser.setFileSelectionMode(nMode);

		if (editZipArchiv_.getText() != null)
 		{
			File fileSelect = new File( editZipArchiv_.getText() );
			
			if (fileSelect.isDirectory())
				chooser.setCurrentDirectory(fileSelect);
			else if (fileSelect.isFile())
			{
				if (fileSelect.getParentFile() != null)
				{
					chooser.setCurrentDirectory(fileSelect.getParentFile());
					fileLastDir_ = fileSelect.getParentFile();
				}
				if (fileSelect.exists())
					chooser.setSelectedFile(fileSelect);
			}
			else if (fileLastDir_ != null)
		    chooser.setCurrentDirectory(fileLastDir_);
		}
    // The filter limits the listed files to zip archives, while folders stay selectable because of
    // the mode set above.
    if (fileFilter_ != null)
    	chooser.setFileFilter(fileFilter_);

    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
  	{
    	// The absolute path replaces the field text. setText fires no key or focus event, so
    	// dateiVorhanden is called explicitly to update the status and start controls.
    	sZipDatei_ = chooser.getSelectedFile().getAbsolutePath();
    	editZipArchiv_.setText(sZipDatei_);
    	File file = new File(sZipDatei_);
    	if (file.getParentFile() != null)
    		fileLastDir_ = file.getParentFile();
      dateiVorhanden();
  	}
  }
}
