/*
 * For each collection configuration whose calculation method is the custom (CU) type, turns the
 * converted source rows into resource-use collection bills to save, either new or updated, and
 * removes existing bills that no longer have a matching source row. doExecute reads the shared
 * ResourceUseContext, which ResourceTransferAction fills, and gets the accounting org's CU cost
 * centers. For each config it gathers the existing cost objects and existing collection bills,
 * then calls getResourceBill and then deleteSourceBillForNoSrource. The two calls share
 * idEntryIdCompleteMap: getResourceBill removes every existing bill it matches to a source row, so
 * only unmatched bills reach the delete step. New and updated bills are appended to the context's
 * import bill list, and the add and update counters are raised, so later configs and later actions
 * see them.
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
 * 资源耗用量归集引入单据--自定义核算方法
 * 
 */
public class ResourceImportDataForCUConfigAction extends AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(ResourceImportDataForCUConfigAction.class);

    @Override
    protected void doExecute() {
        // The three maps read here are the ones ResourceTransferAction fills with putAll, so that
        // action has to run first. If it has not run, configSrcAndTargetBillsMap is empty and the
        // loop below does nothing.
        ResourceUseArgs resourceUseArgs = getResourceUseContext().getResourceUseArgs();
        Long accountOrgId = resourceUseArgs.getAcctOrgId();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getResourceUseContext()
                .getConfigSrcAndTargetBillsMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getResourceUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getResourceUseContext().getCollConfigRuleMappingMap();
        // 根据核算组织获取自定义核算方法的成本中心
        String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
        // The context map is keyed by the accounting org id followed by the BIZTYPE_CU value, with
        // no separator.
        List<Long> cuProduceCostCenters = getResourceUseContext().getOrgMethodCostCenters().get(key);
        // 判断核算组织是否存在自定义核算方法的成本中心
        if (CadEmptyUtils.isEmpty(cuProduceCostCenters)) {
            // A null or empty cost-center list ends the whole action for this org before any
            // config is looked at, so nothing is created, updated or deleted.
            logger.info("核算组织:{},没有自定义下的成本中心，资源耗用量归集引入结束！", accountOrgId);
            return;
        }
        // 记录自定义核算方法的成本中心
        getResourceUseContext().getCollectReport().setCuCostCenters(cuProduceCostCenters);
        // 按方案循环，查询源单和目标单
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                .entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");
            // 仅处理自定义核算方法的
            if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                continue;
            }
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // The keys of the map are the source rows, and their count is used only in the check
            // log.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
            getResourceUseContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("查询%s", "ResourceImportDataForCUConfigAction_32",
                            "macc-cad-mservice"), sourcebillName));
            getResourceUseContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
                            "ResourceImportDataForCUConfigAction_33", "macc-cad-mservice"),
                            sourcebillName, srcBills.size()));
            // 获取方案的规则
            DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
            // The dimension starts as calcrule, and each entry field is appended with a trailing
            // comma. For example, calcrule "R" with fields "a" and "b" gives "Ra,b,". The
            // emptiness test below therefore fails the config only when calcrule is empty and the
            // entry list has no rows.
            String dimension = costCalcDimension.getString("calcrule");
            DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                dimension = dimension.concat(entry.getString("field")).concat(",");
            }
            if (CadEmptyUtils.isEmpty(dimension)) {
                getResourceUseContext().getCollectReport().logTip(
                        ResManager.loadKDString("提示", "ResourceImportDataForCUConfigAction_2",
                                "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
                                "ResourceImportDataForCUConfigAction_16", "macc-cad-mservice"),
                                config.getString("number")));
                continue;
            }
            // 获取存在的成本核算对象[key:核算组织+成本中心，value:特征码与成本核算对象]
            Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
            // The rule field keys are joined with commas to form the field list for the
            // cost-object query, for example "material,auxpty".
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // The outer key is the accounting org id followed directly by the cost-center id, as
            // rebuilt in getResourceBill. The inner key is the feature hash code of a cost object.
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper
                    .getExistCostObjectMap(accountOrgId, cuProduceCostCenters, costObjectFields,
                            resourceUseArgs.getAppNum());
            // 获取方案的字段映射关系
            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
            // 已存在的资源耗用量归集单据
            Set<String> existBillNos = new HashSet<>(200);
            List<Long> existsCompletionIds = getExistsCompletBill(accountOrgId, cuProduceCostCenters,
                    resourceUseArgs.getManuOrgs(), resourceUseArgs.getMftOrderEntryIds(), configRuleMappingMap,
                    sourceBill, resourceUseArgs.getAppNum());// 已经存在的资源耗用量归集单--用于处理数据
            // Keys have the form "target bill number-source id", the same form getResourceBill
            // builds. getResourceBill removes entries from this map, so the map must be passed to
            // it before the delete step.
            Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds, existBillNos);
            // 获取资源耗用量归集单
            getResourceUseContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单",
                            "ResourceImportDataForCUConfigAction_18", "macc-cad-mservice"),
                            config.getString("number")));
            // The returned list is also appended to the context's import bill list, so later
            // configs in this loop see these bill numbers.
            List<DynamicObject> resourceBills = getResourceBill(accountOrgId, cuProduceCostCenters,
                    srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
                    idEntryIdCompleteMap, existBillNos, sourceBill, resourceUseArgs.getAppNum());
            getResourceUseContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("归集数据【%s】条。",
                            "ResourceImportDataForCUConfigAction_19", "macc-cad-mservice"),
                            resourceBills.size()));
            getResourceUseContext().getCollectReport()
                    .logReportDetail(
                            String.format(
                                    ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据",
                                            "ResourceImportDataForCUConfigAction_20",
                                            "macc-cad-mservice"),
                                    config.getString("number")));
            // 处理存在的资源耗用量归集单--需逻辑删除
            int delNum = deleteSourceBillForNoSrource(idEntryIdCompleteMap);// idEntryIdCompleteMap中剩下的都是已经存在的单据，但是在源单中不存在的单据
            getResourceUseContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("删除单据【%s】条", "ResourceImportDataForCUConfigAction_21",
                            "macc-cad-mservice"), delNum));
            getResourceUseContext().getCollectReport().logReportDetail(
                    String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成",
                            "ResourceImportDataForCUConfigAction_22", "macc-cad-mservice"),
                            config.getString("number")));
            getResourceUseContext().getCollectReport().logCheckDesc(
                    String.format(ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。",
                            "ResourceImportDataForCUConfigAction_34", "macc-cad-mservice"),
                            resourceBills.size(), delNum));
        }

    }

    /**
     * 获取资源耗用量归集单
     * 
     * @param acctOrg 核算组织
     * @param costCenters 成本中心
     * @param srcAndTargetBillsMap 源单数据与目标单数据
     * @param existCostObjectMap 成本核算对象
     * @param configRuleMappingMap 成本核算对象规则字段映射
     * @param configMappingMap 方案的字段映射关系
     * @param idEntryIdCompleteMap 已存的归集单据
     * @param existBillNos 已创建的归集单单号
     * @param sourceBill 源单类型
     * @param appNum 应用编码
     * @return 待保存的归集单
     */
    private List<DynamicObject> getResourceBill(Long acctOrg, List<Long> costCenters,
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap, Map<String, String> configRuleMappingMap,
            Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap,
            Set<String> existBillNos, String sourceBill, String appNum) {
        // When the map is empty, the method returns before dealExitsData runs. The counters and
        // the import bill list then stay unchanged, and all existing bills remain in
        // idEntryIdCompleteMap.
        List<DynamicObject> resourceBills = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return resourceBills;
        }
        // dealExitsData fills this map with keys in the "billno-srcId" form. A key present here
        // marks an existing bill whose source data changed.
        Map<String, DynamicObject> changeResourceMap = new HashMap<>(16);// 源单数据有变化、需更新的归集单
        // 处理已经存在的数据
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changeResourceMap,
                new HashSet<>(configMappingMap.keySet()), appNum);
        logger.info("已经存在的资源耗用量归集单:{}", existBillNos);
        int updNum = 0;
        int addNum = 0;
        ResourceUseContext context = getResourceUseContext();
        // 本次已引入待保存的单据
        List<DynamicObject> resourceBillsList = getResourceUseContext().getImportBillList();
        Set<String> willSaveBillNoSet = resourceBillsList.stream().map(resourceBill -> resourceBill.getString("billno")).collect(Collectors.toSet());
        // Map.keySet is a view, so the removals at the unchanged-skip and update steps also remove
        // those keys from existsIds.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // 非指定的源单
            if (!sourceBill.equals(srcBill.getString("billtype"))) {
                continue;
            }
            // 源单转换结果为空的源单
            if (targetBill == null) {
                // The error key has the form billno@entryseq@billtype. The same form is used for
                // every error logged in this loop.
                context.logErrorMsg(srcBill.getString("billno").concat("@")
                        .concat(srcBill.getString("entryseq")).concat("@")
                        .concat(srcBill.getString("billtype")),
                        String.format(
                                ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的完工产量归集单据",
                                        "ResourceImportDataForCUConfigAction_35",
                                        "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // An existing bill is matched on target bill number plus source bill id, e.g.
            // "RU001-123".
            String billnoAndSrcId = targetBill.getString("billno") + "-" + srcBill.getString("id");
            boolean isNeedChangeData = changeResourceMap.containsKey(billnoAndSrcId);// 重新生成的数据--需更新
            // 不需要变更的源单,且单据编号+源单ID已存在时，不需要再处理
            if (existsIds.contains(billnoAndSrcId) && !isNeedChangeData) {
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "ResourceImportDataForCUConfigAction_2",
                                "macc-cad-mservice"),
                        String.format(ResManager.loadKDString(
                                "源单【%1$s】行号【%2$s】已存在资源耗用量归集单据，且没有数据变化，该单引入结束！",
                                "ResourceImportDataForCUConfigAction_36", "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在资源耗用量归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"),
                        srcBill.getString("entryseq"));
                // Removing the matched bill keeps it out of the later delete step, because it
                // still has its source row and needs no change.
                idEntryIdCompleteMap.remove(billnoAndSrcId);
                continue;
            }
            // A bill number already collected earlier in this run, for example by a previous
            // config, is not added a second time.
            if (willSaveBillNoSet.contains(targetBill.getString("billno"))) {// 单据编号在本次引入数据中已存在
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "ResourceImportDataForCUConfigAction_2",
                                "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，该单引入结束！",
                                "ResourceImportDataForCUConfigAction_37", "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // The bill number already exists but belongs to a different source row, so a second
            // bill with the same number is not created.
            if (!existsIds.contains(billnoAndSrcId) && existBillNos.contains(targetBill.getString("billno"))) {// 已存在相同编号的，但源单与源单行号不存在的
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "ResourceImportDataForCUConfigAction_2",
                                "macc-cad-mservice"),
                        String.format(ResManager.loadKDString(
                                "源单【%1$s】行号【%2$s】已存在相同编码的资源耗用量归集单，该单引入结束！",
                                "ResourceImportDataForCUConfigAction_38", "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}的已存在相同编码的资源耗用量归集单，该单引入结束！", srcBill.getString("billno"),
                        srcBill.getString("entryseq"));
                continue;
            }
            // 判断成本中心是否是在成本中心范围内--若不是，不处理
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(srcBill.getString("billno").concat("@")
                        .concat(srcBill.getString("entryseq")).concat("@")
                        .concat(srcBill.getString("billtype")),
                        String.format(
                                ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心",
                                        "ResourceImportDataForCUConfigAction_39",
                                        "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // Cost centers outside the CU list are skipped silently, with no tip and no error.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            // 获取成本核算对象
            DynamicObject costObject = null;
            // The cost object is taken from the first entry row of the converted bill when that
            // bill has a costobject property and the row holds one. Otherwise it is looked up by
            // the source row's rule-field hash code under the org and cost-center key. For
            // example, org 100 with cost center 200 gives the key "100200".
            if (targetBill.containsProperty("costobject") && !CadEmptyUtils
                    .isEmpty(targetBill.getDynamicObjectCollection("entryentity"))
                    && targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("costobject");
            } else {
                int code = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, configRuleMappingMap);
                Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                costObject = costObjects == null ? null : costObjects.get(code);
            }
            // 不存在，处理完成，进入下一循环
            if (costObject == null) {
                // 成本会计应用要求成本核算对象已审核且未结算
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(
                            srcBill.getString("billno").concat("@")
                                    .concat(srcBill.getString("entryseq")).concat("@")
                                    .concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString(
                                    "源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象",
                                    "ResourceImportDataForCUConfigAction_40", "macc-cad-mservice"),
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                    continue;
                }
                // 其他应用要求成本核算对象已审核
                context.logErrorMsg(srcBill.getString("billno").concat("@")
                        .concat(srcBill.getString("entryseq")).concat("@")
                        .concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString(
                                "源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象",
                                "ResourceImportDataForCUConfigAction_41", "macc-cad-mservice"),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // New bill path: the first entry row is created if the entry is empty, and the cost
            // object id is written both to costobject and to costobject_id.
            if (!isNeedChangeData) {
                DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");
                DynamicObject entity = null;
                if(CadEmptyUtils.isEmpty(entryentity)) {
                    entity = entryentity.addNew();
                }else {
                    entity = entryentity.get(0);
                }
                entity.set("costobject", costObject.getLong("id"));
                entity.set("costobject_id", costObject.getLong("id"));
                addNum++;
            } else {
                // Update path: the existing bill is taken out of the map so it is not deleted, and
                // each mapped field is copied onto it from the converted bill. A dotted key such
                // as "entryentity.qty" copies only row 0 of that entry. Both bills are expected to
                // have at least one row in that entry. The cost object found above is not written
                // on this path.
                DynamicObject resource = idEntryIdCompleteMap.remove(billnoAndSrcId);// 已存在的归集单
                for( Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {//对比源单更新目标单
                    String fieldKey = configMapping.getKey();
                    if(fieldKey.contains(".")) {
                        String entryField = fieldKey.split("\\.")[0];
                        String field = fieldKey.split("\\.")[1];
                        DynamicObjectCollection objects =  resource.getDynamicObjectCollection(entryField);
                        DynamicObjectCollection srcObjects =  targetBill.getDynamicObjectCollection(entryField);
                        DynamicObject row = objects.get(0);
                        DynamicObject srcRow = srcObjects.get(0);
                        row.set(field,srcRow.get(field));
                    }else {
                        resource.set(fieldKey, targetBill.get(fieldKey));
                    }
                }
                // 处理日期
                resource.set("pricedate", targetBill.get("pricedate"));
                updNum++;
                // The existing bill replaces the converted one, so the audit fields below and the
                // save list apply to the stored bill.
                targetBill = resource;
            }
            if ("sfc_reportresource_adjust".equals(sourceBill)) {// 报工调整单，需更新报工调整的新物料
                // Only report-adjustment source bills get their material data refreshed from the
                // resolved cost object.
                updateMaterialInfo(targetBill, costObject);
            }
            // Creator, modifier and auditor fields are overwritten for both new and updated bills
            // with the current user and the current time.
            targetBill.set("creator", RequestContext.get().getCurrUserId());
            targetBill.set("createtime", TimeServiceHelper.now());
            targetBill.set("modifier", RequestContext.get().getCurrUserId());
            targetBill.set("modifytime", TimeServiceHelper.now());
            targetBill.set("auditor", RequestContext.get().getCurrUserId());
            targetBill.set("auditdate", TimeServiceHelper.now());
            resourceBills.add(targetBill);
        }
        // These counters add to the totals from earlier configs instead of replacing them.
        getResourceUseContext().setAddCount(getResourceUseContext().getAddCount() + addNum);
        getResourceUseContext().setUpdateCount(getResourceUseContext().getUpdateCount() + updNum);
        // Appending here is what lets later configs find these bill numbers in willSaveBillNoSet.
        getResourceUseContext().getImportBillList().addAll(resourceBills);
        logger.info("新增的资源耗用量归集单:{}", resourceBills.size());
        return resourceBills;
    }
}
