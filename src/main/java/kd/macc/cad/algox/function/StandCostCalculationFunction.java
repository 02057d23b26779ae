/*
 * Each reduce call takes one group's rows, forwards them to the collector, then rebuilds them into
 * a DataSet from which a CalculationTree is built for the cost type. StandCostCalculate then
 * prices that tree using the shared ProcessRouteCost and parameter. Output depends on outputType
 * and the parameter's track flag. A track run writes a single cad_trackstdcalcresult for the whole
 * tree; any other run writes one cad_calcsimulationresult per node, each tied to a
 * cad_stdcalcrecord when records are saved. The setters must run before the job does.
 */
package kd.macc.cad.algox.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.CalculationNode;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.Data.CalculationTree;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;

/**
 * Rolls up one BOM tree per bomTreeRootId group: builds the CalculationTree from the group's rows,
 * runs StandCostCalculate on it and writes one calc simulation result per node (its cost rows in
 * entryentity, its place in the tree in treeentry), in batches of writeToDBBatch. The input rows are
 * handed on unchanged.
 */
public class StandCostCalculationFunction extends ReduceGroupFunction {

    /**
     * ToDB is the only target; if outputType is set to null, reduce still calculates but writes
     * nothing.
     */
    public enum OutputType { ToDB }

    /**
     * Handed to every StandCostCalculate, which uses it to look up route keys and route costs.
     */
    private ProcessRouteCost processRouteCost = null;
    /**
     * Supplies the cost type, task, calc date, record name and the track, save-record and
     * current-level flags read in this class; it must be set before reduce runs.
     */
    private CalcStandCostCalcParam standCostCalcParam = null;
    private Map<Long, Set<Long>> partBomInTrees = null;
    /**
     * A value of zero makes the size check true after every node, so each result is saved alone; a
     * negative value makes the ArrayList constructor in writeResults throw.
     */
    private int writeToDBBatch = 500;
    private OutputType outputType = OutputType.ToDB;

