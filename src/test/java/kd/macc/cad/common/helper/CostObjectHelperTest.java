package kd.macc.cad.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.CollectHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.base.CollectReport;

class CostObjectHelperTest {

    private TransferResult result;

    @BeforeEach
    void load() throws Exception {
        CollectHost.load(new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/engine-data.json")), StandardCharsets.UTF_8)));
        result = CollConfigEngine.buildEngine(100L, null, null, new Long[0], new Long[]{200L, 201L}, "cad_costobject",
                null, "aca").getTargetDynamicObject(new CollectReport(), null);
    }

    private DynamicObject firstSrcBill() {
        return result.getConfigSrcAndTargetBillMap().values().iterator().next().keySet().iterator().next();
    }

    @Test
    void aStoredCostObjectAndASourceRowWithTheSameRuleValuesMeet() {
        Map<String, String> ruleMapping = new java.util.LinkedHashMap<>(result.getCollConfigRuleMappingMap().get(1L));
        ruleMapping.remove("probill");
        String fields = String.join(",", ruleMapping.keySet());
        Map<String, Map<Integer, DynamicObject>> exist = CostObjectHelper.getExistCostObjectMap(100L, Arrays.asList(200L, 201L), fields, "aca");
        Map<Integer, DynamicObject> ofCostCenter = exist.get("100200");
        assertEquals(1, ofCostCenter.size(), "only the audited cost object of the cost center");
        DynamicObject srcBill = firstSrcBill();
        assertEquals(900L, ofCostCenter.get(CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, ruleMapping)).getLong("id"));
        DynamicObject target = result.getConfigSrcAndTargetBillMap().values().iterator().next().get(srcBill);
        assertTrue(ofCostCenter.containsKey(CostObjectHelper.getCostObjectHashCode(target, fields, ",")));
        assertTrue(exist.containsKey("100201"));
    }

    @Test
    void withNoCostCentersTheKeyIsTheOrgAloneAndTheEntriesLimitIt() {
        Map<String, Map<Integer, DynamicObject>> exist = CostObjectHelper.getExistCostObjectMap(100L, null, "probill", "aca",
                Collections.singletonList(501L));
        assertEquals(Collections.singleton("100"), exist.keySet());
        Map<Integer, DynamicObject> ofOrg = exist.get("100");
        String probillField = result.getCollConfigRuleMappingMap().get(1L).get("probill");
        assertEquals(900L, ofOrg.get(firstSrcBill().getString(probillField).hashCode()).getLong("id"));
        assertFalse(ofOrg.values().stream().anyMatch(costObject -> costObject.getLong("id") == 901L));
    }
}
