/*
 * Reads checksum data from an EVL file into one PruefSummenInfo: the overall checksum directly
 * under archiv_liste, one checksum per file keyed by the name from the most recent dateiname
 * element, and the document date from the header. Because the file name is only remembered, each
 * per-file pruefsumme must come after its dateiname in the document.
 */
package de.pridatix.edmp.evl.parser;

import de.pridatix.edmp.evl.PruefSummenInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * SAX EventHandler, der die Elemente im Body "pruefsumme" enthalten dd-Datei parst.
 * 
 *
 */
public final class EVLPruefsummenHandler extends XMLFileHandler 
{
    private final static int DATEI_NAME_HASH        = "dateiname".hashCode();
    private final static int PRUEF_SUMME_HASH       = "pruefsumme".hashCode();
    private final static int DOKU_DATUM_HASH        = "origination_dttm".hashCode();
    /**
     * Full paths tell apart same-named elements that sit at different levels.
     */
    private final static String PRUEF_SUMME_GESAMT_XPATH = "/ehd/body/archiv_liste/pruefsumme";
    private final static String DOKU_DATUM_XPATH    = "/ehd/header/origination_dttm";
    
    private PruefSummenInfo pruefSummen_;
    
    /**
     * Holds the last dateiname value seen; it stays null until the first one and carries over to
     * later pruefsumme elements.
     */
    private String sDateiName_;
    
    public EVLPruefsummenHandler()
    {
        super();
        pruefSummen_ = new PruefSummenInfo();
    }
    
    public PruefSummenInfo getPruefSummen()
    {
        return pruefSummen_;
    }
    
    public void startElement( String uri, String name, String qName, Attributes atts )
    {
        sXPath_.append('/').append( name );
        
        int nHash = name.hashCode();
        if( nHash == DATEI_NAME_HASH )
        {
            sDateiName_ = atts.getValue("V");
        }
        else if( nHash == PRUEF_SUMME_HASH )
        {
            // Vergleich mit Suchstring notwendig, aufgrund gleicher Bezeichnung 
            // in mehreren verschiedener Hierarchien, aber unterschiedlichen Inhalten
            if( sXPath_.toString().equals( PRUEF_SUMME_GESAMT_XPATH ) )
            {
                pruefSummen_.setPruefSummeGlobal( atts.getValue("V") );
            }
            else
            {
                // Any pruefsumme that is not at the overall path counts as a per-file checksum,
                // e.g. after dateiname "a.xml" it is stored for "a.xml".
                pruefSummen_.addPruefSumme( sDateiName_, atts.getValue("V") );
            }
        }
        else if( nHash == DOKU_DATUM_HASH )
        {
            // An origination_dttm anywhere else is ignored.
            if( sXPath_.toString().equals( DOKU_DATUM_XPATH ) )
            {
                pruefSummen_.setDokuDatum( atts.getValue("V") );
            }
        }
    }
    
    /*
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement( String uri, String name, String qName ) throws SAXParseException 
    {
        // Drops the last "/name" segment, undoing the append made at element start.
        sXPath_.delete( sXPath_.length() - name.length() - 1, sXPath_.length() );
    }
    
    /**
     * Reset Instanz damit die Daten neu in dieser Klasse gehalten werden koennen
     */
    public void reset()
    {
        // Only the collected checksum data is cleared; the same handler can then read another
        // file.
        pruefSummen_.reset();
    }
}
