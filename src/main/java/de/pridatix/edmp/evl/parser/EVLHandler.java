package de.pridatix.edmp.evl.parser;

import de.pridatix.edmp.evl.util.Indikation;

import java.util.ArrayList;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * <b>Einlesen einer EVL Datei und Aufstellen der
 * zu pruefenden DMP Bloecke</b>
 * 
 * Dies ist ein SAX (DefaultHandler) Handler, der beim Parsen
 * die DMP Bloecke sammelt; die sortierte Ergebnisliste wird
 * in getDMPInfo erstellt.
 * 
 * Die Daten werden nach Indikation, Versichertennummer und Name sortiert 
 * 
 *
 */
public final class EVLHandler extends XMLFileHandler 
{
    /**
     * This is an inner class, so each record belongs to an EVLHandler instance.
     */
    public class DMPInfo implements Comparable<DMPInfo>
	{
		public String sIndikation_   = "";
	    public String sDokuId_       = "";
	    public String sVersichertenNr_   = "";
	    public String sName_       = "";
	    public String sKrankenkassennummerIK_    = "";
	    public String sDMPFallNr_     = "";
	    public String sDokuDatum_     = "";
	    
	    @Override
		public int compareTo(DMPInfo other)
		{
	    	// Sort order: indication ignoring case, then insurance number, then name with case.
	    	// All three fields must be non-null when sorting. The setters below copy
	    	// atts.getValue, which yields null for an absent attribute.
	    	int erg = sIndikation_.compareToIgnoreCase(other.sIndikation_);
	    	if( erg == 0 )
	    	{
	    		erg = sVersichertenNr_.compareTo( other.sVersichertenNr_ );
	    		if( erg == 0 )
	    		{
	    			erg = sName_.compareTo( other.sName_ );
	    			if( erg == 0 )
	    			{
	    				// nie gleich, damit auch gleiche Eintraege im Set bleiben
	    				return 1;
	    			}
	    		}
	    	}
			return erg;
		}
	}
    
    private final static int DATEI_HASH                 = "datei".hashCode();
    private final static int VERSICHERTEN_NR_HASH       = "Versichertennummer".hashCode();
    private final static int NAME_HASH                  = "FAM".hashCode();
    private final static int IK_HASH            = "KrankenkassennummerIK".hashCode();
    private final static int ID_HASH                    = "id".hashCode();
    private final static int DOKU_DATUM_HASH            = "service_tmr".hashCode();
    private final static int INDIKATION_HASH            = "document_type_cd".hashCode();
    private final static String DMP_FALL_NR_XPATH       = "/ehd/body/archiv_liste/archiv/datei_liste/datei/clinical_document_header/patient/person/id";
    private final static String EINZEL_DOKU_ID_XPATH    = "/ehd/body/archiv_liste/archiv/datei_liste/datei/clinical_document_header/id";
    private final static String GLOBAL_DOKU_ID_XPATH    = "/ehd/header/id";
    
    private ArrayList<DMPInfo>      setDMPInfo_;
    
    private DMPInfo  dmpInfo_;
    private String sEVLDokuId_;
    
    public EVLHandler()
    {
        super();
        setDMPInfo_ = new ArrayList<DMPInfo>();
    }
    
    public TreeSet<DMPInfo> getDMPInfo()
    {
	    	// A new sorted set is built on every call. Because compareTo never returns 0, every
	    	// collected record lands in it, including ones with equal keys.
	    	TreeSet<DMPInfo> set = new TreeSet<DMPInfo>();
			set.addAll( setDMPInfo_ );
    	
        return set;
    }
    
    /**
     * Liefert die EVL DokumentenId, die im Header der EVL steht
     * 
     * @return String
     */
    public String getDokuId()
    {
        return sEVLDokuId_;
    }
    
    /* 
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement( String uri, String name, String qName, Attributes atts )
    {
        sXPath_.append('/').append( name );
        
        int nHash = name.hashCode();
        // Each datei start creates a record and adds it to the list at once. The fields below are
        // then filled through the shared reference until datei ends.
        if( DATEI_HASH == nHash )
        {
            // neues Element in der DMP Liste
            // lege ein neues DMP Datensatz Objekt an
            dmpInfo_ = new DMPInfo();
            setDMPInfo_.add( dmpInfo_ );
        }
        else if( ID_HASH == nHash )
        {
            // der Elementname id ist mehrfach belegt,
            // also muss der laengere String xpath zum Vergleich erstellt werden
            // die ID in der DMP Datei wird dann unter DokuId_ gespeichert
            if( sXPath_.toString().equals( EINZEL_DOKU_ID_XPATH ) )
            {
                // An id on the per-file path outside a datei is ignored.
                if( dmpInfo_ != null )
                {
                    dmpInfo_.sDokuId_ = atts.getValue("EX");
                }
            }
            // die Fall-Nummer des DMP
            else if( sXPath_.toString().equals( DMP_FALL_NR_XPATH ) )
            {
                if( dmpInfo_ != null )
                {
                    dmpInfo_.sDMPFallNr_ = atts.getValue("EX");
                }
            }
            else if( sXPath_.toString().equals( GLOBAL_DOKU_ID_XPATH ) )
            {
            	// DokumentenId aus dem Header der EVL
                sEVLDokuId_ = atts.getValue("EX");
            }
        }
        else if( dmpInfo_ != null )
        {
            // nur fuellen, wenn ein DMP Datensatz aktiv ist
            if( VERSICHERTEN_NR_HASH == nHash )
            {
                dmpInfo_.sVersichertenNr_ = atts.getValue("V");
            }
            else if( NAME_HASH == nHash )
            {
                dmpInfo_.sName_ = atts.getValue("V");
            }
            else if( IK_HASH == nHash )
            {
            	dmpInfo_.sKrankenkassennummerIK_ = atts.getValue("V");
            }
            else if( DOKU_DATUM_HASH == nHash )
            {
                dmpInfo_.sDokuDatum_ = atts.getValue("V");
            }
            else if( INDIKATION_HASH == nHash )
            { 
                // The raw V attribute is not stored; only the short code returned by Indikation.
                dmpInfo_.sIndikation_ = Indikation.getIndikationsKuerzel(atts.getValue("V"));
            }  
        }
    }
    
    /* 
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    public void characters( char[] ch, int start, int length )
    {
        // die Werte stehen in Attributen
    }
    
    /*
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement( String uri, String name, String qName ) throws SAXParseException 
    {
        sXPath_.delete( sXPath_.length() - name.length() - 1, sXPath_.length() );
        // The path is trimmed before this check, and the record reference is dropped at datei end.
        if( DATEI_HASH == name.hashCode() )
        {
            dmpInfo_ = null;
        }
    }
}
