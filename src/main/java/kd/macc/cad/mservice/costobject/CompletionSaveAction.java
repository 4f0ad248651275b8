/*
 * Persists the collected results in three stages: product group bills, new cost object bills, then
 * updated cost object bills. Product groups are saved first with the "save" operation on
 * cad_productintogroup. If that operation is not fully successful, every new cost object whose
 * productgroup field points to a failed group is removed from the save list and logged with the
 * operation's validation messages, and the context's add count is reduced to match. The remaining
 * new bills are passed to save in one call or in batches. Updates go through SaveServiceHelper,
 * and a summary of counts is written to the collect report.
 */
package kd.macc.cad.mservice.costobject;

import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 归集保存action
 */
public class CompletionSaveAction extends BaseImportDataAction {
    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        getCostObjectContext().getCollectReport().logReportDetail(
                ResManager.loadKDString("成本核算对象归集保存", "CompletionSaveAction_18",
                        "macc-cad-mservice", new Object[0]));
        getCostObjectContext().getCostObjectArgs().getProgressId();

        List<DynamicObject> costObjectBills = getCostObjectContext().getCostObjectBills();

        List<DynamicObject> productGroups = getCostObjectContext().getProductGroups();

        List<DynamicObject> updateCostObjectBills = getCostObjectContext().getUpdateCostObjectBills();

