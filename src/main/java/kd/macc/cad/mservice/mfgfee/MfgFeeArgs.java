package kd.macc.cad.mservice.mfgfee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Args of a manufacturing fee collection run: the accounting org, the app, the cost centers, and
 * the cost accounts with their current period and currency.
 */
public class MfgFeeArgs {

    private Long accountOrgId;

    private String appNum;

    private List<Long> costCenterIds = new ArrayList<>();

    private Set<Long> costAccountIds = new HashSet<>();

    /**
     * Cost account id to its current period id.
     */
    private Map<Long, Long> costAccountPeriodMap = new HashMap<>(16);

    /**
     * Cost account id to its currency id.
     */
    private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);

    public Long getAccountOrgId() {
        return accountOrgId;
    }

    public void setAccountOrgId(Long accountOrgId) {
        this.accountOrgId = accountOrgId;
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

    public Set<Long> getCostAccountIds() {
        return costAccountIds;
    }

    public void setCostAccountIds(Set<Long> costAccountIds) {
        this.costAccountIds = costAccountIds;
    }

    public Map<Long, Long> getCostAccountPeriodMap() {
        return costAccountPeriodMap;
    }

    public void setCostAccountPeriodMap(Map<Long, Long> costAccountPeriodMap) {
        this.costAccountPeriodMap = costAccountPeriodMap;
    }

    public Map<Long, Long> getCostAccountCurrencyMap() {
        return costAccountCurrencyMap;
    }

    public void setCostAccountCurrencyMap(Map<Long, Long> costAccountCurrencyMap) {
        this.costAccountCurrencyMap = costAccountCurrencyMap;
    }
}
