// Stand-in for the host platform's sharding filter kind (kd.bos.xdb): a plain constant, no sharding here.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
