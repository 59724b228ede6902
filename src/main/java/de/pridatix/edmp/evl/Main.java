package de.pridatix.edmp.evl;

import de.pridatix.edmp.evl.io.KonfigDatei;

import gnu.getopt.Getopt;

import java.io.File;
import java.util.Calendar;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Startklasse fuer die Anwendungen:
 *
 * Startet den eigentlichen Ablauf der Vergleichspruefung
 */
public class Main
{
 	/** Programmname */
    public static final String cPROGRAMM = "EVL-Modul";
    /** Modulversion */
    public static final String cVERSION = "1.30";
    /** XML-Programmversion */
    public static final String cVERSION_XML = "1.02";

	/**
	 * Log4j Category fuer die Klasse Main
	 */
	private static final Logger logger_ = Logger.getLogger(Main.class);

	/**
	 * Name der Eingangsdatei
	 */
	private String sEingangsDatei_;
	/**
	 * Konfigurationsdatei
	 */
	private KonfigDatei konfigDatei_;
	/**
	 * Flag, ob Bestaetigungsschreiben erzeugt werden soll oder nicht. (default false)
	 */
	private boolean bBestaetigung_ = false;
	/**
	 * Flag, ob eine eVersandliste im PDF-Format erzeugt werden soll oder nicht. (default false)
	 */
	private boolean bVersandPDF_ = false;
	/**
	 * Flag, ob eine eVersandliste im XML-Format erzeugt werden soll oder nicht. (default false)
	 */
	private boolean bVersandXML_ = false;
	/**
	 * Flag, ob ein Zip-Archiv nach der Verarbeitung verschoben werden soll oder nicht. (default false)
	 */
	private boolean bMoveZip_ = false;
	/**
	* Flag, ob eine bereits vorhandene eVersandliste überschrieben werden soll oder nicht. (default false)
	*/
	private boolean bOverWriteEVL_ = false;


	/**
	 * Konstruktor
	 */
	protected Main()
	{
		// Standard Konfigurieren, falls nicht bereits konfiguriert !!!
		BasicConfigurator.configure();
	}

    /**
     * Liefert den Text für die Benutzerhilfe zurück
     * @return der Hilfetext allgemein
     */
    public static String usage(){
		return "Aufruf:   EVL-Modul [Optionen] " +
						"-c <Konfigurationsdatei> -z <ZIP-Archiv bzw. Verzeichnis mit mehreren Archiven>\n" +
						"Optionen: -b                Bestaetigungsschreiben generieren\n" +
                                   "          -m                ZIP-Archiv nach der Verarbeitung verschieben\n" +
                                   "          -p                eVersandliste im PDF-Format generieren\n" +
                                   "          -r                Überschreibe bestehende eVersandliste (Praxismodul)\n" +
					               "          -v                Ausgabe der Versionsnummer\n" +
					               "          -x                eVersandliste im XML-Format generieren\n" +
					               "          -z                Eingangsdatei bzw. Verzeichnis\n"+
					               "          -h                Ausgabe dieses Hilfetextes";
	}

	/**
	 * Starten der Anwendung
	 *
	 * @param args Kommandozeilen gesteuerte Parameter
	 */
	public static void main(String[] args){
		// Taken before option parsing, so the logged runtime also covers reading the
		// configuration.
		long nStart = Calendar.getInstance().getTimeInMillis(); // Start
		// Starts as a cancel code so the process exits with an error unless doIt() returns a code.
		int nRet = ErrorCode.cCANCEL_ERROR; // initialisiere cCANCEL_ERROR

		// Throwable, not only Exception, is caught so that Errors are also logged and end with
		// cCANCEL_ERROR.
		try{
			// Creating Main sets up the log4j console output. Nothing may be logged before this
			// line.
			Main app = new Main(); // Klasseninstanz
			// For -v or -h, parseOpt calls System.exit. The JVM stops at once, so the finally
			// block and its runtime line are skipped.
			app.parseOpt(Main.cPROGRAMM, args);

			logger_.info("### Log-Start "+Main.cPROGRAMM +": "+Main.cVERSION);
            Steuerung steuerung = new Steuerung(app.konfigDatei_, app.sEingangsDatei_);
            steuerung.setGeneriereBestaetigungsSchreiben(app.bBestaetigung_);
            steuerung.setGeneriereEVersandlisteXML(app.bVersandXML_);
            steuerung.setGeneriereEVersandlistePDF(app.bVersandPDF_);
            steuerung.setMoveZip(app.bMoveZip_);
            steuerung.setOverWriteEVL(app.bOverWriteEVL_);
			nRet  = steuerung.doIt();

			logger_.info("### Log-Ende "+Main.cPROGRAMM +": "+Main.cVERSION);
			logger_.info("ReturnCode: " + nRet);
		} catch (Throwable e){
            Throwable ex = e;
			// Gives "Pruefsumme Abbruch(<code or class name>): <message>" followed by the stack
			// trace.
			String sMessage = "Pruefsumme Abbruch(";
			if( ex instanceof PruefSummeException ){
                sMessage += ((PruefSummeException)ex).getErrorCode();
			} else {
				sMessage += ex.getClass().getName();
			}
			sMessage += "): "+ex.getMessage();
			nRet = ErrorCode.cCANCEL_ERROR;
			StackTraceElement[] elemente = ex.getStackTrace();
			for( int i = 0; i < elemente.length; i++ ){
				sMessage += "\n"+elemente[i].toString();
	       	}
			logger_.error(sMessage);
			// Each cause in the chain gets its own error entry, from outermost to innermost.
			while( ex.getCause() != null ){
				ex = ex.getCause();
				sMessage = "Fehlerursache: "+ex.getMessage();
				elemente = ex.getStackTrace();
				for( int i = 0; i < elemente.length; i++ ){
					sMessage += "\n"+elemente[i].toString();
		       	}
				logger_.error(sMessage);
			}
			logger_.error("### ABBRUCH Pruefsumme");
			logger_.info("### Log-Ende Pruefsumme");
			logger_.info("ReturnCode: " + nRet);
			logger_.info("---");
		} finally {
			long nStop = Calendar.getInstance().getTimeInMillis(); // Stop
			// Integer division, so a run under one second logs 0.
			logger_.info("Laufzeit: " + ((nStop-nStart)/1000) + " Sekunde(n)");
			// Exiting in finally makes nRet the process exit code on every path and ends the JVM
			// even if other threads are still running.
			System.exit(nRet);	// Exit code
		}
	}

