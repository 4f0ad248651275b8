/*
 * Supplies what the completed-output import actions share when they write cad_factnedoutputbill
 * bills from converted source rows. A concrete action receives the run's CompletionContext through
 * setCompletionContext before doExecute, and the helpers here read the config maps, converted
 * rows, queued bills, counters and collect report from it. Existing bills are found by
 * getExistsCompletBill and keyed by source row in groupEntryIdCompleteMap.
 * generateMaterialCompletion consumes that key map: it first flags changed bills through
 * dealExitsData, then removes the key of each row it finds unchanged or updates. New and updated
 * bills, counts and cost-object/cost-center pairs pile up in the context across calls.
 */
package kd.macc.cad.mservice.factedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Base of the completed-output actions: the context they share, and what the import actions have
 * in common: the existing bills of a config (cad_factnedoutputbill, keyed by their source row
 * through srcbillid, srcbillentryid and srcbilltype), their update, deletion and save, and the
 * bills built from the converted source rows.
 */
public abstract class AbstractCompletionAction {

    private static final Log logger = LogFactory.getLog(AbstractCompletionAction.class);

    private static final String FACTNED_BILL = "cad_factnedoutputbill";

    /**
     * The run's shared state; it must be set before doExecute, because getExistsCompletBill,
     * dealExitsData and generateMaterialCompletion read it without a null check.
     */
    private CompletionContext completionContext;

    public void setCompletionContext(CompletionContext completionContext) {
        this.completionContext = completionContext;
    }

    protected CompletionContext getCompletionContext() {
        return completionContext;
    }

    protected abstract void doExecute();

    /** Writes the progress to the log; step -1 ends it. */
    protected void refreshProgress(String message, int step, int total, boolean running) {
        // Only step and message are logged; total and running are not used.
        logger.info("进度{}：{}", step, message);
    }

