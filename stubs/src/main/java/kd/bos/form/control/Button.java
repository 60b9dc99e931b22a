// Stand-in for the host platform's button (kd.bos).
package kd.bos.form.control;

public class Button extends Control {
    public Button(String key) {
        super(key);
    }
}
