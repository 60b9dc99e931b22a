// Stand-in for the host platform's quantity editor (kd.bos).
package kd.bos.form.field;

public class QtyEdit extends DecimalEdit {
    public void setCaption(Object caption) {
    }
}
