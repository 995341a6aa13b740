/*
 * Runs commands through EmbeddedShell as a library caller would: it checks some listed command
 * names, converts a JSON matrix to a .dv8-dsm, then builds a second shell while the
 * extended.config property names a file with one extra bean and converts again.
 */
package com.zalritro.dv8.console;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmbeddedShellTest {

    @Test
    void anSdkCallerRunsACommand(@TempDir Path dir) throws Exception {
        Path json = Files.writeString(dir.resolve("m.json"),
            "{\"variables\": [\"a\", \"b\"], \"cells\": [{\"src\": 0, \"dest\": 1, \"values\": {\"Use\": 1}}]}");
        // Each shell is closed by try-with-resources before its output file is checked.
        try (EmbeddedShell sdk = new EmbeddedShell()) {
            assertTrue(sdk.getAvailableCommands().containsAll(
                java.util.List.of("help", "core:convert-matrix", "export-matrix", "license:deactivate")));
            sdk.run("core:convert-matrix", json.toString(), "-outputFile", dir.resolve("m").toString());
        }
        // The conversion appends .dv8-dsm to the given output base.
        assertTrue(Files.size(dir.resolve("m.dv8-dsm")) > 0);

        Path config = Files.writeString(dir.resolve("extended.xml"),
            "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
            + "<bean id=\"extra\" class=\"java.lang.Object\"/></beans>");
        // The property is JVM-wide, so it is set just before the second shell is built and cleared
        // in finally so later tests do not see it.
        System.setProperty("extended.config", config.toString());
        try (EmbeddedShell sdk = new EmbeddedShell()) {
            sdk.run("core:convert-matrix", json.toString(), "-outputFile", dir.resolve("e").toString());
        } finally {
            System.clearProperty("extended.config");
        }
        assertTrue(Files.size(dir.resolve("e.dv8-dsm")) > 0);
    }
}
