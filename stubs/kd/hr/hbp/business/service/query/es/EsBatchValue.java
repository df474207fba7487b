// Stand-in for the HR base platform's one document to write to an index: its id and fields.
package kd.hr.hbp.business.service.query.es;

public class EsBatchValue {
    private final Object id;
    private final EsPropertyValue[] values;

    public EsBatchValue(Object id, EsPropertyValue[] values) {
        this.id = id;
        this.values = values;
    }

    public Object getId() {
        return id;
    }

    public EsPropertyValue[] getValues() {
        return values;
    }
}
