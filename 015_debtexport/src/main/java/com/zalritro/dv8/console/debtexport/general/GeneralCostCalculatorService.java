/*
 * Loads every dependency-matrix file under a directory, treats each matrix's variable list as a
 * file space, adds one space for the union of all of them, and sums per-file history measures over
 * each space. process drives the flow: computeDsms yields name-to-node lists, spaces are created
 * from those lists with their size, then calculateHistoryMeasure fills measure fields from maps
 * keyed by measure type and file name. The matrix file service must be injected through its setter
 * before process runs.
 */
package com.zalritro.dv8.console.debtexport.general;

import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * general cost calculator
 */
public class GeneralCostCalculatorService {
	private DependencyMatrixFileService matrixFileService;
	
	 public List<GeneralCostSpace> process(Path dsmDirPath, Map<String, Map<String, Double>> measureMaps, 
			 int bugCover, int changeCover) {
	        List<GeneralCostSpace> spaces = new ArrayList<>();
	        // Spaces follow the HashMap's key order, not the order the files are found on disk.
	        Map<String, List<String>> dsms = computeDsms(dsmDirPath);
	        for (String name : dsms.keySet()){
	            GeneralCostSpace space = new GeneralCostSpace(name);
	            space.size = dsms.get(name).size();
	            spaces.add(space);
	        }

	        calculateHistoryMeasure(spaces, dsms, measureMaps, bugCover, changeCover);
	        return spaces;
	 }

	 private Map<String, List<String>>computeDsms(Path dsmDirPath){
	        Map<String, List<String>> dsms = new HashMap<>();
	        Set<String> allNodes = new HashSet<>();
	        // Searches subdirectories too; a file whose basename repeats overwrites the earlier
	        // entry with the same key.
	        for (File file : FileUtils.listFiles(dsmDirPath.toFile(), new String[]{"dv8-dsm"}, true)){
	            Path filePath = file.toPath();
	            String matrixName = FilePathUtils.getBasenameFromPath(filePath);
	            // Files rejected by the service are skipped and get no space.
	            if (matrixFileService.isValidMatrixFile(filePath)){
	                DependencyMatrix<String> matrix = matrixFileService.load(filePath);
	                List<String> nodes = matrix.getVariables();
	                dsms.put(matrixName, nodes);
	                allNodes.addAll(nodes);
	            }
	        }
	        // Put last, after every matrix, so it holds the de-duplicated union of all variables
	        // and replaces any matrix whose basename is the same key.
	        dsms.put("All Dsms", new ArrayList<String>(allNodes));
	        return dsms;
	    }
	    
	 private void calculateHistoryMeasure(List<GeneralCostSpace> spaces, Map<String, List<String>> dsms, 
	    		Map<String, Map<String, Double>> measureMaps, int bugCover, int changeCover) {
	        // Each measure block runs only when its map is present; otherwise the space fields
	        // keep their -1 default. Cover thresholds of zero or below skip recall and precision.
	        if(measureMaps.containsKey("BF")){
	            Map<String, Double> bugFreqMap = measureMaps.get("BF");
	            for (GeneralCostSpace space : spaces){
	                space.currentDefects = computeMeasures(dsms.get(space.getName()), bugFreqMap);
	                if(bugCover > 0){
	                    space.bugCover = computeRecall(dsms.get(space.getName()), bugFreqMap, bugCover);
	                    space.bugginess = computePrecision(dsms.get(space.getName()), bugFreqMap, bugCover);
	                }
	            }
	        }

	        if(measureMaps.containsKey("BC")){
	            Map<String, Double> bugChurnMap = measureMaps.get("BC");
	            for (GeneralCostSpace space : spaces){
	                space.totLocDefect = computeMeasures(dsms.get(space.getName()), bugChurnMap);
	            }
	        }

	        if(measureMaps.containsKey("CF")){
	            Map<String, Double> changeFreqMap = measureMaps.get("CF");
	            for (GeneralCostSpace space: spaces){
	                space.currentChanges = computeMeasures(dsms.get(space.getName()), changeFreqMap);
	                if(changeCover > 0){
	                    space.changeCover = computeRecall(dsms.get(space.getName()), changeFreqMap, changeCover);
	                    space.changginess = computePrecision(dsms.get(space.getName()), changeFreqMap, changeCover);
	                }
	            }
	        }
	        
	        if(measureMaps.containsKey("CC")){
	            Map<String, Double> changeChurnMap = measureMaps.get("CC");
	            for (GeneralCostSpace space: spaces){
	                space.totLocChanged = computeMeasures(dsms.get(space.getName()), changeChurnMap);
	            }
	        }  
	    }

	    /**
	     * Share of the space's nodes whose value reaches the threshold: 4 nodes with one at 3 and
	     * threshold 2 give 0.25. An empty node list gives 0/0, which is NaN in double arithmetic.
	     */
	    private double computePrecision(List<String> dsm, Map<String, Double> measureMap, int threshold) {
	        double num = 0;
	        for (String node : dsm){
	            if(measureMap.containsKey(node) && measureMap.get(node) >= threshold){
	                num++;
	            }
	        }
	        return num / dsm.size();
	    }

	    /**
	     * Nodes of this space reaching the threshold divided by every entry in the map reaching
	     * it: 2 such nodes out of 8 project-wide give 0.25. With no qualifying entry the result is
	     * 0/0, NaN.
	     */
	    private double computeRecall(List<String> dsm, Map<String, Double> measureMap, int threshold) {
	        double num = 0;
	        double total = 0;
	        for (String node : dsm){
	            if(measureMap.containsKey(node) && measureMap.get(node) >= threshold){
	                num++;
	            }
	        }

	        for (Double d : measureMap.values()){
	            if (d >= threshold)
	                total++;
	        }

	        return num / total;
	    }

	    /**
	     * Sums the measure over the space's nodes; nodes absent from the map add nothing, so a
	     * space with no history gets 0.
	     */
	    private double computeMeasures(List<String> dsm, Map<String, Double> measureMap) {
	        double value = 0;
	        for (String node : dsm){
	            if (measureMap.containsKey(node)){
	                value += measureMap.get(node);
	            }
	        }

	        return value;
	    }

		public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
			this.matrixFileService = matrixFileService;
		}
}
