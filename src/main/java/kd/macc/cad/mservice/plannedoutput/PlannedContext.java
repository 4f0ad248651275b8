package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.dto.MftOrderLog;

/**
 * Shared state of the planned-output actions. The start fills the args, the cost centers and the
 * rules; the transfer fills the converted bills and mappings; the import actions fill the bills
 * to save, which the save action stores. Getters return live collections.
 */
public class PlannedContext extends CollectReportContext {

    private PlannedArgs plannedArgs;

    /** Accounting org to its cost centers. */
    private Map<Long, Set<Long>> acctOrgCostCentersMap = new HashMap<>(16);

    /** The org id followed by a calculation method value, to the cost centers of that method. */
    private Map<String, List<Long>> acctOrgCalmethodCostCenters = new HashMap<>(16);

    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    /** Cost calculation dimension id to its rule text. */
    private Map<Long, String> dimensionAndRuleMap = new HashMap<>(16);

    /** Keyed by collection config; each inner map pairs a source row with its converted bill. */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new HashMap<>(16);

    private Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);

    private Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);

    private List<DynamicObject> planOutPutBills = new ArrayList<>(512);

    /** Source bill id-entry id to the change and split logs of that order entry. */
    private Map<String, Set<MftOrderLog>> createPlanDataByLogMap = new HashMap<>(16);

    private int addNum = 0;

    private int updateNum = 0;

    public PlannedArgs getPlannedArgs() {
        return plannedArgs;
    }

    public void setPlannedArgs(PlannedArgs plannedArgs) {
        this.plannedArgs = plannedArgs;
    }

    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return acctOrgCalmethodCostCenters;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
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

    public List<DynamicObject> getPlanOutPutBills() {
        return planOutPutBills;
    }

    public Map<String, Set<MftOrderLog>> getCreatePlanDataByLogMap() {
        return createPlanDataByLogMap;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public int getUpdateNum() {
        return updateNum;
    }

    public void setUpdateNum(int updateNum) {
        this.updateNum = updateNum;
    }
}
