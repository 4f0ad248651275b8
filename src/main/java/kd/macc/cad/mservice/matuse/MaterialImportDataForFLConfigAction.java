/*
 * Runs the material-use collection import for the accounting org's cost centers whose calculation
 * method is CostObjectEnum.BIZTYPE_FL. Inputs come from the shared MatUseContext: the org and app
 * number, the config-to-bills map, the dimension map and two mapping maps keyed by config id. If
 * the org has no such cost centers it stops at once. Otherwise each config with the same calmethod
 * and a known cost-calculation dimension gets its existing cost objects loaded and is handed to
 * the inherited getMaterialUseBill, with counts logged to the collect report and progress sent
 * around each config.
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

public class MaterialImportDataForFLConfigAction extends BaseImportDataAction {
    private Log logger = LogFactory.getLog(MaterialImportDataForFLConfigAction.class);

    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();

        // Each key is a collection config, and its value maps that config's source bills to paired
        // bills; only the inner keys are counted here.
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();

        //计算方式为分类法的成本中心集合
        String key = accountOrgId + CostObjectEnum.BIZTYPE_FL.getValue();
        // The key is the org id followed by BIZTYPE_FL's value as text, e.g. org 1001 gives "1001"
        // plus that value.
        List<Long> flCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key);
        // The return comes before setFlCostCenters, so an org without such cost centers leaves
        // that report list unset and processes no config.
        if (CadEmptyUtils.isEmpty(flCostCenters)){
            logger.info("核算组织:{},没有分类法下的成本中心，材料耗用归集引入结束！",accountOrgId);
            return;
        }
        getMatUseContext().getCollectReport().setFlCostCenters(flCostCenters);

        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");

            //计算方式不成业务类型不一致的，继续循环
            if (!CostObjectEnum.BIZTYPE_FL.getValue().equals(config.getString("calmethod"))) {
                // Configs of other methods are skipped here; the comparison calls equals on the
                // enum value, so a null calmethod is skipped rather than failing.
                continue;
            }

            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MaterialImportDataForFLConfigAction_22", "macc-cad-mservice", new Object[0]), config.getString("number")), 1,  0,true);

            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MaterialImportDataForFLConfigAction_23", "macc-cad-mservice", new Object[0]), config.getString("number")), 3,  0,false);

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // The copied key list is only used for the count in the log, e.g. three source bills
            // log 3.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager
                    .loadKDString("查询%s", "MaterialImportDataForFLConfigAction_12", "macc-cad-mservice",
                            new Object[0]),
                    sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(String
                    .format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
                            "MaterialImportDataForFLConfigAction_13", "macc-cad-mservice",
                            new Object[0]), sourcebillName, srcBills.size()));

            //获取成本核算维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            // A dimension id with no entry, or an empty one, in dimensionAndRuleMap gives a tip
            // and no bills for this config, and the loop moves on.
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataForFLConfigAction_2", "macc-cad-mservice",
                                new Object[0]),
                        String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
                                "MaterialImportDataForFLConfigAction_8", "macc-cad-mservice",
                                new Object[0]), config.getString("number")));
                continue;
            }

            // The rule mapping must hold an entry for every config id that gets this far, because
            // its key set is read right away.
            Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
            //查询现有系统已存在的成本对象
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // The mapping keys are joined into the field list, e.g. keys a and b give "a,b", and
            // existing cost objects for this org, these cost centers and those fields are queried
            // anew for each config.
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper
                    .getExistCostObjectMap(accountOrgId, flCostCenters, costObjectFields, matUseArgs.getAppNum());

            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 进入计算数据
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager
                            .loadKDString("归集配置方案【%s】,处理源单", "MaterialImportDataForFLConfigAction_10", "macc-cad-mservice", new Object[0]),
                    config.getString("number")));

            // The returned list is used here only for its size in the next log line.
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, flCostCenters, config, srcAndTargetBillsMap,
                    existCostObjectMap, configRuleMappingMap, configMappingMap,
                    getMatUseContext().getIdEntryIdCompleteMap(),
                    getMatUseContext().getExistBillNos(),
                    sourcebill, matUseArgs.getAppNum());

            getMatUseContext().getCollectReport().logCheckDesc(String
                    .format(ResManager.loadKDString("归集数据【%s】条。",
                            "MaterialImportDataForFLConfigAction_11", "macc-cad-mservice",
                            new Object[0]), materialBills.size()));

            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "MaterialImportDataForFLConfigAction_24", "macc-cad-mservice", new Object[0]), config.getString("number")), 5,  0,true);
        }

        // Sent once after the loop, even when every config was skipped, but not after the early
        // return above.
        refreshProgress(ResManager.loadKDString("分类法的数据处理完成", "MaterialImportDataForFLConfigAction_25", "macc-cad-mservice",
                new Object[0]), 13,  0,false);
    }
}
