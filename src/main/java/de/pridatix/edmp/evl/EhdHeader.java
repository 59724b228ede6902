package de.pridatix.edmp.evl;

import de.pridatix.edmp.evl.util.KBVStringBuffer;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * EinheitlicherHead der Klasse EhdHeader. Es dient dazu, Daten aus dem CDHeader
 * aufzunehmen und an die Methoden der Vergleichprueker zu uebergeben.
 *
 */
public class EhdHeader
{
	/**
	 * Konstante fuer den Bereich "global".
	 */
	public static final int GLOBAL			= 0;
	/**
	 * Konstante fuer den Bereich "provider".
	 */
	public static final int PROVIDER		= 1;
	/**
	 * Konstante fuer den Bereich "patient".
	 */
	public static final int PATIENT			= 2;
	/**
	 * Konstante fuer den Bereich "interface".
	 */
	public static final int INTERFACE		= 3;
	/**
	 * Konstante fuer den Bereich "provider".
	 */
	private static final String PROVIDER_TAG	= "provider/";
	/**
	 * Konstante fuer den Bereich "patient".
	 */
	private static final String PATIENT_TAG		= "patient/";
	/**
	 * Konstante fuer den Bereich "interface".
	 */
	private static final String INTERFACE_TAG	= "interface/";

	/**
	 * Array der Bezeichner (zB. "id@RT=\"BSNR\"").
	 */
	private static final String[] aIds_ = {"id@RT=\"BSNR\"",
										   "id@RT=\"LANR\"",
										   "id@RT=\"Krankenhaus-IK\""};

	/**
	 * HashMap, welche die Elemente und Attribute aus CDHeader.xml in einem
	 * in der Form <xxxcc>v1 <xxxcc@aaaa> = v2 abspeichert. Dabei ist xxx = provider,
	 * patient oder interface.
	 */
	private final HashMap<String, String> mapValues_ = new HashMap<String, String>();

	/**
	 * Buffer fuer Methode zusammenbauen des Schluessel der Hashmap.
	 */
	private final KBVStringBuffer buffer_ = new KBVStringBuffer();

	/**
	 * Suchergebnis aus der Hashmap.
	 */
	private String sValue_;
	/**
	 * Flag, welches anzeigt ob Arztnr = BSNR oder Krankenhaus-IK
	 */
	private boolean bBSNr_ = false;

	/**
	 * Flag, welches anzeigt ob eine CDHeader.xml verarbeitet wird.
	 */
	private boolean bCDHeader_ = true;


	public void reset()
	{
		mapValues_.clear();
		bBSNr_ = false;
	}

    public boolean isCDHeader()
	{
		return bCDHeader_;
	}

    public void setCDHeader(boolean bCDHeader)
	{
		bCDHeader_ = bCDHeader;
	}

	/**
	 * Methode zum Aufbau des Suchschluessel.
	 * @param  nBereich Kennzeichen zur Eingrenzung des Bereiches (Header).
	 * @param  sElement Pfad des Elements (zB. provider/id)
	 * @param  sAttribut Name des Attributs (zB. RT)
	 * @return Suchschluessel (Key der HashMap)
	 */
	private String getKey(int nBereich, String sElement, String sAttribut)
	{
		switch (nBereich)
		{
		case PROVIDER:
			buffer_.replace(PROVIDER_TAG);
			break;
		case PATIENT:
			buffer_.replace(PATIENT_TAG);
			break;
		case INTERFACE:
			buffer_.replace(INTERFACE_TAG);
			break;
		default:
			// Global oder Fehler
			buffer_.delete();
		}

		buffer_.append(sElement);
		buffer_.append('@');
		buffer_.append(sAttribut);
		return buffer_.toString();
	}

	/**
	 * Liefert den Wert eines Elements (bzw. Attributs) zurueck.
	 * @param  nBereich Kennzeichen zur Eingrenzung des Bereiches (Header).
	 * @param  sElement Pfad des Elements (zB. provider/id)
	 * @param  sAttribut Name des Attributs (zB. RT)
	 * @return Wert des Elements bzw. Attributs.
	 */
	public String getValue(int nBereich, String sElement, String sAttribut)
	{
		sValue_ = mapValues_.get(getKey(nBereich, sElement, sAttribut));

		if (sValue_ == null)
		{
			return "";
		}
		return sValue_;
	}

	/**
	 * Setzt den Wert eines Elements bzw. Attributs.
	 * @param  nBereich Kennzeichen zur Eingrenzung des Bereiches (Header).
	 * @param  sElement Pfad des Elements (zB. provider/id)
	 * @param  sAttribut Name des Attributs (zB. RT)
	 * @param  sValue Wert des Elements bzw. Attributs.
	 */
	public void setValue(int nBereich, String sElement, String sAttribut, String sValue)
	{
		sValue = sValue.trim();
		if (sValue.length() == 0)
		{
			return;
		}
		mapValues_.put(getKey(nBereich, sElement, sAttribut), sValue);
	}

	/**
	 * Setzt die Werte der Attribute eines Elements.
	 * @param  nBereich Kennzeichen zur Eingrenzung des Bereiches (Header).
	 * @param  name Pfad des Elements (zB. provider/id)
	 * @param  atts Liste der Attribute eines Elements.
	 */
	public void setValues(int nBereich, String name, Attributes atts)
	{
		if (atts == null)
		{
			return;
		}
		int i = atts.getLength();
		if (name.equals("id") && nBereich == PROVIDER)
		{
			sValue_ = atts.getValue("RT");
			if (sValue_ == null)
			{
				return;
			}
			if (!bBSNr_)
			{
				bBSNr_ = sValue_.equals("BSNR");
			}
			name = "id@RT=\"" + sValue_ + "\"";
			while (--i >= 0)
			{
				setValue(PROVIDER, name, atts.getLocalName(i), atts.getValue(i));
			}
			return;
		}

		while (--i >= 0)
		{
			setValue(nBereich, name, atts.getLocalName(i), atts.getValue(i));
		}
	}

	/**
	 * Liefert den Wert des Attributs der Krankenhaus-IK (bzw. BSNR, falls BSNR vorhanden)
	 * @return Wert des Attributs.
	 */
	public String getBSNrOderKrankenhausIK(String sAttribut)
	{
		buffer_.replace(PROVIDER_TAG);
		if (bBSNr_)
		{
			buffer_.append(aIds_[0]);
		}
		else
		{
			buffer_.append(aIds_[2]);
		}
		buffer_.append('@');
		buffer_.append(sAttribut);
		sValue_ = mapValues_.get(buffer_.toString());

		if (sValue_ == null)
		{
			return "";
		}
		return sValue_;
	}
	
	public String getLANR(String sAttribut)
	{
		buffer_.replace(PROVIDER_TAG);
		buffer_.append(aIds_[1]);
		buffer_.append('@');
		buffer_.append(sAttribut);
		sValue_ = mapValues_.get(buffer_.toString());

		if (sValue_ == null)
		{
			return "";
		}
		return sValue_;
	}

	/**
	 * Liefert die vordefinierten Bezeichen im Bereich "provider" zurueck.
	 * @return Array mit den Bezeichnen.
	 */
	public String[] getIdNames()
	{
		return aIds_;
	}
}
