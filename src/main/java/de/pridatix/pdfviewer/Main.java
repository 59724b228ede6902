/*
 * Opens a non-modal dialog owned by the given frame, with the path as its title, and shows a PDF
 * in it. PDFBox loads the file and renders each page at 96 DPI into an image label, and the labels
 * are stacked top to bottom in a scroll pane. The document is closed as soon as rendering ends,
 * because only the images are kept. If loading or rendering fails, an error box appears over the
 * owner and the dialog is never shown.
 */
package de.pridatix.pdfviewer;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Zeigt eine PDF-Datei (Bestaetigungsschreiben, eVersandliste, Anwenderhandbuch)
 * in einem Fenster ueber dem Hauptfenster an; die Seiten rendert PDFBox.
 */
public class Main extends JDialog {

    private static final long serialVersionUID = 1L;

    public Main(String sPfad, JFrame owner) {
        // The false argument makes the dialog non-modal, so the owner frame stays usable while the
        // PDF is open.
        super(owner, sPfad, false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE); // Seitenbilder beim Schliessen freigeben
        JPanel panelSeiten = new JPanel();
        panelSeiten.setLayout(new BoxLayout(panelSeiten, BoxLayout.Y_AXIS));
        try {
            PDDocument document = PDDocument.load(new File(sPfad));
            try {
                PDFRenderer renderer = new PDFRenderer(document);
                // Pages are rendered in index order, so page i sits at position i in the vertical
                // box.
                for (int i = 0; i < document.getNumberOfPages(); i++)
                    panelSeiten.add(new JLabel(new ImageIcon(renderer.renderImageWithDPI(i, 96))));
            }
            finally {
                // Runs even when rendering a page throws, so the PDDocument is never left open;
                // the labels hold finished images and no longer need it.
                document.close();
            }
        }
        catch (IOException ex) {
            JOptionPane.showMessageDialog(owner,
                "Die Datei '" + sPfad + "' kann nicht angezeigt werden!\n" + ex.getMessage(),
                "EVL-Modul",
                JOptionPane.ERROR_MESSAGE);
            // Returning here leaves the dialog built but never made visible.
            return;
        }
        JScrollPane scrollPane = new JScrollPane(panelSeiten);
        // Scrolls 16 pixels per wheel or arrow step instead of the much smaller default.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        getContentPane().add(scrollPane);
        setSize(new Dimension(840, 900));
        setLocationRelativeTo(owner);
        setVisible(true);
    }
}
