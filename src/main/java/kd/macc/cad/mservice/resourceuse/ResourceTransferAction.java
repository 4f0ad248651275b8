/*
 * Converts source bills into target "sca_resourceuse" bills through the collection configuration
 * engine. The engine is scoped to the accounting org, the manufacturing orgs, the cost centers and
 * the manufacturing order entries. It merges the engine's source-to-target bill map and its two
 * field-mapping maps into the shared ResourceUseContext, where later actions such as the CU import
 * read them. Conversion messages with the key "tip" are written to the collect report as tips.
 */
package kd.macc.cad.mservice.resourceuse;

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
 * 转换单据
 * 
 */
public class ResourceTransferAction extends AbstractResourceUseAction {

    private static final Log logger = LogFactory.getLog(ResourceTransferAction.class);

    @Override
    protected void doExecute() {
        ResourceUseContext context = getResourceUseContext();
        ResourceUseArgs collectionArgs = context.getResourceUseArgs();
        List<Long> manuOrgs = collectionArgs.getManuOrgs();
        // When there are no manufacturing orgs, an empty array is passed instead of null.
        Long[] manuOrgIds = new Long[0];
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            manuOrgIds = manuOrgs.toArray(new Long[0]);
        }
        context.getCollectReport().logReportDetail(
                ResManager.loadKDString("源单转换为目标单", "ResourceTransferAction_1", "macc-cad-mservice"));

        // 配置方案引擎
        CollConfigEngine configEngine = CollConfigEngine.buildEngine(collectionArgs.getAcctOrgId(), null, null,
                manuOrgIds, collectionArgs.getCostCenterIds().toArray(new Long[0]),
                "sca_resourceuse", context.getRulesMap(), collectionArgs.getAppNum());
        // The collect report is passed in, so the engine can write its own log lines to the same
        // report.
        TransferResult transferResult = configEngine
                .getTargetDynamicObject(context.getCollectReport(), collectionArgs.getMftOrderEntryIds());
        // putAll merges into maps that may already hold entries. For any key present in both, the
        // existing value is replaced.
        context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
        context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
        context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
        Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = transferResult
                .getConfigTransferResultMap();
        for (Map.Entry<DynamicObject, List<Map<String, Object>>> configTransferResults : configTransferResultMap
                .entrySet()) {
            // 处理错误信息
            configTransferResults.getValue().forEach(message -> {
                // Only entries keyed "tip" are logged. Messages under any other key are ignored
                // here.
                for (Map.Entry<String, Object> err : message.entrySet()) {
                    String key = err.getKey();
                    if ("tip".equals(key)) {
                        context.getCollectReport().logTip(ResManager.loadKDString("提示", "ResourceTransferAction_4",
                                "macc-cad-mservice"), err.getValue().toString());
                    }
                }
            });
        }
        context.getCollectReport().logCheckDesc(ResManager.loadKDString("源单转换为目标单处理完成",
                "ResourceTransferAction_3", "macc-cad-mservice"));
    }

}
