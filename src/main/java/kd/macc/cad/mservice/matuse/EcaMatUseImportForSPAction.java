/*
 * Collects current-period material consumption for the service-project calculation method and
 * turns source bills into material-use allocation bills. doExecute walks every accounting org in
 * the run arguments and takes that org's cost centers filed under the SP business type. For each
 * collection config whose calmethod is SP, it resolves the config's dimension rule, mapping fields
 * and existing cost objects, then calls the inherited getMatUseBillBySrcBill. Generated bills are
 * appended to the shared context list, and progress, log and collect-report entries record each
 * config's counts. The context must already hold the config-to-bill map, dimension rules and
 * mapping fields before this runs.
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

/**
 * 服务项目本期消耗引入
 */
public class EcaMatUseImportForSPAction extends BaseImportDataAction {

    private Log logger = LogFactory.getLog(EcaMatUseImportForSPAction.class);

    @Override
    protected void doExecute() {

        // Opening progress step for the whole SP pass; the closing step after the org loop still
        // runs when every org was skipped.
        refreshProgress(ResManager.loadKDString("服务项目，开始", "EcaMatUseImportForSPAction_0", "macc-cad-mservice",
                new Object[0]), 4, 10, true);

        MatUseArgs matUseArgs = this.getMatUseContext().getMatUseArgs();
        // 核算组织 - 成本中心
        Map<Long, List<Long>> acctOrgCostCentersMap = matUseArgs.getAcctOrgCostCentersMap();
        // 【成本归集配置方案】与目标表单数据
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getMatUseContext()
                .getConfigSrcAndTargetBillsMap();

        Map<Long, String> dimensionAndRuleMap = this.getMatUseContext().getDimensionAndRuleMap();
        // 配置方案存在的归集字段
        Map<Long, Map<String, String>> collConfigMappingMap = this.getMatUseContext().getCollConfigMappingMap();

        acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
            // The lookup key is the org id and the SP business-type value concatenated as text, so
            // org 1001 is looked up under "1001" followed by that value.
            List<Long> orgSpCostCenters = getMatUseContext().getOrgMethodCostCenters()
                    .get(acctOrgId + CostObjectEnum.BIZTYPE_SP.getValue());
            if (CadEmptyUtils.isEmpty(orgSpCostCenters)) {
                logger.info("核算组织:{},没有服务项目下的成本中心，材料耗用分配引入结束！", acctOrgId);
                // Returning from the lambda skips only this org; forEach moves on to the next one.
                return;
            }

            // The collect report gets this org's SP cost centers before any of its configs are
            // processed.
            this.getMatUseContext().getCollectReport().setSpCostCenters(orgSpCostCenters);
            // 根据【归集配置方案】获取数据
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
                    .entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                // 查询的单据数据源
                String sourcebillName = config.getString("sourcebill.name");
                // 不是本计算方法 跳过
                if (!CostObjectEnum.BIZTYPE_SP.getValue().equals(config.getString("calmethod"))) {
                    // Configs of other calculation methods are passed over before any progress or
                    // report entry, so only SP configs reach the steps below.
                    continue;
                }

                this.refreshProgress(String.format(
                        ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "EcaMatUseImportForSPAction_1", "macc-cad-mservice", new Object[0]),
                        config.getString("number")), 1, 0, true);

                this.refreshProgress(String.format(
                        ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "EcaMatUseImportForSPAction_2", "macc-cad-mservice", new Object[0]),
                                config.getString("number")), 3, 0,
                        false);
                // 获取单据
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                this.getMatUseContext().getCollectReport().logReportDetail(
                        String.format(ResManager.loadKDString("查询%s", "EcaMatUseImportForSPAction_10", "macc-cad-mservice", new Object[0]), sourcebillName));
                // The fetched count is logged before the emptiness check, so a config with no
                // source bills still reports zero.
                this.getMatUseContext().getCollectReport()
                        .logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "EcaMatUseImportForSPAction_11",
                                "macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));
                if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
                    continue;
                }

                // 获取配置方案成本核算对象维度
                long costcalcdimension = config.getLong("costcalcdimension.id");
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                // A config whose dimension id has no rule in the context map gets a tip in the
                // report and produces no bills, but the loop carries on with the next config.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    this.getMatUseContext().getCollectReport().logTip(
                            ResManager.loadKDString("提示", "EcaMatUseImportForSPAction_5", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "EcaMatUseImportForSPAction_6",
                                    "macc-cad-mservice", new Object[0]), config.getString("number")));
                    continue;
                }

                // 关联的成本对象
                Map<String, String> collConfigRuleMappingMap = CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.TRUE);
                // 成本对象字段
                logger.info("已经存在的成本核算对象：{}", collConfigRuleMappingMap);
                // The mapping's keys become the comma-separated field list for the cost-object
                // query, e.g. keys a and b give "a,b".
                String costObjectFields = String.join(",", collConfigRuleMappingMap.keySet());
                // 获取已经存在的成本对象
                Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(
                        acctOrgId, orgSpCostCenters, costObjectFields, matUseArgs.getAppNum());
                // 归集配置存在的字段
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // 根据【成本归集配置方案】生成【材料耗用分配单】
                List<DynamicObject> matUseBillBySrcBills = this.getMatUseBillBySrcBill(acctOrgId, orgSpCostCenters, srcAndTargetBillsMap, existCostObjectMap,
                        collConfigRuleMappingMap, configMappingMap, "SP", matUseArgs.getAppNum());
                logger.info("服务项目生成材料耗用单据{}条数据", matUseBillBySrcBills.size());
                // Results accumulate in the shared context list across all orgs and configs, so
                // later steps see SP bills together with anything added before.
                this.getMatUseContext().getMatUseBills().addAll(matUseBillBySrcBills);
                this.getMatUseContext().getCollectReport()
                        .logCheckDesc(String.format(ResManager.loadKDString("归集配置方案【%1$s】- 归集数据【%2$s】条。", "EcaMatUseImportForSPAction_12",
                                "macc-cad-mservice", new Object[0]), config.getString("number"), matUseBillBySrcBills.size()));
                this.refreshProgress(
                        String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "EcaMatUseImportForSPAction_8",
                                "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            }

        });

        this.refreshProgress(
                ResManager.loadKDString("服务项目的数据处理完成", "EcaMatUseImportForSPAction_9", "macc-cad-mservice", new Object[0]), 19, 0,
                false);
    }
}
