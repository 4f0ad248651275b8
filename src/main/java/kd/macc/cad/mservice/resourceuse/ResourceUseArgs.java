package kd.macc.cad.mservice.resourceuse;

import java.util.List;

/**
 * Args of a resource-use collect run: the accounting org, the app, the cost centers, and the
 * manufacturing orgs and manufacturing order entries that narrow the run (both may be empty).
 */
public class ResourceUseArgs {

    private Long acctOrgId;

    private String appNum;

    private List<Long> costCenterIds;

    private List<Long> manuOrgs;

    private List<Long> mftOrderEntryIds;

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getManuOrgs() {
        return manuOrgs;
    }

    public void setManuOrgs(List<Long> manuOrgs) {
        this.manuOrgs = manuOrgs;
    }

    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
    }
}
