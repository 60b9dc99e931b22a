// Stand-in for the host platform's html control (kd.bos): remembers its content.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public Html(String key) {
        super(key);
    }

    public void setConent(String content) {
        this.content = content;
    }

    @Override
    public String state() {
        return content == null ? null : "content=" + content;
    }
}
