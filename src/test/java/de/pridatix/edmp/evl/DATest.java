/*
 * Runs the program end to end in the data acceptance role. Each test first runs it with the
 * practice configuration, which adds an eVersandliste to the archive or archives. It then runs it
 * with the DA configuration on the result and checks the exit code, the console text, and which
 * files end up in the okdaten and fehlerdaten folders under ausgabe/da. Each test gets its own
 * temporary folder, so configurations and outputs of different runs never mix.
 */
package de.pridatix.edmp.evl;

import static de.pridatix.edmp.evl.TestUmgebung.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Die Pruefung in der Datenannahmestelle
 */
public class DATest
{
	@Rule
	public TemporaryFolder tmp_ = new TemporaryFolder();

	private String sPraxis_;
	private String sDA_;
	private File dirDA_;

	@Before
	public void init() throws Exception
	{
		// The practice configuration goes in its own subfolder, so its ausgabe folder stays apart
		// from the DA's ausgabe folder under the root.
		sPraxis_ = konfig(tmp_.newFolder("praxis"), "praxis.xml").getPath();
		sDA_ = konfig(tmp_.getRoot(), "da.xml").getPath();
		// This is where the DA run is expected to write, after konfig has redirected the ausgabe/
		// paths into the temporary root.
		dirDA_ = new File(tmp_.getRoot(), "ausgabe/da");
	}

	@Test
	public void einArchiv() throws Exception
	{
		File zip = zip(tmp_.newFile("lieferung.zip"), "dokument1.xml", "dokument2.xml", "dokument3.xml");
		assertEquals(0, starte("-c", sPraxis_, "-z", zip.getPath()));
		// Entry names and list content are captured here, to prove later that the DA run leaves
		// the archive byte-for-byte the same in content.
		List<String> list = eintraege(zip);

		// -b wird ignoriert
		assertEquals(sAusgabe_, 0, starte("-c", sDA_, "-z", zip.getPath(), "-b"));
		// When the checksums match, the run is expected to report that and to ignore -b, so no bs_
		// file may appear in ausgabe/da.
		assertTrue(sAusgabe_.contains("Die Gesamtpruefsummen sind identisch"));
		assertTrue(sAusgabe_.contains("Der Übergabeparameter -b wird daher ignoriert!"));
		assertEquals(list, eintraege(zip));
		assertFalse(Arrays.toString(dirDA_.list()).contains("bs_"));
	}

	@Test
	public void geaenderteDokumentation() throws Exception
	{
		File zip = zip(tmp_.newFile("lieferung.zip"), "dokument1.xml", "dokument2.xml", "dokument3.xml");
		assertEquals(0, starte("-c", sPraxis_, "-z", zip.getPath()));

		// dokument2.xml nach dem Praxislauf geaendert und mit der eVersandliste neu gepackt
		File doku = tmp_.newFile("dokument2.xml");
		// Changes one value in the text after the practice run, so the checksum stored for
		// dokument2.xml no longer matches.
		Files.write(doku.toPath(), new String(Files.readAllBytes(new File("beispiel/dokument2.xml").toPath()), "UTF-8")
			.replace("HbA1c 6,8", "HbA1c 9,9").getBytes("UTF-8"));
		File evl = tmp_.newFile("evl_1.02_123456700.xml");
		// Index 4 is the eVersandliste content, because eintraege puts it right after the entry
		// name at index 3; it is written with ISO-8859-1 to get back the bytes it was read from.
		Files.write(evl.toPath(), eintraege(zip).get(4).getBytes("ISO-8859-1"));
		// Repacks the same archive: FileOutputStream truncates it, and zip names the changed file
		// by its file name only, so the entry is again dokument2.xml.
		zip(zip, "dokument1.xml", doku.getPath(), "dokument3.xml", evl.getPath());

		// A checksum mismatch is expected to give exit code 2, to move only the changed
		// documentation to fehlerdaten and the other two to okdaten.
		assertEquals(sAusgabe_, 2, starte("-c", sDA_, "-z", zip.getPath()));
		assertTrue(sAusgabe_.contains("Die Pruefsumme der Dokumentation 'dokument2.xml' ist nicht korrekt!"));
		assertEquals("[dokument2.xml]", Arrays.toString(new File(dirDA_, "fehlerdaten").list()));
		String[] aOk = new File(dirDA_, "okdaten").list();
		// File.list gives no fixed order, so the names are sorted before the string comparison.
		Arrays.sort(aOk);
		assertEquals("[dokument1.xml, dokument3.xml]", Arrays.toString(aOk));
	}

	@Test
	public void verzeichnis() throws Exception
	{
		// a.zip and b.zip are processed in one directory run and share one eVersandliste, while
		// c.zip gets its own list in a second run.
		File dirPraxis = tmp_.newFolder("lauf1");
		zip(new File(dirPraxis, "a.zip"), "dokument1.xml", "dokument2.xml");
		zip(new File(dirPraxis, "b.zip"), "dokument3.xml");
		assertEquals(0, starte("-c", sPraxis_, "-z", dirPraxis.getPath()));
		File zipC = zip(tmp_.newFile("c.zip"), "dokument2.xml", "dokument3.xml");
		assertEquals(0, starte("-c", sPraxis_, "-z", zipC.getPath()));

		File dir = tmp_.newFolder("eingang");
		// The incoming folder now holds two eVersandlisten, which is why the identical-checksum
		// message is expected twice.
		for (File file : new File[] {new File(dirPraxis, "a.zip"), new File(dirPraxis, "b.zip"), zipC})
			Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
		assertEquals(sAusgabe_, 0, starte("-c", sDA_, "-z", dir.getPath()));
		// Counts occurrences by splitting: two matches in the middle of the text give three
		// pieces, so the count is 3 - 1 = 2.
		assertEquals(2, sAusgabe_.split("Die Gesamtpruefsummen sind identisch").length - 1);

		// b.zip fehlt, dafuer ein Archiv ohne eVersandliste
		new File(dir, "b.zip").delete();
		// ohne.zip never went through a practice run, so it carries no eVersandliste.
		zip(new File(dir, "ohne.zip"), "dokument1.xml");
		// Expects exit code 2: a.zip's list names b.zip, which is gone, so a.zip goes to
		// fehlerdaten along with ohne.zip, while c.zip still passes.
		assertEquals(sAusgabe_, 2, starte("-c", sDA_, "-z", dir.getPath(), "-m"));
		assertTrue(sAusgabe_.contains("[a.zip, b.zip] in der eVersandliste existiert nicht!"));
		assertTrue(sAusgabe_.contains("Die eVersandliste existiert nicht!"));
		String[] aFehler = new File(dirDA_, "fehlerdaten").list();
		Arrays.sort(aFehler);
		assertEquals("[a.zip, ohne.zip]", Arrays.toString(aFehler));
		assertTrue(Arrays.asList(new File(dirDA_, "okdaten").list()).contains("c.zip"));
	}
}
