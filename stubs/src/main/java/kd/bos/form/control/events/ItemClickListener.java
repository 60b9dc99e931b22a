// Stand-in for the host platform's toolbar item click listener (kd.bos).
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
