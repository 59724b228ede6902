/*
 * Parses XML through a Xerces SAX reader that sends every content and error event to the handler
 * given at construction, so callers read the results from that handler afterwards. The reader
 * validates against the DTD, with schema validation and external entity resolution switched off.
 * The file-name and stream overloads wrap their input in an InputSource that carries the file name
 * and pass it to the InputSource overload, which returns true on success. On failure, that
 * overload either logs and returns false when bDAUmgebung is set, or turns the exception into a
 * PruefSummeException through throwException.
 */
package de.pridatix.edmp.evl.parser;

import de.pridatix.edmp.evl.ErrorCode;
import de.pridatix.edmp.evl.PruefSummeException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Wraps a SAX parser that passes the parse events to the given handler.
 *
 */
public class XMLParser
{
    /**
     * Parser class name and SAX feature identifiers, passed to the reader factory and to
     * setFeature.
     */
    public static final String cPARSER                              = "org.apache.xerces.parsers.SAXParser";
    public static final String cNAMESPACES_FEATURE_ID               = "http://xml.org/sax/features/namespaces";
    public static final String cNAMESPACE_PREFIXES_FEATURE_ID       = "http://xml.org/sax/features/namespace-prefixes";
    public static final String cVALIDATION_FEATURE_ID               = "http://xml.org/sax/features/validation";
    public static final String cSCHEMA_VALIDATION_FEATURE_ID        = "http://apache.org/xml/features/validation/schema";
    public static final String cSCHEMA_FULL_CHECKING_FEATURE_ID     = "http://apache.org/xml/features/validation/schema-full-checking";
    public static final String cDYNAMIC_VALIDATION_FEATURE_ID       = "http://apache.org/xml/features/validation/dynamic";
    
    /**
     * Prefix of the parse error messages; the file name and the exception details follow it.
     */
    private static final String cPARSER_ERROR       = "Das Programm hat sich mit einem XML-Fehler beendet!\n" +
                                                      "Fehler beim Verarbeiten der Datei ";

    private final static Logger logger_ = Logger.getLogger( XMLParser.class );

    private DefaultHandler m_Handler;
    /**
     * One reader is reused for every parse call, and all collected state lives in the handler, so
     * callers reset the handler between files where it offers reset.
     */
    private XMLReader m_Parser;

    public XMLParser( DefaultHandler handler ) throws SAXException
    {
        m_Handler = handler;
        // hier wird die Parser-Implementierung gesetzt
        m_Parser = XMLReaderFactory.createXMLReader( cPARSER );
        // registriere EventHandler
        m_Parser.setContentHandler( m_Handler );
        // Errors go to the same handler; with the DefaultHandler defaults, recoverable validation
        // errors are ignored and only fatal errors stop the parse, unless the handler overrides
        // error.
        m_Parser.setErrorHandler( m_Handler );                  
        // namespace handling             
        m_Parser.setFeature( cNAMESPACES_FEATURE_ID, true);
        // The handlers match on the local name argument, which the namespaces feature fills in.
        m_Parser.setFeature( cNAMESPACE_PREFIXES_FEATURE_ID, true);
        // DTD Validierung aktiv, Schema Validierung aus
        m_Parser.setFeature( cVALIDATION_FEATURE_ID, true);
        m_Parser.setFeature( cSCHEMA_VALIDATION_FEATURE_ID, false);
        m_Parser.setFeature( cSCHEMA_FULL_CHECKING_FEATURE_ID, false );
        m_Parser.setFeature( cDYNAMIC_VALIDATION_FEATURE_ID, false );
        // keine externen Entities im Dokument aufloesen
        m_Parser.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        m_Parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    }

    /**
     * doParse
     * 
     * @param sFileName String
     * @param inputStream InputStream
     * @param bDAUmgebung ist eine DA Umgebung aktiv, so werden nach aussen keine Exceptions geworfen
     * 
     * @throws PruefSummeException
     */
    public boolean doParse( String sFileName, InputStream inputStream, boolean bDAUmgebung ) throws PruefSummeException
    {
        // The caller keeps ownership of the stream, and it is not closed here; the system ID lets
        // the log and error messages name the file.
        InputSource inputSource = new InputSource( inputStream );
        inputSource.setSystemId( sFileName );
        return doParse( inputSource, bDAUmgebung );
    }

