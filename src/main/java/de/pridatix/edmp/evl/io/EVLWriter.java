/*
 * Produces the eVersandliste PDF. The constructor parses the eVersandliste XML file through
 * EVLHandler into a ReportData, whose DMPInfo entries become the report rows one per next() call.
 * fillParameter sets the sender data either from the configuration (null header) or from an
 * EhdHeader, while the recipient address and IK always come from the configuration. The title uses
 * the document id read during parsing, so parsing in the constructor must precede fillParameter.
 */
package de.pridatix.edmp.evl.io;

import de.pridatix.edmp.evl.EhdHeader;
import de.pridatix.edmp.evl.ErrorCode;
import de.pridatix.edmp.evl.Main;
import de.pridatix.edmp.evl.PruefSummeException;
import de.pridatix.edmp.evl.parser.EVLHandler;
import de.pridatix.edmp.evl.parser.XMLParser;
import de.pridatix.edmp.evl.util.FormatUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public final class EVLWriter extends PDFWriter
{
  /**
   * getFieldValue compares only these hash codes of the field names, not the names themselves.
   */
  private static final int DMP_FALL_NR_HASH = "DMP_FALL_NR".hashCode();
  private static final int DOKU_DATUM_HASH = "DOKU_DATUM".hashCode();
  private static final int INDIKATION_HASH = "INDIKATION".hashCode();
  private static final int DOKU_ID_HASH = "DOKU_ID".hashCode();
  private static final int KASSEN_NR_HASH = "KASSEN_NR".hashCode();
  private static final int NAME_HASH = "NAME".hashCode();
  private static final int VERSICHERTEN_NR_HASH = "VERSICHERTEN_NR".hashCode();

  private static final Logger logger_ = Logger.getLogger(Main.class);

  private ReportData reportData_;

  public EVLWriter(KonfigDatei konfigDatei) throws PruefSummeException
  {
    super(konfigDatei, konfigDatei.getEVersandlistePdf(), konfigDatei.getEVLReport());
    // Parsing happens here, so a parser that cannot be created surfaces from this constructor as a
    // PruefSummeException.
    reportData_ = new ReportData(konfigDatei.getEVersandliste());
  }

  /**
   * With a null header the sender comes from the configuration, with a hospital IK preferred over
   * the BSNR and a matching label. With a header the superclass fills in the sender from it and
   * the label is always BSNR.
   */
  @Override
	public void fillParameter(EhdHeader header)
  {
    if (header == null)
    {
      super.fillParameter();

      String sValue = konfigDatei_.getAbsenderIK();

      if (sValue != null && sValue.length() > 0)
      {
        addParameter("BSNR_IK", sValue);
        addParameter("BSNR_IK_LABEL", "KH-IK");
      }
      else
      {
        addParameter("BSNR_IK", konfigDatei_.getAbsenderBSNR());
        addParameter("BSNR_IK_LABEL", "BSNR");
      }
    }
    else
    {
      super.fillParameter(header);
      addParameter("BSNR_IK_LABEL", "BSNR");
    }

    buffer_.replace("eVersandliste zur Datenlieferung Nummer ");
    buffer_.append(reportData_.sDokuId_);
    buffer_.append(" vom ");
    buffer_.append(FormatUtil.dateFormat_.format(Calendar.getInstance().getTime()));

    addParameter("TITEL", buffer_.toString());

    String sValue = konfigDatei_.getEmpfaengerIK();

    if (sValue != null && sValue.length() > 0)
      addParameter("IK", sValue);

    // The sender Postfach comes from the configuration or from the header's PROVIDER POB entry; if
    // present, the Postfach itself becomes BSNR_STRASSE, otherwise street and house number do.
    if (header == null)
      sValue = konfigDatei_.getAbsenderPostfach();
    else
      sValue = header.getValue(EhdHeader.PROVIDER, "POB", "V");

    if (sValue != null && sValue.length() > 0)
    {
      addParameter("BSNR_STRASSE_BEZ", "Postfach:");
    }
    else
    {
      addParameter("BSNR_STRASSE_BEZ", "Strasse:");

      if (header == null)
        buffer_.replace(konfigDatei_.getAbsenderStrasse()).append(' ').append(konfigDatei_.getAbsenderHausNr());
      else
        buffer_.replace(header.getValue(EhdHeader.PROVIDER, "STR", "V")).append(' ').append(header.getValue(EhdHeader.PROVIDER, "HNR", "V"));

      sValue = buffer_.toString();
    }

    addParameter("BSNR_STRASSE", sValue);

    // For the recipient, a configured Postfach is likewise preferred over street and house number.
    sValue = konfigDatei_.getEmpfaengerPostfach();

    if (sValue != null && sValue.length() > 0)
    {
      addParameter("DA_POBSTR_BEZ", "Postfach:");
      addParameter("DA_POB_STRASSE", sValue);
      buffer_.replace("Postfach ");
      buffer_.append(sValue);
    }
    else
    {
      addParameter("DA_POBSTR_BEZ", "Strasse:");
      buffer_.replace(konfigDatei_.getEmpfaengerStrasse());
      buffer_.append(' ');
      buffer_.append(konfigDatei_.getEmpfaengerHausNr());
      addParameter("DA_POB_STRASSE", buffer_.toString());
    }
  }

  @Override
  public JRDataSource getDataSource()
  {
    return reportData_;
  }

  protected final class ReportData implements JRDataSource, Serializable
  {
    static final long serialVersionUID = 101L;

    private Iterator<EVLHandler.DMPInfo> dmpDateiIter_;
    private EVLHandler.DMPInfo dmpInfo_;
    protected String sDokuId_;

    /**
     * Parses the whole file up front and keeps only the entry iterator and the document id.
     */
    protected ReportData(String sEVLFileName) throws PruefSummeException
    {
      EVLHandler handler = new EVLHandler();
      XMLParser parser;

      try { parser = new XMLParser(handler); } catch (SAXException e) { throw new PruefSummeException("Fehler beim Erzeugen eines XMLParsers:\n" + e.getMessage(), ErrorCode.cXML_PARSE); }

      parser.doParse(sEVLFileName, false);

      dmpDateiIter_ = handler.getDMPInfo().iterator();
      sDokuId_ = handler.getDokuId();
    }

    /**
     * When the entries run out, dmpInfo_ still holds the last entry.
     */
    public boolean next() throws JRException
    {
      if (!dmpDateiIter_.hasNext())
        return false;

      dmpInfo_ = dmpDateiIter_.next();

      return true;
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException
    {
      int hash = field.getName().hashCode();

      if (hash == VERSICHERTEN_NR_HASH)
        return dmpInfo_.sVersichertenNr_;
      else if (hash == NAME_HASH)
        return dmpInfo_.sName_;
      else if (hash == KASSEN_NR_HASH)
        return dmpInfo_.sKrankenkassennummerIK_;
      else if (hash == DMP_FALL_NR_HASH)
        return dmpInfo_.sDMPFallNr_;
      else if (hash == DOKU_DATUM_HASH)
        return getUnterschriftsdatum();
      else if (hash == INDIKATION_HASH)
        return dmpInfo_.sIndikation_;
      else if (hash == DOKU_ID_HASH)
        return dmpInfo_.sDokuId_;

      return null;
    }

    /**
     * Reformats the signature date from the dateParse_ pattern to dateFormat_. Returns null when
     * the date is empty or cannot be parsed; a parse failure is logged together with the insured
     * number, case number and name.
     */
    private String getUnterschriftsdatum()
    {
      try
      {
        if (dmpInfo_.sDokuDatum_ != null && dmpInfo_.sDokuDatum_.length() > 0)
        {
          Date datum = FormatUtil.dateParse_.parse(dmpInfo_.sDokuDatum_);

          return FormatUtil.dateFormat_.format(datum);
        }
      }
      catch (ParseException ex)
      {
        logger_.warn("Falsches Datumsformat '" + dmpInfo_.sDokuDatum_ + "' im Feld Unterschriftsdatum. Versicherten-Nr.: " + dmpInfo_.sVersichertenNr_ + ", DMP-Fall-Nr.: " + dmpInfo_.sDMPFallNr_ + ", Versicherten-Name: " + dmpInfo_.sName_);
      }

      return null;
    }
  }
}
