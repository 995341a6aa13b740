/*
 * Holds one space's name, its sizes and its raw/normalized defect and change measures for the ROI
 * export; RoiDebtExcel reads the fields directly. Every number starts at -1 to mean unset.
 * toString always writes name and both sizes, then skips any measure that is still negative.
 */
package com.zalritro.dv8.console.debtexport.roi;

public class RoiDebtSpace {
     private final String name;
     protected double RoiSpaceSize = -1;
     protected double normSize = -1;
     protected double currentDefects = -1;
     protected double normDefects = -1;
     protected double totLocDefect = -1;
     protected double normLocDefect = -1;
     protected double currentChanges = -1;
     protected double normChanges = -1;
     protected double totLocChanged = -1;
     protected double normLocChanged = -1;
     public RoiDebtSpace(String name){
         this.name = name;
     }
     
     public String getName(){
         return name;
     }
     
     public double getRoiSpaceSize(){
         return RoiSpaceSize;
     }
     
     @Override
     public String toString(){
        return new StringBuilder(String.valueOf(name)).append(",").append(RoiSpaceSize).append(",").append(normSize)
                .append(check(currentDefects)).append(check(normDefects)).append(check(totLocDefect)).append(check(normLocDefect))
                .append(check(currentChanges)).append(check(normChanges)).append(check(totLocChanged)).append(check(normLocChanged)).toString();
     }
     
     /**
      * Returns the value with a leading comma, or an empty string when it is negative, so unset
      * measures leave no empty field.
      */
     private String check(double value){
         return value >= 0 ? new StringBuilder(",").append(value).toString() : "";
     }
}
