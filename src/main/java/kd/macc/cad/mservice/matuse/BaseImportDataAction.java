package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Base of the material-use import actions: turns the converted source rows of a config into
 * material-use collect bills, matched against the existing collect bills and cost objects.
 */
public abstract class BaseImportDataAction extends AbstractMatUseAction {

    /**
     * Builds the collect bills of one config, adds them to the bills to save and records the
     * result. Existing cost objects are keyed by the org id followed by the cost center id.
     */
    public List<DynamicObject> getMaterialUseBill(Long acctOrg, List<Long> costCenters, DynamicObject config,
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap, Map<String, String> configRuleMappingMap,
            Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap,
            Set<String> existBillNos, String sourceBillEntity, String appNum) {
        Map<String, DynamicObject> existMaterialBills = new HashMap<>(idEntryIdCompleteMap);
        List<DynamicObject> materialBills = getBills(acctOrg, costCenters, srcAndTargetBillsMap, existCostObjectMap,
                configRuleMappingMap, configMappingMap, idEntryIdCompleteMap, existBillNos, sourceBillEntity, appNum);
        getMatUseContext().getNewBillList().addAll(materialBills);
        setMatUseResultArgs(acctOrg, costCenters, config.getLong("id"), materialBills, existCostObjectMap,
                existMaterialBills);
        return materialBills;
    }

    /**
     * Builds the eca material-use bills of one config (service project or work order) and hands
     * them back; the caller adds them to the bills to save.
     */
    public List<DynamicObject> getMatUseBillBySrcBill(Long acctOrgId, List<Long> costCenters,
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap, Map<String, String> ruleMap,
            Map<String, String> configMappingMap, String calMethod, String appNum) {
        return getBills(acctOrgId, costCenters, srcAndTargetBillsMap, existCostObjectMap, ruleMap, configMappingMap,
                getMatUseContext().getIdEntryIdCompleteMap(), getMatUseContext().getExistBillNos(), null, appNum);
    }

