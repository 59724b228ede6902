/*
 * Writes two tiny sources in ISO-8859-1 to a temporary folder and compiles them through
 * NetBeansReportCompiler. A valid file must return null and leave Ok.class next to its source,
 * while a batch with one broken file must return a fixed message.
 */
package de.pridatix.pruefmodul.generator.compiler;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Uebersetzen der Report-Klassen durch NetBeansJavaCompiler
 */
public class NetBeansReportCompilerTest
{
	@Rule
	public TemporaryFolder tmp_ = new TemporaryFolder();

	@Test
	public void compileClasses() throws Exception
	{
		File ok = tmp_.newFile("Ok.java");
		// The umlaut puts a non-ASCII byte into the source, so this compile only succeeds under an
		// encoding that accepts that byte.
		Files.write(ok.toPath(), "public class Ok { String s = \"Prüfsumme\"; }".getBytes("ISO-8859-1"));
		File fehler = tmp_.newFile("Fehler.java");
		// Assigning a String to an int is a type error, so this file cannot compile.
		Files.write(fehler.toPath(), "public class Fehler { int i = \"x\"; }".getBytes("ISO-8859-1"));
		String sClasspath = System.getProperty("java.class.path");

		NetBeansReportCompiler compiler = new NetBeansReportCompiler();
		assertNull(compiler.compileClasses(new File[] {ok}, sClasspath));
		assertTrue(new File(tmp_.getRoot(), "Ok.class").exists());
		assertEquals("See error messages above.", compiler.compileClasses(new File[] {ok, fehler}, sClasspath));
	}
}
