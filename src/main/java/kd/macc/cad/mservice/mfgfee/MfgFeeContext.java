/*
 * Holds the mutable state shared by the fee import actions: the run arguments, the prepared
 * source-to-target bills per collection config, the merged bills to save and the bill ids to
 * delete. Getters hand out the live collections, so actions fill and read them in place. One
 * action adds merged bills and delete ids; a later one deletes and saves them and stores the
 * count.
 */
package kd.macc.cad.mservice.mfgfee;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

public class MfgFeeContext extends CollectReportContext {

    private MfgFeeArgs mfgFeeArgs;

    /**
     * Merged bills waiting to be saved. When this list and the delete set are both empty, the save
     * step does nothing.
     */
    private List<DynamicObject> mfgFeeBills = new ArrayList<>(512);

    public Map<Long, Set<String>> getCostAccountBillTypeMap() {
        return costAccountBillTypeMap;
    }

    public List<DynamicObject> getMfgFeeBills() {
        return mfgFeeBills;
    }

    public Set<Long> getDeleteMfgBillIds() {
        return deleteMfgBillIds;
    }

    /**
     * Ids of earlier bills to delete before saving. It is a set, so a bill queued twice is deleted
     * once.
     */
    private Set<Long> deleteMfgBillIds = new HashSet<>(512);

    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    /**
     * For each collection config, maps each source bill to the fee bill prepared from it.
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newHashMap();

    /**
     * Maps a cost account id to the source bill types seen for it during import.
     */
    private Map<Long, Set<String>> costAccountBillTypeMap = new HashMap<>(16);

    /**
     * 异常终止执行
     */
    private boolean continueExecute = true;

    /**
     * Number of bills saved, set only after a successful save.
     */
    private int addNum = 0;

    /**
     * 异常信息
     */
    private Map<String, String> responseInfo = new HashMap<>(16);

    /**
     * Maps a config id to the mapping whose keys are read as cost object fields.
     */
    private Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);

    /**
     * Maps a config id to the mapping whose keys are fee bill fields that are queried and compared
     * against existing bills.
     */
    private Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);

    public List<DynamicObject> getCostObjects() {
        return costObjects;
    }

    public List<DynamicObject> getUpdateCostObjects() {
        return updateCostObjects;
    }

    private List<DynamicObject> costObjects = Lists.newArrayListWithExpectedSize(16);

    private List<DynamicObject> updateCostObjects = Lists.newArrayListWithExpectedSize(16);

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public MfgFeeArgs getMfgFeeArgs() {
        return mfgFeeArgs;
    }

    public void setMfgFeeArgs(MfgFeeArgs mfgFeeArgs) {
        this.mfgFeeArgs = mfgFeeArgs;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() { return acctOrgObjRules; }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

}