    /**
     * doParse
     * 
     * @param sFileName String
     * @param bDAUmgebung ist eine DA Umgebung aktiv, so werden nach aussen keine Exceptions geworfen
     * 
     * @throws PruefSummeException
     */
    public boolean doParse( String sFileName, boolean bDAUmgebung ) throws PruefSummeException
    {
        // A missing file becomes cFOPEN. Any other failure goes through throwException, including
        // a PruefSummeException from the inner call and an IOException from close.
        try 
        {
            InputSource inputSource;
            InputStream inputStream = new FileInputStream( sFileName );
            try
            {
                inputSource = new InputSource( inputStream );
                inputSource.setSystemId( sFileName );
                return doParse( inputSource, bDAUmgebung );
            }
            finally
            {
                // The finally block closes the stream before the catch blocks run, also when
                // parsing throws.
                inputStream.close();
            }
        }
        catch( FileNotFoundException ex )
        {
            throw new PruefSummeException( "Fehler beim Oeffnen der Datei '" + sFileName + "'.\n" + ex.getMessage(), 
                                           ErrorCode.cFOPEN );
        }
        catch( Exception ex )
        {
            throwException( ex, sFileName );
            // Reached only when throwException returns, which happens for a cEVL_BREAK; this
            // overload then reports false.
            return false;
        }
    }
    
    public boolean doParse( InputSource inputSource, boolean bDAUmgebung ) throws PruefSummeException
    {
        try
        {
            m_Parser.parse( inputSource );
        } 
        catch ( Exception ex)     
        {
            if( bDAUmgebung )
            {
                // In this mode, no exception leaves the method; the failure is only logged with
                // the file name and the exception.
                logger_.error( "Fehler beim Verarbeiten der Datei " + inputSource.getSystemId() );
                logger_.error( ex.getClass().getName() + ": " + ex.getMessage() );
                return false;
            }
            else
            {
                // If throwException returns on a cEVL_BREAK, control falls through and the method
                // returns true, the same as for a completed parse.
                throwException( ex, inputSource.getSystemId() );
            }
        }
        return true;
    }

    /**
     * Throws an exception caught by the parser as PruefSummeException.
     * 
     * @param ex the exception caught by the parser.
     * @param sFileName der Dateiname, der geparst wurde
     * 
     * @throws PruefSummeException
     */
    public void throwException( Exception ex, String sFileName ) throws PruefSummeException
    {
        if( ex instanceof SAXException )
        {
            // A handler can abort by throwing a SAXException that wraps a PruefSummeException;
            // unwrapping it keeps that exception's own error code.
            Exception e = ((SAXException)ex).getException();
            if( e != null && e instanceof PruefSummeException )
            {
                // Fehlercode cEVL_BREAK: Verarbeitung ohne Fehler fortsetzen
                if( ((PruefSummeException)e).getErrorCode() == ErrorCode.cEVL_BREAK )
                {
                    // Returning normally lets callers treat the break as no error.
                    return;
                }
                throw (PruefSummeException)e;
            }
            else
            {
                // Any other SAX failure, including parse and validation errors, becomes cXML_PARSE
                // with the file name in the message.
                throw new PruefSummeException( cPARSER_ERROR + sFileName + ":\n" 
                                                + ex.getClass().getName() + '\n' 
                                                + ex.getMessage(), 
                                                ErrorCode.cXML_PARSE );
            }
        }
        else if( ex instanceof PruefSummeException )
        {
            throw (PruefSummeException)ex;
        }
        else
        {
            // Other exceptions, such as an IOException while reading, also map to cXML_PARSE.
            throw new PruefSummeException( cPARSER_ERROR + sFileName + ":\n" 
                                            + ex.getClass().getName() + ' ' 
                                            + ex.getMessage(), 
                                            ErrorCode.cXML_PARSE );
        }
    }
}
