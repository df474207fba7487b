/*
 * Describes one signature position by a keyword and two offsets held as strings, plus an optional
 * index and an int array that are set afterwards.
 */
package kd.hr.hrcs.common.model.econtract;

/**
 * 签章位置：关键字及相对关键字的横纵偏移（小数表示的百分比）。
 */
public class Position {

    private String keyword;
    /**
     * The offsets are kept as text, so no range or number format is checked here.
     */
    private String offsetX;
    private String offsetY;
    /**
     * Null until setRemoveIndexList is called. The setter stores the caller's array and the getter
     * hands the same array back, so later changes to it are shared.
     */
    private int[] removeIndexList;
    private String index;

    public Position(String keyword, String offsetX, String offsetY) {
        this.keyword = keyword;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getOffsetX() {
        return offsetX;
    }

    public String getOffsetY() {
        return offsetY;
    }

    public int[] getRemoveIndexList() {
        return removeIndexList;
    }

    public void setRemoveIndexList(int[] removeIndexList) {
        this.removeIndexList = removeIndexList;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
