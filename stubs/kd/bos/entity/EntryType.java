// Stand-in for the platform's type of an entry (the rows of a main entity's collection).
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
