/*
 * Runs the material-use collection import for the accounting org's cost centers filed under
 * CostObjectEnum.BIZTYPE_SO, and only for configs whose calmethod has that same value. All inputs
 * are read from the shared MatUseContext. An org without such cost centers ends the run before any
 * config is looked at. Each remaining config needs a cost-calculation dimension. It then has its
 * existing cost objects queried and its source bills passed to the inherited getMaterialUseBill,
 * with source and result counts written to the collect report and progress sent at the start,
 * middle and end of each config.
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

public class MaterialImportDataForFPConfigAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(MaterialImportDataForFPConfigAction.class);

    @Override
    protected void doExecute() {
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long accountOrgId = matUseArgs.getAcctOrgId();

        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();
        Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();

        // Org id and enum value are joined as text, e.g. org 1001 gives "1001" followed by
        // BIZTYPE_SO's value; the same value filters calmethod below, so cost centers and configs
        // are chosen by one value.
        String key = accountOrgId + CostObjectEnum.BIZTYPE_SO.getValue();
        List<Long> fpCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key);
        if (CadEmptyUtils.isEmpty(fpCostCenters)){
            logger.info("核算组织:{},没有分批法下的成本中心，材料耗用归集引入结束！",accountOrgId);
            // Ending here skips setFpCostCenters and all progress calls, including the final one
            // after the loop.
            return;
        }
        getMatUseContext().getCollectReport().setFpCostCenters(fpCostCenters);

        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourcebill = config.getString("sourcebill.id");
            String sourcebillName = config.getString("sourcebill.name");

            //计算方式不成业务类型不一致的，继续循环
            if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod"))) {
                // Configs for other calculation methods are not touched; a null calmethod fails
                // the equals check and is skipped too.
                continue;
            }

            refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MaterialImportDataForFPConfigAction_22", "macc-cad-mservice", new Object[0]), config.getString("number")), 1,  0,true);
            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MaterialImportDataForFPConfigAction_23", "macc-cad-mservice", new Object[0]), config.getString("number")), 3,  0,false);

            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // This list only supplies the source-bill count logged below.
            List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager
                            .loadKDString("查询%s", "MaterialImportDataForFPConfigAction_12", "macc-cad-mservice",
                                    new Object[0]),
                    sourcebillName));
            getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
                    "MaterialImportDataForFPConfigAction_13", "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));

            //获取成本核算维度
            long costcalcdimension = config.getLong("costcalcdimension.id");
            String dimension = dimensionAndRuleMap.get(costcalcdimension);
            // Without a dimension entry for the config's costcalcdimension id, the config is
            // reported as a tip and produces no bills.
            if (CadEmptyUtils.isEmpty(dimension)) {
                getMatUseContext().getCollectReport().logTip(
                        ResManager.loadKDString("提示", "MaterialImportDataForFPConfigAction_2", "macc-cad-mservice", new Object[0]),
                        String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
                                "MaterialImportDataForFPConfigAction_8", "macc-cad-mservice",
                                new Object[0]), config.getString("number")));
                continue;
            }

            // Both mapping maps are looked up by config id; the rule mapping must contain that id,
            // since its keys are used immediately.
            Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
            //查询现有系统已存在的成本对象
            String costObjectFields = String.join(",", configRuleMappingMap.keySet());
            // Fields are the rule-mapping keys joined by commas, e.g. keys a and b give "a,b"; the
            // query is repeated for each config because the field list can differ per config.
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper
                    .getExistCostObjectMap(accountOrgId, fpCostCenters, costObjectFields, matUseArgs.getAppNum());

            Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

            // 进入计算数据
            getMatUseContext().getCollectReport().logReportDetail(String.format(ResManager
                            .loadKDString("归集配置方案【%s】,处理源单", "MaterialImportDataForFPConfigAction_10", "macc-cad-mservice", new Object[0]),
                    config.getString("number")));

            // The bill pairs, existing cost objects, both mappings and the context's id/entry map
            // and existing bill numbers go to the inherited getMaterialUseBill; only the size of
            // its result is used here.
            List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, fpCostCenters, config, srcAndTargetBillsMap,
                    existCostObjectMap, configRuleMappingMap, configMappingMap,
                    getMatUseContext().getIdEntryIdCompleteMap(),
                    getMatUseContext().getExistBillNos(),
                    sourcebill, matUseArgs.getAppNum());

            getMatUseContext().getCollectReport().logCheckDesc(String
                    .format(ResManager.loadKDString("归集数据【%s】条。",
                            "MaterialImportDataForFPConfigAction_11", "macc-cad-mservice",
                            new Object[0]), materialBills.size()));

            refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "MaterialImportDataForFPConfigAction_24", "macc-cad-mservice", new Object[0]), config.getString("number")), 5,  0,true);
        }

        // Reached after the loop whether or not any config matched, so a run with cost centers but
        // no matching config still reports completion.
        refreshProgress(ResManager.loadKDString("分批法的数据处理完成", "MaterialImportDataForFPConfigAction_25", "macc-cad-mservice",
                new Object[0]), 9,  0,false);
    }
}
