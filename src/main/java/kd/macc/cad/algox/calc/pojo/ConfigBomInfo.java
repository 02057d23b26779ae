/*
 * Holds one configured BOM row as a serializable bean with no logic of its own.
 * StandCalcCheckHelper matches these rows by getKeycol or getMaterial when it traces a failing
 * part up to the top-level products. It then adds the keycols of the matched rows to the failed
 * set.
 */
package kd.macc.cad.algox.calc.pojo;

import java.io.Serializable;

/**
 * One row of a configured BOM structure: the row id, its parent row id (0 for the top
 * product), the material dimension (material, aux property, configured code, keycol) and the
 * material attributes the checks test.
 */
public class ConfigBomInfo implements Serializable {

    /**
     * Fixed, so serialized instances stay readable as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Defaults to 0, so a new row counts as a top product until setPid gives it a parent.
     */
    private Long pid = 0L;
    private String keycol;
    /**
     * The Long fields stay null until set.
     */
    private Long material;
    private Long auxpty;
    private Long configuredCode;
    /**
     * The attribute flags stay false until they are set.
     */
    private boolean purPrice;
    private boolean outSource;
    private boolean produce;
    private boolean virtual;
    private boolean affectPrice;
    private boolean useAuxpty;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getPid() { return pid; }
    public void setPid(Long pid) { this.pid = pid; }
    public String getKeycol() { return keycol; }
    public void setKeycol(String keycol) { this.keycol = keycol; }
    public Long getMaterial() { return material; }
    public void setMaterial(Long material) { this.material = material; }
    public Long getAuxpty() { return auxpty; }
    public void setAuxpty(Long auxpty) { this.auxpty = auxpty; }
    public Long getConfiguredCode() { return configuredCode; }
    public void setConfiguredCode(Long configuredCode) { this.configuredCode = configuredCode; }
    public boolean isPurPrice() { return purPrice; }
    public void setPurPrice(boolean purPrice) { this.purPrice = purPrice; }
    public boolean isOutSource() { return outSource; }
    public void setOutSource(boolean outSource) { this.outSource = outSource; }
    public boolean isProduce() { return produce; }
    public void setProduce(boolean produce) { this.produce = produce; }
    public boolean isVirtual() { return virtual; }
    public void setVirtual(boolean virtual) { this.virtual = virtual; }
    public boolean isAffectPrice() { return affectPrice; }
    public void setAffectPrice(boolean affectPrice) { this.affectPrice = affectPrice; }
    public boolean isUseAuxpty() { return useAuxpty; }
    public void setUseAuxpty(boolean useAuxpty) { this.useAuxpty = useAuxpty; }
}
