// Stand-in for the host platform's listener after records were picked in a base-data field's picker (kd.bos).
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
