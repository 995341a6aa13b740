/*
 * Stand-in for the third-party "depends" library, which no registry serves. Written from the
 * calls in 024_dependsparser (DependsParserService), not from the library's source.
 */
package depends;

import depends.extractor.LangProcessorRegistration;

/**
 * Registers the languages this stand-in can read: Java only.
 */
public class LangRegister {

    public void register() {
        LangProcessorRegistration.getRegistry().langProcessors.put("java", ".java");
    }
}
