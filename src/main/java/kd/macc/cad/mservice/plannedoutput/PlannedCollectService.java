package kd.macc.cad.mservice.plannedoutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.utils.CadEmptyUtils;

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
        QFilter orgFilter = new QFilter("accountorg", "=", orgId);
        for (DynamicObject costCenter : BusinessDataServiceHelper.load("bos_costcenter", "id,calmethod", new QFilter[]{orgFilter})) {
            context.getAcctOrgCostCentersMap().computeIfAbsent(orgId, k -> new HashSet<>(16)).add(costCenter.getLong("id"));
            context.getAcctOrgCalmethodCostCenters().computeIfAbsent(orgId + costCenter.getString("calmethod"),
                    k -> new ArrayList<>(16)).add(costCenter.getLong("id"));
        }
        for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule", "id", new QFilter[]{new QFilter("org", "=", orgId)})) {
            String costCenter = CadEmptyUtils.isEmpty(rule.getLong("costcenter.id")) ? "" : rule.getLong("costcenter.id") + "@";
            context.getAcctOrgObjRules().put(orgId + "@" + costCenter + rule.getString("calmethod") + "@"
                    + rule.getLong("costcalcdimension.id"), rule);
        }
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