    /** Saves the bills; a failed save stops the run with the result's messages. */
    protected void save(List<DynamicObject> bills) {
        OperationResult result = OperationServiceHelper.executeOperate("save", FACTNED_BILL, bills.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultHelper.errorMsgHandle(result));
        }
    }

    /** Material id -> price type of the org's outsourcing price settings (cad_outsourceprice) in the app. */
    protected Map<Long, String> getOutSourcePrice(Long acctOrgId, String appNum) {
        Map<Long, String> outSourcePrice = new HashMap<>(16);
        QFilter filter = new QFilter("org", "=", acctOrgId).and("appnum", "=", appNum);
        for (DynamicObject price : QueryServiceHelper.query("cad_outsourceprice", "material,pricetype", new QFilter[]{filter})) {
            // When a material has several price rows, the last one the query returns wins, since
            // put overwrites.
            outSourcePrice.put(price.getLong("material"), price.getString("pricetype"));
        }
        return outSourcePrice;
    }

    /**
     * Ids of the existing bills of the org, cost centers, source entity and app, of the
     * manufacturing orgs when some are given, and of the run's manufacturing order entries (by
     * their cost objects) when the run is limited to some.
     */
    protected List<Long> getExistsCompletBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, String sourceBillEntity, String appNum) {
        // The org, cost center and app filters are the same ones getPlanBySourceBill starts from.
        List<QFilter> filters = getFilters(acctOrgId, costCenterIds, appNum);
        filters.add(new QFilter("srcbilltype", "=", sourceBillEntity));
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            filters.add(new QFilter("manuorg", "in", manuOrgIds));
        }
        List<Long> mftOrderEntryIds = getCompletionContext().getCompletionArgs().getMftOrderEntryIds();
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            // This path goes through the entry rows, so a bill with several matching entries can
            // come back once per row.
            filters.add(new QFilter("entryentity.costobject.probill", "in", mftOrderEntryIds));
        }
        // The LinkedHashSet drops such repeated ids while keeping the query's order.
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject bill : QueryServiceHelper.query(FACTNED_BILL, "id", filters.toArray(new QFilter[0]))) {
            ids.add(bill.getLong("id"));
        }
        return new ArrayList<>(ids);
    }

    private static List<QFilter> getFilters(Long acctOrgId, List<Long> costCenterIds, String appNum) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "=", acctOrgId));
        filters.add(new QFilter("costcenter", "in", costCenterIds));
        filters.add(new QFilter("appnum", "=", appNum));
        return filters;
    }

    /**
     * The existing bills keyed "srcBillId-srcBillEntryId"; their bill numbers (source bill number
     * and row) go into existBillNos.
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(List<Long> existIds, Set<String> existBillNos) {
        Map<String, DynamicObject> idEntryIdCompleteMap = new HashMap<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load(existIds.toArray(), EntityMetadataCache.getDataEntityType(FACTNED_BILL))) {
            // The key has the form dealExitsData and generateMaterialCompletion build from a
            // source row's id and entryId: source bill 10, entry 3 gives "10-3".
            idEntryIdCompleteMap.put(bill.getString("srcbillid") + "-" + bill.getString("srcbillentryid"), bill);
            // Every existing bill's number is collected so generateMaterialCompletion can skip a
            // new row whose number would clash.
            existBillNos.add(bill.getString("billno"));
        }
        return idEntryIdCompleteMap;
    }

    /** Deletes the existing bills left over, whose source rows are gone; gives their number. */
    protected int deleteFactnedBillForNoSrource(Map<String, DynamicObject> leftover) {
        // An empty map returns 0 without calling the delete operation.
        if (leftover.isEmpty()) {
            return 0;
        }
        OperationResult result = OperationServiceHelper.executeOperate("delete", FACTNED_BILL, leftover.values().toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultHelper.errorMsgHandle(result));
        }
        // The count is the ids the operation reports as deleted, not the map's size.
        return result.getSuccessPkIds().size();
    }

    /** The org's planned-output bills of the cost centers and app, of the run's manufacturing order entries when given. */
    protected DynamicObject[] getPlanBySourceBill(Long acctOrgId, List<Long> costCenterIds, String appNum, List<Long> mftOrderEntryIds) {
        List<QFilter> filters = getFilters(acctOrgId, costCenterIds, appNum);
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            // Unlike getExistsCompletBill, the planned-output bill's cost object sits on the
            // header, so the path has no entry part.
            filters.add(new QFilter("costobject.probill", "in", mftOrderEntryIds));
        }
        return BusinessDataServiceHelper.load("cad_plannedoutputbill", "id,costobject,material,costcenter,qty", filters.toArray(new QFilter[0]));
    }

    /**
     * Puts into changeFactMap the existing bill of each source row whose converted bill differs
     * from it in a mapped field, or (plans given) whose entries link a planned-output bill that
     * is no longer among them.
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap, DynamicObject[] planBills, DynamicObject[] sourceBills,
                                 Map<String, DynamicObject> changeFactMap, String appNum) {
        Set<Long> planIds = new HashSet<>(16);
        // A null planBills gives an empty set and, with the planBills != null test below, turns
        // the plan check off; generateMaterialCompletion passes null.
        for (DynamicObject plan : planBills == null ? new DynamicObject[0] : planBills) {
            planIds.add(plan.getLong("id"));
        }
        // Each config is checked against all source rows; a row missing from that config's map
        // yields null and is skipped, and a bill flagged under one config stays flagged.
        for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configBills : getCompletionContext().getConfigSrcAndTargetBillsMap().entrySet()) {
            Map<String, String> mapping = getCompletionContext().getCollConfigMappingMap().get(configBills.getKey().getLong("id"));
            for (DynamicObject srcBill : sourceBills) {
                String sourceId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
                DynamicObject targetBill = configBills.getValue().get(srcBill);
                DynamicObject factned = idEntryIdCompleteMap.get(sourceId);
                if (targetBill == null || factned == null) {
                    continue;
                }
                // Only the mapping's target fields are compared, through fieldValue, so for an
                // entry field such as "entryentity.qty" only the first rows of both bills are
                // compared.
                boolean changed = mapping.keySet().stream().anyMatch(field -> !CostObjectHelper.isSameValue(fieldValue(factned, field), fieldValue(targetBill, field)));
                // Because && binds tighter than ||, a bill is flagged when a field changed, or
                // when plans were given and any of its entry rows points at a planned-output id
                // outside planIds.
                if (changed || planBills != null && factned.getDynamicObjectCollection("entryentity").stream().anyMatch(row -> !planIds.contains(row.getLong("plannedoutput")))) {
                    changeFactMap.put(sourceId, factned);
                }
            }
        }
    }

    /** A header field, or the first entry row's field for "entry.field". */
    private static Object fieldValue(DynamicObject bill, String field) {
        if (!field.contains(".")) {
            return bill.get(field);
        }
        // split takes a regex, hence the escaped dot; only the first two parts are used, so
        // "a.b.c" reads field b of a's first row.
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(field.split("\\.")[0]);
        // A bill with no rows in that entry gives null rather than an index error.
        return rows.isEmpty() ? null : rows.get(0).get(field.split("\\.")[1]);
    }


    /** Sets the materials' classification (bd_material group) on the bills. */
    protected void setGradeProdGroup(Set<Long> materialIds, List<DynamicObject> factnedBills) {
        Map<Long, Long> materialGroups = new HashMap<>(16);
        // generateMaterialCompletion calls this only with a non-empty set.
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,group", new QFilter[]{new QFilter("id", "in", materialIds)})) {
            materialGroups.put(material.getLong("id"), material.getLong("group"));
        }
        for (DynamicObject bill : factnedBills) {
            // A material not returned by the query gets a null group.
            bill.set("materialgroup", materialGroups.get(bill.getLong("material")));
        }
    }

    /** Makes the entry quantities add up to the completed quantity by mending the last row. */
    protected void doDiff(BigDecimal completeQty, DynamicObjectCollection entryEntity, boolean notBack) {
        if (entryEntity.isEmpty()) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : entryEntity) {
            sum = sum.add(row.getBigDecimal("qty"));
        }
        // Magnitudes are compared so that negative quantities work: completeQty -10 with rows -3
        // and -4 gives sum -7 and diff 3; with notBack false the last row becomes -4 - 3 = -7, and
        // the rows total -10.
        BigDecimal diff = completeQty.abs().subtract(sum.abs());
        DynamicObject last = entryEntity.get(entryEntity.size() - 1);
        // With notBack true and completeQty 10, rows 3 and 4 give diff 3 and the last row becomes
        // 7; earlier rows are never changed.
        last.set("qty", last.getBigDecimal("qty").add(notBack ? diff : diff.negate()));
    }

    /**
     * Builds the bills of one config's converted source rows: a new bill per new row, the existing
     * bill updated where its row changed, nothing where it did not (its key leaves
     * idEntryIdCompleteMap, as do the updated ones). Each bill takes the cost object its row
     * matches by the rule mapping; a row without one is reported and left out.
     */
    protected List<DynamicObject> generateMaterialCompletion(Long acctOrgId, List<Long> costCenterIds, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                             Map<String, Map<Integer, DynamicObject>> existCostObjectMap, Map<String, String> configRuleMappingMap,
                                                             Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap,
                                                             Map<Long, String> outSourcePrice, Set<String> existBillNos, String sourceBillEntity, String appNum) {
        CompletionContext context = getCompletionContext();
        List<DynamicObject> factnedBills = new ArrayList<>(16);
        Map<String, DynamicObject> changeFactMap = new HashMap<>(16);
        // Passing null plans means only mapped-field differences flag a bill; the flags are keyed
        // like idEntryIdCompleteMap.
        dealExitsData(idEntryIdCompleteMap, null, srcAndTargetBillsMap.keySet().toArray(new DynamicObject[0]), changeFactMap, appNum);
        // These are the numbers of bills already queued by earlier calls; a converted bill reusing
        // one is skipped below.
        Set<String> willSaveBillNos = context.getFactnedBills().stream().map(bill -> bill.getString("billno")).collect(Collectors.toSet());
        int addNum = 0;
        int updNum = 0;
        Set<Long> materialIds = new HashSet<>(16);
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            // The map can hold rows of several source entities; rows of other entities are skipped
            // without a message.
            if (!sourceBillEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            // The error key is "billno@entryseq@billtype", e.g. "B1@2@T"; billNo below is "B1-2",
            // the form compared with existBillNos.
            String rowKey = srcBill.getString("billno") + "@" + srcBill.getString("entryseq") + "@" + srcBill.getString("billtype");
            String sourceId = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            String billNo = srcBill.getString("billno") + "-" + srcBill.getString("entryseq");
            boolean isNeedChangeData = changeFactMap.containsKey(sourceId);
            // A row that failed conversion is logged as an error, and its existing bill, if any,
            // keeps its key.
            if (targetBill == null) {
                context.logErrorMsg(rowKey, String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的完工产量归集单据", "AbstractCompletionAction_0", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            long costCenterId = targetBill.getLong("costcenter.id");
            // Rows converted to a cost center outside this call's list are skipped silently,
            // leaving any existing bill's key in place.
            if (!costCenterIds.contains(costCenterId)) {
                continue;
            }
            // Removing the key of an unchanged bill marks it handled, so it is not treated as left
            // over.
            if (idEntryIdCompleteMap.containsKey(sourceId) && !isNeedChangeData) {
                context.getCollectReport().logTip(tip(), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在完工产量归集单据，且没有数据变化，该单引入结束！", "AbstractCompletionAction_1", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                idEntryIdCompleteMap.remove(sourceId);
                continue;
            }
            // A row is skipped when its converted number is already queued, or when it has no
            // existing bill but its "billno-entryseq" already belongs to an existing one.
            if (willSaveBillNos.contains(targetBill.getString("billno")) || !idEntryIdCompleteMap.containsKey(sourceId) && existBillNos.contains(billNo)) {
                context.getCollectReport().logTip(tip(), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的完工产量归集单，该单引入结束！", "AbstractCompletionAction_2", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // Cost objects are grouped by org id and cost center id joined without a separator
            // (100 and 2005 give "1002005"), then by the hash getCostObjectHashCodeBySrcBill
            // derives from the source row and rule mapping.
            Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
            DynamicObject costObject = costObjects == null ? null : costObjects.get(CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, configRuleMappingMap));
            if (costObject == null) {
                // For sca the message adds that the cost object must also be unsettled.
                context.logErrorMsg(rowKey, "sca".equals(appNum)
                        ? String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象", "AbstractCompletionAction_3", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq"))
                        : String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象", "AbstractCompletionAction_4", "macc-cad-mservice", new Object[]{}), srcBill.getString("billno"), srcBill.getString("entryseq")));
                continue;
            }
            // The pair is stored as "costObjectId@costCenterId", the form
            // MultiPartCcHelper.resolveMultipartCc splits.
            if (costCenterId != costObject.getLong("costcenter")) {
                // 成本中心与成本核算对象上的成本中心不一致，记录发生成本中心
                context.getCostObjCcSet().add(costObject.getLong("id") + "@" + costCenterId);
            }
            if (isNeedChangeData) {
                // The update path copies each mapped field from the converted bill onto the
                // existing one and then carries on with the existing bill, so it keeps its id;
                // removing the key marks it handled.
                DynamicObject factned = idEntryIdCompleteMap.remove(sourceId);
                for (String field : configMappingMap.keySet()) {
                    if (field.contains(".")) {
                        // An entry field goes to the first row, which is created when the entry is
                        // empty.
                        DynamicObjectCollection rows = factned.getDynamicObjectCollection(field.split("\\.")[0]);
                        (rows.isEmpty() ? rows.addNew() : rows.get(0)).set(field.split("\\.")[1], fieldValue(targetBill, field));
                    } else {
                        factned.set(field, targetBill.get(field));
                    }
                }
                targetBill = factned;
                updNum++;
            } else {
                // Only new bills get a creator and creation time; updated ones keep theirs.
                targetBill.set("creator", Long.valueOf(RequestContext.get().getUserId()));
                targetBill.set("createtime", TimeServiceHelper.now());
                addNum++;
            }
            // Only the first entry row receives the cost object, and that row is added when the
            // bill has none.
            DynamicObjectCollection entryEntity = targetBill.getDynamicObjectCollection("entryentity");
            (entryEntity.isEmpty() ? entryEntity.addNew() : entryEntity.get(0)).set("costobject", costObject.getLong("id"));
            // Version and auxiliary property come from the cost object, replacing what conversion
            // or the old bill held.
            targetBill.set("version", costObject.getLong("bomversion"));
            targetBill.set("auxpty", costObject.getLong("auxpty"));
            // Bills on both paths are marked audited by the current user at the current time.
            targetBill.set("auditor", Long.valueOf(RequestContext.get().getUserId()));
            targetBill.set("auditdate", TimeServiceHelper.now());
            materialIds.add(targetBill.getLong("material"));
            factnedBills.add(targetBill);
        }
        // Only aca bills get the material group.
        if ("aca".equals(appNum) && !materialIds.isEmpty()) {
            setGradeProdGroup(materialIds, factnedBills);
        }
        // The counters are added to, not replaced, so they sum over every action and config of the
        // run.
        context.setAddNum(context.getAddNum() + addNum);
        context.setUpdateNum(context.getUpdateNum() + updNum);
        // Queueing the bills here is what lets later calls see their numbers in willSaveBillNos.
        context.getFactnedBills().addAll(factnedBills);
        return factnedBills;
    }

    /**
     * Title of the tips written to the collect report.
     */
    private static String tip() {
        return ResManager.loadKDString("提示", "AbstractCompletionAction_5", "macc-cad-mservice");
    }
}
