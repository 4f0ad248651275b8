package kd.macc.cad.mservice.factedoutput;

import java.util.List;

/**
 * The args of one completed-output collection run: the accounting orgs, the app, and the
 * manufacturing orgs and manufacturing order entries that limit it.
 */
public class CompletionArgs {

    private List<Long> orgIds;

    private String appNum;

    private List<Long> manuOrgs;

    private List<Long> mftOrderEntryIds;

    private String progressId;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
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
