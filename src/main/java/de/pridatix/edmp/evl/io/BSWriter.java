/*
 * Builds the parameters and table rows of a confirmation-letter PDF from the per-file document
 * counts and checksum held by a PruefSummenBuilder. fillParameter first calls fillData, which
 * walks the builder's count maps once per indication group, appends one two-column row per
 * non-empty group to reportData_, and returns the grand total. That total, the MD5 sum and the
 * document id then go into a PDF417 barcode and into text parameters. The report engine later
 * reads the rows through getDataSource. Nearly every helper reuses buffer_ or buffer2_, so each
 * result must be taken with toString before the next helper overwrites it. nCRCounter_ carries the
 * line count of the last zip list into the getSpalte2Text call that follows.
 */
package de.pridatix.edmp.evl.io;

import com.lowagie.text.pdf.BarcodePDF417;

import de.pridatix.edmp.evl.PruefSummeException;
import de.pridatix.edmp.evl.Steuerung;
import de.pridatix.edmp.evl.util.FormatUtil;
import de.pridatix.edmp.evl.util.Indikation;
import de.pridatix.edmp.evl.util.KBVStringBuffer;
import de.pridatix.edmp.evl.util.PruefSummenBuilder;
import de.pridatix.edmp.evl.util.VarInteger;

import java.awt.Color;
import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.log4j.Logger;

public final class BSWriter extends PDFWriter
{
  private static final Logger logger_ = Logger.getLogger(Steuerung.class);
  /**
   * Static, so one buffer is shared by every BSWriter instance; getZipFiles(TreeSet) uses it as
   * scratch space so that text already in buffer_ survives while the zip list is built.
   */
  protected static final KBVStringBuffer buffer2_ = new KBVStringBuffer();

  private PruefSummenBuilder builder_;
  /**
   * Rows collected by fillData and handed to the report engine through getDataSource; rows are
   * only appended, never cleared.
   */
  private ReportData reportData_ = new ReportData();


  /**
   * Number of line breaks in the zip-file list built last by getZipFiles; the following
   * getSpalte2Text pads its cell with matching newlines so both columns of a row have the same
   * height.
   */
  private int nCRCounter_;

  public BSWriter(KonfigDatei konfigDatei, PruefSummenBuilder builder) throws PruefSummeException
  {
    super(konfigDatei, konfigDatei.getBestaetigungsSchreiben(), konfigDatei.getBSReport());
    builder_ = builder;
  }

