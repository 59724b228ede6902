/*
 * Drives KonfigDatei on a temporary copy of praxis.xml the way the recipient and sender dialogs
 * use it: it adds, edits, selects and deletes recipients and sets sender fields. After each
 * change, a new KonfigDatei is read from the same path, which proves the change reached the file
 * and not only the loaded tree.
 */
package de.pridatix.edmp.evl.io;

import static de.pridatix.edmp.evl.TestUmgebung.*;
import static org.junit.Assert.*;

import de.pridatix.edmp.evl.PruefSummeException;

import java.io.File;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Worauf die Dialoge Empfaenger und Absender beruhen
 */
public class KonfigDateiTest
{
	@Rule
	public TemporaryFolder tmp_ = new TemporaryFolder();

	private String sKonfig_;

	@Before
	public void init() throws Exception
	{
		sKonfig_ = konfig(tmp_.getRoot(), "praxis.xml").getPath();
	}

	@Test
	public void empfaenger() throws Exception
	{
		KonfigDatei konfig = new KonfigDatei(sKonfig_);
		assertEquals("Datenstelle Nord", konfig.getEmpfaengerName());

		// anlegen wie EmpfaengerNeuDialog
		Element neu = konfig.createEmpfaenger();
		konfig.setEmpfaengerIK(neu, "109900033");
		konfig.setEmpfaengerName(neu, "Datenstelle West");
		konfig.setEmpfaengerPostfach(neu, "4711");
		konfig.setEmpfaengerPLZ(neu, "40210");
		konfig.addEmpfaenger(neu);
		// The id is expected to be assigned by addEmpfaenger.
		assertEquals("5", konfig.getEmpfaengerId(neu));

		// aendern und auswaehlen wie EmpfaengerDialog
		konfig.setEmpfaengerOrt(neu, "Düsseldorf");
		// The recipient's fields and the selection are saved by two separate write calls before
		// the file is read again.
		konfig.writeDAFile();
		konfig.setEmpfaenger(neu);
		konfig.writeConfigFile();

		konfig = new KonfigDatei(sKonfig_);
		assertEquals("5", konfig.getKonfigEmpfaengerId());
		assertEquals("Datenstelle West", konfig.getEmpfaengerName());
		assertEquals("109900033", konfig.getEmpfaengerIK());
		assertEquals("4711", konfig.getEmpfaengerPostfach());
		// Postcode and town are checked together as one string.
		assertEquals("40210 Düsseldorf", konfig.getEmpfaengerPLZ() + " " + konfig.getEmpfaengerOrt());

		// der gewaehlte Empfaenger wird geloescht: der vor ihm wird gewaehlt
		@SuppressWarnings("unchecked")
		List<Element> liste = konfig.getEmpfaengerListe().getChildren();
		// Deletes the selected recipient without any further write call; reading the file again
		// shows two entries and the one before it selected.
		konfig.deleteEmpfaenger(liste.get(2));
		konfig = new KonfigDatei(sKonfig_);
		assertEquals(2, konfig.getEmpfaengerListe().getChildren().size());
		assertEquals("Datenstelle Sued", konfig.getEmpfaengerName());

		// die letzte, gewaehlte Datenannahmestelle wird nicht geloescht
		liste = konfig.getEmpfaengerListe().getChildren();
		konfig.deleteEmpfaenger(liste.get(0));
		try
		{
			// This get(0) is meant to reach the only recipient left, which is also the selected
			// one, so the deletion has to be refused.
			konfig.deleteEmpfaenger(liste.get(0));
			fail();
		}
		catch (PruefSummeException ex)
		{
			assertEquals("Die letzte Datenannahmestelle darf nicht gelöscht werden!", ex.getMessage());
		}
		// Reading the file again shows the refused deletion left it unchanged.
		konfig = new KonfigDatei(sKonfig_);
		assertEquals(1, konfig.getEmpfaengerListe().getChildren().size());
		assertEquals("Datenstelle Sued", konfig.getEmpfaengerName());
	}

	@Test
	public void absender() throws Exception
	{
		KonfigDatei konfig = new KonfigDatei(sKonfig_);
		// The umlauts check that non-ASCII text survives writing and reading the configuration;
		// the BSNR, which is not set here, must keep the value from the template.
		konfig.setAbsenderName("Müller-Lüdenscheidt");
		konfig.setAbsenderIK("260512345");
		konfig.writeConfigFile();

		konfig = new KonfigDatei(sKonfig_);
		assertEquals("Müller-Lüdenscheidt", konfig.getAbsenderName());
		assertEquals("260512345", konfig.getAbsenderIK());
		assertEquals("123456700", konfig.getAbsenderBSNR());
	}
}
