/*
 * Runs the depends extractor for one language over a source directory and writes the results under
 * the given output directory and project name. Each call first resets shared library state and
 * builds the picocli arguments. It then invokes the library's non-public static executeCommand by
 * reflection. The temporary file is deleted afterwards, whether or not the run succeeds.
 */
package com.zalritro.dv8.dependsparser;

import com.zalritro.dv8.DeviateExceptionBuilder;

import depends.DependsCommand;
import depends.LangRegister;
import depends.Main;
import depends.extractor.LangProcessorRegistration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import multilang.depends.util.file.TemporaryFile;

import picocli.CommandLine;

public class DependsParserService {

    @SuppressWarnings("java:S899")
    public void parseProject(String lang, String inputDir, String outputDir, String projectName, boolean writeDetails) {
        // Replacing the map before registering drops processors left by earlier calls, so repeated
        // runs start from the same set.
        LangProcessorRegistration.getRegistry().langProcessors = new HashMap<>();
        LangRegister langRegister = new LangRegister();
        langRegister.register();
        TemporaryFile.reset();
        String[] args;
        // The two argument arrays differ only by the "--detail" flag, and both keep the same
        // positional order.
        if (writeDetails) {
            args = new String[] { "-s", "-p", "unix", "--detail", "-d", outputDir, "--auto-include", lang, inputDir,
                    projectName };
        }else{
            args = new String[] { "-s", "-p", "unix", "-d", outputDir, "--auto-include", lang, inputDir,
                projectName };
        }
        DependsCommand cmd = new DependsCommand();
        CommandLine.populateCommand(cmd, args);
        try {
            Method dependsMainExecute = depends.Main.class.getDeclaredMethod("executeCommand", DependsCommand.class);
            dependsMainExecute.setAccessible(true);
            // A null target works here only because executeCommand is static.
            dependsMainExecute.invoke(null, cmd);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.NOT_SUPPORT_FEATURE, ex);
        } finally {
            TemporaryFile.getInstance().delete();
        }

    }
}
