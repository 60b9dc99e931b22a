// Stand-in for the host platform's date editor (kd.bos).
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
    public DateEdit(String key) {
        super(key);
    }
}
