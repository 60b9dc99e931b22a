// Stand-in for the host platform's design metadata of an entity (kd.bos): its runtime type.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class EntityMetadata {
    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getType() {
        return type;
    }
}
