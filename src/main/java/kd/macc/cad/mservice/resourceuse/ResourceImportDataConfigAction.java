/*
 * Imports source-bill rows into resource-usage collection bills for one accounting organisation,
 * driven by the collection configurations held in the shared context. doExecute walks each
 * configuration, keeps only those whose calmethod matches the RO business type and that have a
 * cost-calculation dimension, then loads existing cost objects and existing collection bills for
 * it. getResourceBill matches each source row to its converted target bill and decides whether to
 * skip it, create a new bill or copy mapped fields onto an existing one. Existing bills it does
 * not claim stay in the lookup map, which is then passed to deleteSourceBillForNoSrource. New and
 * updated bills are appended to the context's import list for the save action.
 */
package kd.macc.cad.mservice.resourceuse;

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
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 资源耗用量归集数据引入
 */
public class ResourceImportDataConfigAction extends AbstractResourceUseAction {
    private static final Log logger = LogFactory.getLog(ResourceImportDataConfigAction.class);

    /**
     * 按归集配置方案引入源单数据
     */
    @Override
    protected void doExecute() {
        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();

        // Keyed by configuration, each value maps a source row to the target bill already
        // converted from it; a null target means no conversion.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getResourceUseContext().getConfigSrcAndTargetBillsMap();

        Map<Long, String> dimensionAndRuleMap = getResourceUseContext().getDimensionAndRuleMap();
        // 配置对应的字段映射关系
        Map<Long, Map<String, String>> collConfigMappingMap = getResourceUseContext().getCollConfigMappingMap();
        //配置对应的[目标单-》源单]
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getResourceUseContext().getCollConfigRuleMappingMap();
        // The lookup key is the organisation id followed directly by the RO business-type value,
        // matching how the context keys its cost-center lists.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
        List<Long> reProduceCostCenters = getResourceUseContext().getOrgMethodCostCenters().get(key);
        // With no cost centers under this method nothing can be imported, so the whole action ends
        // here rather than skipping a single configuration.
        if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
            logger.info("核算组织:{},没有工单成本下的成本中心，资源耗用量归集引入结束！", accountOrgId);
            return;
        }
        getResourceUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
        // 获取到多个工单归集表,配置好的归集单
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();

