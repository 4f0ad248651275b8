package kd.macc.cad.business.config.engine;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.base.CollectReport;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * The collection-config engine: converts the source rows of the collection configs (cad_collconfig)
 * of one org, app and target entity into new objects of the target entity, by each config's field
 * mapping (entry entryentity: targetfield <- srcfield, required) and cost object rule mapping
 * (entry ruleentryentity: costobjfield <- srcfield).
 */
public class CollConfigEngine {

    private static final Set<String> ROW_KEYS = new LinkedHashSet<>(Arrays.asList("id", "entryId", "billno", "entryseq", "billtype"));

    /** Sources whose rows also carry their entry's production order (manubill, manuentry), by which plans are matched. */
    private static final Set<String> ORDER_LINKED_SOURCES = new LinkedHashSet<>(Arrays.asList("im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "im_mdc_omcmplinbill"));

    private final Long acctOrgId;

    private final Long[] manuOrgIds;

    private final Long[] costCenterIds;

    private final String targetEntity;

    private final String appNum;

    private CollConfigEngine(Long acctOrgId, Long[] manuOrgIds, Long[] costCenterIds, String targetEntity, String appNum) {
        this.acctOrgId = acctOrgId;
        this.manuOrgIds = manuOrgIds;
        this.costCenterIds = costCenterIds;
        this.targetEntity = targetEntity;
        this.appNum = appNum;
    }

    /**
     * Products and process routes narrow nothing here (the collect runs pass none); the rules are
     * those of the cost objects, which the import actions apply themselves.
     */
    public static CollConfigEngine buildEngine(Long acctOrgId, Long[] productIds, Long[] routeIds, Long[] manuOrgIds,
                                               Long[] costCenterIds, String targetEntity, Map<String, DynamicObject> rules, String appNum) {
        return new CollConfigEngine(acctOrgId, manuOrgIds, costCenterIds, targetEntity, appNum);
    }

    /**
     * Runs every config of the org (or of no org) for the target entity and app. Source rows are
     * taken one per entry row, for the org's manufacturing orgs and cost centers (a row with no
     * cost center is kept, for the actions to report), and only for the given manufacturing order
     * entries (the source field that the rule maps to probill) when there are any. Each config
     * returned is a copy whose org is the org it was run for.
     */
    public TransferResult getTargetDynamicObject(CollectReport report, Collection<Long> mftOrderEntryIds) {
        TransferResult result = new TransferResult();
        QFilter filter = new QFilter("targetbill", "=", targetEntity).and("appnum", "=", appNum);
        for (DynamicObject config : BusinessDataServiceHelper.load("cad_collconfig", "id", new QFilter[]{filter})) {
            if (!CadEmptyUtils.isEmpty(config.getLong("org")) && config.getLong("org") != acctOrgId) {
                continue;
            }
            config.set("org", acctOrgId);
            Map<String, String> mapping = new LinkedHashMap<>(16);
            for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
                mapping.put(row.getString("targetfield"), row.getString("srcfield"));
            }
            Map<String, String> ruleMapping = CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.TRUE);
            result.getCollConfigMappingMap().put(config.getLong("id"), mapping);
            result.getCollConfigRuleMappingMap().put(config.getLong("id"), ruleMapping);
            Map<DynamicObject, DynamicObject> srcAndTargetBills = new LinkedHashMap<>(16);
            Set<String> srcFields = new LinkedHashSet<>(mapping.values());
            srcFields.addAll(ruleMapping.values());
            for (DynamicObject srcBill : getSourceRows(config.getString("sourcebill.id"), srcFields)) {
                if (isInScope(srcBill, mapping, ruleMapping, mftOrderEntryIds)) {
                    srcAndTargetBills.put(srcBill, convert(config, srcBill, result));
                }
            }
            result.getConfigSrcAndTargetBillMap().put(config, srcAndTargetBills);
            report.logCheckDesc(String.format(ResManager.loadKDString("归集配置方案【%1$s】- 获取源单数据【%2$s】条。",
                    "CollConfigEngine_0", "macc-cad-mservice"), config.getString("number"), srcAndTargetBills.size()));
        }
        return result;
    }

