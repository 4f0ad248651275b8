/*
 * For each accounting organization and its cost centers, this action builds a collection
 * configuration engine for the planned output bill entity and converts source bills into target
 * bills. It merges the engine's config-to-bills map, field mapping and rule mapping into the
 * shared planned context, where the CU import action later reads them. Transfer messages keyed
 * "tip" are copied to the collect report as tips. The report also records when conversion starts
 * and ends.
 */
package kd.macc.cad.mservice.plannedoutput;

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

/**
 * @Description 计划产量-源单转换
 */
public class PlannedOutPutTransferAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(PlannedOutPutTransferAction.class);

    @Override
    protected void doExecute() {
        PlannedContext context = this.getPlannedContext();
        PlannedArgs collectionArgs = context.getPlannedArgs();
        Map<Long, Set<Long>> acctOrgCostCentersMap = context.getAcctOrgCostCentersMap();
        context.getCollectReport().logReportDetail(
                ResManager.loadKDString("源单转换为目标单", "PlannedOutPutTransferAction_1",
                        "macc-cad-mservice", new Object[0]));
        acctOrgCostCentersMap.forEach((acctOrgId, costCenterIds) -> {
            List<Long> manuOrgs = collectionArgs.getManuOrgs();
            // With no manufacturing organizations the engine gets an empty array, not null.
            Long[] manuOrgIds = new Long[0];
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                manuOrgIds = manuOrgs.toArray(new Long[0]);
            }

            CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, null, null,
                    manuOrgIds,
                    costCenterIds.toArray(new Long[0]),
                    "cad_plannedoutputbill",
                    context.getAcctOrgObjRules(),
                    collectionArgs.getAppNum());
            TransferResult transferResult = configEngine
                    .getTargetDynamicObject(context.getCollectReport(), collectionArgs.getMftOrderEntryIds());

            // putAll replaces an existing entry with the same key, so a later organization's
            // result for the same key wins.
            context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
            context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
            context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());

            Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = transferResult
                    .getConfigTransferResultMap();
            //提示日志打印
            for (Map.Entry<DynamicObject, List<Map<String, Object>>> configTransferResults : configTransferResultMap
                    .entrySet()) {
                configTransferResults.getValue().forEach(message -> {
                    for (Map.Entry<String, Object> err : message.entrySet()) {
                        String key = err.getKey();
                        // Messages under any other key are not reported.
                        if ("tip".equals(key)) {
                            context.getCollectReport().logTip(
                                    ResManager.loadKDString("提示", "PlannedOutPutTransferAction_4",
                                            "macc-cad-mservice",
                                            new Object[0]),
                                    err.getValue().toString());
                        }
                    }
                });
            }
        });

        // Logged once after every organization has been converted.
        context.getCollectReport().logCheckDesc(ResManager.loadKDString("源单转换为目标单处理完成",
                "PlannedOutPutTransferAction_3", "macc-cad-mservice",
                new Object[0]));
    }
}