  /**
   * Call once per letter: fillData appends rows on every call, so a second call would repeat the
   * table. The barcode text is BSNR, checksum, document id, short date and total, each followed by
   * '#'.
   */
  public void fillParameter(String sDokuId)
  {
    super.fillParameter();

    String sPruefsumme = builder_.getMD5Gesamt();
    // fillData must run before the barcode is built, because the barcode and BSNR_PLUS contain its
    // total.
    int nAnzahl = fillData();
    // A single timestamp feeds the barcode, DATUM and BSNR_PLUS, so all three show the same date.
    Date datum = Calendar.getInstance().getTime();

    // Barcode-Image
    buffer_.replace(konfigDatei_.getAbsenderBSNR()); buffer_.append('#');
    buffer_.append(sPruefsumme); buffer_.append('#');
    buffer_.append(sDokuId); buffer_.append('#');
    buffer_.append(FormatUtil.dateSmallFormat_.format(datum));
    buffer_.append('#');
    buffer_.append(FormatUtil.number4Format_.format(nAnzahl));
    buffer_.append('#');

    addParameter("BARCODE", createBarcodeImage(buffer_.toString()));
    addParameter("DATUM", FormatUtil.dateFormat_.format(datum));
    // The displayed checksum gets a check digit appended by addPruefziffer.
    addParameter("PRUEF_SUMME", addPruefziffer(sPruefsumme));

    String sValue = konfigDatei_.getAbsenderIK();
    // Without a hospital IK the sender is labelled with BSNR and LANR. Either branch then leaves
    // only the bare identifier (BSNR or IK) in buffer_, which the BSNR_PLUS text below continues.
    if (sValue == null || sValue.length() == 0)
    {
      buffer_.replace("BSNR: "); buffer_.append(konfigDatei_.getAbsenderBSNR());
      buffer_.append(" - LANR: "); buffer_.append(konfigDatei_.getAbsenderLANR());
      sValue = buffer_.toString();
      buffer_.replace(konfigDatei_.getAbsenderBSNR());
    }
    else
    {
      buffer_.replace("Krankenhaus-IK: ");
      buffer_.append(sValue);
      sValue = buffer_.toString();
      buffer_.replace(konfigDatei_.getAbsenderIK());
    }
    addParameter("BSNR_LANR_IK", sValue);

    // Extends the identifier left in buffer_ to "<BSNR or IK> <dokuId> <date> <count>".
    buffer_.append(' ');
    buffer_.append(sDokuId); buffer_.append(' ');
    buffer_.append(FormatUtil.dateSmallFormat_.format(datum)); buffer_.append(' ');
    buffer_.append(FormatUtil.number4Format_.format(nAnzahl));
    addParameter("BSNR_PLUS", buffer_.toString());

    addParameter("DOKU_ID", sDokuId);

    sValue = konfigDatei_.getEmpfaengerIK();
    if (sValue != null && sValue.length() > 0)
      addParameter("IK", "Ihr IKZ: " + sValue);

    sValue = konfigDatei_.getAbsenderPostfach();
    // A configured Postfach takes precedence over street and house number for the sender.
    if (sValue != null && sValue.length() > 0)
    {
      buffer_.replace("Postfach ");
      buffer_.append(sValue);
      sValue = buffer_.toString();
    }
    else
    {
      buffer_.replace(konfigDatei_.getAbsenderStrasse());
      buffer_.append(' ');
      buffer_.append(konfigDatei_.getAbsenderHausNr());
      sValue = buffer_.toString();
    }
    addParameter("BSNR_STRASSE", sValue);

    // Wenn ein Postfach vorhanden ist, dann das Postfach und nicht die Strasse/Hausnummer angeben!
    sValue = konfigDatei_.getEmpfaengerPostfach();
    if (sValue != null && sValue.length() > 0)
    {
      addParameter("DA_POB_STRASSE", sValue);
      buffer_.replace("Postfach ");
      buffer_.append(sValue);
      addParameter("DA_BEZ_POB_STRASSE", buffer_.toString());

      // Warns only when both a Postfach and a street are configured, because the street is then
      // left out of the address.
      if (konfigDatei_.getEmpfaengerStrasse() != null && konfigDatei_.getEmpfaengerStrasse().length() > 0)
      {
        logger_.warn("Als Empfaengeradresse wird in der Datei '" + sOutputDatei_ + "' das Postfach und nicht die Strasse/Haus-Nr. angegeben.");
        logger_.info("Wenn Sie als Empfaengeradresse die Strasse/Haus-Nr. angeben moechten, dann Loeschen Sie bitte in der Konfigurationsdatei die Postafachangabe (Element <POB>).");
      }
    }
    else
    {
      // Without a Postfach both recipient parameters get the same "street housenumber" text.
      buffer_.replace(konfigDatei_.getEmpfaengerStrasse());
      buffer_.append(' ');
      buffer_.append(konfigDatei_.getEmpfaengerHausNr());
      addParameter("DA_POB_STRASSE", buffer_.toString());
      addParameter("DA_BEZ_POB_STRASSE", buffer_.toString());
    }
  }

