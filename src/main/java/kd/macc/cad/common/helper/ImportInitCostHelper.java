package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The cost records of source bills (cad_costrecord: srcbillid, material, costsubelement, amount)
 * and the entry costs that the completed-output bills take from them.
 */
public class ImportInitCostHelper {

    /** Source bill id -> its cost records. */
    public static Map<Long, List<DynamicObject>> getCostRecordMap(DynamicObject[] sourceBills) {
        Set<Long> srcBillIds = new HashSet<>(16);
        for (DynamicObject sourceBill : sourceBills) {
            srcBillIds.add(sourceBill.getLong("id"));
        }
        Map<Long, List<DynamicObject>> costRecordMap = new HashMap<>(16);
        for (DynamicObject costRecord : BusinessDataServiceHelper.load("cad_costrecord", "id,srcbillid,material,costsubelement,amount",
                new QFilter[]{new QFilter("srcbillid", "in", srcBillIds)})) {
            costRecordMap.computeIfAbsent(costRecord.getLong("srcbillid"), k -> new ArrayList<>()).add(costRecord);
        }
        return costRecordMap;
    }

    /**
     * One entry cost row (entrycost) per cost record of the bill's material: its sub-element and
     * amount, whether the material is outsourced (by its cost object), and for an outsourced
     * material the org's outsourcing price type.
     */
    public static void createEntryCost(DynamicObject bill, List<DynamicObject> costRecords, Map<Long, String> outSourcePrice,
                                       Map<Long, Boolean> outSourceMaterialMap) {
        long materialId = bill.getLong("material");
        boolean isOutSource = Boolean.TRUE.equals(outSourceMaterialMap.get(materialId));
        for (DynamicObject costRecord : costRecords) {
            if (costRecord.getLong("material") != materialId) {
                continue;
            }
            DynamicObject entryCost = bill.getDynamicObjectCollection("entrycost").addNew();
            entryCost.set("material", materialId);
            entryCost.set("costsubelement", costRecord.getLong("costsubelement"));
            entryCost.set("amount", costRecord.getBigDecimal("amount"));
            entryCost.set("isoutsource", isOutSource);
            entryCost.set("pricetype", isOutSource ? outSourcePrice.get(materialId) : null);
        }
    }
}
