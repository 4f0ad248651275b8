/*
 * Stand-in for the host platform's operation service. "save" checks the fields the metadata marks
 * required and stores the objects that pass (new ones get an id); "delete" removes them.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.MemoryStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        for (DynamicObject object : objects) {
            // Every operation key other than "delete" is handled here as a save, while the
            // platform runs whatever operation the entity defines under that key, with its
            // validators and plug-ins.
            if ("delete".equals(operationKey)) {
                MemoryStore.remove(entity, object.getPkValue());
                result.getSuccessPkIds().add(object.getPkValue());
                continue;
            }
            if (MemoryStore.isEmptyPk(object.getValues().get("id"))) {
                object.set("id", MemoryStore.genLongId());
            }
            result.getBillNos().put(String.valueOf(object.getPkValue()), object.getString("billno"));
            String missing = null;
            for (String field : object.getDynamicObjectType().getRequired()) {
                if (missing == null && MemoryStore.isEmptyPk(object.get(field))) {
                    missing = field;
                }
            }
            if (missing != null) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(
                        String.format("%s：%s 不能为空", object.getString("billno"), missing)));
                continue;
            }
            MemoryStore.put(object);
            result.getSuccessPkIds().add(object.getPkValue());
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(errors);
        }
        return result;
    }
}
