package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * The start of a planned-output collect run: fills the context (the org's cost centers, per
 * calculation method, the cost-object rules and the dimension rules) and runs the chain for the
 * app: transfer, work-order methods (orders, other sources), variety method (aca), custom method,
 * save.
 */
public class PlannedCollectService {

    public CollectReport collect(PlannedArgs args) {
        PlannedContext context = new PlannedContext();
        context.setPlannedArgs(args);
        Long orgId = args.getAcctOrgId();
        context.getAcctOrgCalmethodCostCenters().putAll(CostCenterHelper.getOrgMethodCostCenters(orgId, null));
        context.getAcctOrgCalmethodCostCenters().values()
                .forEach(context.getAcctOrgCostCentersMap().computeIfAbsent(orgId, k -> new HashSet<>(16))::addAll);
        context.getAcctOrgObjRules().putAll(CostObjectHelper.getCostObjectRules(Collections.singleton(orgId)));
        context.getDimensionAndRuleMap().putAll(CostObjectService.getDimensionAndRuleMap());
        List<BaseImportDataAction> actions = new ArrayList<>(Arrays.asList(new PlannedOutPutTransferAction(),
                new PlannedImportDataConfigAction(), new PlannedImportDataConfigOtherAction()));
        if ("aca".equals(args.getAppNum())) {
            actions.add(new AcaPlannedImportDataForPZConfigAction());
        }
        actions.add(new PlannedImportDataForCUConfigAction());
        actions.add(new CompletionSaveAction());
        for (BaseImportDataAction action : actions) {
            action.setPlannedContext(context);
            action.doExecute();
        }
        return context.getCollectReport();
    }
}
