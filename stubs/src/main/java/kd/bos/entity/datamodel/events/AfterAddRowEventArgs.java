// Stand-in for the host platform's event after entry rows were added (kd.bos).
package kd.bos.entity.datamodel.events;

/**
 * Empty in this stub; the platform's event names the entry and the added rows.
 */
public class AfterAddRowEventArgs {
}
