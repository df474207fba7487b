// Stand-in for the HR base platform's value of one index field; a NESTED field holds its rows
// in "nests", each row a list of sub-field values.
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.List;

public class EsPropertyValue {
    public final List<List<EsPropertyValue>> nests = new ArrayList<>();
    private final String name;
    private final EsDataType dataType;
    private final Object value;

    public EsPropertyValue(String name, Object value) {
        this(name, EsDataType.KEYWORD, value);
    }

    public EsPropertyValue(String name, EsDataType dataType, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }
}
