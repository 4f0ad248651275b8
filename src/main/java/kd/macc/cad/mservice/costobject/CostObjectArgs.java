package kd.macc.cad.mservice.costobject;

import java.util.List;
import java.util.Map;

/**
 * The args of a cost object collect run: the accounting orgs with the cost centers chosen for
 * them, the manufacturing orgs, the app, the manufacturing order entries and the progress id.
 */
public class CostObjectArgs {

    private Map<Long, List<Long>> acctOrgCostCentersMap;

    private List<Long> manuOrgs;

    private String appNum;

    private List<Long> mftOrderEntryIds;

    private String progressId;

    public Map<Long, List<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public void setAcctOrgCostCentersMap(Map<Long, List<Long>> acctOrgCostCentersMap) {
        this.acctOrgCostCentersMap = acctOrgCostCentersMap;
    }

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}
