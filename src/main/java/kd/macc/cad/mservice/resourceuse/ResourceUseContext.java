package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * Shared state of the resource-use actions. The start fills the args, the rules, the dimension
 * rules and the cost centers of each org and calculation method; the transfer fills the config
 * maps; the import actions fill the bills to save and the extra cost centers of cost objects.
 */
public class ResourceUseContext extends CollectReportContext {

    private ResourceUseArgs resourceUseArgs;

    /**
     * Cost object rules, keyed "org@costCenter@calmethod@dimension" and "org@calmethod@dimension".
     */
    private Map<String, DynamicObject> rulesMap = new HashMap<>(16);

    /**
     * Keyed by collection config. Each inner map pairs a source row with the bill converted from it.
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new LinkedHashMap<>(16);

    private Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);

    private Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);

    private Map<Long, String> dimensionAndRuleMap = new HashMap<>(16);

    /**
     * Org id followed by the calculation method value, with no separator, to its cost centers.
     */
    private Map<String, List<Long>> orgMethodCostCenters = new HashMap<>(16);

    /**
     * "costObjectId@costCenterId" of cost objects whose cost also arises in another cost center.
     */
    private Set<String> costObjCcSet = new HashSet<>(16);

    private List<DynamicObject> importBillList = new ArrayList<>(512);

    private int addCount = 0;

    private int updateCount = 0;

    public ResourceUseArgs getResourceUseArgs() {
        return resourceUseArgs;
    }

    public void setResourceUseArgs(ResourceUseArgs resourceUseArgs) {
        this.resourceUseArgs = resourceUseArgs;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    public Set<String> getCostObjCcSet() {
        return costObjCcSet;
    }

    public List<DynamicObject> getImportBillList() {
        return importBillList;
    }

    public int getAddCount() {
        return addCount;
    }

    public void setAddCount(int addCount) {
        this.addCount = addCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }
}
