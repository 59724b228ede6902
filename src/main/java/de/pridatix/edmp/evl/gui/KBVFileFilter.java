/*
 * File filter for a Swing file chooser that accepts every directory, so the user can still
 * navigate. It also accepts any file whose name ends in a dot plus one of the given extensions,
 * compared case-insensitively.
 */
package de.pridatix.edmp.evl.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Dateifilter fuer den Dateiauswahldialog: zeigt Verzeichnisse und
 * Dateien mit einer der angegebenen Endungen.
 */
public final class KBVFileFilter extends FileFilter {

    private String[] extensions_;
    private String sDescription_;

    public KBVFileFilter(String[] extensions) {
        extensions_ = extensions;
    }

    public boolean accept(File file) {
        if (file.isDirectory())
            return true;
        String sName = file.getName().toLowerCase();
        for (int i = 0; i < extensions_.length; i++) {
            // For example, with extensions {"xml"} a file named "LISTE.XML" matches, because both
            // sides are lower-cased before the suffix test.
            if (sName.endsWith("." + extensions_[i].toLowerCase()))
                return true;
        }
        return false;
    }

    public String getDescription() {
        // Null until setDescription is called.
        return sDescription_;
    }

    public void setDescription(String sDescription) {
        sDescription_ = sDescription;
    }
}
