/*
 * Stand-in for the third-party "depends" library, which no registry serves. Written from the
 * calls in 024_dependsparser (DependsParserService), not from the library's source.
 */
package depends.extractor;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of known languages: lower-case language name to source file extension.
 */
public class LangProcessorRegistration {

    private static final LangProcessorRegistration REGISTRY = new LangProcessorRegistration();

    public Map<String, String> langProcessors = new HashMap<>();

    public static LangProcessorRegistration getRegistry() {
        return REGISTRY;
    }
}
