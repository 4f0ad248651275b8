package kd.macc.cad.mservice.factedoutput;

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
 * Shared state of the completed-output actions. The start fills the args, the org's cost centers
 * and the rules; the transfer action fills the converted bills and the config mappings; the
 * import actions fill the bills to save and the extra cost centers, which the save action reads.
 */
public class CompletionContext extends CollectReportContext {

    private CompletionArgs completionArgs;

    /**
     * Getters return these live collections and there are no setters, so actions add to them in
     * place.
     */
    private Map<Long, Set<Long>> acctOrgCostCentersMap = new LinkedHashMap<>(16);

    /**
     * Cost centers keyed by the org id followed by the calculation method's value.
     */
    private Map<String, List<Long>> orgMethodCostCenters = new HashMap<>(16);

    private Map<String, DynamicObject> rulesMap = new HashMap<>(16);

    private Map<Long, String> dimensionAndRuleMap = new HashMap<>(16);

    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new LinkedHashMap<>(16);

    private Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);

    private Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);

    private List<DynamicObject> factnedBills = new ArrayList<>(512);

    /**
     * "costObjectId@costCenterId" of cost objects whose bills come from another cost center.
     */
    private Set<String> costObjCcSet = new HashSet<>(16);

    private int addNum = 0;

    private int updateNum = 0;

    public CompletionArgs getCompletionArgs() {
        return completionArgs;
    }

    public void setCompletionArgs(CompletionArgs completionArgs) {
        this.completionArgs = completionArgs;
    }

    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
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

    public List<DynamicObject> getFactnedBills() {
        return factnedBills;
    }

    public Set<String> getCostObjCcSet() {
        return costObjCcSet;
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
