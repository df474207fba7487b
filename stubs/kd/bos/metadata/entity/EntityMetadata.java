// Stand-in for the platform's design-time entity metadata: its number and runtime type.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class EntityMetadata {
    private final String key;
    private final MainEntityType type;

    public EntityMetadata(String key, MainEntityType type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public MainEntityType getType() {
        return type;
    }
}
