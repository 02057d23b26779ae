/*
 * Holds the inputs and the working state of one standard-cost run as plain fields with getters and
 * setters, and holds no logic of its own. Its fields from costTypeId through bomIdSet match
 * CalcStandCostCalcParam by name and type. The remaining fields add the check, material, BOM,
 * route and organisation data. Every collection and the logger start as new instances, and each
 * getter returns that same instance, so the caller and every reader share one object and see each
 * other's changes. The fields checkResult and manuOrgConfigBomInfoDataSet are transient, so they
 * do not travel with a serialized copy.
 */
package kd.macc.cad.algox.input;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.Data.CheckResult;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;

/**
 * Roll-up parameters of one standard-cost task. The caller fills the inputs (cost type, task, scope,
 * flags); BOM expansion and the checks fill the working collections, which start empty so callers add
 * to them directly. Scope type 0 is the whole cost type, 1 the specified materials, 2 a material group.
 */
public class StandCostCalcParam implements Serializable {

    /**
     * Fixed, so that Java serialization does not derive an id from the class members, which would
     * change when a member is added.
     */
    private static final long serialVersionUID = 1L;

    private Long costTypeId;
    private Long hsCostTypeId;
    private Date calcDate;
    private Long taskId;
    private Long checkTaskId;
    /**
     * A primitive that reads 0 until set, so a parameter whose scope was never set selects scope
     * 0, the whole cost type.
     */
    private int scopetype;
    private Long priceRuleScheme;
    private boolean calcCurLevel;
    private Long bomRuleSetting;
    private boolean trackCalc;
    private boolean startBomRuleCalc;
    private boolean startRouteRuleCalc;
    private boolean debug;
    /**
     * Starts as a new BizLogger, so getBizLogger is non-null unless setBizLogger(null) is called;
     * in CalcStandCostCalcParam the same field starts null.
     */
    private BizLogger bizLogger = new BizLogger();
    private boolean saveRecord;
    private int recordCount;
    private String recordName;
    private boolean autoReplaceRecord;
    /**
     * Lists keep order and duplicates: adding "A" twice gives two entries, while Set fields such
     * as checkFailMaterials keep one.
     */
    private List<String> coByMaterialKeycols = new ArrayList<>();
    private List<String> keycols = new ArrayList<>();
    private boolean executByProductsStdCostChecker;
    private List<String> coByProductWithBom = new ArrayList<>();
    private boolean lastBatchCalculate;
    /**
     * get on a key with no list returns null, so the first value for a key needs a new list put
     * under that key.
     */
    private Map<String, List<String>> mainAndCoByProductWithBomMap = new HashMap<>();
    /**
     * The inner Set drops repeated ids: adding 7L twice under one key leaves a single element.
     */
    private Map<String, Set<Long>> matConfigCodeTrackNumMap = new HashMap<>();
    private List<Long> outPriceObjIds = new ArrayList<>();
    /**
     * Starts at 2; setPriceprecision overwrites it.
     */
    private int priceprecision = 2;
    private List<Long> pruPriceObjIds = new ArrayList<>();
    private boolean useMatVersion;
    private Map<String, Long> purMatCostInfoMap = new HashMap<>();
    private Set<String> customSuppliedMaterials = new HashSet<>();
    /**
     * Two string keys lead to a BigDecimal; an absent outer key makes outer.get(k1) null, so
     * chaining .get(k2) on it throws NullPointerException.
     */
    private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = new HashMap<>();
    private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = new HashMap<>();
    private Map<String, Long> resourcePriceRuleMap = new HashMap<>();
    private Map<String, Long> resourcePriceIdMap = new HashMap<>();
    private String appNum;
    private Set<String> virtualMaterials = new HashSet<>();
    private List<String> defaultConfigKeycols = new ArrayList<>();
    /**
     * A List, so the same product can appear more than once here, while the failing side,
     * checkFailMaterials, is a Set and holds each key once.
     */
    private List<String> checkSuccessProducts = new ArrayList<>();
    private Set<Long> bomIdSet = new HashSet<>();
    /**
     * Boxed, so an unset value is null and distinct from 0. Unboxing null into an int throws
     * NullPointerException, and CadEmptyUtils.isEmpty(Integer) counts both null and 0 as empty.
     */
    private Integer checkType;
    /**
     * Transient: Java serialization skips it, and a deserialized copy holds null here whatever the
     * original held.
     */
    private transient CheckResult checkResult;
    private List<String> wizardMatScopInfos = new ArrayList<>();
    private List<ConfigBomInfo> configBomInfoList = new ArrayList<>();
    /**
     * getMaterials returns this list itself, so adding to the result adds to this parameter
     * directly.
     */
    private List<Material> materials = new ArrayList<>();
    private List<String> matEntryInfos = new ArrayList<>();
    private Long matGroupStd;
    /**
     * A Set, so adding the same key twice keeps one entry, and contains compares by String.equals.
     */
    private Set<String> calcPurMaterials = new HashSet<>();
    private Set<String> checkFailMaterials = new HashSet<>();
    private boolean configMat;
    private boolean getDefaultConfig;
    private boolean enableMulFactory;
    private boolean planCost;
    private Long routeRuleSetting;
    /**
     * One Long per string key; a second put for the same key replaces the first value.
     */
    private Map<String, Long> configBomKeycolRouteMap = new HashMap<>();
    /**
     * Ids are kept in insertion order with duplicates; contains on a List scans every element.
     */
    private List<Long> inSourceObjIds = new ArrayList<>();
    private List<Long> outSourceObjIds = new ArrayList<>();
    /**
     * Boxed Boolean values: get on an absent key returns null, and using that directly in an if or
     * assigning it to a boolean throws NullPointerException. Boolean.TRUE.equals(map.get(k)) reads
     * an absent key as false.
     */
    private Map<String, Boolean> processSeqOutSourceMap = new HashMap<>();
    /**
     * Keys are Long, so a lookup with Integer 10 finds nothing stored under 10L, because
     * Long.equals returns false for an Integer.
     */
    private Map<Long, Long> proOrgCostTypeMap = new HashMap<>();
    /**
     * get on a key that was never put returns null, so a reader unboxing the result into a long
     * must check for null first.
     */
    private Map<Long, Long> mnHsCostTypeMap = new HashMap<>();
    /**
     * Keys are plain Object, so lookups match by the key's own equals: an entry put under 100L is
     * not found by get(100) with an Integer.
     */
    private Map<Object, DynamicObject> routerIdAndRouterObjMap = new HashMap<>();
    /**
     * Kept apart from routerIdAndRouterObjMap, so the two maps can hold different objects for the
     * same key.
     */
    private Map<Object, DynamicObject> routerIdAndRouterObjMapForStruct = new HashMap<>();
    /**
     * Values are plain Object, so each reader casts; a cast to the wrong type throws
     * ClassCastException at the reader, not at put.
     */
    private Map<String, Object> params = new HashMap<>();
    /**
     * Not transient, so it is written with a serialized copy, unlike the DataSet map below that
     * uses the same kind of Long key.
     */
    private Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = new HashMap<>();
    /**
     * Transient, and Java deserialization does not rerun this class's field initializers, so on a
     * deserialized copy this field is null rather than an empty map; DataSetUtils.close can close
     * the data sets it holds.
     */
    private transient Map<Long, DataSet> manuOrgConfigBomInfoDataSet = new HashMap<>();

