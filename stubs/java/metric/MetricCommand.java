/*
 * Stand-in for the third-party "metric" library, which no registry serves. Written from the
 * calls in 024_dependsparser (DependsMetricParserService), not from the library's source: it holds
 * only the options that service passes.
 */
package metric;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Command object filled by picocli from {@code -s -p unix -d <outputDir> <inputDir> <projectName>}.
 */
@Command(name = "metric")
public class MetricCommand {

    @Parameters(index = "0", description = "folder holding the sources")
    String src;

    @Parameters(index = "1", description = "output name, without extension")
    String output;

    @Option(names = "-d", description = "output folder")
    String dir = ".";

    @Option(names = "-s", description = "name files relative to the source folder")
    boolean relativeNames;

    @Option(names = "-p", description = "path format of the file names: unix uses '/'")
    String pathFormat = "";
}