  /**
   * Each helper appends its own row as it counts, so the row order in the letter is the order of
   * these calls; the sum includes the unrecognised keys counted by addRestData.
   */
  private int fillData()
  {
    // Paare aus Erst- und Folgedokumentation je Indikation
    int nSumme = addData(Indikation.EDMP_ASTHMA_EE, Indikation.EDMP_ASTHMA_EV);
    nSumme += addData(Indikation.DMP_021A, Indikation.DMP_022A);
    nSumme += addData(Indikation.EDMP_COPD_EE, Indikation.EDMP_COPD_EV);
    nSumme += addData(Indikation.EDMP_DIABETES1_EE, Indikation.EDMP_DIABETES1_EV);
    nSumme += addData(Indikation.EDMP_DIABETES2_EE, Indikation.EDMP_DIABETES2_EV);
    nSumme += addData(Indikation.EDMP_KHK_EE, Indikation.EDMP_KHK_EV);
    nSumme += addHKSData();
    nSumme += addKoloskopieData();
    nSumme += addRestData();

    return nSumme;
  }

  /**
   * Encodes the text as PDF417 with 7 data columns and a row-height factor of 2, rendered black on
   * white as an AWT image for the report parameter.
   */
  private Image createBarcodeImage(String sText)
  {
    BarcodePDF417 barcode = new BarcodePDF417();

    barcode.setText(sText);
    barcode.setOptions(0);
    barcode.setCodeColumns(7);
    barcode.setYHeight(2f);

    return barcode.createAwtImage(Color.BLACK, Color.WHITE);
  }

  /**
   * Sums the initial (ED) and follow-up (FD) counts over every file map in the builder; an absent
   * key counts as zero. A row is added only for a positive total, e.g. 3 initial plus 2 follow-up
   * gives "5 Dokumentationen Asthma bronchiale" with its zip list, and column two lists 3 and 2.
   * getSpalte1Text is evaluated first, which sets nCRCounter_ before getSpalte2Text reads it.
   */
  private int addData(int nIndikationsNrED, int nIndikationsNrFD)
  {
    int nAnzahlED = 0;
    int nAnzahlFD = 0;

    for (Iterator<TreeMap<String, VarInteger>> iter = builder_.getMapAnzahlDokus().values().iterator(); iter.hasNext(); )
    {
      TreeMap<String, VarInteger> mapAnzahlDokus = iter.next();
      VarInteger anzahl = mapAnzahlDokus.get(Indikation.getIndikationsArt(nIndikationsNrED));

      if (anzahl != null)
        nAnzahlED += anzahl.getValue();

      anzahl = mapAnzahlDokus.get(Indikation.getIndikationsArt(nIndikationsNrFD));

      if (anzahl != null)
        nAnzahlFD += anzahl.getValue();
    }

    if (nAnzahlED + nAnzahlFD > 0)
      reportData_.add(getSpalte1Text(nIndikationsNrED, nIndikationsNrFD, (nAnzahlED + nAnzahlFD)),
                      getSpalte2Text(nAnzahlED, nAnzahlFD));

    return nAnzahlED + nAnzahlFD;
  }

  /**
   * Counts all four HKS indications together, with no initial/follow-up split; the second column
   * holds only blank padding.
   */
  private int addHKSData()
  {
    int nAnzahl = 0;

    for (Iterator<TreeMap<String, VarInteger>> iter = builder_.getMapAnzahlDokus().values().iterator(); iter.hasNext(); )
    {
      TreeMap<String, VarInteger> mapAnzahlDokus = iter.next();
      VarInteger anzahl = mapAnzahlDokus.get(Indikation.getIndikationsArt(Indikation.EHKS_D));

      if (anzahl != null)
        nAnzahl += anzahl.getValue();

      anzahl = mapAnzahlDokus.get(Indikation.getIndikationsArt(Indikation.EHKS_D_EV));

      if (anzahl != null)
        nAnzahl += anzahl.getValue();

      anzahl = mapAnzahlDokus.get(Indikation.getIndikationsArt(Indikation.EHKS_ND));

      if (anzahl != null)
        nAnzahl += anzahl.getValue();

      anzahl = mapAnzahlDokus.get(Indikation.getIndikationsArt(Indikation.EHKS_ND_EV));

      if (anzahl != null)
        nAnzahl += anzahl.getValue();
    }

    if (nAnzahl > 0)
    {
      buffer_.delete(); buffer_.append(nAnzahl); buffer_.append(" Dokumentationen HKS\n");
      int[] indikationen = {Indikation.EHKS_D, Indikation.EHKS_D_EV, Indikation.EHKS_ND, Indikation.EHKS_ND_EV};
      // The zip list is built in buffer2_, so the header line already in buffer_ stays intact;
      // this call also sets nCRCounter_ for the padding below.
      buffer_.append(this.getZipFiles(indikationen));

      // buffer_.toString() is evaluated before getSpalte2Text clears buffer_, so the first column
      // keeps its text.
      reportData_.add(buffer_.toString(), getSpalte2Text());
    }

    return nAnzahl;
  }

