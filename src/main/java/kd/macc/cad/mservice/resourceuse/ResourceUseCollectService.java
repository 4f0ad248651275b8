/*
 * Builds one ResourceUseContext per call, fills it with the org's cost centers per calculation
 * method, the org's cost object rules and the dimension-rule map, then runs four actions in array
 * order on that shared context: transfer, two imports, then the completion save. Each action reads
 * what earlier steps left in the context. The report's closing line gives the add and update
 * counts the actions stored, and that report is returned.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Start of the resource-use collect (资源耗用量归集内部系统引入): fills the context, runs the transfer,
 * the work-order and custom method imports and the save, and hands back the report.
 */
public class ResourceUseCollectService {

    public CollectReport collect(ResourceUseArgs args) {
        ResourceUseContext context = new ResourceUseContext();
        context.setResourceUseArgs(args);
        Long orgId = args.getAcctOrgId();
        // The org's cost centers (those given, when any), under org id + calculation method.
        context.getOrgMethodCostCenters().putAll(CostCenterHelper.getOrgMethodCostCenters(orgId, args.getCostCenterIds()));
        // With no cost centers given, the args are rewritten in place to hold every cost center of
        // every calculation method found for the org, so later actions never see an empty list;
        // e.g. values [1,2] and [3] give [1,2,3].
        if (CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            List<Long> costCenterIds = new ArrayList<>(16);
            context.getOrgMethodCostCenters().values().forEach(costCenterIds::addAll);
            args.setCostCenterIds(costCenterIds);
        }
        // Rules are loaded for the one accounting org only.
        context.getRulesMap().putAll(CostObjectHelper.getCostObjectRules(Collections.singleton(orgId)));
        context.getDimensionAndRuleMap().putAll(CostObjectService.getDimensionAndRuleMap());
        AbstractResourceUseAction[] actions = {new ResourceTransferAction(), new ResourceImportDataConfigAction(),
            new ResourceImportDataForCUConfigAction(), new CompletionSaveAction()};
        // All actions share the same context; the save comes last, after the actions that fill the
        // bill list.
        for (AbstractResourceUseAction action : actions) {
            action.setResourceUseContext(context);
            action.doExecute();
        }
        // The counts come from the context as the actions left them; both start at 0.
        context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("新增【%1$s】条，更新【%2$s】条。",
                "ResourceUseCollectService_0", "macc-cad-mservice"), context.getAddCount(), context.getUpdateCount()));
        return context.getCollectReport();
    }
}
