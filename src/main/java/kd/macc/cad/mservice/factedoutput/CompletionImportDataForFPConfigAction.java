/*
 * Generates completion output bills for configs that use the batch calculation method, working per
 * accounting org from the config-to-bill map that the transfer action left in the context. An org
 * is skipped as a whole when it has no batch cost centers. For each matching config it checks the
 * cost calculation dimension, then loads existing cost objects and existing completion bills for
 * the org's batch cost centers. It generates bills from the source/target pairs, then deletes
 * completion bills whose source is gone. Each step's count is written to the collect report and
 * the progress bar.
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

public class CompletionImportDataForFPConfigAction extends AbstractCompletionAction {

	private Log logger = LogFactory.getLog(CompletionImportDataForFPConfigAction.class);

	@Override
	protected void doExecute() {
		CompletionContext completionContext = getCompletionContext();
		//归集参数
		CompletionArgs completionArgs = completionContext.getCompletionArgs();
		// 核算组织=》成本中心
		Map<Long, Set<Long>> acctOrgCostCentersMap = getCompletionContext().getAcctOrgCostCentersMap();
		// 核算组织和成本中心方法缓存
		Map<String, List<Long>> orgMethodCostCenters = getCompletionContext().getOrgMethodCostCenters();
		// 归集方案=》源单和目标单Map
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = completionContext
				.getConfigSrcAndTargetBillsMap();
		Map<Long, String> dimensionAndRuleMap = completionContext.getDimensionAndRuleMap();
		// 获取完工产量归集单和 归集方案配置对应Map
		Map<Long, Map<String, String>> collConfigMappingMap = completionContext.getCollConfigMappingMap();
		// 获取归集方案明细和归集方案配置规则对应Map
		Map<Long, Map<String, String>> collConfigRuleMappingMap = completionContext.getCollConfigRuleMappingMap();

		acctOrgCostCentersMap.forEach((org, costCenters) -> {
			//先校验该组织下有没有配置分批法的成本中心，如果没有直接跳过处理
			List<Long> batchCostCenters = orgMethodCostCenters.get(String.valueOf(org).concat(CostObjectEnum.BIZTYPE_SO.getValue()));
			if (CadEmptyUtils.isEmpty(batchCostCenters)) {
				logger.info("核算组织:{},成本中心大小:{},未找到分批法成本中心", org, costCenters.size());
				// This return leaves only the lambda, so processing moves on to the next
				// accounting org.
				return;
			}
			// 外协加工价格
			Map<Long, String> outSourcePrice = getOutSourcePrice(org,completionArgs.getAppNum());
			getCompletionContext().getCollectReport().logReportDetail(
					ResManager.loadKDString("获取分批法成本中心", "CompletionImportDataForFPConfigAction_0", "macc-cad-mservice", new Object[] {}));
			getCompletionContext().getCollectReport().setFpCostCenters(batchCostCenters);
			getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
					"获取到分批法成本中心【%s】个。", "CompletionImportDataForFPConfigAction_18", "macc-cad-mservice", new Object[] {}), batchCostCenters.size()));
			// 更新进度条
			refreshProgress(ResManager.loadKDString("正在处理分批法的数据...", "CompletionImportDataForFPConfigAction_2", "macc-cad-mservice", new Object[] {}), 1, 0, true);
			getCompletionContext().getCollectReport().setFpCostCenters(batchCostCenters);
			// 遍历归集方案
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				// The config map is shared by all orgs; each org that has batch cost centers
				// handles only the configs that were run for it.
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebill = config.getString("sourcebill.id");
				String sourcebillName = config.getString("sourcebill.name");
				// Configs using other calculation methods or run for other orgs are skipped before
				// any progress refresh or report line.
				if (!CostObjectEnum.BIZTYPE_SO.getValue().equals(config.getString("calmethod")) || config.getLong("org") != org) {
					// 不是分批法，跳过
					continue;
				}
				// 更新进度条
				refreshProgress(
					String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "CompletionImportDataForFPConfigAction_19", "macc-cad-mservice", new Object[] {}), config.getString("number")),
					1, 0, true);
				refreshProgress(
					String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "CompletionImportDataForFPConfigAction_20", "macc-cad-mservice", new Object[] {}), config.getString("number")),
					3, 0, false);
				// 源单和目标单Map
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				// 源单列表
				List<DynamicObject> sourceBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
				getCompletionContext().getCollectReport().logReportDetail(
						String.format(ResManager.loadKDString("查询%s", "CompletionImportDataForFPConfigAction_29", "macc-cad-mservice", new Object[] {}), sourcebillName));
				getCompletionContext().getCollectReport().logCheckDesc(
						String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "CompletionImportDataForFPConfigAction_30", "macc-cad-mservice", new Object[] {}),
								sourcebillName, sourceBills.size()));

				long costcalcdimension = config.getLong("costcalcdimension.id");
				// The dimension is looked up by the config's cost calculation dimension id; a
				// config whose id has no entry in the map gets a tip and produces no bills.
				String dimension = dimensionAndRuleMap.get(costcalcdimension);
				// 如果没有对应的规则的，直接剔除掉，不需要再进行后续操作
				if (CadEmptyUtils.isEmpty(dimension)) {
					getCompletionContext().getCollectReport().logTip(
							ResManager.loadKDString("提示", "CompletionImportDataForFPConfigAction_7", "macc-cad-mservice", new Object[] {}),
							String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
									"CompletionImportDataForFPConfigAction_17", "macc-cad-mservice", new Object[] {}), config.getString("number")));

					continue;
				}
				// 获取当前配置方案中配置到的核算规则字段
				Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
				// 按规则字段查询已存在的成本核算对象
				String costObjectFields = String.join(",", configRuleMappingMap.keySet());
				// Existing cost objects are searched only under the batch cost centers, not under
				// every cost center of the org.
				Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper
						.getExistCostObjectMap(org, batchCostCenters, costObjectFields,completionArgs.getAppNum());
				// 获取归集方案的字段映射关系
				Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
				// 存放已经存在的单据编号
				Set<String> existBillNos = new HashSet<>(200);
				// 获取已经存在的的产量归集单
				List<Long> existsCompletionIds = getExistsCompletBill(org, batchCostCenters,completionArgs.getManuOrgs(), sourcebill,completionArgs.getAppNum());
				// The same map is later given to the deletion step, so generation always runs
				// first against the full set of existing bills for this config's source bill.
				Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds,
						existBillNos);
				// 生成分批法的归集数据
				getCompletionContext().getCollectReport().logReportDetail(
						String.format(ResManager.loadKDString("归集配置方案【%s】,处理源单", "CompletionImportDataForFPConfigAction_22", "macc-cad-mservice", new Object[] {}),
								config.getString("number")));
				List<DynamicObject> factnedBills = generateMaterialCompletion(org, batchCostCenters, srcAndTargetBillsMap, existCostObjectMap,
						configRuleMappingMap, configMappingMap, idEntryIdCompleteMap,outSourcePrice, existBillNos, sourcebill,completionArgs.getAppNum());
				getCompletionContext().getCollectReport()
						.logCheckDesc(String
								.format(
										String.format(ResManager.loadKDString("归集数据【%s】条。",
												"CompletionImportDataForFPConfigAction_23", "macc-cad-mservice", new Object[] {}), factnedBills.size()),
										config.getString("number"), factnedBills.size()));
				getCompletionContext().getCollectReport().logReportDetail(String
						.format(ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据",
								"CompletionImportDataForFPConfigAction_24", "macc-cad-mservice", new Object[] {}), config.getString("number")));
				// 删除源单已不存在的归集单
				int delNum = deleteFactnedBillForNoSrource(idEntryIdCompleteMap);
				getCompletionContext().getCollectReport().logCheckDesc(
						String.format(ResManager.loadKDString("删除单据【%s】条",
								"CompletionImportDataForFPConfigAction_25", "macc-cad-mservice", new Object[] {}),delNum));
				getCompletionContext().getCollectReport().logReportDetail(
						String.format(ResManager.loadKDString("归集配置方案【%s】,数据处理完成",
								"CompletionImportDataForFPConfigAction_26", "macc-cad-mservice", new Object[] {}), config.getString("number")));
				// 更新进度条
				refreshProgress(
						String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成",  "CompletionImportDataForFPConfigAction_27", "macc-cad-mservice", new Object[] {}), config.getString("number")),
						5, 0, true);
				// The last report line for a config puts the generated and deleted counts
				// together, so the result of each config can be read from a single line.
				getCompletionContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
						"归集数据【%1$s】条，删除单据【%2$s】条。", "CompletionImportDataForFPConfigAction_31", "macc-cad-mservice", new Object[] {}), factnedBills.size(),delNum));
			}
		});

		// 更新进度条
		refreshProgress(ResManager.loadKDString("分批法的数据处理完成", "CompletionImportDataForFPConfigAction_16", "macc-cad-mservice", new Object[] {}), 13, 0,
				false);
	}

}
