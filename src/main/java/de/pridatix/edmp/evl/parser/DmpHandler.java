/*
 * Collects the header data of a document into one EhdHeader while SAX events stream through. A
 * "header" or "clinical_document_header" element opens the header section and records which of the
 * two it was. Inside that section, the provider, patient, interface and Software elements turn a
 * section flag on at their start and off at their end. Every other element in the header goes to
 * the first active section: its attributes at its start and its collected text at its end, to
 * PROVIDER, PATIENT or INTERFACE, or to GLOBAL when no flag is set. When only the Software flag is
 * set, nothing is stored.
 */
package de.pridatix.edmp.evl.parser;

import de.pridatix.edmp.evl.EhdHeader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * SAX EventHandler.
 * 
 *
 */
public final class DmpHandler extends XMLFileHandler 
{
    /**
     * Element names are compared by String hash code, so one hashCode call per event serves every
     * test below.
     */
    private final static int HEADER_HASH            = "header".hashCode();
    private final static int CD_HEADER_HASH         = "clinical_document_header".hashCode();
    private final static int PATIENT_HASH           = "patient".hashCode();
    private final static int PROVIDER_HASH          = "provider".hashCode();
    private final static int INTERFACE_HASH         = "interface".hashCode();
    private final static int SOFTWARE_HASH          = "Software".hashCode();
    
    /**
     * Section flags persist between events, so start and end calls must arrive in document order;
     * bHeader_ gates all collection and the others choose the target part.
     */
    private boolean bHeader_        = false;
    private boolean bPatient_       = false;
    private boolean bProvider_      = false;
    private boolean bInterface_     = false;
    private boolean bSoftware_      = false;
    
    private EhdHeader ehdHeader_;
    
    public DmpHandler()
    {
        super();
        ehdHeader_ = new EhdHeader();
    }
    
    public EhdHeader getEhdHeader()
    {
        return ehdHeader_;
    }
    
    public void startElement( String uri, String name, String qName, Attributes atts )
    {
    	// Text gathered so far belongs to an earlier element and is dropped, so a leaf element's
    	// end event sees only its own text.
    	sValue_.delete();
    	sXPath_.append('/').append( name );
    	int nHash = name.hashCode();
    	if( bHeader_ )
    	{
	    	// Tested in this order, the provider flag wins when several are on, e.g. an element
	    	// nested under provider inside patient goes to PROVIDER.
	    	if( nHash == PROVIDER_HASH)
	    	{
	    	    bProvider_ = true;
	    	}
	    	else if( nHash == PATIENT_HASH)
	    	{
	    	    bPatient_ = true;
	    	}
	    	else if( nHash == INTERFACE_HASH)
	    	{
	    	    bInterface_ = true;
	    	}
	    	else if( nHash == SOFTWARE_HASH)
	    	{
	    	    bSoftware_ = true;
	    	}
	    	else if( bProvider_ )
	    	{
	    	    // hole Provider Attribute
	    	    ehdHeader_.setValues( EhdHeader.PROVIDER, name, atts );
	    	}
	    	else if( bPatient_ )
	    	{
	    	    // hole Patient Attribute
	    	    ehdHeader_.setValues( EhdHeader.PATIENT, name, atts );
	    	}
	    	else if( bInterface_ )
    	    {
    	        // hole Interface Attribute
	    		ehdHeader_.setValues( EhdHeader.INTERFACE, name, atts );
    	    }
	    	else if( !bSoftware_ )
	    	{
	    	    // hole Header Attribute 
	    	    ehdHeader_.setValues( EhdHeader.GLOBAL, name, atts );
	    	}
    	}
    	else if( nHash == HEADER_HASH )
		{
    	    // The opening header element itself only sets flags; its own attributes are not
    	    // stored.
    	    bHeader_ = true;
    	    ehdHeader_.setCDHeader( false );
		}
		else if( nHash == CD_HEADER_HASH )
		{
		    bHeader_ = true;
            ehdHeader_.setCDHeader( true );
		}
	}

	/* 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement( String uri, String name, String qName ) throws SAXParseException 
	{
		int nHash = name.hashCode();
	    if( nHash == HEADER_HASH || nHash == CD_HEADER_HASH )
		{
	    	// die Angaben im Header-Bereich der DMP` sind immer auf genau einer
	    	// "Ebene", bei Endelement-Event kann der "Merker" fuer Header
	    	// zurueckgesetzt werden
			bHeader_ = false;
		}
	    else if( bHeader_ )
    	{
    		// pruefe, ob Deaktivierung eines Knotens eintreten soll
	    	if( nHash == PROVIDER_HASH )
	    	{
	    	    bProvider_ = false;
	    	}
	    	else if( nHash == PATIENT_HASH )
	    	{
	    	    bPatient_ = false;
	    	}
	    	else if( nHash == INTERFACE_HASH )
	    	{
	    	    bInterface_ = false;
	    	}
	    	else if( nHash == SOFTWARE_HASH )
	    	{
	    	    bSoftware_ = false;
	    	}
	    	else if( bProvider_ )
	    	{
	    	    // The text is taken at the end event because characters may arrive in several
	    	    // chunks before it.
	    	    ehdHeader_.setValue( EhdHeader.PROVIDER, name, "", sValue_.toString() );
	    	}
	    	else if( bPatient_ )
	    	{
	    	    ehdHeader_.setValue( EhdHeader.PATIENT, name, "", sValue_.toString() );
	    	}
    	    else if( bInterface_ )
    	    {
	    		ehdHeader_.setValue( EhdHeader.INTERFACE, name, "", sValue_.toString() );
    	    }
    	    else if( !bSoftware_ )
	    	{
    	        ehdHeader_.setValue( EhdHeader.GLOBAL, name, "", sValue_.toString() );
	    	}
    	}
		// Removes "/" plus the name from the path end, e.g. "/ehd/header" with name "header" loses
		// 7 characters and becomes "/ehd"; this relies on each end matching the last open start.
		sXPath_.delete( sXPath_.length() - name.length() - 1, sXPath_.length() );
		// Clearing here keeps a finished child's text out of its parent's value.
		sValue_.delete();
    }

    /**
     * Rest alle Merker, damit die Datei neu eingelesen werden kann
     * Sofern Daten gesetze wurden, werden diese bei der Neuinialisierung 
     * Ueberschrieben.
     */
	public void reset()
	{
	    // Header content and all flags are cleared so the same instance can parse another file.
	    ehdHeader_.reset();
	    bHeader_        = false;
	    bProvider_      = false;
	    bPatient_       = false;
	    bInterface_     = false;
	    bSoftware_      = false;
	}
}
