package kd.macc.cad.mservice.mfgfee;

/**
 * Base of the manufacturing fee actions: each works on the context that the start shares.
 */
public abstract class AbstractMfgFeeAction {

    private MfgFeeContext mfgFeeContext;

    public void setMfgFeeContext(MfgFeeContext mfgFeeContext) {
        this.mfgFeeContext = mfgFeeContext;
    }

    protected MfgFeeContext getMfgFeeContext() {
        return mfgFeeContext;
    }

    protected abstract void doExecute();
}
