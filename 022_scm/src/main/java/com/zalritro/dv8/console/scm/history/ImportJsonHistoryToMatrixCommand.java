/*
 * Registers the scm:convert-json-history command name, but execute always throws
 * UnsupportedOperationException, so the command performs no import.
 */
package com.zalritro.dv8.console.scm.history;

import com.zalritro.dv8.io.Console;

import org.apache.commons.cli.CommandLine;

/**
 * Not implemented
 */
public class ImportJsonHistoryToMatrixCommand extends AbstractImportHistoryToMatrixCommand {

    @Override
    public String getName() {
        return "scm:convert-json-history";
    }

    @Override
    public String getSimpleName() {
        return "convert-json-history";
    }

    @Override
    public void execute(Console console, CommandLine arguments) {
        throw new UnsupportedOperationException();
    }

}
