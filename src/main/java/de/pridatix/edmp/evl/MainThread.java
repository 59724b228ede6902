/*
 * Runs a check in a background thread and reports its outcome to the main window. The constructor
 * builds a Steuerung from the configuration and input name; run calls its doIt and turns the
 * return code or a caught exception into a message for the frame's pruefungBeenden. Interrupting
 * only sets a flag on that Steuerung.
 */
package de.pridatix.edmp.evl;

import de.pridatix.edmp.evl.gui.MainFrame;
import de.pridatix.edmp.evl.io.KonfigDatei;

/**
 * In diesem Thread wird die Anwendung gestartet.
 */
public class MainThread extends Thread
{
	/** Konfigurationsdatei. */
    private KonfigDatei konfigDatei_;

    /** Referenz auf Main Window. */
    private MainFrame frame_;

    /** Referenz zur Steuerung. */
    public Steuerung steuerung_;


	/**
	 * Default Konstruktor.
     *
     * @param  configFile Konfigurationsdatei.
     * @param  sZipFile Bezeichnung der Eingabedatei.
     * @param  frame Referenz auf den MainFrame.
     * @throws PruefSummeException Objekt
	 */
    public MainThread(KonfigDatei configFile, String sZipFile, MainFrame frame)
		  throws PruefSummeException
    {
        konfigDatei_ = configFile;
        frame_		 = frame;

        steuerung_ = new Steuerung(konfigDatei_, sZipFile);
	}

    @Override
	public void run()
	{
		int nRet;
		// The message stays null unless the result is cOK or an exception is caught, so other
		// return codes reach the frame without text.
		String sMsg = null;

		try
		{
            nRet = steuerung_.doIt();
            if (nRet == ErrorCode.cOK )
			{
                // The wording depends on the environment: checking for the data acceptance site,
                // building otherwise.
                if(konfigDatei_.isDAUmgebung())
                {
                    sMsg = "Die Prüfsummenprüfung wurde mit dem Status " +
                           "'Ok' beendet.";
                }
                else
                {
                    sMsg = "Die Prüfsummenbildung wurde mit dem Status " +
                           "'Ok' beendet.";
                }
			}
		}
		catch (PruefSummeException ex)
		{
			nRet = ErrorCode.cCANCEL_ERROR;
            sMsg = "Abbruch Fehler!\n" + ex.getMessage();
		}
		catch (RuntimeException ex)
		{
			nRet = ErrorCode.cCANCEL_ERROR;
            sMsg = "Abbruch Fehler!\n" + ex;
		}

		frame_.pruefungBeenden(nRet, sMsg);
	}

    @Override
    public void interrupt()
	{
        // Thread's own interrupt is not called, so the thread's interrupt status stays unset;
        // stopping relies on the Steuerung flag.
        steuerung_.setInterrupt(true);
	}

	public Steuerung getSteuerung()
	{
		return steuerung_;
	}
}
