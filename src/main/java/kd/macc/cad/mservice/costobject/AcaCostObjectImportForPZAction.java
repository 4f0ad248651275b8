/*
 * Builds cost accounting object bills for accounting organizations whose cost centers use the
 * costing method matched by CostObjectEnum.BIZTYPE_PZ. For each organization in the args map, it
 * first looks up that organization's cost centers for this method and stops early for
 * organizations that have none. It then loads the material keys already covered per organization
 * and cost center. Next it walks every conversion config with the same method, checking each
 * source row's converted target bill and generating a cost object from the matching rule. New
 * objects go into one local list, which is appended to the context's cost object bills after all
 * organizations are done.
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

/**
 * 品种法算法-获取数据action
 */
public class AcaCostObjectImportForPZAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(AcaCostObjectImportForPZAction.class);

    @Override
    protected void doExecute() {
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        //核算组织-成本中心
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext()
                .getConfigSrcAndTargetBillsMap();

        // Shared across every organization and config; appending to the context only once at the
        // end keeps the context list unchanged while the loop runs.
        List<DynamicObject> costObjectItems = new ArrayList<>(1_000);
        //遍历核算组织的成本中心
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            //规则
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();

            // The lookup key is the organization id followed directly by the method's string
            // value, for example 100 plus that value; an empty or missing list ends processing for
            // this organization only, because the return exits the lambda rather than doExecute.
            List<Long> acctOrgPZCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters()
                    .get(acctOrgId + CostObjectEnum.BIZTYPE_PZ.getValue());
            if (CadEmptyUtils.isEmpty(acctOrgPZCostCenters)) {
                logger.info("核算组织:{},没有品种法下的成本中心，成本核算对象引入结束！", acctOrgId);
                return;
            }

            // Records the cost centers on the collect report.
            getCostObjectContext().getCollectReport().setPzCostCenters(acctOrgPZCostCenters);

            //核算组织-成本中心-材料
            Map<String, List<String>> existCostObjectMaterialIdsMap = CostObjectHelper
                    .getExistCostObjectMaterialMap(acctOrgId, acctOrgPZCostCenters, false);

            //遍历配置方案
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                    .entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");

                // Configs for any other costing method are skipped before any progress or report
                // entry is written for them.
                if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }

                refreshProgress(String.format(
                        ResManager.loadKDString("正在归集配置方案【%s】的数据...", "AcaCostObjectImportForPZAction_0",
                                "macc-cad-mservice", new Object[0]),
                        config.getString("number")),
                        1, 0, true);

                getCostObjectContext().getCollectReport().logReportDetail(
                        String.format(
                                ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象", "AcaCostObjectImportForPZAction_1",
                                        "macc-cad-mservice", new Object[0]),
                                config.getString("number")));

                //key:成本核算对象来源单[单据体单据]
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();

                // Iterates a list copied from the key set; each key is a source bill row and its
                // value the converted target bill, which may be null.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

                int count = 0;
                for (DynamicObject srcBill : srcBills) {
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    if (targetBillColl == null) {
                        // Error entries are keyed as billno@entryseq@billtype, the same key format
                        // every other error branch below uses.
                        getCostObjectContext()
                                .logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                                .concat("@").concat(srcBill.getString("billtype")),
                                        String.format(ResManager.loadKDString(
                                                "源单【%1$s】行号【%2$s】没有找到对应转换的成本核算对象单据",
                                                "AcaCostObjectImportForPZAction_12",
                                                "macc-cad-mservice", new Object[0]),
                                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    Long costCenterId = targetBillColl.getLong("costcenter.id");

                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        getCostObjectContext()
                                .logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                                .concat("@").concat(srcBill.getString("billtype")),
                                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心",
                                                "AcaCostObjectImportForPZAction_13",
                                                "macc-cad-mservice", new Object[0]),
                                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    // Cost centers outside this method's list are skipped silently, with no error
                    // or tip, since they belong to another costing method.
                    if (!acctOrgPZCostCenters.contains(costCenterId)) {
                        continue;
                    }

                    long material = targetBillColl.getLong("material.masterid");

                    // A zero or empty material master id is rejected. The message names a product
                    // when the source bill is im_materialreqoutbill and a material otherwise.
                    if (CadEmptyUtils.isEmpty(material)) {
                        if ("im_materialreqoutbill".equals(sourcebill)) {
                            getCostObjectContext()
                                    .logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                                    .concat("@").concat(srcBill.getString("billtype")),
                                            String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有维护产品",
                                                    "AcaCostObjectImportForPZAction_14",
                                                    "macc-cad-mservice", new Object[0]),
                                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                        } else {
                            getCostObjectContext()
                                    .logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                                    .concat("@").concat(srcBill.getString("billtype")),
                                            String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有维护物料",
                                                    "AcaCostObjectImportForPZAction_15",
                                                    "macc-cad-mservice", new Object[0]),
                                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                        }

                        continue;
                    }

                    // A null BOM version or auxiliary property counts as 0, so material 5001 with
                    // neither gives the key 5001@0@0.
                    long bomversion = targetBillColl.get("bomversion") == null ? 0L : targetBillColl.getLong("bomversion");

                    long auxpty = targetBillColl.get("auxpty") == null ? 0L : targetBillColl.getLong("auxpty");

                    String mat = String.valueOf(material).concat("@").concat(String.valueOf(bomversion)).concat("@")
                            .concat(String.valueOf(auxpty));
                    //判断是否存在，如果存在不新增

                    List<String> matInfoList = existCostObjectMaterialIdsMap
                            .get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
                    // An existing key only logs a tip, not an error, and the row produces nothing.
                    if (matInfoList != null && matInfoList.contains(mat)) {
                        getCostObjectContext().getCollectReport().logTip(
                                ResManager.loadKDString("提示", "AcaCostObjectImportForPZAction_5",
                                        "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已生成成本核算对象，不再生成",
                                        "AcaCostObjectImportForPZAction_16",
                                        "macc-cad-mservice", new Object[0]),
                                        srcBill.getString("billno"),
                                        srcBill.getString("entryseq")));
                        continue;
                    }

                    //先按 核算组织@成本中心@核算方法@核算维度 查规则，找不到再去掉成本中心查
                    String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
                            .concat(config.getString("calmethod"))
                            .concat("@").concat(config.getString("costcalcdimension.id"));

                    DynamicObject rule = objRules.get(key);

                    if (rule == null) {
                        key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@")
                                .concat(config.getString("costcalcdimension.id"));

                        rule = objRules.get(key);
                    }

                    // No rule under either key is logged as an error for the source row.
                    if (rule == null) {
                        getCostObjectContext()
                                .logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                                .concat("@").concat(srcBill.getString("billtype")),
                                        String.format(
                                                ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本核算对象规则",
                                                        "AcaCostObjectImportForPZAction_17",
                                                        "macc-cad-mservice", new Object[0]),
                                                srcBill.getString("billno"), srcBill.getString("entryseq")));

                        continue;
                    }

                    // A null result counts as a generation failure. It is reported as a tip plus
                    // an info log, not as an error, and is not counted.
                    DynamicObject costObject = generateMeterialCostObjectBySrcBill(acctOrgId, targetBillColl, rule);
                    if (costObject == null) {
                        getCostObjectContext().getCollectReport().logTip(
                                ResManager.loadKDString("提示", "AcaCostObjectImportForPZAction_5",
                                        "macc-cad-mservice", new Object[0]),
                                String.format(
                                        ResManager.loadKDString("源单【%1$s】行号【%2$s】生成成本核算对象失败",
                                                "AcaCostObjectImportForPZAction_18",
                                                "macc-cad-mservice", new Object[0]),
                                        srcBill.getString("billno"), srcBill.getString("entryseq")));

                        logger.info("核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!", acctOrgId,
                                costCenterId, material, rule.getLong("id"));

                        continue;
                    }

                    // Only successfully generated objects are counted; the total is reported per
                    // config after the inner loop.
                    count++;

                    // Recording the new key means a later row, in this config or a later one, with
                    // the same material, BOM version and auxiliary property under the same
                    // organization and cost center is treated as existing and skipped.
                    existCostObjectMaterialIdsMap
                            .computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)),
                                    p -> new ArrayList<>(100))
                            .add(mat);

                    costObjectItems.add(costObject);
                }

                getCostObjectContext().getCollectReport().logCheckDesc(
                        String.format(
                                ResManager.loadKDString("归集配置方案【%1$s】- 生成成本核算对象【%2$s】个。",
                                        "AcaCostObjectImportForPZAction_19", "macc-cad-mservice",
                                        new Object[0]),
                                config.getString("number"), count));

                // Progress is refreshed both before and after each config.
                refreshProgress(String.format(
                        ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "AcaCostObjectImportForPZAction_10",
                                "macc-cad-mservice", new Object[0]),
                        config.getString("number")),
                        1, 0, true);
            }
        });

        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }

}
