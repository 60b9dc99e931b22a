// Stand-in for the host platform's bill status values (kd.bos): C audited.
package kd.bos.entity.validate;

public enum BillStatus {
    C
}
