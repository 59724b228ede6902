/*
 * Shared formatting helpers: date patterns in the German locale, zero-padded number formats,
 * uppercase hex rendering of byte arrays, and an eight-digit document ID built from the current
 * clock.
 */
package de.pridatix.edmp.evl.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FormatUtil
{
	public static final SimpleDateFormat dateParse_ = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
	public static final SimpleDateFormat dateFormat_ = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
	public static final SimpleDateFormat dateSmallFormat_ = new SimpleDateFormat("yyyyMMdd", Locale.GERMAN);
	public static final DecimalFormat number4Format_ = new DecimalFormat("0000");

	private static final DecimalFormat number8Format_ = new DecimalFormat("00000000");

	private static final KBVStringBuffer buffer_ = new KBVStringBuffer();

	public static String toHexString(byte[] array)
	{
		int nVal;

		buffer_.delete();
		for (int i = 0; i < array.length; i++)
		{
			// Yields the unsigned value 0–255, so byte -1 gives 127 + 128 = 255, printed "FF", and
			// byte 10 is padded to "0A".
			nVal = (array[i] & 0x007f) + (array[i] < 0 ? 0x80 : 0);
			buffer_.append(nVal < 16 ? "0" : "");
			buffer_.append(Integer.toHexString(nVal).toUpperCase());
		}
		return buffer_.toString();
	}

	public static String generateDokuID()
    {
        Calendar cal = Calendar.getInstance();
        // Example: a day value of 42 and a time of 01:00:05 give 42 * 100000 + 3605 = 4203605,
        // formatted as "04203605"; modulo 1000 caps the result below 99,986,400, so it fits eight
        // digits.
        int nId = (cal.get(Calendar.YEAR) - 2009) % 3 * 365 + cal.get(Calendar.DAY_OF_YEAR);

        nId = (nId % 1000 * 100000);
        nId += cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
        return number8Format_.format(nId);
	}
}