  /**
   * Both colonoscopy keys are summed into a single row labelled "Koloskopie" through
   * getIndikationsText(KOL_38a).
   */
  private int addKoloskopieData()
  {
    int nAnzahl = 0;

    for (Iterator<TreeMap<String, VarInteger>> iter = builder_.getMapAnzahlDokus().values().iterator(); iter.hasNext(); )
    {
      TreeMap<String, VarInteger> mapAnzahlDokus = iter.next();
      VarInteger anzahl = mapAnzahlDokus.get(Indikation.getIndikationsArt(Indikation.KOL_38a));

      if (anzahl != null)
        nAnzahl += anzahl.getValue();

      anzahl = mapAnzahlDokus.get(Indikation.getIndikationsArt(Indikation.KOL_38b));

      if (anzahl != null)
        nAnzahl += anzahl.getValue();
    }

    if (nAnzahl > 0)
      reportData_.add(getSpalte1Text(Indikation.KOL_38a, Indikation.KOL_38b, nAnzahl), getSpalte2Text());

    return nAnzahl;
  }

  /**
   * Collects every key that Indikation does not recognise (getIndikationsNr returns -1), sums it
   * across all files, and adds one row per key in sorted key order, labelled with the raw key and
   * its zip files.
   */
  private int addRestData()
  {
    int nAnzahl = 0;
    TreeMap<String, VarInteger> mapRest = new TreeMap<String, VarInteger>();

    for (Iterator<TreeMap<String, VarInteger>> iter = builder_.getMapAnzahlDokus().values().iterator(); iter.hasNext(); )
    {
      TreeMap<String, VarInteger> mapAnzahlDokus = iter.next();

      for (Iterator<Map.Entry<String, VarInteger>> iterDoku = mapAnzahlDokus.entrySet().iterator(); iterDoku.hasNext(); )
      {
        Map.Entry<String, VarInteger> entry = iterDoku.next();

        if (Indikation.getIndikationsNr(entry.getKey()) == -1)
        {
          if (mapRest.containsKey(entry.getKey()))
          {
            VarInteger anzahl = mapRest.get(entry.getKey());

            anzahl.add(entry.getValue());
          }
          else
            mapRest.put(entry.getKey(), entry.getValue());
        }
      }
    }

    for (Iterator<Map.Entry<String, VarInteger>> iterDoku = mapRest.entrySet().iterator(); iterDoku.hasNext(); )
    {
      Map.Entry<String, VarInteger> entry = iterDoku.next();

      buffer_.delete(); buffer_.append(entry.getValue().getValue()); buffer_.append(" Dokumentationen "); buffer_.append(entry.getKey()); buffer_.append('\n');
      buffer_.append(getZipFiles(entry.getKey()));

      reportData_.add(buffer_.toString(), getSpalte2Text());

      nAnzahl += entry.getValue().getValue();
    }

    return nAnzahl;
  }

  /**
   * First-column text: total, the label of the ED indication, a newline, then the zip-file list;
   * getZipFiles sets nCRCounter_ as a side effect.
   */
  private String getSpalte1Text(int nIndikationsNrED, int nIndikationsNrFD, int nAnzahl)
  {
    buffer_.delete();
    buffer_.append(nAnzahl); buffer_.append(" Dokumentationen "); buffer_.append(this.getIndikationsText(nIndikationsNrED));
    buffer_.append('\n'); buffer_.append(this.getZipFiles(nIndikationsNrED, nIndikationsNrFD));

    return buffer_.toString();
  }

