// Stand-in for the host platform's flex (auxiliary property) field (kd.bos): a base-data value that belongs to a base-data field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private final String basePropertyKey;

    public FlexProp(String name, String alias, String caption, String baseEntityId, String basePropertyKey) {
        super(name, alias, caption, baseEntityId);
        this.basePropertyKey = basePropertyKey;
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
