package kd.macc.cad.business.config.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.CollectHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.base.CollectReport;

class CollConfigEngineTest {

    @BeforeEach
    void load() throws Exception {
        CollectHost.load(new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/engine-data.json")), StandardCharsets.UTF_8)));
    }

    private Map<DynamicObject, DynamicObject> convert(TransferResult result) {
        assertEquals(1, result.getConfigSrcAndTargetBillMap().size());
        return result.getConfigSrcAndTargetBillMap().values().iterator().next();
    }

    private TransferResult run(List<Long> mftOrderEntryIds) {
        return CollConfigEngine.buildEngine(100L, null, null, new Long[0], new Long[]{200L, 201L}, "cad_costobject",
                new HashMap<>(), "aca").getTargetDynamicObject(new CollectReport(), mftOrderEntryIds);
    }

    @Test
    void mapsEachSourceRowOfTheOrgsCostCentersAndNullsARowThatCannotConvert() {
        TransferResult result = run(null);
        List<DynamicObject> srcBills = new ArrayList<>(convert(result).keySet());
        assertEquals(2, srcBills.size());
        DynamicObject srcBill = srcBills.get(0);
        assertEquals(11L, srcBill.getLong("entryId"));
        assertEquals("1", srcBill.getString("entryseq"));
        assertEquals("im_mdc_mftmanuinbill", srcBill.getString("billtype"));
        DynamicObject target = convert(result).get(srcBill);
        assertEquals("IN01-1", target.getString("billno"));
        assertEquals(100L, target.getLong("org"));
        assertEquals(200L, target.getLong("costcenter.id"));
        assertEquals(300L, target.getLong("material.id"));
        assertEquals("P1", target.getString("producenum"));
        assertEquals("billentry.material", result.getCollConfigMappingMap().get(1L).get("material"));
        assertEquals("billentry.manuentryid", result.getCollConfigRuleMappingMap().get(1L).get("probill"));

        assertNull(convert(result).get(srcBills.get(1)));
        List<Map<String, Object>> messages = result.getConfigTransferResultMap().values().iterator().next();
        assertEquals(Collections.singleton("tip"), messages.get(0).keySet());
    }

    @Test
    void aRunLimitedToOrderEntriesTakesOnlyTheirRows() {
        Map<DynamicObject, DynamicObject> srcAndTargets = convert(run(Collections.singletonList(502L)));
        assertEquals(1, srcAndTargets.size());
        assertEquals(12L, srcAndTargets.keySet().iterator().next().getLong("entryId"));
    }
}
