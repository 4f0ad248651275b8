/*
 * Drives the manufacturing-fee collection through CollectHost on example files and checks the
 * cad_mfgfeebill rows left in MemoryStore. Every test calls CollectHost.load before run, because
 * run only binds the args and never loads data; load empties the store first, so no test sees
 * another's rows. bill picks one bill by cost center, expense item and source bill id, and
 * setAmount edits a stored expense bill between two runs so the second run sees changed source
 * rows.
 */
package kd.macc.cad.mservice.mfgfee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import host.CollectHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;

class MfgFeeCollectServiceTest {

    private static JSONObject example(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8));
    }

    /**
     * Returns the report as text so tests can search it for the imported count and hints.
     */
    private static String run(JSONObject file) throws Exception {
        return CollectHost.run("mfgfee", file.getJSONObject("args")).toString();
    }

    private static List<DynamicObject> bills() {
        return MemoryStore.rows("cad_mfgfeebill");
    }

    /** The stored bill of a cost center, expense item and source bill id. */
    private static DynamicObject bill(long costCenter, long expenseItem, String srcBillId) {
        List<DynamicObject> found = bills().stream().filter(b -> b.getLong("costcenter") == costCenter
                && b.getLong("expenseitem") == expenseItem && srcBillId.equals(b.getString("srcbillid")))
                .collect(Collectors.toList());
        // Fails unless exactly one bill has the three keys, naming them as
        // costCenter@expenseItem@srcBillId, so a split or missing bill shows up here.
        assertEquals(1, found.size(), costCenter + "@" + expenseItem + "@" + srcBillId);
        return found.get(0);
    }

    /**
     * Sets the amount of each row with the given seq in expense bill 7001 as found in the store;
     * the tests that call it expect the next run to read the new amount.
     */
    private static void setAmount(long seq, String amount) {
        MemoryStore.find("er_expensebill", "7001").getDynamicObjectCollection("expenseentryentity").stream()
                .filter(row -> row.getLong("seq") == seq).forEach(row -> row.set("amount", new BigDecimal(amount)));
    }

    @Test
    void mergesFeeRowsIntoOneBillPerDimension() throws Exception {
        JSONObject file = example("mfgfee-merge.json");
        CollectHost.load(file.getJSONObject("data"));
        assertTrue(run(file).contains("引入制造费用归集单【4】张"));
        assertEquals(4, bills().size());
        DynamicObject merged = bill(21, 31, "7001");
        // Rows of bill 7001 with cost center 21 and expense item 31 add up to one bill of 300.50;
        // compareTo ignores scale, so 300.5 passes too.
        assertEquals(0, new BigDecimal("300.50").compareTo(merged.getBigDecimal("totalamount")));
        assertEquals("EB001", merged.getString("srcbillnum"));
        assertEquals(1212L, merged.getLong("period"));
        assertEquals(1L, merged.getLong("currency"));
        assertEquals("er", merged.getDynamicObjectCollection("mulsrcsys").get(0).getString("fbasedataid"));
        // allocmold differs per group: C for 21/31, B for 22/31, A for 23/32.
        assertEquals("C", merged.getString("allocmold"));
        assertEquals("B", bill(22, 31, "7001").getString("allocmold"));
        assertEquals("A", bill(23, 32, "7001").getString("allocmold"));
        // The same cost center and expense item from source 7002 give a bill of their own.
        assertEquals(0, new BigDecimal("70").compareTo(bill(21, 31, "7002").getBigDecimal("totalamount")));
        // +30 and -30 cancel out; a row without expense item or cost center makes no bill.
        assertTrue(bills().stream().noneMatch(b -> b.getLong("expenseitem") == 32 && b.getLong("costcenter") == 22
                || b.getLong("expenseitem") == 0 || b.getLong("costcenter") == 0));
    }

    @Test
    void secondRunReplacesOnlyTheChangedBills() throws Exception {
        JSONObject file = example("mfgfee-merge.json");
        CollectHost.load(file.getJSONObject("data"));
        run(file);
        Object changedId = bill(21, 31, "7001").getPkValue();
        List<Object> keptIds = bills().stream().map(DynamicObject::getPkValue).filter(id -> !id.equals(changedId))
                .collect(Collectors.toList());
        // Raising row 2 to 250.00 moves the total from 300.50 to 350.50, so that row held 200.00
        // before.
        setAmount(2, "250.00");
        assertTrue(run(file).contains("引入制造费用归集单【1】张"));
        assertEquals(4, bills().size());
        DynamicObject replaced = bill(21, 31, "7001");
        // The changed bill comes back with a new id, while each of the other three keeps its id
        // and is not counted as imported.
        assertNotEquals(changedId, replaced.getPkValue());
        assertEquals(0, new BigDecimal("350.50").compareTo(replaced.getBigDecimal("totalamount")));
        keptIds.forEach(id -> assertTrue(MemoryStore.find("cad_mfgfeebill", id) != null));
    }

    @Test
    void failedSaveKeepsTheBillItWouldReplace() throws Exception {
        JSONObject file = example("mfgfee-rerun.json");
        file.getJSONObject("args").remove("costAccountCurrencyMap");
        CollectHost.load(file.getJSONObject("data"));
        assertThrows(KDBizException.class, () -> {
            // CollectHost.run calls collect through reflection, which wraps the thrown exception
            // in InvocationTargetException; rethrowing the cause lets assertThrows see the
            // KDBizException.
            try {
                run(file);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        // Both stored bills are still there and 801 keeps its 300.50, so nothing was deleted
        // before the failed save.
        assertEquals(2, bills().size());
        assertEquals(0, new BigDecimal("300.50").compareTo(MemoryStore.find("cad_mfgfeebill", "801").getBigDecimal("totalamount")));
    }

    @Test
    void runForAnotherAppLeavesThatAppsBills() throws Exception {
        JSONObject file = example("mfgfee-rerun.json");
        file.getJSONObject("args").put("appNum", "aca");
        file.getJSONObject("data").getJSONArray("cad_collconfig").getJSONObject(0).put("appnum", "aca");
        CollectHost.load(file.getJSONObject("data"));
        run(file);
        assertEquals(4, bills().size());
        // The run adds two aca bills, bringing the count to four.
        assertEquals(2, bills().stream().filter(b -> "aca".equals(b.getString("appnum"))).count());
        // The sca bills stored before are another app's.
        assertTrue(MemoryStore.find("cad_mfgfeebill", "801") != null && MemoryStore.find("cad_mfgfeebill", "802") != null);
    }

    @Test
    void unconvertedRowAndRowOfAnotherCostAccountAreLeftOut() throws Exception {
        JSONObject file = example("mfgfee-skiprows.json");
        CollectHost.load(file.getJSONObject("data"));
        String report = run(file);
        // Row 2 of EB001 has an empty amount and only gives a hint; the single bill of 100.50
        // comes from the rows still in scope.
        assertTrue(report.contains("提示: 源单【EB001】行号【2】的【expenseentryentity.amount】为空，无法转换"), report);
        assertEquals(1, bills().size());
        assertEquals(0, new BigDecimal("100.50").compareTo(bill(21, 31, "7001").getBigDecimal("totalamount")));
    }

    @Test
    void sourceRowsOfTwoConfigsAreImportedOnce() throws Exception {
        JSONObject file = example("mfgfee-merge.json");
        JSONArray configs = file.getJSONObject("data").getJSONArray("cad_collconfig");
        // The config copy gets its own id and number; copying through toString leaves the first
        // config unchanged.
        configs.put(new JSONObject(configs.getJSONObject(0).toString()).put("id", 502).put("number", "MF-02"));
        CollectHost.load(file.getJSONObject("data"));
        run(file);
        assertEquals(4, bills().size());
        // Still 300.50, not 601.00: a source row picked up by both configs is counted once.
        assertEquals(0, new BigDecimal("300.50").compareTo(bill(21, 31, "7001").getBigDecimal("totalamount")));
    }

    @Test
    void matchedCostObjectSeparatesTheBillAndIsFoundAgain() throws Exception {
        JSONObject file = example("mfgfee-merge.json");
        JSONObject data = file.getJSONObject("data");
        // The rule maps the cost object's material to the source row's material, so rows can match
        // a cost object by it.
        data.getJSONArray("cad_collconfig").getJSONObject(0).put("ruleentryentity", new JSONArray()
                .put(new JSONObject().put("costobjfield", "material").put("srcfield", "expenseentryentity.material")));
        data.getJSONArray("er_expensebill").getJSONObject(0).getJSONArray("expenseentryentity").getJSONObject(0).put("material", 61);
        // org.json reads this text leniently, so keys and values need no quotes; the cost object
        // matches cost center 21 and the material 61 just set on the first row.
        data.put("cad_costobject", new JSONArray().put(new JSONObject("{id: 601, org: 100, costcenter: 21, material: 61, "
                + "billstatus: C, appnum: aca}")));
        CollectHost.load(data);
        run(file);
        List<DynamicObject> split = bills().stream().filter(b -> b.getLong("costcenter") == 21 && b.getLong("expenseitem") == 31
                && "7001".equals(b.getString("srcbillid"))).collect(Collectors.toList());
        assertEquals(2, split.size());
        DynamicObject withCostObject = split.get(split.get(0).getLong("costobject") == 601 ? 0 : 1);
        assertEquals(601, withCostObject.getLong("costobject"));
        assertEquals(0, new BigDecimal("100.50").compareTo(withCostObject.getBigDecimal("totalamount")));
        // A second run imports nothing and the count stays at five, so the bill with the cost
        // object is matched to its stored bill instead of being replaced.
        assertTrue(run(file).contains("引入制造费用归集单【0】张"));
        assertEquals(5, bills().size());
    }

    @Test
    void groupOfMoreThanEightyFiveRowsIsSplit() throws Exception {
        JSONObject file = example("mfgfee-merge.json");
        JSONArray rows = file.getJSONObject("data").getJSONArray("er_expensebill").getJSONObject(1).getJSONArray("expenseentryentity");
        // Adds 89 rows of 1.00, seq 2 to 90, to the second expense bill, all in cost center 21 and
        // expense item 31, so that group holds more than 85 rows.
        for (int seq = 2; seq <= 90; seq++) {
            rows.put(new JSONObject().put("seq", seq).put("costcenter", 21).put("expenseitem", 31).put("amount", new BigDecimal("1.00")));
        }
        CollectHost.load(file.getJSONObject("data"));
        run(file);
        // A second run replaces all parts, and no earlier part stays beside them.
        run(file);
        List<BigDecimal> totals = bills().stream().filter(b -> "7002".equals(b.getString("srcbillid")))
                .map(b -> b.getBigDecimal("totalamount").stripTrailingZeros()).sorted().collect(Collectors.toList());
        // The parts sum to 159, the 70 of bill 7002 plus the 89 new rows, and only two parts for
        // 7002 remain after the second run.
        assertEquals("[5, 154]", totals.toString());
    }

    @Test
    void billOfAGroupNowTotallingZeroIsDeleted() throws Exception {
        JSONObject file = example("mfgfee-merge.json");
        CollectHost.load(file.getJSONObject("data"));
        run(file);
        // Zeroing row 3 brings the cost center 22 group to a zero total.
        setAmount(3, "0");
        assertTrue(run(file).contains("引入制造费用归集单【0】张"));
        // The run imports nothing and the bill of that group is deleted, leaving three of the
        // four.
        assertEquals(3, bills().size());
        assertTrue(bills().stream().noneMatch(b -> b.getLong("costcenter") == 22));
    }
}
