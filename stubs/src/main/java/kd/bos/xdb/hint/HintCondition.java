// Stand-in for the host platform's sharding hint condition (kd.bos.xdb): holds its values, no effect.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    public HintCondition(String field, FilterType type, Object values) {
    }
}
