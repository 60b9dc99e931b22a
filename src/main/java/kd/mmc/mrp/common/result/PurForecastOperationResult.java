package kd.mmc.mrp.common.result;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Result of a release / cancel-release: the operation result and the changed (unsaved) entry rows.
 */
public class PurForecastOperationResult {

    private final OperationResult operationResult;
    private final DynamicObjectCollection data;

    /**
     * The rows are held as given. Saving them is left to the caller.
     */
    public PurForecastOperationResult(OperationResult operationResult, DynamicObjectCollection data) {
        this.operationResult = operationResult;
        this.data = data;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public DynamicObjectCollection getData() {
        return data;
    }
}
