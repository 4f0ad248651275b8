/*
 * Collects material-usage bills for work-order costing: for each collection configuration whose
 * calc method is the work-order type, it takes source bills already converted to target bills and
 * decides per bill whether to skip it, add it or update an existing bill. doExecute reads its
 * inputs from the shared MatUseContext and calls getMaterialUseBill once for each qualifying
 * config. getMaterialUseBill filters each source/target pair, copies mapped fields onto a matched
 * existing bill, resolves a cost object for every entry row and stamps user and time fields. It
 * writes its results back into the context: add/update counters, the new-bill list and the
 * cost-center mismatch set. Because each call rebuilds its duplicate check from the new-bill list,
 * a bill queued by an earlier config is reported as already imported by later ones.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 配置获取数据,目前支持处理生产订单的处理
 * 
 */

public class MaterialImportDataConfigAction extends BaseImportDataAction {
	private Log logger = LogFactory.getLog(MaterialImportDataConfigAction.class);

	@Override
	protected void doExecute() {
		MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
		Long accountOrgId = matUseArgs.getAcctOrgId();
		// 按单据维度获取数据的
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMatUseContext()
				.getConfigSrcAndTargetBillsMap();

		Map<Long, String> dimensionAndRuleMap = getMatUseContext().getDimensionAndRuleMap();

		Map<Long, Map<String, String>> collConfigMappingMap = getMatUseContext().getCollConfigMappingMap();

		Map<Long, Map<String, String>> collConfigRuleMappingMap = getMatUseContext().getCollConfigRuleMappingMap();

		// Long plus String concatenates, so the key is the org id's decimal text directly followed
		// by the work-order calc method value; it must match how the org-method cost center map
		// was keyed.
		String key = accountOrgId + CostObjectEnum.BIZTYPE_RO.getValue();

		// An empty or missing list ends the whole run before any config is looked at, so no
		// progress or report detail for individual configs is written.
		List<Long> reProduceCostCenters = getMatUseContext().getOrgMethodCostCenters().get(key);
		// 此处需要判断工单的成本中心没有的话，也不需要继续做了
		if (CadEmptyUtils.isEmpty(reProduceCostCenters)) {
			// 这样的话，所有的单据也不需要了
			this.logger.info("核算组织:{},没有工单成本下的成本中心，材料耗用归集引入结束！", accountOrgId);
			return;
		}
		// 记录工单成本法下的成本中心
		getMatUseContext().getCollectReport().setReProCostCenters(reProduceCostCenters);
		// 从配置维度,存着记录需要处理的配置和源单数据的那些数据
		for (Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
				.entrySet()) {
			DynamicObject config = configSrcAndTargetBill.getKey();

			// Passed on as the source bill entity; getMaterialUseBill keeps only source bills
			// whose billtype equals this value.
			String sourcebill = config.getString("sourcebill.id");

			String sourcebillName = config.getString("sourcebill.name");
			// 如果需要处理的配置不是工单的话，现在只做工单不用管
			if (!CostObjectEnum.BIZTYPE_RO.getValue().equals(config.getString("calmethod"))) {
				continue;
			}

			refreshProgress(String.format(
					ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "MaterialImportDataConfigAction_22", "macc-cad-mservice"),
					config.getString("number")), 1, 0, true);

			refreshProgress(String.format(
					ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "MaterialImportDataConfigAction_23", "macc-cad-mservice"),
					config.getString("number")), 3, 0, false);

			// 每个配置带出的源单数据
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
			List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

