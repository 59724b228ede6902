package de.pridatix.edmp.evl.util;

/**
 * Wiederverwendbarer Textpuffer (StringBuffer kann nicht abgeleitet werden).
 * replace und append liefern den Puffer selbst zurueck, damit Aufrufe
 * verkettet werden koennen.
 */
public class KBVStringBuffer
{
	private final StringBuilder buffer_;

	public KBVStringBuffer()
	{
		buffer_ = new StringBuilder();
	}

	public KBVStringBuffer(int nKapazitaet)
	{
		buffer_ = new StringBuilder(nKapazitaet);
	}

	/**
	 * Leert den Puffer und haengt den Text an.
	 */
	public KBVStringBuffer replace(String sText)
	{
		buffer_.setLength(0);
		buffer_.append(sText);
		return this;
	}

	/**
	 * Leert den Puffer.
	 */
	public void delete()
	{
		buffer_.setLength(0);
	}

	public void delete(int nStart, int nEnde)
	{
		buffer_.delete(nStart, nEnde);
	}

	public KBVStringBuffer append(String sText)
	{
		buffer_.append(sText);
		return this;
	}

	public KBVStringBuffer append(char c)
	{
		buffer_.append(c);
		return this;
	}

	public KBVStringBuffer append(int nWert)
	{
		buffer_.append(nWert);
		return this;
	}

	public KBVStringBuffer append(char[] ch, int nStart, int nLaenge)
	{
		buffer_.append(ch, nStart, nLaenge);
		return this;
	}

	public int length()
	{
		return buffer_.length();
	}

	public char charAt(int nIndex)
	{
		return buffer_.charAt(nIndex);
	}

	public void setCharAt(int nIndex, char c)
	{
		buffer_.setCharAt(nIndex, c);
	}

	public void deleteCharAt(int nIndex)
	{
		buffer_.deleteCharAt(nIndex);
	}

	public void setLength(int nLaenge)
	{
		buffer_.setLength(nLaenge);
	}

	public String toString()
	{
		return buffer_.toString();
	}
}
