/*
 * Groups the report commands into named stages, each constant holding an ordered list of
 * ReportCommand instances. The instances are created once, when the enum is initialised, so every
 * caller of getCommands for a stage gets the same objects, and any state a command keeps carries
 * over from one use to the next.
 */
package com.zalritro.dv8.console.archreport;

import com.zalritro.dv8.console.archreport.command.ArchIssueCommand;
import com.zalritro.dv8.console.archreport.command.ArchIssueCostCommand;
import com.zalritro.dv8.console.archreport.command.ArchRootCommand;
import com.zalritro.dv8.console.archreport.command.ArchRootDebtCommand;
import com.zalritro.dv8.console.archreport.command.ChangeCostCommand;
import com.zalritro.dv8.console.archreport.command.ChangeHotspotDebtRoiCommand;
import com.zalritro.dv8.console.archreport.command.DecouplingLevelCommand;
import com.zalritro.dv8.console.archreport.command.DependsParserCommand;
import com.zalritro.dv8.console.archreport.command.DrhClusterCommand;
import com.zalritro.dv8.console.archreport.command.ExportDrhClusterCommand;
import com.zalritro.dv8.console.archreport.command.ExportHistoryMatrixCommand;
import com.zalritro.dv8.console.archreport.command.ExportMergeMatrixCommand;
import com.zalritro.dv8.console.archreport.command.ExportNamespaceClusterCommand;
import com.zalritro.dv8.console.archreport.command.ExportStructureMatrixCommand;
import com.zalritro.dv8.console.archreport.command.ExtractDependsMetricCommand;
import com.zalritro.dv8.console.archreport.command.ExtractUdbMetricCommand;
import com.zalritro.dv8.console.archreport.command.HistoryDsmCommand;
import com.zalritro.dv8.console.archreport.command.HotspotCommand;
import com.zalritro.dv8.console.archreport.command.HotspotCostCommand;
import com.zalritro.dv8.console.archreport.command.IndependenceLevelCommand;
import com.zalritro.dv8.console.archreport.command.MergeDsmCommand;
import com.zalritro.dv8.console.archreport.command.NamespaceClusterCommand;
import com.zalritro.dv8.console.archreport.command.PropagationCostCommand;
import com.zalritro.dv8.console.archreport.command.ReportCommand;
import com.zalritro.dv8.console.archreport.command.SeedHotspotDebtRoiCommand;
import com.zalritro.dv8.console.archreport.command.StructureDsmCommand;

import java.util.Arrays;
import java.util.List;

public enum ArchReportMode {
    /**
     * STRUCTURE holds nine commands and HOTSPOT four. The list keeps argument order, so a caller
     * that runs the list in order runs DependsParserCommand first and ExportDrhClusterCommand
     * last.
     */
    STRUCTURE("structure", new DependsParserCommand(), new ExtractDependsMetricCommand(), new ExtractUdbMetricCommand(),
            new StructureDsmCommand(), new ExportStructureMatrixCommand(), new NamespaceClusterCommand(),
            new DrhClusterCommand(),
            new ExportNamespaceClusterCommand(),
            new ExportDrhClusterCommand()),
    HISTORY("history", new HistoryDsmCommand(), new ExportHistoryMatrixCommand(), new MergeDsmCommand(),
            new ExportMergeMatrixCommand()),
    ISSUE("issue", new ChangeCostCommand()),
    METRICS("metrics", new DecouplingLevelCommand(), new PropagationCostCommand(), new IndependenceLevelCommand()),
    ARCHISSUE("archissue", new ArchIssueCommand(), new ArchIssueCostCommand()),
    ARCHROOT("archroot", new ArchRootCommand(), new ArchRootDebtCommand()),
    HOTSPOT("hotspot", new HotspotCommand(), new HotspotCostCommand(), new ChangeHotspotDebtRoiCommand(), new SeedHotspotDebtRoiCommand());

    private final String name;
    /**
     * Fixed-size view over the constructor's varargs array, in the order the commands were passed.
     */
    private final List<ReportCommand> commands;

    ArchReportMode(String name, ReportCommand... commands) {
        this.name = name;
        // Arrays.asList wraps the array without copying it, so add or remove on this list throws
        // UnsupportedOperationException, while set would replace the command for every later
        // caller.
        this.commands = Arrays.asList(commands);
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public List<ReportCommand> getCommands() {
        return commands;
    }
}
