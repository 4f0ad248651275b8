/*
 * Flattens an operation result into one text for an exception or report message.
 */
package kd.macc.cad.common.helper;

import java.util.StringJoiner;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;

/**
 * Messages of operation results.
 */
public class OperationResultHelper {

    /** The result's message followed by every validation message, one a line. */
    public static String errorMsgHandle(OperationResult result) {
        // Lines are joined with CRLF, so a result without validation errors yields its message
        // alone.
        StringJoiner message = new StringJoiner("\r\n");
        message.add(result.getMessage());
        // Errors are listed per validation result, in the order the result holds them.
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo errorInfo : validateResult.getAllErrorInfo()) {
                message.add(errorInfo.getMessage());
            }
        }
        return message.toString();
    }
}
