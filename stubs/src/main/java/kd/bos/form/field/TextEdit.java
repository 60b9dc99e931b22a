// Stand-in for the host platform's text editor (kd.bos): clickable when a plug-in listens.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public TextEdit(String key) {
        super(key);
    }
}
