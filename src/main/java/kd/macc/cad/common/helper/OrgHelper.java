package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Organizations (bos_org).
 */
public class OrgHelper {

    /** Whether the accounting org collects for several factories (field multifactory of bos_org). */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return org != null && org.getBoolean("multifactory");
    }
}
