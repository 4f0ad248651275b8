package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OperationResultHelper;

/**
 * Base of the import and save actions: progress, the save of new cost objects, the base data of
 * the dimension fields, and the cost objects built from a converted target row and its rule.
 */
public abstract class BaseImportDataAction extends AbstractCostObjectAction {

    private static final Log logger = LogFactory.getLog(BaseImportDataAction.class);

    private static final String COST_OBJECT = "cad_costobject";

    private static final String PRODUCT_GROUP = "cad_productintogroup";

    /**
     * The fields a cost object takes over from its converted target row, where the config maps
     * them.
     */
    private static final String[] TARGET_FIELDS = {"costcenter", "material", "bomversion", "auxpty", "manuorg",
            "producenum", "period", "srcbillnumber", "srcbillrow", "probill"};

    /**
     * Dimension id to the cost object fields of the dimension.
     */
    private final Map<Long, Set<String>> dimensionFieldsMap = new HashMap<>(16);

    /**
     * Writes the progress of the run to the log (there is no progress bar here).
     */
    protected void refreshProgress(String message, int step, int total, boolean running) {
        logger.info("进度{}：{}", step, message);
    }

    /**
     * Saves new cost objects; a failed save throws with the operation's messages.
     */
    protected void save(List<DynamicObject> costObjects) {
        OperationResult result = OperationServiceHelper.executeOperate("save", COST_OBJECT,
                costObjects.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultHelper.errorMsgHandle(result));
        }
    }

    /**
     * 基础资料类维度信息: the mapped target fields that hold base data, each with the names of
     * its values by id. Empty when the config has no mapping.
     */
    protected Map<String, Map<String, String>> getBaseDataInfoMap(Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
                                                                  Map<String, String> configMappingMap, String sourceBillEntity) {
        if (configMappingMap == null) {
            return new HashMap<>(16);
        }
        return getBaseDataInfoMap(new ArrayList<>(srcAndTargetBillsMap.values()), configMappingMap.keySet());
    }

    /**
     * The fields among the given ones that hold base data on the target rows (rows not converted
     * are null and left out), each with the names of its values by id.
     */
    protected Map<String, Map<String, String>> getBaseDataInfoMap(List<DynamicObject> targetBills, Collection<String> costObjectFieldSet) {
        Map<String, Map<String, String>> baseDataInfoMap = new HashMap<>(16);
        for (DynamicObject targetBill : targetBills) {
            if (targetBill == null) {
                continue;
            }
            for (String field : costObjectFieldSet) {
                Object value = targetBill.get(field);
                if (value instanceof DynamicObject) {
                    baseDataInfoMap.computeIfAbsent(field, k -> new HashMap<>(16)).put(
                            String.valueOf(((DynamicObject) value).getPkValue()), ((DynamicObject) value).getString("name"));
                }
            }
        }
        return baseDataInfoMap;
    }

    /**
     * A cost object of a material method (PZ, FL, SO) from the target row, put in the product
     * group of its org and material.
     */
    protected DynamicObject generateMeterialCostObjectBySrcBill(Long acctOrgId, DynamicObject targetBill, DynamicObject rule) {
        DynamicObject costObject = newCostObject(acctOrgId, targetBill);
        costObject.set("name", targetBill.getString("material.name"));
        costObject.set("productgroup", getProductGroup(acctOrgId, costObject));
        return costObject;
    }

    /**
     * A cost object of the rule's dimension from the source row and its target row: it takes the
     * source bill number, row and entry from the source row, and each dimension field from the
     * target row. Its name joins the dimension values, base data by name.
     */
    protected DynamicObject generateDimensionCostObjectBySrcBill(Long acctOrgId, DynamicObject srcBill, DynamicObject targetBill,
                                                                 DynamicObject rule, Map<String, Map<String, String>> baseDataInfoMap) {
        DynamicObject costObject = newCostObject(acctOrgId, targetBill);
        costObject.set("srcbillnumber", srcBill.getString("billno"));
        costObject.set("srcbillrow", srcBill.getInt("entryseq"));
        costObject.set("probill", srcBill.getLong("entryId"));
        StringJoiner name = new StringJoiner("-");
        for (String field : getDimensionFields(rule.getDynamicObject("costcalcdimension"))) {
            Object value = targetBill.get(field);
            costObject.set(field, value);
            if (value instanceof DynamicObject) {
                value = baseDataInfoMap.getOrDefault(field, new HashMap<>(0)).get(String.valueOf(((DynamicObject) value).getPkValue()));
            }
            if (value != null) {
                name.add(value.toString());
            }
        }
        costObject.set("name", name.toString());
        return costObject;
    }

    /**
     * An eca cost object, built from the dimension as for the other method.
     */
    protected DynamicObject generateCostObjectBySrcBill(Long acctOrgId, DynamicObject srcBill, DynamicObject targetBill,
                                                        DynamicObject rule, Map<String, Map<String, String>> baseDataInfoMap) {
        return generateDimensionCostObjectBySrcBill(acctOrgId, srcBill, targetBill, rule, baseDataInfoMap);
    }

    private DynamicObject newCostObject(Long acctOrgId, DynamicObject targetBill) {
        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject(COST_OBJECT);
        for (String field : TARGET_FIELDS) {
            if (targetBill.get(field) != null) {
                costObject.set(field, targetBill.get(field));
            }
        }
        costObject.set("org", acctOrgId);
        costObject.set("billno", targetBill.getString("billno"));
        costObject.set("appnum", getCostObjectContext().getCostObjectArgs().getAppNum());
        costObject.set("billstatus", "C");
        return costObject;
    }

    /**
     * The fields of a dimension: its calc rule followed by its entry fields, as the CU action
     * builds it.
     */
    private Set<String> getDimensionFields(DynamicObject costCalcDimension) {
        return dimensionFieldsMap.computeIfAbsent(costCalcDimension.getLong("id"), id -> {
            String dimension = costCalcDimension.getString("calcrule") == null ? "" : costCalcDimension.getString("calcrule");
            for (DynamicObject entry : costCalcDimension.getDynamicObjectCollection("entryentity")) {
                dimension = dimension.concat(entry.getString("field")).concat(",");
            }
            return CostObjectHelper.getCostObjectFields(dimension);
        });
    }

    /**
     * The product group of the org and material: one made earlier in this run, the id of a stored
     * one, or a new one (it gets its id when the save action saves it, before the cost objects).
     */
    private Object getProductGroup(Long acctOrgId, DynamicObject costObject) {
        long material = costObject.getLong("material");
        for (DynamicObject group : getCostObjectContext().getProductGroups()) {
            if (group.getLong("org") == acctOrgId && group.getLong("material") == material) {
                return group;
            }
        }
        DynamicObjectCollection stored = QueryServiceHelper.query(PRODUCT_GROUP, "id",
                new QFilter[]{new QFilter("org", "=", acctOrgId), new QFilter("material", "=", material)});
        if (!stored.isEmpty()) {
            return stored.get(0).getLong("id");
        }
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject(PRODUCT_GROUP);
        group.set("org", acctOrgId);
        group.set("material", material);
        group.set("billno", costObject.getString("billno"));
        group.set("billstatus", "C");
        getCostObjectContext().getProductGroups().add(group);
        return group;
    }
}
