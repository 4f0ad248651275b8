/*
 * Builds cost object bills for each accounting org from source bills that were already converted
 * into target bills, handling only configurations whose calmethod equals BIZTYPE_SP. For each org
 * it takes the cost centers registered under that calmethod. For each matching configuration it
 * walks the source-to-target bill map, skips rows already covered by an existing cost object, and
 * looks up a rule before calling generateCostObjectBySrcBill. Existing objects are loaded per org
 * and configuration, then extended as new ones are made. New objects go into one shared list that
 * reaches the context only after every org is done.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class EcaCostObjectImportForSPAction extends BaseImportDataAction {
    private static final Log logger = LogFactory.getLog(EcaCostObjectImportForSPAction.class);

    /**
     * Reads all inputs from the cost object context and writes results back to it. Progress and
     * report entries are emitted per configuration, while per-row errors go through logErrorMsg,
     * keyed as billno@entryseq@billtype of the source bill.
     */
    protected void doExecute() {
        CostObjectArgs collectionArgs = this.getCostObjectContext().getCostObjectArgs();
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getCostObjectContext().getConfigSrcAndTargetBillsMap();
        // Shared by every org iteration and holds only objects that were actually generated; 1000
        // is just the initial capacity.
        List<DynamicObject> costObjectItems = new ArrayList<>(1000);
        // Maps a cost calculation dimension id to the string from which the cost object field set
        // is derived; it is loaded once for the whole run, not per org.
        Map<Long, String> dimensionAndRuleMap = CostObjectService.getDimensionAndRuleMap();
        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            Map<String, DynamicObject> objRules = this.getCostObjectContext().getAcctOrgObjRules();
            // The lookup key is the org id with the BIZTYPE_SP value appended as text. An org with
            // no cost centers under that key is logged and skipped, and no configuration is
            // visited for it.
            List<Long> acctOrgSPCostCenters = this.getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_SP.getValue());
            if(CadEmptyUtils.isEmpty(acctOrgSPCostCenters)) {
                logger.info("核算组织:{},没有其他法下的成本中心，成本核算对象引入结束！", acctOrgId);
            } else {
                // Hands this org's cost center list to the collect report before any configuration
                // of the org is processed.
                this.getCostObjectContext().getCollectReport().setSpCostCenters(acctOrgSPCostCenters);
                for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                    DynamicObject config = configSrcAndTargetBill.getKey();
                    // The configuration map holds entries of every calmethod; only those whose
                    // calmethod equals BIZTYPE_SP are handled here, and the rest are passed over
                    // silently.
                    if (!CostObjectEnum.BIZTYPE_SP.getValue().equals(config.getString("calmethod"))) {
                        continue;
                    }
                    this.refreshProgress(String.format(ResManager.loadKDString("正在归集配置方案【%s】的数据...", "EcaCostObjectImportForSPAction_0", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
                    this.getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象", "EcaCostObjectImportForSPAction_1", "macc-cad-mservice", new Object[0]), config.getString("number")));
                    Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                    // Iterates over a copy of the key set, while each target bill is fetched from
                    // the original map by its source bill.
                    List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                    long costcalcdimension = config.getLong("costcalcdimension.id");
                    // A dimension id with no entry in the map leaves no fields to compare on. The
                    // configuration then only logs a tip, produces nothing and logs no per-row
                    // errors.
                    String dimension = dimensionAndRuleMap.get(costcalcdimension);
                    if (CadEmptyUtils.isEmpty(dimension)) {
                        this.getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "EcaCostObjectImportForSPAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "EcaCostObjectImportForSPAction_3", "macc-cad-mservice", new Object[0]), config.getString("number")));
                    } else {
                        Set<String> costObjectFieldSet = CostObjectHelper.getCostObjectFields(dimension);
                        // The same comma-joined field list drives both the lookup of existing
                        // objects and the hash code of each target bill, so both sides compare the
                        // same fields in the same order.
                        String costObjectFields = String.join(",", costObjectFieldSet);
                        // Built once from all target bills of this configuration and shared by
                        // every generateCostObjectBySrcBill call below.
                        Map<String, Map<String, String>> baseDataInfoMap = this.getBaseDataInfoMap(new ArrayList<>(srcAndTargetBillsMap.values()), costObjectFieldSet);
                        // Reloaded for each org and configuration pair. It is keyed by org plus
                        // cost center, and each inner map goes from field hash code to a cost
                        // object that already exists.
                        Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(acctOrgId, acctOrgSPCostCenters, costObjectFields, collectionArgs.getAppNum());
                        int count = 0;
                        for (DynamicObject srcBill : srcBills) {
                            DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                            // A source row whose conversion produced no target bill is logged as
                            // an error and not counted.
                            if (targetBillColl == null) {
                                this.getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的成本核算对象单据", "EcaCostObjectImportForSPAction_11", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                            } else {
                                Long costCenterId = targetBillColl.getLong("costcenter.id");
                                if (CadEmptyUtils.isEmpty(costCenterId)) {
                                    this.getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心", "EcaCostObjectImportForSPAction_12", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                } else if (acctOrgSPCostCenters.contains(costCenterId)) {
                                    // Hash of the target bill's values for the dimension fields;
                                    // two rows with equal codes count as the same cost object.
                                    int code = CostObjectHelper.getCostObjectHashCode(targetBillColl, costObjectFields, ",");
                                    // The existence key is the org id digits followed directly by
                                    // the cost-center digits, with no separator. For example, org
                                    // 10 and center 20 give "1020". The put below builds the same form
                                    // so the two agree.
                                    Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
                                    if (!CadEmptyUtils.isEmpty(costObjects) && costObjects.containsKey(code)) {
                                        this.getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "EcaCostObjectImportForSPAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已生成成本核算对象，不再生成", "EcaCostObjectImportForSPAction_13", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                    } else {
                                        // Example: org 10, cost center 20 and dimension id 5 give
                                        // 10@20@<calmethod>@5, and the fallback below gives
                                        // 10@<calmethod>@5, so a center-specific rule takes
                                        // precedence over the org-wide one.
                                        String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                                        DynamicObject rule = objRules.get(key);
                                        // no rule for this cost center: fall back to the one keyed without cost center
                                        if (rule == null) {
                                            key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                                            rule = objRules.get(key);
                                        }
                                        if (rule == null) {
                                            this.getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本核算对象规则", "EcaCostObjectImportForSPAction_14", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                        } else {
                                            DynamicObject costObject = this.generateCostObjectBySrcBill(acctOrgId, srcBill, targetBillColl, rule, baseDataInfoMap);
                                            // A null result is reported as a tip rather than an
                                            // error, and the row is not counted.
                                            if (costObject == null) {
                                                this.getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "EcaCostObjectImportForSPAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】生成成本核算对象失败", "EcaCostObjectImportForSPAction_15", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                                                logger.info("核算组织:{},成本中心:{},规则:{}未生成成本核算对象,根据物料生成成本核算对象结束。", acctOrgId, costCenterId, rule.getLong("id"));
                                            } else {
                                                ++count;
                                                // Registering the new object under the same key and
                                                // code means a later source row with equal dimension
                                                // values in this loop hits the existence check and
                                                // is skipped.
                                                existCostObjectMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)), p -> new HashMap<>()).put(code, costObject);
                                                costObjectItems.add(costObject);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // count covers only objects created for this configuration within the
                        // current org; skipped, failed and erroneous rows are excluded.
                        this.getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案【%1$s】- 生成成本核算对象【%2$s】个。", "EcaCostObjectImportForSPAction_16", "macc-cad-mservice", new Object[0]), config.getString("number"), count));
                        this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "EcaCostObjectImportForSPAction_10", "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
                    }
                }
            }
        });
        // Nothing reaches the context until every org has been processed, so an exception thrown
        // midway leaves the context's bill list unchanged.
        this.getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }
}
