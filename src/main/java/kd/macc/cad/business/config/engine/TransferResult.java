package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the collection-config engine hands back for one org: per config, each source row and the
 * target object converted from it (null where the row could not be converted), the field mapping
 * and the cost object rule mapping of each config id, and each config's messages.
 */
public class TransferResult {

    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new LinkedHashMap<>(16);

    private final Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);

    private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);

    private final Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = new LinkedHashMap<>(16);

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    public Map<DynamicObject, List<Map<String, Object>>> getConfigTransferResultMap() {
        return configTransferResultMap;
    }

    void addMessage(DynamicObject config, String type, String message) {
        Map<String, Object> msg = new HashMap<>(2);
        msg.put(type, message);
        configTransferResultMap.computeIfAbsent(config, k -> new ArrayList<>()).add(msg);
    }
}
