/*
 * Drives a Swing progress bar: init sizes it to the total entry count of a set of ZIP archives and
 * must come before log, and each log call then advances one step and shows its text.
 */
package de.pridatix.edmp.evl.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.swing.JProgressBar;

public class ProgressLogger 
{
    private int m_nSatz;
    private JProgressBar m_Progress;

    public ProgressLogger(JProgressBar progress)
    {
        m_Progress = progress;
    }

    public void init(Set<File> set)
    {
        int nMaxSize = 0;
        Iterator<File> iter = set.iterator();
        File file;
        ZipFile zipfile;

        while (iter.hasNext())
        {
            file = iter.next();
            try
            {
                zipfile = new ZipFile(file);
                // size() counts every entry, directories included; an empty set, or one holding
                // only unreadable archives, leaves the maximum at 0.
                nMaxSize += zipfile.size();
                zipfile.close();
            }
            catch (IOException err)
            {
                // nicht lesbare Archive werden nicht mitgezaehlt
            }
        }
        m_Progress.setValue(0);
        m_Progress.setMinimum(0);
        m_Progress.setMaximum(nMaxSize);
        m_nSatz = 0;
    }

    public void log(String sText)
    {
        m_Progress.setValue(++m_nSatz);
        m_Progress.setString(sText);
    }
}
