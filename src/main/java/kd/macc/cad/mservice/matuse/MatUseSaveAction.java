/*
 * Runs as the last action of every run: it turns the transfer's kept source rows into keys, marks
 * each existing bill without a matching key for deletion, then deletes those and saves both bill
 * lists inside one transaction. After the commit it resolves the multi-part cost centers and logs
 * the counts.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;

/**
 * Saves the material-use bills of the run and, in the same transaction, deletes the existing
 * collect bills that no import action took up and whose source row is gone.
 */
public class MatUseSaveAction extends AbstractMatUseAction {

    private static final Log logger = LogFactory.getLog(MatUseSaveAction.class);

    @Override
    protected void doExecute() {
        MatUseContext context = getMatUseContext();
        context.getCollectReport().logReportDetail(
                ResManager.loadKDString("保存归集到的材料耗用归集单", "MatUseSaveAction_1", "macc-cad-mservice"));
        refreshProgress(ResManager.loadKDString("保存归集的数据", "MatUseSaveAction_2", "macc-cad-mservice"), 1, 0, true);
        // 源单仍在的归集单（如其配置没有成本核算对象维度而跳过）保留，只删除源单已不存在的
        Set<String> srcBillKeys = new HashSet<>(16);
        // Keys use the same billno-sourceid form as the existing-bill map: a target numbered B1
        // from source row 55 gives "B1-55", which keeps the stored bill keyed "B1-55".
        context.getConfigSrcAndTargetBillsMap().values().forEach(srcAndTargetBills -> srcAndTargetBills.forEach(
                (srcBill, targetBill) -> {
                    // A source row without a target keeps no stored bill.
                    if (targetBill != null) {
                        srcBillKeys.add(targetBill.getString("billno") + "-" + srcBill.getString("id"));
                    }
                }));
        List<Object> deleteIds = new ArrayList<>();
        // In a system import run this map is never filled, so nothing is deleted there.
        for (Map.Entry<String, DynamicObject> exist : context.getIdEntryIdCompleteMap().entrySet()) {
            if (srcBillKeys.contains(exist.getKey())) {
                continue;
            }
            deleteIds.add(exist.getValue().getPkValue());
            logger.info("源单已不存在，删除材料耗用归集单：{}", exist.getKey());
        }
        // The delete and both saves share one transaction: a RuntimeException marks it for
        // rollback and is rethrown, and the handle is closed on every path.
        TXHandle txHandle = TX.required();
        try {
            if (!deleteIds.isEmpty()) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(
                        getEntity(context.getMatUseArgs().getAppNum())), deleteIds.toArray());
            }
            saveInBatches(context.getNewBillList());
            saveInBatches(context.getMatUseBills());
        } catch (RuntimeException e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        refreshProgress(ResManager.loadKDString("操作完成，归集结束", "MatUseSaveAction_3", "macc-cad-mservice"), -1, 0, false);
        // 保存后处理成本对象的多成本中心
        MultiPartCcHelper.resolveMultipartCc(context.getCostObjCcSet());
        // The saved count covers both lists; the delete count is the number of ids collected
        // above.
        context.getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
                "【%1$s】条材料耗用归集单保存成功（新增【%2$s】条，更新【%3$s】条），删除来源已不存在的归集单【%4$s】条。",
                "MatUseSaveAction_4", "macc-cad-mservice"),
                context.getNewBillList().size() + context.getMatUseBills().size(), context.getAddNum(),
                context.getUpdateNum(), deleteIds.size()));
    }

    /** Up to 900 bills go in one save; more are saved 300 at a time. */
    private void saveInBatches(List<DynamicObject> bills) {
        // 900 bills go in a single save, while 901 are saved as 300, 300, 300 and 1, each batch a
        // subList view of the same list.
        int batchSize = 300;
        if (bills.size() <= batchSize * 3) {
            save(bills);
            return;
        }
        for (int start = 0; start < bills.size(); start += batchSize) {
            save(bills.subList(start, Math.min(start + batchSize, bills.size())));
        }
    }
}
