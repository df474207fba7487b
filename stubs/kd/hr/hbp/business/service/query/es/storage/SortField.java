// Stand-in for the HR base platform's sort order of an index query.
package kd.hr.hbp.business.service.query.es.storage;

public class SortField {
    private final String fieldName;
    private boolean asc = true;

    public SortField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }
}
