/*
 * For each accounting organization, this action takes the converted bills that an earlier step
 * left in the shared planned context and keeps only the configuration schemes whose calmethod is
 * the CU business type. For each such scheme it checks that a cost calculation dimension exists
 * and looks up cost objects that already exist. It then builds planned output bills from the
 * source bills and deletes existing completion entries through the same entry map. Counts and
 * steps go to the collect report, and progress is refreshed per scheme. It reads the
 * config-to-bills, field mapping and rule mapping maps from the context, so these must already be
 * filled, as the transfer action here does.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 计划产量-选单导入（核算组织的自定义的方案导入基础数据）
 */
public class PlannedImportDataForCUConfigAction extends BaseImportDataAction {

    /**
     * Instance logger, used only when an organization has no CU cost centers.
     */
    private Log logger = LogFactory.getLog(PlannedImportDataForCUConfigAction.class);

    @Override
    protected void doExecute() {

        Map<Long, Set<Long>> acctOrgCostCentersMap = this.getPlannedContext().getAcctOrgCostCentersMap();
        PlannedArgs plannedArgs = this.getPlannedContext().getPlannedArgs();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getPlannedContext()
                .getConfigSrcAndTargetBillsMap();

        // 核算组织下的所有配置方案的sourceBill的映射关系
        Map<Long, Map<String, String>> collConfigMappingMap = this.getPlannedContext().getCollConfigMappingMap();

        Map<Long, Map<String, String>> collConfigRuleMappingMap = this.getPlannedContext().getCollConfigRuleMappingMap();

        // Only the organization id from this map drives the loop; the cost centers actually used
        // are looked up by calmethod below.
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {

            // Key is the organization id followed by the CU business-type value, matching how the
            // context's calmethod cost-center map is keyed.
            String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
            List<Long> acctOrgCuCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
            if (CadEmptyUtils.isEmpty(acctOrgCuCostCenters)) {
                logger.info(
                        "核算组织:{},没有自定义下的成本中心，计划产量归集结束！", accountOrgId);
                // Returning from the lambda skips only this organization; the loop goes on with
                // the next one.
                return;
            }
            // Overwritten for each organization, so the report holds the CU cost centers of the
            // last organization that got this far.
            getPlannedContext().getCollectReport().setCuCostCenters(acctOrgCuCostCenters);

            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                    .entrySet()) {

                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // Schemes with any other calmethod are left to other actions; the source bill id
                // and name are read before this filter.
                if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...",
                        "PlannedImportDataForCUConfigAction_12", "macc-cad-mservice",
                        new Object[0]), config.getString("number")), 1, 0, true);

                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...",
                        "PlannedImportDataForCUConfigAction_13", "macc-cad-mservice",
                        new Object[0]), config.getString("number")), 3, 0, false);
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // 拿到的源单
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getPlannedContext().getCollectReport().logReportDetail(String.format(
                        ResManager.loadKDString("查询%s", "PlannedImportDataForCUConfigAction_19",
                                "macc-cad-mservice",
                                new Object[0]),
                        sourcebillName));
                this.getPlannedContext().getCollectReport()
                        .logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
                                "PlannedImportDataForCUConfigAction_20", "macc-cad-mservice",
                                new Object[0]), sourcebillName, srcBills.size()));
                // 判断成本核算维度是否为空，为空则不进行数据归集
                DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
                // The dimension string is the calc rule followed by each entry field plus a comma.
                // For example, rule "r" with fields a and b gives "ra,b,". It can be empty only
                // when the rule is empty and there are no entries.
                String dimension = costCalcDimension.getString("calcrule");
                DynamicObjectCollection entryentity = costCalcDimension.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    dimension = dimension.concat(entry.getString("field")).concat(",");
                }
                if (CadEmptyUtils.isEmpty(dimension)) {
                    this.getPlannedContext().getCollectReport().logTip(
                            ResManager.loadKDString("提示", "PlannedImportDataForCUConfigAction_4",
                                    "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
                                    "PlannedImportDataForCUConfigAction_11", "macc-cad-mservice",
                                    new Object[0]), config.getString("number")));
                    // The scheme is skipped with only a tip, and the next scheme is processed.
                    continue;
                }
                Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
                // Starts empty, so a scheme with no rule mapping hands an empty map, not null, to
                // the bill builder.
                Map<String, Map<Integer, DynamicObject>> existCostObjectMap = new HashMap<>(16);
                if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                    // The rule-mapping keys become a comma-separated field list used to query
                    // existing cost objects for these CU cost centers.
                    String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                    // 已存在的成本核算对象
                    existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, acctOrgCuCostCenters,
                            costObjectFields, plannedArgs.getAppNum());
                }
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // The same set is passed to both the grouping call and the bill builder, so
                // anything the first records is visible to the second.
                Set<String> existBillNos = new HashSet<>(200);

                // 已生成的完工汇报单
                List<Long> existsCompletionIds = getExistsCompletBill(accountOrgId, acctOrgCuCostCenters,
                        plannedArgs.getManuOrgs(), plannedArgs.getMftOrderEntryIds(), sourcebill, plannedArgs.getAppNum());
                // This map is shared by the build and the delete that follows it, so deletion acts
                // on whatever state the build leaves in it.
                Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds,
                        existBillNos);
                // 根据源单生成计划产量单
                List<DynamicObject> plannedBillBySrcBill = getPlannedBillBySrcBill(accountOrgId, acctOrgCuCostCenters,
                        srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
                        idEntryIdCompleteMap, existBillNos, sourcebill, plannedArgs.getAppNum());
                getPlannedContext().getCollectReport()
                        .logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据",
                                "PlannedImportDataForCUConfigAction_15", "macc-cad-mservice",
                                new Object[0]), config.getString("number")));
                // 执行删除操作
                int delNum = deletePlannedBillForNoSrource(idEntryIdCompleteMap);
                getPlannedContext().getCollectReport()
                        .logCheckDesc(
                                String.format(ResManager.loadKDString("删除单据【%s】条",
                                        "PlannedImportDataForCUConfigAction_16", "macc-cad-mservice",
                                        new Object[0]), delNum));
                // The collected count reported is the number of planned bills the builder returned
                // for this scheme.
                getPlannedContext().getCollectReport()
                        .logCheckDesc(String.format(ResManager.loadKDString("归集配置方案【%1$s】- 归集数据【%2$s】条。",
                                "PlannedImportDataForCUConfigAction_21", "macc-cad-mservice",
                                new Object[0]), config.getString("number"), plannedBillBySrcBill.size()));
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成",
                        "PlannedImportDataForCUConfigAction_18", "macc-cad-mservice",
                        new Object[0]), config.getString("number")), 1, 0, true);

            }

        });
        // Runs once after all organizations and schemes, whether or not any were processed.
        refreshProgress(
                ResManager.loadKDString("自定义的数据处理完成", "PlannedImportDataForCUConfigAction_10",
                        "macc-cad-mservice", new Object[0]),
                19, 0, false);
    }

}
