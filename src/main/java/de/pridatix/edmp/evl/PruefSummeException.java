package de.pridatix.edmp.evl;

/**
 * Externe Error Exception fuer Vergleich und Pruefsummenauswertung
 *
 */
public class PruefSummeException extends Exception
{
	private static final long serialVersionUID = 100L; //compiler warning vermeiden

	private int m_nErrorCode;


	/**
	 * Konstruktor
	 */
	public PruefSummeException(String sMsg)
	{
		super(sMsg);
		// Constructors without an explicit code default to cCANCEL_ERROR.
		m_nErrorCode = ErrorCode.cCANCEL_ERROR;
	}

	/**
	 * Konstruktor
	 */
	public PruefSummeException(Throwable cause)
	{
		// Only the cause's class name and message are kept. getCause() returns null, so Main's
		// cause loop finds nothing. A null cause throws NullPointerException.
		super(cause.getClass().getName()+": "+cause.getMessage());
		m_nErrorCode = ErrorCode.cCANCEL_ERROR;
	}

	/**
	 * Konstruktor
	 * 
	 * @param message Fehlermeldung
	 * @param cause Fehlerursache
	 */
	public PruefSummeException(String message, Throwable cause)
	{
		super(message, cause);
		m_nErrorCode = ErrorCode.cCANCEL_ERROR;
	}

	/**
	 * Konstruktor
	 */
	public PruefSummeException(String message, Throwable cause, int nErrorCode)
	{
		super(message, cause);
		m_nErrorCode = nErrorCode;
	}

	/**
	 * Konstruktor
	 */
	public PruefSummeException(String sMsg, int nErrorCode)
	{
		super(sMsg);
		m_nErrorCode = nErrorCode;
	}


	/**
	 * Liefert den Fehlercode
	 *
	 * @return Fehlercode
	 */
	public int getErrorCode()
	{
		return m_nErrorCode;
	}

	@Override
	public String toString()
	{
		// Two lines: the message, then the error code.
		return "Fehlermeldung: " + getMessage() + "\n" +
			   "Fehlernummer: " + String.valueOf(m_nErrorCode);
	}
}
