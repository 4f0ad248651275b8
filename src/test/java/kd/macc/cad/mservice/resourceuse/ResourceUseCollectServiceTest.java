/*
 * Runs the resource-use collection on example files and checks the sca_resourceuse rows by bill
 * number and the cost objects they point to. load fills MemoryStore from a file and hands back its
 * args, and run binds those args through CollectHost; running again without load keeps the bills
 * of the earlier run, which the narrowed-run test relies on.
 */
package kd.macc.cad.mservice.resourceuse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import host.CollectHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.macc.cad.common.base.CollectReport;

/**
 * Runs the resource-use start on the example data files.
 */
class ResourceUseCollectServiceTest {

    private static JSONObject load(String file) throws Exception {
        JSONObject example = new JSONObject(new String(Files.readAllBytes(Paths.get("examples", file)), StandardCharsets.UTF_8));
        CollectHost.load(example.getJSONObject("data"));
        return example.getJSONObject("args");
    }

    private static CollectReport run(JSONObject args) throws Exception {
        return (CollectReport) CollectHost.run("resourceuse", args);
    }

    /**
     * First bill with that number, or null when there is none, so asserts can check that a row was
     * not saved.
     */
    private static DynamicObject bill(String billno) {
        return MemoryStore.rows("sca_resourceuse").stream().filter(b -> billno.equals(b.getString("billno"))).findFirst().orElse(null);
    }

    /**
     * Sorted, so comparisons do not depend on store order.
     */
    private static List<String> billNos() {
        return MemoryStore.rows("sca_resourceuse").stream().map(b -> b.getString("billno")).sorted().collect(Collectors.toList());
    }

    @Test
    void workOrderMethodFindsCostObjectBySourceEntry() throws Exception {
        CollectReport report = run(load("resourceuse-collect.json"));
        assertEquals(701L, bill("ZYTZ001-1").getLong("entryentity.costobject"));
        // Another cost center's cost object: the bill's cost center becomes an extra one of it.
        DynamicObject other = bill("ZYTZ001-2");
        assertEquals(12L, other.getLong("costcenter"));
        assertEquals(701L, other.getLong("entryentity.costobject"));
        // The cost object itself now lists cost center 12 under multicostcenter.
        assertEquals(12L, MemoryStore.find("cad_costobject", 701L).getLong("multicostcenter.costcenter"));
        // The adjustment's material (503) gives way to the cost object's product.
        assertEquals(501L, other.getLong("entryentity.material"));
        // No cost object for work order 9009: reported, not saved.
        assertNull(bill("ZYTZ001-3"));
        assertTrue(report.toString().contains("error ZYTZ001@3@sfc_reportresource_adjust: "));
    }

    @Test
    void customMethodFindsCostObjectByRuleFields() throws Exception {
        CollectReport report = run(load("resourceuse-collect.json"));
        assertEquals(13L, bill("ZYTZ002-1").getLong("costcenter"));
        assertEquals(703L, bill("ZYTZ002-1").getLong("entryentity.costobject"));
        assertNull(bill("ZYTZ002-2"));
        assertTrue(report.toString().contains("error ZYTZ002@2@sfc_reportresource_adjust: "));
        // The report line for CU lists only cost center 13.
        assertTrue(report.toString().contains("cost centers CU: [13]\n"));
        // The chain: one transfer, both imports, one save of what both imported.
        assertEquals(Arrays.asList("ZYTZ001-1", "ZYTZ001-2", "ZYTZ002-1"), billNos());
    }

    @Test
    void secondRunUpdatesKeepsAndDeletes() throws Exception {
        run(load("resourceuse-rerun.json"));
        assertEquals(Arrays.asList("ZYTZ002-1", "ZYTZ002-2"), billNos());
        DynamicObject changed = bill("ZYTZ002-1");
        // ZYTZ002-1 keeps its stored id 601 while its qty becomes 8.
        assertEquals(601L, changed.getLong("id"));
        assertEquals(8L, changed.getLong("entryentity.qty"));
        // qty 3.0 against the stored 3 is no change: the bill is not saved again.
        assertNull(bill("ZYTZ002-2").get("modifytime"));
    }

    @Test
    void runNarrowedToOtherWorkOrdersKeepsTheBills() throws Exception {
        JSONObject args = load("resourceuse-collect.json");
        run(args);
        List<String> before = billNos();
        // put hands back args, now also holding order entry 9002; with no reload the store keeps
        // the first run's bills, and the narrowed run must leave them all.
        run(args.put("mftOrderEntryIds", Arrays.asList(9002L)));
        assertEquals(before, billNos());
    }

    @Test
    void givenCostCentersLimitTheRun() throws Exception {
        // Limited to cost center 13, only ZYTZ002-1 is collected and the report has no RO cost
        // center line.
        CollectReport report = run(load("resourceuse-collect.json").put("costCenterIds", Arrays.asList(13L)));
        assertEquals(Arrays.asList("ZYTZ002-1"), billNos());
        assertFalse(report.toString().contains("cost centers RO:"));
    }
}