    public Long getCostTypeId() { return costTypeId; }
    public void setCostTypeId(Long costTypeId) { this.costTypeId = costTypeId; }
    public Long getHsCostTypeId() { return hsCostTypeId; }
    public void setHsCostTypeId(Long hsCostTypeId) { this.hsCostTypeId = hsCostTypeId; }
    public Date getCalcDate() { return calcDate; }
    public void setCalcDate(Date calcDate) { this.calcDate = calcDate; }
    public Long getTaskId() { return taskId; }
    public void setTaskId(Long taskId) { this.taskId = taskId; }
    public Long getCheckTaskId() { return checkTaskId; }
    public void setCheckTaskId(Long checkTaskId) { this.checkTaskId = checkTaskId; }
    public int getScopetype() { return scopetype; }
    public void setScopetype(int scopetype) { this.scopetype = scopetype; }
    public Long getPriceRuleScheme() { return priceRuleScheme; }
    public void setPriceRuleScheme(Long priceRuleScheme) { this.priceRuleScheme = priceRuleScheme; }
    public boolean isCalcCurLevel() { return calcCurLevel; }
    public void setCalcCurLevel(boolean calcCurLevel) { this.calcCurLevel = calcCurLevel; }
    public Long getBomRuleSetting() { return bomRuleSetting; }
    public void setBomRuleSetting(Long bomRuleSetting) { this.bomRuleSetting = bomRuleSetting; }
    public boolean isTrackCalc() { return trackCalc; }
    public void setTrackCalc(boolean trackCalc) { this.trackCalc = trackCalc; }
    public boolean isStartBomRuleCalc() { return startBomRuleCalc; }
    public void setStartBomRuleCalc(boolean startBomRuleCalc) { this.startBomRuleCalc = startBomRuleCalc; }
    public boolean isStartRouteRuleCalc() { return startRouteRuleCalc; }
    public void setStartRouteRuleCalc(boolean startRouteRuleCalc) { this.startRouteRuleCalc = startRouteRuleCalc; }
    public boolean isDebug() { return debug; }
    public void setDebug(boolean debug) { this.debug = debug; }
    public BizLogger getBizLogger() { return bizLogger; }
    public void setBizLogger(BizLogger bizLogger) { this.bizLogger = bizLogger; }
    public boolean isSaveRecord() { return saveRecord; }
    public void setSaveRecord(boolean saveRecord) { this.saveRecord = saveRecord; }
    public int getRecordCount() { return recordCount; }
    public void setRecordCount(int recordCount) { this.recordCount = recordCount; }
    public String getRecordName() { return recordName; }
    public void setRecordName(String recordName) { this.recordName = recordName; }
    public boolean isAutoReplaceRecord() { return autoReplaceRecord; }
    public void setAutoReplaceRecord(boolean autoReplaceRecord) { this.autoReplaceRecord = autoReplaceRecord; }
    public List<String> getCoByMaterialKeycols() { return coByMaterialKeycols; }
    public void setCoByMaterialKeycols(List<String> coByMaterialKeycols) { this.coByMaterialKeycols = coByMaterialKeycols; }
    /**
     * Returns the stored list, not a copy, so callers append keycols to it in place.
     */
    public List<String> getKeycols() { return keycols; }
    /**
     * Keeps the given reference; null replaces the empty default and makes later getKeycols calls
     * return null.
     */
    public void setKeycols(List<String> keycols) { this.keycols = keycols; }
    public boolean isExecutByProductsStdCostChecker() { return executByProductsStdCostChecker; }
    public void setExecutByProductsStdCostChecker(boolean executByProductsStdCostChecker) { this.executByProductsStdCostChecker = executByProductsStdCostChecker; }
    public List<String> getCoByProductWithBom() { return coByProductWithBom; }
    public void setCoByProductWithBom(List<String> coByProductWithBom) { this.coByProductWithBom = coByProductWithBom; }
    public boolean isLastBatchCalculate() { return lastBatchCalculate; }
    public void setLastBatchCalculate(boolean lastBatchCalculate) { this.lastBatchCalculate = lastBatchCalculate; }
    public Map<String, List<String>> getMainAndCoByProductWithBomMap() { return mainAndCoByProductWithBomMap; }
    public void setMainAndCoByProductWithBomMap(Map<String, List<String>> mainAndCoByProductWithBomMap) { this.mainAndCoByProductWithBomMap = mainAndCoByProductWithBomMap; }
    public Map<String, Set<Long>> getMatConfigCodeTrackNumMap() { return matConfigCodeTrackNumMap; }
    public void setMatConfigCodeTrackNumMap(Map<String, Set<Long>> matConfigCodeTrackNumMap) { this.matConfigCodeTrackNumMap = matConfigCodeTrackNumMap; }
    public List<Long> getOutPriceObjIds() { return outPriceObjIds; }
    public void setOutPriceObjIds(List<Long> outPriceObjIds) { this.outPriceObjIds = outPriceObjIds; }
    public int getPriceprecision() { return priceprecision; }
    public void setPriceprecision(int priceprecision) { this.priceprecision = priceprecision; }
    public List<Long> getPruPriceObjIds() { return pruPriceObjIds; }
    public void setPruPriceObjIds(List<Long> pruPriceObjIds) { this.pruPriceObjIds = pruPriceObjIds; }
    public boolean isUseMatVersion() { return useMatVersion; }
    public void setUseMatVersion(boolean useMatVersion) { this.useMatVersion = useMatVersion; }
    public Map<String, Long> getPurMatCostInfoMap() { return purMatCostInfoMap; }
    public void setPurMatCostInfoMap(Map<String, Long> purMatCostInfoMap) { this.purMatCostInfoMap = purMatCostInfoMap; }
    public Set<String> getCustomSuppliedMaterials() { return customSuppliedMaterials; }
    public void setCustomSuppliedMaterials(Set<String> customSuppliedMaterials) { this.customSuppliedMaterials = customSuppliedMaterials; }
    public Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithOutBomMap() { return mainAndCoByProductWithOutBomMap; }
    public void setMainAndCoByProductWithOutBomMap(Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap) { this.mainAndCoByProductWithOutBomMap = mainAndCoByProductWithOutBomMap; }
    public Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithPurPriceMap() { return mainAndCoByProductWithPurPriceMap; }
    public void setMainAndCoByProductWithPurPriceMap(Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap) { this.mainAndCoByProductWithPurPriceMap = mainAndCoByProductWithPurPriceMap; }
    public Map<String, Long> getResourcePriceRuleMap() { return resourcePriceRuleMap; }
    public void setResourcePriceRuleMap(Map<String, Long> resourcePriceRuleMap) { this.resourcePriceRuleMap = resourcePriceRuleMap; }
    public Map<String, Long> getResourcePriceIdMap() { return resourcePriceIdMap; }
    public void setResourcePriceIdMap(Map<String, Long> resourcePriceIdMap) { this.resourcePriceIdMap = resourcePriceIdMap; }
    public String getAppNum() { return appNum; }
    public void setAppNum(String appNum) { this.appNum = appNum; }
    public Set<String> getVirtualMaterials() { return virtualMaterials; }
    public void setVirtualMaterials(Set<String> virtualMaterials) { this.virtualMaterials = virtualMaterials; }
    public List<String> getDefaultConfigKeycols() { return defaultConfigKeycols; }
    public void setDefaultConfigKeycols(List<String> defaultConfigKeycols) { this.defaultConfigKeycols = defaultConfigKeycols; }
    public List<String> getCheckSuccessProducts() { return checkSuccessProducts; }
    public void setCheckSuccessProducts(List<String> checkSuccessProducts) { this.checkSuccessProducts = checkSuccessProducts; }
    public Set<Long> getBomIdSet() { return bomIdSet; }
    public void setBomIdSet(Set<Long> bomIdSet) { this.bomIdSet = bomIdSet; }
    public Integer getCheckType() { return checkType; }
    public void setCheckType(Integer checkType) { this.checkType = checkType; }
    public CheckResult getCheckResult() { return checkResult; }
    /**
     * The value set here is not written by Java serialization, since the field is transient.
     */
    public void setCheckResult(CheckResult checkResult) { this.checkResult = checkResult; }
    public List<String> getWizardMatScopInfos() { return wizardMatScopInfos; }
    public void setWizardMatScopInfos(List<String> wizardMatScopInfos) { this.wizardMatScopInfos = wizardMatScopInfos; }
    public List<ConfigBomInfo> getConfigBomInfoList() { return configBomInfoList; }
    public void setConfigBomInfoList(List<ConfigBomInfo> configBomInfoList) { this.configBomInfoList = configBomInfoList; }
    public List<Material> getMaterials() { return materials; }
    public void setMaterials(List<Material> materials) { this.materials = materials; }
    public List<String> getMatEntryInfos() { return matEntryInfos; }
    public void setMatEntryInfos(List<String> matEntryInfos) { this.matEntryInfos = matEntryInfos; }
    public Long getMatGroupStd() { return matGroupStd; }
    public void setMatGroupStd(Long matGroupStd) { this.matGroupStd = matGroupStd; }
    public Set<String> getCalcPurMaterials() { return calcPurMaterials; }
    public void setCalcPurMaterials(Set<String> calcPurMaterials) { this.calcPurMaterials = calcPurMaterials; }
    public Set<String> getCheckFailMaterials() { return checkFailMaterials; }
    /**
     * Stores the given set itself, so later changes made through the caller's reference show up
     * here too.
     */
    public void setCheckFailMaterials(Set<String> checkFailMaterials) { this.checkFailMaterials = checkFailMaterials; }
    public boolean isConfigMat() { return configMat; }
    public void setConfigMat(boolean configMat) { this.configMat = configMat; }
    public boolean isGetDefaultConfig() { return getDefaultConfig; }
    public void setGetDefaultConfig(boolean getDefaultConfig) { this.getDefaultConfig = getDefaultConfig; }
    public boolean isEnableMulFactory() { return enableMulFactory; }
    public void setEnableMulFactory(boolean enableMulFactory) { this.enableMulFactory = enableMulFactory; }
    public boolean isPlanCost() { return planCost; }
    public void setPlanCost(boolean planCost) { this.planCost = planCost; }
    public Long getRouteRuleSetting() { return routeRuleSetting; }
    public void setRouteRuleSetting(Long routeRuleSetting) { this.routeRuleSetting = routeRuleSetting; }
    public Map<String, Long> getConfigBomKeycolRouteMap() { return configBomKeycolRouteMap; }
    public void setConfigBomKeycolRouteMap(Map<String, Long> configBomKeycolRouteMap) { this.configBomKeycolRouteMap = configBomKeycolRouteMap; }
    public List<Long> getInSourceObjIds() { return inSourceObjIds; }
    public void setInSourceObjIds(List<Long> inSourceObjIds) { this.inSourceObjIds = inSourceObjIds; }
    public List<Long> getOutSourceObjIds() { return outSourceObjIds; }
    public void setOutSourceObjIds(List<Long> outSourceObjIds) { this.outSourceObjIds = outSourceObjIds; }
    public Map<String, Boolean> getProcessSeqOutSourceMap() { return processSeqOutSourceMap; }
    public void setProcessSeqOutSourceMap(Map<String, Boolean> processSeqOutSourceMap) { this.processSeqOutSourceMap = processSeqOutSourceMap; }
    public Map<Long, Long> getProOrgCostTypeMap() { return proOrgCostTypeMap; }
    public void setProOrgCostTypeMap(Map<Long, Long> proOrgCostTypeMap) { this.proOrgCostTypeMap = proOrgCostTypeMap; }
    public Map<Long, Long> getMnHsCostTypeMap() { return mnHsCostTypeMap; }
    public void setMnHsCostTypeMap(Map<Long, Long> mnHsCostTypeMap) { this.mnHsCostTypeMap = mnHsCostTypeMap; }
    public Map<Object, DynamicObject> getRouterIdAndRouterObjMap() { return routerIdAndRouterObjMap; }
    public void setRouterIdAndRouterObjMap(Map<Object, DynamicObject> routerIdAndRouterObjMap) { this.routerIdAndRouterObjMap = routerIdAndRouterObjMap; }
    public Map<Object, DynamicObject> getRouterIdAndRouterObjMapForStruct() { return routerIdAndRouterObjMapForStruct; }
    public void setRouterIdAndRouterObjMapForStruct(Map<Object, DynamicObject> routerIdAndRouterObjMapForStruct) { this.routerIdAndRouterObjMapForStruct = routerIdAndRouterObjMapForStruct; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public Map<Long, List<String>> getManuOrgConfigBomInfoJsStrList() { return manuOrgConfigBomInfoJsStrList; }
    public void setManuOrgConfigBomInfoJsStrList(Map<Long, List<String>> manuOrgConfigBomInfoJsStrList) { this.manuOrgConfigBomInfoJsStrList = manuOrgConfigBomInfoJsStrList; }
    /**
     * On a copy made by Java deserialization this returns null, so readers of such a copy check
     * for null before iterating.
     */
    public Map<Long, DataSet> getManuOrgConfigBomInfoDataSet() { return manuOrgConfigBomInfoDataSet; }
    public void setManuOrgConfigBomInfoDataSet(Map<Long, DataSet> manuOrgConfigBomInfoDataSet) { this.manuOrgConfigBomInfoDataSet = manuOrgConfigBomInfoDataSet; }
}
