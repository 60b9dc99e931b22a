// Stand-in for the host platform's status a bill is opened in (kd.bos): new, edit, view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
