/*
 * Saves the collected planned-output bills held in the planned context, and writes report and
 * progress messages before and after. The bills are read from the context and their billno values
 * are logged. They are then passed to the inherited save, either in one call or in slices.
 * Afterwards the report records how many bills were saved.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CompletionSaveAction extends BaseImportDataAction {
    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    @Override
    protected void doExecute() {
        getPlannedContext().getCollectReport()
                .logReportDetail(ResManager.loadKDString("保存归集到的计划产量归集单",
                        "CompletionSaveAction_8", "macc-cad-mservice", new Object[0]));
        getPlannedContext().getPlannedArgs().getProgressId();
        List<DynamicObject> planOutBills = this.getPlannedContext().getPlanOutPutBills();
        List<String> billNos = planOutBills.stream().map(bill -> bill.getString("billno")).collect(Collectors.toList());
        logger.info("计划产量归集内部系统引入-引入的归集单编号：{}", billNos);

        refreshProgress(ResManager.loadKDString("保存归集的数据", "CompletionSaveAction_4", "macc-cad-mservice", new Object[0]), 1,0, true);

        int saveSize = planOutBills.size();
        //每批次保存数据的条数
        int batchSize = 300;
        //数据量大于900分段保存
        if (saveSize <= batchSize * 3) {
            this.save(planOutBills);
        } else {
            // Integer division plus one covers the remainder; e.g. 1000 bills give 4 batches:
            // 0-300, 300-600, 600-900, 900-1000.
            int batchCount = saveSize / batchSize + 1;
            int startCount;
            int endCount;
            for (int i = 0; i < batchCount; i++) {
                startCount = i * batchSize;
                endCount = (i + 1) * batchSize;
                // The last batch ends at the list size, so the remainder is neither dropped nor
                // overrun.
                if (i == batchCount - 1) {
                    endCount = saveSize;
                }
                // subList is a view onto planOutBills, so that list must not change structurally
                // while the batches are saved.
                List<DynamicObject> batchBillList = planOutBills.subList(startCount, endCount);
                this.save(batchBillList);
            }
        }
        refreshProgress(ResManager.loadKDString("操作完成，归集结束", "CompletionSaveAction_5", "macc-cad-mservice", new Object[0]), -1,0, false);
        // The count reported is the full list size, whichever branch did the saving.
        this.getPlannedContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("【%s】条计划产量归集单保存成功。", "CompletionSaveAction_22", "macc-cad-mservice", new Object[0]), planOutBills.size()));
    }
}
