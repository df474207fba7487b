// Stand-in for the platform's designer item of an entry of an entity.
package kd.bos.metadata.entity;

public class EntryEntity extends EntityItem<EntryEntity> {
}
