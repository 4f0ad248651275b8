package kd.macc.cad.mservice.mfgfee;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * Start of the manufacturing fee collection from internal systems: fills the context from the args
 * and the org's cost object rules, then runs the transfer, the import and the save in order, for
 * any app, and hands back the report.
 */
public class MfgFeeCollectService {

    public CollectReport collect(MfgFeeArgs args) {
        MfgFeeContext context = new MfgFeeContext();
        context.setMfgFeeArgs(args);
        context.getAcctOrgObjRules().putAll(CostObjectHelper.getCostObjectRules(Collections.singleton(args.getAccountOrgId())));
        context.getCollectReport().logReportDetail(
                ResManager.loadKDString("制造费用归集内部系统引入", "MfgFeeCollectService_0", "macc-cad-mservice"));
        for (AbstractMfgFeeAction action : Arrays.asList(new MfgFeeTransferAction(),
                new MfgFeeImportDataConfigAction(), new CompletionSaveAction())) {
            if (!context.isContinueExecute()) {
                break;
            }
            action.setMfgFeeContext(context);
            action.doExecute();
        }
        context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("引入制造费用归集单【%s】张",
                "MfgFeeCollectService_1", "macc-cad-mservice"), context.getAddNum()));
        return context.getCollectReport();
    }
}
