/*
 * Saves every completion output bill held in the context, in one call for small sets or in chunks
 * of 300 for larger ones. After the save it closes the progress bar and resolves multiple cost
 * centers for the cost objects collected in the context. It ends by reporting how many bills were
 * saved.
 */
package kd.macc.cad.mservice.factedoutput;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.helper.MultiPartCcHelper;

public class CompletionSaveAction extends AbstractCompletionAction {

	private static final Log logger = LogFactory.getLog(CompletionSaveAction.class);

	@Override
	protected void doExecute() {
		getCompletionContext().getCollectReport().logReportDetail(
				ResManager.loadKDString("保存归集到的完工产量归集单", "CompletionSaveAction_6",
						"macc-cad-mservice", new Object[] {}));
		getCompletionContext().getCompletionArgs().getProgressId();
		List<DynamicObject> factnedBills = getCompletionContext().getFactnedBills();
		//更新进度条
		refreshProgress(ResManager.loadKDString("保存归集的数据", "CompletionSaveAction_4", "macc-cad-mservice", new Object[] { }),
				1, 0, true);
		// 保存数据库，更新进度条
		int saveSize = factnedBills.size();
		int batchSize = 300;
		// Up to 900 bills, three batches' worth, are saved in one call; an empty list also takes
		// this path.
		if (saveSize <= batchSize * 3) {
			save(factnedBills);
		} else {
			// 计算分批数量，进行分批保存
			int batchCount = (saveSize / batchSize) + 1;
			// Passes are saveSize / 300 + 1; for 1000 bills that gives 4 passes covering [0,300),
			// [300,600), [600,900) and [900,1000).
			for (int i = 0; i < batchCount; i++) {
				int startCount = i * batchSize;
				int endCount = (i + 1) * batchSize;
				// Only the last pass is cut at saveSize, since the earlier ones always end on a
				// full multiple of 300.
				if (i == batchCount - 1) {
					// 最后一次保存，终止到最后一次
					endCount = saveSize;
				}
				// subList returns a view backed by factnedBills, so the chunks share the bills of
				// the original list and none of them is copied.
				List<DynamicObject> batchBillList = factnedBills.subList(startCount, endCount);
				// 保存当前批次的数据
				save(batchBillList);
			}
		}
		// 结束进度条
		refreshProgress(ResManager.loadKDString("操作完成，归集结束", "CompletionSaveAction_5", "macc-cad-mservice", new Object[] { }),
				-1, 0, false);
		// 保存后处理成本对象的多成本中心
		MultiPartCcHelper.resolveMultipartCc(getCompletionContext().getCostObjCcSet());
		getCompletionContext().getCollectReport().logCheckDesc(
				String.format(ResManager.loadKDString("【%s】条完工产量归集单保存成功。",  "CompletionSaveAction_7", "macc-cad-mservice", new Object[] {}), factnedBills.size()));
	}

}
