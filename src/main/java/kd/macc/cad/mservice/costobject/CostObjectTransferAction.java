/*
 * Runs the source-to-target bill conversion for cost object collection, one accounting org at a
 * time, and stores the results in the shared cost object context. For each org a CollConfigEngine
 * is built over that org's cost centers, the requested manufacturing orgs and the context's org
 * rules, and its TransferResult is merged into the context's config-to-bills map and config
 * field-mapping map. CostObjectImportForCUAction reads those two maps, so it sees results only
 * after this action has run. Only "tip" messages from the conversion are written to the collect
 * report.
 */
package kd.macc.cad.mservice.costobject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象归集：源单转换为目标单
 */
public class CostObjectTransferAction extends AbstractCostObjectAction {

    private static final Log logger = LogFactory.getLog(CostObjectTransferAction.class);

    @Override
    protected void doExecute() {
        CostObjectContext costObjectContext = getCostObjectContext();
        CostObjectArgs collectionArgs = costObjectContext.getCostObjectArgs();
        // 输入条件获取核算组织与成本中心
        // 成本中心来源于核算组织
        Map<Long, List<Long>> acctOrgCostCentersMap = collectionArgs.getAcctOrgCostCentersMap();
        getCostObjectContext().getCollectReport().logReportDetail(ResManager.loadKDString("源单转换为目标单",
                                                "CostObjectTransferAction_1",  "macc-cad-mservice", new Object[0]));
        acctOrgCostCentersMap.forEach((acctOrgId,costCenterIds) -> {
            // 获取生产组织
            List<Long> manuOrgs = collectionArgs.getManuOrgs();
            Long[] manuOrgIds = new Long[0];
            if (!CadEmptyUtils.isEmpty(manuOrgs)) {
                manuOrgIds = manuOrgs.toArray(new Long[0]);
            }
            // 源单转换为目标单
            CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, null, null, manuOrgIds, costCenterIds.toArray(new Long[0]),
                                            "cad_costobject", costObjectContext.getAcctOrgObjRules(), collectionArgs.getAppNum());
            TransferResult transferResult = configEngine.getTargetDynamicObject(costObjectContext.getCollectReport(), collectionArgs.getMftOrderEntryIds());
            // 收集成本核算对象方案对应的转换规则和目标单据的转换结果,key:转换方案,value:key:源单,value:目标单
            costObjectContext.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
            // 根据转换方案和转换结果重构源单和输出字段的映射关系,key:收集成本方案ID,value:字段映射
            costObjectContext.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
            // 转换方案异常信息
            Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = transferResult.getConfigTransferResultMap();
            for (Map.Entry<DynamicObject, List<Map<String, Object>>> configTransferResults : configTransferResultMap.entrySet()) {
                configTransferResults.getValue().forEach(message -> {
                    for (Map.Entry<String, Object> err : message.entrySet()) {
                        // 源单转换结果日志 key:错误类型，value:错误信息，只输出tip
                        String key = err.getKey();
                        // Only entries keyed "tip" are reported; messages under any other key are
                        // not written here.
                        if ("tip".equals(key)) {
                            getCostObjectContext().getCollectReport().logTip(ResManager.loadKDString("提示",  "CostObjectTransferAction_4", "macc-cad-mservice", new Object[0]),
                                    err.getValue().toString());
                        }
                    }
                });
            }
        });
        // Logged once, after every org has been converted.
        getCostObjectContext().getCollectReport().logCheckDesc(ResManager.loadKDString("源单转换为目标单处理完成",
                                            "CostObjectTransferAction_3", "macc-cad-mservice", new Object[0]));
    }

}
