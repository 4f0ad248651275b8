package kd.macc.cad.common.base;

/**
 * Base of every collect context: the report of the run, and the errors of its source rows.
 */
public class CollectReportContext {

    private final CollectReport collectReport = new CollectReport();

    public CollectReport getCollectReport() {
        return collectReport;
    }

    public void logErrorMsg(String key, String message) {
        collectReport.logErrorMsg(key, message);
    }
}
