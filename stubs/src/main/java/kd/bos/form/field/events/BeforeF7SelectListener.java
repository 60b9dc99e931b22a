// Stand-in for the host platform's listener before a base-data field's picker (F7) opens (kd.bos).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
