package de.pridatix.edmp.evl.parser;

import java.io.File;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * SAX EventHandler, der die EVL Datei parst und
 * alle in dieser EVL enthaltene DMP Datei Aufstellt.
 *  
 *
 */
public final class EVLArchivHandler extends XMLFileHandler 
{
    private final static int DATEI_NAME_HASH        = "dateiname".hashCode();
    private final static String DATEI_NAME_XPATH    = "/ehd/body/archiv_liste/archiv/dateiname";
    
    private TreeSet<String>     setDMPArchive_;
    
    public EVLArchivHandler()
    {
        super();
        setDMPArchive_ = new TreeSet<String>();
    }
    
    /**
     * getDMPArchive
     * 
     * @return TreeSet<String>
     */
    public TreeSet<String> getDMPArchive()
    {
        return setDMPArchive_;
    }
    
    /* 
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement( String uri, String name, String qName, Attributes atts )
    {
        sXPath_.append('/').append( name );
        
        int nHash = name.hashCode();
        // The cheap hash test runs first. The full path check then accepts only a dateiname
        // directly under archiv.
        if( nHash == DATEI_NAME_HASH )
        {
            if( sXPath_.toString().equals(DATEI_NAME_XPATH) )
            {
                String sName = atts.getValue("V");
                // A missing or empty V attribute adds nothing.
                if( sName != null && sName.length() > 0 )
                {
                    // Only the last path segment is kept, in lower case: "dir/A.XML" becomes
                    // "a.xml". The TreeSet sorts the names and drops duplicates.
                    File file = new File( sName );
                    setDMPArchive_.add( file.getName().toLowerCase() );
                }
            }
        }
    }
    
    /*
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement( String uri, String name, String qName ) throws SAXParseException 
    {
        sXPath_.delete( sXPath_.length() - name.length() - 1, sXPath_.length() );
    }
    /**
     * Rest alle Merker, damit die Datei neu eingelesen werden kann
     * Sofern Daten gesetze wurden, werden diese bei der Neuinialisierung 
     * Ueberschrieben.
     */
    public void reset()
    {
        // Only the collected names are cleared; sXPath_ keeps whatever it holds.
        setDMPArchive_.clear();
    }
}
