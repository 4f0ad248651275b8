/*
 * Runs the material-use collection import for the accounting org's cost centers recorded under
 * CostObjectEnum.BIZTYPE_PZ. It takes the config-to-bills map, the dimension map and the two
 * per-config mapping maps from the shared MatUseContext. It returns early when the org has no such
 * cost centers. For every config whose calmethod matches and whose cost-calculation dimension is
 * known, it queries existing cost objects for the mapped fields and calls the inherited
 * getMaterialUseBill. Source-bill and result counts go to the collect report, and progress is
 * refreshed before, during and after each config.
 */
package kd.macc.cad.mservice.matuse;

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

public class MaterialImportDataForPZConfigAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(MaterialImportDataForPZConfigAction.class);

    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();

        // Each config maps to its own map of source bills to paired bills; these are the bills
        // counted and passed on for that config.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();

        String key = accountOrgId + CostObjectEnum.BIZTYPE_PZ.getValue();
        // The lookup key is the org id with BIZTYPE_PZ's value appended, e.g. org 1001 gives
        // "1001" plus that value.
        List<Long> pzCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key);
        // When the key has no list, or an empty one, setPzCostCenters is never called and no
        // config runs.
        if (CadEmptyUtils.isEmpty(pzCostCenters)){
            logger.info("核算组织:{},没有品种法下的成本中心，材料耗用归集引入结束！",accountOrgId);
            return;
        }
        getMatUseContext().getCollectReport().setPzCostCenters(pzCostCenters);

        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");

            //计算方式不成业务类型不一致的，继续循环
            if (!CostObjectEnum.BIZTYPE_PZ.getValue().equals(config.getString("calmethod"))) {
                // Only configs whose calmethod equals BIZTYPE_PZ's value go further; any other
                // value, or null, moves to the next entry.
                continue;
            }

            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MaterialImportDataForPZConfigAction_22", "macc-cad-mservice", new Object[0]), config.getString("number")), 1,  0,true);
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MaterialImportDataForPZConfigAction_23", "macc-cad-mservice", new Object[0]), config.getString("number")), 3,  0,false);

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // Used only to log how many source bills the config has, e.g. five pairs log 5.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager
                            .loadKDString("查询%s", "MaterialImportDataForPZConfigAction_12",
                                    "macc-cad-mservice", new Object[0]), sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(String
                    .format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "MaterialImportDataForPZConfigAction_13",
                            "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));


            //获取成本核算维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            // An empty or missing dimension for costcalcdimension.id stops this config with a tip
            // in the report, while the later configs still run.
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataForPZConfigAction_2",
                                "macc-cad-mservice", new Object[0]),
                        String.format(
                                ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
                                        "MaterialImportDataForPZConfigAction_8",
                                        "macc-cad-mservice", new Object[0]),
                                config.getString("number")));
                continue;
            }

            // This lookup needs an entry for the config id, since the key set is joined on the
            // next line.
            Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
            //查询现有系统已存在的成本对象
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // The key set becomes a comma-separated field list, e.g. keys a and b give "a,b", and
            // the existing cost objects of this org and cost-centre list for those fields are
            // queried for this config alone.
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper
                    .getExistCostObjectMap(accountOrgId, pzCostCenters, costObjectFields, matUseArgs.getAppNum());

            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 进入计算数据
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager
                    .loadKDString("归集配置方案【%s】,处理源单",
                            "MaterialImportDataForPZConfigAction_10", "macc-cad-mservice",
                            new Object[0]),config.getString("number")));

            // The config, its bill pairs, the existing cost objects, both mappings and the
            // context's id/entry and existing bill number collections are passed on; the returned
            // bills are only counted here.
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, pzCostCenters, config, srcAndTargetBillsMap,
                    existCostObjectMap, configRuleMappingMap, configMappingMap,
                    getMatUseContext().getIdEntryIdCompleteMap(),
                    getMatUseContext().getExistBillNos(),
                    sourcebill, matUseArgs.getAppNum());

            getMatUseContext().getCollectReport().logCheckDesc(String
                    .format(ResManager.loadKDString("归集数据【%s】条。",
                            "MaterialImportDataForPZConfigAction_11", "macc-cad-mservice",
                            new Object[0]), materialBills.size()));

            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "MaterialImportDataForPZConfigAction_24", "macc-cad-mservice", new Object[0]), config.getString("number")), 5,  0,true);
        }

        // Sent after all configs, including when none matched, but skipped by the early return
        // above.
        refreshProgress(ResManager.loadKDString("品种法的数据处理完成", "MaterialImportDataForPZConfigAction_25", "macc-cad-mservice",
                new Object[0]), 11,  0,false);
    }
}
