/*
 * Converts between four forms of a document's indication: a short type code, a name, a table
 * position and a display abbreviation. It can also read the type code from the raw bytes of an XML
 * document. Names are found by searching the table below. The int constants are row numbers in
 * that table, and getIndikationsKuerzel switches on them, so the constants and the row order must
 * stay in step.
 */
package de.pridatix.edmp.evl.util;

public class Indikation
{
	public static final int EDMP_ASTHMA_EE = 0;
	public static final int EDMP_ASTHMA_EV = 1;
	public static final int DMP_021A = 2;
	public static final int DMP_022A = 3;
	public static final int EDMP_COPD_EE = 4;
	public static final int EDMP_COPD_EV = 5;
	public static final int EDMP_DIABETES1_EE = 6;
	public static final int EDMP_DIABETES1_EV = 7;
	public static final int EDMP_DIABETES2_EE = 8;
	public static final int EDMP_DIABETES2_EV = 9;
	public static final int EDMP_KHK_EE = 10;
	public static final int EDMP_KHK_EV = 11;
	public static final int EHKS_ND = 12;
	public static final int EHKS_ND_EV = 13;
	public static final int EHKS_D = 14;
	public static final int EHKS_D_EV = 15;
	public static final int KOL_38a = 16;
	public static final int KOL_38b = 17;

	/**
	 * Each row holds the short type code in column 0 and the name in column 1; a row's index
	 * equals the constant of the same name.
	 */
	private static final String[][] aIndikationen_ = {
		{ "EEAB", "EDMP_ASTHMA_EE" },
		{ "EVAB", "EDMP_ASTHMA_EV" },
		{ "EBK", "DMP_021A" },
		{ "FBK", "DMP_022A" },
		{ "EECO", "EDMP_COPD_EE" },
		{ "EVCO", "EDMP_COPD_EV" },
		{ "EED1", "EDMP_DIABETES1_EE" },
		{ "EVD1", "EDMP_DIABETES1_EV" },
		{ "EED2", "EDMP_DIABETES2_EE" },
		{ "EVD2", "EDMP_DIABETES2_EV" },
		{ "EEKHK", "EDMP_KHK_EE" },
		{ "EVKHK", "EDMP_KHK_EV" },
		{ "HKSND", "EHKS_ND" },
		{ "HKSNDEV", "EHKS_ND_EV" },
		{ "HKSD", "EHKS_D" },
		{ "HKSDEV", "EHKS_D_EV" },
		{ "38a", "KOL_38a" },
		{ "38b", "KOL_38b" }};

	/**
	 * Searches column 1 in order and returns the matching row index, e.g. "EDMP_COPD_EE" gives 4;
	 * an unknown name or null gives -1.
	 */
	public static final int getIndikationsNr(String sIndikation)
	{
		for (int i = 0; i < Indikation.aIndikationen_.length; i++)
		{
			if (Indikation.aIndikationen_[i][1].equals(sIndikation))
				return i;
		}
		return -1;
	}

	/**
	 * Searches column 0 for an exact, case-sensitive match, e.g. "EBK" gives "DMP_021A"; null if
	 * no row matches.
	 */
	public final static String getIndikationsArt(String sDateiEndung)
	{
		for (int i = 0; i < aIndikationen_.length; i++)
		{
			if (aIndikationen_[i][0].equals(sDateiEndung))
				return aIndikationen_[i][1];
		}
		return null;
	}

