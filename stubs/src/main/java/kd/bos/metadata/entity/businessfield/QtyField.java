// Stand-in for the host platform's design metadata of a quantity field (kd.bos).
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityMetadata;

public class QtyField {
    private String id;
    private String key;
    private int scale;
    private boolean zeroShow;
    private String unitFieldId;
    private String dataScope;
    private EntityMetadata entityMetadata;

    public String getKey() {
        return key;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setUnitFieldId(String unitFieldId) {
        this.unitFieldId = unitFieldId;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
