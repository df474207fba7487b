/*
 * Plain bean for one selected row on the dimension tree page. It is not Serializable, so any
 * caching of it relies on a mechanism other than Java serialization.
 */
package kd.hr.hrcs.common.constants.perm;

/**
 * A row of the dimension tree page's selected entries, as kept in the page cache.
 */
public class PermDimTreeEntryModel {

    private String id;
    private String number;
    private String name;
    private boolean haschildren;
    private int seq;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The boolean accessor uses the get prefix rather than is. JavaBeans introspection still
     * exposes it as the property haschildren.
     */
    public boolean getHaschildren() {
        return haschildren;
    }

    public void setHaschildren(boolean haschildren) {
        this.haschildren = haschildren;
    }

    /**
     * An int, so a row whose position was never set reads as 0.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
