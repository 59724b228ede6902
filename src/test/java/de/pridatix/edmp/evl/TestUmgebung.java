/*
 * Static helpers shared by the tests. konfig copies a configuration and the recipient list into a
 * folder and makes their paths point there. zip builds archives from the sample documentations,
 * starte runs de.pridatix.edmp.evl.Main in a child JVM, and eintraege and md5 give the values the
 * tests compare against. sAusgabe_ is overwritten by every starte call, so a test must check it
 * before its next run, and runs in parallel would overwrite each other's output.
 */
package de.pridatix.edmp.evl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Hilfen der Tests: Konfigurationen mit Ausgaben in einem temporaeren Verzeichnis,
 * ZIP-Archive aus den Beispieldokumentationen und der Aufruf des Programms wie auf der Kommandozeile.
 */
public final class TestUmgebung
{
	/** Ausgabe des letzten Programmlaufs */
	public static String sAusgabe_;

	/** Kopie von konfig/sName, Ausgaben und Empfaengerliste in sDir */
	public static File konfig(File dir, String sName) throws IOException
	{
		// ISO-8859-1 maps each byte to one char and back, so the rewrite keeps every byte except
		// the replaced paths.
		String sText = new String(Files.readAllBytes(new File("konfig", sName).toPath()), StandardCharsets.ISO_8859_1);
		File fileEmpfaenger = new File(dir, "empfaenger.xml");
		// REPLACE_EXISTING lets konfig run again on the same folder, as PDFTest.pruefziffer does
		// once per assertion.
		Files.copy(new File("konfig/empfaenger.xml").toPath(), fileEmpfaenger.toPath(),
			java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Relative paths become absolute paths under dir, so the child process writes into the
		// temporary folder whatever its working directory is.
		sText = sText.replace("ausgabe/", dir.getAbsolutePath() + "/ausgabe/")
			.replace("konfig/empfaenger.xml", fileEmpfaenger.getAbsolutePath());
		File file = new File(dir, sName);
		Files.write(file.toPath(), sText.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	/** Packt Dateien (Beispieldokumentationen, sonst Pfade) in ein ZIP-Archiv */
	public static File zip(File zip, String... dateien) throws IOException
	{
		// Creates the parent folders, so an archive can be placed in a folder that does not exist
		// yet.
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String sDatei : dateien)
		{
			// A name is looked up in beispiel first and otherwise used as a path; the entry gets
			// only the file name, so a temporary path ending in dokument2.xml becomes the entry
			// dokument2.xml.
			File file = new File("beispiel", sDatei).exists() ? new File("beispiel", sDatei) : new File(sDatei);
			out.putNextEntry(new ZipEntry(file.getName()));
			out.write(Files.readAllBytes(file.toPath()));
		}
		// Closing writes the ZIP central directory; without it the archive cannot be read back by
		// ZipFile.
		out.close();
		return zip;
	}

	/** Startet de.pridatix.edmp.evl.Main in einem eigenen Prozess und liefert den Rueckgabewert */
	public static int starte(String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		// Uses the running JVM's java executable and class path, so the child process sees the
		// same classes.
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(Main.class.getName());
		for (String sArg : args)
			cmd.add(sArg);
		// Standard error is merged into standard output. All of it is read before waitFor, so the
		// child cannot block on a full output pipe.
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		sAusgabe_ = new String(lese(process.getInputStream()), StandardCharsets.UTF_8);
		return process.waitFor();
	}

	/** Namen der Eintraege und Inhalt der eVersandliste (ISO-8859-1) eines ZIP-Archivs */
	public static List<String> eintraege(File zip) throws IOException
	{
		List<String> list = new ArrayList<String>();
		ZipFile zipFile = new ZipFile(zip);
		for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();)
		{
			ZipEntry entry = e.nextElement();
			list.add(entry.getName());
			// The content follows its entry name directly, so a list reads like [dokument1.xml,
			// dokument2.xml, evl_…, <content>].
			if (entry.getName().startsWith("evl_"))
				list.add(new String(lese(zipFile.getInputStream(entry)), StandardCharsets.ISO_8859_1));
		}
		zipFile.close();
		return list;
	}

	public static String md5(String... dateien) throws Exception
	{
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
		for (String sDatei : dateien)
			md.update(lese(new FileInputStream(new File("beispiel", sDatei))));
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest())
			sb.append(String.format("%02X", b));
		return sb.toString();
	}

	private static byte[] lese(InputStream is) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] data = new byte[8192];
		int len;
		// Copies 8 KB blocks until read reports no more data, then closes the stream it was given.
		while ((len = is.read(data)) > 0)
			os.write(data, 0, len);
		is.close();
		return os.toByteArray();
	}
}
