// Stand-in for the HR base platform's filter builders.
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public final class HRQFilterHelper {
    private HRQFilterHelper() {
    }

    /** enable = "1". */
    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }

    public static QFilter buildEql(String property, Object value) {
        return new QFilter(property, "=", value);
    }
}
