/*
 * Builds a modal, fixed-size info dialog with three centred lines (program name, version with XML
 * version, and the environment passed in) inside an etched panel, plus an Ok button that only
 * hides the dialog.
 */
package de.pridatix.edmp.evl.gui;

import de.pridatix.edmp.evl.Main;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * Info-Dialog: Programmname, Version und Umgebung (Praxis bzw. Datenannahmestelle)
 */
public final class AboutDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public AboutDialog(MainFrame parent, boolean bDAUmgebung) {
        super(parent, true);
        setTitle("Info");
        setResizable(false);
        getContentPane().setLayout(new AbsoluteLayout());

        JPanel FRAME_INFO = new JPanel();
        FRAME_INFO.setBorder(BorderFactory.createEtchedBorder());
        FRAME_INFO.setLayout(new AbsoluteLayout());

        // The third line depends only on bDAUmgebung: true shows the Datenannahmestelle
        // environment, false the practice one.
        String[] aZeilen = {
            Main.cPROGRAMM,
            "Version " + Main.cVERSION + " (XML-Version " + Main.cVERSION_XML + ")",
            bDAUmgebung ? "Umgebung: Datenannahmestelle" : "Umgebung: Praxis"};
        for (int i = 0; i < aZeilen.length; i++) {
            JLabel label = new JLabel(aZeilen[i], SwingConstants.CENTER);
            // Only index 0, the program name, is bold at 14 pt; the other rows are plain 11 pt.
            // Rows start at y = 15, 40 and 65, which fits inside the 95-pixel-high panel.
            label.setFont(new Font("Dialog", i == 0 ? Font.BOLD : 0, i == 0 ? 14 : 11));
            FRAME_INFO.add(label, new AbsoluteConstraints(10, 15 + i * 25, 280, 20));
        }
        getContentPane().add(FRAME_INFO, new AbsoluteConstraints(10, 10, 300, 95));

        JButton buttonOK_ = new JButton("Ok");
        buttonOK_.setFont(new Font("Dialog", 0, 12));
        buttonOK_.setMnemonic('O');
        buttonOK_.setPreferredSize(new Dimension(100, 25));
        buttonOK_.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Hides the dialog without disposing it, so the same instance can be shown again.
                setVisible(false);
            }
        });
        // x = 110 with width 100 centres the button under the panel, which runs from 10 to 310
        // (centre 160).
        getContentPane().add(buttonOK_, new AbsoluteConstraints(110, 115, 100, -1));

        pack();
        setLocationRelativeTo(parent);
    }
}
