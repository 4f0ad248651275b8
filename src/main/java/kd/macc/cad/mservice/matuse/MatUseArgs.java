package kd.macc.cad.mservice.matuse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Args of a material-use collect run: the accounting org (or, for eca, the orgs with their cost
 * centers), the app, the manufacturing orgs and order entries to limit it to, and whether it is a
 * system import and of which type.
 */
public class MatUseArgs {

    private Long acctOrgId;

    private String appNum;

    private List<Long> manuOrgs = new ArrayList<>();

    private List<Long> mftOrderEntryIds = new ArrayList<>();

    private Map<Long, List<Long>> acctOrgCostCentersMap = new LinkedHashMap<>(16);

    private boolean sysImport;

    private String importType;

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

    /** Accounting org -> its cost centers in the run; an empty list stands for all of the org's. */
    public Map<Long, List<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public void setAcctOrgCostCentersMap(Map<Long, List<Long>> acctOrgCostCentersMap) {
        this.acctOrgCostCentersMap = acctOrgCostCentersMap;
    }

    public boolean isSysImport() {
        return sysImport;
    }

    public void setSysImport(boolean sysImport) {
        this.sysImport = sysImport;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }
}
