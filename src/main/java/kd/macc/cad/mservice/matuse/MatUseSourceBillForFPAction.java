/*
 * Converts material requisition outbound bills into material use collect bills for the cost
 * centers whose biz type is CostObjectEnum.BIZTYPE_SO, and records the results in the shared
 * MatUseContext. doExecute reads the SO cost centers and import arguments from the context. For a
 * system import it builds the organisation, department, status, time and exclusion filters and
 * queries im_materialreqoutbill. On a cover import it hands the rows to
 * transferToCollectBillCover. That method matches each entry row to an existing collect bill or
 * creates one, then fills it through copyProperties, setEntry and setRowsBySrcBillCostObject. The
 * cost object map must be loaded into the context before those fill steps run.
 */
package kd.macc.cad.mservice.matuse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.enums.SysImpEnum;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.MsgUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Description:分批法生产直接耗用从源单到归集单的转换实现
 */
public class MatUseSourceBillForFPAction extends BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(MatUseSourceBillForFPAction.class);

    /**
     * Key in the scheme filter map that selects the requisition outbound branch; the loop in
     * doExecute skips entries under any other key.
     */
    private static final String INVRANGE = "invRange";

    /**
     * Counters, source bills, new bills and result args are all written into getMatUseContext(),
     * so later actions read what this run leaves there.
     */
    @Override
    protected void doExecute() {
        // 没有分批法成本中心，不查询参数直接返回
        List<Long> soCostCenterIds = getMatUseContext().getCostCenterMap().get(CostObjectEnum.BIZTYPE_SO.getValue());
        // With no SO cost centers it returns before logging or refreshing progress, so this action
        // leaves no trace in the collect report.
        if (CadEmptyUtils.isEmpty(soCostCenterIds)) {
            return;
        }
        getMatUseContext().getCollectReport().logReportDetail(
                ResManager.loadKDString("获取分批法成本中心", "MatUseSourceBillForFPAction_0", "macc-cad-mservice"));
        getMatUseContext().getCollectReport().setFpCostCenters(soCostCenterIds);
        getMatUseContext().getCollectReport().logCheckDesc(String.format(
                ResManager.loadKDString("获取到分批法成本中心【%s】个。", "MatUseSourceBillForFPAction_12", "macc-cad-mservice"),
                soCostCenterIds.size()));

        refreshProgress(
                ResManager.loadKDString("正在处理分批法的数据...", "MatUseSourceBillForFPAction_2", "macc-cad-mservice"), 1, 0,
                true);
        // 参数
        MatUseArgs matUseArgs = getMatUseContext().getMatUseArgs();
        Long acctOrgId = matUseArgs.getAcctOrgId();
        String appNum = matUseArgs.getAppNum();
        String importType = matUseArgs.getImportType();
        List<Long> manuOrgIds = matUseArgs.getManuOrgs();
        Map<Long, List<Long>> costCenterBizUnitMap = getMatUseContext().getCostCenterBizUnitMap();
        Map<String, String> responseInfo = getMatUseContext().getResponseInfo();
        // Only a system import queries source bills; any other import type falls through to the
        // final progress refresh.
        if (matUseArgs.isSysImport()) {
            getRangeCostCenters(acctOrgId, soCostCenterIds, appNum);

            boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
            // An empty map means no collect parameters are set for the accounting org, and that
            // case is treated as a hard error below.
            Map<String, QFilter> schemeFilters = getQFilter(acctOrgId, soCostCenterIds, appNum);
            // The error goes into responseInfo with the org name, and progress is closed with -1.
            // The context is flagged so execution does not continue past this action.
            if (schemeFilters.size() == 0) {
                logger.info("引入失败。组织%s在成本参数中未设置成本归集参数。");
                MsgUtils.putMsg2Map("error", String
                        .format(ResManager.loadKDString("引入失败。组织%s在成本参数中未设置成本归集参数。", "MatUseSourceBillForFPAction_15", "macc-cad-mservice"),
                                getOrgName(acctOrgId)),
                        responseInfo);

                refreshProgress(ResManager.loadKDString("分批法的数据处理完成", "MatUseSourceBillForFPAction_4", "macc-cad-mservice"),
                        -1, 0, false);
                getMatUseContext().setContinueExecute(false);
                return;
            }
            // 筛选权限
            List<Long> bizOrgIds = new ArrayList<>();
            // 存在分批法的成本中心
            if (!CadEmptyUtils.isEmpty(soCostCenterIds)) {
                // 往下查询与这些成本中心相关的生产组织
                for (Long cc : soCostCenterIds) {
                    // Gathers the business units mapped to each SO cost center; a cost center with
                    // no mapping adds nothing, and repeated units are harmless in an "in" filter.
                    List<Long> bizOrgIdList = costCenterBizUnitMap.get(cc);
                    if (!CadEmptyUtils.isEmpty(bizOrgIdList)) {
                        bizOrgIds.addAll(bizOrgIdList);
                    }
                }
            } else {
                for (List<Long> orgIds : costCenterBizUnitMap.values()) {
                    bizOrgIds.addAll(orgIds);
                }
            }
            QFilter acctOrgFilter = null;
            // If no business unit was found the filter stays null, and only the admin-org
            // department filter below can still supply a source.
            if (!CollectionUtils.isEmpty(bizOrgIds)) {
                acctOrgFilter = new QFilter("bizorg", "in", bizOrgIds);
            }
            List<Map<String, Date>> importScopeDate = getMatUseContext().getOrgImportScopeDate().get(acctOrgId);
            // Admin orgs of the SO cost centers are resolved against this org's import scope dates
            // and are used as a department filter.
            List<Long> adminOrgIds = CostCenterHelper.getAdminOrg(soCostCenterIds, importScopeDate);

            // Only source bills in status C are read.
            QFilter billStatusQf = new QFilter("billstatus", "=", "C");

            QFilter impTypeQf = null;
            // 覆盖
            if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
                // A cover import limits bills by bookdate to the parameterised time scope; for
                // other import types impTypeQf stays null.
                impTypeQf = SysParamHelper.getImportTimeScope(acctOrgId, "bookdate", appNum);
            }

            for (Map.Entry<String, QFilter> entry : schemeFilters.entrySet()) {
                QFilter schemeFilter = entry.getValue();
                if (INVRANGE.equals(entry.getKey())) {
                    refreshProgress(
                            ResManager.loadKDString("分批法的数据处理中，正在处理领料出库单", "MatUseSourceBillForFPAction_5", "macc-cad-mservice"),
                            1, 0, true);
                    getMatUseContext().getCollectReport().logReportDetail(
                            ResManager.loadKDString("分批法-获取领料出库单", "MatUseSourceBillForFPAction_3", "macc-cad-mservice"));
                    String selectProps =
                            "id,billno,billstatus,biztype,invscheme,invscheme.billform.number,bizorg,bizdept,biztime,bookdate,auditdate,settleorg,"
                                    + "billentry.material.masterid.id,billentry.id,billentry.seq,billentry.mversion,billentry.auxpty,billentry.lotnumber,"
                                    + "billentry.outinvtype,billentry.product,billentry.productnum,billentry.unit, billentry.baseqty, billentry.qty,"
                                    + "billentry.warehouse,billentry.location,billentry.isrework";
                    // A bill qualifies by its business unit or its department. For example,
                    // bizOrgIds [10] and adminOrgIds [20] give bizorg in (10) OR bizdept in (20).
                    if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
                        if (acctOrgFilter != null) {
                            acctOrgFilter = acctOrgFilter.or(new QFilter("bizdept", "in", adminOrgIds));
                        } else {
                            acctOrgFilter = new QFilter("bizdept", "in", adminOrgIds);
                        }
                    }
                    // With neither business units nor admin departments there is nothing to query,
                    // so a reminder status is logged and this scheme entry is skipped.
                    if (acctOrgFilter == null) {
                        getMatUseContext().getCollectReport()
                                .logStatusChange(CollectStatus.REMIND,
                                        ResManager.loadKDString("分批法成本中心未设置来源，分批法获取领料出库单结束。", "MatUseSourceBillForFPAction_16",
                                                "macc-cad-mservice"));
                        continue;
                    }
                    // In a multi-factory org the filter is further ANDed with bizorg limited to
                    // the requested manufacturing orgs, or else to the production orgs the current
                    // user may access.
                    if (isMultiFactory) {
                        if (!StringUtils.isEmpty(manuOrgIds)) {
                            acctOrgFilter = acctOrgFilter.and(new QFilter("bizorg", "in", manuOrgIds));
                        } else {
                            List<Long> manuorgList = ImportServiceHelper
                                    .getUserHasPermProOrgsByAccOrg(acctOrgId, getEntityId(appNum), appNum);
                            acctOrgFilter = acctOrgFilter.and(new QFilter("bizorg", "in", manuorgList));
                        }
                    }
                    // Per-entity exclusion sets: source bills whose biz type or inventory scheme
                    // appears here are filtered out with "not in".
                    Map<String, Set<Long>> bizIdsMap = getMatUseContext().getNotNeedCollectBillBizIdsMap()
                            .get("im_materialreqoutbill");
                    // 查出不需要归集的业务类型
                    Set<Long> bizTypeIds = bizIdsMap == null ? null : bizIdsMap.get("biztype");
                    // 查出不需要归集的方案
                    Set<Long> invSchemeIds = bizIdsMap == null ? null : bizIdsMap.get("invscheme");
                    QFilter bizQf = null;
                    if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                        bizQf = new QFilter("biztype", "not in", bizTypeIds);
                    }
                    if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                        if (bizQf == null) {
                            bizQf = new QFilter("invscheme", "not in", invSchemeIds);
                        } else {
                            bizQf.and(new QFilter("invscheme", "not in", invSchemeIds));
                        }
                    }
                    // Rows come back flattened per entry (billentry.* fields), newest bill id
                    // first, so one bill yields one row per entry line.
                    QFilter[] filters = {acctOrgFilter, schemeFilter, impTypeQf, billStatusQf, bizQf};
                    DynamicObjectCollection sourceBills = QueryServiceHelper
                            .query("im_materialreqoutbill", selectProps, filters, "id desc");
                    getMatUseContext().getCollectReport().logCheckDesc(String.format(
                            ResManager.loadKDString("分批法-获取到领料出库单数据【%s】条。", "MatUseSourceBillForFPAction_13",
                                    "macc-cad-mservice"), sourceBills.size()));
                    logger.info("分批法下材料耗用归集，元数据:{},源单条数：{}", "im_materialreqoutbill",
                            sourceBills == null ? 0 : sourceBills.size());
                    // The queried rows are stored in the context whatever the import type;
                    // conversion below happens only for a cover import.
                    getMatUseContext().setSourceBills(sourceBills);
                    if (SysImpEnum.SYSIMPORTCOVER.getValue().equals(importType)) {
                        // 转换成归集单
                        transferToCollectBillCover("im_materialreqoutbill", sourceBills, acctOrgId, appNum);
                    }
                    refreshProgress(
                            ResManager.loadKDString("分批法的数据处理中，领料出库单处理完成", "MatUseSourceBillForFPAction_8", "macc-cad-mservice"),
                            1, 0, true);
                }
            }

        }
        refreshProgress(ResManager.loadKDString("分批法的数据处理完成", "MatUseSourceBillForFPAction_4", "macc-cad-mservice"), 13, 0, false);
    }

    /**
     * 转换成归集单
     *
     * @param entity    实体
     * @param srcBills  源单
     * @param acctOrgId 组织
     * @param appNum    应用编码
     */
    private void transferToCollectBillCover(String entity, DynamicObjectCollection srcBills, Long acctOrgId,
            String appNum) {
        // The multi-factory flag is read once here and applied to every row in the second loop.
        boolean isMultiFactory = OrgHelper.isOrgEnableMultiFactory(acctOrgId);
        List<Long> soCostCenterIds = getMatUseContext().getCostCenterMap().get(CostObjectEnum.BIZTYPE_SO.getValue());
        // With no source rows, the collect and allocation bills of the SO cost centers for the
        // given manufacturing order entry ids are deleted, and nothing is recorded in the result
        // map.
        if (CadEmptyUtils.isEmpty(srcBills)) {//如果查询不到源单,
            // 删除领料出库单对应的归集单
            delMatUseAndAllocBillByCostCenter(entity, Sets.newHashSet(soCostCenterIds),
                    getMatUseContext().getMatUseArgs().getMftOrderEntryIds());
            return;
        }
        getMatUseContext().getCollectReport().logReportDetail(
                ResManager.loadKDString("分批法-生成材料耗用归集单", "MatUseSourceBillForFPAction_6", "macc-cad-mservice"));
        // 已审核的源单id
        Set<Long> aduitedSrcBillIds = new HashSet<>(16);
        // Collect bills are numbered billno-seq. For example, bill LL001 entry seq 2 becomes
        // LL001-2, the same form copyProperties writes.
        Set<String> aduitedSrcBillnos = new HashSet<>(16);
        // 成本中心集合
        Set<Long> impCostCenters = new HashSet<>(16);
        // 获取源单id

        for (DynamicObject srcBill : srcBills) {
            // The same bill id repeats once per entry row; the sets keep it once.
            aduitedSrcBillIds.add(srcBill.getLong("id"));
            aduitedSrcBillnos.add(srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.seq")));
            // 获取更新后的成本中心
            Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, srcBill, null);
            if (!CadEmptyUtils.isEmpty(costCenterId)) {
                impCostCenters.add(costCenterId);
            }
        }
        // Keeps only SO cost centers. If none of the rows map to one, the method returns before
        // loading collect bills or recording results.
        impCostCenters.retainAll(soCostCenterIds);
        if (CadEmptyUtils.isEmpty(impCostCenters)) {//如果成本中心都查询不到
            return;
        }
        Map<String, DynamicObject> collectBySrcIdAndBillno = new HashMap<>(16);
        Map<String, DynamicObject> collectByBillno = new HashMap<>(16);
        // 查询领料出库单对应归集单
        DynamicObject[] matUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appNum, aduitedSrcBillnos);
        // The same query runs a second time. Its result is appended to the context's old collect
        // bills and to the result args as the prior state.
        DynamicObject[] oldMatUseCollects = getCurrMatUseBills(aduitedSrcBillIds, appNum, aduitedSrcBillnos);

        getMatUseContext().setOldMatUseCollects(ArrayUtils
                .addAll(getMatUseContext().getOldMatUseCollects(), oldMatUseCollects));

        // The first map is keyed by sourcebillid plus the collect billno, e.g. 1001-LL001-2. The
        // second is keyed by the collect billno alone, e.g. LL001-2.
        for (DynamicObject bill : matUseCollects) {
            collectBySrcIdAndBillno.put(bill.getString("sourcebillid").concat("-").concat(bill.getString("billno")), bill);
            collectByBillno.put(bill.getString("billno"), bill);
        }
        // 成本归集对象
        DynamicObjectCollection existCostObjects = getExistCostObjects(acctOrgId, impCostCenters, getMatUseContext().getMatUseArgs().getManuOrgs());
        // 按产品和产品编码建立成本核算对象映射
        Map<String, DynamicObject> existCostObjectMap = wrapCostObjectMapByProductAndPno(existCostObjects);
        // Must run before copyProperties, because setRowsBySrcBillCostObject reads the cost object
        // from this context map.
        getMatUseContext().getExistCostObjectMap().putAll(existCostObjectMap);

        List<DynamicObject> newBillList = new ArrayList<>();
        int addNum = 0; // 新增数量
        int updNum = 0; // 更新数量
        Set<Long> createCostObjectMaterials = new HashSet<>(16);

        for (DynamicObject srcBill : srcBills) {
            // 合法性校验
            Long costCenterId = srcBizOrgOrWorkCenterToCostCenterId(entity, srcBill, null);
            Long billId = srcBill.getLong("id");
            // A row with no cost center is logged under billno@seq, e.g. LL001@2, and skipped.
            if (costCenterId == null) {
                getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@")
                        .concat(srcBill.getString("billentry.seq")), ResManager
                        .loadKDString("未匹配上成本中心来源", "MatUseSourceBillForFPAction_7", "macc-cad-mservice"));
                logger.info("源单:{}未找到成本中心，跳过此单", billId);
                continue;
            }
            Long bizorg = srcBill.getLong("bizorg");
            // Each row's own bizorg must have at least one permitted production org in a
            // multi-factory org; otherwise the row is logged and skipped.
            if (isMultiFactory) {
                List<Long> manuorgList = ImportServiceHelper
                        .getUserHasPermProOrgsByAccOrg(bizorg, getEntityId(appNum), appNum);
                if (manuorgList.size() <= 0) {
                    getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@")
                            .concat(srcBill.getString("billentry.seq")), ResManager
                            .loadKDString("需求组织无生产组织职能或没有委托生产组织", "MatUseSourceBillForFPAction_17", "macc-cad-mservice"));
                    logger.info("源单:{}需求组织无生产组织职能或没有委托生产组织，跳过此单", billId);
                    continue;
                }
            }
            long productId = srcBill.getLong("billentry.product");
            String productNum = srcBill.getString("billentry.productnum");
            // A product id of zero or an empty product number means no cost object can be keyed,
            // so the row is skipped.
            if (CadEmptyUtils.isEmpty(productId) || CadEmptyUtils.isEmpty(productNum)) {
                getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@")
                        .concat(srcBill.getString("billentry.seq")), ResManager
                        .loadKDString("未找到产品或产品编码，不生成成本核算对象", "MatUseSourceBillForFPAction_9", "macc-cad-mservice"));
                logger.info("源单:{},分录id:{},未找到产品或产品编码，不生成成本核算对象", billId, srcBill.getLong("billentry.id"));
                continue;
            }
            // 结构为 业务类型+核算组织+成本中心+产品+产品编码，确定唯一的一个成本核算对象
            StringBuilder key = new StringBuilder();
            // The key has the form <SO value>@acctOrg@costCenter@product@productNum, e.g. <SO
            // value>@100@200@300@P01. It must stay in the same format as the key built in
            // setRowsBySrcBillCostObject.
            key.append(CostObjectEnum.BIZTYPE_SO.getValue()).append("@").append(acctOrgId).append("@").append(costCenterId)
                    .append("@").append(productId).append("@").append(productNum);
            DynamicObject existCostObject = existCostObjectMap.get(key.toString());
            // A missing cost object is only logged. The row is still converted, and its entry
            // later gets costobject 0.
            if (existCostObject == null) {
                getMatUseContext().logErrorMsg(srcBill.getString("billno").concat("@")
                        .concat(srcBill.getString("billentry.seq")), ResManager
                        .loadKDString("未找到已审核的成本核算对象", "MatUseSourceBillForFPAction_14", "macc-cad-mservice"));
            }

            // Lookup is by source bill id and the entry's collect bill number (billno-seq), so each
            // entry row finds the collect bill of its own entry. A row without a match gets a new
            // collect bill unless one with the same bill number already exists.
            DynamicObject matUseCollect = collectBySrcIdAndBillno.get(srcBill.getString("id").concat("-").concat(srcBill
                    .getString("billno")).concat("-").concat(srcBill.getString("billentry.seq")));
            // No match by source id and number means a new collect bill, counted in addNum.
            if (matUseCollect == null) {
                // 同单号的归集单已存在则跳过
                if (collectByBillno.get(srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.seq"))) != null) {
                    continue;
                }
                matUseCollect = BusinessDataServiceHelper.newDynamicObject(getEntity(appNum));
                addNum++;
            } else {
                // 源单审核日期未变化则不更新单据
                Date sourceDate = srcBill.getDate("auditdate");
                // An update is skipped only when both dates exist and are equal. If either date is
                // null the bill is rewritten and counted in updNum.
                Date oldDate = matUseCollect.getDate("nsrcauditdate");
                boolean auditDateIsNotChanged = oldDate != null && sourceDate != null
                        && sourceDate.compareTo(oldDate) == 0;
                if (auditDateIsNotChanged) {
                    continue;
                }
                updNum++;
            }
            logger.info("源单:{}开始创建材料耗用归集单", billId);
            // Marks which source entity produced the collect bill.
            matUseCollect.set("srcbilltype", entity);
            copyProperties(srcBill, matUseCollect, costCenterId);
            newBillList.add(matUseCollect);
        }
        getMatUseContext().getCollectReport().logCheckDesc(String.format(
                ResManager.loadKDString("分批法-新增材料耗用归集单【%1$s】条，更新【%2$s】条", "MatUseSourceBillForFPAction_11",
                        "macc-cad-mservice"), addNum, updNum));
        getMatUseContext().getCreateCostObjectMaterials().addAll(createCostObjectMaterials);

        // Counts and new bills are added to the context's running totals rather than replacing
        // them.
        getMatUseContext().setAddNum(getMatUseContext().getAddNum() + addNum);
        getMatUseContext().setUpdateNum(getMatUseContext().getUpdateNum() + updNum);
        getMatUseContext().getNewBillList().addAll(newBillList);
        StringBuilder mapKey = new StringBuilder();
        // The result key is <SO value>@im_materialreqoutbill; a later put under the same key
        // replaces the earlier result args.
        mapKey.append(CostObjectEnum.BIZTYPE_SO.getValue()).append("@").append(entity);
        MatUseResultArgs matUseResultArgs = new MatUseResultArgs();
        matUseResultArgs.setExistCostObjects(existCostObjects);
        matUseResultArgs.setNewBillList(newBillList);
        matUseResultArgs.setOldMatUseCollects(oldMatUseCollects);
        matUseResultArgs.setImpCostCenters(impCostCenters);
        getMatUseContext().getMatUseResultMap().put(mapKey.toString(), matUseResultArgs);
    }

    /**
     * 复制字段
     *
     * @param srcBill       srcBill
     * @param matUseCollect matUseCollect
     * @param costCenterId  costCenterId
     */
    private void copyProperties(DynamicObject srcBill, DynamicObject matUseCollect, Long costCenterId) {
        // The collect billno is the source billno joined to the entry seq, which is the key the
        // matching in transferToCollectBillCover depends on.
        matUseCollect.set("billno", srcBill.getString("billno").concat("-").concat(srcBill.getString("billentry.seq")));
        matUseCollect.set("bizdate", srcBill.getDate("biztime"));
        matUseCollect.set("bookdate", srcBill.getDate("bookdate"));
        matUseCollect.set("org", getMatUseContext().getMatUseArgs().getAcctOrgId());
        matUseCollect.set("manuorg", srcBill.getLong("bizorg"));
        matUseCollect.set("costcenter", costCenterId);
        matUseCollect.set("appnum", getMatUseContext().getMatUseArgs().getAppNum());
        matUseCollect.set("sourcebillid", srcBill.getLong("id"));
        // Source and biz type fields are set by a helper from the source row.
        setSourceAndBiztype(matUseCollect, srcBill);
        Date now = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        // An empty id marks a new object, which gets creator fields; an existing collect bill gets
        // modifier fields instead.
        if (CadEmptyUtils.isEmpty(matUseCollect.getLong("id"))) {
            matUseCollect.set("creator", userId);
            matUseCollect.set("createtime", new Date());
        } else {
            matUseCollect.set("modifier", userId);
            matUseCollect.set("modifytime", now);
        }
        // Auditor and audit date are set on every write, so each saved collect bill is stamped as
        // audited by the current user now.
        matUseCollect.set("auditor", userId);
        matUseCollect.set("auditdate", now);
        // 归集单直接审核，物料版本或辅助属性缺失时在设置分录时改为A
        matUseCollect.set("billstatus", "C");
        // srcauditdate is derived by DateUtils.getPriceDate from the source audit date and
        // bookdate.
        matUseCollect.set("srcauditdate", DateUtils.getPriceDate(srcBill.getDate("auditdate"),
                srcBill.getDate("bookdate")));
        // Stores the raw source audit date; the next cover run compares against it to decide
        // whether the bill needs updating.
        matUseCollect.set("nsrcauditdate", srcBill.getDate("auditdate"));

        setEntry(matUseCollect, srcBill, costCenterId);
    }

    /**
     * 设置分录
     *
     * @param matUseCollect matUseCollect
     * @param srcBill       srcBill
     * @param costCenterId  costCenterId
     */
    private void setEntry(DynamicObject matUseCollect, DynamicObject srcBill, Long costCenterId) {
        // The material is loaded from cache by its master id so its version and auxiliary property
        // settings can be checked.
        Long materialId = srcBill.getLong("billentry.material.masterid.id");
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
        DynamicObjectCollection entryEntity = matUseCollect.getDynamicObjectCollection("entryentity");
        // Each call appends one row, so a collect bill carries the single source entry it was
        // built from.
        DynamicObject row = entryEntity.addNew();
        row.set("seq", srcBill.getInt("billentry.seq"));
        row.set("material", srcBill.get("billentry.material.masterid.id"));
        // 物料启用版本和辅助属性，那么物料版本和辅助属性需要录入才能审核
        if (material != null) {
            if (BomRouterHelper.isEnableMatversion(material)) {
                // A material with versions enabled but no version on the source entry leaves the
                // bill in status A, not audited.
                if (StringUtils.isEmpty(srcBill.get("billentry.mversion"))) {
                    matUseCollect.set("billstatus", "A");
                }
                row.set("matversion", srcBill.get("billentry.mversion"));
            }
            if (BomRouterHelper.isEnableAuxprop(material)) {
                // Same rule for auxiliary properties: an enabled property with an empty value
                // drops the bill to status A.
                if (StringUtils.isEmpty(srcBill.get("billentry.auxpty"))) {
                    // 启用辅助属性 必填
                    matUseCollect.set("billstatus", "A");
                }
                row.set("auxpty", srcBill.get("billentry.auxpty"));
            }
        }
        row.set("lotcoderule", srcBill.get("billentry.lotnumber"));
        row.set("unit", srcBill.get("billentry.unit"));
        // Quantity is taken from the source base quantity (baseqty), not the entry qty.
        row.set("qty", srcBill.get("billentry.baseqty"));
        row.set("warehouse", srcBill.get("billentry.warehouse"));
        row.set("location", srcBill.get("billentry.location"));
        row.set("outinvtype", srcBill.get("billentry.outinvtype"));
        row.set("product", srcBill.get("billentry.product"));
        row.set("productnum", srcBill.get("billentry.productnum"));
        // Sets the cost object from the context map filled in transferToCollectBillCover.
        setRowsBySrcBillCostObject(srcBill, costCenterId, row);
        row.set("sourcebillentryid", srcBill.getLong("billentry.id"));
        // The rework flag is copied only when the app number is aca.
        if ("aca".equals(getMatUseContext().getMatUseArgs().getAppNum())) {
            row.set("isrework", srcBill.get("billentry.isrework"));
        }
    }

    /**
     * Looks up the cost object with the same key layout as transferToCollectBillCover, reading
     * product and product number as strings from the source row.
     */
    private void setRowsBySrcBillCostObject(DynamicObject srcBill, Long costCenterId, DynamicObject row) {
        // 根据源单，设置成本核算对象
        Map<String, DynamicObject> existCostObjectMap = getMatUseContext().getExistCostObjectMap();
        // 结构为 业务类型+核算组织+成本中心+产品+产品编码，确定唯一的一个成本核算对象
        StringBuilder costObjectKey = new StringBuilder();
        costObjectKey.append(CostObjectEnum.BIZTYPE_SO.getValue()).append("@")
                .append(getMatUseContext().getMatUseArgs().getAcctOrgId()).append("@").append(costCenterId)
                .append("@").append(srcBill.getString("billentry.product")).append("@")
                .append(srcBill.getString("billentry.productnum"));
        DynamicObject existCostObject = existCostObjectMap.get(costObjectKey.toString());
        // A missing cost object is stored as 0, which keeps the row saveable without a link.
        if (existCostObject == null) {
            // 未找到成本核算对象时设置为0
            row.set("costobject", 0L);
        } else {
            row.set("costobject", existCostObject.getLong("id"));
        }
    }

    /**
     * 获取已存在的成本核算对象
     *
     * @param orgId          组织
     * @param impCostCenters 成本中心
     * @param manuOrgIds     生产组织
     * @return 已审核的成本核算对象
     */
    private DynamicObjectCollection getExistCostObjects(Long orgId, Set<Long> impCostCenters, List<Long> manuOrgIds) {
        // A null org or null cost center set drops that filter, and an empty manufacturing org
        // list adds no manuorg filter. Status C and sotype SB are always required.
        List<QFilter> qfList = new ArrayList<>();
        if (orgId != null) {
            qfList.add(new QFilter("org", "=", orgId));
        }
        if (impCostCenters != null) {
            qfList.add(new QFilter("costcenter", "in", impCostCenters));
        }
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            qfList.add(new QFilter("manuorg", "in", manuOrgIds));
        }
        qfList.add(new QFilter("billstatus", "=", "C"));
        qfList.add(new QFilter("sotype", "in", new String[]{"SB"}));
        return QueryServiceHelper.query("cad_costobject", "id, org, manuorg, costcenter, material, biztype, probill,"
                        + " srcbillnumber, srcbillrow, bomversion, auxpty, producenum", qfList.toArray(new QFilter[0]));
    }

}
