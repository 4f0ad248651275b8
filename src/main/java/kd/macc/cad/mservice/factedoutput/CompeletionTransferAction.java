/*
 * For each accounting org and its cost centers, builds a collection config engine for the
 * completion output bill, runs it to turn source bills into target bills, and merges what it
 * returns into the shared completion context. The source-to-target bill map and both mapping maps
 * are filled here and later read by the batch-method import action from the same context, so this
 * action has to run before that one. Only messages under the key "tip" reach the collect report as
 * tips.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CompeletionTransferAction extends AbstractCompletionAction {

	// 平台日志
	private static final Log logger = LogFactory.getLog(CompeletionTransferAction.class);

	@Override
	protected void doExecute() {
		// 调用转换规则引擎，将源单转换为完工产量归集单
		CompletionContext context = getCompletionContext();
		CompletionArgs collectionArgs = context.getCompletionArgs();
		// 核算组织=》成本中心
		Map<Long, Set<Long>> acctOrgCostCentersMap = context.getAcctOrgCostCentersMap();
		context.getCollectReport().logReportDetail(
				ResManager.loadKDString("源单转换为目标单", "CompeletionTransferAction_1", "macc-cad-mservice", new Object[] {}));
		acctOrgCostCentersMap.forEach((acctOrgId, costCenterIds) -> {
			List<Long> manuOrgs = collectionArgs.getManuOrgs();
			// An empty array means the engine gets no manufacturing org filter; it is replaced
			// only when the args name at least one manufacturing org.
			Long[] manuOrgIds = new Long[0];
			// 指定了生产组织时按生产组织过滤
			if (!CadEmptyUtils.isEmpty(manuOrgs)) {
				manuOrgIds = manuOrgs.toArray(new Long[0]);
			}
			// 配置引擎参数 核算组织，产品，工艺路线，生产订单业务单元,成本中心
			CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, null, null,
					manuOrgIds, costCenterIds.toArray(new Long[] {}), "cad_factnedoutputbill", context.getRulesMap(),collectionArgs.getAppNum());
			// 执行转换操作
			TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(),
					collectionArgs.getMftOrderEntryIds());
			// The three putAll calls merge results from every accounting org into one map each, so
			// a later org overwrites an earlier org's entry under an equal key; consumers tell
			// orgs apart by reading the config's own org field.
			context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
			context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
			context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());

			// 按归集方案分组的错误消息
			Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = transferResult
					.getConfigTransferResultMap();
			// 只记录转换结果中的提示信息
			for (Map.Entry<DynamicObject, List<Map<String, Object>>> configTransferResults : configTransferResultMap.entrySet()) {
				configTransferResults.getValue().forEach(message -> {
					for (Map.Entry<String, Object> err : message.entrySet()) {
						String key = err.getKey();
						// Entries under any other key in a message map are ignored, so only tips
						// are logged and nothing here stops the run.
						if ("tip".equals(key)) {
							context.getCollectReport().logTip(
									ResManager.loadKDString("提示", "CompeletionTransferAction_4",
											"macc-cad-mservice", new Object[] {}),err.getValue().toString());
						}
					}
				});
			}

		});
		context.getCollectReport().logCheckDesc(
				ResManager.loadKDString("源单转换为目标单处理完成", "CompeletionTransferAction_3", "macc-cad-mservice", new Object[] {}));

	}

}
