package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * Shared state of a cost object collect run. The start fills the rules and the cost centers per
 * calculation method, the transfer action the converted bills, the import actions the cost objects
 * and product groups, and the save action stores them.
 */
public class CostObjectContext extends CollectReportContext {

    private CostObjectArgs costObjectArgs;

    /**
     * Cost object rules keyed org@costcenter@calmethod@dimension, or org@calmethod@dimension for
     * the rules of the whole org.
     */
    private Map<String, DynamicObject> acctOrgObjRules = new HashMap<>(16);

    /**
     * Keyed by collection config. Each inner map pairs a source row with the cost object converted
     * from it (null where it could not be converted).
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = Maps.newLinkedHashMap();

    /**
     * Config id to its field mapping (target field to source field).
     */
    private Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);

    /**
     * The org id followed by the calculation method value, e.g. "100PZ", to the org's cost
     * centers of that method.
     */
    private Map<String, List<Long>> acctOrgCalmethodCostCenters = new HashMap<>(16);

    private List<DynamicObject> costObjectBills = new ArrayList<>(1000);

    private List<DynamicObject> productGroups = new ArrayList<>(16);

    private List<DynamicObject> updateCostObjectBills = new ArrayList<>(16);

    /**
     * Set by the start to the number of new cost objects; the save action takes off those it drops.
     */
    private int addNum = 0;

    public CostObjectArgs getCostObjectArgs() {
        return costObjectArgs;
    }

    public void setCostObjectArgs(CostObjectArgs costObjectArgs) {
        this.costObjectArgs = costObjectArgs;
    }

    public Map<String, DynamicObject> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return acctOrgCalmethodCostCenters;
    }

    public List<DynamicObject> getCostObjectBills() {
        return costObjectBills;
    }

    public List<DynamicObject> getProductGroups() {
        return productGroups;
    }

    public List<DynamicObject> getUpdateCostObjectBills() {
        return updateCostObjectBills;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }
}
