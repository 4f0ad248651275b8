/*
 * Builds the fee bills to save and the old bills to delete for one import run. Existing bills of
 * the org, cost accounts, app, periods and cost centers are queried and keyed by eight dimensions.
 * Each config's prepared bills then get their cost center and cost object resolved and are grouped
 * under the same key layout; a key already claimed by an earlier config is skipped. Each group,
 * split into parts of at most 85 bills when larger, goes to createBills, which sums the amounts,
 * decides against the existing bills and fills one merged bill. Results land in the context's bill
 * list and delete set.
 */
package kd.macc.cad.mservice.mfgfee;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Merges prepared fee bills by dimension and drops groups that total zero or match an existing
 * bill. Existing bills that differ, or whose group now totals zero, are queued for deletion so they
 * are replaced.
 */
public class MfgFeeImportDataConfigAction extends AbstractMfgFeeAction {

    private static final Log logger = LogFactory.getLog(MfgFeeImportDataConfigAction.class);
    
    /**
     * Base fields of the existing-bill query; config mapping fields are appended to it.
     */
    private static final String selectFields = "id,org,costaccount,manuorg,period,costcenter,expenseitem,totalamount,currency,productgroup,costobject,"
            + "bookdate,outsourcetype,srcbilltype,srcbillid";

    /**
     * A group with more than this many bills is split by Lists.partition, and each part is merged
     * into its own bill. For example, 200 bills give parts of 85, 85 and 30, so three bills.
     */
    private static final Integer BATCH_SIZE = 85;

