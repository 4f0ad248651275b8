package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Cost centers and their sources (cad_costcentersource: costcenter, bizorg or dept, startdate, enddate).
 */
public class CostCenterHelper {

    /**
     * The departments (admin orgs) that feed the cost centers at some time within one of the
     * date scopes ("startdate", "enddate"; an open end or no scope at all counts as any time).
     */
    public static List<Long> getAdminOrg(List<Long> costCenterIds, List<Map<String, Date>> importScopeDate) {
        List<Long> adminOrgIds = new ArrayList<>();
        for (DynamicObject source : QueryServiceHelper.query("cad_costcentersource", "dept,startdate,enddate",
                new QFilter[]{new QFilter("costcenter", "in", costCenterIds), new QFilter("dept", ">", 0L)})) {
            boolean inScope = importScopeDate == null || importScopeDate.isEmpty();
            for (Map<String, Date> scope : importScopeDate == null ? new ArrayList<Map<String, Date>>() : importScopeDate) {
                inScope = inScope || before(source.getDate("startdate"), scope.get("enddate"))
                        && before(scope.get("startdate"), source.getDate("enddate"));
            }
            if (inScope && !adminOrgIds.contains(source.getLong("dept"))) {
                adminOrgIds.add(source.getLong("dept"));
            }
        }
        return adminOrgIds;
    }

    /**
     * The org's cost centers (the given ones only, when any are given) under the org id followed
     * by their calculation method, with no separator.
     */
    public static Map<String, List<Long>> getOrgMethodCostCenters(Long orgId, Collection<Long> costCenterIds) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filter.and(new QFilter("id", "in", costCenterIds));
        }
        Map<String, List<Long>> orgMethodCostCenters = new LinkedHashMap<>(16);
        for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id,calmethod", new QFilter[]{filter})) {
            orgMethodCostCenters.computeIfAbsent(orgId + costCenter.getString("calmethod"), k -> new ArrayList<>())
                    .add(costCenter.getLong("id"));
        }
        return orgMethodCostCenters;
    }

    private static boolean before(Date start, Date end) {
        return start == null || end == null || !start.after(end);
    }
}
