/*
 * Regenerates completion data for classification-method collection configs, one accounting org at
 * a time. doExecute reads all of its input maps from the shared CompletionContext. For each org,
 * it picks the classification cost centers using a key built from the org id and the method value.
 * For each matching config, it then resolves the dimension rule, queries existing cost objects and
 * completion bills, builds bills through generateMaterialCompletion, and removes leftovers through
 * deleteFactnedBillForNoSrource. Deletion always runs after generation, and both calls work on the
 * same idEntryIdCompleteMap.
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
 * 按分类法的归集配置方案生成完工数据
 */
public class AcaCompletionImportDataForFLConfigAction extends AbstractCompletionAction{

    /**
     * Used only to write an info line when an org has no classification cost centers.
     */
    private Log logger = LogFactory.getLog(AcaCompletionImportDataForFLConfigAction.class);


    /**
     * For each accounting org that has classification-method cost centers, this regenerates
     * completion data for every classification-method collection config that was run for that
     * org.
     */
    @Override
    protected void doExecute() {
        // Every map read below comes from the shared context, so the context must be filled before
        // doExecute runs.
        final CompletionContext completionContext = getCompletionContext();
        CompletionArgs completionArgs = completionContext.getCompletionArgs();
        // Keys are accounting org ids. Each value is that org's cost centers, which is used here
        // only for its size in the skip log.
        Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();
        final Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
        final Map<DynamicObject,Map<DynamicObject,DynamicObject>> configSrcAndTargetBillsMap = completionContext.getConfigSrcAndTargetBillsMap();
        final Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();
        final Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();
        final Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();
        acctOrgCostCentersMap.forEach((org, costCenters) -> {
            // The lookup key is the org id as text followed by the classification method value.
            // For example, org 1001 gives "1001" plus that value, so orgMethodCostCenters must be
            // keyed the same way.
            List<Long> classifyCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_FL.getValue()));
            if (CadEmptyUtils.isEmpty(classifyCostCenters)) {
                logger.info("核算组织:{},成本中心大小:{},未找到分类法成本中心",org, costCenters.size());
                // Returning from the lambda skips only this org. The remaining orgs and the final
                // progress call after the loop still run.
                return;
            }
            //委外产品价格
            Map<Long, String> outSourcePrice = getOutSourcePrice(org,completionArgs.getAppNum());
            // The outsourced price map fetched just above is loaded once per org and reused by all
            // of that org's configs in the loop below.
            getCompletionContext().getCollectReport().logReportDetail(ResManager.loadKDString("获取分类法成本中心","AcaCompletionImportDataForFLConfigAction_0", "macc-cad-mservice",new Object[0]));

			getCompletionContext().getCollectReport().setFlCostCenters(classifyCostCenters);
			getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到分类法成本中心【%s】个。","AcaCompletionImportDataForFLConfigAction_18", "macc-cad-mservice",new Object[0]),classifyCostCenters.size()));

            /**
             * 只处理计算方法为分类法的归集配置方案
             */
            refreshProgress(ResManager.loadKDString("正在处理分类法的数据...","AcaCompletionImportDataForFLConfigAction_2", "macc-cad-mservice",new Object[0]), 1, 0, true);
            getCompletionContext().getCollectReport().setFlCostCenters(classifyCostCenters);
            // This walks every config in the context, not just this org's, so the filter below
            // decides which ones run. Each entry maps source bills to their target bills.
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebill = config.getString("sourcebill.id");
                String sourcebillName = config.getString("sourcebill.name");
                // Configs with any other calculation method or run for another org are skipped here;
                // only this org's classification configs go on.
                if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod")) || config.getLong("org") != org) {
                    continue;
                }
                this.refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...","AcaCompletionImportDataForFLConfigAction_19", "macc-cad-mservice",new Object[0]),config.getString("number")), 1, 0, true);
                this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...","AcaCompletionImportDataForFLConfigAction_20", "macc-cad-mservice",new Object[0]),config.getString("number")), 3, 0, false);

                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // Copied into a list only for the count written to the report.
                List<DynamicObject> sourceBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getCompletionContext().getCollectReport().logReportDetail(
                        String.format( ResManager.loadKDString("查询%s","AcaCompletionImportDataForFLConfigAction_30", "macc-cad-mservice",new Object[0]),sourcebillName));
                getCompletionContext().getCollectReport().logCheckDesc(
                        String.format( ResManager.loadKDString("获取到%1$s【%2$s】条数据。","AcaCompletionImportDataForFLConfigAction_31", "macc-cad-mservice",new Object[0]),sourcebillName,sourceBills.size()));
                //根据成本核算维度获取维度规则
                long costcalcdimension = config.getLong("costcalcdimension.id");
                // Looks up the dimension rule by the config's cost calculation dimension id. A
                // missing or empty rule ends only this config with a report tip, and the next
                // config still runs.
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                if (CadEmptyUtils.isEmpty(dimension)) {
                    this.getCompletionContext().getCollectReport().logTip(
                            ResManager.loadKDString("提示","AcaCompletionImportDataForFLConfigAction_22", "macc-cad-mservice",new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束","AcaCompletionImportDataForFLConfigAction_17", "macc-cad-mservice",new Object[0]),config.getString("number")));
                    continue;
                }
                //按维度字段查询已存在的成本对象
                Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
                // The rule mapping keys become a comma-separated field list, so keys a and b give
                // "a,b". This list chooses which fields are read from existing cost objects.
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(org, classifyCostCenters, costObjectFields,completionArgs.getAppNum());

                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

                // Handed to groupEntryIdCompleteMap and then to generateMaterialCompletion, so
                // both calls share this one set of bill numbers. The 200 is only the initial
                // capacity.
                Set<String> existBillNos = new HashSet<>(200);
                // Existing completion bills are filtered by org, the classification cost centers,
                // the manufacturing orgs from the args, the source bill type and the app number.
                List<Long> existsCompletionIds = getExistsCompletBill(org, classifyCostCenters, completionArgs.getManuOrgs(), sourcebill,completionArgs.getAppNum());
                Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds, existBillNos);

                //分别处理源单分录；
                getCompletionContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString( "归集配置方案【%s】,处理源单","AcaCompletionImportDataForFLConfigAction_23", "macc-cad-mservice",new Object[0]),config.getString("number")));
                // The returned list is used here only for its size in the report lines.
                List<DynamicObject> factnedBills = generateMaterialCompletion(org, classifyCostCenters, srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap,configMappingMap, idEntryIdCompleteMap, outSourcePrice, existBillNos, sourcebill,completionArgs.getAppNum());
                getCompletionContext().getCollectReport().logCheckDesc(
                        String.format( String.format(ResManager.loadKDString("归集数据【%s】条。","AcaCompletionImportDataForFLConfigAction_24", "macc-cad-mservice", new Object[0]),factnedBills.size()),config.getString("number"),factnedBills.size()));
                //删除已存在但没有对应源单的归集数据
                getCompletionContext().getCollectReport().logReportDetail(
                        String.format( ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据","AcaCompletionImportDataForFLConfigAction_25", "macc-cad-mservice",new Object[0]),config.getString("number")));
                // Runs after generation on the same idEntryIdCompleteMap, so it sees whatever
                // generation left in that map. The count it returns feeds the next two report
                // lines.
                int delNum =deleteFactnedBillForNoSrource(idEntryIdCompleteMap);
                getCompletionContext().getCollectReport().logCheckDesc(
                        String.format( ResManager.loadKDString("删除单据【%s】条","AcaCompletionImportDataForFLConfigAction_26", "macc-cad-mservice",new Object[0]),delNum));
                getCompletionContext().getCollectReport().logReportDetail(
                        String.format( ResManager.loadKDString("归集配置方案【%s】,数据处理完成","AcaCompletionImportDataForFLConfigAction_27", "macc-cad-mservice",new Object[0]),config.getString("number")));
                this.refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成","AcaCompletionImportDataForFLConfigAction_28", "macc-cad-mservice",new Object[0]),config.getString("number")), 5, 0, true);
                getCompletionContext().getCollectReport().logCheckDesc(
                        String.format( ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。","AcaCompletionImportDataForFLConfigAction_32", "macc-cad-mservice",new Object[0]),factnedBills.size(),delNum));
            }
        });
        // Runs once after all orgs are done, even if every org was skipped.
        this.refreshProgress(ResManager.loadKDString("分类法的数据处理完成","AcaCompletionImportDataForFLConfigAction_16", "macc-cad-mservice",new Object[0]), 13, 0, false);
    }

}
