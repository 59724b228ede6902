/*
 * Runs the JDK's in-process compiler (javax.tools) on one source file and returns its exit code.
 * The classpath, encoding and output folder are optional and must be set before compile; any that
 * are still null are left out, so the compiler's defaults apply.
 */
package de.pridatix.pruefmodul.generator.compiler;

import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Uebersetzt eine Java-Quelldatei mit dem Compiler des JDK (javax.tools).
 */
public class NetBeansJavaCompiler {

    private String classpath_;
    private String encoding_;
    private String outputDir_;

    public void setClasspath(String classpath) {
        classpath_ = classpath;
    }

    public void setEncoding(String encoding) {
        encoding_ = encoding;
    }

    public void setOutputDir(String outputDir) {
        outputDir_ = outputDir;
    }

    /**
     * @return 0, wenn die Datei uebersetzt wurde; sonst ungleich 0,
     *         die Meldungen des Compilers stehen dann auf System.err
     */
    public int compile(String sourceFile) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // Is null when only a runtime without compiler tools is present; returning 1 makes this
        // look to the caller like a failed compile.
        if (compiler == null) {
            System.err.println("Kein Java-Compiler gefunden: die Reportvorlagen brauchen ein JDK, nicht nur eine JRE.");
            return 1;
        }
        List<String> args = new ArrayList<String>();
        if (classpath_ != null) {
            args.add("-classpath");
            args.add(classpath_);
        }
        if (encoding_ != null) {
            args.add("-encoding");
            args.add(encoding_);
        }
        if (outputDir_ != null) {
            args.add("-d");
            args.add(outputDir_);
        }
        // Together with -XDsuppressNotes, this turns off lint warnings and notes, so the output
        // keeps only errors.
        args.add("-Xlint:none"); // nur Fehler melden
        args.add("-XDsuppressNotes");
        args.add(sourceFile);
        // Null streams make the compiler use System.in, System.out and System.err; run returns 0
        // when the file compiled.
        return compiler.run(null, null, null, args.toArray(new String[args.size()]));
    }
}
