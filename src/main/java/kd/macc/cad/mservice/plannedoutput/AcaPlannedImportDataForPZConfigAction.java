/*
 * Builds planned-output collection bills for collection configs whose calculation method matches
 * the variety (PZ) code. Each accounting org is handled once, limited to the cost centers linked
 * to PZ for that org. For each matching config, doExecute loads the existing bills into a map
 * keyed by "id-entryId". It sends pom_mftorder and om_mftorder sources to getPlannedBill and every
 * other source to getPlannedBillBySrcBill, then deletes whatever keys are still left in that map.
 * getPlannedBill turns each converted source row into a new bill or an update of an existing one,
 * and removes matched keys so the delete step keeps those bills.
 */
package kd.macc.cad.mservice.plannedoutput;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description: 品种法方案的处理逻辑
 *
 */
public class AcaPlannedImportDataForPZConfigAction extends BaseImportDataAction {
    /**
     * Instance logger that traces skipped orgs, skipped rows, the existing bill numbers and the
     * count of bills produced.
     */
    private Log logger = LogFactory.getLog(AcaPlannedImportDataForPZConfigAction.class);

    /**
     * Loops over accounting orgs and then over configs. For each config the steps run in a fixed
     * order: fill the existing-bill map, let a bill builder remove the keys it matches, then
     * delete what is left. Running the delete earlier would remove bills that still have a source
     * row.
     */
    @Override
    protected void doExecute() {
        // 按核算组织+成本中心生成计划产量归集单
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        // Run arguments that supply the app number, the manufacturing orgs and the
        // manufacturing-order entry ids used by every query below.
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        // Maps each config object to its source rows, and each source row to the target bill
        // converted from it.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext()
                .getConfigSrcAndTargetBillsMap();
        // Maps a cost-calculation dimension id to its text. The emptiness of that text decides
        // whether a config is processed at all.
        Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();
        // Both mapping maps are keyed by config id. The first supplies the fields copied onto
        // updated bills. The second supplies the fields that make up a cost object's identity.
        Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();
        // The cost-center set held in this map is not what limits the work. The list used below
        // comes from the calc-method map, looked up by org plus the PZ code.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // 生成计划产量归集表
            // 归集方案计算方式=品种法的，生成品种法的计划产量归集表，按核算组织、成本中心来归集，一个核算组织+一个成本中心生成一个计划产量归集表。
            // 按核算组织+成本中心+核算维度来归集，不管是哪个核算维度的查询，参与生成单据汇总时，只需要按核算组织+成本中心去汇总核算维度为品种法的数据。
            // 检查核算组织下的品种法的关联了相关的成本中心
            // 检查是否存在关联品种法的成本中心，如果不存在，直接结束计划产量归集数据
            String key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
            // The lookup key is the org id followed directly by the PZ code string, with no
            // separator. For example, org 1001 gives "1001" plus the code.
            List<Long> acctOrgPZCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgPZCostCenters)) {
                logger.info("核算组织:{},没有品种法下的成本中心，计划产量归集结束！", accountOrgId);
                // This return only ends the lambda call for the current org. forEach then carries
                // on with the next org.
                return;
            }
            // The report keeps a single PZ cost-center list, so each org replaces the list set by
            // the org before it.
            getPlannedContext().getCollectReport().setPzCostCenters(acctOrgPZCostCenters);
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                    .entrySet()) {
                // Each config supplies its source bill type, calc method, number, dimension and
                // id, all read by field path.
                DynamicObject config = configSrcAndTargetBill.getKey();
                // Form id of the source bill. It picks the builder below and filters source rows
                // by billtype.
                String sourceBill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // 计算方式为品种法的生成数据
                if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                    // Configs with any other calc method are skipped. No bills are built or
                    // deleted for them in this class.
                    continue;
                }
                // Progress is refreshed once when a config starts and again while it runs. Later
                // calls report it as done and report the overall end.
                refreshProgress(String.format(
                        ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "AcaPlannedImportDataForPZConfigAction_22",
                                "macc-cad-mservice", new Object[0]),
                        config.getString("number")), 1, 0, true);
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...",
                        "AcaPlannedImportDataForPZConfigAction_23", "macc-cad-mservice", new Object[0]),
                        config.getString("number")), 3, 0, false);
                // 查询生成单据汇总
                // 拆分源单
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // Copied into a list only to report how many source rows were found.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                // 存放报告日志，方便直接使用
                getPlannedContext().getCollectReport()
                        .logReportDetail(
                                String.format(ResManager.loadKDString("查询%s",
                                        "AcaPlannedImportDataForPZConfigAction_41", "macc-cad-mservice", new Object[0]),
                                        sourcebillName));
                getPlannedContext().getCollectReport()
                        .logCheckDesc(String.format(
                                ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
                                        "AcaPlannedImportDataForPZConfigAction_42", "macc-cad-mservice", new Object[0]),
                                sourcebillName, srcBills.size()));
                // 对每张表源单生成独立的数据
                List<DynamicObject> plannedBillBySrcBill = new ArrayList<>(200);
                // 配置方案核算对象维度
                long costcalcdimension = config.getLong("costcalcdimension.id");
                // The dimension text is found through the config's dimension id. If the id is not
                // in the map, the text is null and counts as empty.
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // 检查核算对象维度: 因为目前生成表数据后,对应的字段填充，只是按核算对象的字段填充的，所以检测维度必须有值。
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getPlannedContext().getCollectReport()
                            .logTip(
                                    ResManager.loadKDString("提示", "AcaPlannedImportDataForPZConfigAction_4",
                                            "macc-cad-mservice", new Object[0]),
                                    String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
                                            "AcaPlannedImportDataForPZConfigAction_21", "macc-cad-mservice", new Object[0]),
                                            config.getString("number")));
                    // A config without a dimension stops before any existing bills are loaded, so
                    // none of its bills are deleted on this run.
                    continue;
                }
                // 获取字段配置
                Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));

                // Left empty when there is no rule mapping. Cost objects can then only come from
                // the target bill's own costobject property.
                Map<String, Map<Integer, DynamicObject>> existCostObjectMap = new HashMap<>(16);
                if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                    // 获取归集标识存在的成本对象
                    String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                    // The rule-mapping keys are joined with commas to form the field list.
                    // getPlannedBill reads the result by an org-plus-cost-center string, and the
                    // inner map by a hash code built from those same fields.
                    existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, acctOrgPZCostCenters,
                            costObjectFields, plannedArgs.getAppNum());
                }
                // 获取配置的字段映射关系
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // 已存在归集表的数据
                Set<String> existBillNos = new HashSet<>(200);
                // Ids of existing completion bills, filtered by org, the PZ cost centers, the
                // manufacturing orgs, the order entry ids, the source bill type and the app.
                List<Long> existsCompletionIds = getExistsCompletBill(accountOrgId, acctOrgPZCostCenters,
                        plannedArgs.getManuOrgs(), plannedArgs.getMftOrderEntryIds(), sourceBill, plannedArgs.getAppNum());

                // Keyed by "id-entryId" of the source row. existBillNos goes in empty, and
                // getPlannedBill later checks it for "billno-entryseq" strings.
                Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds,
                        existBillNos);
                // 存放对应处理的源单
                getPlannedContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单",
                                "AcaPlannedImportDataForPZConfigAction_25", "macc-cad-mservice", new Object[0]),
                                config.getString("number")));
                // Only these two manufacturing-order source types first log changes and splits for
                // the period, and then go through getPlannedBill.
                if ("pom_mftorder".equals(sourceBill)
                        || "om_mftorder".equals(sourceBill)) {
                    // 检查源表在此期间是有变更了、或者是有拆分数据，如果有拆分生成日志
                    setChangeAndSplitLog(accountOrgId, plannedArgs.getManuOrgs(), srcAndTargetBillsMap,
                            plannedArgs.getAppNum(),
                            getPlannedContext().getPlannedArgs().getMftOrderEntryIds());
                    plannedBillBySrcBill = getPlannedBill(accountOrgId, acctOrgPZCostCenters, srcAndTargetBillsMap,
                            existCostObjectMap, configRuleMappingMap, configMappingMap, idEntryIdCompleteMap, existBillNos,
                            sourceBill, plannedArgs.getAppNum());
                } else {
                    // Every other source type uses getPlannedBillBySrcBill, which receives the
                    // same maps and sets.
                    plannedBillBySrcBill = getPlannedBillBySrcBill(accountOrgId, acctOrgPZCostCenters,
                            srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
                            idEntryIdCompleteMap, existBillNos, sourceBill, plannedArgs.getAppNum());
                }
                getPlannedContext().getCollectReport()
                        .logCheckDesc(String.format(
                                ResManager.loadKDString("归集数据【%s】条。", "AcaPlannedImportDataForPZConfigAction_26",
                                        "macc-cad-mservice", new Object[0]),
                                plannedBillBySrcBill.size()));
                // 查询计划产量归集表单据,如果在生成单据汇总没有找到对应数据，则删除
                getPlannedContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据",
                                "AcaPlannedImportDataForPZConfigAction_27", "macc-cad-mservice", new Object[0]),
                                config.getString("number")));
                // This runs after the builder has removed every key it matched or handled. The
                // deletion therefore covers existing bills whose source rows were not matched on
                // this pass.
                int delNum = deletePlannedBillForNoSrource(idEntryIdCompleteMap);
                getPlannedContext().getCollectReport()
                        .logCheckDesc(String.format(
                                ResManager.loadKDString("删除单据【%s】条", "AcaPlannedImportDataForPZConfigAction_28",
                                        "macc-cad-mservice", new Object[0]),
                                delNum));
                getPlannedContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成",
                                "AcaPlannedImportDataForPZConfigAction_29", "macc-cad-mservice", new Object[0]),
                                config.getString("number")));
                refreshProgress(String.format(
                        ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "AcaPlannedImportDataForPZConfigAction_30",
                                "macc-cad-mservice", new Object[0]),
                        config.getString("number")), 5, 0, true);
                // Sums up the config in one report line, giving both the built count and the
                // deleted count.
                getPlannedContext().getCollectReport().logCheckDesc(
                        String.format(ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。",
                                "AcaPlannedImportDataForPZConfigAction_43", "macc-cad-mservice", new Object[0]),
                                plannedBillBySrcBill.size(), delNum));
            }
        });
        // Reported once, after every org and config has been processed.
        refreshProgress(ResManager.loadKDString("品种法的数据处理完成", "AcaPlannedImportDataForPZConfigAction_13",
                "macc-cad-mservice", new Object[0]), 19, 0, false);
    }

    /**
     * Turns manufacturing-order source rows into planned-output bills for one org and config. New
     * rows get defaults filled in. Changed rows update the existing bill, which then takes the
     * target's place in the result. For each row it handles, the method removes the key from
     * idEntryIdCompleteMap, and that decides what the caller's delete step keeps. Counts and bills
     * are added to the shared context.
     */
    private List<DynamicObject> getPlannedBill(Long acctOrg, List<Long> costCenters,
                                               Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<Integer, DynamicObject>> existCostObjectMap,
                                               Map<String, String> configRuleMappingMap, Map<String, String> configMappingMap,
                                               Map<String, DynamicObject> idEntryIdCompleteMap, Set<String> existBillNos, String sourcebill, String appNum) {
        // Mutable list returned to the caller and also appended to the context's list of bills to
        // save.
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        // An empty or null source map returns at once. Change detection and counting are skipped,
        // and the shared log map is not cleared.
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return plannedBill;
        }
        // 变更数据Map
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        Map<String, DynamicObject> changeStatusMap = new HashMap<>(16);
        // Both change maps start empty and are filled by dealExitsData. They are keyed like
        // idEntryIdCompleteMap, which is why containsKey on idAndEntryId works below. It receives
        // a copy of the mapped field names.
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap, changeStatusMap,
                new HashSet<>(configMappingMap.keySet()), appNum);
        logger.info("已经存在的计划产量归集单:{}", existBillNos);
        // Shared log map filled through generateMftOrderLogs and cleared at the end of this call.
        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();
        int updNum = 0;
        int addNum = 0;
        PlannedContext context = getPlannedContext();
        // Running list in the context that holds bills from earlier configs and orgs on the same
        // run.
        List<DynamicObject> planOutPutList = getPlannedContext().getPlanOutPutBills();
        // Snapshot taken before the loop. Bills built in this call are appended only at the end,
        // so rows within this call are not compared against each other here.
        Set<String> willSaveBillNoSet = planOutPutList.stream()
                .map(o -> o.getString("billno")).collect(Collectors.toSet());
        // 存在的ID
        Set<String> existsIds = idEntryIdCompleteMap.keySet();
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBills.getKey();
            // Same value as the entry's own value, looked up again by key.
            DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
            // 源单类型与方案的源单不一致，跳过
            if (!sourcebill.equals(srcBill.getString("billtype"))) {
                // Rows of a different bill type are skipped. Their keys, if any, stay in the map
                // and so remain candidates for deletion.
                continue;
            }
            // 理论上不应该存在空的情况
            if (targetBill == null) {
                // 存入报错信息，最后删除辅助计算生成的单据
                context.logErrorMsg(
                        srcBill.getString("billno").concat("@")
                                .concat(srcBill.getString("entryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的计划产量归集单据",
                                "AcaPlannedImportDataForPZConfigAction_44", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                // The error key has the form billno@entryseq@billtype. For example, MO-01, row 2
                // of pom_mftorder gives "MO-01@2@pom_mftorder".
                continue;
            }

            // For example, id 55 and entryId 7 give "55-7". This is the key shared by the
            // existing-bill map and both change maps.
            String idAndEntryId = srcBill.getString("id") + "-"
                    + srcBill.getString("entryId");
            // 是否存在变更的数据
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
            boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);
            // 已经存在则不需要操作，跳过。最后会直接删除已经存在的单据不需要处理
            if (existsIds.contains(idAndEntryId) && !isNeedChangeData && !isStatusChangeData) {
                // An existing, unchanged row is reported and left alone. Removing its key keeps
                // the bill from being deleted and from being built again.
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "AcaPlannedImportDataForPZConfigAction_4", "macc-cad-mservice",
                                new Object[0]),
                        String.format(
                                ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在计划产量归集单据，且没有数据变化，该单引入结束！",
                                        "AcaPlannedImportDataForPZConfigAction_45", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"),
                        srcBill.getString("entryseq"));
                // Taken out of the existing-bill map so the caller's delete step keeps this bill.
                idEntryIdCompleteMap.remove(idAndEntryId);

                // 移除单据，适用范围为MO+POM处理的生产订单
                if ("pom_mftorder".equals(sourcebill)
                        || "om_mftorder".equals(sourcebill)) {
                    // For these two order sources, the order's log entries are also removed along
                    // with the key.
                    removeExistMftOrderLog(idAndEntryId, idEntryIdCompleteMap);
                }
                continue;
            } else if (willSaveBillNoSet.contains(srcBill.getString("billno") + "-"
                    + srcBill.getString("entryseq"))) {
                // 需要保存的单据已经存在相同的单据编码
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "AcaPlannedImportDataForPZConfigAction_4", "macc-cad-mservice",
                                new Object[0]),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，该单引入结束！",
                                "AcaPlannedImportDataForPZConfigAction_46", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                // The same billno-entryseq is already queued in the context from an earlier config
                // or org, so a second bill is not built.
                continue;
            } else if (!existsIds.contains(idAndEntryId)
                    && existBillNos.contains(srcBill.getString("billno") + "-"
                    + srcBill.getString("entryseq"))) {
                // 已存在相同的单据编码，但源单号和分录主键不匹配，跳过
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "AcaPlannedImportDataForPZConfigAction_4", "macc-cad-mservice",
                                new Object[0]),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的计划产量归集单，该单引入结束！",
                                "AcaPlannedImportDataForPZConfigAction_47", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在相同编码的计划产量归集单，该单引入结束！", srcBill.getString("billno"),
                        srcBill.getString("entryseq"));
                // The bill number is taken, but by a bill whose source id/entryId differs. The row
                // is skipped so the number is not duplicated.
                continue;
            }
            // The cost center comes from the converted target bill, not from the source row.
            Long costCenterId = targetBill.getLong("costcenter.id");
            // 如果没有成本中心，不生成数据
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                // 存入报错信息，最后删除辅助计算生成的单据
                context.logErrorMsg(
                        srcBill.getString("billno").concat("@")
                                .concat(srcBill.getString("entryseq"))
                                .concat("@").concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心",
                                "AcaPlannedImportDataForPZConfigAction_48", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"),
                                srcBill.getString("entryseq")));
                // A row without a cost center is logged as an error and skipped. Any existing key
                // for it stays in the map.
                continue;
            }
            // 过滤出存在于归集方案同样成本中心的数据
            if (!costCenters.contains(costCenterId)) {
                // Rows outside this org's PZ cost centers are skipped without a report line, and
                // their keys stay in the map.
                continue;
            }
            // 获取归集标识存在的成本对象,获取成本对象map,整单放前面
            DynamicObject costObject = null;
            // A cost object already set on the target is used first. Otherwise one is looked up by
            // the hash of the rule-mapped fields.
            if (!targetBill.containsProperty("costobject")
                    || targetBill.getDynamicObject("costobject") == null) {
                // 获取当前单据明细，成本对象Hash值
                int code = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, configRuleMappingMap);
                // 获取成本对象
                Map<Integer, DynamicObject> costObjects = existCostObjectMap
                        .get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                // The outer key is the org and cost-center ids joined as strings, so org 100 and
                // center 200 give "100200". If that key is missing, the result is null.
                costObject = costObjects == null ? null : costObjects.get(code);
            } else {
                costObject = targetBill.getDynamicObject("costobject");
            }

            // 如果成本对象为空，跳过
            if (costObject == null) {
                // 存入报错信息，最后删除辅助计算生成的单据
                if ("sca".equals(appNum)) {
                    // Under app "sca" the message also asks for an object that is not settled.
                    // Other apps only ask for an audited one.
                    context.logErrorMsg(srcBill.getString("billno").concat("@")
                            .concat(srcBill.getString("entryseq")).concat("@")
                            .concat(srcBill.getString("billtype")), String.format(ResManager.loadKDString(
                            "源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象",
                            "AcaPlannedImportDataForPZConfigAction_49", "macc-cad-mservice", new Object[0]),
                            srcBill.getString("billno"), srcBill.getString("entryseq")));
                } else {
                    context.logErrorMsg(srcBill.getString("billno").concat("@")
                            .concat(srcBill.getString("entryseq")).concat("@")
                            .concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象",
                                            "AcaPlannedImportDataForPZConfigAction_50", "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno"),
                                    srcBill.getString("entryseq")));
                }
                // The key is removed, so an existing bill for this row survives the delete step
                // even though nothing is built for it.
                idEntryIdCompleteMap.remove(idAndEntryId);
                continue;
            }

            // 此处生成汇总数据日志
            generateMftOrderLogs(acctOrg, costCenterId, costObject, createPlanDataByLogMap, srcBill, targetBill, existsIds,
                    changePlannedMap, plannedBill, configMappingMap, idEntryIdCompleteMap);
            // 新增和修改的设置
            if (!isNeedChangeData && !isStatusChangeData) {
                // 新增的数据
                addNum++;
                // 填充基础数据
                targetBill.set("costcenter_id", costCenterId);
                // New rows only: the cost center, cost object and its aux property are set on the
                // target. Creator and auditor are both the current user, with the current time.
                targetBill.set("costobject_id", costObject.getLong("id"));
                targetBill.set("auxpty",
                        costObject.getLong("auxpty"));
                // 在制数量： 在制数量=数量-完工数量 > 0时，在制=数量-完工数量；小于0时，在制数量=0
                BigDecimal totalinQty = targetBill.getBigDecimal("totalinqty") == null
                        ? BigDecimal.ZERO
                        : targetBill.getBigDecimal("totalinqty");
                // WIP is qty minus completed qty, with a missing completed qty treated as zero.
                // For example, 10 and 4 give 6, 10 and 12 give -2, which becomes 0, and 10 and
                // null give 10.
                totalinQty = targetBill.getBigDecimal("qty").subtract(totalinQty);
                totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
                targetBill.set("wipqty", totalinQty);
                targetBill.set("creator", RequestContext.get().getCurrUserId());
                targetBill.set("createtime", TimeServiceHelper.now());
                targetBill.set("auditor", RequestContext.get().getCurrUserId());
                targetBill.set("auditdate", TimeServiceHelper.now());
            } else if (isNeedChangeData) {
                // 变更的数据
                DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
                // 是否修改生产日期字段
                Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate");
                // The flag is unboxed. Only when it is false does the source's bizdate replace the
                // stored one.
                if (!ismodifybizdate) {
                    plan.set("bizdate", targetBill.getDate("bizdate"));
                }
                // 设置核算属性信息
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String fieldKey = configMapping.getKey();
                    // Every mapped field is copied from the fresh target onto the existing bill,
                    // so it takes on the source's current values.
                    plan.set(fieldKey, targetBill.get(fieldKey));
                }
                // 设置关账状态
                plan.set("closestatu", targetBill.get("closestatu"));
                plan.set("closestyle", targetBill.get("closestyle"));
                plan.set("closeuser", targetBill.get("closeuser"));
                // The existing bill, with its updated fields, replaces the target. So an update is
                // saved instead of a new bill.
                targetBill = plan;
                updNum++;
            } else {
                // Status-change path: the existing bill is taken out of the map before its status
                // is checked.
                DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
                // 计划产量归集状态判断
                if (checkPlanStatus(srcBill, costObject, plan)) {
                    // When the check returns true, the row is skipped. Its key is already removed,
                    // so the bill is neither updated nor deleted.
                    continue;
                }
                // 是否修改生产日期字段
                Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate");
                if (!ismodifybizdate) {
                    plan.set("bizdate", targetBill.getDate("bizdate"));
                }
                // 设置核算属性信息
                for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                    String fieldKey = configMapping.getKey();
                    plan.set(fieldKey, targetBill.get(fieldKey));
                }
                // 设置关账状态
                plan.set("closestatu", targetBill.get("closestatu"));
                plan.set("closestyle", targetBill.get("closestyle"));
                plan.set("closeuser", targetBill.get("closeuser"));
                targetBill = plan;
                updNum++;
            }
            // Holds new targets and updated existing bills alike. Skipped rows never get here.
            plannedBill.add(targetBill);
        }
        // 记录新增和更新数据
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        // Counts add onto the context's totals, so they add up across every config and org on the
        // run.
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
        // Appended to the shared list, so later calls and later configs see these bill numbers in
        // their willSaveBillNoSet.
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());

        // Cleared after each call so the next config or org starts with an empty log map.
        getPlannedContext().getCreatePlanDataByLogMap().clear();
        return plannedBill;
    }

}
