/*
 * Plain holder of a planned-output collect run's inputs, which PlannedCollectService reads to fill
 * the context and pick its chain of actions.
 */
package kd.macc.cad.mservice.plannedoutput;

import java.util.List;

/**
 * The args of a planned-output collect run.
 */
public class PlannedArgs {

    /**
     * The run loads this org's cost centers per calculation method and its cost-object rules.
     */
    private Long acctOrgId;

    /**
     * The value "aca" adds the variety-method action to the chain, just before the custom-method
     * action.
     */
    private String appNum;

    private List<Long> manuOrgs;

    private List<Long> mftOrderEntryIds;

    private String progressId;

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

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}
