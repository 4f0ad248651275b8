package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What an import may read for the current user.
 */
public class ImportServiceHelper {

    /**
     * The production orgs (bos_org with isproduction) that are the org itself or belong to it
     * (accountorg), and that the current user may use on the form (perm_userorg: user, org,
     * entity). Never null.
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long orgId, String entityId, String appNum) {
        QFilter orgFilter = new QFilter("id", "=", orgId).or(new QFilter("accountorg", "=", orgId));
        List<Long> proOrgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{orgFilter, new QFilter("isproduction", "=", Boolean.TRUE)})) {
            proOrgIds.add(org.getLong("id"));
        }
        QFilter permFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and(new QFilter("entity", "=", entityId)).and(new QFilter("org", "in", proOrgIds));
        List<Long> permOrgIds = new ArrayList<>();
        for (DynamicObject perm : QueryServiceHelper.query("perm_userorg", "org", new QFilter[]{permFilter})) {
            permOrgIds.add(perm.getLong("org"));
        }
        return permOrgIds;
    }
}
