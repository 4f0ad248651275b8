/*
 * Builds planned-output collection bills for the job-order costing method from configured source
 * bills other than production and outsourcing orders. doExecute walks each accounting org's
 * job-order cost centers and each matching collection configuration. For each one it loads the
 * existing collection bills and calls getPlannedBill to turn source rows into new or updated
 * bills. It then passes the leftover existing bills to deletePlannedBillForNoSrource and logs
 * counts to the shared collect report. getPlannedBill adds its bills and counters to the shared
 * planned context, and later configurations and orgs read that context to avoid importing a source
 * row twice.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划产量归集引入-引入集配置的其他情况
 */
public class PlannedImportDataConfigOtherAction extends BaseImportDataAction {

	private Log logger = LogFactory.getLog(PlannedImportDataConfigOtherAction.class);

	/**
	 * Runs the whole import. The early return below means nothing is gathered when the arguments
	 * name specific order entry IDs. Otherwise each org is handled on its own inside the forEach
	 * lambda.
	 */
	@Override
	protected void doExecute() {

		Map<Long, Set<Long>> acctOrgCostCentersMap = getPlannedContext().getAcctOrgCostCentersMap();
		PlannedArgs plannedArgs = getPlannedContext().getPlannedArgs();
		// 集配置与计划产量归集之间的每组单据的映射关系
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getPlannedContext()
				.getConfigSrcAndTargetBillsMap();
		// 计算维度和计算规则对应的映射关系
		Map<Long, String> dimensionAndRuleMap = getPlannedContext().getDimensionAndRuleMap();
		// 集配置保存单据中配置信息与实体属性和计划属性对应的映射关系
		Map<Long, Map<String, String>> collConfigMappingMap = getPlannedContext().getCollConfigMappingMap();
		// 集配置保存单据中配置信息与【计划产量归集单】实体属性值映射关系，共用的字段
		Map<Long, Map<String, String>> collConfigRuleMappingMap = getPlannedContext().getCollConfigRuleMappingMap();
		// 指定了工单分录ID时不处理
		if (!CadEmptyUtils.isEmpty(plannedArgs.getMftOrderEntryIds())) {
			return;
		}
		// 遍历核算组织
		acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
			// 核算组织+工单成本法
			String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();
			// The lookup key is the org ID text followed by the RO business-type value. For org
			// 100 the key is "100" plus that value, and it yields only the cost centers grouped
			// under the job-order method.
			List<Long> reProduceCostCenters = getPlannedContext().getAcctOrgCalmethodCostCenters().get(key);
			if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
				logger.info("核算组织:{},没有工单成本下的成本中心，计划产量归集结束！", accountOrgId);
				// A return inside the forEach lambda only ends this org; the next org is still
				// processed.
				return;
			}
			// The report's cost center list is replaced for each org, so it holds the list of the
			// org being processed.
			getPlannedContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				// 集配置信息
				DynamicObject config = configSrcAndTargetBill.getKey();
				// 源单标识及名称
				String sourceBill = config.getString("sourcebill.id");
				String sourcebillName = config.getString("sourcebill.name");
				// 非工单成本法的单据
				if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
					continue;
				}
				// 非生产订单、委外订单
				if ("pom_mftorder".equals(sourceBill) || "om_mftorder".equals(sourceBill)) {
					continue;
				}
				this.refreshProgress(
						String.format(
								ResManager.loadKDString("正在处理归集配置方案【%s】的数据...",
										"PlannedImportDataConfigOtherAction_22", "macc-cad-mservice", new Object[0]),
								config.getString("number")),
						1, 0, true);
				this.refreshProgress(
						String.format(
								ResManager.loadKDString("归集配置方案【%s】的数据处理中...",
										"PlannedImportDataConfigOtherAction_23", "macc-cad-mservice", new Object[0]),
								config.getString("number")),
						3, 0, false);
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				// The copied list is used only to report how many source rows the configuration
				// carries.
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
				getPlannedContext()
						.getCollectReport().logReportDetail(
								String.format(
										ResManager.loadKDString("查询%s",
												"PlannedImportDataConfigOtherAction_41", "macc-cad-mservice",new Object[0]),
										sourcebillName));
				getPlannedContext().getCollectReport()
						.logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
								"PlannedImportDataConfigOtherAction_42", "macc-cad-mservice", new Object[0]),
								sourcebillName, srcBills.size()));
				// 计算维度
				long costcalcdimension = config.getLong("costcalcdimension.id");
				// 根据计算维度的标识确认计算规则
				String dimension = dimensionAndRuleMap.get(costcalcdimension);
				// Without a calculation rule the configuration is skipped entirely, so no bills
				// are built or deleted for it.
				if (CadEmptyUtils.isEmpty(dimension)) {
					getPlannedContext().getCollectReport().logTip(
							ResManager.loadKDString("提示", "PlannedImportDataConfigOtherAction_4",
									"macc-cad-mservice", new Object[0]),
							String.format(
									ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
											"PlannedImportDataConfigOtherAction_21", "macc-cad-mservice",
											new Object[0]),
									config.getString("number")));
					continue;
				}
				// 集配置保存单据中配置信息与【计划产量归集单】实体属性值映射关系，共用的字段
				Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
				// "probill" is the cost-object field used for matching. getPlannedBill reads the
				// same key from configRuleMappingMap to find the source field whose value is
				// matched.
				String costObjectFields = "probill";
				// 获取现成的产品下的成本对象（核算组织下 根据成本中心维度获取ID）
				Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(
						accountOrgId, reProduceCostCenters, costObjectFields, plannedArgs.getAppNum(),plannedArgs.getMftOrderEntryIds());
				// 集配置保存单据中配置信息与实体属性和计划产量归集单对应的映射关系
				Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
				// 已生成的计划产量归集单
				Set<String> existBillNos = new HashSet<>(200);
				// Existing collection bills are narrowed by org, job-order cost centers,
				// manufacturing orgs, source bill type and app. They are grouped below into a map
				// keyed by id-entryId, the form getPlannedBill looks them up with, and
				// existBillNos is passed along to be filled.
				List<Long> existsCompletionIds = getExistsCompletBill(accountOrgId, reProduceCostCenters,
						plannedArgs.getManuOrgs(), sourceBill, plannedArgs.getAppNum());
				Map<String, DynamicObject> idEntryIdCompleteMap = groupEntryIdCompleteMap(existsCompletionIds,
						existBillNos);
				getPlannedContext().getCollectReport()
						.logReportDetail(String.format(
								ResManager.loadKDString("归集配置方案【%s】,处理源单",
										"PlannedImportDataConfigOtherAction_25", "macc-cad-mservice",new Object[0]),
								config.getString("number")));
				// 获取源单的明细并构造成计划产量归集单实体
				List<DynamicObject> plannedBills = getPlannedBill(accountOrgId, reProduceCostCenters,
						srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
						idEntryIdCompleteMap, existBillNos, sourceBill,plannedArgs.getAppNum());
				getPlannedContext().getCollectReport()
						.logCheckDesc(String.format(
								ResManager.loadKDString("归集数据【%s】条。",
										"PlannedImportDataConfigOtherAction_26", "macc-cad-mservice", new Object[0]),
								plannedBills.size()));

				// 删除已确定的源单不存在的单据
				getPlannedContext().getCollectReport()
						.logReportDetail(String.format(
								ResManager.loadKDString("归集配置方案【%s】,是否有需要删除的单据",
										"PlannedImportDataConfigOtherAction_27", "macc-cad-mservice",new Object[0]),
								config.getString("number")));
				// This must follow getPlannedBill, which removes from idEntryIdCompleteMap every
				// existing bill it keeps or updates. Only the entries left over are handed to the
				// delete.
				int delNum = deletePlannedBillForNoSrource(idEntryIdCompleteMap);
				getPlannedContext().getCollectReport()
						.logCheckDesc(String.format(
								ResManager.loadKDString("删除单据【%s】条",
										"PlannedImportDataConfigOtherAction_28", "macc-cad-mservice", new Object[0]),
								delNum));
				getPlannedContext().getCollectReport()
						.logReportDetail(String.format(
								ResManager.loadKDString("归集配置方案【%s】,数据处理完成",
										"PlannedImportDataConfigOtherAction_29", "macc-cad-mservice",new Object[0]),
								config.getString("number")));
				this.refreshProgress(String.format(ResManager
						.loadKDString("归集配置方案【%s】的数据处理完成", "PlannedImportDataConfigOtherAction_30", "macc-cad-mservice", new Object[0]),
						config.getString("number")), 5, 0, true);
				getPlannedContext().getCollectReport()
						.logCheckDesc(
								String.format(
										ResManager.loadKDString("归集数据【%1$s】条，删除单据【%2$s】条。",
												"PlannedImportDataConfigOtherAction_43", "macc-cad-mservice",new Object[0]),
										plannedBills.size(), delNum));

			}
			// Reported once per org, after all of its configurations have been processed.
			this.refreshProgress(ResManager.loadKDString("工单成本法的数据处理完成",
					"PlannedImportDataConfigOtherAction_13", "macc-cad-mservice", new Object[0]), 7, 0, false);

		});

	}

	/**
	 * @param acctOrg
	 *            核算组织
	 * @param costCenters
	 *            成本中心
	 * @param srcAndTargetBillsMap
	 *            源单和计划产量归集单之间的映射集合，key对应实体是源单，value对应实体是计划产量归集单（目标）
	 * @param existCostObjectMap
	 *            现成的产品下的成本对象（核算组织下 根据成本中心维度获取ID）
	 * @param configRuleMappingMap
	 *            集配置保存单据中配置信息与【计划产量归集单】实体属性值映射关系，共用的字段
	 * @param configMappingMap
	 *            集配置保存单据中配置信息与实体属性和计划产量归集单对应的映射关系
	 * @param idEntryIdCompleteMap
	 *            已经存在的计划产量归集单
	 * @param existBillNos
	 *            已经存在的计划产量归集单==>billNo+"-"+billSec
	 * @param sourceBill
	 *            源单标识
	 * @param appNum
	 *            应用编码
	 * @return 本次新增或更新的计划产量归集单
	 */
	private List<DynamicObject> getPlannedBill(Long acctOrg, List<Long> costCenters,
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			Map<String, Map<Integer, DynamicObject>> existCostObjectMap, Map<String, String> configRuleMappingMap,
			Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap,
			Set<String> existBillNos, String sourceBill, String appNum) {
		// Walks each source row of the current bill type and either skips it with a tip or error,
		// updates its existing bill, or fills in a new bill. Each row that is kept or updated also
		// has its entry removed from idEntryIdCompleteMap, which shapes what the caller deletes.
		// An empty source map returns an empty list and leaves the context counters untouched.
		List<DynamicObject> plannedBill = new ArrayList<>(10);
		if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
			return plannedBill;
		}
		// dealExitsData fills this map. Below, only its keys are read, as the id-entryId pairs
		// whose existing bill must be updated rather than left alone.
		Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
		// 处理已存在数据
		dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap, null,
				new HashSet<>(configMappingMap.keySet()), appNum);
		logger.info("已经存在的计划产量归集单:{}", existBillNos);
		int updNum = 0;
		int addNum = 0;
		PlannedContext context = getPlannedContext();
		List<DynamicObject> planOutPutList = getPlannedContext().getPlanOutPutBills();
		// This set is built once from bills already gathered in the context by earlier calls.
		// Bills added during this loop are not in it.
		Set<String> willSaveBillNoSet = planOutPutList.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
		// Map.keySet is a view, so removals from idEntryIdCompleteMap below are also seen through
		// existsIds.
		Set<String> existsIds = idEntryIdCompleteMap.keySet();
		for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
			// 源单及对应的计划产量归集单
			DynamicObject srcBill = srcAndTargetBills.getKey();
			// This yields the same value as srcAndTargetBills.getValue().
			DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
			// The source map may hold rows of several bill types; only rows whose billtype equals
			// sourceBill are handled in this call.
			if (!sourceBill.equals(srcBill.getString("billtype"))) {
				continue;// 非当前单据
			}
			if (targetBill == null) {
				context.logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
								.concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的计划产量归集单据",
								"PlannedImportDataConfigOtherAction_44", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			// The key joins the source header ID and the entry ID, so id 1001 with entry 5 gives
			// "1001-5". This matches the keys of idEntryIdCompleteMap and changePlannedMap.
			String idAndEntryId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
			boolean isNeedChangeData = changePlannedMap.containsKey(idAndEntryId);
			// An existing bill with no pending change is kept as it is. Removing its entry keeps
			// it out of the set handed to the delete step.
			if (existsIds.contains(idAndEntryId) && !isNeedChangeData) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "PlannedImportDataConfigOtherAction_4",
								"macc-cad-mservice", new Object[0]),
						String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在计划产量归集单据，且没有数据变化，该单引入结束！",
								"PlannedImportDataConfigOtherAction_45", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				logger.info("源单{}行号{}已存在计划产量归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"),
						srcBill.getString("entryseq"));
				// 已经存在且没有数据变化，直接过滤该数据
				idEntryIdCompleteMap.remove(idAndEntryId);
				continue;
			} else if (willSaveBillNoSet.contains(srcBill.getString("billno")+"-"+srcBill.getString("entryseq"))) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "PlannedImportDataConfigOtherAction_4",
								"macc-cad-mservice", new Object[0]),
						String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，该单引入结束！",
								"PlannedImportDataConfigOtherAction_46", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}else if (!existsIds.contains(idAndEntryId)&& existBillNos.contains(srcBill.getString("billno")+"-"+srcBill.getString("entryseq"))) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "PlannedImportDataConfigOtherAction_4",
								"macc-cad-mservice", new Object[0]),
						String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的计划产量归集单，该单引入结束！",
								"PlannedImportDataConfigOtherAction_47", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				logger.info("源单{}行号{}的已存在相同编码的计划产量归集单，该单引入结束！", srcBill.getString("billno"),
						srcBill.getString("entryseq"));
				continue;
			}
			// 目标单据的成本中心
			Long costCenterId = targetBill.getLong("costcenter.id");
			// A target without a cost center cannot be matched to a cost object and is logged as
			// an error.
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				context.logErrorMsg(
						srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq")).concat("@")
								.concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心",
								"PlannedImportDataConfigOtherAction_48", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			// Rows whose cost center is not among the org's job-order cost centers are skipped
			// silently.
			if (!costCenters.contains(costCenterId)) {
				continue;
			}
			// 源单分录ID字段
			String srcBillField = configRuleMappingMap.get("probill");
			if (srcBillField == null) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "PlannedImportDataConfigOtherAction_4",
								"macc-cad-mservice", new Object[0]),
						String.format(ResManager.loadKDString(
								"源单【%1$s】行号【%2$s】,归集配置方案中的匹配成本核算对象信息未维护源单分录ID字段映射关系，归集结束。",
								"PlannedImportDataConfigOtherAction_49", "macc-cad-mservice", new Object[0]),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			DynamicObject costObject = null;
			// 目标单据中存在成本对象，直接使用
			if (targetBill.containsProperty("costobject") && targetBill.getDynamicObject("costobject") != null) {
				costObject = targetBill.getDynamicObject("costobject");
			} else {
				// The inner map is keyed by the String.hashCode of the source field value. A match
				// therefore needs the map to have been built with the same hash of the same value.
				int code = srcBill.getString(srcBillField).hashCode();
				Map<Integer, DynamicObject> costObjects = existCostObjectMap
						.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
				costObject = costObjects == null ? null : costObjects.get(code);
			}
			if (costObject == null) {
				// For the sca app the message also asks for an unsettled cost object. Both
				// branches skip the row; its existing bill is kept, as its source row is present.
				if("sca".equals(appNum)) {
					context.logErrorMsg(
							srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
									.concat("@").concat(srcBill.getString("billtype")),
							String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象",
									"PlannedImportDataConfigOtherAction_50", "macc-cad-mservice", new Object[0]),
									srcBill.getString("billno"), srcBill.getString("entryseq")));
				}else {
					context.logErrorMsg(
							srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
									.concat("@").concat(srcBill.getString("billtype")),
							String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象",
									"PlannedImportDataConfigOtherAction_51", "macc-cad-mservice", new Object[0]),
									srcBill.getString("billno"), srcBill.getString("entryseq")));
				}
				idEntryIdCompleteMap.remove(idAndEntryId);
				continue;
			}
			// 是否需要更新
			if (isNeedChangeData) {
				// 判断是否更新归集日期
				DynamicObject plan = idEntryIdCompleteMap.remove(idAndEntryId);
				Boolean ismodifybizdate =plan.getBoolean("ismodifybizdate");
				 // The business date is overwritten from the source only when the existing bill's
				 // ismodifybizdate flag is false.
				 if (!ismodifybizdate) {
					 plan.set("bizdate", targetBill.getDate("bizdate"));
				 }
				// 更新映射字段
				for (Map.Entry<String, String> configMapping : configMappingMap.entrySet()) {
					String fieldKey = configMapping.getKey();
					plan.set(fieldKey, targetBill.get(fieldKey));
				}
				plan.set("closestatu", targetBill.get("closestatu"));
				plan.set("closestyle", targetBill.get("closestyle"));
				plan.set("closeuser", targetBill.get("closeuser"));
				// The updated existing bill, not the freshly converted one, is what gets returned
				// and added to the context.
				targetBill = plan;
				updNum++;

			} else {
				// 特有属性赋值
				targetBill.set("costcenter_id", costCenterId);
				// 成本核算对象
				targetBill.set("costobject_id", costObject.getLong("id"));
				// 辅助属性
				targetBill.set("auxpty", costObject.getLong("auxpty"));
				// 基本单位 在产数量 = 总数量-总完工数量
				BigDecimal totalinQty = targetBill.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO
						: targetBill.getBigDecimal("totalinqty");
				// Work-in-process equals quantity minus total inbound quantity, floored at zero.
				// With qty 100 and totalinqty 30 the result is 70; with totalinqty 120 it is 0;
				// with no totalinqty it is the full qty.
				totalinQty = targetBill.getBigDecimal("qty").subtract(totalinQty);
				totalinQty = totalinQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalinQty;
				targetBill.set("wipqty", totalinQty);
				// 新增公共属性赋值
				targetBill.set("creator", RequestContext.get().getCurrUserId());
				targetBill.set("createtime", TimeServiceHelper.now());
				targetBill.set("auditor", RequestContext.get().getCurrUserId());
				targetBill.set("auditdate", TimeServiceHelper.now());
				addNum++;
			}
			plannedBill.add(targetBill);
		}
		// Counters accumulate in the shared context across configurations and orgs rather than
		// being reset per call.
		getPlannedContext().setAddNum(getPlannedContext().getAddNum() + addNum);
		getPlannedContext().setUpdateNum(getPlannedContext().getUpdateNum() + updNum);
		// Adding the bills here is what makes their numbers visible to willSaveBillNoSet in later
		// calls.
		getPlannedContext().getPlanOutPutBills().addAll(plannedBill);
		logger.info("新增的计划产量归集单:{}", plannedBill.size());
		// The context's log map is cleared at the end of each call, even when no bills were
		// produced.
		getPlannedContext().getCreatePlanDataByLogMap().clear();
		return plannedBill;
	}

}
