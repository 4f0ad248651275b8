package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * Start of the cost object collect run: fills the context with the cost centers of each org per
 * calculation method and the cost object rules, runs the actions of the app, saves, and hands back
 * the collect report.
 */
public class CostObjectCollectService {

    public CollectReport collect(CostObjectArgs args) {
        CostObjectContext context = new CostObjectContext();
        context.setCostObjectArgs(args);
        args.getAcctOrgCostCentersMap().forEach((acctOrgId, costCenterIds) ->
                context.getAcctOrgCalmethodCostCenters().putAll(CostCenterHelper.getOrgMethodCostCenters(acctOrgId, costCenterIds)));
        context.getAcctOrgObjRules().putAll(CostObjectHelper.getCostObjectRules(args.getAcctOrgCostCentersMap().keySet()));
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