  /**
   * Two text lines plus nCRCounter_ newlines, matching the first column. Example: a list of 3
   * files gives nCRCounter_ = 2, so column one has 4 lines (header and 3 names) and this cell has
   * 2 lines plus 2 newlines, also 4 lines.
   */
  private String getSpalte2Text(int nErstDokus, int nFolgeDokus)
  {
    buffer_.delete();
    buffer_.append(nErstDokus); buffer_.append(" Erstmalige Dokumentation(en)\n");
    buffer_.append(nFolgeDokus); buffer_.append(" Verlaufsdokumentation(en)");

    for (int i = 0; i < nCRCounter_; ++i)
      buffer_.append('\n');

    return buffer_.toString();
  }

  /**
   * Blank cell of nCRCounter_ + 2 lines, the height of a first column with a header and a list of
   * nCRCounter_ + 1 files.
   */
  private String getSpalte2Text()
  {
    buffer_.delete();

    for (int i = 0; i < nCRCounter_ + 1; ++i)
      buffer_.append('\n');

    return buffer_.toString();
  }

  /**
   * Maps both members of a pair to one display name; an unknown number is logged and yields an
   * empty label.
   */
  private String getIndikationsText(int nIndikationsNr)
  {
    switch (nIndikationsNr)
    {
      case Indikation.EDMP_ASTHMA_EE:
      case Indikation.EDMP_ASTHMA_EV:
        return "Asthma bronchiale";
      case Indikation.DMP_021A:
      case Indikation.DMP_022A:
        return "Brustkrebs";
      case Indikation.EDMP_COPD_EE:
      case Indikation.EDMP_COPD_EV:
        return "COPD";
      case Indikation.EDMP_DIABETES1_EE:
      case Indikation.EDMP_DIABETES1_EV:
        return "Diabetes mellitus Typ 1";
      case Indikation.EDMP_DIABETES2_EE:
      case Indikation.EDMP_DIABETES2_EV:
        return "Diabetes mellitus Typ 2";
      case Indikation.EDMP_KHK_EE:
      case Indikation.EDMP_KHK_EV:
        return "KHK";
      case Indikation.EHKS_ND:
      case Indikation.EHKS_ND_EV:
      case Indikation.EHKS_D:
      case Indikation.EHKS_D_EV:
        return "HKS";
      case Indikation.KOL_38a:
      case Indikation.KOL_38b:
        return "Koloskopie";
      default:
        logger_.warn("Unbekannte Indikation: " + nIndikationsNr);

        return "";
    }
  }

  private String getZipFiles(int nIndikationsNrED, int nIndikationsNrFD)
  {
    int[] array = {nIndikationsNrED, nIndikationsNrFD};

    return getZipFiles(array);
  }

  /**
   * Merges the file names recorded for each indication into a sorted set without duplicates;
   * indications with no entry in the statistics map are skipped.
   */
  private String getZipFiles(int[] indikationen)
  {
    HashMap<String, HashSet<String>> mapDokuStatistik = builder_.getMapDokuStatistik();
    TreeSet<String> set = new TreeSet<String>();

    for (int indikation : indikationen)
    {
      String sIndikationsArt = Indikation.getIndikationsArt(indikation);

      if (mapDokuStatistik.containsKey(sIndikationsArt))
        set.addAll(mapDokuStatistik.get(sIndikationsArt));
    }

    return getZipFiles(set);
  }

  /**
   * Same as the array version but for a raw indication key, as used by addRestData.
   */
  private String getZipFiles(String sIndikationsArt)
  {
    HashMap<String, HashSet<String>> mapDokuStatistik = builder_.getMapDokuStatistik();
    TreeSet<String> set = new TreeSet<String>();

    if (mapDokuStatistik.containsKey(sIndikationsArt))
      set.addAll(mapDokuStatistik.get(sIndikationsArt));

    return getZipFiles(set);
  }