    public void setProcessRouteCost(ProcessRouteCost processRouteCost) { this.processRouteCost = processRouteCost; }
    public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) { this.standCostCalcParam = standCostCalcParam; }
    public void setPartBomInTrees(Map<Long, Set<Long>> partBomInTrees) { this.partBomInTrees = partBomInTrees; }
    public void setWriteToDBBatch(int writeToDBBatch) { this.writeToDBBatch = writeToDBBatch; }
    public void setOutputType(OutputType outputType) { this.outputType = outputType; }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The rows are read in a single pass: each row is forwarded and its value array is kept so
        // the group can be rebuilt as a DataSet.
        List<Object[]> values = new ArrayList<>(16);
        for (RowX row : rows) {
            values.add(row.values());
            collector.collect(row);
        }
        // The DataSet reuses the source row meta, so the tree sees the same columns this function
        // received.
        CalculationTree tree = new CalculationTree(Algo.create(getClass().getName())
                .createDataSet(values.iterator(), getSourceRowMeta()), standCostCalcParam.getCostTypeId());
        // A new calculator is built for each group and given the parameter, route cost and tree
        // before calculate runs.
        StandCostCalculate calculate = new StandCostCalculate();
        calculate.setStandCostCalcParam(standCostCalcParam);
        calculate.setProcessRouteCost(processRouteCost);
        calculate.setTree(tree);
        calculate.calculate();
        // The track flag takes precedence, so a track run writes only the track result and no
        // simulation results.
        if (outputType == OutputType.ToDB && standCostCalcParam.isTrackCalc()) {
            writeTrackResult(tree);
        } else if (outputType == OutputType.ToDB) {
            writeResults(tree);
        }
    }

    /** A track-number run keeps the whole tree in one track result: a node per entry, its cost rows below it. */
    private void writeTrackResult(CalculationTree tree) {
        // The root supplies the header's keycol and track number and every entry's rootnode; a
        // tree without a root fails at the next keycol read.
        CalculationNode rootNode = tree.getRoot();
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_trackstdcalcresult");
        result.set("costtype", standCostCalcParam.getCostTypeId());
        result.set("task", standCostCalcParam.getTaskId());
        result.set("calcdate", standCostCalcParam.getCalcDate());
        result.set("keycol", rootNode.getMaterial().getKeycol());
        result.set("tracknumber", rootNode.getMaterial().getTracknumber());
        for (CalculationNode node : tree.getNodeList()) {
            Material material = node.getMaterial();
            DynamicObject entry = result.getDynamicObjectCollection("entryentity").addNew();
            entry.set("entrykeycol", material.getKeycol());
            entry.set("entryismaindata", "1");
            entry.set("entrymaterial", material.getMaterialId());
            entry.set("entryauxproperty", material.getMaterialAuxPropId());
            entry.set("entryproject", material.getProject());
            entry.set("entrytracknumber", material.getTracknumber());
            entry.set("entryconfiguredcode", material.getConfiguredcode());
            entry.set("entrylot", material.getLot());
            entry.set("entrybomid", node.getBomId());
            entry.set("entrytreepath", node.getBomTreePath());
            entry.set("entryisleaf", node.isLeaf() ? "1" : "0");
            entry.set("entryrootnode", rootNode.getBomTreePath());
            // Level is the number of "@" segments minus one, so path "A" gives 0 and "A@B" gives
            // 1; writeResults counts without the minus one.
            entry.set("entrylevel", node.getBomTreePath().split("@").length - 1);
            for (CalculationNodeSubElement subElement : node.getSubElementList()) {
                fillCostRow(entry.getDynamicObjectCollection("subentryentity").addNew(), subElement);
            }
        }
        // The whole tree goes out in one save, whatever writeToDBBatch is.
        SaveServiceHelper.save(new DynamicObject[] {result});
    }

    /**
     * Shared by both writers: the sub-element's cost is stored as stdprice and its type as a
     * string. submaterial and subkeycol are set only when the sub-element carries a material.
     */
    private static void fillCostRow(DynamicObject row, CalculationNodeSubElement subElement) {
        row.set("element", subElement.getElement());
        row.set("subelement", subElement.getSubElement());
        row.set("resource", subElement.getResourceId());
        row.set("calcbasis", subElement.getCalcbasis());
        row.set("qty", subElement.getQty());
        row.set("price", subElement.getPrice());
        row.set("stdprice", subElement.getCost());
        row.set("datatype", String.valueOf(subElement.getType()));
        if (subElement.getMaterial() != null) {
            row.set("submaterial", subElement.getMaterial().getMaterialId());
            row.set("subkeycol", subElement.getMaterial().getKeycol());
        }
    }

    private void writeResults(CalculationTree tree) {
        List<DynamicObject> batch = new ArrayList<>(writeToDBBatch);
        // With no root, rootnode and subroot are stored as null.
        String root = tree.getRoot() == null ? null : tree.getRoot().getBomTreePath();
        for (CalculationNode node : tree.getNodeList()) {
            Material material = node.getMaterial();
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
            result.set("costtype", standCostCalcParam.getCostTypeId());
            result.set("task", standCostCalcParam.getTaskId());
            result.set("calcdate", standCostCalcParam.getCalcDate());
            result.set("keycol", material.getKeycol());
            result.set("material", material.getMaterialId());
            result.set("auxproperty", material.getMaterialAuxPropId());
            result.set("configuredcode", material.getConfiguredcode());
            result.set("tracknumber", material.getTracknumber());
            result.set("project", material.getProject());
            result.set("lot", material.getLot());
            result.set("bom", node.getBomId());
            result.set("isleaf", node.isLeaf() ? "1" : "0");
            result.set("ismaindata", "1");
            // Here the root path "A" gives level 1 and "A@B" gives 2.
            result.set("level", node.getBomTreePath().split("@").length);
            result.set("iscalccurlevel", standCostCalcParam.isCalcCurLevel());
            result.set("treepath", node.getBomTreePath());
            result.set("rootnode", root);
            // A record id is looked up or created only when the run saves records; otherwise 0 is
            // stored.
            result.set("calcrecord", standCostCalcParam.isSaveRecord() ? getCalcRecordId(material) : 0L);
            for (CalculationNodeSubElement subElement : node.getSubElementList()) {
                fillCostRow(result.getDynamicObjectCollection("entryentity").addNew(), subElement);
            }
            // Each result gets exactly one tree entry, linking its path to the group's root and
            // cost type.
            DynamicObject treeEntry = result.getDynamicObjectCollection("treeentry").addNew();
            treeEntry.set("subroot", root);
            treeEntry.set("subtreepath", node.getBomTreePath());
            treeEntry.set("subcosttype", standCostCalcParam.getCostTypeId());
            batch.add(result);
            // Results are flushed once the batch is full; for example, 1200 nodes with a batch of
            // 500 are saved as 500, then 500, then the last 200 at the final save.
            if (batch.size() >= writeToDBBatch) {
                SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
                batch.clear();
            }
        }
        // Saves the remainder; the array is empty when the node count is a multiple of the batch
        // size or the tree has no nodes.
        SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
    }

    /**
     * A saved run's record of the material under recordName (cad_stdcalcrecord, one per cost type and
     * keycol, with the keycol's dimensions as the record-count check reads them): the one already
     * under that name for the keycol (written for it in another tree, or left by a partial run's
     * clearing), else a new one.
     */
    private Long getCalcRecordId(Material material) {
        // The three filters together select the record by cost type, record name and keycol.
        QFilter[] filters = {new QFilter("costtype", "=", standCostCalcParam.getCostTypeId()),
            new QFilter("name", "=", standCostCalcParam.getRecordName()), new QFilter("keycol", "=", material.getKeycol())};
        DynamicObject record = QueryServiceHelper.queryOne("cad_stdcalcrecord", "id", filters);
        if (record != null) {
            return record.getLong("id");
        }
        // A new record is saved immediately, so a later node with the same keycol in this run
        // finds it through the query above instead of creating another.
        record = BusinessDataServiceHelper.newDynamicObject("cad_stdcalcrecord");
        record.set("name", standCostCalcParam.getRecordName());
        record.set("costtype", standCostCalcParam.getCostTypeId());
        record.set("keycol", material.getKeycol());
        record.set("material", material.getMaterialId());
        record.set("auxpty", material.getMaterialAuxPropId());
        record.set("configuredcode", material.getConfiguredcode());
        record.set("tracknumber", material.getTracknumber());
        record.set("project", material.getProject());
        record.set("lot", material.getLot());
        SaveServiceHelper.save(new DynamicObject[] {record});
        // The primary key is cast directly, so it must be a Long.
        return (Long) record.getPkValue();
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The rows are forwarded unchanged, so the result meta is the source meta.
        return getSourceRowMeta();
    }
}
