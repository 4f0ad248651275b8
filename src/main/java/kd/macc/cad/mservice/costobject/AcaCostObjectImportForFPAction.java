/*
 * Builds cost objects for every accounting organization from configured source bills, keeping only
 * configurations and cost centers whose calculation method equals the CostObjectEnum.BIZTYPE_SO
 * value. For each organization it loads that organization's matching cost centers and the identity
 * keys of cost objects that already exist there, then walks each matching configuration's
 * source-bill-to-target-bill map. Each source row passes a chain of checks (target bill, cost
 * center, material, production number, duplicate, rule) and any failure is logged to the context
 * and the row is skipped. Survivors are turned into cost objects by
 * generateMeterialCostObjectBySrcBill. All results are gathered locally and handed to the context
 * in one step at the end.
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
 * 分批法生成成本核算对象
 */
public class AcaCostObjectImportForFPAction extends BaseImportDataAction
{

    /**
     * Records organizations that have no matching cost centers and rows whose generation returned
     * null.
     */
    private Log logger = LogFactory.getLog(AcaCostObjectImportForFPAction.class);

    @Override
    protected void doExecute()
    {
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        // Only the organization ids (the keys) drive the outer loop; each id gets a full pass over
        // every configuration.
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        // Each configuration maps its source bill rows to the target bill built from them; the
        // same map is rescanned for every organization.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();
        // Collects cost objects across all organizations and configurations so the context's bill
        // list is extended once, after the whole loop.
        List<DynamicObject> costObjectItems = new ArrayList<>(1000);

        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            // Rules are keyed by strings joined with "@"; see the two lookups further down.
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
            //获取当前核算组织下的计算方法为分批法的成本中心
            List<Long> acctOrgSimpleCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_SO.getValue());
            // The lookup key is the organization id followed directly by the enum value, with no
            // separator; a null or empty list ends only this organization's lambda call, and the
            // next organization still runs.
            if (CadEmptyUtils.isEmpty(acctOrgSimpleCostCenters)) {
                logger.info("核算组织:{},没有分批法下的成本中心，成本核算对象引入结束！", acctOrgId);
                return;
            }
            // The report keeps the list of the organization processed most recently, since each
            // call replaces it.
            getCostObjectContext().getCollectReport().setFpCostCenters(acctOrgSimpleCostCenters);
            //获取当前核算组织，已经存在的物料生成标识（物料-bom版本-辅助属性-生产编号）
            Map<String, List<String>> existCostObjectMaterialIdsMap = CostObjectHelper.getExistCostObjectMaterialMapForFP(acctOrgId, acctOrgSimpleCostCenters, collectionArgs.getAppNum());
            //根据配置方案来源单据和生成成本核算对象单据映射，生成成本核算对象。
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                // Configurations of any other calculation method are skipped before any progress
                // or report output.
                if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                refreshProgress(String.format(ResManager.loadKDString("正在归集配置方案【%s】的数据...", "AcaCostObjectImportForFPAction_0", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
                getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象", "AcaCostObjectImportForFPAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")));
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                //通过来源单据如材料出库单，生成成本核算对象
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                // Counts only rows that produced a cost object, for the per-configuration summary.
                int count = 0;
                for (DynamicObject srcBill : srcBills) {
                    //源单，在根据源单转换的成本核算对象单据分录信息，检查是不是该成本核算对象所在的成本中心下有该物料
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);

                    if (targetBillColl == null) {
                        // Error entries are keyed billno@entryseq@billtype so each source row is
                        // identified uniquely in the error log.
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的成本核算对象单据",
                                        "AcaCostObjectImportForFPAction_14", "macc-cad-mservice", new Object[0]),
                                        srcBill.getString("billno"),srcBill.getString("entryseq")));
                        continue;
                    }
                    Long costCenterId = targetBillColl.getLong("costcenter.id");
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心",
                                        "AcaCostObjectImportForFPAction_15", "macc-cad-mservice", new Object[0]),
                                        srcBill.getString("billno"),srcBill.getString("entryseq")));
                        continue;
                    }
                    // Rows whose cost center is outside this organization's matching list are
                    // skipped silently, with no error, because every organization rescans the same
                    // rows.
                    if (!acctOrgSimpleCostCenters.contains(costCenterId)) {
                        continue;
                    }
                    long material = targetBillColl.getLong("material.masterid");
                    // A zero material id means none was set; the message says product for material
                    // requisition outbound bills and material for every other source bill.
                    if (CadEmptyUtils.isEmpty(material)) {
                        if ("im_materialreqoutbill".equals(sourcebill)) {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有维护产品",
                                            "AcaCostObjectImportForFPAction_16", "macc-cad-mservice", new Object[0]),
                                            srcBill.getString("billno"),srcBill.getString("entryseq")));
                        } else {
                            getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                    String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有维护物料",
                                            "AcaCostObjectImportForFPAction_17", "macc-cad-mservice", new Object[0]),
                                            srcBill.getString("billno"),srcBill.getString("entryseq")));
                        }
                        continue;
                    }
                    //过滤掉没有生产编号的单据
                    String produceNum = targetBillColl.getString("producenum");
                    if (CadEmptyUtils.isEmpty(produceNum)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有维护生产编号",
                                        "AcaCostObjectImportForFPAction_18", "macc-cad-mservice", new Object[0]),
                                        srcBill.getString("billno"),srcBill.getString("entryseq")));
                        continue;
                    }

                    // Absent BOM version or auxiliary property becomes 0 so the key stays well
                    // formed; for example material 5, no BOM version, auxpty 7 and production
                    // number P1 give 5@0@7@P1.
                    long bomversion = targetBillColl.get("bomversion") == null ? 0L : targetBillColl.getLong("bomversion");
                    long auxpty = targetBillColl.get("auxpty") == null ? 0L : targetBillColl.getLong("auxpty");
                    String mat = String.valueOf(material).concat("@")
                            .concat(String.valueOf(bomversion)).concat("@")
                            .concat(String.valueOf(auxpty)).concat("@").concat(targetBillColl.getString("producenum"));
                    List<String> matInfoList = existCostObjectMaterialIdsMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
                    // A match against existing or newly generated keys for the same organization
                    // and cost center is only a tip, not an error.
                    if (matInfoList != null && matInfoList.contains(mat)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForFPAction_5", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已生成成本核算对象，不再生成", "AcaCostObjectImportForFPAction_19", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }

                    //获取当前核算组织和成本中心下的成本核算对象生成规则
                    String key = String.valueOf(acctOrgId).concat("@")
                            .concat(String.valueOf(costCenterId)).concat("@")
                            .concat(config.getString("calmethod")).concat("@")
                            .concat(config.getString("costcalcdimension.id"));
                    // First tries the cost-center-level rule keyed
                    // org@costcenter@calmethod@dimension, then falls back to the
                    // organization-level key org@calmethod@dimension.
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        //获取核算组织下的成本核算对象生成规则
                        key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }
                    // With neither rule present the row cannot be generated and is logged as an
                    // error.
                    if (rule == null) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本核算对象规则",
                                        "AcaCostObjectImportForFPAction_20", "macc-cad-mservice", new Object[0]),
                                        srcBill.getString("billno"),srcBill.getString("entryseq")));
                        continue;
                    }
                    //生成成本核算对象，汇总后统一加入上下文
                    DynamicObject costObject = generateMeterialCostObjectBySrcBill(acctOrgId, targetBillColl, rule);
                    // A null result from generation is reported as a tip plus an info log rather
                    // than an error, and the row's key is not recorded.
                    if (costObject == null) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "AcaCostObjectImportForFPAction_5", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】生成成本核算对象失败", "AcaCostObjectImportForFPAction_21", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                        logger.info("核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!", acctOrgId, costCenterId, material, rule.getLong("id"));
                        continue;
                    }
                    count++;
                    // The key is recorded only after success, so a later row with the same
                    // material, BOM version, auxiliary property and production number in this
                    // organization and cost center hits the duplicate check.
                    existCostObjectMaterialIdsMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)), p -> new ArrayList<>()).add(mat);
                    costObjectItems.add(costObject);
                }
                // The summary count covers only this configuration within the current
                // organization, because count is reset per configuration.
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案【%1$s】- 生成成本核算对象【%2$s】个。", "AcaCostObjectImportForFPAction_22", "macc-cad-mservice", new Object[0]), config.getString("number"), count));
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "AcaCostObjectImportForFPAction_10", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            }
        });
        // Appends every generated cost object to the context's list in one call after all
        // organizations are done.
        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }

}
