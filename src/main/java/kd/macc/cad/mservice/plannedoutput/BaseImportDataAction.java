package kd.macc.cad.mservice.plannedoutput;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.dto.MftOrderLog;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Base of the planned-output actions: the shared context, progress, saving, and the stored
 * planned-output bills (cad_plannedoutputbill) of a config. A stored bill is matched to its
 * source row by the source bill id and entry id it holds (srcbillid, srcbillentryid), which the
 * configs map from the source rows' id and entryId, as its source type (srcbilltype) from billtype.
 */
public abstract class BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(BaseImportDataAction.class);

    private static final String PLANNED_BILL = "cad_plannedoutputbill";

    /** The change and split logs of production-order entries. */
    private static final String MFT_ORDER_LOG = "pom_mftorderlog";

    /** closestyle of a planned-output bill closed by hand. */
    private static final String CLOSE_BY_HAND = "B";

    private static final Set<String> CLOSE_FIELDS = new HashSet<>(Arrays.asList("closestatu", "closestyle", "closeuser"));

    private PlannedContext plannedContext;

    public void setPlannedContext(PlannedContext plannedContext) {
        this.plannedContext = plannedContext;
    }

    protected PlannedContext getPlannedContext() {
        return plannedContext;
    }

    protected abstract void doExecute();

    /**
     * Writes the progress of the run through the log (step -1: finished).
     */
    protected void refreshProgress(String message, int step, int total, boolean running) {
        logger.info("进度{}：{}", step, message);
    }

    protected void save(List<DynamicObject> bills) {
        OperationResult result = OperationServiceHelper.executeOperate("save", PLANNED_BILL,
                bills.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultHelper.errorMsgHandle(result));
        }
    }

    protected List<Long> getExistsCompletBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                              String sourceBillEntity, String appNum) {
        return getExistsCompletBill(acctOrgId, costCenterIds, manuOrgIds, null, sourceBillEntity, appNum);
    }

    /**
     * Ids of the stored planned-output bills of the org, cost centers, manufacturing orgs (when
     * any), source type and app; with order entry ids, only the bills whose cost object is of
     * those production-order entries, as the transfer limits the source rows by the same rule.
     */
    protected List<Long> getExistsCompletBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgIds,
                                              Collection<Long> mftOrderEntryIds, String sourceBillEntity, String appNum) {
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("org", "=", acctOrgId));
        filters.add(new QFilter("costcenter", "in", costCenterIds));
        filters.add(new QFilter("srcbilltype", "=", sourceBillEntity));
        filters.add(new QFilter("appnum", "=", appNum));
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            filters.add(new QFilter("manuorg", "in", manuOrgIds));
        }
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            filters.add(new QFilter("costobject.probill", "in", mftOrderEntryIds));
        }
        return QueryServiceHelper.query(PLANNED_BILL, "id", filters.toArray(new QFilter[0])).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Loads the stored bills keyed source bill id-source entry id, and adds their numbers to
     * existBillNos.
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(List<Long> existBillIds, Set<String> existBillNos) {
        Map<String, DynamicObject> idEntryIdCompleteMap = new HashMap<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load(existBillIds.toArray(),
                EntityMetadataCache.getDataEntityType(PLANNED_BILL))) {
            idEntryIdCompleteMap.put(bill.getString("srcbillid") + "-" + bill.getString("srcbillentryid"), bill);
            existBillNos.add(bill.getString("billno"));
        }
        return idEntryIdCompleteMap;
    }

    /**
     * Compares each converted bill with its stored bill on the compared fields and the cost
     * center: a difference outside the close fields marks it for update in changePlannedMap; a
     * difference in the close fields alone marks it in changeStatusMap (in changePlannedMap when
     * that map is null).
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap,
                                 Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                 Map<String, DynamicObject> changePlannedMap, Map<String, DynamicObject> changeStatusMap,
                                 Set<String> compareFields, String appNum) {
        srcAndTargetBillsMap.forEach((srcBill, targetBill) -> {
            String key = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            DynamicObject plan = idEntryIdCompleteMap.get(key);
            if (targetBill == null || plan == null) {
                return;
            }
            boolean dataChanged = targetBill.getLong("costcenter.id") != plan.getLong("costcenter.id");
            boolean statusChanged = false;
            for (String field : compareFields) {
                if (!CostObjectHelper.isSameValue(targetBill.get(field), plan.get(field))) {
                    statusChanged |= CLOSE_FIELDS.contains(field);
                    dataChanged |= !CLOSE_FIELDS.contains(field);
                }
            }
            if (dataChanged || statusChanged && changeStatusMap == null) {
                changePlannedMap.put(key, plan);
            } else if (statusChanged) {
                changeStatusMap.put(key, plan);
            }
        });
    }


    /**
     * Reads the change and split logs (pom_mftorderlog: mftorderentry, type, newentry, qty) of
     * the order entries of the source rows into the context, keyed source bill id-entry id.
     */
    protected void setChangeAndSplitLog(Long acctOrgId, List<Long> manuOrgIds,
                                        Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, String appNum,
                                        Collection<Long> mftOrderEntryIds) {
        Map<Long, String> entryKeys = new HashMap<>(16);
        srcAndTargetBillsMap.keySet().forEach(srcBill -> entryKeys.put(srcBill.getLong("entryId"),
                srcBill.getString("id") + "-" + srcBill.getString("entryId")));
        if (entryKeys.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("mftorderentry", "in", entryKeys.keySet());
        for (DynamicObject log : QueryServiceHelper.query(MFT_ORDER_LOG, "mftorderentry,type,newentry,qty", new QFilter[]{filter})) {
            getPlannedContext().getCreatePlanDataByLogMap()
                    .computeIfAbsent(entryKeys.get(log.getLong("mftorderentry")), key -> new HashSet<>(4))
                    .add(new MftOrderLog(log.getLong("mftorderentry"), log.getString("type"), log.getLong("newentry"),
                            log.getBigDecimal("qty")));
        }
    }

    /**
     * The planned data that the source row's logs call for: one bill per new entry, with the
     * row's mapped fields, cost center and cost object and the log's quantity. A stored bill of
     * that entry is kept, and updated when its quantity differs.
     */
    protected void generateMftOrderLogs(Long acctOrg, Long costCenterId, DynamicObject costObject,
                                        Map<String, Set<MftOrderLog>> createPlanDataByLogMap, DynamicObject srcBill,
                                        DynamicObject targetBill, Set<String> existsIds,
                                        Map<String, DynamicObject> changePlannedMap, List<DynamicObject> plannedBill,
                                        Map<String, String> configMappingMap,
                                        Map<String, DynamicObject> idEntryIdCompleteMap) {
        PlannedContext context = getPlannedContext();
        String key = srcBill.getString("id") + "-" + srcBill.getString("entryId");
        for (MftOrderLog log : createPlanDataByLogMap.getOrDefault(key, Collections.emptySet())) {
            DynamicObject plan = idEntryIdCompleteMap.remove(srcBill.getString("id") + "-" + log.getNewEntryId());
            if (plan == null) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(PLANNED_BILL);
                configMappingMap.keySet().forEach(field -> bill.set(field, targetBill.get(field)));
                bill.set("org", targetBill.get("org"));
                bill.set("appnum", targetBill.get("appnum"));
                bill.set("billno", targetBill.getString("billno") + "-" + log.getNewEntryId());
                bill.set("srcbillentryid", log.getNewEntryId());
                bill.set("qty", log.getQty());
                bill.set("totalinqty", BigDecimal.ZERO);
                fillNewBill(bill, costCenterId, costObject);
                plannedBill.add(bill);
                context.setAddNum(context.getAddNum() + 1);
            } else if (plan.getBigDecimal("qty").compareTo(log.getQty()) != 0) {
                plan.set("qty", log.getQty());
                plannedBill.add(plan);
                context.setUpdateNum(context.getUpdateNum() + 1);
            }
        }
    }

    /**
     * Keeps the stored bills that the logs of an unchanged order row gave (out of the delete).
     */
    protected void removeExistMftOrderLog(String idAndEntryId, Map<String, DynamicObject> idEntryIdCompleteMap) {
        String srcBillId = idAndEntryId.substring(0, idAndEntryId.indexOf('-'));
        for (MftOrderLog log : getPlannedContext().getCreatePlanDataByLogMap().getOrDefault(idAndEntryId, Collections.emptySet())) {
            idEntryIdCompleteMap.remove(srcBillId + "-" + log.getNewEntryId());
        }
    }

    /**
     * True when the stored bill must not follow its order's status: it was closed by hand.
     */
    protected boolean checkPlanStatus(DynamicObject srcBill, DynamicObject costObject, DynamicObject storedPlan) {
        if (!CLOSE_BY_HAND.equals(storedPlan.getString("closestyle"))) {
            return false;
        }
        logRowTip(srcBill, ResManager.loadKDString("源单【%1$s】行号【%2$s】的计划产量归集单已手工关闭，不随源单状态更新。",
                "BaseImportDataAction_2", "macc-cad-mservice", new Object[0]));
        return true;
    }

    /**
     * Planned-output bills of source rows matched to cost objects by the hash of the rule-mapped
     * source fields (no order logs): new rows are filled in, changed stored bills updated,
     * unchanged ones kept; the result joins the context's bills and counters.
     */
    protected List<DynamicObject> getPlannedBillBySrcBill(Long acctOrg, List<Long> costCenters,
                                                          Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                          Map<String, Map<Integer, DynamicObject>> existCostObjectMap,
                                                          Map<String, String> configRuleMappingMap,
                                                          Map<String, String> configMappingMap,
                                                          Map<String, DynamicObject> idEntryIdCompleteMap,
                                                          Set<String> existBillNos, String sourceBillEntity, String appNum) {
        List<DynamicObject> plannedBill = new ArrayList<>(10);
        PlannedContext context = getPlannedContext();
        Map<String, DynamicObject> changePlannedMap = new HashMap<>(16);
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changePlannedMap, null,
                new HashSet<>(configMappingMap.keySet()), appNum);
        Set<String> willSaveBillNoSet = context.getPlanOutPutBills().stream().map(o -> o.getString("billno"))
                .collect(Collectors.toSet());
        int addNum = 0;
        int updNum = 0;
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            if (!sourceBillEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            if (targetBill == null) {
                logRowError(srcBill, ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的计划产量归集单据",
                        "BaseImportDataAction_3", "macc-cad-mservice", new Object[0]));
                continue;
            }
            String key = srcBill.getString("id") + "-" + srcBill.getString("entryId");
            String rowNo = srcBill.getString("billno") + "-" + srcBill.getString("entryseq");
            boolean isNeedChangeData = changePlannedMap.containsKey(key);
            if (idEntryIdCompleteMap.containsKey(key) && !isNeedChangeData) {
                logRowTip(srcBill, ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在计划产量归集单据，且没有数据变化，该单引入结束！",
                        "BaseImportDataAction_4", "macc-cad-mservice", new Object[0]));
                idEntryIdCompleteMap.remove(key);
                continue;
            } else if (willSaveBillNoSet.contains(rowNo)) {
                logRowTip(srcBill, ResManager.loadKDString("源单【%1$s】行号【%2$s】已引入，该单引入结束！",
                        "BaseImportDataAction_5", "macc-cad-mservice", new Object[0]));
                continue;
            } else if (!idEntryIdCompleteMap.containsKey(key) && existBillNos.contains(rowNo)) {
                logRowTip(srcBill, ResManager.loadKDString("源单【%1$s】行号【%2$s】已存在相同编码的计划产量归集单，该单引入结束！",
                        "BaseImportDataAction_6", "macc-cad-mservice", new Object[0]));
                continue;
            }
            Long costCenterId = targetBill.getLong("costcenter.id");
            if (CadEmptyUtils.isEmpty(costCenterId)) {
                logRowError(srcBill, ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心",
                        "BaseImportDataAction_7", "macc-cad-mservice", new Object[0]));
                continue;
            }
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            DynamicObject costObject = targetBill.getDynamicObject("costobject");
            if (costObject == null) {
                Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrg).concat(String.valueOf(costCenterId)));
                costObject = costObjects == null ? null
                        : costObjects.get(CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, configRuleMappingMap));
            }
            if (costObject == null) {
                logRowError(srcBill, "sca".equals(appNum)
                        ? ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核且未结算的成本核算对象",
                        "BaseImportDataAction_8", "macc-cad-mservice", new Object[0])
                        : ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到已审核的成本核算对象",
                        "BaseImportDataAction_9", "macc-cad-mservice", new Object[0]));
                idEntryIdCompleteMap.remove(key);
                continue;
            }
            if (isNeedChangeData) {
                DynamicObject plan = idEntryIdCompleteMap.remove(key);
                if (!plan.getBoolean("ismodifybizdate")) {
                    plan.set("bizdate", targetBill.getDate("bizdate"));
                }
                for (String field : configMappingMap.keySet()) {
                    plan.set(field, targetBill.get(field));
                }
                for (String field : CLOSE_FIELDS) {
                    plan.set(field, targetBill.get(field));
                }
                targetBill = plan;
                updNum++;
            } else {
                fillNewBill(targetBill, costCenterId, costObject);
                addNum++;
            }
            plannedBill.add(targetBill);
        }
        context.setAddNum(context.getAddNum() + addNum);
        context.setUpdateNum(context.getUpdateNum() + updNum);
        context.getPlanOutPutBills().addAll(plannedBill);
        return plannedBill;
    }

    private void fillNewBill(DynamicObject bill, Long costCenterId, DynamicObject costObject) {
        bill.set("costcenter_id", costCenterId);
        bill.set("costobject_id", costObject.getLong("id"));
        bill.set("auxpty", costObject.getLong("auxpty"));
        BigDecimal totalinQty = bill.getBigDecimal("totalinqty") == null ? BigDecimal.ZERO : bill.getBigDecimal("totalinqty");
        bill.set("wipqty", bill.getBigDecimal("qty").subtract(totalinQty).max(BigDecimal.ZERO));
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", TimeServiceHelper.now());
        bill.set("auditor", RequestContext.get().getCurrUserId());
        bill.set("auditdate", TimeServiceHelper.now());
    }

    private void logRowError(DynamicObject srcBill, String text) {
        getPlannedContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                        .concat("@").concat(srcBill.getString("billtype")),
                String.format(text, srcBill.getString("billno"), srcBill.getString("entryseq")));
    }

    private void logRowTip(DynamicObject srcBill, String text) {
        getPlannedContext().getCollectReport().logTip(
                ResManager.loadKDString("提示", "BaseImportDataAction_1", "macc-cad-mservice", new Object[0]),
                String.format(text, srcBill.getString("billno"), srcBill.getString("entryseq")));
    }

    /**
     * Deletes the stored bills left in the map (no source row claimed them), and gives their count.
     */
    protected int deletePlannedBillForNoSrource(Map<String, DynamicObject> idEntryIdCompleteMap) {
        if (idEntryIdCompleteMap.isEmpty()) {
            return 0;
        }
        Object[] pks = idEntryIdCompleteMap.values().stream().map(DynamicObject::getPkValue).toArray();
        return DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PLANNED_BILL), pks);
    }
}
