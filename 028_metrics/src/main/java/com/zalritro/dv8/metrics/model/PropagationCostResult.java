/*
 * Carries three propagation-cost figures as strings: the cost over all items, the cost with
 * isolated items left out, and the count of isolated items. Values are stored as given, with no
 * parsing or checks.
 */
package com.zalritro.dv8.metrics.model;

public class PropagationCostResult {
    private String propagationCost;
    private String numberOfIsolatedItems;
    private String propagationCostExcludeIsolatedItems;

    /**
     * The cost without isolated items comes second and the isolated count last, matching the array
     * order of PropagationCostService.compute, even though the fields are declared in a different
     * order.
     */
    public PropagationCostResult(String propagationCost, String propagationCostExcludeIsolatedItems,
            String numberOfIsolatedItems) {
        this.propagationCost = propagationCost;
        this.numberOfIsolatedItems = numberOfIsolatedItems;
        this.propagationCostExcludeIsolatedItems = propagationCostExcludeIsolatedItems;
    }

    public String getPropagationCost() {
        return propagationCost;
    }

    public void setPropagationCost(String propagationCost) {
        this.propagationCost = propagationCost;
    }

    public String getNumberOfIsolatedItems() {
        return numberOfIsolatedItems;
    }

    public void setNumberOfIsolatedItems(String numberOfIsolatedItems) {
        this.numberOfIsolatedItems = numberOfIsolatedItems;
    }

    public String getPropagationCostExcludeIsolatedItems() {
        return propagationCostExcludeIsolatedItems;
    }

    public void setPropagationCostExcludeIsolatedItems(String propagationCostExcludeIsolatedItems) {
        this.propagationCostExcludeIsolatedItems = propagationCostExcludeIsolatedItems;
    }

}