    /**
     * The bills of the source rows (of the source entity, when given): a new bill per row, the
     * existing bill updated where its mapped fields changed; an unchanged existing bill is kept
     * as it is. Rows without a cost center of the method or without a cost object are reported
     * and left out. Existing bills taken up are removed from idEntryIdCompleteMap.
     */
    private List<DynamicObject> getBills(Long acctOrg, List<Long> costCenters,
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap, Map<String, String> ruleMap,
            Map<String, String> configMappingMap, Map<String, DynamicObject> idEntryIdCompleteMap,
            Set<String> existBillNos, String sourceBillEntity, String appNum) {
        List<DynamicObject> bills = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(srcAndTargetBillsMap)) {
            return bills;
        }
        MatUseContext context = getMatUseContext();
        Map<String, DynamicObject> changeMap = new HashMap<>(16);
        dealExitsData(idEntryIdCompleteMap, srcAndTargetBillsMap, changeMap, new HashSet<>(configMappingMap.keySet()),
                appNum);
        String srcEntity = sourceBillEntity != null ? sourceBillEntity
                : srcAndTargetBillsMap.keySet().iterator().next().getString("billtype");
        Map<Long, DynamicObject> srcDataMap = getSrcBillEntryIdAndSrcDataMap(srcAndTargetBillsMap, srcEntity,
                new HashSet<>(ruleMap.values()), new HashSet<>(configMappingMap.values()));
        Set<String> queuedBillNos = new HashSet<>(16);
        context.getNewBillList().forEach(bill -> queuedBillNos.add(bill.getString("billno")));
        context.getMatUseBills().forEach(bill -> queuedBillNos.add(bill.getString("billno")));
        int addNum = 0;
        int updNum = 0;
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject srcBill = srcAndTargetBill.getKey();
            DynamicObject targetBill = srcAndTargetBill.getValue();
            if (!srcEntity.equals(srcBill.getString("billtype"))) {
                continue;
            }
            String errorKey = srcBill.getString("billno") + "@" + srcBill.getString("entryseq") + "@" + srcEntity;
            if (targetBill == null) {
                context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单【%s】没有找到对应转换的材料耗用归集单据",
                        "BaseImportDataAction_0", "macc-cad-mservice"), srcBill.getString("billno")));
                continue;
            }
            long costCenterId = targetBill.getLong("costcenter");
            if (costCenterId == 0L) {
                context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单【%s】没有找到对应的成本中心",
                        "BaseImportDataAction_3", "macc-cad-mservice"), srcBill.getString("billno")));
                continue;
            }
            if (!costCenters.contains(costCenterId)) {
                continue;
            }
            String billno = targetBill.getString("billno");
            String billnoAndSrcId = billno + "-" + srcBill.getString("id");
            boolean exists = idEntryIdCompleteMap.containsKey(billnoAndSrcId);
            if (exists && !changeMap.containsKey(billnoAndSrcId)) {
                // 已存在且没有数据变化，保留原单
                idEntryIdCompleteMap.remove(billnoAndSrcId);
                continue;
            }
            if (!exists && existBillNos.contains(billno) || queuedBillNos.contains(billno)) {
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "BaseImportDataAction_1", "macc-cad-mservice"),
                        String.format(ResManager.loadKDString("源单【%s】已存在相同编码的材料耗用归集单，该单引入结束！",
                                "BaseImportDataAction_2", "macc-cad-mservice"), srcBill.getString("billno")));
                continue;
            }
            DynamicObject bill = exists ? copyMappedFields(idEntryIdCompleteMap.remove(billnoAndSrcId), targetBill,
                    configMappingMap) : targetBill;
            Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrg) + costCenterId);
            boolean isNoCostObject = false;
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject costObject = getCostObjectBySrcBillInfo(srcDataMap.get(entry.getLong("sourcebillentryid")),
                        ruleMap, srcEntity, null, costObjects);
                isNoCostObject = isNoCostObject || costObject == null;
                entry.set("costobject", costObject == null ? 0L : costObject.getLong("id"));
            }
            if (isNoCostObject) {
                context.logErrorMsg(errorKey, String.format(ResManager.loadKDString("源单【%s】没有找到已审核的成本核算对象",
                        "BaseImportDataAction_4", "macc-cad-mservice"), srcBill.getString("billno")));
                continue;
            }
            long userId = RequestContext.get().getCurrUserId();
            if (!exists) {
                bill.set("creator", userId);
                bill.set("createtime", TimeServiceHelper.now());
            }
            bill.set("modifier", userId);
            bill.set("modifytime", TimeServiceHelper.now());
            bill.set("auditor", userId);
            bill.set("auditdate", TimeServiceHelper.now());
            bills.add(bill);
            queuedBillNos.add(billno);
            if (exists) {
                updNum++;
            } else {
                addNum++;
            }
        }
        context.setAddNum(context.getAddNum() + addNum);
        context.setUpdateNum(context.getUpdateNum() + updNum);
        return bills;
    }

    /** Copies the mapped fields of the converted bill onto the existing one; entry rows pair by source entry id. */
    private DynamicObject copyMappedFields(DynamicObject existBill, DynamicObject targetBill,
            Map<String, String> configMappingMap) {
        for (String field : configMappingMap.keySet()) {
            int dot = field.indexOf('.');
            if (dot < 0) {
                existBill.set(field, targetBill.get(field));
                continue;
            }
            String entryName = field.substring(0, dot);
            for (DynamicObject row : existBill.getDynamicObjectCollection(entryName)) {
                for (DynamicObject srcRow : targetBill.getDynamicObjectCollection(entryName)) {
                    if (row.getLong("sourcebillentryid") == srcRow.getLong("sourcebillentryid")) {
                        row.set(field.substring(dot + 1), srcRow.get(field.substring(dot + 1)));
                    }
                }
            }
        }
        return existBill;
    }

    /**
     * Puts into changeMap, keyed billno-sourcebillid, each existing collect bill whose mapped
     * target fields differ from the bill converted anew.
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap,
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, DynamicObject> changeMap,
            Set<String> targetFields, String appNum) {
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject targetBill = srcAndTargetBill.getValue();
            if (targetBill == null) {
                continue;
            }
            String key = targetBill.getString("billno") + "-" + srcAndTargetBill.getKey().getString("id");
            DynamicObject existBill = idEntryIdCompleteMap.get(key);
            if (existBill != null && targetFields.stream().anyMatch(field -> isChanged(existBill, targetBill, field))) {
                changeMap.put(key, existBill);
            }
        }
    }

    private static boolean isChanged(DynamicObject existBill, DynamicObject targetBill, String field) {
        int dot = field.indexOf('.');
        if (dot < 0) {
            return !CostObjectHelper.isSameValue(existBill.get(field), targetBill.get(field));
        }
        String entryName = field.substring(0, dot);
        String entryField = field.substring(dot + 1);
        for (DynamicObject srcRow : targetBill.getDynamicObjectCollection(entryName)) {
            boolean same = existBill.getDynamicObjectCollection(entryName).stream()
                    .anyMatch(row -> row.getLong("sourcebillentryid") == srcRow.getLong("sourcebillentryid")
                            && CostObjectHelper.isSameValue(row.get(entryField), srcRow.get(entryField)));
            if (!same) {
                return true;
            }
        }
        return false;
    }

    /**
     * The source rows of the bills (with the given source fields), keyed by source entry id (by
     * bill id when the source entity has no entry).
     */
    protected Map<Long, DynamicObject> getSrcBillEntryIdAndSrcDataMap(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
            String sourceBillEntity, Set<String> ruleSrcFields, Set<String> mappingSrcFields) {
        Map<Long, DynamicObject> srcDataMap = new HashMap<>(16);
        Set<Long> srcBillIds = srcAndTargetBillsMap.keySet().stream().map(src -> src.getLong("id"))
                .collect(Collectors.toSet());
        Set<String> fields = new LinkedHashSet<>(ruleSrcFields);
        fields.addAll(mappingSrcFields);
        fields.remove(null);
        String entry = CollConfigEngine.getSourceEntry(EntityMetadataCache.getDataEntityType(sourceBillEntity), fields);
        StringBuilder selects = new StringBuilder("id,").append(entry == null ? "id" : entry + ".id").append(" as entryId");
        fields.forEach(field -> selects.append(',').append(field));
        for (DynamicObject srcData : QueryServiceHelper.query(sourceBillEntity, selects.toString(),
                new QFilter[]{new QFilter("id", "in", srcBillIds)})) {
            srcDataMap.put(srcData.getLong("entryId"), srcData);
        }
        return srcDataMap;
    }

    /**
     * The cost object among costObjects (hash of the rule fields -> cost object) whose rule
     * fields equal the source row's mapped fields; null when there is none. The fourth argument is
     * not used (the callers pass null).
     */
    protected DynamicObject getCostObjectBySrcBillInfo(DynamicObject srcBillData, Map<String, String> ruleMap,
            String sourceBillEntity, Object unused, Map<Integer, DynamicObject> costObjects) {
        if (srcBillData == null || costObjects == null) {
            return null;
        }
        return costObjects.get(CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBillData, ruleMap));
    }

    /** The form whose permissions decide the manufacturing orgs: the app's collect bill. */
    protected String getEntityId(String appNum) {
        return getEntity(appNum);
    }

    /** Records what one config produced, keyed org@config. */
    protected void setMatUseResultArgs(Long acctOrg, List<Long> costCenters, long configId, List<DynamicObject> bills,
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap, Map<String, DynamicObject> existMaterialBills) {
        DynamicObjectCollection existCostObjects = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType("cad_costobject"));
        existCostObjectMap.values().forEach(costObjects -> existCostObjects.addAll(costObjects.values()));
        MatUseResultArgs matUseResultArgs = new MatUseResultArgs();
        matUseResultArgs.setExistCostObjects(existCostObjects);
        matUseResultArgs.setNewBillList(bills);
        matUseResultArgs.setOldMatUseCollects(existMaterialBills.values().toArray(new DynamicObject[0]));
        matUseResultArgs.setImpCostCenters(new HashSet<>(costCenters));
        getMatUseContext().getMatUseResultMap().put(acctOrg + "@" + configId, matUseResultArgs);
    }

    /** The cost centers among the given ones that have a business unit to collect from. */
    protected List<Long> getRangeCostCenters(Long acctOrgId, List<Long> costCenterIds, String appNum) {
        return costCenterIds.stream().filter(getMatUseContext().getCostCenterBizUnitMap()::containsKey)
                .collect(Collectors.toList());
    }

    /**
     * The org's cost collection parameters as filters of the source bills: "invRange", the issue
     * schemes (invscheme) of the material requisition issue bills to collect. Empty when the org
     * has none.
     */
    protected Map<String, QFilter> getQFilter(Long acctOrgId, List<Long> costCenterIds, String appNum) {
        Map<String, QFilter> filters = new HashMap<>(4);
        for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "invscheme",
                new QFilter[]{new QFilter("org", "=", acctOrgId), new QFilter("appnum", "=", appNum)})) {
            if (param.get("invscheme") instanceof Collection && !((Collection<?>) param.get("invscheme")).isEmpty()) {
                filters.put("invRange", new QFilter("invscheme", "in", param.get("invscheme")));
            }
        }
        return filters;
    }

    protected String getOrgName(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return org == null ? String.valueOf(orgId) : org.getString("name");
    }

    /**
     * The cost center of the run's org that the source row's department feeds, else the one its
     * business org feeds; null when there is none. The third argument is not used (callers pass null).
     */
    protected Long srcBizOrgOrWorkCenterToCostCenterId(String entity, DynamicObject srcBill, Object unused) {
        MatUseArgs args = getMatUseContext().getMatUseArgs();
        QFilter costCenterFilter = new QFilter("costcenter", "in", args.getAcctOrgCostCentersMap().get(args.getAcctOrgId()));
        QFilter[] byDept = {costCenterFilter, new QFilter("dept", "=", srcBill.getLong("bizdept"))};
        QFilter[] byOrg = {costCenterFilter, new QFilter("bizorg", "=", srcBill.getLong("bizorg"))};
        for (QFilter[] filters : Arrays.asList(byDept, byOrg)) {
            DynamicObjectCollection sources = QueryServiceHelper.query("cad_costcentersource", "costcenter", filters);
            if (!sources.isEmpty()) {
                return sources.get(0).getLong("costcenter");
            }
        }
        return null;
    }

    /**
     * The run's collect bills of these source bills or bill numbers, loaded anew on each call,
     * with their entry rows left out (the caller writes them again).
     */
    protected DynamicObject[] getCurrMatUseBills(Set<Long> srcBillIds, String appNum, Set<String> billnos) {
        QFilter filter = new QFilter("sourcebillid", "in", srcBillIds).or(new QFilter("billno", "in", billnos));
        DynamicObject[] bills = BusinessDataServiceHelper.load(getEntity(appNum), "id,billno,sourcebillid,nsrcauditdate",
                new QFilter[]{filter, new QFilter("org", "=", getMatUseContext().getMatUseArgs().getAcctOrgId()),
                        new QFilter("appnum", "=", appNum)});
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection("entryentity").clear();
        }
        return bills;
    }

    /** Deletes the run's collect bills of this source entity and these cost centers (and order entries). */
    protected void delMatUseAndAllocBillByCostCenter(String srcEntity, Set<Long> costCenterIds,
            List<Long> mftOrderEntryIds) {
        MatUseArgs args = getMatUseContext().getMatUseArgs();
        int count = DeleteServiceHelper.delete(getEntity(args.getAppNum()), new QFilter[]{
                new QFilter("org", "=", args.getAcctOrgId()), new QFilter("appnum", "=", args.getAppNum()),
                new QFilter("srcbilltype", "=", srcEntity), new QFilter("costcenter", "in", costCenterIds),
                getMftOrderEntryFilter(mftOrderEntryIds)});
        getMatUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
                "没有源单，删除材料耗用归集单【%s】条。", "BaseImportDataAction_5", "macc-cad-mservice"), count));
    }

    /** Cost objects keyed SO@org@costcenter@material@producenum (the material stands for the product). */
    protected Map<String, DynamicObject> wrapCostObjectMapByProductAndPno(DynamicObjectCollection costObjects) {
        Map<String, DynamicObject> costObjectMap = new HashMap<>(16);
        for (DynamicObject costObject : costObjects) {
            costObjectMap.put(CostObjectEnum.BIZTYPE_SO.getValue() + "@" + costObject.getLong("org") + "@"
                    + costObject.getLong("costcenter") + "@" + costObject.getLong("material") + "@"
                    + costObject.getString("producenum"), costObject);
        }
        return costObjectMap;
    }

    /** The business type and issue scheme of the source bill. */
    protected void setSourceAndBiztype(DynamicObject matUseCollect, DynamicObject srcBill) {
        matUseCollect.set("biztype", srcBill.get("biztype"));
        matUseCollect.set("invscheme", srcBill.get("invscheme"));
    }

    /**
     * Filter of the collect bills whose entry rows use a cost object of the given manufacturing
     * order entries; null when no entries are given.
     */
    static QFilter getMftOrderEntryFilter(Collection<Long> mftOrderEntryIds) {
        if (CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            return null;
        }
        List<Long> costObjectIds = new ArrayList<>();
        for (DynamicObject costObject : QueryServiceHelper.query("cad_costobject", "id",
                new QFilter[]{new QFilter("probill", "in", mftOrderEntryIds)})) {
            costObjectIds.add(costObject.getLong("id"));
        }
        return new QFilter("entryentity.costobject", "in", costObjectIds);
    }
}