            String sourceBill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // Configurations for any other calculation method are ignored by this action.
            if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod")))
                continue;
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "ResourceImportDataConfigAction_33", "macc-cad-mservice", new Object[0]), sourcebillName));
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "ResourceImportDataConfigAction_34", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            //若成本核算对象维度为空，提示
            if (CadEmptyUtils.isEmpty(dimension)) {
                getResourceUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataConfigAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "ResourceImportDataConfigAction_17", "macc-cad-mservice", new Object[0]), config.getString("number")));
                continue;
            }

            Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));

            String costObjectFields = "probill";
            // Existing cost objects are looked up by the "probill" field, keyed first by
            // organisation id and then by the hash of that field's value; getResourceBill reads
            // them the same way.
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, null, costObjectFields, resourceUseArgs.getAppNum(), resourceUseArgs.getMftOrderEntryIds());

            // 配置映射
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            //已经存在的归集单编码
            Set<String> existBillNos = new HashSet<>(200);
            //根据归集配置方案的接口条件，拿到已经存在的资源耗用量归集单及找到【srcIdAndTargetMap】中已经存在的源单Id
            List<Long> existsCompletionIds = getExistsCompletBill(accountOrgId, reProduceCostCenters, resourceUseArgs.getManuOrgs(), resourceUseArgs.getMftOrderEntryIds(), configRuleMappingMap, sourceBill, resourceUseArgs.getAppNum());
            //查找出来已存在归集单源单EntryId【billno-relationentryid】，拿到对应存在单据。
            Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds, existBillNos);
            getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "ResourceImportDataConfigAction_19", "macc-cad-mservice", new Object[0]), config.getString("number")));
            //核心逻辑-- 获取源单组合新数据,获取的源单是目标归集单引用的源单信息【与归集规则有关】
            List<DynamicObject> resourceBills = getResourceBill(accountOrgId, reProduceCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap, idEntryIdCompleteMap, existBillNos, sourceBill, resourceUseArgs.getAppNum());
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%s】条。", "ResourceImportDataConfigAction_20", "macc-cad-mservice", new Object[0]), resourceBills.size()));

            getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据", "ResourceImportDataConfigAction_21", "macc-cad-mservice", new Object[0]), config.getString("number")));
            //删除多余数据【已经在归集单中，但是没有从源单中查询出来的】
            int delNum = deleteSourceBillForNoSrource(idEntryIdCompleteMap);
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("删除单据【%s】条", "ResourceImportDataConfigAction_22", "macc-cad-mservice", new Object[0]), delNum));
            getResourceUseContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成", "ResourceImportDataConfigAction_23", "macc-cad-mservice", new Object[0]), config.getString("number")));
            getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。", "ResourceImportDataConfigAction_35", "macc-cad-mservice", new Object[0]), resourceBills.size(), delNum));
        }

    }

    /**
     * Builds the bills to save for one configuration and returns them; it also appends them to the
     * context's import list, adds to the context's add and update counters, and removes each kept
     * existing bill from idEntryIdCompleteMap. An empty source map returns an empty list with no
     * side effects.
     */
    private List<DynamicObject> getResourceBill(Long acctOrg, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<Integer, DynamicObject>> existCostObjectMap, Map<String, String> configRuleMappingMap, Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap, Set<String> existBillNos, String sourceBill, String appNum) {
        List<DynamicObject> resourceBills = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return resourceBills;
        }
        Map<String, DynamicObject> changeResourceMap = new HashMap<>(16);
        // Only the keys of changeResourceMap are read here: a key present means the existing bill
        // for that row must be updated from the new target bill.
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changeResourceMap, new HashSet<>(configMappingMap.keySet()), appNum);
        logger.info("已经存在的资源耗用量归集单:{}", existBillNos);
        //更新、新增单据数
        int updNum = 0;
        int addNum = 0;
        ResourceUseContext context = getResourceUseContext();
        List<DynamicObject> resourceBillsList = getResourceUseContext().getImportBillList();
        // Taken once before the loop, so it holds only bill numbers already queued by earlier
        // configurations; bills built in this loop join the list only at the end.
        Set<String> willSaveBillNoSet = resourceBillsList.stream().map(resourceBill -> resourceBill.getString("billno")).collect(Collectors.toSet());
        // keySet is a view of the map, so removing an entry below also removes it from existsIds
        // for later rows.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                // The error key has the form billno@entryseq@billtype.
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的完工产量归集单据", "ResourceImportDataConfigAction_36", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // Same "billno-sourceId" form as the keys of idEntryIdCompleteMap, e.g. target RU001
            // from source row 12345 gives "RU001-12345".
            String billnoAndSrcId = targetBill.getString("billno") + "-" + srcBill.getString("id");
            boolean isNeedChangeData = changeResourceMap.containsKey(billnoAndSrcId);
            // An existing, unchanged bill is left as it is; removing it from the map keeps it out
            // of the later deletion.
            if (existsIds.contains(billnoAndSrcId) && !isNeedChangeData) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataConfigAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在资源耗用量归集单据，且没有数据变化，该单引入结束！", "ResourceImportDataConfigAction_37", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在资源耗用量归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                idEntryIdCompleteMap.remove(billnoAndSrcId);
                continue;
            }
            // A bill number already queued for saving is skipped so the same bill is not imported
            // twice.
            if (willSaveBillNoSet.contains(targetBill.getString("billno"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataConfigAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，该单引入结束！", "ResourceImportDataConfigAction_38", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // A bill with this number exists but was built from a different source row, so a new
            // bill with the same number is not created.
            if (!existsIds.contains(billnoAndSrcId) && existBillNos.contains(targetBill.getString("billno"))) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataConfigAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的资源耗用量归集单，该单引入结束！", "ResourceImportDataConfigAction_39", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在相同编码的资源耗用量归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心", "ResourceImportDataConfigAction_40", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // Rows whose cost center is outside the organisation's RO cost centers are skipped
            // without a message.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            DynamicObject costObject = null;
            // The cost object already set on the first entry row of the target bill takes
            // precedence; otherwise it is looked up from the existing cost objects.
            if (targetBill.containsProperty("costobject") && !CadEmptyUtils.isEmpty(targetBill.getDynamicObjectCollection("entryentity")) && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null)
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");
            else {
                // The source field mapped to "probill" is hashed to match the keys of
                // existCostObjectMap; if there is no map for this organisation the cost object
                // stays null.
                int code = srcBill.getString(configRuleMappingMap.get("probill")).hashCode();
                Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrg));
                costObject = costObjects == null ? null : costObjects.get(code);
            }

            if (costObject == null) {
                // The message for the "sca" app number also says the cost object must be
                // unsettled; both cases skip the row.
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象", "ResourceImportDataConfigAction_41", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                } else {
                    context.logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@").concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象", "ResourceImportDataConfigAction_42", "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                }
                continue;
            }
            //成本核算对象的成本中心与归集单的成本中心不一致时，记录发生成本中心
            if (costObject.getLong("costcenter") != costCenterId) {
                getResourceUseContext().getCostObjCcSet().add(String.valueOf(costObject.getLong("id")).concat("@").concat(String.valueOf(costCenterId)));

                logger.info("源单成本中心与成本核算对象成本中心不一致，写发生成本中心。");
                getResourceUseContext().getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceImportDataConfigAction_2", "macc-cad-mservice", new Object[0]), String.format(ResManager.loadKDString("资源耗用量归集单【%s】与成本核算对象的成本中心不一致，插入发生成本中心。", "ResourceImportDataConfigAction_16", "macc-cad-mservice", new Object[0]), targetBill.getString("billno")));
            }

            // 目标单据新增
            if (!isNeedChangeData) {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                DynamicObject entity = null;
                if (CadEmptyUtils.isEmpty(entryentity)) {
                    entity = entryentity.addNew();
                } else {
                    entity = entryentity.get(0);
                }
                entity.set("costobject", costObject.getLong("id"));
                entity.set("costobject_id", costObject.getLong("id"));
                addNum++;
            } else {
                //配置的字段反写到原本数据

                DynamicObject resource = idEntryIdCompleteMap.remove(billnoAndSrcId);
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String fieldKey = configMapping.getKey();
                    // A key like "entryentity.qty" copies only that field of the first entry row;
                    // keys without a dot copy a header field.
                    if (fieldKey.contains(".")) {
                        String entryField = fieldKey.split("\\.")[0];
                        String field = fieldKey.split("\\.")[1];
                        DynamicObjectCollection objects = resource.getDynamicObjectCollection(entryField);
                        DynamicObjectCollection srcObjects = targetBill.getDynamicObjectCollection(entryField);
                        DynamicObject row = objects.get(0);
                        DynamicObject srcRow = srcObjects.get(0);
                        row.set(field, srcRow.get(field));
                        continue;
                    }
                    resource.set(fieldKey, targetBill.get(fieldKey));
                }
                //统计日期也要修改一下
                resource.set("pricedate", targetBill.get("pricedate"));

                updNum++;
                // From here on the existing bill, with its own identity, is what gets stamped and
                // saved.
                targetBill = resource;
            }
            //如果来源单是报工调整单，同步修改耗用量归集单的产品信息
            if ("sfc_reportresource_adjust".equals(sourceBill)) {
                updateMaterialInfo(targetBill, costObject);
            }
            // New and updated bills alike get the current user and time as creator, modifier and
            // auditor.
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());

            resourceBills.add(targetBill);
        }
        // Counts are added to the context totals, so they accumulate over all configurations.
        getResourceUseContext().setAddCount(getResourceUseContext().getAddCount() + addNum);
        getResourceUseContext().setUpdateCount(getResourceUseContext().getUpdateCount() + updNum);
        getResourceUseContext().getImportBillList().addAll(resourceBills);
        logger.info("新增的资源耗用量归集单:{}", resourceBills.size());
        return resourceBills;
    }

}
