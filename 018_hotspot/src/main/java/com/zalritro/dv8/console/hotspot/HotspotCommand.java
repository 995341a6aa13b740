/*
 * Runs a hotspot analysis from the command line. It loads a dependency matrix, reads a change-cost
 * file, keeps as seeds the files whose cost reaches SEED_THRESHOLD, and writes the change matrix,
 * the seed groups and the hotspot results into an output folder. execute drives the whole flow and
 * hands the seeds and the matrix returned by hotspotService.outputChangeMatrix to the later
 * grouping and output steps. The output format is dsm unless the outputFormat option names json.
 */
package com.zalritro.dv8.console.hotspot;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.console.debtexport.content.ChangeCostParser;
import com.zalritro.dv8.constant.HotspotKey;
import com.zalritro.dv8.hotspot.service.HotspotService;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.scm.list.service.ChangeCostService;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The implementation of the HotspotCommand.
 */
public class HotspotCommand extends AbstractSimpleConsoleCommand {

	public static final String CSV_EXTENSION_NAME = ".csv";
	/**
	 * When the change cost is smaller than this seed threshold, the files were considered as non-seeds
	 */
	public static final double SEED_THRESHOLD = 2.0;

	/**
	 * These three services are injected through the setters at the end of the class, and execute
	 * uses each of them without a null check, so all must be set before execute runs.
	 */
	private DependencyMatrixFileService matrixFileService;
	private HotspotService hotspotService;
	private ChangeCostService changeCostService;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return "hotspot:hotspot";
	}

	@Override
	public String getSimpleName() {
		return "hotspot";
	}

	@Override
	public void execute(final Console console, final CommandLine args) {
		if(invalidArgList(console, args))
			return;
		final Pair<Path, Path> entry = getIOPathsPair(args);
		final Path inputMatrixPath = entry.getLeft();
		final Path outputFolder = entry.getRight();

		String outputFormat = "dsm";

		if (args.hasOption("outputFormat")) {
			outputFormat = args.getOptionValue("outputFormat").toLowerCase();
			// The value was lowercased above, so "JSON" is passed on as "json". Any other value
			// prints a warning and returns before the matrix is loaded or anything is written.
			if (!(outputFormat.equalsIgnoreCase("dsm") ||
					outputFormat.equalsIgnoreCase("json"))
					) {
				console.println(resources.getString("invalid.output.format.warning"));
				return;
			}
		}
		final DependencyMatrix<String> matrix = matrixFileService.load(inputMatrixPath);
		try {
			// The folder is ensured before any output is written, and its IOException is rethrown
			// with UNABLE_TO_OPEN_OUTPUT_FOLDER.
			FilePathUtils.ensurePathExist(outputFolder);
		} catch (final IOException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FOLDER, ex,
					ErrorCodeRegistry.FILE_ARG, outputFolder.toString());
		}

		final Path changeCostPath = Paths.get(args.getOptionValue("changeCost"));
		final ChangeCostParser parser = new ChangeCostParser(changeCostPath);
		final List<String> seeds = getSeedsList(getSeedMap(parser));
		final Set<String> changes = parser.getChangeFileSet();
		final DependencyMatrix subMatrix = hotspotService.outputChangeMatrix(outputFolder, matrix, changes, outputFormat);

		// Non-seeds come from the returned matrix's variables, while seeds come from the
		// change-cost map, so a seed absent from that matrix still stays in the seed list.
		final List<String> nonSeeds = getNonSeedsList(subMatrix, seeds);
		final Map<Integer, List<String>> groupedSeeds = hotspotService.group(seeds, subMatrix);
		outputSeedGroup(groupedSeeds, outputFolder);

		try {
			final List<List<String>> groups = new ArrayList<>(groupedSeeds.values());
			// Largest groups come first, e.g. groups of sizes 2, 5 and 3 become 5, 3 and 2.
			// Subtracting sizes cannot overflow here.
			Collections.sort(groups, (g1, g2) -> g2.size() - g1.size());
			hotspotService.outputSeedHotspot(subMatrix, groups, outputFolder, outputFormat);

			final Map<String ,Set<String>> seedCommitMap = parser.filterChangeCommitSetMap(seeds);
			final Map<String, Set<String>> nonSeedCommitMap = parser.filterChangeCommitFileSetMap(nonSeeds);
			hotspotService.outputChangeHotspot(subMatrix, groups, seedCommitMap, nonSeedCommitMap, seeds, outputFolder, outputFormat);
		} catch (IOException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_WRITE_OUTPUT_FILE, ex,
					ErrorCodeRegistry.FILE_ARG, outputFolder.toString());
		}
	}

	/**
	 * Picks the target-issue map when the parser reports a target issue, and otherwise the
	 * change-commit map, so the seeds depend on the input file.
	 */
	public Map<String, Double> getSeedMap(final ChangeCostParser parser) {
		if(parser.isIncludeTargetIssue()){
			return parser.getTargetIssueMap();
		} else{
			return parser.getChangeCommitMap();
		}
	}

	/**
	 * Compute the not seed nodes
	 */
	private List<String> getNonSeedsList(final DependencyMatrix<String> subMatrix, final List<String> seeds) {
		// List.contains is a linear scan, so this step costs variables times seeds.
		return subMatrix.getVariables().stream().filter(e -> !seeds.contains(e)).collect(Collectors.toList());
	}

	/**
	 * Keep the seeds reaching the threshold, sorted by change cost in non-increasing order
	 */
	private List<String> getSeedsList(final Map<String, Double> seedMap) {
        // Only keys with a cost of at least 2.0 survive. For example, {a: 3.0, b: 1.5, c: 2.0}
        // yields [a, c] after the descending sort. Collections.sort is stable, so tied costs keep
        // the map's iteration order.
        final List<String> seeds = seedMap.keySet().stream().filter(key -> seedMap.get(key) >= SEED_THRESHOLD).collect(Collectors.toList());
        Collections.sort(seeds, (o1, o2) -> {
            if (seedMap.get(o2) > seedMap.get(o1)) return 1;
            else if (seedMap.get(o2) < seedMap.get(o1)) return -1;
            else return 0;
        });
        return seeds;
    }

	private void outputSeedGroup(final Map<Integer, List<String>> groupedSeeds, final Path outputFolder) {

		// The files are numbered by this counter and not by the map key, so keys 4 and 7 are
		// written as 0.csv and 1.csv, in the map's iteration order.
		int i = 0;
		for (final int index : groupedSeeds.keySet()) {
			changeCostService.saveChangeList(groupedSeeds.get(index),
					outputFolder.resolve(HotspotKey.SEED_GROUP_FOLDER.getKey()).resolve(i++ + CSV_EXTENSION_NAME));
		}
	}

	/**
	 * @param matrixFileService the matrixFileService to set
	 */
	public void setMatrixFileService(final DependencyMatrixFileService matrixFileService) {
		this.matrixFileService = matrixFileService;
	}

	/**
	 * @param hotspotService the hotspotService to set
	 */
	public void setHotspotService(final HotspotService hotspotService) {
		this.hotspotService = hotspotService;
	}

	/**
	 * @param changeCostService the changeCostService to set
	 */
	public void setChangeCostService(final ChangeCostService changeCostService) {
		this.changeCostService = changeCostService;
	}
}