	/**
	 * Bestimmt aus den in der XML.Datei spezifizierten Parametern die
	 * Indikationsart
	 */
	public final static String getIndikationsArt(byte[] array)
	{
		int i, j;

		// Stopping 30 bytes before the end keeps the fixed offsets read below inside the array;
		// arrays of 30 bytes or fewer give null.
		for (i = 0; i < array.length - 30; i++)
		{
			if (array[i] == 'd' && array[i + 1] == 'o' && array[i + 2] == 'c' && array[i + 3] == 'u' && array[i + 4] == 'm'
					&& array[i + 5] == 'e' && array[i + 6] == 'n' && array[i + 7] == 't' && array[i + 8] == '_'
					&& array[i + 9] == 't' && array[i + 10] == 'y' && array[i + 11] == 'p' && array[i + 12] == 'e'
					&& array[i + 13] == '_' && array[i + 14] == 'c' && array[i + 15] == 'd' && array[i + 16] == ' ')
			{
				// Quick form: the value starts right after V=" and runs to the next quote or '>',
				// or to the array end if neither follows.
				if (array[i + 17] == 'V' && array[i + 18] == '=' && array[i + 19] == '\"')
				{
					// Variante: document_type_cd V="EBK" >
					for (j = i + 20; j < array.length; j++)
					{
						if (array[j] == '\"' || array[j] == '>')
							break;
					}
					// For document_type_cd V="EBK" >, the value starts at i+20 and the closing
					// quote sits three bytes later, giving "EBK".
					return new String(array, i + 20, j - i - 20);
				} else
				{
					// Variante: document_type_cd X="3333" V="EBK" Y="4444" >
					for (j = i + 18; j < array.length; j++)
					{
						if (array[j] == '>')
							break;
					}
					// With no '>' after the tag, the method falls through to null.
					if (j < array.length)
					{
						// Text from i+21 up to '>' with spaces removed: for X="3333" V="EBK"
						// Y="4444" this is 333"V="EBK"Y="4444"; Math.max keeps the length from
						// going negative.
						String value = new String(array, i + 21, Math.max(0, j - i - 21)).replaceAll(" ", "");
						final int nPos;
						final int nPosEnd;

						nPos = value.indexOf("V=");
						if (nPos != -1)
						{
							// Adding 3 skips V=" so the substring holds only the value, here
							// "EBK".
							nPosEnd = value.indexOf('\"', nPos + 3);
							if (nPosEnd != -1)
								return value.substring(nPos + 3, nPosEnd);
						}
					}
				}
				// Only the first document_type_cd is considered; if no value can be taken from it,
				// the scan stops with null.
				return null;
			}
		}
		return null;
	}

	/**
	 * Numbers at or above the table length give null.
	 */
	public final static String getIndikationsArt(int nIndikationsNr)
	{
		if (nIndikationsNr < aIndikationen_.length)
			return aIndikationen_[nIndikationsNr][1];
		return null;
	}

	/**
	 * The name is turned into its row number first; names not in the table get -1, match no case
	 * and are returned unchanged.
	 */
	public final static String getIndikationsKuerzel(String sIndikation)
	{
		int nIndikationsNr = getIndikationsNr(sIndikation);

		switch (nIndikationsNr)
		{
			case EDMP_ASTHMA_EE:
				return "AB (ED)";
			case EDMP_ASTHMA_EV:
				return "AB (VD)";
			case DMP_021A:
				return "BK (ED)";
			case DMP_022A:
				return "BK (VD)";
			case EDMP_COPD_EE:
				return "COPD (ED)";
			case EDMP_COPD_EV:
				return "COPD (VD)";
			case EDMP_DIABETES1_EE:
				return "DM1 (ED)";
			case EDMP_DIABETES1_EV:
				return "DM1 (VD)";
			case EDMP_DIABETES2_EE:
				return "DM2 (ED)";
			case EDMP_DIABETES2_EV:
				return "DM2 (VD)";
			case EDMP_KHK_EE:
				return "KHK (ED)";
			case EDMP_KHK_EV:
				return "KHK (VD)";
			case EHKS_ND:
				return "eHKS (ND)";
			case EHKS_ND_EV:
				return "eHKS (ND-EV)";
			case EHKS_D:
				return "eHKS (D)";
			case EHKS_D_EV:
				return "eHKS (D-EV)";
			case KOL_38a:
				return "KOL (38a)";
			case KOL_38b:
				return "KOL (38b)";
		}
		return sIndikation;
	}
}