    /** Flat rows of the source entity, one per row of its source entry. */
    private DynamicObjectCollection getSourceRows(String sourceEntity, Set<String> srcFields) {
        String entry = getSourceEntry(EntityMetadataCache.getDataEntityType(sourceEntity), srcFields);
        StringBuilder selects = new StringBuilder("id,billno,");
        selects.append(entry == null ? "id as entryId" : entry + ".id as entryId," + entry + ".seq as entryseq");
        for (String srcField : srcFields) {
            if (srcField != null && !ROW_KEYS.contains(srcField)) {
                selects.append(',').append(srcField);
            }
        }
        if (entry != null && ORDER_LINKED_SOURCES.contains(sourceEntity)) {
            selects.append(',').append(entry).append(".manubill as manubill,").append(entry).append(".manuentry as manuentry");
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(sourceEntity, selects.toString(), null);
        for (DynamicObject row : rows) {
            row.set("billtype", sourceEntity);
            if (entry == null) {
                row.set("entryseq", 1);
            }
        }
        return rows;
    }

    /** The entry whose rows are the source rows: the first one the mapped fields name, else the entity's first entry (null: none). */
    public static String getSourceEntry(DynamicObjectType type, Collection<String> srcFields) {
        for (String srcField : srcFields) {
            int dot = srcField == null ? -1 : srcField.indexOf('.');
            if (dot > 0 && type.isEntry(srcField.substring(0, dot))) {
                return srcField.substring(0, dot);
            }
        }
        return type.getEntries().isEmpty() ? null : type.getEntries().keySet().iterator().next();
    }

    private boolean isInScope(DynamicObject srcBill, Map<String, String> mapping, Map<String, String> ruleMapping,
                              Collection<Long> mftOrderEntryIds) {
        String costCenterField = mapping.get("costcenter");
        long costCenterId = costCenterField == null ? 0L : srcBill.getLong(costCenterField);
        if (costCenterId != 0L && !Arrays.asList(costCenterIds).contains(costCenterId)) {
            return false;
        }
        String manuOrgField = mapping.get("manuorg");
        if (manuOrgIds.length > 0 && manuOrgField != null && !Arrays.asList(manuOrgIds).contains(srcBill.getLong(manuOrgField))) {
            return false;
        }
        String orderEntryField = ruleMapping.get("probill");
        return CadEmptyUtils.isEmpty(mftOrderEntryIds)
                || orderEntryField != null && mftOrderEntryIds.contains(srcBill.getLong(orderEntryField));
    }

    /**
     * A new target object with the org, the app, the bill number (source bill number and row) and
     * the mapped fields ("entry.field" goes to the entry's first row); null, with a tip, when a
     * required source field is empty.
     */
    private DynamicObject convert(DynamicObject config, DynamicObject srcBill, TransferResult result) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        target.set("org", acctOrgId);
        target.set("appnum", appNum);
        target.set("billno", srcBill.getString("billno") + "-" + srcBill.getString("entryseq"));
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            String targetField = row.getString("targetfield");
            Object value = srcBill.get(row.getString("srcfield"));
            if (row.getBoolean("required") && (value == null || "".equals(value) || "0".equals(value.toString()))) {
                result.addMessage(config, "tip", String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】的【%3$s】为空，无法转换",
                        "CollConfigEngine_1", "macc-cad-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq"), row.getString("srcfield")));
                return null;
            }
            int dot = targetField.indexOf('.');
            if (dot > 0) {
                DynamicObjectCollection entryRows = target.getDynamicObjectCollection(targetField.substring(0, dot));
                (entryRows.isEmpty() ? entryRows.addNew() : entryRows.get(0)).set(targetField.substring(dot + 1), value);
            } else {
                target.set(targetField, value);
            }
        }
        return target;
    }
}
