// Stand-in for the host platform's custom (client-side) control (kd.bos): remembers the data sent to it.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Map<String, Object> data;

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    @Override
    public String state() {
        return data == null ? null : "data=" + data;
    }
}
