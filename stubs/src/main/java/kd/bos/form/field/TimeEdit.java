// Stand-in for the host platform's time editor (kd.bos).
package kd.bos.form.field;

public class TimeEdit extends FieldEdit {
    public TimeEdit(String key) {
        super(key);
    }
}
