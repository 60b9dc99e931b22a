// Stand-in for the host platform's event before a list opens one of its bills (kd.bos).
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private final transient FormShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }
}
