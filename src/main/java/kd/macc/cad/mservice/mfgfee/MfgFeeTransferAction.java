package kd.macc.cad.mservice.mfgfee;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;

/**
 * Converts the source bills of the org's collection configs into cad_mfgfeebill targets
 * and merges them, with the configs' mappings, into the context for the import action.
 */
public class MfgFeeTransferAction extends AbstractMfgFeeAction {

    @Override
    protected void doExecute() {
        MfgFeeContext context = getMfgFeeContext();
        MfgFeeArgs mfgFeeArgs = context.getMfgFeeArgs();
        context.getCollectReport().logReportDetail(
                ResManager.loadKDString("源单转换为目标单", "MfgFeeTransferAction_1", "macc-cad-mservice"));
        // There are no manufacturing orgs or order entries in a fee collection.
        CollConfigEngine configEngine = CollConfigEngine.buildEngine(mfgFeeArgs.getAccountOrgId(), null, null,
                new Long[0], mfgFeeArgs.getCostCenterIds().toArray(new Long[0]),
                "cad_mfgfeebill", context.getAcctOrgObjRules(), mfgFeeArgs.getAppNum());
        TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null);
        // Rows a config could not convert (the engine gave its tip) and rows of a cost account outside the run
        // are left out.
        for (Map<DynamicObject, DynamicObject> srcAndTargetBills : transferResult.getConfigSrcAndTargetBillMap().values()) {
            srcAndTargetBills.values().removeIf(bill -> bill == null
                    || !mfgFeeArgs.getCostAccountIds().contains(bill.getLong("costaccount")));
        }
        context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
        context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
        context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
        for (List<Map<String, Object>> messages : transferResult.getConfigTransferResultMap().values()) {
            for (Map<String, Object> message : messages) {
                if (message.containsKey("tip")) {
                    context.getCollectReport().logTip(ResManager.loadKDString("提示", "MfgFeeTransferAction_2",
                            "macc-cad-mservice"), message.get("tip").toString());
                }
            }
        }
        context.getCollectReport().logCheckDesc(ResManager.loadKDString("源单转换为目标单处理完成",
                "MfgFeeTransferAction_3", "macc-cad-mservice"));
    }
}
