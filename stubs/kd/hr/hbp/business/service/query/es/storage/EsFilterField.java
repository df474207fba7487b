// Stand-in for the HR base platform's index filter: a field, an operator and its values.
package kd.hr.hbp.business.service.query.es.storage;

public class EsFilterField {
    private final String nestedPath;
    private final String field;
    private final String compareType;
    private final Object[] values;

    public EsFilterField(String nestedPath, String field, String compareType, Object[] values) {
        this.nestedPath = nestedPath;
        this.field = field;
        this.compareType = compareType;
        this.values = values;
    }

    public String getNestedPath() {
        return nestedPath;
    }

    public String getField() {
        return field;
    }

    public String getCompareType() {
        return compareType;
    }

    public Object[] getValues() {
        return values;
    }
}
