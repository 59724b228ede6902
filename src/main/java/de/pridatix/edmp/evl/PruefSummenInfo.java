package de.pridatix.edmp.evl;

import java.util.HashMap;

/**
 * Datenklasse fuer alle Pruefsummen, die in einer
 * ZIP-Datei enthalten sind.
 *
 */
public class PruefSummenInfo
{
	/** Hashmap zur Verwaltung aller Information aus der Pruefsummendatei (ausser CDA) */
	private HashMap<String, String> mapValues_ = new HashMap<String,String>();

	/** Pruefsumme global. */
	private String sPruefSummeGlobal_;

	/** Arztnummer. */
	private String sArztNr_;

	/** Status der Dokumentationen. */
	private int nStatus_;

	/** DokuId der Dokumentationen. */
	private String sDokuId_;

	/** DokuDatum der Dokumentationen. */
	private String sDokuDatum_;



    public PruefSummenInfo()
	{
	}

    public void reset()
	{
		mapValues_.clear();
		sPruefSummeGlobal_ = "";
		sArztNr_ = "";
	}

    /**
     * Liefert das Verzeichnis mit allen Pruefsummen zurueck.
     * @return Hashmap mit allen Pruefsummen.
     */
    public HashMap<String, String> getPruefSummen()
	{
		return mapValues_;
	}

    /**
     * Fuegt eine Pruefsumme fuer einen Pfad hinzu.
     * @param sPath Pfad.
     * @param sPruefSumme Pruefsumme.
     */
    public void addPruefSumme(String sPath, String sPruefSumme)
	{
		mapValues_.put(sPath, sPruefSumme);
	}

    /**
     * Liefert die globale Pruefsumme
     * @return Pruefsumme global.
     */
    public String getPruefSummeGlobal()
	{
		return sPruefSummeGlobal_;
	}

    /**
     * Setzt die globale Pruefsumme.
     * @param pruefSummeGlobal Pruefsummen global.
     */
    public void setPruefSummeGlobal(String pruefSummeGlobal)
	{
		this.sPruefSummeGlobal_ = pruefSummeGlobal;
	}

    /**
     * Liefert die Arztnummer.
     * @return ArztNr
     */
    public String getArztNr()
	{
		return sArztNr_;
	}

    /**
     * Setzt Arztnummer.
     * @param arztNr Arztnummer.
     */
    public void setArztNr(String arztNr)
	{
		sArztNr_ = arztNr;
	}

    /**
     * Liefert den Status.
     * @return Status.
     */
    public int getStatus()
	{
		return nStatus_;
	}

    /**
     * Setzt den Status.
     * @param status Status.
     */
    public void setStatus(int status)
	{
		nStatus_ = status;
	}

    /**
     * Liefert DokuId.
     * @return DokuId.
     */
    public String getDokuId()
	{
		return sDokuId_;
	}

    /**
     * Setzt DokuId.
     * @param dokuId DokuId.
     */
    public void setDokuId(String dokuId)
	{
		sDokuId_ = dokuId;
	}

    /**
     * Liefert das DokuDatum.
     * @return DokuDatum.
     */
    public String getDokuDatum()
	{
		return sDokuDatum_;
	}

    /**
     * Setzt DokuDatum.
     * @param dokuDatum DokuDatum.
     */
    public void setDokuDatum(String dokuDatum)
	{
		sDokuDatum_ = dokuDatum;
	}

}
