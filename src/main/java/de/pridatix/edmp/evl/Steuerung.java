/*
 * Checks a single ZIP archive, or every regular file of a directory taken as one, and rebuilds
 * each archive with a generated XML dispatch list (eVersandliste). Each archive's entries are
 * copied into a sibling ".neu" archive and parsed. An XMLWriter collects checksums for the whole
 * run, and the finished list is appended to every new archive. Then the originals are replaced and
 * optionally moved into an ok or not-ok directory. In the DA environment, archives are grouped by
 * the dispatch list found inside them, and that list is compared with the newly written one.
 * Callers construct, set the flags, then call doIt; the current-archive fields are reassigned by
 * several loops and describe whichever archive the last loop touched.
 */
package de.pridatix.edmp.evl;

import de.pridatix.edmp.evl.io.BSWriter;
import de.pridatix.edmp.evl.io.EVLWriter;
import de.pridatix.edmp.evl.io.KonfigDatei;
import de.pridatix.edmp.evl.io.XMLWriter;
import de.pridatix.edmp.evl.parser.DmpHandler;
import de.pridatix.edmp.evl.parser.EVLArchivHandler;
import de.pridatix.edmp.evl.parser.EVLPruefsummenHandler;
import de.pridatix.edmp.evl.parser.XMLParser;
import de.pridatix.edmp.evl.util.FormatUtil;
import de.pridatix.edmp.evl.util.KBVStringBuffer;
import de.pridatix.edmp.evl.util.ProgressLogger;
import de.pridatix.edmp.evl.util.PruefSummenBuilder;
import de.pridatix.edmp.evl.util.VarBoolean;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * An instance keeps per-run and per-archive state in fields that its private methods pass between
 * each other, so one instance runs one check at a time.
 */
public class Steuerung
{
	private static final Logger logger_ = Logger.getLogger(Steuerung.class);

	public static boolean bCanLog_ = false;

	/**
	 * Appended to the full path of an archive to name its rebuilt copy, e.g. "/in/a.zip" becomes
	 * "/in/a.zip.neu".
	 */
	private static final String NEW_ZIP_FILE_EXTENSION = ".neu";
	/**
	 * 32 KiB copy buffer used by kopiere, packeEVersandListe and auspacken; being static, it is
	 * shared by every instance.
	 */
	private static final byte[] data_ = new byte[32768];

	/**
	 * Path and file of the archive currently worked on; reassigned by doIt, bearbeiteZipDateien,
	 * umbenenne, getZipFile and verschiebeArchive, and used in error messages and moves.
	 */
	private String sZipDatei_;
	private File fileZipDatei_;
	/**
	 * TreeSet orders the archives by path, which fixes the processing order; in the DA branch doIt
	 * replaces its contents with one group at a time.
	 */
	private TreeSet<File> setZipDateien_;

	/**
	 * One open output per archive of the current run; cleared in initRun and closed either by
	 * packeEVersandListe or by close(true).
	 */
	private ArrayList<ZipOutputStream> setOutputStreams_;
	private File fileZipNeu_;

	private XMLWriter xmlWriter_;
	private DmpHandler handler_;
	private KonfigDatei konfigDatei_;
	private File fileEVLPraxis_; // eVersandliste, die vom Praxis-Verwaltungssystem erstellt wurde

	/**
	 * Document ID generated per run in initRun; it is substituted into the configured paths and
	 * passed to the XML and confirmation writers.
	 */
	private String sDokuId_;

	// Konfigurationsoptionen
	private boolean bMoveZip_ = false; // Wird die ZIP Datei nach Prüfung verschoben?
	private boolean bOverWriteEVL_ = false; // Wird eine vorhandene EVL überschrieben
	private boolean bGeneriereEVL_PDF_ = false; // Wird eine eVersandliste generiert?
	private boolean bGeneriereEVL_XML_ = false; // Wird eine eVersandliste generiert?
	private boolean bGeneriereBS_PDF_ = false; // Wird ein Bestätigungsschreiben generiert?

	/**
	 * Stays null until vergleicheEVersandListen has run, so setPruefInfo does nothing outside the
	 * DA environment.
	 */
	private PruefSummenInfo pruefInfo_;
	/**
	 * Filled from the first parsed document header that yields a non-empty value and never reset,
	 * so it also carries over into later runs of this instance.
	 */
	private String sBSNR_KrankenhausIK_;

	// fortschrittsanzeige beim benutzer
	private ProgressLogger progress_;
	// abbruch beim benutzer
	private boolean bInterrupt_;