    @Override
    protected void doExecute() {
        MfgFeeArgs mfgFeeArgs = getMfgFeeContext().getMfgFeeArgs();
        long orgId = mfgFeeArgs.getAccountOrgId();
        String appNum = mfgFeeArgs.getAppNum();
        List<Long> costCenterIds = mfgFeeArgs.getCostCenterIds();
        // Full cost center objects by id. createBills sets them on the merged bill and reads their
        // org duty, so every key's cost center must be among these ids.
        Map<Long,DynamicObject> costCenterDyMap = new HashMap<>(16);
        MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_costcenter");
        DynamicObject[] costCenterArr = BusinessDataServiceHelper.load(costCenterIds.toArray(), dt);
        for(DynamicObject costCenterDy : costCenterArr) {
            costCenterDyMap.put(costCenterDy.getLong("id"), costCenterDy);
        }
        Map<Long, Long> costAccountPeriodMap = mfgFeeArgs.getCostAccountPeriodMap();
        Map<Long, Long> costAccountCurrencyMap = mfgFeeArgs.getCostAccountCurrencyMap();
        Map<String,List<DynamicObject> > saveMfgFeeBillsMap = new HashMap<>(16);
        Set<String> dimensionKeySet = new HashSet<>(16);
        Map<String,String> srcSysMap = new HashMap<>(16);
        Map<Long, Set<String>> costAccountBillTypeMap = getMfgFeeContext().getCostAccountBillTypeMap();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getMfgFeeContext().getConfigSrcAndTargetBillsMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getMfgFeeContext().getCollConfigMappingMap();
        //补充制造费用对比字段
        StringBuffer otherFields = new StringBuffer();
        // Union of the mapped field keys of every config, used as the comparison fields. A key
        // whose text already occurs in selectFields is not appended to the query.
        Set<String> targetFieldSet = new HashSet<>(16);
        for(Map<String, String> configMappingMap: collConfigMappingMap.values()) {
            for(String configKey:configMappingMap.keySet()) {
                targetFieldSet.add(configKey);
                if(!selectFields.contains(configKey)) {
                    otherFields.append(",").append(configKey);
                }
            }
        }
        String queryFields = selectFields;
        if(!StringUtils.isBlank(otherFields)) {
            queryFields += otherFields;
        }
        Set<Long> costAccountIds = mfgFeeArgs.getCostAccountIds();
        // Only bills of this org, its cost accounts and app, the cost accounts' periods and the
        // chosen cost centers are candidates for comparison or deletion.
        QFilter qf = new QFilter("org", "=", orgId);
        qf.and("costaccount", "in", costAccountIds);
        qf.and("appnum", "=", appNum);
        qf.and("period", "in", costAccountPeriodMap.values());
        qf.and("costcenter", "in", costCenterIds);
        DynamicObjectCollection existMfgFeeBills = QueryServiceHelper.query("cad_mfgfeebill",queryFields,new QFilter[]{qf});
        Map<String,List<DynamicObject>> existMfgMap = new HashMap<>(16);
        if (!CadEmptyUtils.isEmpty(existMfgFeeBills)) {
            existMfgFeeBills.forEach(existBill -> {
                // Field order must match mergeBillKey below, or no existing bill is ever found.
                // The query returns reference fields as plain ids, so those parts print as numbers
                // in both keys.
                String dimensionBillKey = String.format("%s@%s@%s@%s@%s@%s@%s@%s",
                        existBill.get("org"), existBill.get("costaccount"), existBill.get("period"), existBill.get("costcenter"),
                        existBill.get("srcbilltype"), existBill.get("expenseitem"), existBill.get("srcbillid"), existBill.get("costobject"));
                // A group split earlier was saved as several bills of one key; all are kept.
                existMfgMap.computeIfAbsent(dimensionBillKey, k -> new ArrayList<>()).add(existBill);
            });
        }
        Map<Long,Map<String, String>> collConfigRuleMappingMap = getMfgFeeContext().getCollConfigRuleMappingMap();
        for (Map.Entry<DynamicObject,Map<DynamicObject,DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
            DynamicObject config = configSrcAndTargetBill.getKey();
            String sourceBill = config.getString("sourcebill.id");
            // Maps a source entity number to the id of its app. It is looked up once per entity
            // and later stored as the bill's source system.
            if (!srcSysMap.containsKey(sourceBill)) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(sourceBill);
                String sourceSysId = AppMetadataCache.getAppInfo(type.getAppId()).getId();
                srcSysMap.put(sourceBill, sourceSysId);
            }
            Map<String, String> configRuleMappingMap = collConfigRuleMappingMap.get(config.getLong("id"));
            Map<String, Map<Integer, DynamicObject>> existCostObjectMap = new HashMap<>(16);
            // With no rule mapping, existCostObjectMap stays empty, no cost object is found and
            // costObjectId stays 0 in the key.
            if (!CadEmptyUtils.isEmpty(configRuleMappingMap)) {
                String costObjectFields = String.join(",", configRuleMappingMap.keySet());
                existCostObjectMap = CostObjectHelper.getExistCostObjectMap(orgId,costCenterIds,costObjectFields, appNum);
            }
            Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
            // Keys of this config join dimensionKeySet only after its loop. Bills of one config
            // that share a key therefore all merge, while a later config reaching that key is
            // skipped.
            Set<String> tempDimensionKeySet = new HashSet<>(16);
            for (Map.Entry<DynamicObject,DynamicObject> srcAndTargetBills : srcAndTargetBillsMap.entrySet()) {
                DynamicObject srcBill = srcAndTargetBills.getKey();
                DynamicObject mfgFeeBill = srcAndTargetBills.getValue();
                long costAccountId = mfgFeeBill.getLong("costaccount");
                String srcBillType = mfgFeeBill.getString("srcbilltype");
                // Recorded before any skip, so a type is listed even when its row is dropped
                // below.
                costAccountBillTypeMap.computeIfAbsent(costAccountId, s -> new HashSet<>(16)).add(srcBillType);
                Object costCenter = mfgFeeBill.get("costcenter");
                long costCenterId;
                // The cost center may be a raw id or a reference object; a row with no reference
                // is left out.
                if (costCenter instanceof Long) {
                    costCenterId = (long) costCenter;
                } else {
                    DynamicObject costCenterDy = mfgFeeBill.getDynamicObject("costcenter");
                    if (costCenterDy == null) {
                        continue;
                    }
                    costCenterId = costCenterDy.getLong("id");
                }
                // Unboxing requires a period for every cost account; a missing one throws.
                long periodId = costAccountPeriodMap.get(costAccountId);
                long expenseItemId = mfgFeeBill.getLong("expenseitem");
                long sourceBillId = mfgFeeBill.getLong("srcbillid");
                // code hashes the source bill's rule-mapped field values. Existing cost objects
                // are found first by org id and cost center id joined as text, for example 100 and
                // 25 give "10025", and then by that code.
                int code = CostObjectHelper.getCostObjectHashCodeBySrcBill(srcBill, configRuleMappingMap);
                //判断成本对象是否存在，若存在则赋值
                Map<Integer, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(orgId).concat(String.valueOf(costCenterId)));
                DynamicObject costObject = costObjects == null ? null : costObjects.get(code);
                long costObjectId = 0L;
                if (costObject != null) {
                    mfgFeeBill.set("costobject", costObject);
                    costObjectId = costObject.getLong("id");
                    mfgFeeBill.set("costobject_id", costObjectId);
                }
                // Uses the same layout as dimensionBillKey, with the config's source entity in the
                // srcbilltype place and 0 when no cost object was found. Only bills equal in all
                // eight parts merge.
                String mergeBillKey = String.format("%s@%s@%s@%s@%s@%s@%s@%s", orgId, costAccountId, periodId, costCenterId,
                        sourceBill,expenseItemId, sourceBillId, costObjectId);
                if (dimensionKeySet.contains(mergeBillKey)) {
                    logger.info("归集配置单:{} 对应的源单数据已被其他配置单引入，不重复引入，引入维度:{}",config.getString("id"),mergeBillKey);
                    continue;
                }
                //保存归集单
                saveMfgFeeBillsMap.computeIfAbsent(mergeBillKey,s -> new ArrayList<>()).add(mfgFeeBill);
                tempDimensionKeySet.add(mergeBillKey);
            }
            dimensionKeySet.addAll(tempDimensionKeySet);
        }
        List<DynamicObject> saveMfgFeeBillList = new ArrayList<>();
        for(Map.Entry<String,List<DynamicObject>> saveMfgFeeBillEntry : saveMfgFeeBillsMap.entrySet()) {
            String mergeKey = saveMfgFeeBillEntry.getKey();
            List<DynamicObject> saveMfgFeeBills = saveMfgFeeBillEntry.getValue();
            logger.info("开始处理合单,合单维度:{}, 单据数量:{}",mergeKey, saveMfgFeeBillsMap.size());
            // The whole key's existing bills are removed from existMfgMap and queued for deletion
            // first. Each part then meets no existing bill in createBills and always yields a new
            // bill.
            if(saveMfgFeeBills.size() > BATCH_SIZE) {
                // The parts of a split group cannot be matched to the earlier bills of its key, so all of
                // those are replaced.
                List<DynamicObject> existMfgBills = existMfgMap.remove(mergeKey);
                if (existMfgBills != null) {
                    existMfgBills.forEach(bill -> getMfgFeeContext().getDeleteMfgBillIds().add(bill.getLong("id")));
                }
                List<List<DynamicObject>> partitionBills = Lists.partition(saveMfgFeeBills, BATCH_SIZE);
                for (List<DynamicObject> partition : partitionBills) {
                    createBills(mergeKey, targetFieldSet, existMfgMap, srcSysMap, costCenterDyMap, costAccountCurrencyMap, partition,saveMfgFeeBillList);
                }
            } else {
                createBills(mergeKey, targetFieldSet, existMfgMap, srcSysMap, costCenterDyMap, costAccountCurrencyMap, saveMfgFeeBills,saveMfgFeeBillList);
            }
        }
        // Merged bills are appended for the save action, which also deletes the queued ids.
        getMfgFeeContext().getMfgFeeBills().addAll(saveMfgFeeBillList);
    }

    /**
     * Parses the ids back from the key (parts 0 to 5; source bill id and cost object are not
     * re-read) and totals totalamount over the bills. It then drops the group, keeps the existing
     * bill, or turns the group's first bill into the merged bill and appends it to
     * saveMfgFeeBillList.
     */
    private void createBills(String mergeKey, Set<String> targetFieldSet, Map<String, List<DynamicObject>> existMfgMap, Map<String, String> srcSysMap, Map<Long, DynamicObject> costCenterDyMap, Map<Long, Long> costAccountCurrencyMap, List<DynamicObject> saveMfgFeeBills, List<DynamicObject> saveMfgFeeBillList) {
        String[] mergeKeyArr = mergeKey.split("@");
        long orgId = Long.parseLong(mergeKeyArr[0]);
        long costAccountId = Long.parseLong(mergeKeyArr[1]);
        long periodId = Long.parseLong(mergeKeyArr[2]);
        long costCenterId = Long.parseLong(mergeKeyArr[3]);
        String sourceBill = mergeKeyArr[4];
        long expenseItemId = Long.parseLong(mergeKeyArr[5]);
        BigDecimal mergeAmount = BigDecimal.ZERO;
        StringJoiner srcBillId = new StringJoiner("@");
        StringJoiner srcBillNum = new StringJoiner(",");
        // These sets drop repeated source ids and numbers; being hash sets, the order of the
        // joined values is not fixed.
        Set<String> sourceBillIdSet = new HashSet<>(16);
        Set<String> sourceBillNumberSet = new HashSet<>(16);
        for(DynamicObject saveMfgFeeBill :saveMfgFeeBills) {
            mergeAmount = mergeAmount.add(saveMfgFeeBill.getBigDecimal("totalamount"));
            sourceBillIdSet.add(saveMfgFeeBill.getString("srcbillid"));
            sourceBillNumberSet.add(saveMfgFeeBill.getString("srcbillnum"));
        }
        //若合并的单据关键字段之和为0,则不引入制造费用单
        if(mergeAmount.compareTo(BigDecimal.ZERO) == 0) {
            // Earlier bills of the key are stale and deleted.
            existMfgMap.getOrDefault(mergeKey, new ArrayList<>()).forEach(bill -> getMfgFeeContext().getDeleteMfgBillIds().add(bill.getLong("id")));
            return;
        }
        // The first bill carries the merged values; the others contribute only their amounts and
        // source numbers.
        DynamicObject mfgFeeBill = saveMfgFeeBills.get(0);
        boolean isNeedChange = true;
        //判断源单据是否改变，若改变则重新引入制造费用归集单，若存在原有引入记录，则删除
        if(existMfgMap.containsKey(mergeKey)) {
            List<DynamicObject> existMfgBills = existMfgMap.get(mergeKey);
            // Several earlier bills of the key are the parts of a group split before, replaced whole.
            isNeedChange = existMfgBills.size() > 1;
            DynamicObject existMfgBill = existMfgBills.get(0);
            // Reference fields compare by id, amounts compare against the merged total, and other
            // fields by equality. The first difference stops the loop and queues the old bills for
            // deletion.
            for(String fieldKey: targetFieldSet) {
                if(mfgFeeBill.get(fieldKey) instanceof DynamicObject) {
                    // The queried bill holds the reference as an id, so it is compared with the
                    // new reference's id.
                    if(existMfgBill.getLong(fieldKey) != mfgFeeBill.getDynamicObject(fieldKey).getLong("id")) {
                        isNeedChange = true;
                    }
                } else if(mfgFeeBill.get(fieldKey) instanceof  BigDecimal) {
                    if(existMfgBill.getBigDecimal(fieldKey) != null
                            && existMfgBill.getBigDecimal(fieldKey).compareTo(mergeAmount) != 0) {
                        isNeedChange = true;
                    }
                } else if( !Objects.equals(existMfgBill.get(fieldKey), mfgFeeBill.get(fieldKey))){
                    isNeedChange = true;
                }
                if(isNeedChange){
                    break;
                }
            }
            if(isNeedChange) {
                existMfgBills.forEach(bill -> getMfgFeeContext().getDeleteMfgBillIds().add(bill.getLong("id")));
            }
        }
        if(!isNeedChange) {
            logger.info("源单引入数据未发生改变，无需重新引入，引入维度:{}", mergeKey);
            return;
        }
        sourceBillIdSet.forEach(srcBillId::add);
        sourceBillNumberSet.forEach(srcBillNum::add);
        mfgFeeBill.set("srcsys", srcSysMap.get(sourceBill));
        String sourceBillNum = srcBillNum.toString();
        // A zero expense item or cost center ends here without a bill, even if the key's old bills
        // were queued for deletion above.
        if(CadEmptyUtils.isEmpty(expenseItemId)
                ||CadEmptyUtils.isEmpty(costCenterId)) {
            logger.info("费用项目或成本中心为空,源单单号:{}, 费用项目:{}, 成本中心:{}",sourceBillNum,expenseItemId,costCenterId);
            return;
        }
        // Joined source numbers are cut to their first 2000 characters.
        mfgFeeBill.set("srcbillnum", sourceBillNum.length() > 2000 ? sourceBillNum.substring(0,2000):sourceBillNum);
        mfgFeeBill.set("srcbillid", srcBillId.toString());
        mfgFeeBill.set("totalamount", mergeAmount);
        DynamicObject costCenter = costCenterDyMap.get(costCenterId);
        mfgFeeBill.set("costcenter", costCenter);
        // The allocation mode follows the cost center's org duty number: 4 gives C, 5 gives B, and
        // anything else gives A.
        String orgDuty = costCenter.getString("orgduty.number");
        if ("4".equals(orgDuty)) {
            mfgFeeBill.set("allocmold", "C");
        } else if ("5".equals(orgDuty)) {
            mfgFeeBill.set("allocmold", "B");
        } else {
            mfgFeeBill.set("allocmold", "A");
        }
        // Each call adds one row to the multi source-system entry, holding the same app id as
        // srcsys.
        DynamicObjectCollection mulSrcSys = mfgFeeBill.getDynamicObjectCollection("mulsrcsys");
        DynamicObject srcSys = mulSrcSys.addNew();
        srcSys.set("fbasedataid",srcSysMap.get(sourceBill));
        // Id fields are set straight from the key; currency comes from the cost account's entry in
        // costAccountCurrencyMap.
        mfgFeeBill.set("org_id", orgId);
        mfgFeeBill.set("costaccount_id", costAccountId);
        mfgFeeBill.set("period_id", periodId);
        mfgFeeBill.set("expenseitem_id", expenseItemId);
        mfgFeeBill.set("currency_id", costAccountCurrencyMap.get(costAccountId));
        saveMfgFeeBillList.add(mfgFeeBill);
    }
}
