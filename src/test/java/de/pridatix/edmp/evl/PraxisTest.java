/*
 * Runs the program in practice mode in a child process on sample documentations and checks the
 * eVersandliste it adds to the archives. The checks cover entry order, MD5 checksums per file and
 * in total, patient fields, and whether an XML copy stays in ausgabe. It also covers what happens
 * when an archive already holds a list, and command-line errors that end with exit code 3.
 */
package de.pridatix.edmp.evl;

import static de.pridatix.edmp.evl.TestUmgebung.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Die Kommandozeile in der Praxis-Umgebung
 */
public class PraxisTest
{
	@Rule
	public TemporaryFolder tmp_ = new TemporaryFolder();

	private String sKonfig_;
	private File dirAusgabe_;

	@Before
	public void init() throws Exception
	{
		sKonfig_ = konfig(tmp_.getRoot(), "praxis.xml").getPath();
		dirAusgabe_ = new File(tmp_.getRoot(), "ausgabe");
	}

	private String[] evlXml()
	{
		// Matches only names of the form evl_ plus exactly eight digits plus .xml, which is the
		// copy left in ausgabe.
		return dirAusgabe_.list((dir, name) -> name.matches("evl_\\d{8}\\.xml"));
	}

	@Test
	public void einArchivMitXml() throws Exception
	{
		File zip = zip(tmp_.newFile("lieferung.zip"), "dokument1.xml", "dokument2.xml", "dokument3.xml");
		// Passing sAusgabe_ as the message shows the program's output if the exit code is wrong.
		assertEquals(sAusgabe_, 0, starte("-c", sKonfig_, "-z", zip.getPath(), "-x"));

		List<String> list = eintraege(zip);
		// The three documentations come first, at 0 to 2, then the list's name at 3 and its
		// content at 4.
		assertEquals("evl_1.02_123456700.xml", list.get(3));
		String sEVL = list.get(4);
		// Each file's checksum is the uppercase hex MD5 of its bytes, four tabs deep; under the
		// archive name, two tabs deep, comes the MD5 of all three files in packing order.
		assertTrue(sEVL.contains("<dateiname V=\"dokument1.xml\"/>\n\t\t\t\t<pruefsumme V=\"" + md5("dokument1.xml") + "\"/>"));
		assertTrue(sEVL.contains("<dateiname V=\"dokument3.xml\"/>\n\t\t\t\t<pruefsumme V=\"" + md5("dokument3.xml") + "\"/>"));
		String sGesamt = md5("dokument1.xml", "dokument2.xml", "dokument3.xml");
		assertTrue(sEVL.contains("<dateiname V=\"lieferung.zip\"/>\n\t\t<pruefsumme V=\"" + sGesamt + "\"/>"));
		// With only one archive, the total for the whole list is the same as the archive's
		// checksum.
		assertTrue(sEVL.contains("\t<pruefsumme V=\"" + sGesamt + "\"/>\n\t</archiv_liste>"));
		assertTrue(sEVL.contains("<cda:FAM V=\"Müller\"/>"));
		assertTrue(sEVL.contains("<sciphox:Versichertennummer V=\"C555666777\"/>"));

		// -x: die eVersandliste bleibt unter ihrer Dokumenten-ID liegen
		String[] aEVL = evlXml();
		assertEquals(1, aEVL.length);
		// For example, "evl_12345678.xml" gives "12345678" at characters 4 to 11, and this must be
		// the EX attribute of the list's id.
		assertTrue(sEVL.contains("<id EX=\"" + aEVL[0].substring(4, 12) + "\" RT=\"123456700\"/>"));
	}

	@Test
	public void verzeichnisMitZweiArchiven() throws Exception
	{
		File dir = tmp_.newFolder("lieferung");
		zip(new File(dir, "a.zip"), "dokument1.xml", "dokument2.xml");
		zip(new File(dir, "b.zip"), "dokument3.xml");
		assertEquals(sAusgabe_, 0, starte("-c", sKonfig_, "-z", dir.getPath()));

		// a.zip holds two documentations, so its list content sits at index 3; b.zip holds one, so
		// its content sits at index 2. Both archives carry the same list.
		String sEVL = eintraege(new File(dir, "a.zip")).get(3);
		assertEquals(sEVL, eintraege(new File(dir, "b.zip")).get(2));
		// Each archive's checksum covers only its own documentations.
		assertTrue(sEVL.contains("<dateiname V=\"a.zip\"/>\n\t\t<pruefsumme V=\"" + md5("dokument1.xml", "dokument2.xml") + "\"/>"));
		assertTrue(sEVL.contains("<dateiname V=\"b.zip\"/>\n\t\t<pruefsumme V=\"" + md5("dokument3.xml") + "\"/>"));
		// ohne -x wird die eVersandliste geloescht
		assertEquals(0, evlXml().length);
	}

	@Test
	public void vorhandeneEVersandliste() throws Exception
	{
		File zip = zip(tmp_.newFile("lieferung.zip"), "dokument1.xml", "dokument2.xml");
		assertEquals(0, starte("-c", sKonfig_, "-z", zip.getPath()));
		List<String> list = eintraege(zip);

		// A second run on an archive that already has a list is expected to give exit code 3 and
		// to move the archive, unchanged, to fehlerdaten.
		assertEquals(3, starte("-c", sKonfig_, "-z", zip.getPath(), "-m"));
		assertTrue(sAusgabe_.contains("befindet sich bereits eine eVersandliste"));
		File zipFehler = new File(dirAusgabe_, "fehlerdaten/lieferung.zip");
		assertEquals(list, eintraege(zipFehler));

		// Running with -r on the copy in fehlerdaten is expected to remove it there and put an
		// archive with exactly four entries in okdaten: two documentations, one list name and its
		// content.
		assertEquals(sAusgabe_, 0, starte("-c", sKonfig_, "-z", zipFehler.getPath(), "-r", "-m"));
		assertFalse(zipFehler.exists());
		list = eintraege(new File(dirAusgabe_, "okdaten/lieferung.zip"));
		assertEquals(4, list.size());
		assertEquals("evl_1.02_123456700.xml", list.get(2));
	}

	@Test
	public void optionenUndFehler() throws Exception
	{
		// -v and -h succeed even without a configuration; each error case below is expected to
		// give exit code 3 and its own message.
		assertEquals(0, starte("-v"));
		assertTrue(sAusgabe_.contains("EVL-Modul, Version 1.30"));
		assertEquals(0, starte("-h"));
		assertTrue(sAusgabe_.contains("Aufruf:"));

		File zip = zip(tmp_.newFile("lieferung.zip"), "dokument1.xml");
		assertEquals(3, starte("-c", sKonfig_));
		assertTrue(sAusgabe_.contains("Das ZIP-Archiv bzw. Verzeichnis fehlt"));
		assertEquals(3, starte("-z", zip.getPath()));
		assertTrue(sAusgabe_.contains("Die Konfigurationsdatei fehlt"));
		assertEquals(3, starte("-c", sKonfig_, "-z", zip.getPath() + ".fehlt"));
		assertTrue(sAusgabe_.contains("existiert nicht"));
		assertEquals(3, starte("-c", sKonfig_, "-z", zip.getPath(), "-q"));
		assertTrue(sAusgabe_.contains("Unbekannte Option \"-q\""));
	}
}
