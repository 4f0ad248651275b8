/*
 * One object of this class carries a single collect run from start to save: MatUseCollectService
 * creates it, fills the args, the cost-center maps, the rules and (outside system import) the
 * existing bills, then hands the same instance to each action through setMatUseContext before
 * calling doExecute. The collections are created here and have only getters, so actions add to the
 * returned maps, sets and lists in place. The start checks continueExecute before each action, and
 * after the last action logs every responseInfo entry as a tip on the report.
 */
package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.common.base.CollectReportContext;

/**
 * Shared state of a material-use collect run. The start fills the args, the rules and the
 * existing bills, the transfer fills the converted source rows, the import actions fill the bills
 * to save, and the save action stores them and deletes the existing bills no action took up.
 */
public class MatUseContext extends CollectReportContext {

    /**
     * Set once by the start before any action runs; fillCostCenters then replaces each org's
     * cost-center list in it with the resolved ids, so actions never see the empty "all" list.
     */
    private MatUseArgs matUseArgs;

    /**
     * Config -> (source row -> target bill), merged per org by the transfer action; the save
     * action turns every non-null target into a billno-sourceid key that keeps the matching
     * existing bill.
     */
    private Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new LinkedHashMap<>(16);

    /**
     * Copied from each org's transfer result with putAll, so a later org's entry replaces an
     * earlier one with the same id.
     */
    private Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);

    private Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>(16);

    /**
     * Filled at the start from CostObjectService before any action runs.
     */
    private Map<Long, String> dimensionAndRuleMap = new HashMap<>(16);

    /** Cost-object rules keyed org@costcenter@calmethod@dimension and org@calmethod@dimension. */
    private Map<String, DynamicObject> rulesMap = new HashMap<>(16);

    /** Org id followed by the calc method value (no separator) -> the cost centers of that method. */
    private Map<String, List<Long>> orgMethodCostCenters = new HashMap<>(16);

    /**
     * Only the args' own org is put here, keyed by the calc method alone: with org 100 and the
     * org-method key "1002", the org prefix is cut off and the key is "2".
     */
    private Map<String, List<Long>> costCenterMap = new HashMap<>(16);

    /**
     * System import only: cost center -> the business orgs found for it with a bizorg above 0; a
     * cost center with several rows gets several ids.
     */
    private Map<Long, List<Long>> costCenterBizUnitMap = new HashMap<>(16);

    /**
     * System import only: org -> one startdate/enddate map per matching system-parameter row of
     * the org and app.
     */
    private Map<Long, List<Map<String, Date>>> orgImportScopeDate = new HashMap<>(16);

    /** Source entity -> ("biztype" | "invscheme" -> the ids not to collect). */
    private Map<String, Map<String, Set<Long>>> notNeedCollectBillBizIdsMap = new HashMap<>(16);

    /** Existing collect bills keyed billno-sourcebillid; what is left at the save is deleted. */
    private Map<String, DynamicObject> idEntryIdCompleteMap = new HashMap<>(16);

    /**
     * Outside system import, holds the number of every stored bill of the run, including those
     * with a source bill type.
     */
    private Set<String> existBillNos = new HashSet<>(16);

    /**
     * Saved by the save action together with matUseBills; both sizes add up to the saved count it
     * reports.
     */
    private List<DynamicObject> newBillList = new ArrayList<>(16);

    private List<DynamicObject> matUseBills = new ArrayList<>(16);

    private Map<String, MatUseResultArgs> matUseResultMap = new HashMap<>(16);

    /**
     * Given to MultiPartCcHelper after the save transaction has closed.
     */
    private Set<String> costObjCcSet = new HashSet<>(16);

    private Map<String, DynamicObject> existCostObjectMap = new HashMap<>(16);

    private Set<Long> createCostObjectMaterials = new HashSet<>(16);

    private DynamicObjectCollection sourceBills;

    private DynamicObject[] oldMatUseCollects;

    /**
     * Type -> message; a second message of the same type replaces the first, and the tips are
     * logged in no set order.
     */
    private Map<String, String> responseInfo = new HashMap<>(16);

    /**
     * Once false, every later action is skipped, the save included, so nothing is stored or
     * deleted.
     */
    private boolean continueExecute = true;

    /**
     * Only read for the saved-count message; the save action does not compute it.
     */
    private int addNum = 0;

    private int updateNum = 0;

    public MatUseArgs getMatUseArgs() {
        return matUseArgs;
    }

    public void setMatUseArgs(MatUseArgs matUseArgs) {
        this.matUseArgs = matUseArgs;
    }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    public Map<String, DynamicObject> getRulesMap() {
        return rulesMap;
    }

    public Map<String, List<Long>> getOrgMethodCostCenters() {
        return orgMethodCostCenters;
    }

    public Map<String, List<Long>> getCostCenterMap() {
        return costCenterMap;
    }

    public Map<Long, List<Long>> getCostCenterBizUnitMap() {
        return costCenterBizUnitMap;
    }

    public Map<Long, List<Map<String, Date>>> getOrgImportScopeDate() {
        return orgImportScopeDate;
    }

    public Map<String, Map<String, Set<Long>>> getNotNeedCollectBillBizIdsMap() {
        return notNeedCollectBillBizIdsMap;
    }

    public Map<String, DynamicObject> getIdEntryIdCompleteMap() {
        return idEntryIdCompleteMap;
    }

    public Set<String> getExistBillNos() {
        return existBillNos;
    }

    public List<DynamicObject> getNewBillList() {
        return newBillList;
    }

    public List<DynamicObject> getMatUseBills() {
        return matUseBills;
    }

    public Map<String, MatUseResultArgs> getMatUseResultMap() {
        return matUseResultMap;
    }

    public Set<String> getCostObjCcSet() {
        return costObjCcSet;
    }

    public Map<String, DynamicObject> getExistCostObjectMap() {
        return existCostObjectMap;
    }

    public Set<Long> getCreateCostObjectMaterials() {
        return createCostObjectMaterials;
    }

    public void setSourceBills(DynamicObjectCollection sourceBills) {
        this.sourceBills = sourceBills;
    }

    public DynamicObject[] getOldMatUseCollects() {
        return oldMatUseCollects;
    }

    public void setOldMatUseCollects(DynamicObject[] oldMatUseCollects) {
        this.oldMatUseCollects = oldMatUseCollects;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public boolean isContinueExecute() {
        return continueExecute;
    }

    public void setContinueExecute(boolean continueExecute) {
        this.continueExecute = continueExecute;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public int getUpdateNum() {
        return updateNum;
    }

    public void setUpdateNum(int updateNum) {
        this.updateNum = updateNum;
    }
}
