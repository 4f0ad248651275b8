/*
 * Builds planned-output collection bills for the work-order costing method, one accounting
 * organization at a time. doExecute reads the shared planned context (cost centers per
 * organization, configs with their source-to-target bill pairs, dimension rules and field
 * mappings). It keeps only configs whose calculation method is the work-order business type and
 * whose source bill is pom_mftorder or om_mftorder. For each, it loads existing cost objects and
 * planned bills and passes them to getPlannedBill, which skips, updates or fills a bill for each
 * source line; the existing bills it leaves unclaimed are then handed to deletion. Bills to save,
 * add/update counters and report entries all accumulate in the shared context.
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
 * @Description:工单成本法生成计划产量归集单
 */
public class PlannedImportDataConfigAction extends BaseImportDataAction {

    /**
     * Instance logger used for the info traces written while processing organizations and source
     * lines.
     */
    private Log logger = LogFactory.getLog(PlannedImportDataConfigAction.class);

    /**
     * Runs the whole collection pass; every result lands in the planned context or the collect
     * report, not in a return value.
     */
    @Override
    protected void doExecute() {
        //核算组织:成本中心
        Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
        // Run arguments supply the app number, manufacturing orgs and the order entry ids that
        // narrow every query below.
        PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
        // Each config maps to its own source-bill-to-converted-target-bill pairs; the target may
        // be null when a source line had no conversion.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext()
                .getConfigSrcAndTargetBillsMap();
        // Keyed by cost-calculation dimension id; a config whose dimension has no entry here is
        // skipped further down.
        Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();
        // Both mapping maps are keyed by config id; the field mapping's keys are the target field
        // names copied onto updated bills.
        Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();
        // Each organization is handled independently; a return inside this lambda only ends the
        // current organization, not the whole run.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
            // The lookup key is the org id concatenated with the work-order business type value,
            // so the map holds cost centers per organization and costing method.
            String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
            List<Long> reProduceCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            // With no cost center under the work-order method, the organization is logged and
            // skipped.
            if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
                logger.info("核算组织:{},没有工单成本下的成本中心，计划产量归集结束！", accountOrgId);
                return;
            }
            // The report records the cost centers being processed for this organization before any
            // config is handled.
            getPlannedContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                    .entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                // 判断归集方案是否为工单成本法且来源单据为工单
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // Only configs on the work-order method whose source bill is one of the two
                // manufacturing-order types are processed; all others are passed over silently.
                if (CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))
                        && ("pom_mftorder".equals(sourcebill) || "om_mftorder".equals(sourcebill))) {
                    // Progress is refreshed twice at the start of each config with increasing step
                    // values, then again on completion.
                    refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...",
                            "PlannedImportDataConfigAction_22", "macc-cad-mservice", new Object[0]),
                            config.getString("number")), 1, 0, true);
                    refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...",
                            "PlannedImportDataConfigAction_23", "macc-cad-mservice", new Object[0]),
                            config.getString("number")), 3, 0, false);
                    Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill
                            .getValue();
                    // Copied to a list only to report how many source lines were fetched for this
                    // config.
                    List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                    getPlannedContext().getCollectReport().logReportDetail(
                            String.format(
                                    ResManager.loadKDString("查询%s", "PlannedImportDataConfigAction_41", "macc-cad-mservice",
                                            new Object[0]),
                                    sourcebillName));
                    getPlannedContext().getCollectReport().logCheckDesc(
                            String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
                                            "PlannedImportDataConfigAction_42", "macc-cad-mservice", new Object[0]),
                                    sourcebillName, srcBills.size()));
                    // 判断是否有成本核算对象维度
                    // 配置方案维度为空
                    long costcalcdimension = config.getLong("costcalcdimension.id");
                    String dimension = dimensionAndRuleMap.get(costcalcdimension);
                    // Without a dimension rule no cost object can be resolved, so the config is
                    // reported as a tip and the loop moves to the next config.
                    if (CadEmptyUtils.isEmpty(dimension)) {
                        getPlannedContext().getCollectReport().logTip(
                                ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice",
                                        new Object[0]),
                                String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
                                                "PlannedImportDataConfigAction_21", "macc-cad-mservice",
                                                new Object[0]),
                                        config.getString("number")));
                        continue;
                    }
                    //获取成本核算对象规则
                    Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
                    //查询已存在的成本核算对象

                    String costObjectFields = "probill";
                    // Existing cost objects are fetched once per config, grouped by
                    // org-plus-cost-center key and then by a hash of the source entry id; the
                    // field list is probill.
                    Map<String, Map<Integer, DynamicObject>> existCostObjectMap =
                            CostObjectHelper.getExistCostObjectMap(accountOrgId, reProduceCostCenters, costObjectFields, plannedArgs.getAppNum(), plannedArgs.getMftOrderEntryIds());
                    //获取配置方案行中的字段映射关系
                    Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                    //记录每笔源单变更情况
                    setChangeAndSplitLog(accountOrgId, plannedArgs.getManuOrgs(), srcAndTargetBillsMap, plannedArgs.getAppNum(), plannedArgs.getMftOrderEntryIds());
                    //存放查询到已经存在的处理单据编码+分录行号
                    Set<String> existBillNos = new HashSet<>(200);
                    // Ids of planned bills already generated for these orgs, cost centers and
                    // order entries, limited to this source bill type and app.
                    List<Long> existsCompletionIds = getExistsCompletBill(accountOrgId, reProduceCostCenters, plannedArgs.getManuOrgs(), plannedArgs.getMftOrderEntryIds(), sourcebill, plannedArgs.getAppNum());
                    //待更新或删除的计划产量工单匹配map
                    Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds, existBillNos);
                    // 处理源单生成计划产量归集单
                    getPlannedContext().getCollectReport().logReportDetail(String.format(
                            ResManager.loadKDString("归集配置方案【%s】,处理源单", "PlannedImportDataConfigAction_25",
                                    "macc-cad-mservice", new Object[0]),
                            config.getString("number")));
                    // Must run before the deletion below, because the entries it removes from
                    // idEntryIdCompleteMap are the ones that still have a live source.
                    List<DynamicObject> plannedBill = getPlannedBill(
                            accountOrgId,
                            reProduceCostCenters,
                            srcAndTargetBillsMap,
                            existCostObjectMap,
                            configRuleMappingMap,
                            configMappingMap, idEntryIdCompleteMap, existBillNos, sourcebill, plannedArgs.getAppNum()
                    );
                    getPlannedContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("归集数据【%s】条。", "PlannedImportDataConfigAction_26",
                                    "macc-cad-mservice", new Object[0]),
                            plannedBill.size()));
                    getPlannedContext().getCollectReport()
                            .logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据",
                                            "PlannedImportDataConfigAction_27", "macc-cad-mservice",
                                            new Object[0]),
                                    config.getString("number")));
                    //排重后，再删除多余单据
                    int delNum = deletePlannedBillForNoSrource(idEntryIdCompleteMap);
                    getPlannedContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("删除单据【%s】条", "PlannedImportDataConfigAction_28",
                                    "macc-cad-mservice", new Object[0]),
                            delNum));
                    getPlannedContext().getCollectReport()
                            .logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成",
                                            "PlannedImportDataConfigAction_29", "macc-cad-mservice",
                                            new Object[0]),
                                    config.getString("number")));
                    // Marks the config finished; the summary below repeats the collected and
                    // deleted counts for the report.
                    refreshProgress(String.format(
                            ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "PlannedImportDataConfigAction_30",
                                    "macc-cad-mservice", new Object[0]),
                            config.getString("number")), 5, 0, true);
                    getPlannedContext().getCollectReport().logCheckDesc(
                            String.format(ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。",
                                            "PlannedImportDataConfigAction_43", "macc-cad-mservice",
                                            new Object[0]),
                                    plannedBill.size(), delNum));
                }
            }

            // Sent once per organization after all its configs, including organizations where no
            // config matched.
            refreshProgress(
                    ResManager.loadKDString("工单成本法的数据处理完成", "PlannedImportDataConfigAction_13",
                            "macc-cad-mservice", new Object[0]),
                    7, 0, false);

        });
    }


    /**
     * @param acctOrg           核算组织
     * @param costCenters       成本中心
     * @param srcAndTargetBillsMap    配置对应的源单
     * @param existCostObjectMap 已经存在的成本核算对象
     * @param configRuleMappingMap 计划产量归集配置方案规则映射
     * @param configMappingMap     归集方案映射信息
     * @param idEntryIdCompleteMap 已生成计划产量归集单据id,分录ID
     * @return 计划产量归集单
     */
    private List<DynamicObject> getPlannedBill(
            Long acctOrg,
            List<Long> costCenters,
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap,
            Map<String, String> configRuleMappingMap,
            Map<String, String> configMappingMap,
            Map<String, DynamicObject> idEntryIdCompleteMap, Set<String> existBillNos,
            String sourcebill, String appNum
    ) {
        // Returns the bills to add or update for one config and also appends them to the context's
        // save list; an empty source map yields an empty list at once.
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return plannedBill;
        }

        // Both maps start empty and go to dealExitsData; their keys, in the form source id-entry
        // id, decide below whether an existing bill is updated.
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16); //因源单排重fqty=0且在变动范围内存在的数据 或者成本中心改变的数据
        Map<String, DynamicObject> changeStatusMap = new HashMap<>(16); //因状态变更需更新的map数据
        //单据编码+分录编码,在源单中存在但是计划产量单中不存在的数据
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap, changeStatusMap, new HashSet<>(configMappingMap.keySet()), appNum);
        logger.info("已经存在的计划产量归集单:{}", existBillNos);

        // 根据工单日志需生成的计划数据
        Map<String, Set<MftOrderLog>> createPlanDataByLogMap = getPlannedContext().getCreatePlanDataByLogMap();

        int updNum = 0;
        int addNum = 0;
        PlannedContext context = getPlannedContext();

        //获取待保存的计划产量归集单据
        List<DynamicObject> planOutPutList = getPlannedContext().getPlanOutPutBills();
        // Bill numbers already queued by earlier configs or organizations in this run; a source
        // line whose number-dash-entry-seq is found here is not imported twice.
        Set<String> willSaveBillNoSet = planOutPutList.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());

        // A live key view: removals from idEntryIdCompleteMap inside the loop also drop the key
        // from existsIds.
        Set<String> existsIds = idEntryIdCompleteMap.keySet();

        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBills.getKey();

            //目标对象
            DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);

            // Lines from other bill types in the same map are ignored.
            if (!sourcebill.equals(srcBill.getString("billtype"))) {
                continue;
            }

            // Missing conversion and missing cost center are logged as errors keyed
            // billno@entryseq@billtype, and the line is skipped.
            if (targetBill == null) {
                context.logErrorMsg(
                        srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
                                .concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的计划产量归集单据", "PlannedImportDataConfigAction_44", "macc-cad-mservice",
                                new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }

            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                context.logErrorMsg(
                        srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
                                .concat(srcBill.getString("billtype")),
                        String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心", "PlannedImportDataConfigAction_48",
                                "macc-cad-mservice", new Object[0]), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // Lines whose cost center is outside the work-order cost centers are skipped without
            // any message.
            if (!costCenters.contains(costCenterId)) {
                continue;
            }

            // 获取成本核算对象：目标单已有则直接使用，否则按分录id从已存在的成本核算对象中匹配
            DynamicObject costObject = null;
            if (targetBill.containsProperty("costobject") && targetBill.getDynamicObject("costobject") != null) {
                costObject = targetBill.getDynamicObject("costobject");
            } else {
                // Cost objects are indexed by the entry id string's hashCode under a key made by
                // concatenating org id and cost center id with no separator, e.g. org 100 and
                // center 2001 give 1002001.
                int code = srcBill.getString("entryId").hashCode();
                Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                costObject = costObjects == null ? null : costObjects.get(code);
            }

            if (costObject == null) {
                // For the sca app the message also says the cost object must be unsettled; in both
                // cases the line is skipped.
                if ("sca".equals(appNum)) {
                    context.logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
                                    .concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象",
                                    "PlannedImportDataConfigAction_49", "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                } else {
                    context.logErrorMsg(
                            srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
                                    .concat(srcBill.getString("billtype")),
                            String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象",
                                    "PlannedImportDataConfigAction_50", "macc-cad-mservice", new Object[0]),
                                    srcBill.getString("billno"), srcBill.getString("entryseq")));
                }
                continue;
            }
            // 生成工单变更日志
            generateMftOrderLogs(acctOrg, costCenterId, costObject, createPlanDataByLogMap, srcBill, targetBill, existsIds, changePlannedMap, plannedBill, configMappingMap, idEntryIdCompleteMap);
            //单据id+分录id
            String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
            boolean isStatusChangeData = changeStatusMap.containsKey(idAndEntryId);
            // An existing bill with no change is kept as is: removing it from idEntryIdCompleteMap
            // spares it from the deletion step in doExecute.
            if (existsIds.contains(idAndEntryId) && !isNeedChangeData && !isStatusChangeData) {
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice",
                                new Object[0]),
                        String.format(
                                ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在计划产量归集单据，且没有数据变化，该单引入结束！",
                                        "PlannedImportDataConfigAction_45", "macc-cad-mservice",
                                        new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                idEntryIdCompleteMap.remove(idAndEntryId);
                if ("pom_mftorder".equals(sourcebill) || "om_mftorder".equals(sourcebill)) {
                    removeExistMftOrderLog(idAndEntryId, idEntryIdCompleteMap);
                }
                continue;

            } else if (willSaveBillNoSet.contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice",
                                new Object[0]),
                        String.format(
                                ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，该单引入结束！",
                                        "PlannedImportDataConfigAction_46", "macc-cad-mservice",
                                        new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            } else if (!existsIds.contains(idAndEntryId) && existBillNos
                    .contains(srcBill.getString("billno") + "-" + srcBill.getString("entryseq"))) {
                context.getCollectReport().logTip(
                        ResManager.loadKDString("提示", "PlannedImportDataConfigAction_4", "macc-cad-mservice",
                                new Object[0]),
                        String.format(
                                ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的计划产量归集单，该单引入结束！",
                                        "PlannedImportDataConfigAction_47", "macc-cad-mservice",
                                        new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                logger.info("源单{}行号{}已存在相同编码的计划产量归集单，该单引入结束！", srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }
            // Update path: the existing bill replaces targetBill, so the stored bill, not the
            // fresh conversion, is what gets saved.
            if (isNeedChangeData || isStatusChangeData) { //需要变更重新计算
                if (isNeedChangeData) {
                    //修改的话，原来的按照主键排重--如果源单fqty=0是会删除掉的  不存在排重情况
                    DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
                    Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate");
                    // A bill date edited by hand (ismodifybizdate true) is kept; otherwise it
                    // follows the source's converted date.
                    if (!ismodifybizdate) {
                        plan.set("bizdate", targetBill.getDate("bizdate"));
                    }
                    // Only the fields named in the config mapping are copied from the converted
                    // bill; cost center, cost object and audit fields of the stored bill stay
                    // unchanged.
                    for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                        String fieldKey = configMapping.getKey();
                        plan.set(fieldKey, targetBill.get(fieldKey));
                    }

                    // Close status, style and user are always copied, even when the mapping does
                    // not list them.
                    plan.set("closestatu", targetBill.get("closestatu"));
                    plan.set("closestyle", targetBill.get("closestyle"));
                    plan.set("closeuser", targetBill.get("closeuser"));

                    targetBill = plan;
                    updNum++;
                } else {
                    //修改的话，原来的按照主键排重--如果源单fqty=0是会删除掉的  不存在排重情况
                    DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);

                    // When checkPlanStatus returns true the line is neither updated nor added, and
                    // updNum is not incremented.
                    if (checkPlanStatus(srcBill, costObject, plan)) {
                        continue;
                    }

                    Boolean ismodifybizdate = plan.getBoolean("ismodifybizdate");
                    if (!ismodifybizdate) {
                        plan.set("bizdate", targetBill.getDate("bizdate"));
                    }
                    for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
                        String fieldKey = configMapping.getKey();
                        plan.set(fieldKey, targetBill.get(fieldKey));
                    }

                    plan.set("closestatu", targetBill.get("closestatu"));
                    plan.set("closestyle", targetBill.get("closestyle"));
                    plan.set("closeuser", targetBill.get("closeuser"));

                    targetBill = plan;
                    updNum++;
                }

            } else { //新建
                // New-bill path: the converted target gets the resolved cost center, cost object
                // and the cost object's auxpty value.
                targetBill.set("costcenter_id", costCenterId);
                targetBill.set("costobject_id", costObject.getLong("id"));
                targetBill.set("auxpty", costObject.getLong("auxpty"));

                // 设置可汇报数量
                BigDecimal totalinQty =
                        targetBill.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : targetBill.getBigDecimal("totalinqty");
                // Reportable quantity is qty minus already-received quantity, floored at zero: qty
                // 100 with totalinqty 30 gives 70; totalinqty 120 gives -20, stored as 0; a null
                // totalinqty counts as 0.
                totalinQty = targetBill.getBigDecimal("qty").subtract(totalinQty);
                totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
                targetBill.set("wipqty", totalinQty);

                // 设置创建人/创建时间/审核人/审核时间
                targetBill.set("creator", RequestContext.get().getCurrUserId());// 创建人
                targetBill.set("createtime", TimeServiceHelper.now());// 创建日期
                targetBill.set("auditor", RequestContext.get().getCurrUserId());// 审核人
                targetBill.set("auditdate", TimeServiceHelper.now());// 审核日期

                addNum++;

            }
            // Reached only by updated or new bills; every skip above uses continue.
            plannedBill.add(targetBill);
        }
        // Counters are added to the context totals, so they sum over all organizations and configs
        // in the run.
        getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
        getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);

        // Appending to the shared save list is what lets later configs detect these lines through
        // willSaveBillNoSet.
        getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
        logger.info("新增的计划产量归集单:{}", plannedBill.size());
        // Cleared after each config so logged order changes are not reused by the next config or
        // organization.
        getPlannedContext().getCreatePlanDataByLogMap().clear();
        return plannedBill;

    }



}
