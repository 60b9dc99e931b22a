// Stand-in for the host platform's decimal editor (kd.bos).
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit() {
    }

    public DecimalEdit(String key) {
        super(key);
    }

    public void setFocus(boolean focus) {
        // focus changes nothing a plain stand-in shows
    }
}
