package kd.macc.cad.mservice.factedoutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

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
            context.getAcctOrgCostCentersMap().put(orgId, new LinkedHashSet<>());
            for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id,calmethod", new QFilter[]{new QFilter("accountorg", "=", orgId)})) {
                context.getAcctOrgCostCentersMap().get(orgId).add(costCenter.getLong("id"));
                context.getOrgMethodCostCenters().computeIfAbsent(orgId + costCenter.getString("calmethod"), k -> new ArrayList<>()).add(costCenter.getLong("id"));
            }
            for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule", "id,org,costcenter,calmethod,costcalcdimension", new QFilter[]{new QFilter("org", "=", orgId)})) {
                String costCenter = CadEmptyUtils.isEmpty(rule.getLong("costcenter")) ? "" : rule.getLong("costcenter") + "@";
                context.getRulesMap().put(orgId + "@" + costCenter + rule.getString("calmethod") + "@" + rule.getLong("costcalcdimension"), rule);
            }
        }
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
