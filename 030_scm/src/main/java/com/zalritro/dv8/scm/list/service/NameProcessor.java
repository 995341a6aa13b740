package com.zalritro.dv8.scm.list.service;

/**
 * Helper class to process the filename.
 *
 * This just removes the prefix and replaces the backslash with a slash.
 *
 */
public final class NameProcessor {

    private NameProcessor() {
    }

    /**
     * Removes the strip, if any, from the name and replaces all the backslash characters with slashes.
     *
     * @param strip The strip to be removed
     * @param name The filename
     * @return The same filename without the strip, with all the backslash characters replaced.
     */
    public static String process(String strip, String name) {

        // strip is a regex, so its metacharacters act as syntax. It is removed before backslashes
        // are converted: strip "src/" turns "src/a\B.java" into "a/B.java".
        return name
                .replaceFirst('^' + strip, "")
                .replaceAll("[\\\\]", "/");
    }
}
