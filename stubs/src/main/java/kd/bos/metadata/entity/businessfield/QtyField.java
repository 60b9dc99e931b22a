// Stand-in for the host platform's design metadata of a quantity field (kd.bos).
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;

public class QtyField {
    /**
     * These setters ignore their argument, unlike the platform's field, which keeps each value.
     */
    public void setId(String id) {
    }

    public void setKey(String key) {
    }

    public void setScale(int scale) {
    }

    public void setZeroShow(boolean zeroShow) {
    }

    public void setUnitFieldId(String unitFieldId) {
    }

    public void setDataScope(String dataScope) {
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
    }
}
