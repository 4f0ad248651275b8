/*
 * Stand-in for the host platform's operation result: success, the ids that succeeded, the bill
 * numbers of all objects by id, and the validation errors.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final Map<Object, String> billNos = new LinkedHashMap<>();

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return validateResult.getValidateErrors().isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public String getMessage() {
        return isSuccess() ? "" : "数据校验不通过";
    }
}
