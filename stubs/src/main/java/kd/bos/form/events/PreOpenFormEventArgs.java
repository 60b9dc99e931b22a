// Stand-in for the host platform's event before a form opens (kd.bos): its source is the show parameter.
package kd.bos.form.events;

import java.util.EventObject;

public class PreOpenFormEventArgs extends EventObject {
    public PreOpenFormEventArgs(Object source) {
        super(source);
    }
}
