package kd.macc.cad.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Cost objects whose costs also arise in cost centers other than their own.
 */
public class MultiPartCcHelper {

    /**
     * Each "costObjectId@costCenterId" adds that cost center to the cost object's incurring cost
     * centers (entry multicostcenter), unless it is the object's own or already there.
     */
    public static void resolveMultipartCc(Set<String> costObjIdAtCostCenters) {
        for (String costObjIdAtCostCenter : costObjIdAtCostCenters) {
            String[] ids = costObjIdAtCostCenter.split("@");
            DynamicObject costObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(ids[0]), "cad_costobject");
            long costCenterId = Long.parseLong(ids[1]);
            if (costObject == null || costCenterId == 0L || costObject.getLong("costcenter") == costCenterId) {
                continue;
            }
            DynamicObjectCollection costCenters = costObject.getDynamicObjectCollection("multicostcenter");
            if (costCenters.stream().noneMatch(row -> row.getLong("costcenter") == costCenterId)) {
                costCenters.addNew().set("costcenter", costCenterId);
                SaveServiceHelper.save(new DynamicObject[]{costObject});
            }
        }
    }
}
