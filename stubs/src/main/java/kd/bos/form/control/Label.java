// Stand-in for the host platform's label (kd.bos): remembers its text.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String state() {
        return text == null ? null : "text=" + text;
    }
}