			getMatUseContext().getCollectReport().logReportDetail(String.format(
					ResManager.loadKDString("查询%s", "MaterialImportDataConfigAction_32", "macc-cad-mservice"), sourcebillName));
			getMatUseContext().getCollectReport().logCheckDesc(String
					.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "MaterialImportDataConfigAction_33", "macc-cad-mservice"),
							sourcebillName, srcBills.size()));
			// 维度获取成本核算规则
			long costcalcdimension = config.getLong("costcalcdimension.id");
			// A config whose calc dimension has no rule here is reported as a tip and skipped, and
			// its bills are never collected.
			String dimension = dimensionAndRuleMap.get(costcalcdimension);
			// 根据配置的维度来获取对应的规则
			if (CadEmptyUtils.isEmpty(dimension)) {
				// 日志记录提示用户没有成本对象维度
				getMatUseContext().getCollectReport()
						.logTip(
								ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2",
										"macc-cad-mservice"),
								String.format(
										ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
												"MaterialImportDataConfigAction_16", "macc-cad-mservice"),
										config.getString("number")));
				continue;
			}

			// Field-name maps for this config, keyed by the config id; getMaterialUseBill reads
			// their values as source field names and their keys as target fields.
			Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));

			String costObjectFields = "probill";

			// Looked up again for every config with the same arguments; the result is keyed by the
			// accounting org id as a string, which is how getMaterialUseBill reads it back.
			Map<String, Map<Integer, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(
					accountOrgId, null, costObjectFields, matUseArgs.getAppNum(), matUseArgs.getMftOrderEntryIds());
			// 归集配置的字段映射
			Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));

			getMatUseContext().getCollectReport().logReportDetail(String.format(
					ResManager.loadKDString("归集配置方案【%s】,处理源单", "MaterialImportDataConfigAction_18", "macc-cad-mservice"),
					config.getString("number")));
			// 获取每个归集单的数据
			List<DynamicObject> materialBills = getMaterialUseBill(accountOrgId, reProduceCostCenters, config,
					srcAndTargetBillsMap, existCostObjectMap, configRuleMappingMap, configMappingMap,
					getMatUseContext().getIdEntryIdCompleteMap(), getMatUseContext().getExistBillNos(), sourcebill,
					matUseArgs.getAppNum());

			getMatUseContext().getCollectReport().logCheckDesc(String
					.format(ResManager.loadKDString("归集数据【%s】条。", "MaterialImportDataConfigAction_19", "macc-cad-mservice"),
							materialBills.size()));

			refreshProgress(
					String.format(
							ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "MaterialImportDataConfigAction_30", "macc-cad-mservice"),
							config.getString("number")),
					5, 0, true);
		}

		// Written once after the loop, even when no config had the work-order calc method.
		refreshProgress(
				ResManager.loadKDString("工单成本法的数据处理完成", "MaterialImportDataConfigAction_13", "macc-cad-mservice"), 7, 0,
				false);
	}

	/**
	 * 重写父类方法
	 * 
	 */
	@Override
	public List<DynamicObject> getMaterialUseBill(Long acctOrg, List<Long> costCenters, DynamicObject config,
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			Map<String, Map<Integer, DynamicObject>> existCostObjectMap, Map<String, String> configRuleMappingMap,
			Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap,
			Set<String> existBillNos, String sourceBillEntity, String appNum) {

		// An empty map returns this empty list without touching the context counters or the
		// new-bill list.
		List<DynamicObject> materialBills = new ArrayList<>(10);
		if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
			return materialBills;
		}

		// 匹配需要更新的数据的地方
		Map<String, DynamicObject> changeMaterialMap = new HashMap<>(16);
		// 单据编号-源单id 组成key来取
		// 获取单据和体层id对应有数据的集合
		dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changeMaterialMap,
				new HashSet<>(configMappingMap.keySet()), appNum);
		logger.info("已经存在的材料耗用量归集单:{}", existBillNos);
		// Maps each source entry id to its source row, used to find a cost object for target
		// entries that do not already carry one.
		Map<Long, DynamicObject> srcBillEntryIdAndSrcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap,
				sourceBillEntity, new HashSet<>(configRuleMappingMap.values()),
				new HashSet<>(configMappingMap.values()));
		int updNum = 0;
		int addNum = 0;
		MatUseContext context = getMatUseContext();

		List<DynamicObject> newBillList = getMatUseContext().getNewBillList();
		// 待保存单据编号的集合,判断是否存在用的
		Set<String> willSaveBillNoSet = newBillList.stream().map(o -> o.getString("billno"))
				.collect(Collectors.toSet());

		// A keySet is backed by its map, so the removals from idEntryIdCompleteMap further down
		// also take keys out of this set.
		Set<String> existsIds = idEntryIdCompleteMap.keySet();

		// A copy taken before the loop removes handled keys, so setMatUseResultArgs still receives
		// every bill that existed at the start.
		Map<String, DynamicObject> existMaterialBills = new HashMap<>(idEntryIdCompleteMap);

		boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrg);
		for (Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
			// 源单数据
			DynamicObject srcBill = srcAndTargetBill.getKey();
			// 转换后的目标单
			DynamicObject targetBill = srcAndTargetBill.getValue();

			if (!sourceBillEntity.equals(srcBill.getString("billtype"))) {
				continue;
			}

			if (targetBill == null) {
				context.logErrorMsg(
						srcBill.getString("billno").concat("@").concat("0").concat("@")
								.concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单【%s】没有找到对应转换的完工产量归集单据",
								"MaterialImportDataConfigAction_34", "macc-cad-mservice"), srcBill.getString("billno")));
				continue;
			}

			// Identifies an existing bill by target billno plus source id; for billno B001 and
			// source id 123 the key is "B001-123".
			String billnoAndSrcId = targetBill.getString("billno") + "-" + srcBill.getString("id");
			// 判断是否需要更新数据
			boolean isNeedChangeData = changeMaterialMap.containsKey(billnoAndSrcId);

			// 已存在且没有数据变化，不做处理
			if (existsIds.contains(billnoAndSrcId) && !isNeedChangeData) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice"),
						String.format(
								ResManager.loadKDString("源单【%s】已存在材料耗用归集单据，且没有数据变化，该单引入结束！",
										"MaterialImportDataConfigAction_35", "macc-cad-mservice"),
								srcBill.getString("billno")));
				this.logger.info("源单{}已存在材料耗用归集单据，且没有数据变化，该单引入结束！", srcBill.getString("billno"));
				// Taking the key out of the shared map marks this existing bill as handled, so it
				// is no longer among the entries left in the context map.
				idEntryIdCompleteMap.remove(billnoAndSrcId);
				continue;
			}

			// 已存在相同编码的归集单，只记录日志，不做处理
			if (!existsIds.contains(billnoAndSrcId) && existBillNos.contains(targetBill.getString("billno"))) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice"),
						String.format(
								ResManager.loadKDString("源单【%s】已存在相同编码的材料耗用归集单，该单引入结束！",
										"MaterialImportDataConfigAction_24", "macc-cad-mservice"),
								srcBill.getString("billno")));
				this.logger.info("源单{}已存在相同编码的材料耗用归集单，该单引入结束！", srcBill.getString("billno"));
				continue;

			}
			if (willSaveBillNoSet.contains(targetBill.getString("billno"))) {

				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2", "macc-cad-mservice"),
						String.format(ResManager.loadKDString("源单【%s】已引入，该单引入结束！", "MaterialImportDataConfigAction_25",
								"macc-cad-mservice"), srcBill.getString("billno")));

				continue;
			}

			Long costCenterId = targetBill.getLong("costcenter.id");

			if (CadEmptyUtils.isEmpty(costCenterId)) {
				context.logErrorMsg(
						srcBill.getString("billno").concat("@").concat("0").concat("@")
								.concat(srcBill.getString("billtype")),
						String.format(ResManager.loadKDString("源单【%s】没有找到对应的成本中心",
								"MaterialImportDataConfigAction_26", "macc-cad-mservice"), srcBill.getString("billno")));
				continue;
			}

			// Cost centers outside the work-order-method list are skipped silently, with no report
			// entry.
			if (!costCenters.contains(costCenterId)) {
				continue;
			}
			// 如果单据来源是生产领料单的话,判断一下组织有没有生产组织
			if ("im_materialreqoutbill".equals(sourceBillEntity)) {
				String manuorgField = configMappingMap.get("manuorg");
				// 生产组织
				long bizorg = manuorgField == null ? 0L : srcBill.getLong(manuorgField);

				// The production-org permission check runs only when the accounting org has
				// multi-factory enabled; otherwise every material requisition passes this step.
				if (isEnableMultiFactory) {
					// 需求组织对应的有权限的生产组织
					List<Long> manuorgList = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(bizorg,
							getEntityId(appNum), appNum);
					if (CadEmptyUtils.isEmpty(manuorgList)) {
						getMatUseContext().logErrorMsg(
								srcBill.getString("billno").concat("@").concat("0").concat("@")
										.concat(srcBill.getString("billtype")),
								ResManager.loadKDString("需求组织无生产组织职能或没有委托生产组织",
										"MaterialImportDataConfigAction_14", "macc-cad-mservice"));
						context.getCollectReport().logTip(
								ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2",
										"macc-cad-mservice"),
								String.format(
										ResManager.loadKDString("源单【%s】需求组织无生产组织职能或没有委托生产组织，该单引入结束！",
												"MaterialImportDataConfigAction_28", "macc-cad-mservice"),
										srcBill.getString("billno")));
						this.logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", bizorg);
						continue;
					}
				}
			}
			// 核算组织下已有的成本核算对象
			Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrg));

			if (isNeedChangeData) {
				// 把新数据更新到已存在的归集单上
				DynamicObject materialUse = idEntryIdCompleteMap.remove(billnoAndSrcId);

				String entryField = "";
				// The entry collection name is the prefix of the first mapped key that contains a
				// dot, e.g. "entryentity.qty" gives "entryentity"; every dotted mapping is then
				// applied to this one collection.
				for (Entry<String, String> configMapping : configMappingMap.entrySet()) {
					String fieldKey = configMapping.getKey();
					if (fieldKey.contains(".")) {
						entryField = fieldKey.split("\\.")[0];
						break;
					}
				}

				DynamicObjectCollection entry = materialUse.getDynamicObjectCollection(entryField);

				DynamicObjectCollection srcentry = targetBill.getDynamicObjectCollection(entryField);

				for (Entry<String, String> configMapping : configMappingMap.entrySet()) {
					String fieldKey = configMapping.getKey();
					// 如果是分录字段，按源单分录id匹配后逐行复制
					if (fieldKey.contains(".")) {
						String field = fieldKey.split("\\.")[1];
						for (DynamicObject row : entry) {
							for (DynamicObject srcrow : srcentry) {
								// Rows are paired by source entry id; existing rows with no
								// matching new row keep their old values, and the rework flag is
								// copied along with each mapped field.
								if (row.getLong("sourcebillentryid") == srcrow.getLong("sourcebillentryid")) {
									row.set(field, srcrow.get(field));
									row.set("isrework", srcrow.get("isrework"));
								}

							}

						}

					} else {
						// 表头拷贝赋值
						materialUse.set(fieldKey, targetBill.get(fieldKey));
					}
				}
				// 源单审核日期取新的目标单
				materialUse.set("srcauditdate", targetBill.get("srcauditdate"));
				materialUse.set("nsrcauditdate", targetBill.get("nsrcauditdate"));
				// From here on the stored bill, not the freshly converted one, gets cost objects
				// and stamps and is returned for saving.
				targetBill = materialUse;

				// Both counters go up before the cost object check; a bill later dropped for a
				// missing cost object takes its count back there.
				updNum++;

			} else {
				addNum++;
			}

			DynamicObjectCollection entryentity = targetBill.getDynamicObjectCollection("entryentity");

			boolean isNoCostObject = false;
			// 获取成本对象
			for (DynamicObject entry : entryentity) {
				DynamicObject costObject = null;
				// 如果源单上面带出来有的话，就直接不用取了
				if (entry.getDynamicObject("costobject") != null) {
					costObject = entry.getDynamicObject("costobject");
				} else {
					long sourcebillEntryId = entry.getLong("sourcebillentryid");

					DynamicObject srcBillData = srcBillEntryIdAndSrcDataMap.get(sourcebillEntryId);
					Map<String, String> newRuleMappingMap = new HashMap<>(16);
					newRuleMappingMap.put("probill", configRuleMappingMap.get("probill"));
					costObject = getCostObjectBySrcBillInfo(srcBillData, newRuleMappingMap, sourceBillEntity, null,
							costObjects);
				}

				// 这是为了兼容领料单，没有成本对象，也不需要进行匹配
				if (costObject == null && !"im_materialreqoutbill".equals(sourceBillEntity)) {
					isNoCostObject = true;
					continue;
				}
				entry.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
				entry.set("costobject_id", costObject == null ? 0L : costObject.getLong("id"));

				if (costObject != null) {
					entry.set("matversion", costObject.getLong("bomversion"));

					Long costObjectCostCenter = 0L;

					// The cost center can come as a loaded object or as a bare id, so both shapes
					// are read.
					if (costObject.get("costcenter") instanceof DynamicObject) {
						costObjectCostCenter = costObject.getLong("costcenter.id");
					} else {
						costObjectCostCenter = costObject.getLong("costcenter");
					}

					// On a mismatch the pair is stored as "costObjectId@costCenterId", e.g.
					// "55@7", for handling after collection; the bill is still kept.
					if (!costCenterId.equals(costObjectCostCenter)) {
						// 这里只要记录fid和成本中心，后面处理的
						getMatUseContext().getCostObjCcSet().add(String.valueOf(costObject.getLong("id"))
								.concat("@").concat(String.valueOf(costCenterId)));
						getMatUseContext().getCollectReport().logTip(
								ResManager.loadKDString("提示", "MaterialImportDataConfigAction_2",
										"macc-cad-mservice"),
								String.format(
										ResManager.loadKDString("材料耗用归集单【%s】与成本核算对象的成本中心不一致，插入发生成本中心",
												"MaterialImportDataConfigAction_29", "macc-cad-mservice"),
										targetBill.getString("billno")));
						this.logger.info("完工产量归集单与成本核算对象的成本中心不一致，源单编号：{}源单行号：{}，插入发生成本中心",
								srcBill.getString("billno"), srcBill.getString("entryseq"));
					}

				}

			}

			if (isNoCostObject) {
				// Only the message differs by app: for "sca" it also says the cost object must be
				// unsettled.
				if ("sca".equals(appNum)) {
					context.logErrorMsg(
							srcBill.getString("billno").concat("@").concat("0").concat("@")
									.concat(srcBill.getString("billtype")),
							String.format(ResManager.loadKDString("源单【%s】没有找到已审核且未结算的成本核算对象",
									"MaterialImportDataConfigAction_36", "macc-cad-mservice"), srcBill.getString("billno")));

				} else {
					context.logErrorMsg(
							srcBill.getString("billno").concat("@").concat("0").concat("@")
									.concat(srcBill.getString("billtype")),
							String.format(
									ResManager.loadKDString("源单【%s】没有找到已审核的成本核算对象",
											"MaterialImportDataConfigAction_31", "macc-cad-mservice"),
									srcBill.getString("billno")));
				}
				if (isNeedChangeData) {
					updNum--;
				} else {
					addNum--;
				}
				continue;
			}
			// 设置创建、修改和审核信息，更新的单据保留原创建人和创建时间
			if (!isNeedChangeData) {
				targetBill.set("creator", RequestContext.get().getCurrUserId());
				targetBill.set("createtime", TimeServiceHelper.now());
			}
			targetBill.set("modifier", RequestContext.get().getCurrUserId());
			targetBill.set("modifytime", TimeServiceHelper.now());
			targetBill.set("auditor", RequestContext.get().getCurrUserId());
			targetBill.set("auditdate", TimeServiceHelper.now());
			materialBills.add(targetBill);

		}

		// Counters accumulate across configs in the shared context rather than being replaced.
		getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);

		getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);

		// 生成的所有数据都在此list
		getMatUseContext().getNewBillList().addAll(materialBills);
		// Receives the existing-bill copy made before the loop together with this config's
		// collected bills.
		setMatUseResultArgs(acctOrg, costCenters, config.getLong("id"), materialBills, existCostObjectMap,
				existMaterialBills);

		this.logger.info("新增或更新的材料耗用量归集单:{}", materialBills.size());

		return materialBills;

	}

}
