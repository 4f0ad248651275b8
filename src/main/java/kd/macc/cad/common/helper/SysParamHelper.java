package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The org's cost parameters of an app (cad_sysparam: org, appnum, impstartdate, impenddate, invscheme).
 */
public class SysParamHelper {

    /** The filter of the date field to the org's import time scope; null when no scope is set. */
    public static QFilter getImportTimeScope(Long orgId, String dateField, String appNum) {
        QFilter filter = null;
        for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "impstartdate,impenddate",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("appnum", "=", appNum)})) {
            if (param.getDate("impstartdate") != null) {
                filter = new QFilter(dateField, ">=", param.getDate("impstartdate"));
            }
            if (param.getDate("impenddate") != null) {
                QFilter end = new QFilter(dateField, "<=", param.getDate("impenddate"));
                filter = filter == null ? end : filter.and(end);
            }
        }
        return filter;
    }
}
