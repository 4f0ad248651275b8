package kd.macc.cad.common.utils;

import java.util.Date;

/**
 * Dates of the collect bills.
 */
public class DateUtils {

    /** The date a source row is priced at: its audit date, or its book date while it has none. */
    public static Date getPriceDate(Date auditDate, Date bookDate) {
        return auditDate != null ? auditDate : bookDate;
    }
}
