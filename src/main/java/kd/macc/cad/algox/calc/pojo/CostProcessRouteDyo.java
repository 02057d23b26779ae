/*
 * Holds a route as plain fields in three levels: the route header, its process sequence rows, and
 * operation rows that each own activity rows. Rows are created through the addNew methods. Each
 * appends a fresh row to the owning list and returns it for the caller to fill, so the order of
 * calls is the order of the rows. The lists are created with their owner, and the getters return
 * them live, so callers can also read or change them in place.
 */
package kd.macc.cad.algox.calc.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A process route (or work-center style record) copied into plain fields for costing: header,
 * process sequence rows, and operation rows with their activity sub-rows.
 */
public class CostProcessRouteDyo {

    /**
     * The id and reference fields are primitive longs, so an unset reference reads as 0, never
     * null.
     */
    private long id;
    /**
     * Unlike the primitive fields, number, name and keycol stay null until set.
     */
    private String number;
    private String name;
    private boolean mainProcess;
    private long material;
    private long auxpty;
    private String keycol;
    private long createOrg;
    private long manuOrg;
    private long version;
    /**
     * Both lists are final and created here, so their getters never return null. An empty list
     * means no rows were added.
     */
    private final List<EntryRow> entryRows = new ArrayList<>(10);
    private final List<ProcessEntryRow> processEntryRows = new ArrayList<>(10);

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isMainProcess() { return mainProcess; }
    public void setMainProcess(boolean mainProcess) { this.mainProcess = mainProcess; }
    public long getMaterial() { return material; }
    public void setMaterial(long material) { this.material = material; }
    public long getAuxpty() { return auxpty; }
    public void setAuxpty(long auxpty) { this.auxpty = auxpty; }
    public String getKeycol() { return keycol; }
    public void setKeycol(String keycol) { this.keycol = keycol; }
    public long getCreateOrg() { return createOrg; }
    public void setCreateOrg(long createOrg) { this.createOrg = createOrg; }
    public long getManuOrg() { return manuOrg; }
    public void setManuOrg(long manuOrg) { this.manuOrg = manuOrg; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public List<EntryRow> getEntryRows() { return entryRows; }
    public List<ProcessEntryRow> getProcessEntryRows() { return processEntryRows; }

    public EntryRow addNewEntryRow() {
        // The row is appended before it is filled, so a row the caller never fills still appears
        // in the list with null fields.
        EntryRow row = new EntryRow();
        entryRows.add(row);
        return row;
    }

    public ProcessEntryRow addNewProcessEntryRow() {
        // The operation row starts with null strings and quantity, zero ids and an empty activity
        // list.
        ProcessEntryRow row = new ProcessEntryRow();
        processEntryRows.add(row);
        return row;
    }

    /**
     * Process sequence row: sequence number and sequence type (A marks the main sequence).
     */
    public static class EntryRow {
        private String processSeq;
        private String processseqtype;

        public String getProcessSeq() { return processSeq; }
        public void setProcessSeq(String processSeq) { this.processSeq = processSeq; }
        public String getProcessseqtype() { return processseqtype; }
        public void setProcessseqtype(String processseqtype) { this.processseqtype = processseqtype; }
    }

    /**
     * Operation row of a process sequence (parent), with its activity rows.
     */
    public static class ProcessEntryRow {
        private String parent;
        /**
         * The BigDecimal quantities are null until set, while the long ids default to 0, so
         * readers have to handle both cases.
         */
        private BigDecimal baseBatchQty;
        private long operation;
        private String operationDesc;
        private String machiningType;
        private long workCenterId;
        private long productionOrg;
        private String operationNo;
        /**
         * Each operation owns its own activity list, so the activities of different operations
         * never share a list.
         */
        private final List<ActEntryRow> actEntryRows = new ArrayList<>(10);

        public String getParent() { return parent; }
        public void setParent(String parent) { this.parent = parent; }
        public BigDecimal getBaseBatchQty() { return baseBatchQty; }
        public void setBaseBatchQty(BigDecimal baseBatchQty) { this.baseBatchQty = baseBatchQty; }
        public long getOperation() { return operation; }
        public void setOperation(long operation) { this.operation = operation; }
        public String getOperationDesc() { return operationDesc; }
        public void setOperationDesc(String operationDesc) { this.operationDesc = operationDesc; }
        public String getMachiningType() { return machiningType; }
        public void setMachiningType(String machiningType) { this.machiningType = machiningType; }
        public long getWorkCenterId() { return workCenterId; }
        public void setWorkCenterId(long workCenterId) { this.workCenterId = workCenterId; }
        public long getProductionOrg() { return productionOrg; }
        public void setProductionOrg(long productionOrg) { this.productionOrg = productionOrg; }
        public String getOperationNo() { return operationNo; }
        public void setOperationNo(String operationNo) { this.operationNo = operationNo; }
        public List<ActEntryRow> getActEntryRows() { return actEntryRows; }

        public ActEntryRow addNewActEntryRow() {
            // The activity is appended at once, so the activity order follows the order of calls
            // on this operation.
            ActEntryRow row = new ActEntryRow();
            actEntryRows.add(row);
            return row;
        }

        /**
         * Activity row of an operation: process stage, activity and its unit, base quantity and
         * resource.
         */
        public static class ActEntryRow {
            private String processStage;
            private long activity;
            private long activityUnit;
            /**
             * baseQty is null until set, like baseBatchQty, while the long fields default to 0.
             */
            private BigDecimal baseQty;
            private long actResource;

            public String getProcessStage() { return processStage; }
            public void setProcessStage(String processStage) { this.processStage = processStage; }
            public long getActivity() { return activity; }
            public void setActivity(long activity) { this.activity = activity; }
            public long getActivityUnit() { return activityUnit; }
            public void setActivityUnit(long activityUnit) { this.activityUnit = activityUnit; }
            public BigDecimal getBaseQty() { return baseQty; }
            public void setBaseQty(BigDecimal baseQty) { this.baseQty = baseQty; }
            public long getActResource() { return actResource; }
            public void setActResource(long actResource) { this.actResource = actResource; }
        }
    }
}
