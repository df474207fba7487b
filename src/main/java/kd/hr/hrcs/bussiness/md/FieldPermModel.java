/*
 * Holds one field's read and write bans as a plain bean. Both flags default to false, so a new
 * instance bans nothing until a setter runs.
 */
package kd.hr.hrcs.bussiness.md;

/**
 * A field rule: the field and whether reading and writing it are banned.
 */
public class FieldPermModel {

    private String filedNum;
    private boolean isBanRead;
    private boolean isBanWrite;

    public String getFiledNum() {
        return filedNum;
    }

    public void setFiledNum(String filedNum) {
        this.filedNum = filedNum;
    }

    /**
     * The getter names keep "Is" after "get", so JavaBeans introspection sees the properties as
     * isBanRead and isBanWrite.
     */
    public boolean getIsBanRead() {
        return isBanRead;
    }

    public void setIsBanRead(boolean isBanRead) {
        this.isBanRead = isBanRead;
    }

    public boolean getIsBanWrite() {
        return isBanWrite;
    }

    public void setIsBanWrite(boolean isBanWrite) {
        this.isBanWrite = isBanWrite;
    }
}
