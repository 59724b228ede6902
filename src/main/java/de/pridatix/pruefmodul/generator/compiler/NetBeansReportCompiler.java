/*
 * Compiles generated report Java sources through NetBeansJavaCompiler, one file per call,
 * reporting success as null and failure as a message string. The batch method runs the single-file
 * method for each source and gathers the failure messages.
 */
package de.pridatix.pruefmodul.generator.compiler;

import java.io.File;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRAbstractClassCompiler;

public class NetBeansReportCompiler extends JRAbstractClassCompiler {

    public String compileClass(File sourceFile, String classpath)
            throws JRException {
        String ret = null;
        try {
            NetBeansJavaCompiler javaCompiler = new NetBeansJavaCompiler();
            javaCompiler.setClasspath(classpath);
            javaCompiler.setEncoding("8859_1");

            // Class files are written into the source file's own directory.
            javaCompiler.setOutputDir(sourceFile.getParent());
            int result = javaCompiler.compile(sourceFile.getAbsolutePath());
            // A zero exit code means success and yields null; anything else yields a fixed pointer
            // to earlier compiler output.
            if (0 == result) {
                ret = null;
            } else {
                ret = "See error messages above.";
            }

        } catch (Exception exception) {
            // Any exception from setting up or running the compiler is wrapped, naming the file.
            throw new JRException(
                    "Error compiling report java source file : "
                    + sourceFile, exception);
        }
        return ret;
    }

    public String compileClasses(File[] sourceFiles, String classpath) throws JRException {
        // The buffer stays null until a file fails. With three files where only the second fails,
        // the result is a single "See error messages above.", and null when all succeed.
        StringBuffer sbuffer = null;
        for (int i = 0; i < sourceFiles.length; i++) {
            String tmp = compileClass(sourceFiles[i], classpath);
            if (tmp != null) {
                if (sbuffer == null) {
                    sbuffer = new StringBuffer();
                }
                sbuffer.append(tmp);
            }
        }
        return sbuffer == null ? null : sbuffer.toString();
    }
}
