/*
 * Base class for writers that turn a report template into a PDF. Callers first collect parameters
 * with fillParameter or addParameter, then call write. write compiles the template, fills it with
 * those parameters and the subclass's getDataSource, exports the PDF and saves the filled report
 * beside it. Sender values come from the configuration file or from a document header; recipient
 * values always come from the configuration file.
 */
package de.pridatix.edmp.evl.io;

import de.pridatix.edmp.evl.EhdHeader;
import de.pridatix.edmp.evl.ErrorCode;
import de.pridatix.edmp.evl.PruefSummeException;
import de.pridatix.edmp.evl.util.KBVStringBuffer;

import java.util.HashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * Basisklasse der PDF-Ausgaben (eVersandliste und Bestaetigungsschreiben):
 * uebersetzt die Reportvorlage, fuellt sie mit den Parametern und den Daten
 * und schreibt das PDF sowie den gefuellten Report (Endung ".print") zum Drucken.
 */
public abstract class PDFWriter
{
	/**
	 * Static, so it is shared by every instance and subclass. Each use starts with replace, and
	 * its content is read with toString before the next replace overwrites it.
	 */
	protected static final KBVStringBuffer buffer_ = new KBVStringBuffer();

	protected KonfigDatei konfigDatei_;
	protected String sOutputDatei_;
	private String sReportDatei_;
	private HashMap<String, Object> mapParameter_ = new HashMap<String, Object>();

	public PDFWriter(KonfigDatei konfigDatei, String sOutputDatei, String sReportDatei) throws PruefSummeException
	{
		konfigDatei_ = konfigDatei;
		sOutputDatei_ = sOutputDatei;
		sReportDatei_ = sReportDatei;
	}

	/**
	 * Absender aus der Konfigurationsdatei (Praxis) und Empfaenger
	 */
	public void fillParameter()
	{
		// Title, first name and surname are joined by single spaces and trimmed, so an empty title
		// gives "Anna Berg" rather than " Anna Berg".
		buffer_.replace(konfigDatei_.getAbsenderTitel()).append(' ').append(konfigDatei_.getAbsenderVorname())
			.append(' ').append(konfigDatei_.getAbsenderName());
		addParameter("BSNR_NAME", buffer_.toString().trim());
		buffer_.replace(konfigDatei_.getAbsenderPLZ()).append(' ').append(konfigDatei_.getAbsenderOrt());
		addParameter("BSNR_PLZ_ORT", buffer_.toString());
		addParameter("BSNR_TELEFON", konfigDatei_.getAbsenderTelefon());
		fillEmpfaenger();
	}

	/**
	 * Absender aus dem Header der Dokumentationen (DA-Umgebung) und Empfaenger
	 */
	public void fillParameter(EhdHeader header)
	{
		// Unlike the configuration-based variant, this one also sets BSNR_IK.
		addParameter("BSNR_IK", header.getBSNrOderKrankenhausIK("EX"));
		buffer_.replace(header.getValue(EhdHeader.PROVIDER, "PFX", "V")).append(' ')
			.append(header.getValue(EhdHeader.PROVIDER, "GIV", "V")).append(' ')
			.append(header.getValue(EhdHeader.PROVIDER, "FAM", "V"));
		addParameter("BSNR_NAME", buffer_.toString().trim());
		buffer_.replace(header.getValue(EhdHeader.PROVIDER, "ZIP", "V")).append(' ')
			.append(header.getValue(EhdHeader.PROVIDER, "CTY", "V"));
		addParameter("BSNR_PLZ_ORT", buffer_.toString());
		addParameter("BSNR_TELEFON", header.getValue(EhdHeader.PROVIDER, "telecom", "V"));
		fillEmpfaenger();
	}

	private void fillEmpfaenger()
	{
		addParameter("DA_NAME", konfigDatei_.getEmpfaengerName());
		addParameter("DA_NAME_ZUSATZ", konfigDatei_.getEmpfaengerNamenszusatz());
		buffer_.replace(konfigDatei_.getEmpfaengerPLZ()).append(' ').append(konfigDatei_.getEmpfaengerOrt());
		addParameter("DA_PLZ_ORT", buffer_.toString());
	}

	public void addParameter(String sName, Object value)
	{
		// A later call with the same name replaces the earlier value.
		mapParameter_.put(sName, value);
	}

	public abstract JRDataSource getDataSource();

	/**
	 * Erzeugt das PDF und daneben den gefuellten Report mit der Endung ".print"
	 */
	public void write() throws PruefSummeException
	{
		try
		{
			// The template is compiled on every call, and the parameters must be complete before
			// filling.
			JasperReport report = JasperCompileManager.compileReport(sReportDatei_);
			JasperPrint print = JasperFillManager.fillReport(report, mapParameter_, getDataSource());
			JasperExportManager.exportReportToPdfFile(print, sOutputDatei_);

			// The extension is cut at the last dot, so "out/liste.pdf" becomes "out/liste.print".
			// A name without a dot just gets ".print" appended.
			int nPos = sOutputDatei_.lastIndexOf('.');
			JRSaver.saveObject(print, (nPos == -1 ? sOutputDatei_ : sOutputDatei_.substring(0, nPos)) + ".print");
		}
		catch (JRException e)
		{
			// A JRException from compiling, filling, exporting or saving is rethrown as a
			// PruefSummeException carrying the compiler error code.
			throw new PruefSummeException("Fehler beim Generieren der Datei '" + sOutputDatei_ + "'!\n"
					+ e.getMessage(), e, ErrorCode.cCOMPILER_ERROR);
		}
	}
}
