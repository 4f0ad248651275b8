/*
 * Keeps one collect run's report in memory and renders it as text on demand. Log calls append
 * lines in call order, each indented by two spaces except logReportDetail's; errors, cost centers
 * and status are held apart and joined only in toString.
 */
package kd.macc.cad.common.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.common.enums.CollectStatus;

/**
 * What one collect run reports: its steps and results in order, the tips, the errors of each
 * source row, the status, and the cost centers of each calculation method.
 */
public class CollectReport {

    private final List<String> lines = new ArrayList<>();

    /**
     * Keys keep the order of their first error; each key's set drops a repeated message, so one
     * error logged twice for a row prints once.
     */
    private final Map<String, Set<String>> errors = new LinkedHashMap<>();

    private final Map<String, List<Long>> costCenters = new LinkedHashMap<>();

    /**
     * Null until the first logStatusChange; each later call replaces it, so only the last status
     * is printed.
     */
    private CollectStatus status;

    public void logReportDetail(String detail) {
        lines.add(detail);
    }

    public void logCheckDesc(String desc) {
        lines.add("  " + desc);
    }

    public void logTip(String title, String message) {
        lines.add("  " + title + ": " + message);
    }

    public void logStatusChange(CollectStatus status, String message) {
        this.status = status;
        lines.add("  " + status + ": " + message);
    }

    /** Errors of one source row, keyed as the actions build it (bill number, row, bill type). */
    public void logErrorMsg(String key, String message) {
        errors.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(message);
    }

    public void setCuCostCenters(List<Long> costCenterIds) {
        // Each setter replaces the list stored for its method code instead of merging, so calling
        // setCuCostCenters twice keeps only the second list.
        costCenters.put("CU", costCenterIds);
    }

    public void setFpCostCenters(List<Long> costCenterIds) {
        costCenters.put("FP", costCenterIds);
    }

    public void setFlCostCenters(List<Long> costCenterIds) {
        costCenters.put("FL", costCenterIds);
    }

    public void setPzCostCenters(List<Long> costCenterIds) {
        costCenters.put("PZ", costCenterIds);
    }

    public void setSpCostCenters(List<Long> costCenterIds) {
        costCenters.put("SP", costCenterIds);
    }

    public void setSwCostCenters(List<Long> costCenterIds) {
        costCenters.put("SW", costCenterIds);
    }

    public void setReProCostCenters(List<Long> costCenterIds) {
        costCenters.put("RO", costCenterIds);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // Sections print in a fixed order rather than by time: all lines, then cost centers per
        // method, then each row's errors, then the final status.
        lines.forEach(line -> text.append(line).append('\n'));
        costCenters.forEach((method, ids) -> text.append("cost centers ").append(method).append(": ").append(ids).append('\n'));
        errors.forEach((key, messages) -> messages.forEach(message -> text.append("error ").append(key).append(": ").append(message).append('\n')));
        if (status != null) {
            text.append("status: ").append(status).append('\n');
        }
        return text.toString();
    }
}
