package kd.macc.cad.business.config.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Cost calculation dimensions (cad_costcalcdimension).
 */
public class CostObjectService {

    /**
     * Dimension id -> its rule text: the calc rule followed by each entry field and a comma.
     */
    public static Map<Long, String> getDimensionAndRuleMap() {
        Map<Long, String> dimensionAndRuleMap = new HashMap<>(16);
        for (DynamicObject dimension : BusinessDataServiceHelper.load("cad_costcalcdimension", "id,calcrule,entryentity.field", null)) {
            String rule = dimension.getString("calcrule") == null ? "" : dimension.getString("calcrule");
            for (DynamicObject entry : dimension.getDynamicObjectCollection("entryentity")) {
                rule = rule.concat(entry.getString("field")).concat(",");
            }
            dimensionAndRuleMap.put(dimension.getLong("id"), rule);
        }
        return dimensionAndRuleMap;
    }
}
