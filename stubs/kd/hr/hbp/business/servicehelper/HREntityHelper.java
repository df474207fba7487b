// Stand-in for the HR base platform's entity helper: the table an entity is kept in.
package kd.hr.hbp.business.servicehelper;

public class HREntityHelper {
    private HREntityHelper() {
    }

    public static String getTableName(String entityNumber) {
        return entityNumber == null ? null : "t_" + entityNumber;
    }
}
