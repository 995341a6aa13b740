package com.zalritro.dv8.console.scm.changecost;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.scm.list.service.ChangeCostService;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 
 * Abstract base class for concrete ChangeSpace command implementations
 * 
 *
 */
public abstract class AbstractGenerateChangeCostCommand extends AbstractSimpleConsoleCommand {

    /**
     * Not set in this class. It must be injected through the setter before any subclass runs
     * execute.
     */
    protected ChangeCostService changeCostService;

    /**
     * @param changeCostService the changeCostService to set
     */
    public void setChangeCostService(final ChangeCostService changeCostService) {
        this.changeCostService = changeCostService;
    }

    /**
     * Extracts and formats the date time range (Start/Stop) params
     * 
     * @param args
     * @return pair, containing start and stop date times
     */
    protected Pair<OffsetDateTime, OffsetDateTime> parseDateTimeRange(final CommandLine args) {

        // A missing bound becomes OffsetDateTime.MIN or MAX, so the range is open on that side. A
        // given value must be in ISO form with an explicit offset, or parse throws
        // DateTimeParseException.
        OffsetDateTime start = null;
        if (args.hasOption("start")) {
            start = OffsetDateTime.parse(args.getOptionValue("start"),
                    DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } else {
            start = OffsetDateTime.MIN;
        }

        OffsetDateTime stop = null;
        if (args.hasOption("stop")) {
            stop = OffsetDateTime.parse(args.getOptionValue("stop"),
                    DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } else {
            stop = OffsetDateTime.MAX;
        }

        return Pair.of(start, stop);
    }

    /**
     * Extracts the filter/ regex param
     * 
     * @param args
     * @return the regex, matched case-insensitively, or an empty string if not given
     */
    protected String getRegex(final CommandLine args) {
        // The regex is made case-insensitive to line up with the lowercased issue ids and SVN
        // commit messages. An empty string means no filter.
        String regex = "";
        if (args.hasOption("regex")) {
            regex = args.getOptionValue("regex");
            if (!regex.isEmpty()) {
                regex = "(?iu)" + regex;
            }
        }

        return regex;
    }

    /**
     * Extracts the target issue csv filter params
     * 
     * @param args
     * @return the path of the target issue csv, or null if not given
     */
    protected Path getTargetIssueCsvPath(final CommandLine args) {
        Path targetcsv = null;

        if (args.hasOption("targetissuecsv")) {
            String targetissuecsv = args.getOptionValue("targetissuecsv");
            // An empty value is treated the same as an absent option.
            if (!targetissuecsv.isEmpty()) {
                targetcsv = Paths.get(targetissuecsv);
            }
        }
        return targetcsv;
    }

    /**
     * Extracts the target issue set from a path of a csv
     * 
     * @param path
     * @return set the contains all issues to analyses as lowercase, or null if no path is given
     */
    @SneakyThrows
    protected Set<String> getIssueSet(final Path path) {
        // A null path yields null rather than an empty set, and callers pass that null on
        // unchanged.
        if (Objects.nonNull(path)) {
            try (Reader reader = Files.newBufferedReader(path);) {
                final CSVReaderBuilder csvReaderBuilder = new CSVReaderBuilder(reader);
                final CSVReader csvReader = csvReaderBuilder.build();
                // skip header
                csvReader.readNext();
                List<String[]> field_messages = csvReader.readAll();
                // Only the first column counts. Values are lowercased, and duplicates collapse
                // into one entry.
                return field_messages.stream().map(it -> it[0].toLowerCase()).collect(Collectors.toSet());
            } catch (IOException e) {
                throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, e, "file", path.toString());
            }
        }
        return null;
    }

}
