/*
 * Saves the resource-usage collection bills gathered in the shared context's import list, then
 * resolves the cost-object/cost-center pairs collected during import and reports how many bills
 * were saved. Up to 900 bills go to save in one call; larger lists are cut into consecutive slices
 * of 300.
 */
package kd.macc.cad.mservice.resourceuse;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.MultiPartCcHelper;

/**
 * 直接保存到资源耗用量归集单
 */
public class CompletionSaveAction extends AbstractResourceUseAction {
    private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

    /**
     * 保存归集到的资源耗用量归集单
     */
    @Override
    protected void doExecute() {
        getResourceUseContext().getCollectReport().logReportDetail(ResManager.loadKDString("保存归集到的资源耗用量归集单", "CompletionSaveAction_16", "macc-cad-mservice", new Object[0]));
        List<DynamicObject> resourceBills = getResourceUseContext().getImportBillList();
        List<String> billNos = resourceBills.stream().map(bill -> bill.getString("billno")).collect(Collectors.toList());
        logger.info("资源耗用量归集内部系统引入-引入的归集单编号：{}",billNos);
        int saveSize = resourceBills.size();
        int batchSize = 300;
        // The threshold is three batches, so 900 bills still go in one call and batching starts at
        // 901.
        if (saveSize <= batchSize * 3) {
            //数据量不大时一次保存
            save(resourceBills);
        } else {
            //超过900条数据分批次保存
            int batchCount = saveSize / batchSize + 1;
            for (int i = 0; i < batchCount; i++) {
                int startCount = i * batchSize;
                int endCount = (i + 1) * batchSize;
                // The last slice ends at saveSize so the remainder after the full batches is
                // included without running past the list.
                if (i == batchCount - 1) {
                    endCount = saveSize;
                }
                List<DynamicObject> batchBillList = resourceBills.subList(startCount, endCount);
                save(batchBillList);
            }
        }
        // Runs after all saves, using the "costObjectId@costCenterId" strings that the import
        // action added to the context's set.
        MultiPartCcHelper.resolveMultipartCc(getResourceUseContext().getCostObjCcSet());
        // Counts the whole list, batched or not.
        getResourceUseContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("【%s】条资源耗用量归集单保存成功。","CompletionSaveAction_23", "macc-cad-mservice", new Object[0]), resourceBills.size()));
    }
}
