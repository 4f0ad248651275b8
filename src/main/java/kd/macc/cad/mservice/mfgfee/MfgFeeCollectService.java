package kd.macc.cad.mservice.mfgfee;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Start of the manufacturing fee collection from internal systems: fills the context from the args
 * and the org's cost object rules, then runs the transfer, the import and the save in order, for
 * any app, and hands back the report.
 */
public class MfgFeeCollectService {

    public CollectReport collect(MfgFeeArgs args) {
        MfgFeeContext context = new MfgFeeContext();
        context.setMfgFeeArgs(args);
        // Rules keyed org@costcenter@calmethod@dimension, or org@calmethod@dimension without a cost center.
        QFilter ruleFilter = new QFilter("org", "=", args.getAccountOrgId());
        for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule",
                "id,org,costcenter,calmethod,costcalcdimension", new QFilter[]{ruleFilter})) {
            long costCenterId = rule.getLong("costcenter");
            String key = args.getAccountOrgId() + "@" + (CadEmptyUtils.isEmpty(costCenterId) ? "" : costCenterId + "@")
                    + rule.getString("calmethod") + "@" + rule.getLong("costcalcdimension");
            context.getAcctOrgObjRules().put(key, rule);
        }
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
