package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost objects (cad_costobject) already stored, keyed so that the import actions can tell whether
 * a converted source row already has one. The outer key is the org id followed by the cost center
 * id with no separator, or the org id alone when no cost centers are passed.
 */
public class CostObjectHelper {

    private static final String COST_OBJECT = "cad_costobject";

    /**
     * The cost object fields of a dimension (the calc rule followed by the entry fields, comma
     * separated), in their order. The rule code YDDH stands for the source bill number.
     */
    public static Set<String> getCostObjectFields(String dimension) {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : dimension.split(",")) {
            field = field.trim();
            if (!field.isEmpty()) {
                fields.add(CostObjectEnum.COST_BOJ_RULE_YDDH.getValue().equals(field) ? "srcbillnumber" : field);
            }
        }
        return fields;
    }

    public static Map<String, Map<Integer, DynamicObject>> getExistCostObjectMap(Long acctOrgId, List<Long> costCenterIds,
                                                                                 String costObjectFields, String appNum) {
        return getExistCostObjectMap(acctOrgId, costCenterIds, costObjectFields, appNum, null);
    }

    /**
     * Audited cost objects of the org (and cost centers, and app), limited to the given
     * manufacturing order entries when there are any; inner key: the hash of their values of the
     * given fields.
     */
    public static Map<String, Map<Integer, DynamicObject>> getExistCostObjectMap(Long acctOrgId, List<Long> costCenterIds,
                                                                                 String costObjectFields, String appNum,
                                                                                 Collection<Long> mftOrderEntryIds) {
        List<QFilter> filters = getFilters(acctOrgId, costCenterIds);
        filters.add(new QFilter("billstatus", "=", "C"));
        if (!CadEmptyUtils.isEmpty(appNum)) {
            filters.add(new QFilter("appnum", "=", appNum));
        }
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            filters.add(new QFilter("probill", "in", mftOrderEntryIds));
        }
        Map<String, Map<Integer, DynamicObject>> existCostObjectMap = new HashMap<>(16);
        for (DynamicObject costObject : load(filters)) {
            String key = costCenterIds == null ? String.valueOf(acctOrgId)
                    : String.valueOf(acctOrgId).concat(String.valueOf(costObject.getLong("costcenter.id")));
            existCostObjectMap.computeIfAbsent(key, k -> new HashMap<>(16))
                    .put(getCostObjectHashCode(costObject, costObjectFields, ","), costObject);
        }
        return existCostObjectMap;
    }

    /** The hash of a bill's values of the fields, equal for equal values whatever their form. */
    public static int getCostObjectHashCode(DynamicObject bill, String costObjectFields, String separator) {
        List<Object> values = new ArrayList<>();
        for (String field : costObjectFields.split(separator)) {
            if (!field.trim().isEmpty()) {
                values.add(bill.get(field.trim()));
            }
        }
        return hash(values);
    }

    /**
     * The hash of a source row's values of the source fields that the rule mapping (cost object
     * field -> source field) names, equal to the hash of a cost object with the same values.
     */
    public static int getCostObjectHashCodeBySrcBill(DynamicObject srcBill, Map<String, String> ruleMapping) {
        if (ruleMapping == null) {
            return 0;
        }
        List<Object> values = new ArrayList<>();
        ruleMapping.values().forEach(srcField -> values.add(srcBill.get(srcField)));
        return hash(values);
    }

    private static int hash(List<Object> values) {
        StringJoiner joiner = new StringJoiner("@");
        values.forEach(value -> joiner.add(getComparableValue(value)));
        return joiner.toString().hashCode();
    }

    /** Whether two values are the same whatever their form: a reference or its id, 5 or 5.00, a date or its time. */
    public static boolean isSameValue(Object one, Object other) {
        return getComparableValue(one).equals(getComparableValue(other));
    }

    private static String getComparableValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value == null ? "" : value.toString();
    }

    /** material master id@bomversion@auxpty of the org's cost objects, audited ones only if asked. */
    public static Map<String, List<String>> getExistCostObjectMaterialMap(Long acctOrgId, List<Long> costCenterIds, boolean onlyAudited) {
        List<QFilter> filters = getFilters(acctOrgId, costCenterIds);
        if (onlyAudited) {
            filters.add(new QFilter("billstatus", "=", "C"));
        }
        return getMaterialMap(acctOrgId, filters, null);
    }

    /** material master id@bomversion@auxpty@ the period for sca, the production number otherwise. */
    public static Map<String, List<String>> getExistCostObjectMaterialMapForFP(Long acctOrgId, List<Long> costCenterIds, String appNum) {
        List<QFilter> filters = getFilters(acctOrgId, costCenterIds);
        filters.add(new QFilter("appnum", "=", appNum));
        return getMaterialMap(acctOrgId, filters, "sca".equals(appNum) ? "period" : "producenum");
    }

    private static Map<String, List<String>> getMaterialMap(Long acctOrgId, List<QFilter> filters, String fourthField) {
        Map<String, List<String>> materialMap = new HashMap<>(16);
        for (DynamicObject costObject : load(filters)) {
            String value = costObject.getLong("material.masterid") + "@" + costObject.getLong("bomversion") + "@" + costObject.getLong("auxpty");
            if (fourthField != null) {
                value = value + "@" + costObject.getString(fourthField);
            }
            materialMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costObject.getLong("costcenter.id"))), k -> new ArrayList<>())
                    .add(value);
        }
        return materialMap;
    }

    private static List<QFilter> getFilters(Long acctOrgId, List<Long> costCenterIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", acctOrgId));
        if (costCenterIds != null) {
            filters.add(new QFilter("costcenter", "in", costCenterIds));
        }
        return filters;
    }

    private static DynamicObject[] load(List<QFilter> filters) {
        return BusinessDataServiceHelper.load(COST_OBJECT, "id", filters.toArray(new QFilter[0]));
    }

    /**
     * The cost object rules (cad_costobjectrule) of the orgs, keyed org@costcenter@calmethod@dimension,
     * or org@calmethod@dimension for a rule of the whole org.
     */
    public static Map<String, DynamicObject> getCostObjectRules(Collection<Long> orgIds) {
        Map<String, DynamicObject> rules = new HashMap<>(16);
        for (DynamicObject rule : BusinessDataServiceHelper.load("cad_costobjectrule", "id", new QFilter[]{new QFilter("org", "in", orgIds)})) {
            String costCenter = CadEmptyUtils.isEmpty(rule.getLong("costcenter")) ? "" : rule.getLong("costcenter") + "@";
            rules.put(rule.getLong("org") + "@" + costCenter + rule.getString("calmethod") + "@" + rule.getLong("costcalcdimension"), rule);
        }
        return rules;
    }

    /**
     * The config's cost object rule mapping (cost object field -> source field), from its rule
     * entry; with skipUnmapped, rows that name no source field are left out.
     */
    public static Map<String, String> getCollConfigRuleMappingMap(DynamicObject config, Boolean skipUnmapped) {
        Map<String, String> ruleMapping = new LinkedHashMap<>(16);
        for (DynamicObject rule : config.getDynamicObjectCollection("ruleentryentity")) {
            String srcField = rule.getString("srcfield");
            if (!Boolean.TRUE.equals(skipUnmapped) || !CadEmptyUtils.isEmpty(srcField)) {
                ruleMapping.put(rule.getString("costobjfield"), srcField);
            }
        }
        return ruleMapping;
    }
}
