package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Start of the cost object collect run: fills the context with the cost centers of each org per
 * calculation method and the cost object rules, runs the actions of the app, saves, and hands back
 * the collect report.
 */
public class CostObjectCollectService {

    public CollectReport collect(CostObjectArgs args) {
        CostObjectContext context = new CostObjectContext();
        context.setCostObjectArgs(args);
        args.getAcctOrgCostCentersMap().forEach((acctOrgId, costCenterIds) -> {
            QFilter orgFilter = new QFilter("accountorg", "=", acctOrgId);
            for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id,calmethod",
                    new QFilter[]{orgFilter, new QFilter("id", "in", costCenterIds)})) {
                context.getAcctOrgCalmethodCostCenters().computeIfAbsent(acctOrgId + costCenter.getString("calmethod"),
                        k -> new ArrayList<>()).add(costCenter.getLong("id"));
            }
            for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule",
                    "id,org,costcenter,calmethod,costcalcdimension", new QFilter[]{new QFilter("org", "=", acctOrgId)})) {
                String costCenter = CadEmptyUtils.isEmpty(rule.getLong("costcenter")) ? "" : rule.getLong("costcenter") + "@";
                context.getAcctOrgObjRules().put(acctOrgId + "@" + costCenter + rule.getString("calmethod") + "@"
                        + rule.getString("costcalcdimension.id"), rule);
            }
        });
        List<AbstractCostObjectAction> actions = new ArrayList<>(Arrays.asList(new CostObjectTransferAction()));
        if ("eca".equals(args.getAppNum())) {
            actions.addAll(Arrays.asList(new EcaCostObjectImportForSPAction(), new EcaCostObjectImportForSWAction()));
        } else if ("sca".equals(args.getAppNum())) {
            actions.add(new ScaCostObjectImportForFPAction());
        } else {
            actions.addAll(Arrays.asList(new AcaCostObjectImportForPZAction(), new AcaCostObjectImportForFLAction(),
                    new AcaCostObjectImportForFPAction()));
        }
        actions.add(new CostObjectImportForCUAction());
        for (AbstractCostObjectAction action : actions) {
            action.setCostObjectContext(context);
            action.doExecute();
        }
        context.setAddNum(context.getCostObjectBills().size());
        CompletionSaveAction saveAction = new CompletionSaveAction();
        saveAction.setCostObjectContext(context);
        saveAction.doExecute();
        return context.getCollectReport();
    }
}
