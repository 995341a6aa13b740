/*
 * Stand-in for the third-party "depends" library, which no registry serves. Written from the
 * calls in 024_dependsparser (DependsParserService), not from the library's source.
 */
package multilang.depends.util.file;

/**
 * Holder of the extractor's temporary files. The stand-in extractor writes none, so delete has
 * nothing to remove.
 */
public class TemporaryFile {

    private static TemporaryFile instance;

    public static void reset() {
        instance = new TemporaryFile();
    }

    public static TemporaryFile getInstance() {
        if (instance == null) {
            instance = new TemporaryFile();
        }
        return instance;
    }

    public void delete() {
        // no temporary files are made
    }
}
