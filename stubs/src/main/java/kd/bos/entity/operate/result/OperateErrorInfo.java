// Stand-in for the host platform's one error of an operation (kd.bos).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private String message;

    /**
     * The code, level and key are dropped here; the platform's info keeps them.
     */
    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
