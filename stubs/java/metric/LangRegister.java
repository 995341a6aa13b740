/*
 * Stand-in for the third-party "metric" library, which no registry serves. Written from the
 * calls in 024_dependsparser (DependsMetricParserService), not from the library's source.
 */
package metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Constructing it registers the languages this stand-in can measure: Java only.
 */
public class LangRegister {

    /** source file extension to language name */
    static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    public LangRegister() {
        LANGUAGES.put(".java", "java");
    }
}
