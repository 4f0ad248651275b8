/*
 * Collects current-period material consumption for the service-work-order calculation method,
 * converting each SW collection config's source bills into material-use allocation bills. For
 * every accounting org it takes the cost centers filed under the SW business type and skips orgs
 * that have none. For each SW config it then checks the dimension rule, builds the cost-object
 * field list, loads existing cost objects and calls the inherited getMatUseBillBySrcBill. Results
 * go into the shared context bill list, while progress and collect-report entries record
 * per-config counts.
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
 * 服务工单本期消耗引入
 */
public class EcaMatUseImportForSWAction extends BaseImportDataAction {

	private static final Log logger = LogFactory.getLog(EcaMatUseImportForSWAction.class);

	@Override
	protected void doExecute() {

		// Opening progress step; the closing step after the loop runs whatever the orgs yield.
		this.refreshProgress(ResManager.loadKDString("服务工单，开始", "EcaMatUseImportForSWAction_0", "macc-cad-mservice", new Object[0]), 3, 10, true);

		MatUseArgs matUseArgs = this.getMatUseContext().getMatUseArgs();
		// 核算组织 - 成本中心
		Map<Long, List<Long>> acctOrgCostCentersMap = matUseArgs.getAcctOrgCostCentersMap();
		// 【成本归集配置方案】与目标表单数据
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getMatUseContext()
				.getConfigSrcAndTargetBillsMap();
		// 维度与核算规则的映射
		Map<Long, String> dimensionAndRuleMap = this.getMatUseContext().getDimensionAndRuleMap();
		// 配置方案存在的归集字段
		Map<Long, Map<String, String>> collConfigMappingMap = this.getMatUseContext().getCollConfigMappingMap();

		acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
			// The key is the org id joined as text with the SW business-type value, e.g. org 2002
			// is looked up under "2002" plus that value.
			List<Long> orgSwCostCenters = getMatUseContext().getOrgMethodCostCenters()
					.get(acctOrgId + CostObjectEnum.BIZTYPE_SW.getValue());
			if (CadEmptyUtils.isEmpty(orgSwCostCenters)) {
				logger.info("核算组织:{},没有服务工单下的成本中心，材料耗用分配引入结束！", acctOrgId);
				// Only this org is skipped; forEach continues with the remaining orgs.
				return;
			}

			this.getMatUseContext().getCollectReport().setSwCostCenters(orgSwCostCenters);
			// 根据【归集配置方案】获取数据
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				// 查询的单据数据源
				String sourcebillName = config.getString("sourcebill.name");
				// 不是本计算方法 跳过
				if (!CostObjectEnum.BIZTYPE_SW.getValue().equals(config.getString("calmethod"))) {
					continue;
				}

				this.refreshProgress(String.format(
						ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "EcaMatUseImportForSWAction_1", "macc-cad-mservice", new Object[0]),
						config.getString("number")), 1, 0, true);

				this.refreshProgress(String.format(
						ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "EcaMatUseImportForSWAction_2", "macc-cad-mservice", new Object[0]),
						config.getString("number")), 3, 0,
						false);
				// 获取单据
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
				this.getMatUseContext().getCollectReport().logReportDetail(
						String.format(ResManager.loadKDString("查询%s", "EcaMatUseImportForSWAction_10", "macc-cad-mservice", new Object[0]), sourcebillName));
				// Logged ahead of the emptiness check, so an empty source set still shows a count
				// of zero.
				this.getMatUseContext().getCollectReport()
						.logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "EcaMatUseImportForSWAction_11",
								"macc-cad-mservice", new Object[0]), sourcebillName, srcBills.size()));
				if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
					continue;
				}

				// 获取配置方案成本核算对象维度
				long costcalcdimension = config.getLong("costcalcdimension.id");
				// 取到的是成本核算规则
				String dimension = dimensionAndRuleMap.get(costcalcdimension);
				// Without a rule for this dimension id, the config is reported as a tip and yields
				// no bills; later configs are still processed.
				if (CadEmptyUtils.isEmpty(dimension)) {
					this.getMatUseContext().getCollectReport().logTip(
							ResManager.loadKDString("提示", "EcaMatUseImportForSWAction_5", "macc-cad-mservice", new Object[0]),
							String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "EcaMatUseImportForSWAction_6",
									"macc-cad-mservice", new Object[0]), config.getString("number")));
					continue;
				}

				// 关联的成本对象
				Map<String, String> collConfigRuleMappingMap = CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.TRUE);
				// 成本对象字段
				logger.info("已经存在的成本核算对象：{}", collConfigRuleMappingMap);
				// Field list for the existing cost-object query: the mapping keys joined by
				// commas, e.g. x and y become "x,y".
				String costObjectFields = String.join(",", collConfigRuleMappingMap.keySet());
				// 获取已经存在的成本对象
				Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(
						acctOrgId, orgSwCostCenters, costObjectFields, matUseArgs.getAppNum());
				// 归集配置存在的字段
				Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
				// 根据【成本归集配置方案】生成【材料耗用分配单】
				List<DynamicObject> matUseBillBySrcBills = this.getMatUseBillBySrcBill(acctOrgId, orgSwCostCenters, srcAndTargetBillsMap, existCostObjectMap,
						collConfigRuleMappingMap, configMappingMap, "SW", matUseArgs.getAppNum());
				logger.info("服务工单生成材料耗用单据{}条数据", matUseBillBySrcBills.size());
				// Appended to the context's shared list, which keeps bills from every org and
				// config processed so far.
				this.getMatUseContext().getMatUseBills().addAll(matUseBillBySrcBills);
				this.getMatUseContext().getCollectReport()
						.logCheckDesc(String.format(ResManager.loadKDString("归集配置方案【%1$s】- 归集数据【%2$s】条。", "EcaMatUseImportForSWAction_12",
								"macc-cad-mservice", new Object[0]), config.getString("number"), matUseBillBySrcBills.size()));
				this.refreshProgress(
						String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "EcaMatUseImportForSWAction_8",
								"macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
			}

		});

		this.refreshProgress(
				ResManager.loadKDString("服务工单的数据处理完成", "EcaMatUseImportForSWAction_9", "macc-cad-mservice", new Object[0]), 19, 0,
				false);
	}

}
