// Stand-in for the host platform's report filter search event (kd.bos).
package kd.bos.report.events;

import java.util.EventObject;

public class SearchEvent extends EventObject {
    public SearchEvent(Object source) {
        super(source);
    }
}
