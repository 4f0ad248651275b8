package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;

/**
 * Start of the completed-output collect run: fills the context with each org's cost centers, in
 * all and per calculation method, the cost object rules and the dimension rules, runs the actions
 * of the app, and hands back the collect report.
 */
public class CompletionCollectService {

    public CollectReport collect(CompletionArgs args) {
        CompletionContext context = new CompletionContext();
        context.setCompletionArgs(args);
        for (Long orgId : args.getOrgIds()) {
            Map<String, List<Long>> orgMethodCostCenters = CostCenterHelper.getOrgMethodCostCenters(orgId, null);
            context.getAcctOrgCostCentersMap().put(orgId, new LinkedHashSet<>());
            orgMethodCostCenters.values().forEach(context.getAcctOrgCostCentersMap().get(orgId)::addAll);
            context.getOrgMethodCostCenters().putAll(orgMethodCostCenters);
        }
        context.getRulesMap().putAll(CostObjectHelper.getCostObjectRules(args.getOrgIds()));
        context.getDimensionAndRuleMap().putAll(CostObjectService.getDimensionAndRuleMap());
        List<AbstractCompletionAction> actions = new ArrayList<>(Arrays.asList(new CompeletionTransferAction(),
                new CompletionImportDataForCUConfigAction(), new CompletionImportDataForFPConfigAction()));
        if ("aca".equals(args.getAppNum())) {
            actions.addAll(Arrays.asList(new AcaCompletionImportDataForPZConfigAction(), new AcaCompletionImportDataForFLConfigAction()));
        }
        actions.add(new CompletionSaveAction());
        for (AbstractCompletionAction action : actions) {
            action.setCompletionContext(context);
            action.doExecute();
        }
        return context.getCollectReport();
    }
}