  /**
   * Turns the set's toString form "[a, b, c]" into "a\nb\nc" and counts each replaced comma in
   * nCRCounter_. The counter is reset first, so an empty set leaves it at 0 and returns an empty
   * string.
   */
  private String getZipFiles(TreeSet<String> set)
  {
    nCRCounter_ = 0; // Zeilenende-Zeichen zaehlen!

    if (set.isEmpty())
      return "";

    buffer2_.replace(set.toString());

    // Eckigen Klammern entfernen
    if (buffer2_.charAt(0) == '[')
      buffer2_.deleteCharAt(0);

    int nLength = buffer2_.length();

    if (buffer2_.charAt(nLength - 1) == ']')
    {
      buffer2_.setLength(nLength - 1);
      --nLength;
    }

    // Kommas mit Zeilenendezeichen ersetzen
    for (int i = 0; i < nLength; ++i)
    {
      if (buffer2_.charAt(i) == ',')
      {
        buffer2_.setCharAt(i, '\n');

        // Drops the space that the collection's toString puts after each comma; nLength shrinks
        // with it so the loop bound follows the buffer.
        if (i + 1 < nLength && buffer2_.charAt(i + 1) == ' ')
        {
          buffer2_.deleteCharAt(i + 1);
          --nLength;
        }

        ++nCRCounter_;
      }
    }

    return buffer2_.toString();
  }

  /**
   * Weights the hex digits alternately by 4 and 9, starting at the first character, sums them,
   * takes the sum mod 10, and appends (10 - rest) mod 10. Example "1a": 4*1 + 9*10 = 94, rest 4,
   * digit 6, giving "1a - 6".
   */
  private String addPruefziffer(String sPruefsumme)
  {
    long summe = 0;

    for (int i = 0; i < sPruefsumme.length(); ++i)
    {
      if (i % 2 == 0)
        summe += 4 * intValue(sPruefsumme.charAt(i));
      else
        summe += 9 * intValue(sPruefsumme.charAt(i));
    }

    summe %= 10;

    // A rest of 0 gives digit 0 rather than 10.
    if (summe == 0)
      return sPruefsumme + " - " + summe;
    else
      return sPruefsumme + " - " + (10 - summe);
  }

  /**
   * Hex value of a digit or a letter in either case; any other character counts as 0.
   */
  private static int intValue(char c)
  {
    switch (c)
    {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        return c - '0';
      case 'a':
      case 'b':
      case 'c':
      case 'd':
      case 'e':
      case 'f':
        return c - 'a' + 10;
      case 'A':
      case 'B':
      case 'C':
      case 'D':
      case 'E':
      case 'F':
        return c - 'A' + 10;
    }

    return 0;
  }

  @Override
  public JRDataSource getDataSource()
  {
    return reportData_;
  }

  /**
   * Row source over two parallel lists. nIndex starts at -1 so the first next() moves to row 0;
   * the cursor is never reset, so the rows can be read only once.
   */
  protected final class ReportData implements JRDataSource, Serializable
  {
    static final long serialVersionUID = 101L;

    ArrayList<String> aSpalte1 = new ArrayList<String>();
    ArrayList<String> aSpalte2 = new ArrayList<String>();
    int nIndex = -1;

    public void add(String sSpalte1, String sSpalte2)
    {
      aSpalte1.add(sSpalte1);
      aSpalte2.add(sSpalte2);
    }

    @Override
    public boolean next() throws JRException
    {
      return ++nIndex < aSpalte1.size();
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException
    {
      // Field names other than SPALTE1 and SPALTE2 yield null.
      if (field.getName().equals("SPALTE1"))
        return aSpalte1.get(nIndex);
      else if (field.getName().equals("SPALTE2"))
        return aSpalte2.get(nIndex);

      return null;
    }
  }
}
