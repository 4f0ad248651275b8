/*
 * Applies the import result held in the shared fee context: it deletes the queued bill ids, then
 * runs the platform save operation on the collected fee bills, all inside one required
 * transaction. Any failure marks the transaction for rollback and rethrows, so deletions and saves
 * succeed or fail together. The saved count is written back to the context only on success.
 */
package kd.macc.cad.mservice.mfgfee;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.OperationResultHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 保存
 */
public class CompletionSaveAction extends AbstractMfgFeeAction {

    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        List<DynamicObject> mfgFeeBills = getMfgFeeContext().getMfgFeeBills();
        // Returns only when there is nothing to save and nothing to delete; either one alone still
        // runs the step.
        if (CadEmptyUtils.isEmpty(mfgFeeBills) && CadEmptyUtils.isEmpty(getMfgFeeContext().getDeleteMfgBillIds())) {
            return;
        }
        logger.info("制造费用归集内部系统引入-引入的归集单数量：{}", mfgFeeBills.size());
        Set<Long> deleteBillIds = getMfgFeeContext().getDeleteMfgBillIds();
        TXHandle txHandle = TX.required();
        try {
            if (!CadEmptyUtils.isEmpty(deleteBillIds)) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType("cad_mfgfeebill");
                DeleteServiceHelper.delete(dt, deleteBillIds.toArray());
            }
            int saveSize = mfgFeeBills.size();
            int batchSize = 300;
            // Up to 900 bills are saved in one call; above that, slices of 300 are saved and the
            // last slice takes the remainder. For 1000 bills batchCount is 4, giving 0-300,
            // 300-600, 600-900 and 900-1000.
            if(saveSize <= batchSize * 3){
                save(mfgFeeBills);
            } else {
                int batchCount = saveSize /batchSize + 1;
                for (int i = 0; i < batchCount; i++) {
                    int startCount = i * batchSize;
                    int endCount = (i + 1) * batchSize;
                    if (i == batchCount -1) {
                        endCount = saveSize;
                    }
                    List<DynamicObject> batchBillList = mfgFeeBills.subList(startCount, endCount);
                    save(batchBillList);
                }
            }
        } catch (Exception e) {
           // Rolling back here also undoes the deletions and any batches already saved.
           txHandle.markRollback();
           throw e;
        } finally {
            txHandle.close();
        }
        getMfgFeeContext().setAddNum(mfgFeeBills.size());
    }

    /**
     * A failed save logs the collected messages and throws, which sends doExecute into its
     * rollback branch.
     */
    private void save(List<DynamicObject> mfgFeeBills) {
        OperationResult operateResult = OperationServiceHelper.executeOperate("save", "cad_mfgfeebill",mfgFeeBills.toArray(new DynamicObject[0]), OperateOption.create());
        if (!operateResult.isSuccess()) {
            String errorInfo = OperationResultHelper.errorMsgHandle(operateResult);
            logger.error("保存失败。" + errorInfo);
            throw new KDBizException(errorInfo);
        }
    }
}
