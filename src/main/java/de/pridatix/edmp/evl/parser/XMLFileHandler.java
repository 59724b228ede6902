package de.pridatix.edmp.evl.parser;

import de.pridatix.edmp.evl.util.KBVStringBuffer;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Besnutze ein StringBuffer fuer das Aufbauen des XPath Strings
 * Um die Instanzierung des Strings auszuschalten, wird das im String
 * String Interface vorhandende hashCode genutzt, da dies bei mehreren
 * Strings sehr schnell geht.
 * 
 *
 */
public class XMLFileHandler extends DefaultHandler 
{
    protected final static int cMAX_BUFFER     = 400;
    
    protected Locator docLoc_;
    
    // StringBuffer fuer den Wert des Elementes zwischen Open-Tag und Close-Tag
    protected KBVStringBuffer sValue_ = new KBVStringBuffer( cMAX_BUFFER );
    // Puffer fuer den aktuellen XPath, die Elemente werden durch "/" getrennt
    protected KBVStringBuffer sXPath_ = new KBVStringBuffer( cMAX_BUFFER );
    
    /*
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    public void characters( char[] ch, int start, int length )
    {
        sValue_.append( ch, start, length );
    }

    /*
     * @see org.xml.sax.helpers.DefaultHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    public void setDocumentLocator( Locator locator )
    {
        docLoc_ = locator;
    }   

    /*
     * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning( SAXParseException exception ) throws SAXException
    {
        System.err.println( "Warnung: " + exception.getMessage() );
    }
    
}
