package kd.macc.cad.mservice.matuse;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.cad.common.helper.OperationResultHelper;

/**
 * One step of a material-use collect run over the shared context.
 */
public abstract class AbstractMatUseAction {

    private static final Log logger = LogFactory.getLog(AbstractMatUseAction.class);

    private MatUseContext matUseContext;

    public void setMatUseContext(MatUseContext matUseContext) {
        this.matUseContext = matUseContext;
    }

    protected MatUseContext getMatUseContext() {
        return matUseContext;
    }

    protected abstract void doExecute();

    /** Writes the progress of the run to the log; there is no progress bar here. */
    protected void refreshProgress(String message, int step, int total, boolean running) {
        logger.info("进度{}：{}", step, message);
    }

    /** The material-use collect bill of the app: aca_matusecollect, sca_matusecollect or eca_matusecollect. */
    public static String getEntity(String appNum) {
        return appNum + "_matusecollect";
    }

    /** Saves the bills as the app's material-use collect bills; a failed save throws. */
    protected void save(List<DynamicObject> bills) {
        OperationResult result = OperationServiceHelper.executeOperate("save",
                getEntity(getMatUseContext().getMatUseArgs().getAppNum()), bills.toArray(new DynamicObject[0]),
                OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(OperationResultHelper.errorMsgHandle(result));
        }
    }
}
