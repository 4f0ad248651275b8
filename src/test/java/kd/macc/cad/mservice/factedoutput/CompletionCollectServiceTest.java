/*
 * Runs the completion collection on example JSON files and checks the cad_factnedoutputbill rows
 * it saves. Each test loads a file's "data" through CollectHost and runs the "factedoutput" job
 * with its "args". Bills are found by billno, e.g. "MI001-1", and checked for cost object,
 * entries, entry costs and ids. Some tests edit the JSON before the run to remove records, change
 * quantities, narrow the args or add rows.
 */
package kd.macc.cad.mservice.factedoutput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import host.CollectHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.macc.cad.common.base.CollectReport;

class CompletionCollectServiceTest {

    /**
     * App "sca" reads examples/factedoutput-sca.json as UTF-8.
     */
    private static JSONObject example(String app) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("examples", "factedoutput-" + app + ".json")), StandardCharsets.UTF_8));
    }

    /**
     * Loading first resets the store to the file's data, so each test starts from the same rows.
     */
    private static CollectReport run(JSONObject file) throws Exception {
        CollectHost.load(file.getJSONObject("data"));
        return (CollectReport) CollectHost.run("factedoutput", file.getJSONObject("args"));
    }

    /**
     * Returns the first bill with that billno, or null when the run did not save one.
     */
    private static DynamicObject bill(String billNo) {
        return MemoryStore.rows("cad_factnedoutputbill").stream().filter(b -> billNo.equals(b.getString("billno"))).findFirst().orElse(null);
    }

    /**
     * Needs the bill to exist and to have an entry; reads the cost object of its first entry.
     */
    private static long costObject(String billNo) {
        return bill(billNo).getDynamicObjectCollection("entryentity").get(0).getLong("costobject");
    }

    /**
     * Returns the first billentry of the bill at billIndex, for tests that edit it before the run.
     */
    private static JSONObject entry(JSONObject file, String entity, int billIndex) {
        return file.getJSONObject("data").getJSONArray(entity).getJSONObject(billIndex).getJSONArray("billentry").getJSONObject(0);
    }

    @Test
    void acaCustomMethodSavesMatchedRowsWithClassificationAndReportsRowWithoutCostObject() throws Exception {
        CollectReport report = run(example("aca"));
        assertEquals(601L, costObject("MI001-1"));
        assertEquals(91L, bill("MI001-1").getLong("materialgroup"));
        // The row with no audited cost object is reported and gets no bill.
        assertNull(bill("MI001-2"));
        assertTrue(report.toString().contains("error MI001@2@im_mdc_mftmanuinbill: 源单【MI001】行号【2】没有找到已审核的成本核算对象"));
    }

    @Test
    void scaCustomMethodLinksPlannedOutputOfTheOrderAndBuildsEntryCosts() throws Exception {
        CollectReport report = run(example("sca"));
        DynamicObjectCollection entries = bill("MO001-1").getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertEquals(701L, entries.get(0).getLong("plannedoutput"));
        // The first plan takes 8, and the last gets the rest of the completed 12, so 8 + 4 = 12.
        assertEquals(0, new BigDecimal(8).compareTo(entries.get(0).getBigDecimal("qty")));
        // the last plan overshoots the completed 12 and is cut to 4
        assertEquals(0, new BigDecimal(4).compareTo(entries.get(1).getBigDecimal("qty")));
        DynamicObject entryCost = bill("MO001-1").getDynamicObjectCollection("entrycost").get(0);
        // The entry cost amount 360 comes from the example data.
        assertEquals(0, new BigDecimal(360).compareTo(entryCost.getBigDecimal("amount")));
        // the outsourcing flag comes from the plan's cost object 612, not from the row's 611
        assertTrue(entryCost.getBoolean("isoutsource"));
        assertEquals("合同价", entryCost.getString("pricetype"));
        // cost object 612 (cost center 12) now also incurs in cost center 11
        assertEquals(11L, MemoryStore.find("cad_costobject", 612L).getDynamicObjectCollection("multicostcenter").get(0).getLong("costcenter"));
        assertNull(bill("MO001-2"));
        // Only the error prefix is checked for MO001 row 2.
        assertTrue(report.toString().contains("error MO001@2@pom_mftorder: "));
    }

    @Test
    void scaCustomMethodLinksReceiptRowToThePlanOfItsOrderEntry() throws Exception {
        CollectReport report = run(example("sca"));
        DynamicObjectCollection entries = bill("MI101-2").getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals(701L, entries.get(0).getLong("plannedoutput"));
        assertEquals(0, new BigDecimal(5).compareTo(entries.get(0).getBigDecimal("qty")));
        // The linked receipt row must raise no error.
        assertFalse(report.toString().contains("MI101@2"));
    }

    @Test
    void scaReturnGivesNegativeEntryQuantities() throws Exception {
        JSONObject file = example("sca");
        // Completed quantity -12 splits the same way as +12: the entries become -8 and -4.
        file.getJSONObject("data").getJSONArray("pom_mftorder").getJSONObject(0).getJSONArray("billentry").getJSONObject(0).put("stockinqty", -12);
        run(file);
        DynamicObjectCollection entries = bill("MO001-1").getDynamicObjectCollection("entryentity");
        assertEquals(0, new BigDecimal(-8).compareTo(entries.get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(-4).compareTo(entries.get(1).getBigDecimal("qty")));
    }

    @Test
    void batchMethodSavesBillWithItsCostObject() throws Exception {
        run(example("aca"));
        assertEquals(602L, costObject("MI002-1"));
        assertEquals(12L, bill("MI002-1").getLong("costcenter"));
    }

    @Test
    void acaVarietyMethodSavesBillWithItsCostObject() throws Exception {
        run(example("aca"));
        assertEquals(603L, costObject("MI003-1"));
        assertEquals(92L, bill("MI003-1").getLong("materialgroup"));
    }

    @Test
    void acaClassificationMethodSavesBillWithItsCostObject() throws Exception {
        run(example("aca"));
        assertEquals(604L, costObject("MI004-1"));
    }

    @Test
    void secondRunOfTwoOrgsKeepsUnchangedUpdatesChangedAndDeletesBillsWithoutSource() throws Exception {
        run(example("rerun"));
        // After the rerun MI001-1 has no auditor.
        assertNull(bill("MI001-1").get("auditor"));
        // each org keeps its unchanged custom (and batch) bills, with their ids
        assertEquals(9001L, bill("MI001-1").getLong("id"));
        assertEquals(9006L, bill("MI006-1").getLong("id"));
        assertEquals(9005L, bill("MI002-2").getLong("id"));
        assertEquals(9002L, bill("MI002-1").getLong("id"));
        assertEquals(9L, bill("MI002-1").getLong("completeqty"));
        // the custom-method bill whose material changed takes the cost object of the new material
        assertEquals(607L, costObject("MI001-2"));
        assertNull(bill("MI005-1"));
        // Five bills are left after the rerun, MI005-1 not among them.
        assertEquals(5, MemoryStore.rows("cad_factnedoutputbill").size());
    }

    @Test
    void runOfSomeOrderEntriesKeepsBillsOfOtherEntries() throws Exception {
        JSONObject file = example("rerun");
        // Limits the run to order entry 5003, so MI002-1 keeps completeqty 9 and MI005-1 is not
        // deleted.
        file.getJSONObject("args").put("mftOrderEntryIds", new JSONArray("[5003]"));
        run(file);
        assertEquals(9L, bill("MI002-1").getLong("completeqty"));
        assertNotNull(bill("MI005-1"));
    }

    @Test
    void customMethodGoesOnToNextOrgWhenAnOrgHasNone() throws Exception {
        JSONObject file = example("aca");
        // Org 2 comes first and gets one cost center with calmethod "SO"; org 1 must still produce
        // MI001-1.
        file.getJSONObject("args").put("orgIds", new JSONArray("[2, 1]"));
        file.getJSONObject("data").getJSONArray("bos_costcenter").put(new JSONObject("{\"id\": 21, \"accountorg\": 2, \"calmethod\": \"SO\"}"));
        run(file);
        assertEquals(601L, costObject("MI001-1"));
    }

    @Test
    void rowsWithoutCostRecordOrConversionAreReportedAndNotSaved() throws Exception {
        JSONObject file = example("aca");
        // Removing the first two cost records leaves MI001-1 with none, so it is reported and not
        // saved.
        file.getJSONObject("data").getJSONArray("cad_costrecord").remove(0);
        file.getJSONObject("data").getJSONArray("cad_costrecord").remove(0);
        // Clears the material of the fourth bill's first row; MI004-1 must then be reported and
        // not saved.
        entry(file, "im_mdc_mftmanuinbill", 3).put("material", JSONObject.NULL);
        CollectReport report = run(file);
        assertNull(bill("MI001-1"));
        assertTrue(report.toString().contains("error MI001@1@im_mdc_mftmanuinbill: 源单【MI001】行号【1】没有生成成本核算记录"));
        assertNull(bill("MI004-1"));
        assertTrue(report.toString().contains("error MI004@1@im_mdc_mftmanuinbill: "));
        assertNotNull(bill("MI003-1"));
    }

    @Test
    void moreThanNineHundredBillsAreSavedInBatches() throws Exception {
        JSONObject file = example("aca");
        JSONArray rows = file.getJSONObject("data").getJSONArray("im_mdc_mftmanuinbill").getJSONObject(1).getJSONArray("billentry");
        // Copies the first row of the second bill 900 times, with ids 20002 to 20901 and seq 2 to
        // 901; 901 bills plus MI001-1, MI003-1 and MI004-1 give 904.
        for (int i = 2; i <= 901; i++) {
            rows.put(new JSONObject(rows.getJSONObject(0).toMap()).put("id", 20000 + i).put("seq", i));
        }
        run(file);
        assertNotNull(bill("MI002-901"));
        assertEquals(904, MemoryStore.rows("cad_factnedoutputbill").size());
    }
}
