/*
 * Builds cost objects for the calculation method whose value is CostObjectEnum.BIZTYPE_SO, one
 * accounting org at a time, from the source-to-target bill pairs that collection configs have
 * already converted. For each org it narrows to that org's cost centers under this method, walks
 * only configs with the same calmethod, and checks each target row for cost center, material and
 * production number. It then drops rows whose material key already has a cost object, resolves a
 * rule and generates the object. The cost object context supplies args, configs, rules, report and
 * error log throughout. Results build up in a local list that is added to the context's cost
 * object bills only after every org is done.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ScaCostObjectImportForFPAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(ScaCostObjectImportForFPAction.class);

    @Override
    protected void doExecute() {
        // The args supply the org-to-cost-center map that drives the outer loop; its keys decide
        // which orgs are processed.
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();

        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();

        // A single list gathers cost objects from every org and config; 1000 is only an initial
        // capacity, not a limit.
        List<DynamicObject> costObjectItems = new ArrayList<>(1000);

        // Inside this lambda, return skips only the current org and moves on to the next map
        // entry.
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
            // The lookup key is the org id joined directly to the BIZTYPE_SO value with no
            // separator, so the context map must be keyed the same way.
            List<Long> acctOrgSimpleCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_SO.getValue());
            // An org with no cost centers under this method is logged and skipped; no configs are
            // processed for it.
            if (CadEmptyUtils.isEmpty(acctOrgSimpleCostCenters)) {
                logger.info("核算组织:{},没有分批法下的成本中心，分批法成本核算对象引入结束！", acctOrgId);
                return;
            }

            getCostObjectContext().getCollectReport().setFpCostCenters(acctOrgSimpleCostCenters);

            // Keyed by org id joined directly to cost center id, with no separator; the lookup and
            // the record below must build the key the same way.
            Map<String, List<String>> existCostObjectUnSettleMaterialMap = CostObjectHelper.getExistCostObjectMaterialMapForFP(acctOrgId, acctOrgSimpleCostCenters, collectionArgs.getAppNum());
            // Configs are revisited for every org, so a row whose cost center falls outside the
            // current org's list is handled when its own org comes up.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                // The source bill id is read only to choose between the product and material
                // wording when the material is missing.
                String sourcebill = config.getString("sourcebill.id");
                if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                refreshProgress(String.format(ResManager.loadKDString("正在归集配置方案【%s】的数据..." , "ScaCostObjectImportForFPAction_0", "macc-cad-mservice"),
                        config.getString("number")), 1, 0, true);
                getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象", "ScaCostObjectImportForFPAction_1", "macc-cad-mservice"), config.getString("number")));
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // Rows are iterated from a snapshot of the keys, and each key's target bill is
                // looked up again below.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

                // Reset for each config, so the summary logged after the loop covers only this
                // config's rows.
                int count = 0;
                for (DynamicObject srcBill : srcBills) {
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    // A source row without a converted target bill is logged under the key
                    // billno@entryseq@billtype and skipped.
                    if (targetBillColl == null) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                        .concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的成本核算对象单据", "ScaCostObjectImportForFPAction_13", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    Long costCenterId = targetBillColl.getLong("costcenter.id");
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                        .concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心", "ScaCostObjectImportForFPAction_14", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq"))
                        );
                        continue;
                    }
                    // Cost centers outside this org's list for the method are skipped silently,
                    // with no error entry.
                    if (!acctOrgSimpleCostCenters.contains(costCenterId)) {
                        continue;
                    }
                    // Material is read by master id, so the duplicate key below is built on the
                    // master id rather than a per-org material id.
                    long material = targetBillColl.getLong("material.masterid");
                    if (CadEmptyUtils.isEmpty(material)) {
                        // Rows from im_materialreqoutbill report a missing product; every other
                        // source reports a missing material.
                        if ("im_materialreqoutbill".equals(sourcebill)) {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                    .concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有维护产品", "ScaCostObjectImportForFPAction_15", "macc-cad-mservice"),
                                            srcBill.getString("billno"), srcBill.getString("entryseq")));
                        } else {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                            .concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有维护物料", "ScaCostObjectImportForFPAction_16", "macc-cad-mservice"),
                                            srcBill.getString("billno"), srcBill.getString("entryseq")));
                        }
                        continue;
                    }
                    String produceNum = targetBillColl.getString("producenum");
                    // The production number is required for every app, even for sca, whose key
                    // below uses the period instead.
                    if (CadEmptyUtils.isEmpty(produceNum)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                        .concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有维护生产编号", "ScaCostObjectImportForFPAction_17", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    // A null bomversion or auxpty becomes 0, so rows without them still give a
                    // fixed key part rather than failing in getLong.
                    long bomversion = targetBillColl.get("bomversion") == null ? 0 : targetBillColl.getLong("bomversion");
                    long auxpty = targetBillColl.get("auxpty") == null ? 0 : targetBillColl.getLong("auxpty");
                    String mat = "";
                    // The key is material@bomversion@auxpty@period for sca and
                    // material@bomversion@auxpty@producenum otherwise. For example, material 101,
                    // no bomversion, auxpty 7 and producenum P1 give 101@0@7@P1.
                    if ("sca".equals(collectionArgs.getAppNum())){
                        mat=String.valueOf(material).concat("@").concat(String.valueOf(bomversion)).concat("@").concat(String.valueOf
                                (auxpty)).concat("@").concat(targetBillColl.getString("period"));
                    }else {
                        mat = String.valueOf(material).concat("@").concat(String.valueOf(bomversion)).concat("@")
                                .concat(String.valueOf(auxpty)).concat("@").concat(targetBillColl.getString("producenum"));
                    }

                    // Org 1 with cost center 23 looks up the list under "123".
                    List<String> matInfoList = existCostObjectUnSettleMaterialMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
                    // A match means a cost object already exists for this material key, either
                    // from before the run or from an earlier row, so only a tip is logged.
                    if (matInfoList != null && matInfoList.contains(mat)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "ScaCostObjectImportForFPAction_5", "macc-cad-mservice"),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已生成成本核算对象，不再生成", "ScaCostObjectImportForFPAction_18", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    // The rule is looked up first at cost-center level, for example
                    // 1@23@calmethod@dimension id. If nothing is found, it falls back to the
                    // org-level key that leaves out the cost center.
                    String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId))
                            .concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod"))
                                .concat("@").concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }
                    // With neither key matched, the row is logged as an error; nothing is created
                    // for it.
                    if (rule == null) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                        .concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本核算对象规则", "ScaCostObjectImportForFPAction_19", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // The generator gets the org id, the target row and the chosen rule; a null
                    // result is treated as a failure below.
                    DynamicObject costObject = generateMeterialCostObjectBySrcBill(acctOrgId, targetBillColl, rule);
                    if (costObject == null) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "ScaCostObjectImportForFPAction_5", "macc-cad-mservice"),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】生成成本核算对象失败", "ScaCostObjectImportForFPAction_20", "macc-cad-mservice"),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));
                        // The rule is non-null here because the rule check above already skipped that case.
                        logger.info("核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!", acctOrgId, costCenterId, material, rule.getLong("id"));
                        continue;
                    }
                    // Counts only cost objects actually created for this config; the total is
                    // written to the report after the loop.
                    count++;
                    // Recording the key under the same org-plus-cost-center key used by the lookup
                    // makes later rows with the same key, in this or any later config, hit the
                    // duplicate check for this org.
                    existCostObjectUnSettleMaterialMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)), p -> new ArrayList<>()).add(mat);
                    costObjectItems.add(costObject);
                }
                // The summary is written even when count is 0, so every config that passed the
                // calmethod filter appears in the report.
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案【%1$s】- 生成成本核算对象【%2$s】个。", "ScaCostObjectImportForFPAction_21", "macc-cad-mservice"),
                        config.getString("number"), count));
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "ScaCostObjectImportForFPAction_10", "macc-cad-mservice"), config.getString("number")),
                        1, 0, true);
            }
        });
        // Objects are added to the context only here, after all orgs finish; an exception thrown
        // earlier leaves the context's bill list unchanged.
        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }
}
