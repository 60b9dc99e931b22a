// Stand-in for the host platform's confirm callback (kd.bos): which plug-in hears the answer, under which id.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private String className;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.className = plugin == null ? null : plugin.getClass().getName();
    }

    public void setView(Object view) {
        // the answer goes to the view that shows the question
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in class that hears the answer; null = every plug-in of the view. */
    public String getClassName() {
        return className;
    }
}
