package kd.macc.cad.mservice.resourceuse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Base of the resource-use actions: the shared context, and the reading, comparing, deleting and
 * saving of resource-use bills (sca_resourceuse). An existing bill is keyed by its bill number and
 * the id of its source bill, "billno-srcbillid", the key the import actions build from a source row.
 */
public abstract class AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(AbstractResourceUseAction.class);

    private static final String RESOURCE_USE = "sca_resourceuse";

    private ResourceUseContext resourceUseContext;

    public void setResourceUseContext(ResourceUseContext resourceUseContext) {
        this.resourceUseContext = resourceUseContext;
    }

    protected ResourceUseContext getResourceUseContext() {
        return resourceUseContext;
    }

    protected abstract void doExecute();

    protected void save(List<DynamicObject> bills) {
        OperationResult result = OperationServiceHelper.executeOperate("save", RESOURCE_USE,
                bills.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultHelper.errorMsgHandle(result));
        }
    }

    /**
     * Ids of the existing bills of the org, cost centers and app that came from the source entity;
     * only those of the manufacturing orgs, and of cost objects of the manufacturing order entries,
     * when these are given (the engine narrows the source rows the same way).
     */
    protected List<Long> getExistsCompletBill(Long acctOrgId, List<Long> costCenterIds, List<Long> manuOrgs,
            List<Long> mftOrderEntryIds, Map<String, String> configRuleMappingMap, String sourceBill, String appNum) {
        QFilter filter = new QFilter("org", "=", acctOrgId).and("costcenter", "in", costCenterIds)
                .and("appnum", "=", appNum).and("srcbilltype", "=", sourceBill);
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            filter.and("manuorg", "in", manuOrgs);
        }
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            filter.and("entryentity.costobject.probill", "in", mftOrderEntryIds);
        }
        Set<Long> ids = new LinkedHashSet<>(16);
        QueryServiceHelper.query(RESOURCE_USE, "id", new QFilter[]{filter}).forEach(row -> ids.add(row.getLong("id")));
        return new ArrayList<>(ids);
    }

    /**
     * The existing bills, loaded whole, keyed "billno-srcbillid"; their bill numbers go into
     * existBillNos.
     */
    protected Map<String, DynamicObject> groupEntryIdCompleteMap(List<Long> existIds, Set<String> existBillNos) {
        Map<String, DynamicObject> idEntryIdCompleteMap = new HashMap<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load(existIds.toArray(),
                EntityMetadataCache.getDataEntityType(RESOURCE_USE))) {
            idEntryIdCompleteMap.put(bill.getString("billno") + "-" + bill.getString("srcbillid"), bill);
            existBillNos.add(bill.getString("billno"));
        }
        return idEntryIdCompleteMap;
    }

    /**
     * Puts into changeMap, under "billno-sourceId", each existing bill whose new conversion differs
     * on a compared field ("entry.field" compares the entry's first row).
     */
    protected void dealExitsData(Map<String, DynamicObject> idEntryIdCompleteMap,
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, DynamicObject> changeMap,
            Set<String> compareFields, String appNum) {
        for (Map.Entry<DynamicObject, DynamicObject> srcAndTargetBill : srcAndTargetBillsMap.entrySet()) {
            DynamicObject targetBill = srcAndTargetBill.getValue();
            if (targetBill == null) {
                continue;
            }
            String key = targetBill.getString("billno") + "-" + srcAndTargetBill.getKey().getString("id");
            DynamicObject existBill = idEntryIdCompleteMap.get(key);
            if (existBill != null && compareFields.stream()
                    .anyMatch(field -> !CostObjectHelper.isSameValue(existBill.get(field), targetBill.get(field)))) {
                changeMap.put(key, existBill);
            }
        }
    }


    /** Deletes the existing bills left over (their source rows are gone); gives their number. */
    protected int deleteSourceBillForNoSrource(Map<String, DynamicObject> idEntryIdCompleteMap) {
        if (CadEmptyUtils.isEmpty(idEntryIdCompleteMap)) {
            return 0;
        }
        logger.info("删除没有源单的资源耗用量归集单:{}", idEntryIdCompleteMap.keySet());
        Object[] pks = idEntryIdCompleteMap.values().stream().map(DynamicObject::getPkValue).toArray();
        return DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(RESOURCE_USE), pks);
    }

    /** A report adjustment changes the product: each entry row takes the cost object's material. */
    protected void updateMaterialInfo(DynamicObject resourceBill, DynamicObject costObject) {
        for (DynamicObject row : resourceBill.getDynamicObjectCollection("entryentity")) {
            row.set("material", costObject.getLong("material"));
        }
    }
}
