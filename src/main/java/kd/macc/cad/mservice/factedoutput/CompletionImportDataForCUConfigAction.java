/*
 * Turns source document rows into completion output collection bills for cost centers whose
 * calculation method is custom, one accounting org and one matching collection config at a time.
 * doExecute reads the shared context maps: org to cost centers, org plus method to cost centers,
 * config to source/target bill pairs, and the per-config field mappings. For each config it loads
 * existing cost objects and existing completion bills and passes them to dealManuInBill.
 * dealManuInBill removes from the existing-bill map every bill it keeps unchanged or updates, so
 * whatever is left is handed to deleteFactnedBillForNoSrource afterwards. Accepted bills and
 * add/update counts are appended to the shared context.
 */
package kd.macc.cad.mservice.factedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportInitCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Collects completion output for custom (CU) calculation-method cost centers. For each accounting
 * org, the source rows of each CU collection config run for that org become completion bills,
 * and leftover existing bills go to the deletion step.
 */
public class CompletionImportDataForCUConfigAction extends AbstractCompletionAction {


    private Log logger = LogFactory.getLog(CompletionImportDataForCUConfigAction.class);

    @Override
    protected void doExecute() {
        //获取上下文
        CompletionContext completionContext = getCompletionContext();
        // completionArgs supplies the app number that selects the "sca" and "aca" branches below,
        // the manufacturing orgs for the existing-bill query, and the order entry ids used to
        // fetch plan bills.
        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        //获取核算组织下的成本中心
        Map<Long, Set<Long>> acctOrgCostCentersMap = completionContext.getAcctOrgCostCentersMap();
        //获取核算组织-成本中心-方法为自定义和团队的成本中心
        Map<String, List<Long>> orgMethodCostCenters = completionContext.getOrgMethodCostCenters();
        //获取自定义和团队的归集配置和待引入单据，这里是所有的单据
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();
        // Both mapping maps are keyed by config id. Rule mapping keys become the field list for
        // the cost object query and the input to the dimension hash. Config mapping keys are the
        // fields copied onto an existing bill when it is updated.
        Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
        // Only the org key of each entry is used. The CU cost center list comes from
        // orgMethodCostCenters instead.
        for (Map.Entry<Long, Set<Long>> orgAndCostCenter : acctOrgCostCentersMap.entrySet()) {
            Long accountOrg = orgAndCostCenter.getKey();
            // The key is the org id followed directly by the CU value with no separator, so org
            // 100 gives "100" plus that value.
            List<Long> cuCostCenters = orgMethodCostCenters.get(String.valueOf(accountOrg).concat(CostObjectEnum.BIZTYPE_CU.getValue()));
            if (CadEmptyUtils.isEmpty(cuCostCenters)) {
                logger.info("未找到自定义成本中心，自定义法完工产量归集结束");
                // Skips only this org; later orgs are still collected.
                continue;
            }
            //委外价格体系
            Map<Long, String> outSourcePrice = getOutSourcePrice(accountOrg, completionArgs.getAppNum());
            // The report's CU cost center list is overwritten for each org, so after the loop it
            // holds the list of the last org that had one.
            getCompletionContext().getCollectReport().setCuCostCenters(cuCostCenters);
            //更新进度
            refreshProgress(ResManager.loadKDString("正在处理自定义的数据...", "CompletionImportDataForCUConfigAction_0", "macc-cad-mservice", new Object[]{}), 1, 0, true);

            // This map holds configs of every org and calc method, so each org pass walks all of
            // them and filters below.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                //根据不同的配置，拿到完工产量归集单
                DynamicObject config = configSrcAndTargetBill.getKey();
                //拿到源单实体
                String sourcebill = config.getString("sourcebill.id");
                // sourcebill.id is the source entity number. It filters source rows in
                // dealManuInBill and scopes the existing-bill query.
                String sourcebillName = config.getString("sourcebill.name");
                // Only configs whose calc method is CU and that were run for this org are handled.
                // Other methods and orgs are collected elsewhere from the same shared map.
                if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod")) || config.getLong("org") != accountOrg) {
                    continue;
                }
                refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "CompletionImportDataForCUConfigAction_25", "macc-cad-mservice", new Object[]{}), config.getString("number")), 1, 0, true);
                // 获取归集数据处理中
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "CompletionImportDataForCUConfigAction_26", "macc-cad-mservice", new Object[]{}), config.getString("number")), 3, 0, false);
                // Each source row maps to its converted target bill. The value is null when no
                // conversion result exists, and such rows are reported in dealManuInBill.
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();

                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "CompletionImportDataForCUConfigAction_44", "macc-cad-mservice", new Object[]{}), sourcebillName));
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "CompletionImportDataForCUConfigAction_45", "macc-cad-mservice", new Object[]{}), sourcebillName, srcBills.size()));
                //提取成本核算维度
                DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
                // dimension is calcrule followed by each entry field and a comma: calcrule "R"
                // with fields a and b gives "Ra,b,". It is only tested for emptiness, so a config
                // is skipped only when both calcrule and the entries yield nothing.
                String dimension = costCalcDimension.getString("calcrule");
                DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    dimension = dimension.concat(entry.getString("field")).concat(",");
                }
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataForCUConfigAction_5", "macc-cad-mservice", new Object[]{}), String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "CompletionImportDataForCUConfigAction_24", "macc-cad-mservice", new Object[]{}), config.getString("number")));
                    continue;
                }
                //获取成本核算维度字段映射
                Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
                //查询已存在的成本核算对象  过滤参数：核算组织+成本中心+成本核算维度hash值
                //查询获取自制成本核算对象下的所有字段
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                // The outer key is the org id concatenated with a cost center id. The inner key is
                // the hash of a cost object's dimension values, which dealManuInBill recomputes
                // from each source row to find the matching cost object.
                Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrg, cuCostCenters, costObjectFields, completionArgs.getAppNum());
                //配置和字段映射
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // existBillNos starts empty and is filled by groupEntryIdCompleteMap while it
                // groups the existing bills by source key. dealManuInBill checks it with keys of
                // the form "billno-entryseq".
                Set<String> existBillNos = new HashSet<String>(200);
                //已存在的完工产量归集单
                List<Long> existsCompletionIds = getExistsCompletBill(accountOrg, cuCostCenters, completionArgs.getManuOrgs(), sourcebill, completionArgs.getAppNum());
                //将已经存在的生效单据列表按照源头单和分录进行分组
                Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds, existBillNos);

                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "CompletionImportDataForCUConfigAction_28", "macc-cad-mservice", new Object[]{}), config.getString("number")));
                // This must run before the deletion step. It removes unchanged and updated bills
                // from idEntryIdCompleteMap, so only bills whose source row no longer comes in
                // remain to be deleted.
                List<DynamicObject> factnedBills = dealManuInBill(accountOrg, cuCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, idEntryIdCompleteMap, outSourcePrice, existBillNos, sourcebill, completionArgs.getAppNum());
                getCompletionContext().getCollectReport().logCheckDesc(String.format(String.format(ResManager.loadKDString("归集数据【%s】条。", "CompletionImportDataForCUConfigAction_29", "macc-cad-mservice", new Object[]{}), factnedBills.size()), config.getString("number"), factnedBills.size()));
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据", "CompletionImportDataForCUConfigAction_30", "macc-cad-mservice", new Object[]{}), config.getString("number")));
                // 删除源头不存在且未结案、已审核的单据删除
                int delNum = deleteFactnedBillForNoSrource(idEntryIdCompleteMap);
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据【%s】条", "CompletionImportDataForCUConfigAction_31", "macc-cad-mservice", new Object[]{}), delNum));
                getCompletionContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成", "CompletionImportDataForCUConfigAction_32", "macc-cad-mservice", new Object[]{}), config.getString("number")));
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "CompletionImportDataForCUConfigAction_33", "macc-cad-mservice", new Object[]{}), config.getString("number")), 5, 0, true);

                // Summary of this config's result. factnedBills holds only bills accepted in this
                // call, not the running context total.
                getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。", "CompletionImportDataForCUConfigAction_46", "macc-cad-mservice", new Object[]{}), factnedBills.size(), delNum));

            }

        }
        // Reported once after all orgs, including when every org was skipped for lacking CU cost
        // centers.
        refreshProgress(ResManager.loadKDString("自定义的数据处理完成", "CompletionImportDataForCUConfigAction_14", "macc-cad-mservice", new Object[]{}), 9, 0, false);
    }


    /**
     * 处理入库单
     */
    private List<DynamicObject> dealManuInBill(Long accountOrg, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<Integer, DynamicObject>> existCostObjectMap, Map<String, String> configRuleMappingMap, Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap, Map<Long, String> outSourcePrice, Set<String> existBillNos, String sourceEntity, String appNum) {
        // Holds only bills accepted in this call. The same bills are also appended to the context
        // list at the end.
        List<DynamicObject> factnedBills = new ArrayList<DynamicObject>(200);
        // With no source rows it returns at once. The counters and context are left alone, and
        // every existing bill stays in idEntryIdCompleteMap, so the caller deletes all of them.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return factnedBills;
        }
        // All source rows of this config are used, including rows of other bill types, for plan
        // lookup, change detection and cost record lookup.
        DynamicObject[] sourceBill = srcAndTargetBillsMap.keySet().toArray(new DynamicObject[0]);
        // 需要更新的完工产量归集单
        Map<String, DynamicObject> changeFactMap = new HashMap<String, DynamicObject>(16);
        // 生产订单关联的计划产量归集
        DynamicObject[] planBills = null;
        // Plan bills are fetched only for "sca". Otherwise planBills stays null, and the
        // plan-matching block below is never reached.
        if ("sca".equals(appNum)) {
            planBills = getPlanBySourceBill(accountOrg, costCenters, appNum, getCompletionContext().getCompletionArgs().getMftOrderEntryIds());
        }
        // The entity of the first row decides which plan matching rule applies to every row. The
        // map is non-empty here because of the check above.
        String sourceBillEntity = sourceBill[0].getString("billtype");
        // 已经生效的单据
        dealExitsData(idEntryIdCompleteMap, planBills, sourceBill, changeFactMap, appNum);

        //再次提取已有的成本核算记录
        Map<Long, List<DynamicObject>> costSyncInfoMap = ImportInitCostHelper.getCostRecordMap(sourceBill);
        // Bills already collected earlier in this run, for other configs or orgs. Their numbers
        // are taken once here, so bills added by this call do not join the set.
        List<DynamicObject> factnedBillList = getCompletionContext().getFactnedBills();
        // 找到已存在的完工产量归集单，记录完工产量归集单编码
        Set<String> willSaveBillNoSet = factnedBillList.stream().map(bill -> bill.getString("billno")).collect(Collectors.toSet());
        // 完工产量归集单更新数
        int updNum = 0;
        // 完工产量归集单新增数
        int addNum = 0;
        // Materials of updated and added bills. They are only used for the "aca" product group
        // step after the loop.
        Set<Long> materialSet = new HashSet<Long>(200);
        // This is a live key view of idEntryIdCompleteMap, so the removals made in the loop shrink
        // it and later checks see the smaller set.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        //物料\是否委外的映射关系
        Map<Long, Boolean> outSourceMaterialMap = new HashMap<Long, Boolean>(16);
        for (Map.Entry<DynamicObject, DynamicObject> dynamicObjectEntry : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = dynamicObjectEntry.getKey();
            DynamicObject targetBill = dynamicObjectEntry.getValue();
            // Rows of another bill type are skipped without a message.
            if (!sourceEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            // Rows with no converted target bill are logged under the key
            // "billno@entryseq@billtype", the same key used for every error below.
            if (targetBill == null) {
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的完工产量归集单据", "CompletionImportDataForCUConfigAction_47", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // The source key joins the row id and entry id with a dash: id 123 and entry 456 give
            // "123-456". It is compared with the keys of idEntryIdCompleteMap and changeFactMap,
            // the latter filled by dealExitsData.
            String sourceId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            // 逻辑判断 判断是否存在数据
            if (existsIds.contains(sourceId) && !isNeedChangeData) {
                // The row already has a bill and dealExitsData did not mark it as changed.
                // Removing it from the map keeps that bill out of the deletion step.
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataForCUConfigAction_5", "macc-cad-mservice", new Object[]{}), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在完工产量归集单据，且没有数据变化，该单引入结束！", "CompletionImportDataForCUConfigAction_48", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}已引入且没有变更。", srcBill.getString("billno"));
                // 不需要更新的出库单在此删除掉，这部分是已引入且没有变更的单据，在后续不在处理
                idEntryIdCompleteMap.remove(sourceId);
                continue;
            }
            String billNo = targetBill.getString("billno");
            // 存在相同编码的单据
            if (willSaveBillNoSet.contains(billNo)) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataForCUConfigAction_5", "macc-cad-mservice", new Object[]{}), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的完工产量归集单，该单引入结束！", "CompletionImportDataForCUConfigAction_49", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("完工产量归集-源单{}行号{}已在其他成本中心下引入，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }
            // The row has no existing bill of its own, but an existing bill already carries its
            // number and line, for example "SO001-1", so importing it again would duplicate that
            // bill.
            if (!existsIds.contains(sourceId) && existBillNos.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataForCUConfigAction_5", "macc-cad-mservice", new Object[]{}), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的完工产量归集单，该单引入结束！", "CompletionImportDataForCUConfigAction_49", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在相同编码的计划产量归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }
            // Cost records are keyed by the source row id, not by entry id, so all entries of one
            // source bill share the same list.
            List<DynamicObject> costSyncInfos = costSyncInfoMap.get(srcBill.getLong("id"));
            //过滤没有成本核算记录的待引入数据
            if (CollectionUtils.isEmpty(costSyncInfos)) {
                getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有生成成本核算记录", "CompletionImportDataForCUConfigAction_50", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}没有生成成本核算记录!", srcBill.getString("billno"));
                continue;
            }
            // Rows whose target cost center is not in the CU list passed in are skipped silently.
            Long costCenterId = targetBill.getLong("costcenter.id");
            // 过滤不是当前应用的数据
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            DynamicObject costObject = null;
            // A cost object already on the target's first entry row is used directly. The hash
            // lookup is the fallback, keyed by org id concatenated with cost center id: org 100
            // and center 200 give "100200".
            if (targetBill.containsProperty("costobject") && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity")) && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");
            } else {
                // 获取成本核算字段名和字段值的hash
                int code = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, configRuleMappingMap);
                // 找到对应的成本核算对象 种类->hash(成本核算对象)
                Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(accountOrg).concat(String.valueOf(costCenterId)));
                costObject = costObjects == null ? null : costObjects.get(code);
            }
            // Without a cost object the row is skipped. The message names the condition each app
            // uses: audited and unsettled for "sca", audited otherwise.
            if (costObject == null) {
                if ("sca".equals(appNum)) {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象", "CompletionImportDataForCUConfigAction_55", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                } else {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象", "CompletionImportDataForCUConfigAction_56", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                }
            } else {
                // A different cost center is not an error. The pair "costObjectId@costCenterId" is
                // recorded in the context set, and the row continues.
                if (costCenterId != costObject.getLong("costcenter")) {
                    // 成本中心与成本核算对象上的成本中心不一致，记录发生成本中心
                    getCompletionContext().getCostObjCcSet().add(String.valueOf(costObject.getLong("id")).concat("@").concat(String.valueOf(costCenterId)));
                    getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataForCUConfigAction_5", "macc-cad-mservice", new Object[]{}), String.format(ResManager.loadKDString("完工产量归集单【%s】与成本核算对象的成本中心不一致，插入发生成本中心", "CompletionImportDataForCUConfigAction_20", "macc-cad-mservice", new Object[]{}), billNo));
                    logger.info("完工产量归集单与成本核算对象的成本中心不一致，源单编号：{}源单行号：{}，插入发生成本中心", srcBill.getString("billno"), srcBill.getString("entryseq"));
                }
            }
            // Update path. Removing the existing bill from the map keeps it from being deleted.
            // Mapped fields are then copied from the target bill. A key "entry.field" copies only
            // row 0: "entryentity.qty" sets row 0's qty from the target's row 0, so both
            // collections need at least one row.
            if (isNeedChangeData) {
                // 更新
                DynamicObject factned = idEntryIdCompleteMap.remove(sourceId);
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String fieldKey = configMapping.getKey();
                    if (fieldKey.contains(".")) {
                        String entryField = fieldKey.split("\\.")[0];
                        String field = fieldKey.split("\\.")[1];
                        DynamicObjectCollection objects = factned.getDynamicObjectCollection(entryField);
                        DynamicObjectCollection srcObjects = targetBill.getDynamicObjectCollection(entryField);
                        DynamicObject row = objects.get(0);
                        DynamicObject srcRow = srcObjects.get(0);
                        row.set(field, srcRow.get(field));
                        continue;
                    }
                    factned.set(fieldKey, targetBill.get(fieldKey));
                }
                // The existing bill is re-audited under the current user and time, and its other
                // fields keep their saved values unless the mapping overwrote them.
                factned.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
                factned.set("auditdate", TimeServiceHelper.now());
                // 替换信息为目标新单据的各个字段值，相当于全替换，将物料等信息替换过来，同时更正成本对象
                DynamicObjectCollection factnedEntries = factned.getDynamicObjectCollection("entryentity");
                (CadEmptyUtils.isEmpty(factnedEntries) ? factnedEntries.addNew() : factnedEntries.get(0)).set("costobject", costObject.getLong("id"));
                // Version and auxiliary property follow the resolved cost object. targetBill then
                // points to the existing bill, so the steps below change and collect that bill.
                factned.set("version", costObject.getLong("bomversion"));
                factned.set("auxpty", costObject.getLong("auxpty"));
                targetBill = factned;
                updNum++;
            } else {
                // 新增
                // 获取分录
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                // Add path. The first entry row is reused, or one is created if none exists, and
                // it gets the cost object id.
                DynamicObject newEntity = null;
                if (CadEmptyUtils.isEmpty(entryentity)) {
                    newEntity = entryentity.addNew();
                } else {
                    newEntity = entryentity.get(0);
                }
                newEntity.set("costobject", costObject.getLong("id"));
                //获取当前成本核算对象的物料id;
                long materialId = costObject.getLong("material.id");
                //是否委外
                boolean isOutSource = costObject.getBoolean("isoutsource");
                //存储map,后续自适应分录成本的委外属性会用到
                outSourceMaterialMap.put(materialId, isOutSource);
                // The material's outsource flag was stored just above for createEntryCost. Version
                // and auxiliary property come from the cost object's ids.
                targetBill.set("version", costObject.getLong("bomversion"));

                targetBill.set("auxpty", costObject.getLong("auxpty"));

                // New bills are created and audited under the current user at the same moment.
                targetBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                targetBill.set("createtime", TimeServiceHelper.now());

                targetBill.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
                targetBill.set("auditdate", TimeServiceHelper.now());

                // Add and update counts are raised here and lowered again if the "sca" branch
                // later drops the bill, so they count only collected bills.
                addNum++;
            }
            // 记录新增或更新物料,后续设置分类用
            materialSet.add(targetBill.getLong("material"));
            // For "sca", entries come from the matching plan bills and entry costs are rebuilt. A
            // bill with no entry cost or no matched plan is skipped and not counted.
            if ("sca".equals(appNum)) {
                // 新增完工产量归集单据的分录
                BigDecimal curComplateQty = BigDecimal.ZERO;
                // A negative completed quantity marks a return. notBack is false, and entry
                // quantities are negated below.
                BigDecimal completeqty = targetBill.getBigDecimal("completeqty");
                boolean notBack = completeqty.compareTo(BigDecimal.ZERO) >= 0;
                // Entry rows are rebuilt entirely from matching plan bills, so a cost object set
                // earlier on row 0 is discarded here.
                DynamicObjectCollection entryEntity = targetBill.getDynamicObjectCollection("entryentity");
                // orgPlan 存在多行，相同供应组织下生成多个待引入的完工产量归集单
                entryEntity.clear();

                // When planBills is null no entries are built, and the bill is dropped at the
                // empty-entry check unless the entry cost check drops it first.
                if (planBills != null) {
                    for (DynamicObject plan : planBills) {
                        // Both rules need the same material and an accumulated quantity still
                        // below the completed quantity. With completed 10 and plans of 6 and 6,
                        // both match (0<10, then 6<10), reaching 12, and a third would fail.
                        boolean planMatches = true;
                        // 小于 继续生成分录
                        if (!"im_mdc_mftmanuinbill".equals(sourceBillEntity) && !"im_mdc_mftreturnbill".equals(sourceBillEntity) && !"im_mdc_omcmplinbill".equals(sourceBillEntity)) {
                            // 生产订单，对应的单据类型下，关联成本核算单编号和用料清单编号
                            planMatches = plan.getString("costobject.probill").equals(srcBill.getString(configRuleMappingMap.get("probill"))) && plan.getLong("material.id") == targetBill.getLong("material") && curComplateQty.abs().compareTo(completeqty.abs()) < 0;
                        } else {
                            // 生产入库单，生产退库单，委外入库单，核算成本对象上存在对应字段，单据编号和单据分录id
                            planMatches = plan.getString("costobject.srcbillnumber").equals(srcBill.getString("manubill")) && (srcBill.getString("manuentry") == null ? "" : srcBill.getString("manuentry")).equals(String.valueOf(plan.getInt("costobject.srcbillrow"))) && plan.getLong("material.id") == targetBill.getLong("material") && curComplateQty.abs().compareTo(completeqty.abs()) < 0;
                        }
                        // Each matching plan adds one entry row pointing to that plan bill.
                        if (planMatches) {
                            DynamicObject newEntity = entryEntity.addNew();
                            // A zero cost center on the target is replaced by the plan's cost
                            // center.
                            if (costCenterId.equals(0L)) {
                                targetBill.set("costcenter", plan.getLong("costcenter.id"));
                            }
                            newEntity.set("plannedoutput", plan);
                            // The plan cost object's cost center is compared with the target cost
                            // center, and a difference is recorded the same way as above.
                            if (costCenterId != plan.getLong("costobject.costcenter.id")) {
                                // 成本中心与成本核算对象上的成本中心不一致，记录发生成本中心
                                getCompletionContext().getCostObjCcSet().add(String.valueOf(plan.getLong("costobject.id")).concat("@").concat(String.valueOf(costCenterId)));
                                logger.info("完工产量归集成本中心与成本核算对象上的成本中心不一致，写入发生成本中心。");
                                getCompletionContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CompletionImportDataForCUConfigAction_5", "macc-cad-mservice", new Object[]{}), String.format(ResManager.loadKDString("完工产量归集单【%s】与成本核算对象的成本中心不一致，插入发生成本中心。", "CompletionImportDataForCUConfigAction_21", "macc-cad-mservice", new Object[]{}), billNo));
                            }
                            // The entry's cost object comes from the plan. When present, the plan
                            // cost object's BOM version and auxiliary property overwrite the
                            // bill's values, and its outsource flag is recorded for
                            // createEntryCost.
                            newEntity.set("costobject", plan.getLong("costobject.id"));
                            DynamicObject planCostObject = plan.getDynamicObject("costobject");
                            if (planCostObject != null) {
                                DynamicObject bomVersion = planCostObject.getDynamicObject("bomversion");
                                if (bomVersion != null) {
                                    targetBill.set("version", bomVersion.getLong("id"));
                                }
                                DynamicObject auxpty = planCostObject.getDynamicObject("auxpty");
                                if (auxpty != null) {
                                    targetBill.set("auxpty", auxpty.getLong("id"));
                                }
                                //获取当前成本核算对象的物料id;
                                long materialId = planCostObject.getLong("material.id");
                                //是否委外
                                boolean isOutSource = planCostObject.getBoolean("isoutsource");
                                //存储map,后续自适应分录成本的委外属性会用到
                                outSourceMaterialMap.put(materialId, isOutSource);
                            }
                            // The accumulator always adds the plan quantity as is. Only the entry
                            // row is negated: completed -5 and plan 5 give an entry qty of -5.
                            BigDecimal qty = plan.getBigDecimal("qty");
                            curComplateQty = curComplateQty.add(qty);
                            // 完工数量为负数时，分录数量也为负数
                            newEntity.set("qty", notBack ? qty : BigDecimal.ZERO.subtract(qty));
                        }
                    }
                }
                // 生成分录成本
                DynamicObjectCollection entryCostEntity = targetBill.getDynamicObjectCollection("entrycost");
                // Entry cost rows are cleared and rebuilt from the row's cost records, the org's
                // outsource prices and the material outsource flags gathered above.
                entryCostEntity.clear();
                // 根据源单请求物料相关的核算成本，生成分录成本数据
                ImportInitCostHelper.createEntryCost(targetBill, costSyncInfos, outSourcePrice, outSourceMaterialMap);

                // The bill is re-read after createEntryCost, which fills this collection.
                DynamicObjectCollection entrycost = targetBill.getDynamicObjectCollection("entrycost");
                // 没有分录成本的跳过
                if (CadEmptyUtils.isEmpty(entrycost)) {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】未找到源单对应的物料成本信息", "CompletionImportDataForCUConfigAction_53", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    logger.info("未找到源单对应的物料成本信息，创建entrycost失败，引入失败，源单:{}", srcBill.getString("billno"));
                    // The earlier increment is undone. On the update path the existing bill was
                    // already removed from the map and changed in memory, so this run neither
                    // collects nor deletes it.
                    if (isNeedChangeData) {
                        updNum--;
                    } else {
                        addNum--;
                    }
                    continue;
                }
                // doDiff receives the completed quantity, the rebuilt rows and the return flag
                // before the row count is checked.
                doDiff(completeqty, entryEntity, notBack);
                // 待处理的完工产量归集单没有对应的计划产量归集单
                if (entryEntity.size() <= 0) {
                    getCompletionContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】未找到对应的计划产量归集单", "CompletionImportDataForCUConfigAction_54", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                    logger.info("未找到对应的计划产量归集单，引入失败，源单:{}", srcBill.getString("billno"));
                    // Same undo as above for bills left without any plan entry.
                    if (isNeedChangeData) {
                        updNum--;
                    } else {
                        addNum--;
                    }
                    continue;
                }
                // Only "sca" bills that have both entry cost rows and plan entry rows reach this
                // point.
                factnedBills.add(targetBill);
            } else {
                // Other apps collect the bill without rebuilding entries or entry cost.
                factnedBills.add(targetBill);
            }
        }
        // Product groups are set only for "aca". They are applied to this call's collected bills
        // by material.
        if ("aca".equals(appNum)) {
            // 处理物料分类等静态数据
            if (!materialSet.isEmpty()) {
                // 设置分类
                setGradeProdGroup(materialSet, factnedBills);
            }
        }
        // Counts and bills reach the context only when something was collected. Otherwise both
        // counters are zero, because every increment without a collected bill was undone.
        if (!CadEmptyUtils.isEmpty(factnedBills) && factnedBills.size() > 0) {
            getCompletionContext().setAddNum(getCompletionContext().getAddNum() + addNum);
            getCompletionContext().setUpdateNum(getCompletionContext().getUpdateNum() + updNum);
            getCompletionContext().getFactnedBills().addAll(factnedBills);
        } else {
            logger.info("完工产量归集-没有需要引入的单据");
        }
        return factnedBills;
    }


}
