/*
 * Stand-in for the third-party "depends" library, which no registry serves. Written from the
 * calls in 024_dependsparser (DependsParserService), not from the library's source: it holds only
 * the options that service passes.
 */
package depends;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Command object filled by picocli from
 * {@code -s -p unix [--detail] -d <outputDir> --auto-include <lang> <inputDir> <projectName>}.
 */
@Command(name = "depends")
public class DependsCommand {

    @Parameters(index = "0", description = "language of the sources")
    String lang;

    @Parameters(index = "1", description = "folder holding the sources")
    String src;

    @Parameters(index = "2", description = "output name, without extension")
    String output;

    @Option(names = "-d", description = "output folder")
    String dir = ".";

    @Option(names = "-s", description = "name files relative to the source folder")
    boolean relativeNames;

    @Option(names = "-p", description = "path format of the file names: unix uses '/'")
    String pathFormat = "";

    @Option(names = "--detail", description = "write the source and target of every dependency")
    boolean detail;

    @Option(names = "--auto-include", description = "accepted; Java sources need no include paths")
    boolean autoInclude;
}
