/*
 * Runs the planned-output collection on example files and checks the cad_plannedoutputbill rows by
 * bill number. load reads a file into the field file, loads its data into MemoryStore and runs
 * once; run binds the args of whatever file holds, so another run reuses the store as the last run
 * left it, while CollectHost.load on the data starts afresh. Several tests edit the args or stored
 * rows between runs to check what a rerun updates, keeps or deletes.
 */
package kd.macc.cad.mservice.plannedoutput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import host.CollectHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.macc.cad.common.base.CollectReport;

/**
 * Each job of the planned-output collection through its start, on the example data files.
 */
class PlannedCollectServiceTest {

    private static final String BILL = "cad_plannedoutputbill";

    /**
     * Set by load or directly by a test; run reads its args, so it must be set before any run.
     */
    private JSONObject file;

    private CollectReport load(String name) throws Exception {
        file = new JSONObject(new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8));
        CollectHost.load(file.getJSONObject("data"));
        return run();
    }

    private CollectReport run() throws Exception {
        return (CollectReport) CollectHost.run("plannedoutput", file.getJSONObject("args"));
    }

    /**
     * Keyed by billno in store order; a later row with the same number would replace an earlier
     * one in the map.
     */
    private static Map<String, DynamicObject> bills() {
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        MemoryStore.rows(BILL).forEach(bill -> bills.put(bill.getString("billno"), bill));
        return bills;
    }

    /**
     * Compares with compareTo, so 70 and 70.00 are equal; the field name is the failure message.
     */
    private static void assertQty(int expected, DynamicObject bill, String field) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(bill.getBigDecimal(field)), field);
    }

    @Test
    void workOrderMethodFromOrdersFollowsSplitAndChangeLogs() throws Exception {
        CollectReport report = load("plannedoutput-ro.json");
        Map<String, DynamicObject> bills = bills();
        assertQty(70, bills.get("MO-001-1"), "wipqty");
        assertEquals(401L, bills.get("MO-001-1").getLong("costobject.id"));
        // The suffix 5101 of this number matches its srcbillentryid, and it shares cost object 401
        // with MO-001-1.
        DynamicObject split = bills.get("MO-001-1-5101");
        assertQty(40, split, "qty");
        assertQty(40, split, "wipqty");
        assertEquals(401L, split.getLong("costobject.id"));
        assertEquals(5101L, split.getLong("srcbillentryid"));
        assertQty(10, bills.get("MO-001-2-5102"), "qty");
        assertEquals(403L, bills.get("OM-001-1").getLong("costobject.id"));
        // Row 3 of MO-001 gives no bill and is reported as an error instead.
        assertFalse(bills.containsKey("MO-001-3"));
        assertTrue(report.toString().contains("error MO-001@3@pom_mftorder: 源单【MO-001】"));
    }

    @Test
    void workOrderMethodFromOtherSourcesOnFullRunsOnly() throws Exception {
        load("plannedoutput-ro.json");
        assertEquals(401L, bills().get("PL-001-1").getLong("costobject.id"));
        file.getJSONObject("args").put("mftOrderEntryIds", new JSONArray("[5001]"));
        // Reloading clears the bills of the first run, so PL-001-1 is missing only because the run
        // limited to entry 5001 does not collect it.
        CollectHost.load(file.getJSONObject("data"));
        run();
        assertTrue(bills().containsKey("MO-001-1"));
        assertFalse(bills().containsKey("PL-001-1"));
    }

    @Test
    void varietyMethodForOrderAndOtherSources() throws Exception {
        CollectReport report = load("plannedoutput-pz.json");
        Map<String, DynamicObject> bills = bills();
        assertEquals(3, bills.size());
        assertEquals(411L, bills.get("MO-011-1").getLong("costobject.id"));
        assertQty(25, bills.get("MO-011-1-5111"), "qty");
        assertEquals(411L, bills.get("PL-011-1").getLong("costobject.id"));
        assertTrue(report.toString().contains("error MO-011@2@pom_mftorder: "));
        // On fresh data with appNum sca, the run gives no bills at all.
        file.getJSONObject("args").put("appNum", "sca");
        CollectHost.load(file.getJSONObject("data"));
        run();
        assertTrue(bills().isEmpty());
    }

    @Test
    void customMethodFromAnySource() throws Exception {
        CollectReport report = load("plannedoutput-cu.json");
        assertEquals(421L, bills().get("PL-021-1").getLong("costobject.id"));
        assertQty(70, bills().get("PL-021-1"), "wipqty");
        assertEquals(1, bills().size());
        assertTrue(report.toString().contains("error PL-021@2@pom_planorder: "));
    }

    @Test
    void runLimitedToOrderEntriesRecollectsJustThose() throws Exception {
        load("plannedoutput-entries.json");
        Map<String, DynamicObject> bills = bills();
        // The entries file recollects MO-001-2 at qty 60 and still leaves OM-001-1 and the split
        // bill in the store.
        assertQty(60, bills.get("MO-001-2"), "qty");
        assertEquals("A", bills.get("MO-001-4").getString("closestatu"));
        assertTrue(bills.containsKey("OM-001-1"));
        assertTrue(bills.containsKey("MO-001-1-5101"));
    }

    @Test
    void secondRunUpdatesKeepsAndDeletes() throws Exception {
        CollectReport report = load("plannedoutput-rerun.json");
        Map<String, DynamicObject> bills = bills();
        assertEquals(5, bills.size());
        // MO-001-1 has no createtime, while the split bill and MO-001-2 keep their stored ids 802
        // and 803.
        assertNull(bills.get("MO-001-1").get("createtime"));
        assertEquals(802L, bills.get("MO-001-1-5101").getLong("id"));
        assertQty(60, bills.get("MO-001-2"), "qty");
        assertEquals(803L, bills.get("MO-001-2").getLong("id"));
        assertEquals("B", bills.get("MO-001-4").getString("closestatu"));
        assertEquals("B", bills.get("MO-001-5").getString("closestatu"));
        // OM-001-1 is deleted, two bills are closed with B, and the report mentions a manual
        // close.
        assertFalse(bills.containsKey("OM-001-1"));
        assertTrue(report.toString().contains("手工关闭"));
    }

    @Test
    void varietyRerunKeepsLogBillsAndLimitedRunKeepsOtherOrdersBills() throws Exception {
        load("plannedoutput-pz.json");
        // No reload between runs, so each run sees the bills already stored and the count must
        // neither grow nor shrink.
        run();
        assertEquals(3, bills().size());
        // Limited to order entry 5011, the run keeps the bills of other entries.
        file.getJSONObject("args").put("mftOrderEntryIds", new JSONArray("[5011]"));
        run();
        assertEquals(3, bills().size());
    }

    @Test
    void repeatedRunKeepsItsBillsOnceAndFollowsLogQuantities() throws Exception {
        load("plannedoutput-ro.json");
        Map<String, DynamicObject> first = bills();
        CollectReport report = run();
        assertEquals(first.keySet(), bills().keySet());
        // Same numbers and the same id for the split bill: the second run matches its stored bills
        // instead of adding copies, and reports no data change.
        assertEquals(first.get("MO-001-1-5101").getLong("id"), bills().get("MO-001-1-5101").getLong("id"));
        assertTrue(report.toString().contains("没有数据变化"));
        // Log 9001 feeds MO-001-1-5101: moving its qty to 45 moves the bill from 40 to 45.
        MemoryStore.find("pom_mftorderlog", 9001L).set("qty", new BigDecimal(45));
        run();
        assertEquals(first.keySet(), bills().keySet());
        assertQty(45, bills().get("MO-001-1-5101"), "qty");
    }

    @Test
    void storedBillsMatchBySourceRowNotByNumber() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("examples", "plannedoutput-rerun.json")),
                StandardCharsets.UTF_8)).getJSONObject("data");
        JSONObject other = data.getJSONArray(BILL).getJSONObject(2);
        // The third stored bill now names source 1999, so it keeps its number but no longer
        // matches its source row.
        other.put("srcbillid", 1999);
        // The file field gets args only, so run works on the data loaded just below.
        file = new JSONObject().put("args", new JSONObject("{\"acctOrgId\": 1, \"appNum\": \"sca\"}"));
        CollectHost.load(data);
        CollectReport report = run();
        assertTrue(report.toString().contains("已存在相同编码"));
        // No bill for source 1001 entry 5002 is added beside the one holding its number.
        assertFalse(MemoryStore.rows(BILL).stream().anyMatch(bill -> bill.getLong("srcbillid") == 1001L
                && bill.getLong("srcbillentryid") == 5002L));
    }

    @Test
    void otherSourceRowChangedWithoutCostObjectKeepsItsBill() throws Exception {
        load("plannedoutput-ro.json");
        DynamicObject row = MemoryStore.find("pom_planorder", 3001L).getDynamicObjectCollection("billentry").get(0);
        row.set("qty", new BigDecimal(70));
        // With qty 70 and order entry 5999, the row is reported as an error and its bill keeps the
        // qty 60 it had.
        row.set("mftorderentry", 5999L);
        CollectReport report = run();
        assertTrue(report.toString().contains("error PL-001@1@pom_planorder: "));
        assertQty(60, bills().get("PL-001-1"), "qty");
    }

    @Test
    void varietyRowsChangedWithoutCostObjectKeepTheirBills() throws Exception {
        load("plannedoutput-pz.json");
        // Material 302 on the first rows of both sources leads to errors, and both bills keep
        // material 301.
        MemoryStore.find("pom_mftorder", 1011L).getDynamicObjectCollection("billentry").get(0).set("material", 302L);
        MemoryStore.find("pom_planorder", 3011L).getDynamicObjectCollection("billentry").get(0).set("material", 302L);
        String report = run().toString();
        assertTrue(report.contains("error MO-011@1@pom_mftorder: ") && report.contains("error PL-011@1@pom_planorder: "), report);
        assertEquals(301L, bills().get("MO-011-1").getLong("material"));
        assertEquals(301L, bills().get("PL-011-1").getLong("material"));
    }
}
