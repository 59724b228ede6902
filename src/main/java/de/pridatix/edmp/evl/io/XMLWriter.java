/*
 * Writes an "eVersandliste" XML file in ISO-8859-1 to the path given by
 * KonfigDatei.getEVersandliste(), as a tree of nested elements written with hand-indented tabs.
 * The calls must come in this order: the constructor opens the file, and one writeHeader variant
 * opens ehd, body and archiv_liste. Then, for each zip archive, init picks its counts,
 * writeArchivHeader opens archiv and datei_liste, writeArchiv writes one datei entry per contained
 * file, and writeArchivFooter closes that archive. writeFooter writes the total checksum and
 * closes every open element and the stream. delete closes the stream and removes the file instead.
 * Every write goes through write, and single elements are built in the static buffer_ by the
 * writeElement overloads.
 */
package de.pridatix.edmp.evl.io;

import de.pridatix.edmp.evl.EhdHeader;
import de.pridatix.edmp.evl.ErrorCode;
import de.pridatix.edmp.evl.Main;
import de.pridatix.edmp.evl.PruefSummeException;
import de.pridatix.edmp.evl.util.KBVStringBuffer;
import de.pridatix.edmp.evl.util.VarInteger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class XMLWriter 
{
	/**
	 * These names serve both as element and attribute names in the output and as lookup keys
	 * passed to EhdHeader.getValue, so renaming one changes the XML and the lookup at once.
	 */
	private static final String GIV = "GIV";

	private static final String FAM = "FAM";

	private static final String PFX = "PFX";

	private static final String STR = "STR";

	private static final String HNR = "HNR";

	private static final String ZIP = "ZIP";

	private static final String CTY = "CTY";

	private static final String SERVICE_TMR = "service_tmr";

	private static final String ORIGINATION_DTTM = "origination_dttm";

	private static final String DOCUMENT_TYPE = "document_type_cd";

	private static final String TELECOM = "telecom";

	private static final String ID = "id";

	private static final String V = "V";

	private static final String EX = "EX";

	private static final String RT = "RT";
	
	private static final String DN = "DN";	
	
	/**
	 * Static, so every XMLWriter instance uses the same buffer; each writeElement call empties it
	 * before building its element.
	 */
	private static final KBVStringBuffer buffer_ = new KBVStringBuffer();

	/**
	 * Becomes the EX attribute of the top-level header id, paired with a sender number as RT.
	 */
	private String sDokuId_;

	/**
	 * Opened in the constructor; closed only by writeFooter or delete, so any write after either
	 * of these fails with an IOException.
	 */
	private BufferedWriter evlWriter_;

	/**
	 * Keyed by the bare zip file name, as init looks it up; each value maps a document type code
	 * to its count for that archive.
	 */
	private HashMap<String, TreeMap<String, VarInteger>> mapDMPFiles_;

	/**
	 * Counts for the archive currently being written, set by init; being a TreeMap,
	 * writeArchivHeader emits the document types in ascending key order.
	 */
	private TreeMap<String, VarInteger> mapAnzahlDokus_;

	private KonfigDatei konfigDatei_;	
	

	/**
	 * 
	 * @param konfigDatei
	 * @param mapDokus
	 * @param sDokuId
	 * @throws PruefSummeException
	 */
	public XMLWriter(KonfigDatei konfigDatei,
			HashMap<String, TreeMap<String, VarInteger>> mapDokus,
			String sDokuId) throws PruefSummeException 
	{
		// FileOutputStream truncates an existing file at that path. The encoding matches the XML
		// declaration written by writeHeader. If opening fails, no field is assigned and the
		// IOException is rethrown as PruefSummeException.
		try
		{
			evlWriter_ = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(konfigDatei
					.getEVersandliste()), "ISO-8859-1"));
			mapDMPFiles_ = mapDokus;
			sDokuId_ = sDokuId;
			konfigDatei_ = konfigDatei;
		}
		catch (IOException e)
		{
			throw new PruefSummeException(
					"Fehler beim Erzeugen eines XMLWriters:\n" + e.getMessage(),
					ErrorCode.cIO_ERROR);
		}
	}

	public void init(String sZipFile)
	{
		// Only the last path component is used as the key, e.g. "/out/a.zip" looks up "a.zip"; an
		// unknown name leaves mapAnzahlDokus_ null.
		File file = new File(sZipFile);
		mapAnzahlDokus_ = mapDMPFiles_.get(file.getName());
	}

	public void write(String str) throws IOException
	{
		// A null string is silently skipped, so write(escapeXml(null)) emits nothing and leaves an
		// empty attribute value between the surrounding quotes.
		if (str != null)
			evlWriter_.write(str, 0, str.length());
	}

	public void writeElement(String name, String attribName, String value,
			int tabs) throws IOException
	{
		// The whole element is left out when the value is null or empty. Example: name "GIV",
		// attribute "V", value "A&B", tabs 2 gives two tabs then <GIV V="A&amp;B"/> and a newline.
		if (value != null && value.length() > 0)
		{
			// The loop counts down the copied tabs parameter, so zero or a negative count gives no
			// indentation.
			buffer_.delete();
			while (tabs-- > 0) buffer_.append('\t');
			buffer_.append('<');
			buffer_.append(name);
			buffer_.append(' ');
			buffer_.append(attribName);
			buffer_.append("=\"");
			buffer_.append(escapeXml(value));
			buffer_.append("\"/>\n");
			write(buffer_.toString());
		}
	}

	public void writeElement(String name, String attribName1, String value1,
			String attribName2, String value2, int tabs) throws IOException
	{
		// Both values must be non-empty. An id with an EX but no RT is dropped entirely, and a PFX
		// written with QUAL="AC" appears only when a title is present.
		if (value1 != null && value1.length() > 0 
		&& value2 != null && value2.length() > 0)
		{
			buffer_.delete();
			while (tabs-- > 0) buffer_.append('\t');
			buffer_.append('<');
			buffer_.append(name);
			buffer_.append(' ');
			buffer_.append(attribName1);
			buffer_.append("=\"");
			buffer_.append(escapeXml(value1));
			buffer_.append("\" ");
			buffer_.append(attribName2);
			buffer_.append("=\"");
			buffer_.append(escapeXml(value2));
			buffer_.append("\"/>\n");
			write(buffer_.toString());
		}
	}	

	private static String escapeXml(String value)
	{
		// Null passes through as null so callers can hand it straight to write. Every other
		// character besides the five XML specials is copied unchanged.
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds the document header from the sender data in KonfigDatei, dated today in the default
	 * time zone and formatted yyyy-MM-dd. It leaves ehd, body and archiv_liste open for
	 * writeFooter to close.
	 */
	public void writeHeader() throws PruefSummeException
	{
		try
		{
			Calendar cal = Calendar.getInstance();

			write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
			write("<ehd xmlns=\"urn:ehd/001\" "+
					"xmlns:cda=\"urn::hl7-org/cda\" " +
					"xmlns:sciphox=\"urn::sciphox-org/sciphox\" "+
					"xmlns:evl=\"urn:ehd/evl/001\" "+
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
					"ehd_version=\"1.40\">\n");
			write("<header>\n");
			// Omitted when either the document id or the configured BSNR is empty.
			writeElement(ID, EX, sDokuId_, RT, konfigDatei_.getAbsenderBSNR(), 1);
			write("\t<"+DOCUMENT_TYPE+" V=\"EVL\" "+
					"S=\"1.2.276.0.76.5.100\" "+
					"DN=\"elektronische Versandliste\"/>\n");

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			write("\t<"+ORIGINATION_DTTM+" V=\"");
			write(format.format(cal.getTime()));
			write("\"/>\n");

			write("\t<provider>\n");
			write("\t\t<person>\n");
			// RT is the fixed text "LANR", so the element depends only on whether a LANR is
			// configured.
			writeElement(ID, EX, konfigDatei_.getAbsenderLANR(), RT,
					"LANR", 3);

			write("\t\t\t<person_name>\n");
			write("\t\t\t\t<nm>\n");

			writeElement(GIV, V, konfigDatei_
					.getAbsenderVorname(), 5);
	
			writeElement(FAM, V, konfigDatei_
					.getAbsenderName(), 5);

			writeElement(PFX, V, konfigDatei_
					.getAbsenderTitel(), 5);

			write("\t\t\t\t</nm>\n");
			write("\t\t\t</person_name>\n");

			write("\t\t\t<addr>\n");

			writeElement(STR, V, konfigDatei_
					.getAbsenderStrasse(), 4);
			writeElement(HNR, V, konfigDatei_
					.getAbsenderHausNr(), 4);
			// POB is written only in the two top-level headers; the per-file headers below have no
			// postbox element.
			writeElement("POB", V, konfigDatei_
					.getAbsenderPostfach(), 4);
			writeElement(ZIP, V, konfigDatei_
					.getAbsenderPLZ(), 4);
			writeElement(CTY, V, konfigDatei_
					.getAbsenderOrt(), 4);

			write("\t\t\t</addr>\n");

			writeElement(TELECOM, V, konfigDatei_
					.getAbsenderTelefon(), 3);

			write("\t\t</person>\n");

			write("\t\t<organization>\n");
			// Das ist die Betriebsstätte
			writeElement(ID, EX, konfigDatei_
					.getAbsenderBSNR(), RT,
					"BSNR", 3);
			// Das ist die Einrichtung (=Institutionskennzeichen bzw IK)
			writeElement(ID, EX, konfigDatei_
					.getAbsenderIK(), RT,
					"Krankenhaus-IK", 3);
			write("\t\t</organization>\n");
			write("\t</provider>\n");
			write("\t<interface>\n");
			// Fixed interface identifier, written the same way by both header variants.
			write("\t\t<id EX=\"52212\" RT=\"1.2.276.0.76.5.109\"/>\n");
			write("\t\t<interface.nm V=\"EVL\"/>\n");
			writeElement("version", V, Main.cVERSION_XML, 2);
			write("\t</interface>\n");
			write("</header>\n");
			write("<body>\n");
			// Left open here; archive blocks go inside it, and writeFooter closes it.
			write("\t<archiv_liste xmlns=\"urn:ehd/evl/001\">\n");
		}
		catch (IOException ex)
		{
			// Output written before the failure stays in the file; delete can remove it.
			throw new PruefSummeException(
					"Fehler beim Generieren der eVersandliste (Header):\n"
							+ ex.getMessage(), ErrorCode.cIO_ERROR);
		}
	}

	/**
	 * 
	 * @param header
	 * @throws PruefSummeException
	 */
	public void writeHeader(EhdHeader header) throws PruefSummeException
	{
		// Same layout as writeHeader(), but sender values come from the given EhdHeader's PROVIDER
		// section instead of the configuration.
		try
		{
			Calendar cal = Calendar.getInstance();

			write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
			write("<ehd xmlns=\"urn:ehd/001\" "+
					"xmlns:cda=\"urn::hl7-org/cda\" " +
					"xmlns:sciphox=\"urn::sciphox-org/sciphox\" "+
					"xmlns:evl=\"urn:ehd/evl/001\" "+
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
					"ehd_version=\"1.40\">\n");
			
			write("<header>\n");
			// Unlike the configured variant, the RT of the document id is taken from the same EX
			// value that also forms the organization id.
			writeElement(ID, EX, sDokuId_, RT, header.getBSNrOderKrankenhausIK(EX), 1);
			write("\t<"+DOCUMENT_TYPE+" V=\"EVL\" "+
					"S=\"1.2.276.0.76.5.100\" "+
					"DN=\"elektronische Versandliste\"/>\n");

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			write("\t<"+ORIGINATION_DTTM+" V=\"");
			write(format.format(cal.getTime()));
			write("\"/>\n");

			write("\t<provider>\n");
			write("\t\t<person>\n");
			writeElement(ID, EX, header.getLANR(EX), RT,
					"LANR", 3);
			
			write("\t\t\t<person_name>\n");
			write("\t\t\t\t<nm>\n");

			writeElement(GIV, V, header.getValue(EhdHeader.PROVIDER, GIV, V), 5);
			writeElement(FAM, V, header.getValue(EhdHeader.PROVIDER, FAM, V), 5);
			writeElement(PFX, V, header.getValue(EhdHeader.PROVIDER, PFX, V), 5);

			write("\t\t\t\t</nm>\n");
			write("\t\t\t</person_name>\n");

			write("\t\t\t<addr>\n");

			writeElement(STR, V, header.getValue(EhdHeader.PROVIDER, STR, V), 4);
			writeElement(HNR, V, header.getValue(EhdHeader.PROVIDER, HNR, V), 4);
			writeElement("POB", V, header.getValue(EhdHeader.PROVIDER, "POB", V), 4);
			writeElement(ZIP, V, header.getValue(EhdHeader.PROVIDER, ZIP, V), 4);
			writeElement(CTY, V, header.getValue(EhdHeader.PROVIDER, CTY, V), 4);

			write("\t\t\t</addr>\n");

			writeElement(TELECOM, V, header.getValue(EhdHeader.PROVIDER, TELECOM, V), 3);

			write("\t\t</person>\n");

			// nur eine organization-id
			write("\t\t<organization>\n");
			// Only one organization id is written here, with both EX and RT from
			// getBSNrOderKrankenhausIK; the configured variant writes separate BSNR and IK ids.
			writeElement(ID, EX, header.getBSNrOderKrankenhausIK(EX), RT,
					header.getBSNrOderKrankenhausIK(RT), 3);
			write("\t\t</organization>\n");
			write("\t</provider>\n");
			write("\t<interface>\n");
			write("\t\t<id EX=\"52212\" RT=\"1.2.276.0.76.5.109\"/>\n");
			write("\t\t<interface.nm V=\"EVL\"/>\n");
			writeElement("version", V, Main.cVERSION_XML, 2);
			write("\t</interface>\n");
			write("</header>\n");
			write("<body>\n");
			write("\t<archiv_liste xmlns=\"urn:ehd/evl/001\">\n");
		}
		catch (IOException ex)
		{
			throw new PruefSummeException(
					"Fehler beim Generieren der eVersandliste (Header):\n"
							+ ex.getMessage(), ErrorCode.cIO_ERROR);
		}
	}
	
	/**
	 * 
	 * 
	 * @param sZipFileName
	 * @param sPruefSummeZipFile
	 * @throws PruefSummeException
	 */
	public void writeArchivHeader(String sZipFileName,
			String sPruefSummeZipFile) throws PruefSummeException
	{
		// Opens archiv and datei_liste, which writeArchivFooter closes; datei entries from
		// writeArchiv go between these calls.
		try
		{
			write("\t<archiv xmlns=\"urn:ehd/evl/001\">\n");

			File file = new File(sZipFileName);
			// Only the file name without directories is written.
			writeElement("dateiname", V, file.getName(), 2);

			writeElement("pruefsumme", V, sPruefSummeZipFile, 2);

			Map.Entry<String, VarInteger> entry;
			// init must have run for this archive with a known name; otherwise mapAnzahlDokus_ is
			// null and this throws NullPointerException, which the IOException handler does not
			// wrap.
			Iterator<Map.Entry<String, VarInteger>> iter = mapAnzahlDokus_
					.entrySet().iterator();
			while (iter.hasNext())
			{
				entry = iter.next();
				write("\t\t<"+DOCUMENT_TYPE+" S=\"1.2.276.0.76.5.100\" V=\"");
				write(escapeXml(entry.getKey()));
				write("\">\n");
				// Example: entry key "X" with count 2 gives a document_type_cd with V="X"
				// containing <anzahl V="2"/>, using the text of the VarInteger value.
				writeElement("anzahl", V, entry.getValue().toString(),3);
				write("\t\t</"+DOCUMENT_TYPE+">\n");
			}
			write("\t\t<datei_liste>\n");
		}
		catch (IOException ex)
		{
			throw new PruefSummeException(
					"Fehler beim Generieren der eVersandliste (Body):\n"
							+ ex.getMessage(), ErrorCode.cIO_ERROR);
		}
	}

	/**
	 * 
	 * 
	 * @param sDateiname
	 * @param sPruefsumme
	 * @param ehdHeader
	 * @throws PruefSummeException
	 */
	public void writeArchiv(String sDateiname, String sPruefsumme, 
			EhdHeader ehdHeader) throws PruefSummeException
	{
		// Writes one datei entry of the current datei_liste, with its name, its checksum and
		// either a CDA or a plain header for the file.
		try
		{
			write("\t\t\t<datei>\n");

			writeElement("dateiname", V, sDateiname, 4);

			writeElement("pruefsumme", V, sPruefsumme, 4);

			// isCDHeader chooses the layout; both branches write the same sender data under
			// different element names and namespaces.
			if (ehdHeader.isCDHeader())
				writeArchivCDAHeader(ehdHeader);
			else
				writeArchivHeader(ehdHeader);

			write("\t\t\t</datei>\n");
		}
		catch (IOException ex)
		{
			throw new PruefSummeException(
					"Fehler beim Generieren der eVersandliste:\n"
							+ ex.getMessage(), ErrorCode.cIO_ERROR);
		}

	}

	/**
	 * 
	 * @param ehdHeader
	 * @throws IOException
	 */
	private void writeArchivCDAHeader(EhdHeader ehdHeader)
			throws IOException
	{
		// The same fields as writeArchivHeader(EhdHeader), but with cda: prefixes, patient and
		// sciphox insurance data added, and origination date and interface left out.
		write("\t\t\t\t<cda:clinical_document_header>\n");
		writeElement("cda:id", EX, ehdHeader.getValue(EhdHeader.GLOBAL, ID, EX),
				RT, ehdHeader.getValue(EhdHeader.GLOBAL, ID, RT), 5);
		write("\t\t\t\t\t<cda:document_type_cd DN=\"");
		// Attributes written directly with write bypass writeElement, so escapeXml is applied here
		// by hand.
		write(escapeXml(ehdHeader.getValue(EhdHeader.GLOBAL, DOCUMENT_TYPE, DN)));
		write("\" SN=\"KBV\" " + "S=\"1.2.276.0.76.5.100\" V=\"");
		write(escapeXml(ehdHeader.getValue(EhdHeader.GLOBAL, DOCUMENT_TYPE, V)));
		write("\"/>\n");
		writeElement("cda:" + SERVICE_TMR, V, ehdHeader.getValue(EhdHeader.GLOBAL,
				SERVICE_TMR, V), 5);

		write("\t\t\t\t\t<cda:provider>\n");
		write("\t\t\t\t\t\t<cda:person>\n");

		// alle belegten IDs des Absenders
		String[] ids = ehdHeader.getIdNames();
		// Only ids with a non-empty EX are considered, and writeElement still drops any without an
		// RT. Calling length() relies on getValue returning a non-null string.
		for (int i = 0; i < ids.length; i++)
		{
			String sValue = ehdHeader.getValue(EhdHeader.PROVIDER, ids[i], EX);
			if (sValue.length() > 0)
				writeElement("cda:id", EX, sValue, RT,
						ehdHeader.getValue(EhdHeader.PROVIDER, ids[i], RT), 7);
		}

		// The name block opens only when a given or family name exists, so a title alone produces
		// no person_name.
		if (ehdHeader.getValue(EhdHeader.PROVIDER, GIV, V).length() > 0
				|| ehdHeader.getValue(EhdHeader.PROVIDER, FAM, V).length() > 0)
		{
			write("\t\t\t\t\t\t\t<cda:person_name>\n");
			write("\t\t\t\t\t\t\t\t<cda:nm>\n");
			writeElement("cda:GIV", V, ehdHeader.getValue(EhdHeader.PROVIDER, GIV, V), 9);
			writeElement("cda:FAM", V, ehdHeader.getValue(EhdHeader.PROVIDER, FAM, V), 9);
			writeElement("cda:PFX", V, ehdHeader.getValue(EhdHeader.PROVIDER, PFX, V), "QUAL",
					"AC", 9);
			write("\t\t\t\t\t\t\t\t</cda:nm>\n");
			write("\t\t\t\t\t\t\t</cda:person_name>\n");
		}

		// Street, zip or city opens the address block; a house number alone does not.
		if (ehdHeader.getValue(EhdHeader.PROVIDER, STR, V).length() > 0
				|| ehdHeader.getValue(EhdHeader.PROVIDER, ZIP, V).length() > 0
				|| ehdHeader.getValue(EhdHeader.PROVIDER, CTY, V).length() > 0)
		{
			write("\t\t\t\t\t\t\t<cda:addr>\n");
			writeElement("cda:STR", V, ehdHeader.getValue(EhdHeader.PROVIDER, STR, V), 8);
			writeElement("cda:HNR", V, ehdHeader.getValue(EhdHeader.PROVIDER, HNR, V), 8);
			writeElement("cda:ZIP", V, ehdHeader.getValue(EhdHeader.PROVIDER, ZIP, V), 8);
			writeElement("cda:CTY", V, ehdHeader.getValue(EhdHeader.PROVIDER, CTY, V), 8);
			write("\t\t\t\t\t\t\t</cda:addr>\n");
		}

		// Written with the fixed USE="WP" and only when a telephone value exists.
		writeElement("cda:"+TELECOM, V, ehdHeader.getValue(EhdHeader.PROVIDER, TELECOM, V),
				"USE", "WP", 7);

		write("\t\t\t\t\t\t</cda:person>\n");
		write("\t\t\t\t\t</cda:provider>\n");
		write("\t\t\t\t\t<cda:patient>\n");
		write("\t\t\t\t\t\t<cda:person>\n");

		writeElement("cda:id", EX, ehdHeader.getValue(EhdHeader.PATIENT, ID, EX), 
				RT, ehdHeader.getValue(EhdHeader.PATIENT, ID, RT), 7);

		if (ehdHeader.getValue(EhdHeader.PATIENT, GIV, V).length() > 0
				|| ehdHeader.getValue(EhdHeader.PATIENT, FAM, V).length() > 0)
		{
			write("\t\t\t\t\t\t\t<cda:person_name>\n");
			write("\t\t\t\t\t\t\t\t<cda:nm>\n");
			writeElement("cda:GIV", V, ehdHeader.getValue(EhdHeader.PATIENT, GIV, V), 9);
			writeElement("cda:FAM", V, ehdHeader.getValue(EhdHeader.PATIENT, FAM, V), 9);
			write("\t\t\t\t\t\t\t\t</cda:nm>\n");
			write("\t\t\t\t\t\t\t</cda:person_name>\n");
		}

		write("\t\t\t\t\t\t</cda:person>\n");
		// Placed after the patient's person element closes but still inside cda:patient.
		writeElement("cda:birth_dttm", V, ehdHeader.getValue(EhdHeader.PATIENT, "birth_dttm",
				V), 6);

		// This insurance block is always written, even when both of its values are empty.
		write("\t\t\t\t\t\t<cda:local_header ignore=\"all\" descriptor=\"sciphox\">\n");
		write("\t\t\t\t\t\t\t<sciphox:sciphox-ssu type=\"insurance\" country=\"de\" version=\"v2\">\n");
		write("\t\t\t\t\t\t\t\t<sciphox:GesetzlicheKrankenversicherung>\n");

		writeElement("sciphox:KrankenkassennummerIK", V, ehdHeader
				.getValue(EhdHeader.PATIENT, "KrankenkassennummerIK", V), 9);

		writeElement("sciphox:Versichertennummer", V, ehdHeader.getValue(EhdHeader.PATIENT,
				"Versichertennummer", V), 9);

		write("\t\t\t\t\t\t\t\t</sciphox:GesetzlicheKrankenversicherung>\n");
		write("\t\t\t\t\t\t\t</sciphox:sciphox-ssu>\n");
		write("\t\t\t\t\t\t</cda:local_header>\n");
		write("\t\t\t\t\t</cda:patient>\n");
		write("\t\t\t\t</cda:clinical_document_header>\n");
	}

	/**
	 *  
	 * @param ehdHeader
	 * @throws IOException
	 */
	private void writeArchivHeader(EhdHeader ehdHeader)
			throws IOException
	{
		// Default-namespace variant with no prefixes; unlike the CDA form it includes origination
		// date, provider type and an interface block, and has no patient data.
		write("\t\t\t\t<header xmlns=\"urn:ehd/001\">\n");
		writeElement(ID, EX, ehdHeader.getValue(EhdHeader.GLOBAL, ID, EX),
				RT, ehdHeader.getValue(EhdHeader.GLOBAL, ID, RT), 5);
		// Only V is written here; the CDA form also adds DN, SN and S.
		write("\t\t\t\t\t<"+DOCUMENT_TYPE+" V=\"");
		write(escapeXml(ehdHeader.getValue(EhdHeader.GLOBAL, DOCUMENT_TYPE, V)));
		write("\"/>\n");
		
		writeElement(SERVICE_TMR, V, ehdHeader.getValue(EhdHeader.GLOBAL, SERVICE_TMR, V), 5);
		
		writeElement(ORIGINATION_DTTM, V, ehdHeader.getValue(EhdHeader.GLOBAL,
				ORIGINATION_DTTM, V), 5);
		
		write("\t\t\t\t\t<provider>\n");
		writeElement("provider.type_cd", V, ehdHeader.getValue(EhdHeader.GLOBAL,
				"provider.type_cd", V), 6);		
		write("\t\t\t\t\t\t<person>\n");

		// alle belegten IDs des Absenders
		String[] ids = ehdHeader.getIdNames();
		for (int i = 0; i < ids.length; i++)
		{
			String sValue = ehdHeader.getValue(EhdHeader.PROVIDER, ids[i], EX);
			if (sValue.length() > 0)
				writeElement(ID, EX, sValue, RT,
						ehdHeader.getValue(EhdHeader.PROVIDER, ids[i], RT), 7);
		}

		if (ehdHeader.getValue(EhdHeader.PROVIDER, GIV, V).length() > 0
				|| ehdHeader.getValue(EhdHeader.PROVIDER, FAM, V).length() > 0)
		{
			write("\t\t\t\t\t\t\t<person_name>\n");
			write("\t\t\t\t\t\t\t\t<nm>\n");
			writeElement(GIV, V, ehdHeader.getValue(EhdHeader.PROVIDER, GIV, V), 9);
			writeElement(FAM, V, ehdHeader.getValue(EhdHeader.PROVIDER, FAM, V), 9);
			writeElement(PFX, V, ehdHeader.getValue(EhdHeader.PROVIDER, PFX, V), "QUAL", "AC", 9);
			write("\t\t\t\t\t\t\t\t</nm>\n");
			write("\t\t\t\t\t\t\t</person_name>\n");
		}

		if (ehdHeader.getValue(EhdHeader.PROVIDER, STR, V).length() > 0
				|| ehdHeader.getValue(EhdHeader.PROVIDER, ZIP, V).length() > 0
				|| ehdHeader.getValue(EhdHeader.PROVIDER, CTY, V).length() > 0)
		{
			write("\t\t\t\t\t\t\t<addr>\n");
			writeElement(STR, V, ehdHeader.getValue(EhdHeader.PROVIDER, STR, V), 8);
			writeElement(HNR, V, ehdHeader.getValue(EhdHeader.PROVIDER, HNR, V), 8);
			writeElement(ZIP, V, ehdHeader.getValue(EhdHeader.PROVIDER, ZIP, V), 8);
			writeElement(CTY, V, ehdHeader.getValue(EhdHeader.PROVIDER, CTY, V), 8);
			write("\t\t\t\t\t\t\t</addr>\n");
		}

		writeElement(TELECOM, V, ehdHeader.getValue(EhdHeader.PROVIDER, TELECOM, V), 7);

		write("\t\t\t\t\t\t</person>\n");
		write("\t\t\t\t\t</provider>\n");

		write("\t\t\t\t\t<interface>\n");
		// Interface data is copied from the file's own header, not the fixed values in the
		// top-level header.
		writeElement(ID, EX, ehdHeader.getValue(EhdHeader.INTERFACE, ID, EX),
				RT, ehdHeader.getValue(EhdHeader.INTERFACE, ID, RT), 6);
		writeElement("interface.nm", V, ehdHeader.getValue(EhdHeader.INTERFACE, "interface.nm", V), 6);
		writeElement("version", V, ehdHeader.getValue(EhdHeader.INTERFACE, "version", V), 6);
		write("\t\t\t\t\t</interface>\n");
		
		write("\t\t\t\t</header>\n");
	}

	
	/**
	 * Closes the elements opened by writeArchivHeader; it must run once per archive before the
	 * next writeArchivHeader or writeFooter.
	 */
	public void writeArchivFooter() throws PruefSummeException 
	{
		try
		{
			write("\t\t</datei_liste>\n");
			write("\t</archiv>\n");
		}
		catch (IOException ex)
		{
			throw new PruefSummeException(
					"Fehler beim Generieren der eVersandliste (Body):\n"
							+ ex.getMessage(), ErrorCode.cIO_ERROR);
		}
	}
	
	/**
	 * 
	 * @param sSumme
	 * @throws PruefSummeException
	 */
	public void writeFooter(String sSumme) throws PruefSummeException
	{
		// The overall checksum sits as the last child of archiv_liste, after all archive blocks.
		try
		{
			writeElement("pruefsumme", V, sSumme, 1);

			write("\t</archiv_liste>\n");
			write("</body>\n");
			write("</ehd>\n");
			// Flushing and closing finishes the file; no further writes are possible on this
			// instance.
			evlWriter_.flush();
			evlWriter_.close();
		}
		catch (IOException ex)
		{
			throw new PruefSummeException(
					"Fehler beim Generieren der eVersandliste (Body):\n"
							+ ex.getMessage(), ErrorCode.cIO_ERROR);
		}
	}

	/**
	 * Löscht die evl-Datei
	 * 
	 * @throws PruefSummeException
	 */
	public void delete() throws PruefSummeException
	{
		// Can follow writeFooter too, because closing an already closed BufferedWriter has no
		// effect.
		try
		{
			evlWriter_.close();
			File file = new File(konfigDatei_.getEVersandliste());
			// The path is read from the configuration again, so it is the same file the
			// constructor opened.
			file.delete();
		}
		catch (IOException ex)
		{
			throw new PruefSummeException(
					"Fehler beim Generieren der eVersandliste (Body):\n"
							+ ex.getMessage(), ErrorCode.cIO_ERROR);
		}
	}
}
