/*
 * Builds cost objects for the FL calculation method from already-converted source bills. For each
 * accounting org in the collection args, it takes that org's FL cost centers and walks every
 * collection config whose calmethod is FL. For each source row it checks the converted target row,
 * its cost center, its material, any existing cost object and a matching rule, then calls
 * generateMeterialCostObjectBySrcBill. Rows that fail a check are logged as an error or a tip and
 * skipped. New objects gather in a local list, which is appended to the context's cost object
 * bills once every org has been processed.
 */
package kd.macc.cad.mservice.costobject;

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
 * 分类法成本核算对象引入
 */
public class AcaCostObjectImportForFLAction extends BaseImportDataAction {
	private Log logger = LogFactory.getLog(AcaCostObjectImportForFLAction.class);

	/**
	 * Reads the args, config map and rules from the shared cost object context and writes results
	 * back to it. The context must already hold the converted source-to-target bill map before
	 * this runs.
	 */
	@Override
	protected void doExecute() {
		CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
		Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = this.getCostObjectContext()
				.getConfigSrcAndTargetBillsMap();
		// Collects results from every org and config so the context list is changed only once, at
		// the end.
		List<DynamicObject> costObjectItems = new ArrayList<>(1000);
		acctOrgCostCentersMap.forEach((acctOrgId, costCenters) -> {
			Map<String, DynamicObject> objRules = this.getCostObjectContext().getAcctOrgObjRules();
			// The lookup key is the org id followed directly by the FL value, because a Long plus
			// a String concatenates to a String.
			List<Long> acctOrgFLCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters()
					.get(acctOrgId + CostObjectEnum.BIZTYPE_FL.getValue());

			// An org with no FL cost centers is skipped entirely; returning from the lambda moves
			// on to the next org.
			if (CadEmptyUtils.isEmpty(acctOrgFLCostCenters)) {
				logger.info("核算组织:{},没有分类法下的成本中心，成本核算对象引入结束！", acctOrgId);
				return;
			}
			getCostObjectContext().getCollectReport().setFlCostCenters(acctOrgFLCostCenters);
			// Holds keys of existing cost objects for this org's FL cost centers. It is refilled
			// per org and then grown in place as objects are generated.
			Map<String, List<String>> existCostObjectMaterialIdsMap = CostObjectHelper
					.getExistCostObjectMaterialMap(acctOrgId, acctOrgFLCostCenters, false);
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebill = config.getString("sourcebill.id");
				// Configs with any other calmethod belong to other import actions, so they are
				// ignored here.
				if (!CostObjectEnum.BIZTYPE_FL.getValue()
						.equals(config.getString("calmethod"))) {
					continue;
				}
				refreshProgress(
						String.format(
								ResManager.loadKDString("正在归集配置方案【%s】的数据...", "AcaCostObjectImportForFLAction_10",
										"macc-cad-mservice", new Object[0]),
								config.getString("number")),
						1, 0, true);
				this.getCostObjectContext().getCollectReport()
						.logReportDetail(String.format(
								ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象",
										"AcaCostObjectImportForFLAction_1", "macc-cad-mservice", new Object[0]),
								config.getString("number")));

				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				// Copies the keys into a list so the loop below does not iterate the map view
				// directly.
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
				int count = 0;
				for (DynamicObject srcBill : srcBills) {
					// 查找对应的转换后的单据
					DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
					// A source row whose conversion produced no target row cannot yield a cost
					// object. It is reported under a billno@entryseq@billtype key.
					if (targetBillColl == null) {
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@")
										.concat(srcBill.getString("entryseq")).concat("@").concat(
												srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的成本核算对象单据",
												"AcaCostObjectImportForFLAction_19", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"),
										srcBill.getString("entryseq")));
						continue;
					}
					// 过滤已存在 或不在范围内的物料
					Long costCenterId = targetBillColl.getLong("costcenter.id");
					// 成本中心判空
					if (CadEmptyUtils.isEmpty(costCenterId)) {
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@")
										.concat(srcBill.getString("entryseq")).concat("@").concat(
												srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心",
												"AcaCostObjectImportForFLAction_20", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"),
										srcBill.getString("entryseq")));
						continue;
					}
					// 判断成本中心是否在成本核算范围内
					if (!acctOrgFLCostCenters.contains(costCenterId)) {
						// A cost center outside the org's FL set is skipped silently, with no
						// error logged.
						continue;
					}
					// 物料判空
					long material = targetBillColl.getLong("material.masterid");
					// For material requisition out bills the missing value is reported as a
					// missing product; for every other source bill it is reported as a missing
					// material.
					if (CadEmptyUtils.isEmpty(material)) {
						if ("im_materialreqoutbill".equals(sourcebill)) {
							getCostObjectContext()
									.logErrorMsg(srcBill.getString("billno").concat("@")
											.concat(srcBill.getString("entryseq")).concat("@")
											.concat(srcBill.getString("billtype")),
											String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有维护产品",
													"AcaCostObjectImportForFLAction_21", "macc-cad-mservice",
													new Object[0]),
													srcBill.getString("billno"),
													srcBill.getString("entryseq")));
							continue;
						}
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@")
										.concat(srcBill.getString("entryseq")).concat("@").concat(
												srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单【%1$s】行号【%2$s】没有维护物料",
												"AcaCostObjectImportForFLAction_22", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"),
										srcBill.getString("entryseq")));
						continue;
					}
					// 判断成本核算对象是否已存在
					long bomversion = targetBillColl.get("bomversion") == null ? 0L
							: targetBillColl.getLong("bomversion");
					// A null BOM version or aux property counts as 0, so rows without them still
					// build a stable key. For example, material 7 with neither set gives "7@0@0".
					long auxpty = targetBillColl.get("auxpty") == null ? 0L
							: targetBillColl.getLong("auxpty");

					String mat = String.valueOf(material).concat("@").concat(String.valueOf(bomversion)).concat("@")
							.concat(String.valueOf(auxpty));
					// The map key is the org id and cost center id joined with no separator. It
					// must be built the same way where new keys are recorded below.
					List<String> matInfoList = existCostObjectMaterialIdsMap
							.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
					// A key that matches an existing or already generated object only produces a
					// tip, not an error. With org 100 and cost center 5, the list is looked up
					// under "1005".
					if (matInfoList != null && matInfoList.contains(mat)) {
						getCostObjectContext().getCollectReport()
								.logTip(
										ResManager.loadKDString("提示", "AcaCostObjectImportForFLAction_5", "macc-cad-mservice",
												new Object[0]),
										String.format(
												ResManager.loadKDString("源单【%1$s】行号【%2$s】已生成成本核算对象，不再生成",
														"AcaCostObjectImportForFLAction_23", "macc-cad-mservice",
														new Object[0]),
												srcBill.getString("billno"),
												srcBill.getString("entryseq")));
						continue;
					}
					// 先按成本中心取成本核算规则，取不到再按核算组织取
					String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@")
							.concat(config.getString("calmethod")).concat("@")
							.concat(config.getString("costcalcdimension.id"));
					// Tries the cost-center-level rule key first, for example
					// "100@5@<calmethod>@<dimension>". If that is absent, it falls back to the
					// org-level key "100@<calmethod>@<dimension>".
					DynamicObject rule = objRules.get(key);
					if (rule == null) {
						key = String.valueOf(acctOrgId).concat("@")
								.concat(config.getString("calmethod")).concat("@")
								.concat(config.getString("costcalcdimension.id"));
						rule = objRules.get(key);
					}
					// With neither rule found, the row is logged as an error and skipped.
					if (rule == null) {
						getCostObjectContext().logErrorMsg(
								srcBill.getString("billno").concat("@")
										.concat(srcBill.getString("entryseq")).concat("@").concat(
												srcBill.getString("billtype")),
								String.format(
										ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本核算对象规则",
												"AcaCostObjectImportForFLAction_24", "macc-cad-mservice", new Object[0]),
										srcBill.getString("billno"),
										srcBill.getString("entryseq")));
						continue;
					}
					DynamicObject costObject = generateMeterialCostObjectBySrcBill(acctOrgId, targetBillColl, rule);
					// A null result from generation is logged as a tip, and the key is not
					// recorded, so a later matching row is still tried.
					if (costObject == null) {
						getCostObjectContext().getCollectReport()
								.logTip(
										ResManager.loadKDString("提示", "AcaCostObjectImportForFLAction_5", "macc-cad-mservice",
												new Object[0]),
										String.format(
												ResManager.loadKDString("源单【%1$s】行号【%2$s】生成成本核算对象失败",
														"AcaCostObjectImportForFLAction_25", "macc-cad-mservice",
														new Object[0]),
												srcBill.getString("billno"),
												srcBill.getString("entryseq")));
						logger.info(
								"核算组织:{},成本中心:{},物料:{}，规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!",
								acctOrgId, costCenterId, material, rule.getLong("id"));
						continue;
					}
					// count covers only generated objects in this config and feeds the summary
					// line below.
					count++;
					// Record the new key so a later row in this run, from this or another config
					// of the same org, with the same cost center, material, BOM version and aux
					// property is skipped above rather than generating a duplicate.
					existCostObjectMaterialIdsMap
							.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)),
									p -> new ArrayList<>())
							.add(mat);
					costObjectItems.add(costObject);
				}
				// The per-config summary is written after all rows of that config, including
				// configs where count stays 0.
				this.getCostObjectContext().getCollectReport()
						.logCheckDesc(
								String.format(
										ResManager.loadKDString("归集配置方案【%1$s】- 生成成本核算对象【%2$s】个。",
												"AcaCostObjectImportForFLAction_26", "macc-cad-mservice", new Object[0]),
										config.getString("number"), count));

				refreshProgress(String.format(
						ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "AcaCostObjectImportForFLAction_17",
								"macc-cad-mservice", new Object[0]),
						config.getString("number")), 1, 0, true);
			}

		});

		// Only now do the generated objects reach the context, where later steps of the import can
		// find them.
		this.getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
	}


}
