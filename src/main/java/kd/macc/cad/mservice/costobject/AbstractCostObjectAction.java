package kd.macc.cad.mservice.costobject;

/**
 * An action of the cost object collect run, working on the run's shared context.
 */
public abstract class AbstractCostObjectAction {

    private CostObjectContext costObjectContext;

    public void setCostObjectContext(CostObjectContext costObjectContext) {
        this.costObjectContext = costObjectContext;
    }

    protected CostObjectContext getCostObjectContext() {
        return costObjectContext;
    }

    protected abstract void doExecute();
}
