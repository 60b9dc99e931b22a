// Stand-in for the host platform's date-time editor (kd.bos).
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
    public DateTimeEdit(String key) {
        super(key);
    }
}
