/*
 * Runs the program with -p in a child process and reads the generated PDFs back through PDFBox
 * text extraction. For the eVersandliste it checks sender, recipient, the documentation lines and
 * their order. For the confirmation letter it checks the checksum with its check digit, the counts
 * per program and a barcode image. It also calls BSWriter's private addPruefziffer by reflection
 * to pin down the check-digit formula.
 */
package de.pridatix.edmp.evl.io;

import static de.pridatix.edmp.evl.TestUmgebung.*;
import static org.junit.Assert.*;

import de.pridatix.edmp.evl.util.PruefSummenBuilder;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * eVersandliste und Bestaetigungsschreiben als PDF, uebersetzt durch NetBeansReportCompiler
 */
public class PDFTest
{
	@Rule
	public TemporaryFolder tmp_ = new TemporaryFolder();

	private static String text(File dir, String sPrefix) throws Exception
	{
		// Exactly one PDF with the prefix must exist, because the assertion on the next line fails
		// otherwise.
		File[] files = dir.listFiles((d, name) -> name.startsWith(sPrefix) && name.endsWith(".pdf"));
		assertEquals(1, files.length);
		PDDocument document = PDDocument.load(files[0]);
		try {
			if (sPrefix.equals("bs_"))
				assertTrue(document.getPage(0).getResources().getXObjectNames().iterator().hasNext()); // Barcode
			return new PDFTextStripper().getText(document);
		}
		finally {
			// Runs even when an assertion fails, so the PDF file is never left open.
			document.close();
		}
	}

	private String pruefziffer(String sPruefsumme) throws Exception
	{
		// Each call builds a BSWriter from a new temporary configuration; konfig overwrites the
		// files it wrote before.
		BSWriter writer = new BSWriter(new KonfigDatei(konfig(tmp_.getRoot(), "praxis.xml").getPath()), new PruefSummenBuilder());
		Method method = BSWriter.class.getDeclaredMethod("addPruefziffer", String.class);
		// The method is private, so access is opened first; invoke returns Object, hence the cast.
		method.setAccessible(true);
		return (String) method.invoke(writer, sPruefsumme);
	}

	@Test
	public void pruefziffer() throws Exception
	{
		// Gewichte 4 und 9 im Wechsel auf die Hex-Werte, Pruefziffer 10 - Summe mod 10
		assertEquals("A1 - 1", pruefziffer("A1"));
		assertEquals("a1 - 1", pruefziffer("a1"));
		// 5*4 + 10*9 = 110, which ends in 0, and the expected check digit is 0, not 10.
		assertEquals("5A - 0", pruefziffer("5A"));
	}

	@Test
	public void praxis() throws Exception
	{
		File dir = tmp_.newFolder("praxis");
		String sKonfig = konfig(dir, "praxis.xml").getPath();
		// The archive holds the files in reverse order; the total checksum at 717 uses that same
		// order.
		File zip = zip(tmp_.newFile("lieferung.zip"), "dokument3.xml", "dokument2.xml", "dokument1.xml");
		assertEquals(sAusgabe_, 0, starte("-c", sKonfig, "-z", zip.getPath(), "-x", "-p", "-b"));
		File dirAusgabe = new File(dir, "ausgabe");

		String sEVL = text(dirAusgabe, "evl_");
		assertTrue(sEVL, sEVL.contains("Dr. med. Anna Beispiel"));
		assertTrue(sEVL.contains("BSNR: 123456700"));
		assertTrue(sEVL.contains("Datenstelle Nord"));
		int nPos1 = sEVL.indexOf("DM2 (ED) A123456789 Müller 101575519 F100001 DOK-0001 02.11.2026");
		int nPos2 = sEVL.indexOf("DM2 (VD) B987654321 Schulz 104212505 F100002 DOK-0002 09.11.2026");
		int nPos3 = sEVL.indexOf("KHK (ED) C555666777 Weber 101575519 F100003 DOK-0003 16.11.2026");
		// The lines must appear in the PDF in the order dokument1, dokument2, dokument3, even
		// though the archive holds them reversed.
		assertTrue(sEVL, nPos1 > 0 && nPos1 < nPos2 && nPos2 < nPos3);

		String sBS = text(dirAusgabe, "bs_");
		String sGesamt = md5("dokument3.xml", "dokument2.xml", "dokument1.xml");
		// The letter must show the total checksum followed by its check digit, in the same form
		// pruefziffer returns.
		assertTrue(sBS, sBS.contains(pruefziffer(sGesamt)));
		assertTrue(sBS.contains("2 Dokumentationen Diabetes mellitus Typ 2\nlieferung.zip"));
		assertTrue(sBS.contains("1 Dokumentationen KHK\nlieferung.zip"));
		assertTrue(sBS.contains("BSNR: 123456700 - LANR: 987654301"));
		assertTrue(sBS.contains("Gemeinsame Einrichtung DMP"));
		// Next to the letter, exactly one bs_ file ending in .print is expected.
		assertTrue(dirAusgabe.list((d, name) -> name.startsWith("bs_") && name.endsWith(".print")).length == 1);
	}

	@Test
	public void datenannahmestelle() throws Exception
	{
		File zip = zip(tmp_.newFile("lieferung.zip"), "dokument1.xml", "dokument2.xml");
		assertEquals(0, starte("-c", konfig(tmp_.newFolder("praxis"), "praxis.xml").getPath(), "-z", zip.getPath()));
		// The DA run works on the archive the practice run prepared and writes its PDFs under
		// ausgabe/da.
		assertEquals(sAusgabe_, 0, starte("-c", konfig(tmp_.getRoot(), "da.xml").getPath(), "-z", zip.getPath(), "-p"));

		// der Absender stammt aus den Dokumentationen
		String sEVL = text(new File(tmp_.getRoot(), "ausgabe/da"), "evl_");
		// The street and BSNR in the sender block must come from the documentations, since the DA
		// configuration is not the practice's.
		assertTrue(sEVL, sEVL.contains("Strasse: Hauptstraße 12"));
		assertTrue(sEVL.contains("BSNR: 123456700"));
		assertTrue(sEVL.contains("DM2 (VD) B987654321 Schulz"));
	}
}
