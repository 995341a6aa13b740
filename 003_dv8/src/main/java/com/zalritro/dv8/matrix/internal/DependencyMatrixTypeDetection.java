/*
 * Records whether a matrix's types include structural dependencies, historical ones, or both.
 * detect sets the two flags from the matrix's type list, and the query methods combine them: mixed
 * means both flags are set, and valid means at least one is.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeFamily;

public class DependencyMatrixTypeDetection {

    private boolean historyDep = false;
    private boolean structDep = false;

    public boolean isHistoryDep() {
        return historyDep;
    }

    public void setHistoryDep(boolean historyDep) {
        this.historyDep = historyDep;
    }

    public boolean isStructDep() {
        return structDep;
    }

    public void setStructDep(boolean structDep) {
        this.structDep = structDep;
    }

    public boolean isMixedMatrix(){
        if(this.isStructDep() && this.isHistoryDep()){
            return true;
        }
        return false;
    }

    public boolean isValidMatrix() {
        if(!this.isHistoryDep() && !this.isStructDep()) {
            return false;
        }
        return true;
    }

    public static DependencyMatrixTypeDetection detect(final DependencyMatrix<String> source){
        DependencyMatrixTypeDetection detection = new DependencyMatrixTypeDetection();

        for (DependencyType dType : source.getDependencyTypes()) {
            // A type that is both structural and historical only sets the structural flag, because
            // the historical check sits in the else branch.
            if (DependencyTypeFamily.isStructural(dType)){
                detection.setStructDep(true);
            }
            else if(DependencyTypeFamily.isHistorical(dType)){
                detection.setHistoryDep(true);
            }
        }

        return detection;
    }
}
