/*
 * Runs the material-use collection end to end on example JSON files and checks the collect bills
 * it saves. bills sums up a target entity as billno mapped to "costObject:qty" pairs, and toApp
 * rewrites a file so the same data runs under another app. Tests cover the work-order method's
 * error text per app, the batch, variety, classification and service project methods, and reruns
 * that update, keep or delete bills. Some tests also edit the data or args to check which bills a
 * narrowed run leaves alone.
 */
package kd.macc.cad.mservice.matuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import host.CollectHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.macc.cad.common.base.CollectReport;

/**
 * Material-use collection by collection configs, run from the start on the example data files.
 */
class MatUseConfigCollectTest {

    /**
     * Reads examples/<name> as UTF-8, e.g. "matuse-ro-sca.json".
     */
    static JSONObject file(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8));
    }

    /**
     * Loading first resets the store to the file's data, so each run starts from it.
     */
    static CollectReport run(JSONObject file) throws Exception {
        CollectHost.load(file.getJSONObject("data"));
        return (CollectReport) CollectHost.run("matuse", file.getJSONObject("args"));
    }

    /** Billno -> the bill's cost objects and quantities, e.g. "812:6". */
    static Map<String, String> bills(String entity) {
        // A TreeMap keeps billnos sorted, so toString is stable enough for whole-map comparisons.
        Map<String, String> bills = new TreeMap<>();
        for (DynamicObject bill : MemoryStore.rows(entity)) {
            StringBuilder rows = new StringBuilder();
            // Rows join with commas and quantities are cut to int, so a bill with one row of cost
            // object 812 and qty 6 reads "812:6".
            bill.getDynamicObjectCollection("entryentity").forEach(row -> rows.append(rows.length() > 0 ? "," : "")
                    .append(row.getLong("costobject")).append(':').append(row.getBigDecimal("qty").intValue()));
            bills.put(bill.getString("billno"), rows.toString());
        }
        return bills;
    }

    static void each(JSONObject file, String entity, Consumer<JSONObject> change) {
        JSONArray rows = file.getJSONObject("data").getJSONArray(entity);
        for (int i = 0; i < rows.length(); i++) {
            change.accept(rows.getJSONObject(i));
        }
    }

    /** The same run for another app: its configs, cost objects and collect bill. */
    static JSONObject toApp(JSONObject file, String app) {
        // The app has to change in the args, the configs' appnum and target bill, and the cost
        // objects alike; aca targets "aca_matusecollect".
        file.getJSONObject("args").put("appNum", app);
        each(file, "cad_collconfig", config -> config.put("appnum", app).put("targetbill", app + "_matusecollect"));
        each(file, "cad_costobject", costObject -> costObject.put("appnum", app));
        return file;
    }

    @Test
    void workOrderMethodCollectsRowsWithCostObjectAndReportsTheOthersForSca() throws Exception {
        CollectReport report = run(file("matuse-ro-sca.json"));
        assertEquals("{QT001-1=801:5}", bills("sca_matusecollect").toString());
        // The sca message adds "且未结算" (not yet settled); for aca, the same row's message leaves it
        // out.
        assertTrue(report.toString().contains("error QT002@0@im_otheroutbill: 源单【QT002】没有找到已审核且未结算的成本核算对象\n"));
    }

    @Test
    void workOrderMethodForAcaReportsTheMissingCostObjectWithoutSettlement() throws Exception {
        JSONObject file = toApp(file("matuse-ro-sca.json"), "aca");
        CollectReport report = run(file);
        assertEquals("{QT001-1=801:5}", bills("aca_matusecollect").toString());
        assertTrue(report.toString().contains("error QT002@0@im_otheroutbill: 源单【QT002】没有找到已审核的成本核算对象\n"));
    }

    @Test
    void batchMethodMatchesTheCostObjectOnEveryRuleField() throws Exception {
        CollectReport report = run(file("matuse-config-aca.json"));
        // Batch matches every rule field: LL101 matches cost object 811, and LL102 has another
        // production number, so it is reported and gets no bill.
        assertEquals("811:4", bills("aca_matusecollect").get("LL101-1"));
        // LL102 has the material of cost object 811 but another production number
        assertTrue(report.toString().contains("error LL102@1@im_materialreqoutbill: "));
        assertTrue(!bills("aca_matusecollect").containsKey("LL102-1"));
        // The report lists the cost centers of each method, here [202] for FP.
        assertTrue(report.toString().contains("cost centers FP: [202]\n"));
    }

    @Test
    void varietyMethodCollectsItsCostCenterOnly() throws Exception {
        CollectReport report = run(file("matuse-config-aca.json"));
        assertEquals("812:6", bills("aca_matusecollect").get("LL103-1"));
        assertTrue(report.toString().contains("cost centers PZ: [203]\n"));
    }

    @Test
    void classificationMethodDropsTheBillWithoutCostObject() throws Exception {
        CollectReport report = run(file("matuse-config-aca.json"));
        assertEquals("813:7", bills("aca_matusecollect").get("LL104-1"));
        assertTrue(report.toString().contains("error LL105@1@im_materialreqoutbill: 源单【LL105】没有找到已审核的成本核算对象\n"));
        // Of the bills, only LL101-1, LL103-1 and LL104-1 are saved.
        assertEquals(3, bills("aca_matusecollect").size());
    }

    @Test
    void serviceProjectAndWorkOrderCollectPerOrg() throws Exception {
        CollectReport report = run(file("matuse-eca.json"));
        // Each of the three matched rows gets its own bill; LL304 is reported.
        assertEquals("{LL301-1=821:3, LL302-1=822:4, LL303-1=823:5}", bills("eca_matusecollect").toString());
        assertTrue(report.toString().contains("error LL304@1@im_materialreqoutbill: "));
        assertTrue(report.toString().contains("cost centers SP: [301]\n"));
    }

    @Test
    void secondRunUpdatesChangedKeepsUnchangedAndDeletesGone() throws Exception {
        CollectReport report = run(file("matuse-config-aca.json"));
        assertEquals("{LL101-1=811:4, LL103-1=812:6, LL104-1=813:7}", bills("aca_matusecollect").toString());
        // An unchanged bill keeps a null modifier, the changed bill 9003 gets modifier 1, and one
        // bill whose source is gone is deleted.
        assertEquals(null, MemoryStore.find("aca_matusecollect", 9001L).get("modifier"));
        assertEquals(1L, MemoryStore.find("aca_matusecollect", 9003L).getLong("modifier"));
        assertTrue(report.toString().contains("删除来源已不存在的归集单【1】条"));
    }

    @Test
    void aConfigSkippedForItsDimensionKeepsItsBills() throws Exception {
        run(file("matuse-rerun-aca.json"));
        // Bills of the config skipped for its dimension stay next to the new ones.
        assertEquals("{QT001-1=801:5, QT004-1=813:7, QT005-1=812:6}", bills("aca_matusecollect").toString());
    }

    @Test
    void theWorkOrderMethodLeavesTheBillOfAClassificationCostCenter() throws Exception {
        run(file("matuse-rerun-aca.json"));
        // Bill 9201 of a classification cost center keeps its bizdate after the work-order run.
        assertEquals("2026-12-04", new SimpleDateFormat("yyyy-MM-dd")
                .format(MemoryStore.find("aca_matusecollect", 9201L).getDate("bizdate")));
    }

    @Test
    void aConfigRunLeavesTheBillsOfTheSystemImport() throws Exception {
        JSONObject file = file("matuse-config-aca.json");
        JSONArray bills = file.getJSONObject("data").getJSONArray("aca_matusecollect");
        // Copies the third bill under id 9007 with source type im_materialreqoutbill; that copy
        // must survive while 9005 is deleted.
        bills.put(new JSONObject(bills.getJSONObject(2).toString()).put("id", 9007).put("billno", "LL198-1")
                .put("srcbilltype", "im_materialreqoutbill"));
        run(file);
        assertTrue(MemoryStore.find("aca_matusecollect", 9007L) != null);
        assertEquals(null, MemoryStore.find("aca_matusecollect", 9005L));
    }

    @Test
    void aRunLimitedToOrderEntriesLeavesTheOtherBills() throws Exception {
        JSONObject file = file("matuse-ro-sca.json");
        // A bill of cost object 809 with no qty, outside order entry 7001, must remain; it shows
        // as "809:0".
        file.getJSONObject("data").put("sca_matusecollect", new JSONArray().put(new JSONObject()
                .put("id", 9101).put("billno", "QT900-1").put("org", 100).put("appnum", "sca").put("costcenter", 201)
                .put("sourcebillid", 1900).put("entryentity", new JSONArray().put(new JSONObject().put("costobject", 809)))));
        file.getJSONObject("args").put("mftOrderEntryIds", new JSONArray().put(7001));
        run(file);
        assertEquals("{QT001-1=801:5, QT900-1=809:0}", bills("sca_matusecollect").toString());
    }
}
