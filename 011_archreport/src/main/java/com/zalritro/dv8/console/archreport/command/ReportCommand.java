/*
 * Contract for one report step. A step runs its console command either from params or from an
 * explicit name and arguments. It supplies its name, prefix and options, and an optional extended
 * config path. It adds results to an ArchReport, checks whether it applies, and cleans up.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.archreport.model.ArchReport;
import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.util.List;

/**
 * A report command for generate archReport.
 * ReportCommand class.
 *
 */
public interface ReportCommand {

    void execute(Shell shell, ArchReportParams params) throws IOException;

    void execute(Shell shell, String command, String[] args) throws IOException;

    String getCommandName(ArchReportParams params);

    List<String> getOptions(ConsoleCommand command, ArchReportParams params);

    String getCommandPrefix();

    boolean needExtendedConfig(ArchReportParams params);

    /**
     * StructureDsmCommand shows the expected pairing: this value is read only after
     * needExtendedConfig returned true.
     */
    String getExtendedConfigPath(ArchReportParams params);

    void report(ArchReport report, ArchReportParams params);

    boolean isCommandValid(ArchReportParams params);

    void cleanup(ArchReportParams params);
}
