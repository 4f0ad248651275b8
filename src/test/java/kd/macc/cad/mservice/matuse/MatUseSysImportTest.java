/*
 * Runs the batch cover import of material-use bills on the example files, using the run, file and
 * bills helpers of MatUseConfigCollectTest, and checks the stored aca_matusecollect bills by
 * number and the report text. Each test edits its own parsed copy of the JSON before running, so
 * the files on disk stay as they are.
 */
package kd.macc.cad.mservice.matuse;

import static kd.macc.cad.mservice.matuse.MatUseConfigCollectTest.bills;
import static kd.macc.cad.mservice.matuse.MatUseConfigCollectTest.file;
import static kd.macc.cad.mservice.matuse.MatUseConfigCollectTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.macc.cad.common.base.CollectReport;

/**
 * The cover system import of material requisition issue bills for the batch method, run from the
 * start on the example data files.
 */
class MatUseSysImportTest {

    @Test
    void coverImportCollectsTheRowsInScopeAndUpdatesTheEarlierBillOfEachEntry() throws Exception {
        CollectReport report = run(file("matuse-sysimport-aca.json"));
        // LL401's two entries update their own earlier bills; LL403 has a business type not to
        // collect, LL404 is out of the date scope, LL405 is not audited
        assertEquals("{LL401-1=831:5, LL401-2=831:3, LL402-1=0:5}", bills("aca_matusecollect").toString());
        assertEquals(1L, MemoryStore.find("aca_matusecollect", 9401L).getLong("modifier"));
        // LL402 row 1 is collected as LL402-1 and is also reported as an error; only the prefix of
        // that message is fixed here.
        assertTrue(report.toString().contains("error LL402@1: "));
    }

    @Test
    void anUnchangedAuditDateLeavesTheBillAsItIs() throws Exception {
        JSONObject file = file("matuse-sysimport-aca.json");
        // Only the audit date of the first stored bill changes, and with it LL401-1 is expected at
        // 831:4 instead of the 831:5 of the first test.
        file.getJSONObject("data").getJSONArray("aca_matusecollect").getJSONObject(0).put("nsrcauditdate", "2026-12-05");
        run(file);
        assertEquals("831:4", bills("aca_matusecollect").get("LL401-1"));
    }

    @Test
    void aBillWithTheNumberOfAnotherSourceIsNotCollectedTwice() throws Exception {
        JSONObject file = file("matuse-sysimport-aca.json");
        JSONObject earlier = file.getJSONObject("data").getJSONArray("aca_matusecollect").getJSONObject(0);
        // The first stored bill takes the number LL402-1 but another source id, 1999, so the
        // number clashes while the source differs.
        earlier.put("billno", "LL402-1").put("sourcebillid", 1999).put("nsrcauditdate", "2026-12-01");
        run(file);
        // Exactly one row may carry LL402-1 after the run, so no second bill of that number is
        // added beside the renamed one.
        assertEquals(1, MemoryStore.rows("aca_matusecollect").stream()
                .filter(bill -> "LL402-1".equals(bill.getString("billno"))).count());
    }

    @Test
    void multiFactoryTakesOnlyTheOrgsTheUserMayUse() throws Exception {
        run(file("matuse-sysimport-multifactory-aca.json"));
        assertEquals("{LL401-1=831:5}", bills("aca_matusecollect").toString());
        assertEquals(300L, MemoryStore.rows("aca_matusecollect").get(0).getLong("manuorg"));
    }

    @Test
    void multiFactoryRejectsARowOfAnOrgWithoutProduction() throws Exception {
        JSONObject file = file("matuse-sysimport-multifactory-aca.json");
        // The second bos_org row loses its production role and manuOrgs narrows the run to org
        // 300, so LL401 row 1 is rejected with the error below instead of being collected.
        file.getJSONObject("data").getJSONArray("bos_org").getJSONObject(1).put("isproduction", false);
        file.getJSONObject("args").put("manuOrgs", new JSONArray().put(300));
        CollectReport report = run(file);
        assertEquals("{}", bills("aca_matusecollect").toString());
        assertTrue(report.toString().contains("error LL401@1: 需求组织无生产组织职能或没有委托生产组织\n"));
    }

    @Test
    void anOrgWithoutCollectionParametersStopsTheRun() throws Exception {
        CollectReport report = run(file("matuse-sysimport-noparam-aca.json"));
        assertTrue(report.toString().contains("error: 引入失败。组织总部核算组织在成本参数中未设置成本归集参数。"));
        // LL401-1 keeps 831:4, and the next assert checks that the save step never shows in the
        // report.
        assertEquals("{LL401-1=831:4}", bills("aca_matusecollect").toString());
        assertTrue(!report.toString().contains("保存归集到的材料耗用归集单"));
    }

    @Test
    void noSourceRowsDeletesTheEarlierBillsOfTheBatchCostCenters() throws Exception {
        JSONObject file = file("matuse-sysimport-nosource-aca.json");
        JSONArray bills = file.getJSONObject("data").getJSONArray("aca_matusecollect");
        // The copy goes through toString so that editing it leaves the first stored bill alone; it
        // differs only in id 9501 and cost center 209.
        bills.put(new JSONObject(bills.getJSONObject(0).toString()).put("id", 9501).put("costcenter", 209));
        run(file);
        // The original bill is deleted while the copy of cost center 209 is kept, so the deletion
        // covers only the run's cost centers.
        assertEquals("[9501]", MemoryStore.rows("aca_matusecollect").stream().map(b -> b.getPkValue().toString())
                .collect(java.util.stream.Collectors.toList()).toString());
    }
}
