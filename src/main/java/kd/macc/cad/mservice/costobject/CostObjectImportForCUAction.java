/*
 * Turns the source-to-target bill conversions of every collection config whose calculation method
 * is CU into new cost objects, one per distinct set of dimension values for each accounting org
 * and cost center. doExecute walks the accounting orgs, then the CU configs, then each config's
 * source bills, and drops a bill with a log entry whenever its target bill, cost center, matching
 * rule or required dimension value is missing. It reads the conversion maps and org rules held in
 * the shared cost object context and collects the new objects in a local list. That list is added
 * to the context's cost object bills only after every org is done. checkMulInputField and
 * getDimensionName only feed the failure message for a cost object with an empty dimension field.
 */
package kd.macc.cad.mservice.costobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 收集成本核算对象引入数据-核算方法为CU的归集配置方案
 */
public class CostObjectImportForCUAction extends BaseImportDataAction{
    private Log logger = LogFactory.getLog(CostObjectImportForCUAction.class);

    @Override
    protected void doExecute() {
        CostObjectArgs collectionArgs = getCostObjectContext().getCostObjectArgs();
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        // 收集成本核算对象方案对应的转换规则和目标单据的转换结果,key:转换方案,value:key:源单,value:目标单
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext().getConfigSrcAndTargetBillsMap();
        // 根据转换方案和转换结果重构源单和输出字段的映射关系,key:收集成本核算对象方案ID,value:字段映射
        Map<Long, Map<String, String>> collConfigMappingMap = getCostObjectContext().getCollConfigMappingMap();
        // 生成的成本核算对象
        List<DynamicObject> costObjectItems = new ArrayList<>(1000);
        acctOrgCostCentersMap.forEach((acctOrgId,costCenters) -> {
            Map<String, DynamicObject> objRules = getCostObjectContext().getAcctOrgObjRules();
            // The lookup key is the org ID as text followed directly by the CU enum value, so for
            // org 100 it is "100" plus that value; orgs with no CU cost centers are skipped whole.
            List<Long> acctOrgCUCostCenters = getCostObjectContext().getAcctOrgCalmethodCostCenters().get(acctOrgId + CostObjectEnum.BIZTYPE_CU.getValue());
            if (CadEmptyUtils.isEmpty(acctOrgCUCostCenters)) {
                logger.info("核算组织:{},没有其他法下的成本中心，成本核算对象引入结束！", acctOrgId);
                return;
            }
            // 记录CU核算方法下的成本中心
            getCostObjectContext().getCollectReport().setCuCostCenters(acctOrgCUCostCenters);
            /*
               key:核算组织+成本中心
               value:key:核算维度值字段hashcode值
               value:成本核算对象信息
             */
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap = new HashMap<>(16);
            for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourceBill = config.getString("sourcebill.id");
                // Configs for any other calculation method are left alone, so only CU configs
                // produce objects here.
                if (!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))) {
                    continue;
                }
                // 数据处理
                refreshProgress(String.format(ResManager.loadKDString("正在归集配置方案【%s】的数据...", "CostObjectImportForCUAction_0",
                        "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
                getCostObjectContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象",
                                "CostObjectImportForCUAction_1",  "macc-cad-mservice", new Object[0]),
                        config.getString("number")));
                // 源单与目标单的映射，实际关系为1对1
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // The keys are copied into a list so the bills can be walked while the map is
                // still used to look up each target bill.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                // 构建核算维度：
                // 直接获取核算维度
                DynamicObject costCalcDimension = config.getDynamicObject("costcalcdimension");
                // The dimension string is the calc rule followed by each entry field plus a comma;
                // with an empty calc rule and fields "material" and "lot" it becomes
                // "material,lot,".
                String dimension = costCalcDimension.getString("calcrule");
                DynamicObjectCollection entryentity =  costCalcDimension.getDynamicObjectCollection("entryentity");
                for(DynamicObject entry:entryentity){
                    dimension = dimension.concat(entry.getString("field")).concat(",");
                }
                // An empty result means there are no dimension fields to hash or check, so the
                // config is reported as a tip and skipped.
                if (CadEmptyUtils.isEmpty(dimension)) {
                    getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示",  "CostObjectImportForCUAction_2", "macc-cad-mservice", new Object[0]),
                            String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
                            "CostObjectImportForCUAction_3", "macc-cad-mservice", new Object[0]),config.getString("number")));
                    continue;
                }

                // 获取归集配置方案的字段映射关系
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // The same field set drives the hash of each target bill, the loading of existing
                // objects and the required-field check, so all three compare the same dimensions.
                Set<String> costObjectFieldSet = CostObjectHelper.getCostObjectFields(dimension);
                String costObjectFields = String.join(",", costObjectFieldSet);
                // 基础资料类维度信息
                Map<String, Map<String, String>> baseDataInfoMap = getBaseDataInfoMap(srcAndTargetBillsMap, configMappingMap,sourceBill);
                // 加载已经生成成本核算对象数据
                CostObjectHelper.getExistCostObjectMap(acctOrgId, acctOrgCUCostCenters, costObjectFields, collectionArgs.getAppNum())
                        .forEach((orgCostCenter, costObjects) -> existCostObjectMap.computeIfAbsent(orgCostCenter, p -> new HashMap<>()).putAll(costObjects));
                int count = 0;
                for (DynamicObject srcBill:srcBills) {
                    // 获取当前源单的目标单据
                    DynamicObject targetBillColl = srcAndTargetBillsMap.get(srcBill);
                    // 源单没有转换
                    if (targetBillColl == null) {
                        // Errors are keyed by bill number, entry sequence and bill type joined
                        // with "@", so each source row gets its own error entry.
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                        .concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的成本核算对象单据",
                                        "CostObjectImportForCUAction_12", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // 目标单没有成本中心，跳过
                    Long costCenterId = targetBillColl.getLong("costcenter.id");
                    if (CadEmptyUtils.isEmpty(costCenterId)) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                        .concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心",
                                        "CostObjectImportForCUAction_13", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // 成本中心必须是CU核算方法下的成本中心
                    if (!acctOrgCUCostCenters.contains(costCenterId)) {
                        continue;
                    }
                    // 如果已经存在相同核算维度的核算对象,则不再生成
                    int code = CostObjectHelper.getCostObjectHashCode(targetBillColl, costObjectFields, ",");
                    // The cache key is the org ID followed directly by the cost center ID with no
                    // separator: org 100 and cost center 200 give "100200", the same form used
                    // when caching new objects below.
                    Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)));
                    if (!CadEmptyUtils.isEmpty(costObjects) && costObjects.containsKey(code)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示",  "CostObjectImportForCUAction_2", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】已生成成本核算对象，不再生成",
                                        "CostObjectImportForCUAction_14", "macc-cad-mservice", new Object[0]),
                                 srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // 获取源单对应的成本核算对象规则
                    //先根据成本中心、核算方法、成本核算维度查询，查询不到的话根据核算方法、核算维度再次查询
                    String key = String.valueOf(acctOrgId).concat("@").concat(String.valueOf(costCenterId)).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                    DynamicObject rule = objRules.get(key);
                    if (rule == null) {
                        key = String.valueOf(acctOrgId).concat("@").concat(config.getString("calmethod")).concat("@").concat(config.getString("costcalcdimension.id"));
                        rule = objRules.get(key);
                    }
                    // With neither rule found the row is an error and not a tip, since no cost
                    // object can be built without a rule.
                    if (rule == null) {
                        getCostObjectContext().logErrorMsg(srcBill.getString("billno").concat("@").concat(srcBill.getString("entryseq"))
                                        .concat("@").concat(srcBill.getString("billtype")),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本核算对象规则",
                                        "CostObjectImportForCUAction_15", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        continue;
                    }
                    // 生成成本核算对象
                    DynamicObject costObject = generateDimensionCostObjectBySrcBill(acctOrgId,srcBill,targetBillColl, rule,baseDataInfoMap);
                    if (costObject == null) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示",  "CostObjectImportForCUAction_2", "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】生成成本核算对象失败",
                                        "CostObjectImportForCUAction_16", "macc-cad-mservice", new Object[0]),
                                srcBill.getString("billno"), srcBill.getString("entryseq")));
                        logger.info("核算组织:{},成本中心:{},规则:{}未生成成本核算对象,根据物料生成成本核算对象结束!", acctOrgId, costCenterId, rule.getLong("id"));
                        continue;
                    }
                    // 验证核算维度字段必填情况，输出为空的核算维度字段和核算维度名称
                    String mulInputField = checkMulInputField(costObjectFieldSet, costObject);
                    if (!CadEmptyUtils.isEmpty(mulInputField)) {
                        getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示", "CostObjectImportForCUAction_2",
                                "macc-cad-mservice", new Object[0]),
                                String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】生成成本核算对象失败,【%3$s】为空", "CostObjectImportForCUAction_17",
                                        "macc-cad-mservice", new Object[0]),
                                        srcBill.getString("billno"), srcBill.getString("entryseq"), getDimensionName(mulInputField)));
                        logger.info("核算组织:{},成本中心:{},规则:{}未生成成本核算对象,核算维度字段:{}为空!",
                                acctOrgId, costCenterId, rule.getLong("id"), mulInputField);
                        continue;
                    }
                    // Only objects that passed every check are counted, so the per-config total
                    // logged below equals the objects added by this config.
                    count++;
                    // 缓存新增的核算对象
                    existCostObjectMap.computeIfAbsent(String.valueOf(acctOrgId).concat(String.valueOf(costCenterId)),p -> new HashMap<>()).put(code, costObject);
                    // 处理数据
                    costObjectItems.add(costObject);
                }
                getCostObjectContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案【%1$s】- 生成成本核算对象【%2$s】个。",
                        "CostObjectImportForCUAction_18", "macc-cad-mservice", new Object[0]),config.getString("number"),count));
                // 数据处理
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "CostObjectImportForCUAction_10",
                        "macc-cad-mservice", new Object[0]), config.getString("number")), 1, 0, true);
            }
        });
        // New objects reach the shared context only here, after all orgs and configs have been
        // processed.
        getCostObjectContext().getCostObjectBills().addAll(costObjectItems);
    }

    /**
     * 校验核算维度字段必填
     * @param costObjectFieldSet 核算维度字段
     * @param costObject 核算对象
     * @return String 为空的核算维度字段
     */
    private String checkMulInputField(Set<String> costObjectFieldSet, DynamicObject costObject) {
        // Returns the first field in the set's iteration order whose value is null or empty, or
        // null when every field is filled. Fields "bomversion" and "auxpty" may stay empty.
        // Emptiness is judged by CadEmptyUtils for DynamicObject, Long, Integer and String values,
        // and a non-null value of any other type passes.
        String mulInputField = null;
        for (String costObjectField : costObjectFieldSet) {
            if ("bomversion".equals(costObjectField)) {
                continue;
            }
            if ("auxpty".equals(costObjectField)) {
                continue;
            }
            Object costObjectValue = costObject.get(costObjectField);
            if (costObjectValue == null) {
                mulInputField = costObjectField;
                break;
            }
            if ((costObjectValue instanceof DynamicObject)
                    && CadEmptyUtils.isEmpty((DynamicObject) costObjectValue)) {
                mulInputField = costObjectField;
                break;
            }
            if ((costObjectValue instanceof Long)
                    && CadEmptyUtils.isEmpty((Long) costObjectValue)) {
                mulInputField = costObjectField;
                break;
            }
            if ((costObjectValue instanceof Integer)
                    && CadEmptyUtils.isEmpty((Integer) costObjectValue)) {
                mulInputField = costObjectField;
                break;
            }
            if ((costObjectValue instanceof String)
                    && CadEmptyUtils.isEmpty((String) costObjectValue)) {
                mulInputField = costObjectField;
                break;
            }
        }
        return mulInputField;
    }

    /**
     * 根据核算维度字段获取核算维度名称
     * @param costObjectField 核算维度字段
     * @return String 核算维度名称
     */
    private String getDimensionName(String costObjectField) {
        // Maps a dimension field code to the display name of its CostObjectEnum rule, for the "is
        // empty" message. "srcbillnumber" is the only lowercase code matched. A null or empty
        // code, or one with no case such as "material", gives an empty name, so the message then
        // shows no name.
        String dimensionName = "";
        if (CadEmptyUtils.isEmpty(costObjectField)) {
            return dimensionName;
        }
        switch (costObjectField) {
            case "srcbillnumber" :
                dimensionName = CostObjectEnum.COST_BOJ_RULE_YDDH.getName();
                break;
            case "YDHH" :
                dimensionName = CostObjectEnum.COST_BOJ_RULE_YDHH.getName();
                break;
            case "CP" :
                dimensionName = CostObjectEnum.COST_BOJ_RULE_CP.getName();
                break;
            case "XMH" :
                dimensionName = CostObjectEnum.COST_BOJ_RULE_XMH.getName();
                break;
            case "GZH" :
                dimensionName = CostObjectEnum.COST_BOJ_RULE_GZH.getName();
                break;
            case "PZH" :
                dimensionName = CostObjectEnum.COST_BOJ_RULE_PZH.getName();
                break;
            case "SCBH" :
                dimensionName = CostObjectEnum.COST_BOJ_RULE_SCBH.getName();
                break;
            case "PH" :
                dimensionName = CostObjectEnum.COST_BOJ_RULE_PH.getName();
                break;
            default:
                break;
        }
        return dimensionName;
    }
}
