// Stand-in for the host platform's custom control event (kd.bos): control key, event name and its argument text.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private final String eventName;
    private final String eventArgs;

    /**
     * This stub drops the key argument and has no getKey, unlike the platform's event, which
     * returns the control key.
     */
    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
