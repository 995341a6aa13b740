/*
 * Uses the default Id,FileCount header and body rows unchanged.
 */
package com.zalritro.dv8.archissue.service.printer;

public class CliquePrinter implements AbstractPrinter {
}
