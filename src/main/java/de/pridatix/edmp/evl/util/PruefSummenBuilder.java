/*
 * Computes MD5 checksums for the entries of a ZIP archive and tallies document types along the
 * way. build skips directories, checks the entries named evl_*, and streams every other entry
 * through three digests at once: one per entry, one for the archive, and one that keeps running
 * over all build calls on this instance. addDokuArt classifies the first chunk of each entry into
 * per-archive type counts and per-type archive sets, which also carry over between calls. The
 * getters read the results after build, and the archive and total hashes are finished on first
 * request.
 */
package de.pridatix.edmp.evl.util;

import de.pridatix.edmp.evl.ErrorCode;
import de.pridatix.edmp.evl.PruefSummeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PruefSummenBuilder
{
    /**
     * addDokuArt reads the bytes that build's first read of an entry left here, so the two must
     * run in that order.
     */
    private static final byte[] data_ = new byte[16384];
    private static final String ALGORITHMUS = "MD5";

    private HashMap<String, String> mapPruefSummen_ = new HashMap<String, String>();
    /**
     * Unlike the checksum map, which build clears, this map and the next are never cleared, so
     * counts add up over several archives.
     */
    private HashMap<String, TreeMap<String, VarInteger>> mapAnzahlDokus_ = new HashMap<String, TreeMap<String, VarInteger>>();
    private HashMap<String, HashSet<String>> mapDokuStatistik_ = new HashMap<String, HashSet<String>>();

    /**
     * messageDigest_ is reset for each entry, messageDigestZip_ at each build, and
     * messageDigestGesamt_ only here in the constructor.
     */
    private MessageDigest messageDigest_;
    private MessageDigest messageDigestZip_;
    private MessageDigest messageDigestGesamt_;

    /**
     * Cache the hex results, because digest() also resets its digest; build clears only
     * sDigestZip_.
     */
    private String sDigestZip_;
    private String sDigestGesamt_;

    /**
     * 1. MD5-Pruefsumme fuer jede Datei, 2. Pruefsumme fuer komplettes ZIP
     * 
     * @throws PruefSummeException
     */
    public PruefSummenBuilder() throws PruefSummeException
    {
        try
        {
            messageDigest_ = MessageDigest.getInstance(PruefSummenBuilder.ALGORITHMUS);
            messageDigestZip_ = MessageDigest.getInstance(PruefSummenBuilder.ALGORITHMUS);
            messageDigestGesamt_ = MessageDigest.getInstance(PruefSummenBuilder.ALGORITHMUS);
            messageDigestGesamt_.reset();
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new PruefSummeException("Fehler beim Erzeugen von MessageDigest:\n" + ex.getMessage(), ErrorCode.cALGORITHM_BAD);
        }
    }

    /**
     * With bDAUmgebung exactly one evl_ entry is required; otherwise such an entry is rejected
     * unless bOverWrite is set, in which case it is skipped. I/O failures come back as
     * PruefSummeException with cIO_ERROR.
     */
    public void build(File zipFile, boolean bDAUmgebung, boolean bOverWrite) throws PruefSummeException
    {
        ZipFile zipArch = null;
        InputStream inputStream;
        int len;
        String strPruefsumme;
        int nEVLCounter;
        int nDokuCounter;

        try
        {
            mapPruefSummen_.clear();
            messageDigestZip_.reset();
            sDigestZip_ = null;
        
            nEVLCounter = 0;
            nDokuCounter = 0;
            zipArch = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> fileList = zipArch.entries();
            while (fileList.hasMoreElements())
            {
                ZipEntry entry = fileList.nextElement();
                if (entry.isDirectory())
                    // Dateipfade brauchen wir nicht.
                    continue;
                final File file = new File(entry.getName());
        
                // Only the last path component is tested, ignoring case, so "sub/EVL_x.xml"
                // matches; these entries are never hashed.
                if (file.getName().toLowerCase().startsWith("evl_"))
                {
                    if (bDAUmgebung)
                    {
                        // The pre-increment makes the second evl_ entry fail at once; a missing
                        // one is caught after the loop.
                        if (++nEVLCounter == 2)
                        {
                            throw new PruefSummeException("In dem ZIP-Archiv '" + zipFile.getAbsolutePath() + "'\n"
                                    + "befinden sich bereits zwei eVersandlisten!", ErrorCode.cIO_ERROR);
                        }
                    } else if (!bOverWrite)
                    {
                        throw new PruefSummeException("In dem ZIP-Archiv '" + zipFile.getAbsolutePath() + "'\n"
                                + "befindet sich bereits eine eVersandliste '"
                                + file.getName() + "'!", ErrorCode.cIO_ERROR);
                    }
                    continue;
                }
        
                nDokuCounter++;
                inputStream = zipArch.getInputStream(entry);
        
                messageDigest_.reset();
                boolean bFirstTime = true;
                // The archive digest therefore covers document entries only, in the order the
                // archive enumerates them.
                while ((len = inputStream.read(PruefSummenBuilder.data_)) > 0)
                {
                    messageDigest_.update(PruefSummenBuilder.data_, 0, len);
                    messageDigestZip_.update(PruefSummenBuilder.data_, 0, len);
                    messageDigestGesamt_.update(PruefSummenBuilder.data_, 0, len);
                    if (bFirstTime)
                    {
                        // Runs once per entry, and only if the entry yields at least one byte, so
                        // empty entries are hashed but not classified; a 100-byte entry shows up
                        // in data_ as its 100 bytes followed by zeros.
                        bFirstTime = false;
                        // Reste eines vorherigen Eintrags nicht durchsuchen
                        Arrays.fill(PruefSummenBuilder.data_, len, PruefSummenBuilder.data_.length, (byte) 0);
                        addDokuArt(zipFile.getName(), entry.getName());
                    }
                }
                // The key is the full entry name, including its directory, which is what
                // getMD5File must be given.
                strPruefsumme = FormatUtil.toHexString(messageDigest_.digest());
                mapPruefSummen_.put(entry.getName(), strPruefsumme);
                inputStream.close();
            }
        
            if (bDAUmgebung && nEVLCounter == 0)
                throw new PruefSummeException("In dem ZIP-Archiv '" + zipFile.getAbsolutePath() + "'\n"
                     + "befindet sich keine eVersandliste!", ErrorCode.cIO_ERROR);
            // Counts entries that were read, so an archive holding only evl_ entries and
            // directories is rejected.
            if (nDokuCounter == 0)
                throw new PruefSummeException("In dem ZIP-Archiv '" + zipFile.getAbsolutePath() + "'\n"
                        + "befinden sich keine Dokumentationen!", ErrorCode.cIO_ERROR);
        }
        catch (FileNotFoundException ex) // spezieller Fehler
        {
            throw new PruefSummeException("Das ZIP-Archiv '" + zipFile + "' existiert nicht.\n" + ex.getMessage(), ErrorCode.cIO_ERROR);
        }
        catch (IOException ex) // allgemeiner Fehler, nach Spezielleren!
        {
            throw new PruefSummeException("Das ZIP-Archiv '" + zipFile + "' ist ung\u00fcltig und kann nicht ge\u00f6ffnet werden.\n" + ex.getMessage(), ErrorCode.cIO_ERROR);
        }
        finally
        {
            try
            {
                // Errors on close are swallowed so they cannot replace an exception already
                // propagating from the try block.
                if (zipArch != null)
                    zipArch.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    public HashMap<String, TreeMap<String, VarInteger>> getMapAnzahlDokus()
    {
        return mapAnzahlDokus_;
    }

    public HashMap<String, HashSet<String>> getMapDokuStatistik()
    {
        return mapDokuStatistik_;
    }

    public String getMD5File(String sFileName)
    {
        return mapPruefSummen_.get(sFileName);
    }

    public String getMD5Archiv()
    {
        // The string is cached because digest() resets messageDigestZip_; build sets it back to
        // null so the next call reflects the new archive.
        if (sDigestZip_ == null)
            sDigestZip_ = FormatUtil.toHexString(messageDigestZip_.digest());
        return sDigestZip_;
    }

    public String getMD5Gesamt()
    {
        // Computed on the first call from every document byte that builds have fed in so far, then
        // cached.
        if (sDigestGesamt_ == null)
            sDigestGesamt_ = FormatUtil.toHexString(messageDigestGesamt_.digest());
        return sDigestGesamt_;
    }

    private void addDokuArt(final String sZipFileName, final String sFileName)
    {
        String sIndikation;
        String sDocumentType;
        int nPos;
        TreeMap<String, VarInteger> map;
        VarInteger varInt;
        HashSet<String> set;

        // The text after the last dot is tried first as an indication key, e.g. "dir/file.abc"
        // gives "abc"; if that is unknown or there is no dot, the content in data_ is examined,
        // and "NA" is the last fallback.
        nPos = sFileName.lastIndexOf('.');
        if (nPos != -1)
        {
            sIndikation = sFileName.substring(nPos + 1);
            sDocumentType = Indikation.getIndikationsArt(sIndikation);
            if (sDocumentType == null)
                sDocumentType = Indikation.getIndikationsArt(data_);
        } else
            sDocumentType = Indikation.getIndikationsArt(data_);
        if (sDocumentType == null)
            sDocumentType = "NA";

        // The key is the archive's file name without its directory, as build passes it in.
        map = mapAnzahlDokus_.get(sZipFileName);
        if (map == null)
        {
            map = new TreeMap<String, VarInteger>();
            mapAnzahlDokus_.put(sZipFileName, map);
        }

        varInt = map.get(sDocumentType);
        if (varInt == null)
        {
            varInt = new VarInteger(0);
            map.put(sDocumentType, varInt);
        }
        varInt.add(1);

        // Records that this archive holds at least one document of this type; repeated calls leave
        // the set unchanged.
        set = mapDokuStatistik_.get(sDocumentType);
        if (set == null)
        {
            set = new HashSet<String>();
            mapDokuStatistik_.put(sDocumentType, set);
        }

        if (!set.contains(sZipFileName))
            set.add(sZipFileName);
    }
}
