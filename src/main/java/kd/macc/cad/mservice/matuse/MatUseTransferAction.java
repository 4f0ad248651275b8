/*
 * Turns source rows into target bills for each accounting org of the run, before the import
 * actions of a non-system-import run. Each org gets its own config engine built from the
 * manufacturing orgs, that org's resolved cost centers, the app's entity and the shared rules.
 * Targets whose cost center belongs to another calc method are dropped before the results are
 * merged into the context, so the save action only keeps the bills behind the remaining rows.
 */
package kd.macc.cad.mservice.matuse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 材料耗用归集：源单转换为目标单, per accounting org of the run.
 */
public class MatUseTransferAction extends AbstractMatUseAction {

    @Override
    protected void doExecute() {
        MatUseContext context = getMatUseContext();
        MatUseArgs matUseArgs = context.getMatUseArgs();
        context.getCollectReport().logReportDetail(
                ResManager.loadKDString("源单转换为目标单", "MatUseTransferAction_1", "macc-cad-mservice"));
        // With no manufacturing orgs given, the engine gets an empty array rather than null.
        Long[] manuOrgIds = new Long[0];
        if (!CadEmptyUtils.isEmpty(matUseArgs.getManuOrgs())) {
            manuOrgIds = matUseArgs.getManuOrgs().toArray(new Long[0]);
        }
        for (Map.Entry<Long, List<Long>> acctOrgCostCenters : matUseArgs.getAcctOrgCostCentersMap().entrySet()) {
            CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgCostCenters.getKey(), null, null,
                    manuOrgIds, acctOrgCostCenters.getValue().toArray(new Long[0]), getEntity(matUseArgs.getAppNum()),
                    context.getRulesMap(), matUseArgs.getAppNum());
            TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(),
                    matUseArgs.getMftOrderEntryIds());
            // 每个配置只取其计算方法下成本中心的行和没有成本中心的行
            transferResult.getConfigSrcAndTargetBillMap().forEach((config, srcAndTargetBills) -> {
                // The key joins org id and calc method as fillCostCenters built it, so org 100
                // with method "2" looks up "1002"; an unknown key yields an empty list, which
                // drops every target that has a cost center.
                List<Long> methodCostCenters = context.getOrgMethodCostCenters().getOrDefault(
                        acctOrgCostCenters.getKey() + config.getString("calmethod"), Collections.emptyList());
                // Removing through the values view deletes the whole source-row entry; rows
                // without a target and targets with cost center 0 stay.
                srcAndTargetBills.values().removeIf(targetBill -> targetBill != null
                        && targetBill.getLong("costcenter") != 0L && !methodCostCenters.contains(targetBill.getLong("costcenter")));
            });
            // Merged only after filtering, so the save action never sees the dropped rows.
            context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
            context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
            context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
            // 只输出tip类型的转换信息
            for (List<Map<String, Object>> messages : transferResult.getConfigTransferResultMap().values()) {
                for (Map<String, Object> message : messages) {
                    // Messages without a "tip" key are not logged.
                    if (message.containsKey("tip")) {
                        context.getCollectReport().logTip(ResManager.loadKDString("提示", "MatUseTransferAction_2",
                                "macc-cad-mservice"), message.get("tip").toString());
                    }
                }
            }
        }
        context.getCollectReport().logCheckDesc(
                ResManager.loadKDString("源单转换为目标单处理完成", "MatUseTransferAction_3", "macc-cad-mservice"));
    }
}
