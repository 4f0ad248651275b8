package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.base.CollectReport;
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
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            filter.and("id", "in", args.getCostCenterIds());
        }
        List<Long> costCenterIds = new ArrayList<>(16);
        for (DynamicObject costCenter : BusinessDataServiceHelper.load("bos_costcenter", "id,calmethod", new QFilter[]{filter})) {
            costCenterIds.add(costCenter.getLong("id"));
            context.getOrgMethodCostCenters().computeIfAbsent(orgId + costCenter.getString("calmethod"),
                    k -> new ArrayList<>(16)).add(costCenter.getLong("id"));
        }
        if (CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            args.setCostCenterIds(costCenterIds);
        }
        for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule", "id", new QFilter[]{new QFilter("org", "=", orgId)})) {
            String methodAndDimension = rule.getString("calmethod") + "@" + rule.getLong("costcalcdimension");
            String costCenter = CadEmptyUtils.isEmpty(rule.getLong("costcenter")) ? "" : rule.getLong("costcenter") + "@";
            context.getRulesMap().put(orgId + "@" + costCenter + methodAndDimension, rule);
        }
        context.getDimensionAndRuleMap().putAll(CostObjectService.getDimensionAndRuleMap());
        AbstractResourceUseAction[] actions = {new ResourceTransferAction(), new ResourceImportDataConfigAction(),
            new ResourceImportDataForCUConfigAction(), new CompletionSaveAction()};
        for (AbstractResourceUseAction action : actions) {
            action.setResourceUseContext(context);
            action.doExecute();
        }
        context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("新增【%1$s】条，更新【%2$s】条。",
                "ResourceUseCollectService_0", "macc-cad-mservice"), context.getAddCount(), context.getUpdateCount()));
        return context.getCollectReport();
    }
}
