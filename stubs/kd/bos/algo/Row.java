// Stand-in for the platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);

    BigDecimal getBigDecimal(String field);

    default String getString(int index) {
        return host.Values.toText(get(index));
    }

    default Long getLong(int index) {
        return host.Values.toLong(get(index));
    }

    default Integer getInteger(int index) {
        Long value = host.Values.toLong(get(index));
        return value == null ? null : value.intValue();
    }
}
