package kd.macc.cad.mservice.matuse;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * What one import (a config, or a source entity of the system import) produced: the bills to
 * save, the collect bills that existed before it, the cost objects it matched and its cost centers.
 */
public class MatUseResultArgs {

    private DynamicObjectCollection existCostObjects;

    private List<DynamicObject> newBillList;

    private DynamicObject[] oldMatUseCollects;

    private Set<Long> impCostCenters;

    public void setExistCostObjects(DynamicObjectCollection existCostObjects) {
        this.existCostObjects = existCostObjects;
    }

    public void setNewBillList(List<DynamicObject> newBillList) {
        this.newBillList = newBillList;
    }

    public void setOldMatUseCollects(DynamicObject[] oldMatUseCollects) {
        this.oldMatUseCollects = oldMatUseCollects;
    }

    public void setImpCostCenters(Set<Long> impCostCenters) {
        this.impCostCenters = impCostCenters;
    }
}
