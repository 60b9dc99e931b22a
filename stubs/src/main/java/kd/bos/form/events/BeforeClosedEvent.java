// Stand-in for the host platform's event before a form closes (kd.bos).
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /**
     * Does nothing in this stub. On the platform, passing false stops the form from asking about
     * unsaved changes when it closes.
     */
    public void setCheckDataChange(boolean checkDataChange) {
    }
}
