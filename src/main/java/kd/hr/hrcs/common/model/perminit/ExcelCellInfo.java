package kd.hr.hrcs.common.model.perminit;

/**
 * A header cell of an import sheet: its text, its column and whether the sheet has the extra error line.
 */
public class ExcelCellInfo {

    private String name;
    private int colIndex;
    /**
     * False until set.
     */
    private boolean hasErrorLine;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public boolean isHasErrorLine() {
        return hasErrorLine;
    }

    public void setHasErrorLine(boolean hasErrorLine) {
        this.hasErrorLine = hasErrorLine;
    }
}
