/*
 * Lists the supported architecture issue kinds. Each constant bundles a lookup key, an output
 * folder key, a flag marking whether the issue depends on change history, and a printer. Callers
 * resolve a kind from its key text with fromString. From that constant they then take the printer
 * and file name used to write its CSV report. A single printer object is built per constant when
 * the enum loads, and every use of that kind shares it.
 */
package com.zalritro.dv8.archissue.service.model;

import com.zalritro.dv8.archissue.service.printer.AbstractPrinter;
import com.zalritro.dv8.archissue.service.printer.CliquePrinter;
import com.zalritro.dv8.archissue.service.printer.CrossingPrinter;
import com.zalritro.dv8.archissue.service.printer.ModularityViolationPrinter;
import com.zalritro.dv8.archissue.service.printer.PackageCyclePrinter;
import com.zalritro.dv8.archissue.service.printer.UnhealthyInheritancePrinter;
import com.zalritro.dv8.archissue.service.printer.UnstableInterfacePrinter;
import com.zalritro.dv8.constant.ArchIssueKey;

public enum ArchIssueType {
    CLIQUE(
            ArchIssueKey.CLIQUE.getKey(),
            ArchIssueKey.CLIQUE_FOLDER.getKey(),
            false,
            new CliquePrinter()),
    CROSSING(
            ArchIssueKey.CROSSING.getKey(),
            ArchIssueKey.CROSSING_FOLDER.getKey(),
            true,
            new CrossingPrinter()),
    MODULARITY_VIOLATION(
            ArchIssueKey.MODULARITY_VIOLATION.getKey(),
            ArchIssueKey.MODULARITY_VIOLATION_FOLDER.getKey(),
            true,
            new ModularityViolationPrinter()),
    UNHEALTHY_INHERITANCE(
            ArchIssueKey.UNHEALTHY_INHERITANCE.getKey(),
            ArchIssueKey.UNHEALTHY_INHERITANCE_FOLDER.getKey(),
            false,
            new UnhealthyInheritancePrinter()),
    UNSTABLE_INTERFACE(
            ArchIssueKey.UNSTABLE_INTERFACE.getKey(),
            ArchIssueKey.UNSTABLE_INTERFACE_FOLDER.getKey(),
            true,
            new UnstableInterfacePrinter()),
    PACKAGE_CYCLE(
            ArchIssueKey.PACKAGE_CYCLE.getKey(),
            ArchIssueKey.PACKAGE_CYCLE_FOLDER.getKey(),
            false,
            new PackageCyclePrinter());

    /**
     * The key text matched by fromString, taken from the matching ArchIssueKey entry.
     */
    private String issueType;
    private boolean isHistoryRelated;
    private AbstractPrinter printer;
    /**
     * The second constructor argument lands here, even though the fields are declared in a
     * different order.
     */
    private String filename;

    ArchIssueType(String issueType, String filename, boolean isHistoryRelated,
                  AbstractPrinter printer) {
        this.issueType = issueType;
        this.isHistoryRelated = isHistoryRelated;
        this.printer = printer;
        this.filename = filename;
    }

    public String getIssueType() {
        return issueType;
    }

    public boolean isHistoryRelated(){
        return isHistoryRelated;
    }


    /**
     * The search scans the constants in declaration order and uses exact, case-sensitive equals on
     * the key. No match, including a null value, throws IllegalArgumentException with no message.
     * For example, CLIQUE's key in different letter case is not found.
     */
    public static ArchIssueType fromString(String value) {
        for (ArchIssueType type : ArchIssueType.values()) {
            if (type.getIssueType().equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException();
    }

    public AbstractPrinter getPrinter() {
        return printer;
    }

    public String getFilename() {
        return filename;
    }
}