	/**
	 * @param konfigDatei
	 * @param sZipPfad - ZIP-Datei oder Verzeichnis
	 * @throws PruefSummeException
	 */
	public Steuerung(KonfigDatei konfigDatei, String sZipPfad) throws PruefSummeException
	{
		// Only regular files directly in the directory are collected, with no extension filter, so
		// any file there is later opened as a ZIP archive.
		konfigDatei_ = konfigDatei;
		logger_.info("Protokoll-Konfigurationsdatei: " + konfigDatei_.getLogProperties());

		handler_ = new DmpHandler();
		setZipDateien_ = new TreeSet<File>();
		setOutputStreams_ = new ArrayList<ZipOutputStream>();
		File file = new File(sZipPfad);
		if (file.isDirectory()) {
			logger_.info("Verzeichnis: " + sZipPfad);

			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					setZipDateien_.add(files[i]);
				}
			}
			if (setZipDateien_.size() == 0) {
				throw new PruefSummeException("In dem angegebenen Verzeichnis '" + sZipPfad
					+ "' konnten keine Dateien gefunden werden!", ErrorCode.cIO_ERROR);
			}
		}
		else if (!file.exists()) {
			// An existing path that is not a directory is accepted as an archive without checking
			// its content.
			throw new PruefSummeException("Das ZIP-Archiv '" + sZipPfad
				+ "' existiert nicht!", ErrorCode.cIO_ERROR);
		}
		else {
			logger_.info("Zip-Datei: " + sZipPfad);
			setZipDateien_.add(file);
		}
	}

	public EhdHeader getEhdHeader()
	{
		return handler_.getEhdHeader();
	}

	public boolean getGeneriereEVersandlistePDF()
	{
		return bGeneriereEVL_PDF_;
	}

	public void setGeneriereEVersandlistePDF(boolean flag)
	{
		bGeneriereEVL_PDF_ = flag;
	}

	public void setMoveZip(boolean flag)
	{
		bMoveZip_ = flag;
	}

	public void setOverWriteEVL(boolean flag)
	{
		bOverWriteEVL_ = flag;
	}

	public boolean getGeneriereEVersandlisteXML()
	{
		return bGeneriereEVL_XML_;
	}

	public void setGeneriereEVersandlisteXML(boolean flag)
	{
		bGeneriereEVL_XML_ = flag;
	}

	public boolean getGeneriereBestaetigungsSchreiben()
	{
		return bGeneriereBS_PDF_;
	}

	public void setGeneriereBestaetigungsSchreiben(boolean flag)
	{
		bGeneriereBS_PDF_ = flag;
	}

	public void setProgressLogger(ProgressLogger progress)
	{
		progress_ = progress;
	}

	public void setInterrupt(boolean bInterrupt)
	{
		bInterrupt_ = bInterrupt;
	}

	public boolean isInterrupt()
	{
		return bInterrupt_;
	}

	public PruefSummenInfo getPruefInfo()
	{
		return pruefInfo_;
	}

	/**
	 * Copies the run status, number and document ID into the comparison result, when one exists.
	 */
	private void setPruefInfo(int nRet)
	{
		if (pruefInfo_ != null) {
			pruefInfo_.setStatus(nRet);
			pruefInfo_.setArztNr(sBSNR_KrankenhausIK_);
			pruefInfo_.setDokuId(sDokuId_);
		}
	}

	/**
	 * Returns the run status; in the DA branch it is the larger of all group results, otherwise
	 * the result of one run over every collected file.
	 */
	public int doIt() throws PruefSummeException
	{
		// Grouping happens only in the DA environment with several files; a single file or a
		// non-DA run is processed as one group.
		if (konfigDatei_.isDAUmgebung() && (setZipDateien_.size() > 1)) {
			try {
				int nRet = ErrorCode.cOK;
				EVLArchivHandler handler = new EVLArchivHandler();
				XMLParser parser = new XMLParser(handler);
				// hole die eVersandliste
				TreeSet<File> setFiles = new TreeSet<File>(setZipDateien_);
				while (setFiles.size() > 0) {
					// Lese EVL für dieses Archiv
					File file = setFiles.first();
					ZipFile zipArch = new ZipFile(file);
					Enumeration<? extends ZipEntry> fileList = zipArch.entries();
					handler.reset();
					boolean bEVL = false;
					while (fileList.hasMoreElements()) {
						ZipEntry entry = fileList.nextElement();
						File fileEntry = new File(entry.getName());
						// Only the first entry whose base name starts with "evl_", in any case, is
						// parsed; directories and other entries are skipped here.
						if (entry.isDirectory() || !fileEntry.getName().toLowerCase().startsWith("evl_")) {
							continue;
						}
						InputStream inputStream = zipArch.getInputStream(entry);
						parser.doParse(file.getAbsolutePath(), inputStream, true);
						inputStream.close();
						bEVL = true;
						break;
					}
					// The archive is closed before its group is processed, because
					// bearbeiteZipDateien later deletes and renames these files.
					zipArch.close();
					fileList = null;
					zipArch = null;
					System.gc();

					// An archive without a dispatch list is dropped from the pending set and moved
					// to the not-ok directory if moving is enabled, and the loop continues with
					// the next archive.
					if (!bEVL) {
						logger_.error("Fehler im ZIP-Archiv: " + file.getName());
						logger_.error("Die eVersandliste existiert nicht!");
						setFiles.remove(file);
						fileZipDatei_ = file;
						nRet = ErrorCode.cDATEI_VERGLEICH_NOT_OK;
						verschiebeArchiv(nRet);
					}
					else {
						// suche die anderen ZIP-Archive, die in dieser EVersandliste angegeben sind
						setZipDateien_.clear();
						// Archive names listed in the dispatch list are matched against the
						// lower-cased names of the pending files; the matches become the group for
						// this run.
						TreeSet<String> set = handler.getDMPArchive();
						Iterator<File> iter = setFiles.iterator();
						while (iter.hasNext()) {
							File fileEntry = iter.next();
							if (set.contains(fileEntry.getName().toLowerCase())) {
								setZipDateien_.add(fileEntry);
							}
						}
						// entferne die bearbeiteten Dateien
						iter = setZipDateien_.iterator();
						while (iter.hasNext()) {
							setFiles.remove(iter.next());
						}

						// Example: the list names a.zip and b.zip but only a.zip is pending, so 1
						// differs from 2 and the group is flagged. If nothing matched, the archive
						// holding the list is processed alone.
						if ((setZipDateien_.size() != set.size()) || (setZipDateien_.size() == 0)) {
							logger_.error("Fehler im ZIP-Archiv: " + file.getName());
							logger_.error("Ein der angegebenen ZIP-Archive " + set.toString() + " in der eVersandliste existiert nicht!");
							// Removing the list's own archive guarantees progress even when it is
							// not named in its list.
							setFiles.remove(file);
							if (setZipDateien_.size() == 0) {
								setZipDateien_.add(file);
							}
							nRet = ErrorCode.cDATEI_VERGLEICH_NOT_OK;
						}

						int nStatus = bearbeiteZipDateien();
						// Keeps the numerically larger code over all groups.
						if (nRet < nStatus) {
							nRet = nStatus;
						}
					}
				}

				return nRet;
			}
			catch (SAXException e) {
				throw new PruefSummeException("Fehler beim Erzeugen eines XMLParsers:\n"
					+ e.getMessage(), ErrorCode.cXML_PARSE);
			}
			catch (IOException e) {
				throw new PruefSummeException("Fehler beim Lesen der eVersandliste:\n"
					+ e.getMessage(), ErrorCode.cXML_PARSE);
			}
		}
		else {
			return bearbeiteZipDateien();
		}
	}

	/**
	 * One run over setZipDateien_: rebuild and parse each archive, finish the list, pack it into
	 * every new archive, replace the originals, compare in DA mode, move, and optionally write the
	 * PDFs.
	 */
	private int bearbeiteZipDateien() throws PruefSummeException
	{
		int nRet = ErrorCode.cOK;
		// bearbeite die einzelnen ZIP-Dateien
		PruefSummenBuilder psBuilder = new PruefSummenBuilder();
		initRun();

		try {
			Iterator<File> iter = setZipDateien_.iterator();
			while (iter.hasNext()) {
				fileZipDatei_ = iter.next();
				sZipDatei_ = fileZipDatei_.getAbsolutePath();
				logger_.info("Bearbeite ZIP-Archiv: " + sZipDatei_);

				// A leftover ".neu" file from an earlier run is removed before a new one is
				// written.
				fileZipNeu_ = new File(sZipDatei_ + NEW_ZIP_FILE_EXTENSION);
				fileZipNeu_.delete();

				try {
					// The builder must run before doArchiv, which reads the per-archive and
					// per-file MD5 values and document counts from it.
					psBuilder.build(fileZipDatei_, konfigDatei_.isDAUmgebung(), bOverWriteEVL_);
					doArchiv(psBuilder);
				}
				catch (PruefSummeException ex) {
					// On failure, all outputs are closed and the ".neu" files are deleted; after a
					// user interrupt the archive stays where it is, otherwise it is moved to the
					// not-ok directory.
					close(true);
					if (!bInterrupt_) {
						// Fehler beim Pruefen der Daten
						verschiebeArchiv(ErrorCode.cCANCEL_ERROR);
					}
					throw ex;
				}
			}

			// schreibe EVersandListe
			xmlWriter_.writeFooter(psBuilder.getMD5Gesamt());
		}
		finally {
			// Also on success, close drops the writer reference, so the next run creates a fresh
			// writer.
			close(false);
		}
		// Packing closes the outputs that write the ".neu" files, so it must finish before
		// umbenenne deletes the originals and renames the copies.
		packeEVersandListe();
		umbenenne();

		if (konfigDatei_.isDAUmgebung()) {
			nRet = vergleicheEVersandListen();
			setPruefInfo(nRet);
		}
		// Outside the DA environment nRet is still cOK here, so the moves go to the ok directory.
		verschiebeArchive(nRet);

		// generiere die pdf Datei
		if (bGeneriereEVL_PDF_) {
			EVLWriter pdfWriter = new EVLWriter(konfigDatei_);
			if (konfigDatei_.isDAUmgebung()) {
				// The header of the last parsed document is used.
				pdfWriter.fillParameter(getEhdHeader());
			}
			else {
				pdfWriter.fillParameter(null);
			}

			logger_.info("Generiere eVersandliste: " + konfigDatei_.getEVersandlistePdf());
			if (progress_ != null) {
				progress_.log("Generiere eVersandliste");
			}
			pdfWriter.write();
		}

		if (bGeneriereBS_PDF_) {
			BSWriter pdfWriter = new BSWriter(konfigDatei_, psBuilder);
			pdfWriter.fillParameter(sDokuId_);
			logger_.info("Generiere Bestaetigungsschreiben: " + konfigDatei_.getBestaetigungsSchreiben());
			if (progress_ != null) {
				progress_.log("Generiere Bestaetigungsschreiben");
			}
			pdfWriter.write();
		}

		// Lösche ggf die EVersandliste
		if (!bGeneriereEVL_XML_) {
			deleteFile(konfigDatei_.getEVersandliste());
		}

		return nRet;
	}

	/**
	 * Reloads the configuration, removes old generated files, creates a new document ID and
	 * substitutes it.
	 */
	private void initRun() throws PruefSummeException
	{
		konfigDatei_.reload(); // lade konfigurationsdatei neu
		// Die generierten Dateien loeschen
		deleteFile(konfigDatei_.getBestaetigungsSchreiben());
		// Deletion runs before the substitution with the freshly reloaded paths, and again
		// afterwards because ersetzeVariablen can change what the getters return.
		deleteFile(konfigDatei_.getEVersandliste());
		deleteFile(konfigDatei_.getEVersandlistePdf());

		sDokuId_ = FormatUtil.generateDokuID();
		konfigDatei_.ersetzeVariablen(sDokuId_);

		// und erneut, falls schon mal fuer diese/andere DokuID gelaufen
		deleteFile(konfigDatei_.getBestaetigungsSchreiben());
		deleteFile(konfigDatei_.getEVersandliste());
		deleteFile(konfigDatei_.getEVersandlistePdf());

		// init
		if (progress_ != null) {
			progress_.init(setZipDateien_);
		}
		setOutputStreams_.clear();
	}

	/**
	 * A null name is ignored, and a failed delete is not reported.
	 */
	private void deleteFile(String sFileName)
	{
		if (sFileName != null) {
			File file = new File(sFileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Copies every non-directory entry of the current archive into its ".neu" archive and parses
	 * it, writing one archive block into the shared XMLWriter.
	 */
	private void doArchiv(PruefSummenBuilder builder) throws PruefSummeException
	{
		ZipFile zipArch = null;
		try {
			boolean bFirstTime = true;

			XMLParser parser = new XMLParser(handler_);
			zipArch = new ZipFile(sZipDatei_);
			// The output is registered and left open on return, because packeEVersandListe still
			// appends the dispatch list to it.
			ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(fileZipNeu_));
			setOutputStreams_.add(outputStream);

			Enumeration<? extends ZipEntry> fileList = zipArch.entries();
			while (fileList.hasMoreElements()) {
				ZipEntry entry = fileList.nextElement();
				if (entry.isDirectory()) {
					continue;
				}
				else if (bInterrupt_) {
					break;
				}

				// dont parse eVersandliste
				File file = new File(entry.getName());
				// Existing dispatch lists are never copied into the new archive. In DA mode they
				// are extracted under their own name into the directory of the configured list,
				// for the later comparison.
				if (file.getName().toLowerCase().startsWith("evl_")) {
					// eVersandliste auspacken
					if (konfigDatei_.isDAUmgebung()) {
						String sEVLName = file.getName();
						file = new File(konfigDatei_.getEVersandliste());
						fileEVLPraxis_ = new File(file.getParent(), sEVLName);
						auspacken(fileEVLPraxis_, zipArch.getInputStream(entry));
					}
					continue;
				}

				logger_.info("Bearbeite: " + file.getName());
				if (progress_ != null) {
					progress_.log(file.getName());
				}

				// reset handler
				handler_.reset();

				// create file in ZIP
				ZipEntry newEntry = new ZipEntry(entry.getName());
				// The original entry time is kept in the rebuilt archive.
				newEntry.setTime(entry.getTime());
				outputStream.putNextEntry(newEntry);

				// kopiere zum output
				InputStream inputStream = zipArch.getInputStream(entry);
				kopiere(entry.getName(), inputStream, outputStream);
				inputStream.close();

				// und parse input
				inputStream = zipArch.getInputStream(entry);
				parser.doParse(entry.getName(), inputStream, konfigDatei_.isDAUmgebung());
				inputStream.close();

				// create writer if needed
				if (xmlWriter_ == null) {
					// Created once per run on the first parsed document; the run-wide document
					// counts and ID are fixed at that point.
					xmlWriter_ = new XMLWriter(konfigDatei_, builder.getMapAnzahlDokus(), sDokuId_);
					if (konfigDatei_.isDAUmgebung()) {
						xmlWriter_.writeHeader(getEhdHeader());
					}
					else {
						xmlWriter_.writeHeader();
					}
				}
				// The archive header is written once per archive, just before its first document
				// entry.
				if (bFirstTime) {
					xmlWriter_.init(sZipDatei_);
					xmlWriter_.writeArchivHeader(sZipDatei_, builder.getMD5Archiv());
					bFirstTime = false;
				}
				xmlWriter_.writeArchiv(entry.getName(), builder.getMD5File(entry.getName()), getEhdHeader());

				if ((sBSNR_KrankenhausIK_ == null) || (sBSNR_KrankenhausIK_.length() == 0)) {
					sBSNR_KrankenhausIK_ = getEhdHeader().getBSNrOderKrankenhausIK("EX");
				}
			}

			if (!bInterrupt_) {
				xmlWriter_.writeArchivFooter();
			}
			else {
				throw new PruefSummeException("Abbruch durch Benutzer!", ErrorCode.cUSER_BREAK);
			}
		}
		catch (SAXException e) {
			throw new PruefSummeException("Fehler beim Erzeugen eines XMLParsers:\n"
				+ e.getMessage(), ErrorCode.cXML_PARSE);
		}
		catch (FileNotFoundException ex) {
			throw new PruefSummeException("Das ZIP-Archiv '" + sZipDatei_
				+ "' existiert nicht.\n" + ex.getMessage(), ErrorCode.cIO_ERROR);
		}
		catch (IOException ex) {
			throw new PruefSummeException("Das ZIP-Archiv '" + sZipDatei_
				+ "' kann nicht geoeffnet werden.\n" + ex.getMessage(), ErrorCode.cIO_ERROR);
		}
		catch (Throwable ex) {
			throw new PruefSummeException("Das ZIP-Archiv '" + sZipDatei_
				+ "' konnte nicht erfolgreich bearbeitet werden.\n" + ex.getMessage(), ErrorCode.cCANCEL_ERROR);
		}
		finally {
			// Only the input archive is closed here; the output stays open for packing.
			try {
				if (zipArch != null) {
					zipArch.close();
				}
			}
			catch (IOException ex) {
			}
		}
	}

	/**
	 * With bException, every open output is closed and the current ".neu" file, all other ".neu"
	 * files in its directory and the writer's output are deleted; errors there are swallowed. The
	 * writer reference is dropped in both cases.
	 */
	private void close(boolean bException)
	{
		try {
			// lösche evtl. vorhandenen zip-Dateien
			if (bException) {
				Iterator<ZipOutputStream> iter = setOutputStreams_.iterator();
				while (iter.hasNext()) {
					iter.next().close();
				}
				setOutputStreams_.clear();

				System.gc();
				if (fileZipNeu_ != null) {
					fileZipNeu_.delete();
					// suche nach allen ZIP-Dateien, die mit .neu enden
					File dir = fileZipNeu_.getParentFile();
					// Matches by suffix only, so any ".neu" file in that directory is removed, not
					// just those of this run.
					File[] files = dir.listFiles();
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile() && files[i].getName().endsWith(NEW_ZIP_FILE_EXTENSION)) {
							files[i].delete();
						}
					}
				}
				xmlWriter_.delete();
			}
		}
		catch (Exception ex) {
			// ignore
		}
		if (xmlWriter_ != null) {
			xmlWriter_ = null;
		}

		System.gc();
	}

	/**
	 * Copies until read reports no more bytes; a null output only drains the input. The return
	 * value is always cOK, and errors become cIO_ERROR.
	 */
	private int kopiere(String sFileName, InputStream inputStream, OutputStream outputStream)
		throws PruefSummeException
	{
		try {
			int len;
			while ((len = inputStream.read(data_)) > 0) {
				if (outputStream != null) {
					outputStream.write(data_, 0, len);
				}
			}
			return ErrorCode.cOK;
		}
		catch (IOException ex) {
			String sMessage = "Fehler beim Auspacken der Datei '" + sFileName
				+ "' aus dem ZIP-Archiv '" + sZipDatei_ + "'.\n";
			throw new PruefSummeException(sMessage + ex.getMessage(), ErrorCode.cIO_ERROR);
		}
	}

	/**
	 * Appends one dispatch list entry to every open output and then closes each, finishing the
	 * ".neu" archives.
	 */
	private void packeEVersandListe() throws PruefSummeException
	{
		FileInputStream in = null;
		try {
			Iterator<ZipOutputStream> iter = setOutputStreams_.iterator();
			while (iter.hasNext()) {
				ZipOutputStream outputStream = iter.next();

				// Outside DA the freshly written list is packed under a name built from "evl_",
				// Main.cVERSION_XML, '_', the number and ".xml"; in DA the list extracted from the
				// practice archive keeps its original name.
				if (!konfigDatei_.isDAUmgebung()) {
					in = new FileInputStream(new File(konfigDatei_.getEVersandliste()));

					KBVStringBuffer buffer = new KBVStringBuffer();
					buffer.replace("evl_").append(Main.cVERSION_XML).append('_').append(sBSNR_KrankenhausIK_).append(".xml");
					outputStream.putNextEntry(new ZipEntry(buffer.toString()));
				}
				else {
					in = new FileInputStream(fileEVLPraxis_);
					outputStream.putNextEntry(new ZipEntry(fileEVLPraxis_.getName()));
				}
				int len;
				while ((len = in.read(data_)) > 0) {
					outputStream.write(data_, 0, len);
				}
				in.close();
				outputStream.flush();
				outputStream.close();
			}
		}
		catch (IOException ex) {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (IOException ex2) {
			}
			// A failure closes and deletes all rebuilt archives, leaving the originals in place.
			close(true); // alle ZIP-Ausgaben schliessen und loeschen
			throw new PruefSummeException("Fehler beim Packen der eVersandliste '"
				+ konfigDatei_.getEVersandliste() + "' in das ZIP-Archiv '"
				+ sZipDatei_ + "'.\n" + ex.getMessage(), ErrorCode.cIO_ERROR);
		}
	}

	/**
	 * The original is deleted first so that renameTo finds its target free; a failed delete stops
	 * the loop with cIO_ERROR.
	 */
	private void umbenenne() throws PruefSummeException
	{
		Iterator<File> iter = setZipDateien_.iterator();
		while (iter.hasNext()) {
			fileZipDatei_ = iter.next();
			sZipDatei_ = fileZipDatei_.getAbsolutePath();
			if (!fileZipDatei_.delete()) {
				throw new PruefSummeException("Fehler beim Löschen des ZIP-Archivs '" + sZipDatei_ + "'.\n"
					+ "Das Prüfsummenmodul braucht Schreibrechte auf das ZIP-Archiv." + '\n', ErrorCode.cIO_ERROR);
			}

			fileZipNeu_ = new File(sZipDatei_ + NEW_ZIP_FILE_EXTENSION);
			if (!fileZipNeu_.renameTo(fileZipDatei_)) {
				throw new PruefSummeException("Fehler beim Umbenennen des ZIP-Archives'"
					+ fileZipNeu_.getName() + "' in '" + sZipDatei_ + "'.", ErrorCode.cIO_ERROR);
			}
		}
	}

	/**
	 * Writes the named entry under its base name into directory sPath, dropping any folders of the
	 * entry path.
	 */
	private void auspacken(String sPath, ZipFile zipArch, String sEntryName)
		throws PruefSummeException
	{
		try {
			File file = new File(sEntryName);
			file = new File(new File(sPath), file.getName());
			auspacken(file, zipArch.getInputStream(zipArch.getEntry(sEntryName)));
		}
		catch (IOException ex) {
			throw new PruefSummeException("Fehler beim Auspacken der Datei '" + sEntryName + "'"
				+ " aus dem ZIP-Archiv '" + sZipDatei_ + "'.\n" + ex.getMessage(), ErrorCode.cIO_ERROR);
		}
	}

	/**
	 * Creates or overwrites fileOutput; the output is closed in finally, while closing the input
	 * is left to the caller.
	 */
	private void auspacken(File fileOutput, InputStream is) throws PruefSummeException
	{
		try {
			BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(fileOutput));
			try {
				int len;
				while ((len = is.read(data_)) > 0) {
					os.write(data_, 0, len);
				}
			}
			finally {
				os.close();
			}
		}
		catch (IOException ex) {
			throw new PruefSummeException("Fehler beim Auspacken der Datei '" + fileOutput.getName() + "'"
				+ " aus dem ZIP-Archiv '" + sZipDatei_ + "'.\n" + ex.getMessage(), ErrorCode.cIO_ERROR);
		}
	}

	/**
	 * Compares the practice list with the newly written list, first by global checksum, then
	 * document by document, sorting each document into the ok or not-ok directory.
	 */
	private int vergleicheEVersandListen() throws PruefSummeException
	{
		EVLPruefsummenHandler handler = new EVLPruefsummenHandler();
		XMLParser parser;
		try {
			parser = new XMLParser(handler);
		}
		catch (SAXException ex) {
			throw new PruefSummeException("Fehler beim Erzeugen eines XMLParsers:\n"
				+ ex.getMessage(), ErrorCode.cXML_PARSE);
		}
		// lese Liste der Praxis
		parser.doParse(fileEVLPraxis_.getAbsolutePath(), false);
		// The extracted practice list is deleted right after parsing, so it is read only once.
		deleteFile(fileEVLPraxis_.getAbsolutePath());

		pruefInfo_ = handler.getPruefSummen();
		// The practice checksums are copied because the second parse below replaces pruefInfo_.
		HashMap<String, String> map = new HashMap<String, String>(pruefInfo_.getPruefSummen());
		String sPruefSummeGlobal = pruefInfo_.getPruefSummeGlobal();

		// lese und vergleiche mit der eVersandliste des Krankenhauses
		handler.reset();
		parser.doParse(konfigDatei_.getEVersandliste(), false);
		pruefInfo_ = handler.getPruefSummen();
		// If either global checksum is null, the lists count as different and the detailed check
		// runs.
		if ((sPruefSummeGlobal != null)
				&& (pruefInfo_.getPruefSummeGlobal() != null)
				&& sPruefSummeGlobal.equals(pruefInfo_.getPruefSummeGlobal())) {
			logger_.info("Die Gesamtpruefsummen sind identisch.");
			return ErrorCode.cOK;
		}

		// sonst sind die globalen Pruefsummen ungleich, dann suche den Fehler
		int nRet = ErrorCode.cVERGLEICH_NOT_OK;
		Iterator<Map.Entry<String, String>> iter = pruefInfo_.getPruefSummen().entrySet().iterator();
		ZipFile zipArch = null;
		try {
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String sDokuFileName = entry.getKey();
				String sPruefSummeDA = entry.getValue();
				String sPruefSummePraxis = map.get(entry.getKey());

				VarBoolean dmpZip = new VarBoolean(false);
				// Null when no archive of the group contains that entry; dmpZip is then set when
				// the key names an archive itself.
				zipArch = getZipFile(sDokuFileName, dmpZip);
				if (zipArch == null) {
					// A mismatch on an archive-level checksum is logged only and does not change
					// nRet.
					if (dmpZip.getValue() && ((sPruefSummeDA == null) || (sPruefSummePraxis == null) || !sPruefSummeDA.equals(sPruefSummePraxis))) {
						logger_.error("Die Pruefsumme des ZIP-Archivs '" + sDokuFileName + "' ist nicht korrekt!");
					}
					continue;
				}

				if ((sPruefSummeDA != null) && (sPruefSummePraxis != null) && sPruefSummeDA.equals(sPruefSummePraxis)) {
					InputStream is = zipArch.getInputStream(zipArch.getEntry(sDokuFileName));
					// Even with matching checksums, the document has to parse to count as ok.
					if (!parser.doParse(sDokuFileName, is, true)) {
						auspacken(konfigDatei_.getNotOkDir(), zipArch, sDokuFileName);
						logger_.error("Die Dokumentation '" + sDokuFileName + "' ist nicht wohlgeformt nach XML-Standard!");
						nRet = ErrorCode.cDATEI_VERGLEICH_NOT_OK;
					}
					else {
						auspacken(konfigDatei_.getOkDir(), zipArch, sDokuFileName);
					}
					is.close();
				}
				else {
					logger_.error("Die Pruefsumme der Dokumentation '" + sDokuFileName + "' ist nicht korrekt!");
					auspacken(konfigDatei_.getNotOkDir(), zipArch, sDokuFileName);
					nRet = ErrorCode.cDATEI_VERGLEICH_NOT_OK;
				}
				// Each archive found by getZipFile is closed after its one document.
				zipArch.close();
			}
		}
		catch (IOException ex) {
			try {
				if (zipArch != null) {
					zipArch.close();
				}
			}
			catch (IOException ex2) {
			}
			throw new PruefSummeException("Das ZIP-Archiv '" + sZipDatei_
				+ "' kann nicht geoeffnet werden.\n" + ex.getMessage(), ErrorCode.cIO_ERROR);
		}

		logger_.error("Die Gesamtpruefsummen sind unterschiedlich!");
		// Differing counts usually mean that not all archives named in the lists were checked
		// together.
		if ((map.size() != pruefInfo_.getPruefSummen().size())) {
			logger_.error("Die Anzahl der gebildeten Pruefsummen in der Praxis-eVersandliste und der DA-eVersandliste sind unterschiedlich!");
			logger_.error("Bitte ueberpruefen Sie, ob alle ZIP-Archive vorhanden und zusammen geprueft werden!");
		}

		// garbage
		System.gc();

		return nRet;
	}

	/**
	 * Returns the first archive, by path order, that contains the entry, opened and to be closed
	 * by the caller; it also leaves fileZipDatei_ and sZipDatei_ pointing at the last file looked
	 * at.
	 */
	private ZipFile getZipFile(String sDokuFileName, VarBoolean bZipFile) throws IOException
	{
		Iterator<File> iter = setZipDateien_.iterator();
		while (iter.hasNext()) {
			fileZipDatei_ = iter.next();
			sZipDatei_ = fileZipDatei_.getAbsolutePath();

			// open as zip file
			ZipFile zipArch = new ZipFile(sZipDatei_);
			if (zipArch.getEntry(sDokuFileName) != null) {
				return zipArch;
			}
			zipArch.close();
		}

		// ist sDokuFileName eine Zip-Datei
		iter = setZipDateien_.iterator();
		while (iter.hasNext()) {
			fileZipDatei_ = iter.next();
			// Exact, case-sensitive match of the file name against the key.
			if (fileZipDatei_.getName().equals(sDokuFileName)) {
				bZipFile.setValue(true);
				break;
			}
		}

		return null;
	}

	/**
	 * Moves every archive of the group with the same code; nothing happens unless moving is
	 * enabled.
	 */
	private void verschiebeArchive(int nErrorCode)
	{
		if (!bMoveZip_) {
			return;
		}

		Iterator<File> iter = setZipDateien_.iterator();
		while (iter.hasNext()) {
			fileZipDatei_ = iter.next();
			verschiebeArchiv(nErrorCode);
		}
	}

	private void verschiebeArchiv(int nErrorCode)
	{
		if (!bMoveZip_) {
			return;
		}

		File fileNew;
		if (nErrorCode == ErrorCode.cOK) {
			// The directory string is joined without a separator, so it must end with one: "/ok/"
			// plus "a.zip" gives "/ok/a.zip".
			fileNew = new File(konfigDatei_.getOkDir() + fileZipDatei_.getName());
		}
		else {
			fileNew = new File(konfigDatei_.getNotOkDir() + fileZipDatei_.getName());
		}

		// An existing target is deleted first so that renameTo can succeed; a failed move is only
		// logged.
		fileNew.delete();
		if (!fileZipDatei_.renameTo(fileNew)) {
			logger_.error("Konnte das ZIP-Archiv '" + fileZipDatei_.getAbsolutePath()
				+ "'\nnicht nach '" + fileNew.getAbsolutePath() + "' verschieben.");
		}
		else {
			logger_.info("Das ZIP-Archiv '" + fileZipDatei_.getName()
				+ "' wurde nach \n'" + fileNew.getParentFile().getAbsolutePath() + "' verschoben.");
		}
	}
}
