/*
 * Carries one material's costing dimensions and its keycol. The keycol is either stored from a
 * given value or built by setKeycol() through CalcKeyHelper from the material id, configured code,
 * track number, project, lot and, conditionally, the aux property. Version, attribute and the
 * purchase and outsource flags never enter it. toString returns the keycol, so printing or
 * string-matching a Material sees only that key, which is null until it is set. Long setters store
 * null as 0 and Boolean setters store null as false.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * A material with its costing dimensions; the keycol is derived from them by setKeycol() and is
 * also what toString() returns, so price rows can be matched by their keycol text.
 */
public class Material implements Serializable {
    private static final long serialVersionUID = 1L;
    private long materialId;
    private long materialVer;
    private long materialAuxPropId;
    private long configuredcode;
    private long tracknumber;
    private long project;
    private String lot;
    private boolean isuseauxpty;
    private boolean affectPrice;
    private boolean purPrice;
    private boolean enableoutsource;
    private String materialAttr;
    private String keycol;

    /**
     * Builds the keycol from material, configured code, track number, project and lot; the aux
     * property only counts when the material uses aux properties that affect the price.
     */
    public void setKeycol() {
        // The key reflects the fields at the moment of the call. It is not refreshed when a
        // dimension changes later, so call this after every dimension is set.
        Map<String, Object> values = new HashMap<>(8);
        values.put("material", materialId);
        // Both flags must be true. Example: with isuseauxpty true and affectPrice false the aux
        // property is left out, so two materials that differ only in aux property get the same
        // keycol.
        if (isuseauxpty && affectPrice) {
            values.put("auxproperty", materialAuxPropId);
        }
        values.put("configuredcode", configuredcode);
        values.put("tracknumber", tracknumber);
        values.put("project", project);
        // The lot goes in as it is, including null.
        values.put("lot", lot);
        keycol = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();
    }

    public void setKeycol(String keycol) { this.keycol = keycol; }
    public String getKeycol() { return keycol; }
    /**
     * The primitive field is boxed on return, so these getters never give null.
     */
    public Long getMaterialId() { return materialId; }
    public void setMaterialId(Long materialId) { this.materialId = materialId == null ? 0L : materialId; }
    public Long getMaterialVer() { return materialVer; }
    public void setMaterialVer(Long materialVer) { this.materialVer = materialVer == null ? 0L : materialVer; }
    public Long getMaterialAuxPropId() { return materialAuxPropId; }
    public void setMaterialAuxPropId(Long id) { this.materialAuxPropId = id == null ? 0L : id; }
    public Long getConfiguredcode() { return configuredcode; }
    public void setConfiguredcode(Long id) { this.configuredcode = id == null ? 0L : id; }
    public Long getTracknumber() { return tracknumber; }
    public void setTracknumber(Long id) { this.tracknumber = id == null ? 0L : id; }
    public Long getProject() { return project; }
    public void setProject(Long id) { this.project = id == null ? 0L : id; }
    public String getLot() { return lot; }
    public void setLot(String lot) { this.lot = lot; }
    public boolean isIsuseauxpty() { return isuseauxpty; }
    /**
     * Only Boolean.TRUE sets the flag; null and FALSE both leave it false.
     */
    public void setIsuseauxpty(Boolean isuseauxpty) { this.isuseauxpty = Boolean.TRUE.equals(isuseauxpty); }
    public boolean isAffectPrice() { return affectPrice; }
    public void setAffectPrice(Boolean affectPrice) { this.affectPrice = Boolean.TRUE.equals(affectPrice); }
    public boolean isPurPrice() { return purPrice; }
    public void setPurPrice(Boolean purPrice) { this.purPrice = Boolean.TRUE.equals(purPrice); }
    public boolean isEnableoutsource() { return enableoutsource; }
    public void setEnableoutsource(Boolean enableoutsource) { this.enableoutsource = Boolean.TRUE.equals(enableoutsource); }
    public String getMaterialAttr() { return materialAttr; }
    public void setMaterialAttr(String materialAttr) { this.materialAttr = materialAttr; }

    /**
     * Copies every field into a new Material, so later setter calls on the copy leave the original
     * unchanged.
     */
    public Material copy() {
        Material m = new Material();
        m.materialId = materialId; m.materialVer = materialVer; m.materialAuxPropId = materialAuxPropId;
        m.configuredcode = configuredcode; m.tracknumber = tracknumber; m.project = project; m.lot = lot;
        m.isuseauxpty = isuseauxpty; m.affectPrice = affectPrice; m.purPrice = purPrice;
        m.enableoutsource = enableoutsource; m.materialAttr = materialAttr; m.keycol = keycol;
        return m;
    }

    @Override
    public String toString() {
        // Returns null while no keycol has been set.
        return keycol;
    }
}
