package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.config.service.CostObjectService;
import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The start of a material-use collect run: fills the context from the args and the stored data,
 * runs the actions of the app in order while the context says to go on, and hands back the report.
 */
public class MatUseCollectService {

    public CollectReport collect(MatUseArgs args) {
        MatUseContext context = new MatUseContext();
        context.setMatUseArgs(args);
        fillCostCenters(context);
        context.getDimensionAndRuleMap().putAll(CostObjectService.getDimensionAndRuleMap());
        context.getRulesMap().putAll(CostObjectHelper.getCostObjectRules(args.getAcctOrgCostCentersMap().keySet()));
        List<AbstractMatUseAction> actions = new ArrayList<>();
        if (args.isSysImport()) {
            fillSysImportScope(context);
            actions.add(new MatUseSourceBillForFPAction());
        } else {
            loadExistBills(context);
            actions.add(new MatUseTransferAction());
            if ("eca".equals(args.getAppNum())) {
                actions.add(new EcaMatUseImportForSWAction());
                actions.add(new EcaMatUseImportForSPAction());
            } else {
                actions.add(new MaterialImportDataConfigAction());
                actions.add(new MaterialImportDataForFPConfigAction());
                actions.add(new MaterialImportDataForPZConfigAction());
                actions.add(new MaterialImportDataForFLConfigAction());
            }
        }
        actions.add(new MatUseSaveAction());
        for (AbstractMatUseAction action : actions) {
            if (!context.isContinueExecute()) {
                break;
            }
            action.setMatUseContext(context);
            action.doExecute();
        }
        context.getResponseInfo().forEach((type, message) -> context.getCollectReport().logTip(type, message));
        return context.getCollectReport();
    }

    /**
     * What the system import reads: each cost center's business orgs, the org's import date
     * scope, and the business types and issue schemes of the source bills not to collect.
     */
    private static void fillSysImportScope(MatUseContext context) {
        MatUseArgs args = context.getMatUseArgs();
        for (DynamicObject source : QueryServiceHelper.query("cad_costcentersource", "costcenter,bizorg", new QFilter[]{
                new QFilter("costcenter", "in", args.getAcctOrgCostCentersMap().get(args.getAcctOrgId())),
                new QFilter("bizorg", ">", 0L)})) {
            context.getCostCenterBizUnitMap().computeIfAbsent(source.getLong("costcenter"), k -> new ArrayList<>())
                    .add(source.getLong("bizorg"));
        }
        for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "impstartdate,impenddate", new QFilter[]{
                new QFilter("org", "=", args.getAcctOrgId()), new QFilter("appnum", "=", args.getAppNum())})) {
            Map<String, Date> scope = new HashMap<>(2);
            scope.put("startdate", param.getDate("impstartdate"));
            scope.put("enddate", param.getDate("impenddate"));
            context.getOrgImportScopeDate().computeIfAbsent(args.getAcctOrgId(), k -> new ArrayList<>()).add(scope);
        }
        for (DynamicObject notCollect : QueryServiceHelper.query("cad_notcollectbiz", "srcbill,biztype,invscheme", null)) {
            Map<String, Set<Long>> bizIds = context.getNotNeedCollectBillBizIdsMap()
                    .computeIfAbsent(notCollect.getString("srcbill"), k -> new HashMap<>(2));
            for (String field : new String[]{"biztype", "invscheme"}) {
                if (notCollect.getLong(field) != 0L) {
                    bizIds.computeIfAbsent(field, k -> new HashSet<>()).add(notCollect.getLong(field));
                }
            }
        }
    }

    /**
     * Each org of the run gets its cost centers (all of the org's when none are given), and each
     * cost center is listed under org + its calc method (and, for the args' org, under the method).
     */
    private static void fillCostCenters(MatUseContext context) {
        MatUseArgs args = context.getMatUseArgs();
        if (args.getAcctOrgId() != null) {
            args.getAcctOrgCostCentersMap().putIfAbsent(args.getAcctOrgId(), new ArrayList<>());
        }
        for (Map.Entry<Long, List<Long>> orgCostCenters : args.getAcctOrgCostCentersMap().entrySet()) {
            Map<String, List<Long>> orgMethodCostCenters = CostCenterHelper.getOrgMethodCostCenters(orgCostCenters.getKey(), orgCostCenters.getValue());
            List<Long> costCenterIds = new ArrayList<>();
            orgMethodCostCenters.forEach((orgMethod, methodCostCenters) -> {
                costCenterIds.addAll(methodCostCenters);
                if (orgCostCenters.getKey().equals(args.getAcctOrgId())) {
                    context.getCostCenterMap().put(orgMethod.substring(String.valueOf(args.getAcctOrgId()).length()), methodCostCenters);
                }
            });
            context.getOrgMethodCostCenters().putAll(orgMethodCostCenters);
            orgCostCenters.setValue(costCenterIds);
        }
    }

    /**
     * The bill numbers of the collect bills of the app already stored for the run's orgs and cost
     * centers (and order entries, when given), and those of the bills collected by config (not by
     * system import) keyed billno-sourcebillid.
     */
    private static void loadExistBills(MatUseContext context) {
        MatUseArgs args = context.getMatUseArgs();
        List<Long> costCenterIds = new ArrayList<>();
        args.getAcctOrgCostCentersMap().values().forEach(costCenterIds::addAll);
        QFilter filter = new QFilter("org", "in", args.getAcctOrgCostCentersMap().keySet())
                .and(new QFilter("appnum", "=", args.getAppNum())).and(new QFilter("costcenter", "in", costCenterIds));
        QFilter mftOrderEntryFilter = BaseImportDataAction.getMftOrderEntryFilter(args.getMftOrderEntryIds());
        for (DynamicObject bill : BusinessDataServiceHelper.load(AbstractMatUseAction.getEntity(args.getAppNum()), "id",
                new QFilter[]{filter, mftOrderEntryFilter})) {
            context.getExistBillNos().add(bill.getString("billno"));
            // 系统引入的归集单（有源单类型）由系统引入维护，不在此删除
            if (CadEmptyUtils.isEmpty(bill.getString("srcbilltype"))) {
                context.getIdEntryIdCompleteMap().put(bill.getString("billno") + "-" + bill.getString("sourcebillid"), bill);
            }
        }
    }
}
