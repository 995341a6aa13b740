/*
 * Runs the Understand uperl interpreter on bundled Perl scripts to turn a udb database into a
 * dependency JSON file or a metrics CSV file. Both parse methods follow the same steps: find the
 * scripts directory from the plugins.dir system property, normalise the output file extension,
 * start uperl, then either share this JVM's console or copy the child's output to standard output,
 * wait, and check the exit status. A nonzero exit becomes UNDERSTAND_ERROR naming the udb file,
 * while an IOException or interruption becomes UNDERSTAND_FAILED.
 */
package com.zalritro.dv8.understand;

import com.zalritro.dv8.DeviateExceptionBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Provides functionalities to parse understand project files (udb files).
 * 
 */
public class UdbFileService {

	private static final String DEPENDS_FILE_EXTENSION = ".json";
	private static final String METRICS_FILE_EXTENSION = ".csv";

	/**
	 * parses the given udb file represented by *.udb to depends file *.json
	 * @return the depends file, with the .json extension appended if it was missing
	 */
	public Path parseDepends(Path udbFile, Path dependsFile, boolean logPerFile, boolean inheritIO) {
		String pluginsDir = System.getProperty("plugins.dir");
		// Scripts sit next to the plugins directory, e.g. plugins.dir "/opt/app/plugins" gives
		// "/opt/app/scripts/understand"; this path is both the Perl include directory and the
		// script's parent.
		Path understandScriptPath = Paths.get(pluginsDir).resolveSibling("scripts").resolve("understand");
		Path filePath = dependsFile;

		try {
			int returnValue = -1;

			// The check ignores case, so "deps.JSON" stays as it is while "deps" becomes
			// "deps.json" in the same directory.
			if (!filePath.toString().toLowerCase().endsWith(DEPENDS_FILE_EXTENSION)) {
				filePath = filePath.resolveSibling(filePath.getFileName() + DEPENDS_FILE_EXTENSION);
			}

			ProcessBuilder pb = new ProcessBuilder("uperl", "-I" + understandScriptPath.toString(), understandScriptPath.resolve("convert-und-to-dsm.pl").toString(), "-db", udbFile.toString(), "-outputFile", filePath.toString(), logPerFile ? "-detail" : "");

			if (inheritIO) {
				pb.inheritIO();
			} else {
				// Merging stderr into stdout lets one reader see all child output in the order it
				// was written.
				pb.redirectErrorStream(true);
			}
			
			Process process = pb.start();

			// Output is drained before waitFor so the child cannot stall on a full pipe buffer.
			if (!inheritIO) {
				redirectIOStream(process);
			}
			process.waitFor();

			// exitValue is read only after waitFor has returned, so the process has ended and the
			// call does not throw.
			returnValue = process.exitValue();

			if (returnValue != 0) {
				throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNDERSTAND_ERROR, ErrorCodeRegistry.FILE_ARG, udbFile.toString());
			}
		} catch (IOException | InterruptedException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNDERSTAND_FAILED, ex);
		}

		return filePath;
	}

	/**
	 * parses the given udb file represented by *.udb to metrics file *.csv
	 * @return the metrics file, with the .csv extension appended if it was missing
	 */
	public Path parseMetrics(Path udbFile, Path metricsFile, boolean inheritIO) {
		String pluginsDir = System.getProperty("plugins.dir");
		Path understandScriptPath = Paths.get(pluginsDir).resolveSibling("scripts").resolve("understand");
		Path filePath = metricsFile;

		try {
			int returnValue = -1;

			// Same rule as for depends files, e.g. "metrics" becomes "metrics.csv".
			if (!filePath.toString().toLowerCase().endsWith(METRICS_FILE_EXTENSION)) {
				filePath = filePath.resolveSibling(filePath.getFileName() + METRICS_FILE_EXTENSION);
			}

			ProcessBuilder pb = new ProcessBuilder("uperl", "-I" + understandScriptPath.toString(), understandScriptPath.resolve("extract-und-metrics.pl").toString(), "-db", udbFile.toString(), "-outputFile", filePath.toString());

			if (inheritIO) {
				pb.inheritIO();
			} else {
				pb.redirectErrorStream(true);
			}
			
			Process process = pb.start();

			if (!inheritIO) {
				redirectIOStream(process);
			}
			process.waitFor();

			returnValue = process.exitValue();

			if (returnValue != 0) {
				throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNDERSTAND_ERROR, ErrorCodeRegistry.FILE_ARG, udbFile.toString());
			}
		} catch (IOException | InterruptedException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNDERSTAND_FAILED, ex);
		}

		return filePath;
	}
	
	/**
	 * Stdout is read to the end before stderr is read; when the streams were merged, the error
	 * stream yields nothing.
	 */
	private void redirectIOStream(Process process) throws IOException {
		try (BufferedReader output = getOutput(process);
				BufferedReader error = getError(process)) {

		String line;

		line = output.readLine();

		while (line != null) {

			if (notEmptyLine(line))
				System.out.println(line);
			line = output.readLine();
		}

		line = error.readLine();

		while (line != null) {
			if (notEmptyLine(line))
				System.out.println(line);
			line = error.readLine();
		}
		}
	}

	/**
	 * Lines that are empty or hold only whitespace are not echoed.
	 */
	private boolean notEmptyLine(String line) {
		return !line.replaceAll("\\R", "").trim().isEmpty();
	}

	private static BufferedReader getOutput(Process p) {
		return new BufferedReader(new InputStreamReader(p.getInputStream()));
	}

	private static BufferedReader getError(Process p) {
		return new BufferedReader(new InputStreamReader(p.getErrorStream()));
	}

}
