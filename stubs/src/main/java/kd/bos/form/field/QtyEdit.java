// Stand-in for the host platform's quantity editor (kd.bos): remembers the caption plug-ins set.
package kd.bos.form.field;

public class QtyEdit extends DecimalEdit {
    private Object caption;

    public void setCaption(Object caption) {
        this.caption = caption;
    }

    @Override
    public String state() {
        return caption == null ? super.state() : state(super.state(), "caption=" + caption);
    }
}
