/*
 * Loads an XML configuration file and a separate recipient master file (the "DA" file) with JDOM,
 * keeps both parsed trees in memory and reads or edits their elements through getter and setter
 * pairs. Construction and reload() parse the configuration, configure log4j from a path found in
 * it, check that required files exist, pick the provider element unless the environment is "DA",
 * then parse the recipient file and select the entry whose id matches the configured one. Edits
 * change only the in-memory trees until writeConfigFile or writeDAFile serializes them back to
 * their original paths. Three output-path templates are cached in fields and rewritten by
 * ersetzeVariablen, which replaces ${DOKUMENTEN_ID} and ${DATUM} placeholders. Adding or deleting
 * a recipient writes the DA file at once, and deleting the selected recipient also rewrites the
 * configuration.
 */
package de.pridatix.edmp.evl.io;

import de.pridatix.edmp.evl.ErrorCode;
import de.pridatix.edmp.evl.PruefSummeException;
import de.pridatix.edmp.evl.Steuerung;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class KonfigDatei
{
	private static final Logger logger_ = Logger.getLogger(KonfigDatei.class);
	
	private static final String LOG_PROPERTIES = "log_properties";
	private static final String ERROR_READ_CONFIG = "Fehler beim Einlesen der Konfigurationsdatei!";
	private static final String ERROR_READ_DA = "Fehler beim Einlesen der DA Stammdatei!";
	
	/**
	 * Names of direct child elements of the configuration root; getters read their text with
	 * getChildText.
	 */
	private static final String UMGEBUNG = "umgebung";
	private static final String DA = "DA";
	private static final String EVL = "e_versand_liste";
	private static final String EVL_PDF = EVL + "_pdf";
	private static final String BS = "bestaetigung_schreiben";
	private static final String DOKU = "dokumentation";
	private static final String BS_REPORT = "bs_report";
	private static final String EVL_REPORT = "evl_report";
	private static final String OK_DIR = "okdaten";
	private static final String NOT_OK_DIR = "fehlerdaten";
	/**
	 * Child element names inside the configuration's provider element, read and written through
	 * absenderElement_.
	 */
	private static final String BSNR = "BSNR";
	private static final String LANR = "LANR";
	private static final String IK = "IK";
	private static final String PROVIDER_NAME = "FAM";
	private static final String PROVIDER_VORNAME = "GIV";
	private static final String PROVIDER_TITEL = "PFX";
	private static final String PROVIDER_TELEFON = "telecom";
	private static final String POSTFACH = "POB";
	private static final String STRASSE = "STR";
	private static final String HAUS_NR = "HNR";
	private static final String PLZ = "ZIP";
	private static final String ORT = "CTY";
	
	/**
	 * Element names inside one recipient entry of the DA file; all are looked up in the namespace
	 * empfaengerNS_.
	 */
	private static final String ORGANIZATION = "organization";
	private static final String ADRESSE = "addr";
	private static final String DA_NAME = ORGANIZATION + ".nm";
	private static final String DA_NAME_ZUSATZ = "ADL";
	/**
	 * The dot is part of a single element name under the configuration root, not a path to a
	 * nested element.
	 */
	private static final String EMPFAENGER_ID = "intended_recipient.id";
	/**
	 * Value of an id element's RT attribute that marks the id carrying the recipient's own number
	 * in EX; id elements with any other RT value carry the IK in RT itself.
	 */
	private static final String RT_SID = "1.2.276.0.76.3.1.1.5.2.100";
	
	private String sConfigFileName_;
	/**
	 * Computed once in the constructor from File.canWrite; reload() does not update it.
	 */
	private boolean bReadOnly_;
	/**
	 * Path of the recipient file, taken from the text of the configuration's recipient_list
	 * element; writeDAFile writes back to this path.
	 */
	private String sDAFileName_;
	private Document documentConfig_;
	private Document documentDA_;

	/**
	 * Set in initEmpfaenger; every recipient lookup below depends on it, so it is null until the
	 * recipient file has been read.
	 */
	private Namespace empfaengerNS_;
	private Element rootConfigElement_;
	/**
	 * Left unset when the environment is "DA", so the Absender getters and setters may only be
	 * used outside that environment.
	 */
	private Element absenderElement_;
	private Element empfaengerListe_;
	/**
	 * Currently selected recipient, an element inside empfaengerListe_ whose id matches the
	 * configured recipient id.
	 */
	private Element empfaengerElement_;
	
	/**
	 * Cached template values; their setters change only these fields, so writeConfigFile never
	 * stores substituted paths.
	 */
	private String sEVL;
	private String sEVL_PDF;
	private String sBS;
		
	/**
	 * Konstruktor
	 * @param sFileName
	 * @throws PruefSummeException wenn die Konfigurationsdatei nicht gefunden werden konnte
	 * 		bzw ein Fehler beim Einlesen auftritt.
	 */
	public KonfigDatei(String sFileName) throws PruefSummeException
	{
		sConfigFileName_ = sFileName;
		File file = new File(sFileName);
		// Evaluated before parsing; a missing file also yields true here and then fails in the
		// FileInputStream below.
		bReadOnly_ = !file.canWrite();
		try
		{
			// initElements closes the stream itself, also when parsing fails.
			initElements(new FileInputStream(file), sFileName);
			// Both result directories are created, with any missing parents, after the
			// configuration is loaded; the result of mkdirs is not checked.
			file = new File(getNotOkDir());
			if (!file.exists()) file.mkdirs();
			file = new File(getOkDir());
			if (!file.exists()) file.mkdirs();
		}	
		catch(IOException e)
		{
			throw new PruefSummeException(ERROR_READ_CONFIG, e, ErrorCode.cIO_ERROR);
		}
	}
	
	/**
	 * Re-parses both files into fresh trees and re-selects the recipient, discarding unsaved
	 * in-memory edits; it neither recreates the directories nor refreshes bReadOnly_.
	 */
	public void reload() throws PruefSummeException
	{
		File file = new File(sConfigFileName_);
		try
		{
			initElements(new FileInputStream(file), sConfigFileName_);
		}	
		catch(IOException e)
		{
			throw new PruefSummeException(ERROR_READ_CONFIG, e, ErrorCode.cIO_ERROR);
		}
	}
	
	/**
	 * Initialisiert die Decument-Baumelemente der Konfigurationsdatei
	 * @param is
	 * @param systemId
	 * @throws PruefSummeException
	 */
	private void initElements(InputStream is, String systemId) throws PruefSummeException
	{
		SAXBuilder builder = new SAXBuilder();
		
		// Konfiguration lesen
		try
		{
			// The system id lets the parser resolve relative references such as a DTD location
			// against the configuration's path.
			documentConfig_ = builder.build(is, systemId);
		}
		catch (JDOMException e)
		{
			throw new PruefSummeException(ERROR_READ_CONFIG, e, ErrorCode.cXML_PARSE);
		}
		catch (IOException e)
		{
			throw new PruefSummeException(ERROR_READ_CONFIG, e, ErrorCode.cIO_ERROR);
		}
		finally
		{
			try
			{
				// Close failures are ignored so that a parse exception from above is not replaced.
				is.close();
			}
			catch (IOException e)
			{
			}
		}
		rootConfigElement_ = documentConfig_.getRootElement();
		if (rootConfigElement_ == null)
		{
			throw new PruefSummeException("Fehlerhafte Konfigurationsdatei! "
					+ "Die Angabe im Element 'konfiguration' fehlt!"
					+ "\nBitte überprüfen Sie die Konfigurationsdatei bzw. installieren das Programm erneut!",
					ErrorCode.cIO_ERROR);
		}
		
		// zuerst log4j
		checkExistenz(getLogProperties(), LOG_PROPERTIES);
		// log4j is configured before the remaining checks, and the Steuerung flag is set to true
		// only after configuration has succeeded.
		PropertyConfigurator.configure(getLogProperties());
		Steuerung.bCanLog_ = true;

		// Both report entries must name existing files, otherwise loading stops with an exception.
		checkExistenz(getBSReport(), BS_REPORT);
		checkExistenz(getEVLReport(), EVL_REPORT);
		
		// Absender nur relevant wenn nicht DA Umgebung
		if (!isDAUmgebung())
		{
			absenderElement_ = rootConfigElement_.getChild("provider");
			if (absenderElement_ == null)
			{
				throw new PruefSummeException("Fehlerhafte Konfigurationsdatei! "
						+ "Die Angabe im Element 'provider' fehlt!"
						+ "\nBitte überprüfen Sie die Konfigurationsdatei bzw. installieren das Programm erneut!",
						ErrorCode.cIO_ERROR);
			}
		}
		// Must run after rootConfigElement_ is set because it reads recipient_list and the
		// configured recipient id from it.
		initEmpfaenger();
		
		// Templates are re-read raw from the tree, overwriting any earlier placeholder
		// substitution.
		sEVL = rootConfigElement_.getChildText(EVL);
		sEVL_PDF = rootConfigElement_.getChildText(EVL_PDF);
		sBS = rootConfigElement_.getChildText(BS);		
	}
	
	/**
	 * Initialisiert den Baum für Empfänger
	 * @throws PruefSummeException
	 */
	@SuppressWarnings("unchecked")
	private void initEmpfaenger() throws PruefSummeException 
	{
		Element daElement = rootConfigElement_.getChild("recipient_list");
		if (daElement != null)
		{
			// On reload, a missing recipient_list element leaves the previous file name in place.
			sDAFileName_ = daElement.getText();
		}
		if (sDAFileName_ == null)
		{
			throw new PruefSummeException("Fehlerhafte Konfigurationsdatei! "
					+ "Die Angabe der Empfängerliste (Element 'recipient_list') fehlt!"
					+ "\nBitte überprüfen Sie die Konfigurationsdatei bzw. installieren das Programm erneut!",
					ErrorCode.cIO_ERROR);
		}
		File file = new File(sDAFileName_);
		SAXBuilder builder = new SAXBuilder();
		Element rootElement;
		try
		{
			FileInputStream fis = new FileInputStream(file);
			try
			{
				// The absolute path serves as system id; the stream is closed in the inner finally
				// even if parsing throws.
				documentDA_ = builder.build(fis, file.getAbsolutePath());
			}
			finally
			{
				fis.close();
			}
			
			rootElement = documentDA_.getRootElement();
		}
		catch (JDOMException e)
		{
			throw new PruefSummeException(ERROR_READ_DA, e, ErrorCode.cXML_PARSE);
		}
		catch (IOException e)
		{
			throw new PruefSummeException(ERROR_READ_DA, e, ErrorCode.cIO_ERROR);
		}
		// Cleared so that a failed lookup cannot leave a selection from an earlier read, which
		// makes the null check at the end reliable.
		empfaengerElement_ = null; // kein Empfaenger aus einem vorherigen Einlesen
		try
		{
			empfaengerNS_ = Namespace.getNamespace("urn:ehd/sdda/001");
			// The recipient file must have a body element in the ehd namespace containing the
			// datenannahmestellen_liste element in the sdda namespace.
			Element element = rootElement.getChild("body", Namespace.getNamespace("ehd", "urn:ehd/001"));
			empfaengerListe_ = element.getChild("datenannahmestellen_liste", empfaengerNS_);
			// Any exception inside this block, including the one thrown for a missing id, is only
			// logged; the empty selection then surfaces as the exception at the end.
			String id = getKonfigEmpfaengerId();
			if (id == null || id.length() == 0)
			{
				throw new PruefSummeException("Fehlerhafte Konfigurationsdatei! "
						+ "Die Angabe der Empfänger-ID (Element '" + 
						EMPFAENGER_ID + "') fehlt!"
						+ "\nBitte überprüfen Sie die Konfigurationsdatei bzw. installieren das Programm erneut!",
						ErrorCode.cIO_ERROR);
			}
			if (empfaengerListe_ != null)
			{
				// Linear search over all entries; with duplicate ids the first matching entry
				// wins.
				for (Iterator it = empfaengerListe_.getChildren().iterator(); it.hasNext();)
				{
					Element empfaenger = (Element) it.next();
					if (id.equals(getEmpfaengerId(empfaenger)))
					{
						empfaengerElement_ = empfaenger;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			logger_.error(e);
		}
		// Reached with null when the list, the configured id or a matching entry is missing, or
		// when any lookup above failed.
		if (empfaengerElement_ == null)
		{
			throw new PruefSummeException("Fehlerhafte DA Stammdatei! "
					+ "Die Angabe eines gültigen Empfängers fehlt!"
					+ "\nBitte überprüfen Sie die Empfängerangaben bzw. installieren das Programm erneut!",
					ErrorCode.cIO_ERROR);
		}
	}
	
	public boolean isReadOnly()
	{
		return bReadOnly_;
	}
	
	/**
	 * Schreibt die Konfigurationsdatei
	 * @throws PruefSummeException wenn ein Fehler beim Schreiben auftritt.
	 */
	public void writeConfigFile() throws PruefSummeException
	{
		try
		{
			// Opening the stream truncates the existing file before the tree is written.
			FileOutputStream fos = new FileOutputStream(sConfigFileName_);
			try
			{
				// Raw format keeps the tree's whitespace as parsed; the declared encoding is
				// ISO-8859-15.
				XMLOutputter outputter = new XMLOutputter(Format.getRawFormat().setEncoding("ISO-8859-15"));
				outputter.output(documentConfig_, fos);
			}
			finally
			{
				fos.close();
			}
		}
		catch (IOException e)
		{
			throw new PruefSummeException("Fehler beim Schreiben der Konfigurationsdatei!", e, ErrorCode.cIO_ERROR);
		}		
	}
	
	/**
	 * Schreibt die DA Datei
	 * @throws PruefSummeException wenn ein Fehler beim Schreiben auftritt.
	 */
	public void writeDAFile() throws PruefSummeException
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(sDAFileName_);
			try
			{
				// Same output format as the configuration file, applied to the recipient tree.
				XMLOutputter outputter = new XMLOutputter(Format.getRawFormat().setEncoding("ISO-8859-15"));
				outputter.output(documentDA_, fos);
			}
			finally
			{
				fos.close();
			}
		}
		catch (IOException e)
		{
			throw new PruefSummeException("Fehler beim Schreiben der DA Stammdatei!", e, ErrorCode.cIO_ERROR);
		}		
	}
	
	
	// Log4j
	
	public String getLogProperties()
	{
		// Returns null when the element is absent.
		return rootConfigElement_.getChildText(LOG_PROPERTIES);
	}
	
	public void setLogProperties(String pfad)
	{
		// Unlike setAbsenderValue, this and the other root-level setters do not create a missing
		// element; getChild then returns null and setText throws a NullPointerException.
		rootConfigElement_.getChild(LOG_PROPERTIES).setText(pfad);		
	}
	
	
	
	// Umgebung
	
	public String getUmgebung()
	{
		return rootConfigElement_.getChildText(UMGEBUNG);
	}
	
	public void setUmgebung(String art)
	{
		rootConfigElement_.getChild(UMGEBUNG).setText(art);		
	}
	
	public boolean isDAUmgebung()
	{
		// Throws a NullPointerException if the umgebung element is missing, because getChildText
		// then returns null.
		return rootConfigElement_.getChildText(UMGEBUNG).equals(DA);
	}
	
	// EVL
	
	public String getEVersandliste()
	{
		return sEVL;
	}

	/**
	 * Changes only the cached value; the next ersetzeVariablen or reload restores the template
	 * from the tree.
	 */
	public void setEVersandliste(String pfad)
	{
		sEVL = pfad;		
	}
	
	public String getEVersandlistePdf()
	{
		return sEVL_PDF;
	}
	
	public void setEVersandlistePdf(String pfad)
	{
		sEVL_PDF = pfad;
	}

	public String getBSReport()
	{
		return rootConfigElement_.getChildText(BS_REPORT);
	}
	
	public void setBSReport(String pfad)
	{
		rootConfigElement_.getChild(BS_REPORT).setText(pfad);		
	}
	
	public String getEVLReport()
	{
		return rootConfigElement_.getChildText(EVL_REPORT);
	}
	
	public void setEVLReport(String pfad)
	{
		rootConfigElement_.getChild(EVL_REPORT).setText(pfad);		
	}
	
	// BS
	
	public String getBestaetigungsSchreiben()
	{
		return sBS;
	}
	
	public void setBestaetigungsSchreiben(String pfad)
	{
		sBS = pfad;		
	}
	
	/**
	 * Starts from the templates in the tree each time, so repeated calls with different numbers
	 * never substitute into already replaced text; for example "evl_${DOKUMENTEN_ID}.xml" with
	 * "42" becomes "evl_42.xml".
	 */
	public void ersetzeVariablen(String sDLNummer)
	{
		sEVL = rootConfigElement_.getChildText(EVL);
		sEVL_PDF = rootConfigElement_.getChildText(EVL_PDF);
		sBS = rootConfigElement_.getChildText(BS);
		
		// The first argument is a regular expression, so "$" and "{" are escaped to match the
		// literal placeholder.
		ersetzeString("\\$\\{DOKUMENTEN_ID}", sDLNummer);
		
		Calendar cal = Calendar.getInstance();
		// The current local date is written as eight digits, day, month, then four-digit year.
		SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
		ersetzeString("\\$\\{DATUM}", format.format(cal.getTime()));
	}
	
	/**
	 * Applies one regex replacement to each of the three cached paths; a null template is skipped.
	 */
	private void ersetzeString(String oldString, String newString)
	{
		String sFileName = getBestaetigungsSchreiben();
		if (sFileName != null)
			setBestaetigungsSchreiben(sFileName.replaceAll(oldString, newString));
		sFileName = getEVersandlistePdf();
		if (sFileName != null)
			setEVersandlistePdf(sFileName.replaceAll(oldString, newString));
		sFileName = getEVersandliste();
		if (sFileName != null)
			setEVersandliste(sFileName.replaceAll(oldString, newString));
	}


	public String getOkDir()
	{
		// The constructor creates this directory if it does not exist.
		return rootConfigElement_.getChildText(OK_DIR);
	}
	
	public void setOkDir(String pfad)
	{
		rootConfigElement_.getChild(OK_DIR).setText(pfad);		
	}
	
	public String getNotOkDir()
	{
		return rootConfigElement_.getChildText(NOT_OK_DIR);
	}
	
	public void setNotOkDir(String pfad)
	{
		rootConfigElement_.getChild(NOT_OK_DIR).setText(pfad);		
	}

	public String getDoku()
	{
		return rootConfigElement_.getChildText(DOKU);
	}
	
	public void setDoku(String pfad)
	{
		rootConfigElement_.getChild(DOKU).setText(pfad);		
	}
	
	
	// Absender
	
	public String getAbsenderBSNR()
	{
		// Returns null when the provider has no BSNR child; throws a NullPointerException in the
		// "DA" environment, where absenderElement_ is never set.
		return absenderElement_.getChildText(BSNR);
	}
	
	public void setAbsenderBSNR(String bsnr)
	{
		setAbsenderValue(BSNR, bsnr);		
	}
	
	/**
	 * @return Returns the LANR
	 */
	public String getAbsenderLANR()
	{
		return absenderElement_.getChildText(LANR);
	}

	/**
	 * @param lanr The LANR to set.
	 */
	public void setAbsenderLANR(String lanr)
	{
		setAbsenderValue(LANR, lanr);		
	}
	
	/**
	 * @return Returns the IK
	 */
	public String getAbsenderIK()
	{
		return absenderElement_.getChildText(IK);
	}

	/**
	 * @param ik The IK to set.
	 */
	public void setAbsenderIK(String ik)
	{
		setAbsenderValue(IK, ik);		
	}

	/**
	 * @return Returns the vorname.
	 */
	public String getAbsenderVorname()
	{
		return absenderElement_.getChildText(PROVIDER_VORNAME);
	}
	/**
	 * @param name The vorname to set.
	 */
	public void setAbsenderVorname(String name)
	{
		setAbsenderValue(PROVIDER_VORNAME, name);		
	}
	
	/**
	 * @return Returns the name.
	 */
	public String getAbsenderName()
	{
		return absenderElement_.getChildText(PROVIDER_NAME);
	}
	/**
	 * @param name The name to set.
	 */
	public void setAbsenderName(String name)
	{
		setAbsenderValue(PROVIDER_NAME, name);		
	}

	/**
	 * @return Returns the titel.
	 */
	public String getAbsenderTitel()
	{
		return absenderElement_.getChildText(PROVIDER_TITEL);
	}
	/**
	 * @param titel The titel to set.
	 */
	public void setAbsenderTitel(String titel)
	{
		setAbsenderValue(PROVIDER_TITEL, titel);		
	}
	
	
	
	/**
	 * @return Returns the postfach.
	 */
	public String getAbsenderPostfach()
	{
		return absenderElement_.getChildText(POSTFACH);
	}
	/**
	 * @param pob The postfach to set.
	 */
	public void setAbsenderPostfach(String pob)
	{
		setAbsenderValue(POSTFACH, pob);		
	}

	/**
	 * @return Returns the strasse.
	 */
	public String getAbsenderStrasse()
	{
		return absenderElement_.getChildText(STRASSE);
	}
	/**
	 * @param strasse The strasse to set.
	 */
	public void setAbsenderStrasse(String strasse)
	{
		setAbsenderValue(STRASSE, strasse);		
	}

	/**
	 * @return Returns the hausNr.
	 */
	public String getAbsenderHausNr()
	{
		return absenderElement_.getChildText(HAUS_NR);
	}
	/**
	 * @param nr The hausNr to set.
	 */
	public void setAbsenderHausNr(String nr)
	{
		setAbsenderValue(HAUS_NR, nr);		
	}

	/**
	 * @return Returns the plz.
	 */
	public String getAbsenderPLZ()
	{
		return absenderElement_.getChildText(PLZ);
	}
	
	/**
	 * @param plz The plz to set.
	 */
	public void setAbsenderPLZ(String plz)
	{
		setAbsenderValue(PLZ, plz);		
	}

	/**
	 * @return Returns the ort.
	 */
	public String getAbsenderOrt()
	{
		return absenderElement_.getChildText(ORT);
	}
	/**
	 * @param ort The ort to set.
	 */
	public void setAbsenderOrt(String ort)
	{
		setAbsenderValue(ORT, ort);		
	}
	
	/**
	 * @return Returns the telefon.
	 */
	public String getAbsenderTelefon()
	{
		return absenderElement_.getChildText(PROVIDER_TELEFON);
	}
	/**
	 * @param telefon The telefon to set.
	 */
	public void setAbsenderTelefon(String telefon)
	{
		setAbsenderValue(PROVIDER_TELEFON, telefon);		
	}
	
	
	/**
	 * Setzt einen Wert im Absender-Element der Konfigurationsdatei, 
	 * dazu wird das Kindelement mit dem angegebenen Namen gesucht 
	 * (bzw. angelegt) und dessen Text auf den Wert gesetzt
	 * @param sAbsenderElement Elementname
	 * @param sAbsenderValue Wert der gesetzt werden soll
	 */
	private void setAbsenderValue(String sAbsenderElement, String sAbsenderValue)
	{
		// Unlike the root-level setters, a missing child is created and appended to the provider
		// element before its text is set.
		Element element = absenderElement_.getChild(sAbsenderElement);
		if (element == null)
		{
			element = new Element(sAbsenderElement);
			absenderElement_.addContent(element);
		}
		element.setText(sAbsenderValue);
	}

	// Empfaenger
	
	public Element getEmpfaengerListe()
	{
		// Returns the live element, so changes to it alter the tree that writeDAFile saves.
		return empfaengerListe_;
	}
	
	public String getEmpfaengerListeName()
	{
		return sDAFileName_;
	}
	
	@SuppressWarnings("unchecked")
	public Element createEmpfaenger()
	{
		// The selected recipient serves as a template; the clone is detached, so it can be added
		// to the list later.
		Element empfaenger = (Element) empfaengerElement_.clone();
		// removeChild removes only the first person child in the recipient namespace.
		empfaenger.removeChild("person", empfaengerNS_);
		// The new entry is not part of the list yet, so its id is one above the current maximum.
		setEmpfaengerId(empfaenger, getNextEmpfaengerId());
		return empfaenger;
	}
	
	public void addEmpfaenger(Element empfaenger) throws PruefSummeException
	{
		// Adding and saving are one step; the element must not already have a parent, or JDOM
		// rejects it.
		empfaengerListe_.addContent(empfaenger);
		writeDAFile();
	}

	@SuppressWarnings("unchecked")
	public String getNextEmpfaengerId()
	{
		// Starting at 2 makes the smallest possible result 3; for ids 1, 5 and 4 the maximum is 5
		// and "6" is returned, and an empty list yields "3".
		int nMaxId = 2;
		for (Iterator it = empfaengerListe_.getChildren().iterator(); it.hasNext();)
		{
			Element empfaenger = (Element) it.next();
			// Every entry must carry a numeric id with RT_SID; a missing or non-numeric one makes
			// parseInt throw a NumberFormatException.
			int nId = Integer.parseInt(getEmpfaengerId(empfaenger));
			if (nId > nMaxId)
			{
				nMaxId = nId;
			}
		}
		return String.valueOf(nMaxId + 1);
	}

	@SuppressWarnings("unchecked")
	public void deleteEmpfaenger(Element empfaenger) throws PruefSummeException
	{
		// Only deleting the selected recipient needs a replacement selection; JDOM element
		// equality is identity, so the argument must be the very instance from the list.
		if (empfaengerElement_.equals(empfaenger))
		{
			boolean bFound = false;
			empfaengerElement_ = null;
			// Keeps the last entry seen before the target or the first one after it; for entries
			// A, B, C deleting B selects A, deleting A selects B.
			for (Iterator it = empfaengerListe_.getChildren().iterator(); it.hasNext();)
			{
				Object object = it.next();
				if (empfaenger.equals(object))
				{
					bFound = true;
				}
				else
				{
					empfaengerElement_ = (Element) object;
				}
				if (bFound && empfaengerElement_ != null)
					break;
			}
			// No other entry exists, so the selection is restored and nothing is removed or
			// written.
			if (empfaengerElement_ == null)
			{
				// die letzte Datenannahmestelle bleibt gewaehlt
				empfaengerElement_ = empfaenger;
				throw new PruefSummeException("Die letzte Datenannahmestelle darf nicht gelöscht werden!", ErrorCode.cIO_ERROR);
			}
			// The new selection's id is stored and the configuration saved before the entry is
			// removed from the DA file.
			setKonfigEmpfaengerId(getEmpfaengerId());
			writeConfigFile();
		}
		empfaengerListe_.removeContent(empfaenger);
		writeDAFile();
	}
	
	public String getKonfigEmpfaengerId()
	{
		return rootConfigElement_.getChildText(EMPFAENGER_ID);
	}
	
	public void setKonfigEmpfaengerId(String nr)
	{
		// Creates the element if missing but does not write the file; writeConfigFile must follow
		// to persist it.
		Element element = rootConfigElement_.getChild(EMPFAENGER_ID);
		if (element == null)
		{
			element = new Element(EMPFAENGER_ID);
			rootConfigElement_.addContent(element);
		}
		element.setText(nr);		
	}
	
	/**
	 * Updates the configuration tree and the selection in memory only; neither file is written.
	 */
	public void setEmpfaenger(Element empfaenger)
	{
		setKonfigEmpfaengerId(getEmpfaengerId(empfaenger));
		empfaengerElement_ = empfaenger;
	}
	
	@SuppressWarnings("unchecked")
	public String getEmpfaengerIK()
	{
		return getEmpfaengerIK(empfaengerElement_);
	}
	@SuppressWarnings("unchecked")
	public String getEmpfaengerIK(Element empfaenger)
	{
		// The entry must have an organization element; its first id child whose RT differs from
		// RT_SID supplies the IK from the RT attribute itself.
		for (Iterator it = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChildren().iterator(); it.hasNext();)
		{
			Element element = (Element) it.next();
			// Child names are compared without namespace, and every id child must carry an RT
			// attribute or getAttributeValue returns null and equals throws.
			if (element.getName().equals("id") && !element.getAttributeValue("RT").equals(RT_SID))
			{
				return element.getAttributeValue("RT");
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public void setEmpfaengerIK(Element empfaenger, String ik)
	{
		// Overwrites RT on the first non-RT_SID id only; with no such id the entry is left
		// unchanged.
		List elemente = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChildren();
		for (Iterator it = elemente.iterator(); it.hasNext();)
		{
			Element element = (Element) it.next();
			if (element.getName().equals("id") && !element.getAttributeValue("RT").equals(RT_SID))
			{
				element.setAttribute("RT", ik);
				break;
			}
		}
	}
	
	public String getEmpfaengerId()
	{
		return getEmpfaengerId(empfaengerElement_);
	}

	@SuppressWarnings("unchecked")
	public String getEmpfaengerId(Element empfaenger)
	{
		for (Iterator it = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChildren().iterator(); it.hasNext();)
		{
			Element element = (Element) it.next();
			// Returns the EX attribute of the id marked with RT_SID, or null when no such id
			// exists.
			if (element.getName().equals("id") && element.getAttributeValue("RT").equals(RT_SID))
			{
				return element.getAttributeValue("EX");
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public void setEmpfaengerId(Element empfaenger, String id)
	{
		// Sets EX on the first RT_SID id; without one, the entry keeps no id and nothing is added.
		List elemente = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChildren();
		for (Iterator it = elemente.iterator(); it.hasNext();)
		{
			Element element = (Element) it.next();
			if (element.getName().equals("id") && element.getAttributeValue("RT").equals(RT_SID))
			{
				element.setAttribute("EX", id);
				break;
			}
		}
	}
	
	public String getEmpfaengerName()
	{
		return getEmpfaengerName(empfaengerElement_);		
	}
	public String getEmpfaengerName(Element empfaenger)
	{
		// Unlike the address getters, a missing organization or name element is not caught and
		// throws a NullPointerException.
		return empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(DA_NAME, empfaengerNS_).getAttributeValue("V");
	}
	
	public void setEmpfaengerName(Element empfaenger, String name)
	{
		empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(DA_NAME, empfaengerNS_).setAttribute("V", name);		
	}

	public String getEmpfaengerNamenszusatz()
	{
		return getEmpfaengerNamenszusatz(empfaengerElement_);		
	}
	public String getEmpfaengerNamenszusatz(Element empfaenger)
	{
		// Returns "" when organization, addr or the ADL element is missing; returns null when ADL
		// exists without a V attribute.
		String namenszusatz = "";
		try
		{
			namenszusatz = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_).
					getChild(DA_NAME_ZUSATZ, empfaengerNS_).getAttributeValue("V");
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
		return namenszusatz;
	}
	
	/**
	 * Creates a missing ADL element under addr, but does nothing when organization or addr is
	 * absent, because the resulting NullPointerException is swallowed.
	 */
	public void setEmpfaengerNamenszusatz(Element empfaenger, String zusatz)
	{
		try
		{
			Element adresse = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_);
			Element namenszusatz = adresse.getChild(DA_NAME_ZUSATZ, empfaengerNS_);
			if (namenszusatz == null)
			{
				namenszusatz = new Element(DA_NAME_ZUSATZ, empfaengerNS_);
				adresse.addContent(namenszusatz);
			}
			namenszusatz.setAttribute("V", zusatz);
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
	}
	
	public String getEmpfaengerPostfach()
	{
		return getEmpfaengerPostfach(empfaengerElement_);		
	}
	public String getEmpfaengerPostfach(Element empfaenger)
	{
		// Same fallback as the other address getters: "" when any level of the path is missing.
		String postfach = "";
		try
		{
			postfach = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_).
					getChild(POSTFACH, empfaengerNS_).getAttributeValue("V");
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
		return postfach;
	}
	
	public void setEmpfaengerPostfach(Element empfaenger, String pob)
	{
		try
		{
			// The postfach element is appended at the end of addr when it is created.
			Element adresse = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_);
			Element postfach = adresse.getChild(POSTFACH, empfaengerNS_);
			if (postfach == null)
			{
				postfach = new Element(POSTFACH, empfaengerNS_);
				adresse.addContent(postfach);
			}
			postfach.setAttribute("V", pob);
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
	}

	public String getEmpfaengerStrasse()
	{
		return getEmpfaengerStrasse(empfaengerElement_);
	}
	public String getEmpfaengerStrasse(Element empfaenger)
	{
		// An empty string, not null, signals a missing street path.
		String strasse = "";
		try
		{
			strasse = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_).
					getChild(STRASSE, empfaengerNS_).getAttributeValue("V");
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
		return strasse;
	}
	
	public void setEmpfaengerStrasse(Element empfaenger, String strasseWert)
	{
		try
		{
			// The street value is written to the V attribute, not to element text.
			Element adresse = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_);
			Element strasse = adresse.getChild(STRASSE, empfaengerNS_);
			if (strasse == null)
			{
				strasse = new Element(STRASSE, empfaengerNS_);
				adresse.addContent(strasse);
			}
			strasse.setAttribute("V", strasseWert);
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
	}
	
	public String getEmpfaengerHausNr()
	{
		return getEmpfaengerHausNr(empfaengerElement_);
	}
	public String getEmpfaengerHausNr(Element empfaenger)
	{
		// Returns "" for a missing path, so callers cannot tell an absent house number from an
		// empty one.
		String nr = "";
		try
		{
			nr = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_).
					getChild(HAUS_NR, empfaengerNS_).getAttributeValue("V");
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
		return nr;
	}
	
	public void setEmpfaengerHausNr(Element empfaenger, String nr)
	{
		try
		{
			// A new house-number element goes into the recipient namespace, like the elements read
			// by the getter.
			Element adresse = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_);
			Element hnr = adresse.getChild(HAUS_NR, empfaengerNS_);
			if (hnr == null)
			{
				hnr = new Element(HAUS_NR, empfaengerNS_);
				adresse.addContent(hnr);
			}
			hnr.setAttribute("V", nr);
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
	}

	public String getEmpfaengerPLZ()
	{
		return getEmpfaengerPLZ(empfaengerElement_);
	}

	public String getEmpfaengerPLZ(Element empfaenger)
	{
		// Same lookup path as the other address fields, ending at the ZIP element.
		String plz = "";
		try
		{
			plz = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_).
					getChild(PLZ, empfaengerNS_).getAttributeValue("V");
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
		return plz;		
	}
	public void setEmpfaengerPLZ(Element empfaenger, String plz)
	{
		try
		{
			// Silently ignored when the entry has no addr element.
			Element adresse = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_);
			Element plzElement = adresse.getChild(PLZ, empfaengerNS_);
			if (plzElement == null)
			{
				plzElement = new Element(PLZ, empfaengerNS_);
				adresse.addContent(plzElement);
			}
			plzElement.setAttribute("V", plz);
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
	}
	
	public String getEmpfaengerOrt()
	{
		return getEmpfaengerOrt(empfaengerElement_);
	}
	public String getEmpfaengerOrt(Element empfaenger)
	{
		// Returns "" when organization, addr or CTY is missing.
		String ort = "";
		try
		{
			ort = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_).
					getChild(ORT, empfaengerNS_).getAttributeValue("V");
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
		return ort;
	}
	public void setEmpfaengerOrt(Element empfaenger, String ort)
	{
		try
		{
			// Creates the CTY element when absent, then sets its V attribute.
			Element adresse = empfaenger.getChild(ORGANIZATION, empfaengerNS_).getChild(ADRESSE, empfaengerNS_);
			Element ortElement = adresse.getChild(ORT, empfaengerNS_);
			if (ortElement == null)
			{
				ortElement = new Element(ORT, empfaengerNS_);
				adresse.addContent(ortElement);
			}
			ortElement.setAttribute("V", ort);
		}
		catch(NullPointerException npe)
		{
			// keine Daten vorhanden
		}
	}

	/**
	 * Prüft den angegebenen Pfad
	 * @param sPath zu prüfender Pfad
	 * @param sElement Elementname, für mögliche Fehlermeldung
	 * @throws PruefSummeException wenn die Datei nicht existiert.
	 */
	private void checkExistenz(String sPath, String sElement) throws PruefSummeException
	{
		// Null and empty both count as a missing element, and the message names the configuration
		// element.
		if (sPath == null || sPath.length() == 0)
		{
			throw new PruefSummeException("Fehlerhafte Konfigurationsdatei! "
					+ "Die Angabe im Element '" + sElement + "' fehlt!"
					+ "\nBitte überprüfen Sie die Konfigurationsdatei bzw. installieren das Programm erneut!",
					ErrorCode.cIO_ERROR);
		}
		File file = new File(sPath);
		// exists() also accepts a directory, so only presence is checked, not that the path is a
		// readable file.
		if (!file.exists())
		{
			throw new PruefSummeException("Die Datei '" + sPath + 
					"' konnte nicht gefunden werden, wird aber für den Programmlauf benötigt!"
					+ "\nBitte überprüfen Sie die Konfigurationsdatei bzw. installieren das Programm erneut!",
					ErrorCode.cIO_ERROR);
		}		
	}
}
