package kd.macc.cad.algox.Data;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Result of the validity check kept for the roll-up that follows: tree counts, the shared
 * (part) BOM trees and the cached BOM tree batches.
 */
public class CheckResult {

    private int nonPartTreeCount;

    private int partTreeCount;

    private Map<Long, Set<Long>> partBomInTrees;

    private List<DataSet> checkDataSetCaches;

    public int getNonPartTreeCount() { return nonPartTreeCount; }
    public void setNonPartTreeCount(int nonPartTreeCount) { this.nonPartTreeCount = nonPartTreeCount; }
    public int getPartTreeCount() { return partTreeCount; }
    public void setPartTreeCount(int partTreeCount) { this.partTreeCount = partTreeCount; }
    public Map<Long, Set<Long>> getPartBomInTrees() { return partBomInTrees; }
    public void setPartBomInTrees(Map<Long, Set<Long>> partBomInTrees) { this.partBomInTrees = partBomInTrees; }
    public List<DataSet> getCheckDataSetCaches() { return checkDataSetCaches; }
    public void setCheckDataSetCaches(List<DataSet> checkDataSetCaches) { this.checkDataSetCaches = checkDataSetCaches; }
}