        int proGroupNum = 0;
        //若产品组存在，则先保存产品组单据
        if (!CadEmptyUtils.isEmpty(productGroups)) {
            // Orders product groups by ascending id before they are submitted to the save
            // operation.
            productGroups.sort(Comparator.comparingLong(group -> group.getLong("id")));
            OperationResult result = OperationServiceHelper.executeOperate("save", "cad_productintogroup",
                    productGroups.toArray(new DynamicObject[0]),
                    OperateOption.create());
            // Counts only the groups that saved, and is set whether or not the operation as a
            // whole succeeded.
            proGroupNum = result.getSuccessPkIds().size();
            if (!result.isSuccess()) {
                // 保存失败的单据
                List<Object> successPkIds = result.getSuccessPkIds();
                // After the successful ids are removed as strings, the remaining bill-number keys
                // are the failed group ids. For example, keys {"1","2"} with success [1] leave
                // {"2"}, so the failed set is {2}.
                Map<Object, String> idBillNoMap = result.getBillNos();
                for (Object successPkId : successPkIds) {
                    idBillNoMap.remove(successPkId.toString());
                }
                //需要删除的产品组单据对应的成本核算对象集合
                Set<Object> idSet = idBillNoMap.keySet();
                Set<Long> pks = Sets.newHashSetWithExpectedSize(idSet.size());
                for (Object id : idSet) {
                    pks.add(Long.parseLong(id.toString()));
                }
                // Cost objects are matched to failed groups through their productgroup long value;
                // these are dropped so no object is saved pointing to a group that failed to save.
                Set<DynamicObject> needDelCostObject = costObjectBills.stream()
                        .filter(costObject -> pks.contains(costObject.getLong("productgroup")))
                        .collect(Collectors.toSet());
                //从待保存列表里面删除需要删除的成本核算对象
                costObjectBills.removeAll(needDelCostObject);
                //记录错误信息
                Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getCostObjectContext()
                        .getConfigSrcAndTargetBillsMap();
                // Maps each source row's entryId to its bill type across all configs, so each
                // error key can be rebuilt as number@row@billtype; a missing entry gives an empty
                // bill type.
                Map<Long, String> probillAndSrcMap = new HashMap<>(16);
                for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
                    Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                    Set<DynamicObject> srcObjects = srcAndTargetBillsMap.keySet();
                    srcObjects.forEach(src -> probillAndSrcMap.put(src.getLong("entryId"), src.getString("billtype")));
                }
                for (DynamicObject costObject : needDelCostObject) {
                    String srcBillNumber = costObject.getString("srcbillnumber");
                    int srcBillRow = costObject.getInt("srcbillrow");
                    long probill = costObject.getLong("probill");
                    String billtype = probillAndSrcMap.get(probill) == null ? "" : probillAndSrcMap.get(probill);
                    // Every dropped cost object gets the same message, built from all validation
                    // errors of the group save.
                    getCostObjectContext()
                            .logErrorMsg(srcBillNumber.concat("@").concat(String.valueOf(srcBillRow))
                                    .concat("@").concat(billtype), generateValidateErrMessage(result));
                }

                getCostObjectContext().setAddNum(getCostObjectContext().getAddNum() - needDelCostObject.size());

            }
        }

        List<String> billNos = costObjectBills.stream()
                .map(bill -> bill.getString("billno")).collect(Collectors.toList());

        logger.info("成本核算对象按规则引入-引入的归集单编号：{}", billNos);

        int addObjNum = 0;
        int updateObjNum = 0;

        String desc = ResManager.loadKDString("保存成功成本核算对象【%1$s】个；保存/更新成功产品组【%2$s】个；更新成功【%3$s】个成本核算对象。",
                "CompletionSaveAction_24", "macc-cad-mservice", new Object[0]);

        String descEca = ResManager.loadKDString("保存成功成本核算对象【%1$s】个；更新成功【%2$s】个成本核算对象。",
                "CompletionSaveAction_25", "macc-cad-mservice", new Object[0]);

        refreshProgress(ResManager.loadKDString("保存归集的数据", "CompletionSaveAction_4",
                "macc-cad-mservice", new Object[0]), 1,
                0, true);

        int saveSize = costObjectBills.size();
        //批次大小
        int batchSize = 300;
        // Up to 900 bills go to save in a single call. Above that, bills go in slices of 300; for
        // 1000 bills, 1000/300+1 gives 4 slices: 0–300, 300–600, 600–900 and 900–1000.
        if (saveSize <= batchSize * 3) {
            save(costObjectBills);
        } else {
            int batchCount = saveSize / batchSize + 1;
            for (int i = 0; i < batchCount; i++) {
                int startCount = i * batchSize;
                int endCount = (i + 1) * batchSize;
                if (i == batchCount - 1) {
                    endCount = saveSize;
                }

                // Each slice is a subList view of the save list, not a copy.
                List<DynamicObject> batchBillList = costObjectBills.subList(startCount, endCount);

                save(batchBillList);
            }
        }

        // Reports the size of the list after any failed-group removals.
        addObjNum = saveSize;

        if (!CadEmptyUtils.isEmpty(updateCostObjectBills)) {
            Object[] upObjIds = SaveServiceHelper.save(updateCostObjectBills.toArray(new DynamicObject[0]));

            // The update count is the number of ids returned by the save call.
            updateObjNum = upObjIds.length;
        }

        refreshProgress(ResManager.loadKDString("操作完成，归集结束", "CompletionSaveAction_5",
                "macc-cad-mservice", new Object[0]),
                -1,
                0, false);

        // For the "eca" app the summary omits the product group count.
        if ("eca".equals(getCostObjectContext().getCostObjectArgs().getAppNum())) {
            getCostObjectContext().getCollectReport()
                    .logCheckDesc(String.format(descEca, addObjNum, updateObjNum));
        } else {
            getCostObjectContext().getCollectReport()
                    .logCheckDesc(String.format(desc, addObjNum, proGroupNum, updateObjNum));
        }
    }

    /**
     * Joins every message from all validation results, each followed by CRLF, then strips the
     * final two characters. Messages "a" and "b" give "a\r\nb", and no messages give an empty
     * string.
     */
    private static String generateValidateErrMessage(OperationResult res) {
        List<ValidateResult> validateErrors = res.getValidateResult().getValidateErrors();
        StringBuilder tip = new StringBuilder();
        for (ValidateResult validateRes : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateRes.getAllErrorInfo();
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                String message = errorInfo.getMessage();
                tip.append(message).append("\r\n");
            }
        }

        if (tip.length() > 0) {
            return tip.substring(0, tip.length() - 2);
        }
        return tip.toString();
    }
}
