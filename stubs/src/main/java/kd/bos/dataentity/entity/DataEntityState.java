// Stand-in for the host platform's change tracking of a record (kd.bos): nothing reads it, so it keeps nothing.
package kd.bos.dataentity.entity;

public class DataEntityState {
    public void setBizChanged(Object prop, boolean changed) {
    }
}
