/*
 * Plain text document whose total content length may not exceed the number given in the
 * constructor.
 */
package de.pridatix.edmp.evl.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Dokument fuer Textfelder, das hoechstens die angegebene Anzahl Zeichen aufnimmt.
 */
public final class TextDoc extends PlainDocument {

    private static final long serialVersionUID = 1L;
    private int nMaxLaenge_;

    public TextDoc(int nMaxLaenge) {
        nMaxLaenge_ = nMaxLaenge;
    }

    public void insertString(int nOffset, String sText, AttributeSet attr) throws BadLocationException {
        // An insert that would pass the limit is dropped whole, not truncated. With a limit of 5
        // and 3 characters present, pasting "123" inserts nothing.
        if (sText != null && getLength() + sText.length() <= nMaxLaenge_)
            super.insertString(nOffset, sText, attr);
    }
}