	/**
	 * Options Parser
	 *
	 * @param prog Programm-Name
	 * @param args Kommando-Zeilen-Parameter
	 */
	void parseOpt(String prog, String[] args) throws PruefSummeException {
		int opt;

        // c and z take an argument (colon), the rest are flags. If an option is given twice, the
        // last one wins.
        Getopt g = new Getopt(prog, args, "bc:hmprvxz:");
		// Stops getopt from printing its own messages. Unknown options come back as '?' and reach
		// default.
		g.setOpterr(false);

		while( (opt=g.getopt()) != -1 ){
	  		switch (opt){
	  			case 'z': // Eingabedatei angegeben
					sEingangsDatei_ = g.getOptarg();
					break;

				case 'c': // Konfigurationsdatei angegeben
					konfigDatei_ = new KonfigDatei( g.getOptarg() );
					break;

				case 'b': // Bestaetigungsschreiben
					bBestaetigung_ = true;
					break;

                case 'x': // eVersandliste als XML generieren
                    bVersandXML_ = true;
                    break;

                case 'p': // eVersandliste als PDF generieren
                    bVersandPDF_ = true;
                    break;

                case 'r': // Überschreibe eVersandliste
                    bOverWriteEVL_ = true;
                    break;

                case 'm': // Zip im Ordner verschieben
                    bMoveZip_ = true;
                    break;

				case 'v': // Ausgabe der Version
					logger_.info(Main.cPROGRAMM + ", Version " + Main.cVERSION);
					// System.exit does not return, so control never reaches the next case.
					System.exit(0);

				case 'h': // Ausgabe der Hilfe
					logger_.info(usage());
					System.exit(0);

				// Also reached when -c or -z is given without an argument. getOptopt() then holds
				// that option letter.
				default:
					// Option nicht da :-(
					String sMsg = "Fehlerhafte Kommandozeile: " +
								  "Unbekannte Option \"-" + (char)g.getOptopt()+ "\"\n"+
								  usage();
					throw new PruefSummeException(sMsg, ErrorCode.cIO_ERROR);
			}
		}

		// Checked after the loop, so option order does not matter. With both -z and -c absent,
		// only the -z error is reported. The path may be a file or a directory.
		if( sEingangsDatei_ == null ){
			throw new PruefSummeException("Fehlerhafte Kommandozeile: "+
						"Das ZIP-Archiv bzw. Verzeichnis fehlt (Übergabeparameter -z).\n"+usage(),
						ErrorCode.cIO_ERROR);
		}
		else if(!(new File(sEingangsDatei_).exists())){
			throw new PruefSummeException("Das ZIP-Archiv bzw. Verzeichnis '"+sEingangsDatei_+
										  "' existiert nicht.",
						ErrorCode.cIO_ERROR);
        }

		if( konfigDatei_ == null ){
            throw new PruefSummeException("Fehlerhafte Kommandozeile: Die Konfigurationsdatei fehlt "+
                        "(Übergabeparameter -c).\n" + usage(),
						ErrorCode.cIO_ERROR);
		}

		// Done after parsing so that -b is dropped whatever position it had on the command line.
		if( konfigDatei_.isDAUmgebung() ){
			if( bBestaetigung_ ){
				logger_.warn("In der Version für die Datenannahmestelle wird kein Bestätigungsschreiben generiert!");
				logger_.warn("Der Übergabeparameter -b wird daher ignoriert!");
				bBestaetigung_ = false;
			}
		}
	}
}
