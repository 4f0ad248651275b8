/*
 * Regenerates completion data for variety-method collection configs, handling each accounting org
 * in turn. All inputs are taken from the shared CompletionContext. An org is processed only when
 * the context holds variety cost centers under a key of org id plus the variety method value. For
 * each of that org's variety configs, the code checks the dimension rule, loads existing cost
 * objects and completion bills, generates bills with generateMaterialCompletion, and then deletes
 * leftovers with deleteFactnedBillForNoSrource over the same idEntryIdCompleteMap. Progress and
 * the collect report are updated at each stage.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 按品种法的归集配置方案生成完工数据
 */
public class AcaCompletionImportDataForPZConfigAction extends AbstractCompletionAction{

    /**
     * Written to only when an org has no variety cost centers.
     */
    private Log logger = LogFactory.getLog(AcaCompletionImportDataForPZConfigAction.class);

    /**
     * For each accounting org that has variety-method cost centers, this regenerates completion
     * data for every variety-method collection config that was run for that org.
     */
    @Override
    protected void doExecute() {
        // The maps fetched below must already be filled in the shared context before this action
        // runs.
        final CompletionContext completionContext = getCompletionContext();
        CompletionArgs completionArgs = completionContext.getCompletionArgs();

        // Maps each accounting org id to its cost centers. The set is used here only for its size
        // in the skip log.
        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();
        final Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
        final Map<DynamicObject,Map<DynamicObject,DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();
        final Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();
        final Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();//匹配字段
        final Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
        //分“品种法”和“分类法”两种通用方式
        //使用品种法的点
        acctOrgCostCentersMap.forEach((org, costCenters) -> {
            // The key concatenates the org id text with the variety method value. For example, org
            // 2002 becomes "2002" followed by that value.
            List<Long> pzCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_PZ.getValue()));
            if (CadEmptyUtils.isEmpty(pzCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到品种法成本中心",org, costCenters.size());
                // Ends only this org's lambda call. The other orgs are still processed, and the
                // final progress call still runs.
                return;
            }
            //委外产品价格
            Map<Long, String> outSourcePrice = getOutSourcePrice(org,completionArgs.getAppNum());
            // The outsourced price map loaded just above is fetched once per org and shared by
            // every variety config of that org.
            getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取品种法成本中心","AcaCompletionImportDataForPZConfigAction_0", "macc-cad-mservice",new Object[0]));

            getCompletionContext().getCollectReport().setPzCostCenters(pzCostCenters);
            getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到品种法成本中心【%s】个。","AcaCompletionImportDataForPZConfigAction_18", "macc-cad-mservice",new Object[0]),pzCostCenters.size()));

            refreshProgress(ResManager.loadKDString("正在处理品种法的数据...","AcaCompletionImportDataForPZConfigAction_2", "macc-cad-mservice",new Object[0]), 1, 0, true);
            getCompletionContext().getCollectReport().setPzCostCenters(pzCostCenters);
            // Iterates all configs from the context. The condition below keeps only variety
            // configs whose org equals the current one.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                // The config's org is later read as a primitive long and compared with the boxed
                // org key by value after unboxing.
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // Configs whose calculation method is not variety, or run for another org, are skipped here.
                if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod")) || config.getLong("org") != org) {
                    continue;
                }
                this.refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...","AcaCompletionImportDataForPZConfigAction_19", "macc-cad-mservice",new Object[0]),config.getString("number")), 1, 0, true);
                this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...","AcaCompletionImportDataForPZConfigAction_20", "macc-cad-mservice",new Object[0]),config.getString("number")), 3, 0, false);

                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // Built only to report how many source bills this config has.
                List<DynamicObject> sourceBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getCompletionContext().getCollectReport().logReportDetail(
                        String.format( ResManager.loadKDString("查询%s","AcaCompletionImportDataForPZConfigAction_29", "macc-cad-mservice",new Object[0]),sourcebillName));
                getCompletionContext().getCollectReport().logCheckDesc(
                        String.format( ResManager.loadKDString("获取到%1$s【%2$s】条数据。","AcaCompletionImportDataForPZConfigAction_30", "macc-cad-mservice",new Object[0]),sourcebillName,sourceBills.size()));

                long costcalcdimension = config.getLong("costcalcdimension.id");
                // A config whose dimension id has no rule, or an empty rule, is dropped with a tip
                // in the report. The loop then moves on to the next config.
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                if (CadEmptyUtils.isEmpty(dimension)) {
                    this.getCompletionContext().getCollectReport().logTip(
                            ResManager.loadKDString("提示","AcaCompletionImportDataForPZConfigAction_7", "macc-cad-mservice",new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束","AcaCompletionImportDataForPZConfigAction_17", "macc-cad-mservice",new Object[0]),config.getString("number")));
                    continue;
                }
                //按维度字段查询已存在的成本对象
                Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
                // Joins the rule mapping keys with commas, so keys x and y give "x,y". This list
                // selects which fields of the existing cost objects are queried for these variety
                // cost centers.
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(org, pzCostCenters, costObjectFields,completionArgs.getAppNum());

                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

                // The same set goes to groupEntryIdCompleteMap and then to
                // generateMaterialCompletion, so both work on one shared set of bill numbers. 200
                // is only its starting capacity.
                Set<String> existBillNos = new HashSet<>(200);
                // Existing completion bills are narrowed by org, variety cost centers,
                // manufacturing orgs from the args, source bill type and app number.
                List<Long> existsCompletionIds = getExistsCompletBill(org, pzCostCenters, completionArgs.getManuOrgs(), sourcebill,completionArgs.getAppNum());
                Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds, existBillNos);

                //分别处理源单分录；
                getCompletionContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单","AcaCompletionImportDataForPZConfigAction_22", "macc-cad-mservice",new Object[0]),config.getString("number")));
                // Only the size of the returned bill list is used afterwards, in the report.
                List<DynamicObject> factnedBills = generateMaterialCompletion(org, pzCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap,configMappingMap, idEntryIdCompleteMap, outSourcePrice, existBillNos, sourcebill,completionArgs.getAppNum());
                getCompletionContext().getCollectReport().logCheckDesc(
                        String.format( String.format(ResManager.loadKDString("归集数据【%s】条。","AcaCompletionImportDataForPZConfigAction_23", "macc-cad-mservice",new Object[0]),factnedBills.size()),config.getString("number"),factnedBills.size()));

                //删除已存在但没有对应源单的归集数据
                this.getCompletionContext().getCollectReport().logReportDetail(
                        String.format( ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据","AcaCompletionImportDataForPZConfigAction_24", "macc-cad-mservice",new Object[0]),config.getString("number")));
                // Called after generation with the same idEntryIdCompleteMap, so it acts on the
                // state generation leaves behind. The returned count appears in two report lines.
                int delNum =deleteFactnedBillForNoSrource(idEntryIdCompleteMap);
                getCompletionContext().getCollectReport().logCheckDesc(
                        String.format( ResManager.loadKDString("删除单据【%s】条","AcaCompletionImportDataForPZConfigAction_25", "macc-cad-mservice",new Object[0]),delNum));
                getCompletionContext().getCollectReport().logReportDetail(
                        String.format( ResManager.loadKDString("归集配置方案【%s】,数据处理完成","AcaCompletionImportDataForPZConfigAction_26", "macc-cad-mservice",new Object[0]),config.getString("number")));
                this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成","AcaCompletionImportDataForPZConfigAction_27", "macc-cad-mservice",new Object[0]),config.getString("number")), 5, 0, true);
                getCompletionContext().getCollectReport().logCheckDesc(
                        String.format( ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。","AcaCompletionImportDataForPZConfigAction_31", "macc-cad-mservice",new Object[0]),factnedBills.size(),delNum));
            }
        });
        // Sent once after the org loop finishes, whether or not any org or config was processed.
        refreshProgress(ResManager.loadKDString("品种法的数据处理完成","AcaCompletionImportDataForPZConfigAction_16", "macc-cad-mservice",new Object[0]), 13, 0, false);
    }

}
