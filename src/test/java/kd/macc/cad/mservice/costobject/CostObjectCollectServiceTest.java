/*
 * Runs the cost object collection end to end on example JSON files. Each run loads the file's
 * "data" into the in-memory store through CollectHost, then runs the "costobject" job with the
 * file's "args". Assertions read back cad_costobject and cad_productintogroup rows and lines of
 * the report text. rerun skips the load, so a second run sees the rows the first one saved. Tests
 * cover the aca, sca and eca methods, reruns, a missing rule, failed saves and batching.
 */
package kd.macc.cad.mservice.costobject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import host.CollectHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.macc.cad.common.base.CollectReport;

class CostObjectCollectServiceTest {

    /**
     * The path is relative to the working directory; job "aca" reads examples/costobject-aca.json
     * as UTF-8.
     */
    private static JSONObject read(String job) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("examples/costobject-" + job + ".json")), StandardCharsets.UTF_8));
    }

    /**
     * Loading resets the store to the file's data before the run, so tests do not see each other's
     * rows.
     */
    private static CollectReport run(JSONObject file) throws Exception {
        CollectHost.load(file.getJSONObject("data"));
        return rerun(file);
    }

    /**
     * The store is not reloaded here, so rows saved by an earlier run stay in place.
     */
    private static CollectReport rerun(JSONObject file) throws Exception {
        return (CollectReport) CollectHost.run("costobject", file.getJSONObject("args"));
    }

    /** The new cost objects of a cost center, as "billno material [producenum|period|project]". */
    private static List<String> saved(long costCenter, String extra) {
        // Only rows with a source bill number count, so rows already in the file's data without
        // one are left out; with extra "producenum" a row reads like "MO-002-3 301 P01".
        return MemoryStore.rows("cad_costobject").stream()
                .filter(o -> o.getLong("costcenter") == costCenter && o.getString("srcbillnumber") != null)
                .map(o -> o.getString("billno") + " " + o.getLong("material") + (extra == null ? "" : " " + o.getString(extra)))
                .collect(Collectors.toList());
    }

    /**
     * Returns every report line starting with "error <key>: ", joined by newlines, or "" when none
     * match; in these tests the key is source bill number, row and source entity, e.g.
     * "MO-001@3@pom_mftorder".
     */
    private static String error(CollectReport report, String key) {
        return Arrays.stream(report.toString().split("\n")).filter(line -> line.startsWith("error " + key + ": ")).collect(Collectors.joining("\n"));
    }

    @Test
    void acaVarietyMethod() throws Exception {
        CollectReport report = run(read("aca"));
        assertEquals("[MO-001-1 301]", saved(201, null).toString());
        // get(1) depends on store order and takes the second cost object row; the fields are
        // joined into one string so a mismatch shows them all at once.
        DynamicObject costObject = MemoryStore.rows("cad_costobject").get(1);
        assertEquals("100 C aca MO-001 1 7011 产品A", costObject.getLong("org") + " " + costObject.getString("billstatus") + " "
                + costObject.getString("appnum") + " " + costObject.getString("srcbillnumber") + " " + costObject.getInt("srcbillrow")
                + " " + costObject.getLong("probill") + " " + costObject.getString("name"));
        assertTrue(error(report, "MO-001@3@pom_mftorder").contains("没有维护物料"));
        assertTrue(error(report, "MO-001@4@pom_mftorder").contains("没有找到对应的成本中心"));
        // The totals cover the whole aca file: 6 cost objects and 2 product groups saved, none
        // updated.
        assertTrue(report.toString().contains("  保存成功成本核算对象【6】个；保存/更新成功产品组【2】个；更新成功【0】个成本核算对象。"));
    }

    @Test
    void acaClassificationMethod() throws Exception {
        run(read("aca"));
        // A missing bomversion prints as "null" and is compared as 0.
        assertEquals("[MO-002-1 302 0, MO-002-2 302 9]", saved(202, "bomversion").toString().replace(" null", " 0"));
        List<DynamicObject> groups = MemoryStore.rows("cad_productintogroup");
        // The second product group holds material 302, and every cost object of center 202 must
        // point at its id.
        assertEquals(302L, groups.get(1).getLong("material"));
        assertTrue(MemoryStore.rows("cad_costobject").stream().filter(o -> o.getLong("costcenter") == 202L)
                .allMatch(o -> o.getLong("productgroup") == groups.get(1).getLong("id")));
    }

    @Test
    void acaBatchMethod() throws Exception {
        CollectReport report = run(read("aca"));
        assertEquals("[MO-002-3 301 P01, MO-002-4 301 P02]", saved(203, "producenum").toString());
        assertTrue(error(report, "MO-002@5@pom_mftorder").contains("没有维护生产编号"));
    }

    @Test
    void scaBatchMethodByPeriod() throws Exception {
        CollectReport report = run(read("sca"));
        // Rows 2 and 4 already have cost objects and are skipped with a hint, so only rows 1 and 3
        // are saved, with periods 1 and 2.
        assertEquals("[MO-101-1 301 1, MO-101-3 301 2]", saved(211, "period").toString());
        assertTrue(report.toString().contains("  提示: 源单【MO-101】行号【2】已生成成本核算对象，不再生成"));
        assertTrue(report.toString().contains("  提示: 源单【MO-101】行号【4】已生成成本核算对象，不再生成"));
        assertTrue(error(report, "MO-101@5@pom_mftorder").contains("没有维护物料"));
    }

    @Test
    void ecaServiceProject() throws Exception {
        CollectReport report = run(read("eca"));
        assertEquals("[SO-001-1 301 PRJ-1-服务A, SO-001-3 301 PRJ-2-服务A]", saved(221, "name").toString());
        assertTrue(report.toString().contains("  保存成功成本核算对象【5】个；更新成功【0】个成本核算对象。"));
        // No product groups are made for eca.
        assertTrue(MemoryStore.rows("cad_productintogroup").isEmpty());
    }

    @Test
    void ecaServiceWorkOrder() throws Exception {
        CollectReport report = run(read("eca"));
        assertEquals("[SO-001-4 302 SO-001, SO-002-1 302 SO-002]", saved(222, "srcbillnumber").toString());
        assertTrue(error(report, "SO-001@6@eca_serviceorder").contains("没有找到对应的成本中心"));
    }

    @Test
    void otherMethodInEveryApp() throws Exception {
        // The eca run reloads the data, so saved(223) sees only that run's rows.
        run(read("aca"));
        assertEquals("[MO-002-6 303 MO-002-产品C]", saved(204, "name").toString());
        CollectReport report = run(read("eca"));
        assertEquals("[SO-001-7 301 7217]", saved(223, "probill").toString());
        assertTrue(report.toString().contains("  提示: 源单【SO-002】行号【2】生成成本核算对象失败,【】为空"));
    }

    @Test
    void secondOtherMethodConfigOnOneDimensionFindsTheCostObjectOfTheFirst() throws Exception {
        // The second config on the same dimension finds the cost object of the first, so it
        // creates 0.
        String report = run(read("eca")).toString();
        assertTrue(report.contains("  提示: 源单【SO-001】行号【7】已生成成本核算对象，不再生成"));
        assertTrue(report.contains("  归集配置方案【ECA-CU2】- 生成成本核算对象【0】个。"));
    }

    @Test
    void secondRunFindsTheSavedCostObjectsAndGroups() throws Exception {
        // For each app, a rerun on the saved rows must save nothing and leave both row counts
        // unchanged.
        for (String job : new String[]{"aca", "sca", "eca"}) {
            JSONObject file = read(job);
            run(file);
            int costObjects = MemoryStore.rows("cad_costobject").size();
            int groups = MemoryStore.rows("cad_productintogroup").size();
            CollectReport report = rerun(file);
            assertTrue(report.toString().contains("  保存成功成本核算对象【0】个"), job);
            assertEquals(costObjects, MemoryStore.rows("cad_costobject").size(), job);
            assertEquals(groups, MemoryStore.rows("cad_productintogroup").size(), job);
        }
    }

    @Test
    void rowWithoutRuleIsReportedAndNotSaved() throws Exception {
        JSONObject file = read("aca");
        // Drops the third rule, so the rows that need it in cost center 203 get an error and no
        // cost object.
        file.getJSONObject("data").getJSONArray("cad_costobjectrule").remove(2);
        CollectReport report = run(file);
        assertEquals("[]", saved(203, null).toString());
        assertTrue(error(report, "MO-002@3@pom_mftorder").contains("没有找到对应的成本核算对象规则"));
    }

    @Test
    void costObjectsOfAFailedProductGroupAreDroppedAndReported() throws Exception {
        // The metadata is shared, so the added required field is removed in finally; with it,
        // product group saves fail and only MO-002-6, which has no group, is saved.
        List<String> required = EntityMetadataCache.getDataEntityType("cad_productintogroup").getRequired();
        required.add("name");
        try {
            CollectReport report = run(read("aca"));
            assertEquals("[MO-002-6 303]", saved(204, null).toString());
            assertEquals(1, MemoryStore.rows("cad_costobject").stream().filter(o -> o.getString("srcbillnumber") != null).count());
            assertTrue(error(report, "MO-002@4@pom_mftorder").contains("name 不能为空"));
            assertTrue(report.toString().contains("  保存成功成本核算对象【1】个；保存/更新成功产品组【0】个；更新成功【0】个成本核算对象。"));
        } finally {
            required.remove("name");
        }
    }

    @Test
    void failedCostObjectSaveStopsTheRun() throws Exception {
        // CollectHost.run surfaces the failure wrapped in an InvocationTargetException, so the
        // test rethrows its cause for assertThrows to see the KDBizException.
        List<String> required = EntityMetadataCache.getDataEntityType("cad_costobject").getRequired();
        required.add("manuorg");
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> {
                try {
                    run(read("sca"));
                } catch (InvocationTargetException wrapped) {
                    throw wrapped.getCause();
                }
            });
            assertTrue(e.getMessage().contains("MO-101-1：manuorg 不能为空"));
        } finally {
            required.remove("manuorg");
        }
    }

    @Test
    void manyCostObjectsAreSavedInBatches() throws Exception {
        // Replaces every order with one order of 1200 rows, all of center 201 and material 301,
        // each with its own bomversion; all 1200 must be saved, under one product group.
        JSONObject file = read("aca");
        JSONArray rows = new JSONArray();
        for (int i = 1; i <= 1200; i++) {
            rows.put(new JSONObject().put("seq", i).put("costcenter", 201).put("material", 301).put("bomversion", i));
        }
        file.getJSONObject("data").put("pom_mftorder", new JSONArray().put(new JSONObject().put("billno", "MO-9").put("billentry", rows)));
        CollectReport report = run(file);
        assertEquals(1200, saved(201, null).size());
        assertTrue(report.toString().contains("  保存成功成本核算对象【1200】个；保存/更新成功产品组【1】个；更新成功【0】个成本核算对象。"));
    }
}
