/*
 * Writes a CSV table counting, for each file, how many issue instances of each type it takes part
 * in. outputFileStat first seeds a row for every listed existing file. computeFileStat then walks
 * every matrix of every issue and adds one to the file's count under the issue's type, adding rows
 * for files that were not seeded. The table is written with a FileName column followed by one
 * column per entry of COLUMN_TYPES, and a write failure is logged and rethrown as FILE_WRITE_ERROR
 * with the file path.
 */
package com.zalritro.dv8.archissue.service;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archissue.service.model.ArchIssue;
import com.zalritro.dv8.archissue.service.model.ArchIssueType;
import com.zalritro.dv8.constant.ArchIssueKey;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.opencsv.CSVWriter;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.arch-issue")
public class ArchIssueOutputService {
	private static final Logger logger = LogManager.getLogger(ArchIssueOutputService.class);

	/**
	 * Fixed column order of the CSV; counts stored under any type string not listed here get no
	 * column.
	 */
	private static final String[] COLUMN_TYPES = { ArchIssueType.CLIQUE.getIssueType(),
			ArchIssueType.CROSSING.getIssueType(), ArchIssueType.MODULARITY_VIOLATION.getIssueType(),
			ArchIssueType.PACKAGE_CYCLE.getIssueType(), ArchIssueType.UNHEALTHY_INHERITANCE.getIssueType(),
			ArchIssueType.UNSTABLE_INTERFACE.getIssueType() };

	/**
	 * Serves both as the increment and as the starting value for a type's first occurrence in
	 * adjustOrPutValue.
	 */
	private static final int ADJUST_AMOUNT = 1;

	public static final String COLUMN_FILE_NAME = "FileName";

	public void outputFileStat(List<ArchIssue> result, Path outputPath, List<String> existFiles) {
		HashMap<String, TObjectIntHashMap<String>> fileStatMap = initFileStatMap(existFiles);
		computeFileStat(result, fileStatMap);

		Path outputStat = outputPath.resolve(ArchIssueKey.FILE_STAT_NAME.getKey());
		try (BufferedWriter writer = Files.newBufferedWriter(outputStat)) {
			CSVWriter csvWriter = new CSVWriter(writer);
			// The header row is FileName followed by the six type names in COLUMN_TYPES order.
			csvWriter.writeNext(ArrayUtils.insert(0, COLUMN_TYPES, COLUMN_FILE_NAME));
			// Rows follow HashMap iteration order, not the order of existFiles.
			for (Entry<String, TObjectIntHashMap<String>> fileStatSet : fileStatMap.entrySet()) {
				List<String> row = new ArrayList<>();
				row.add(fileStatSet.getKey());
				for (String type : COLUMN_TYPES) {

					// A type never counted for a file yields Trove's no-entry value, 0 by default,
					// so the cell reads 0.
					Integer count = fileStatSet.getValue().get(type);
					row.add(String.valueOf(count));
				}

				csvWriter.writeNext(row.toArray(new String[row.size()]));
			}
		} catch (IOException e) {
			logger.warn(String.format("Can not write to file %s", outputStat));

			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, e, ErrorCodeRegistry.FILE_ARG,
					outputStat.toString());
		}
	}

	private HashMap<String, TObjectIntHashMap<String>> initFileStatMap(List<String> existFiles) {
		HashMap<String, TObjectIntHashMap<String>> fileStatMap = new HashMap<>();
		for (String file : existFiles) {
			// Seeding gives files that appear in no issue a row of zeros; a duplicate name keeps
			// its single entry.
			fileStatMap.putIfAbsent(file, new TObjectIntHashMap<>());
		}
		return fileStatMap;
	}

	private HashMap<String, TObjectIntHashMap<String>> computeFileStat(List<ArchIssue> result,
			HashMap<String, TObjectIntHashMap<String>> fileStatMap) {
		for (ArchIssue singleResult : result) {
			String type = singleResult.getType().getIssueType();
			Collection<DependencyMatrix<String>> matrices = singleResult.getMatrices().values();
			// Counting is per matrix, so a file in instance matrices 1 and 2 of one clique issue
			// ends with a count of 2 in that type's column.
			for (DependencyMatrix matrix : matrices) {
				List<String> variables = matrix.getVariables();
				for (String file : variables) {
					fileStatMap.putIfAbsent(file, new TObjectIntHashMap<>());
					TObjectIntHashMap<String> fileStat = fileStatMap.get(file);
					fileStat.adjustOrPutValue(type, ADJUST_AMOUNT, ADJUST_AMOUNT);
				}
			}
		}
		return fileStatMap;
	}

}
