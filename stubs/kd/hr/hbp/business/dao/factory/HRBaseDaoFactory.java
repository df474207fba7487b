// Stand-in for the HR base platform's data access factory: one data access object per entity.
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.dao.HRBaseDao;

public class HRBaseDaoFactory {
    private HRBaseDaoFactory() {
    }

    public static HRBaseDao getInstance(String entityName) {
        return new HRBaseDao(entityName);
    }
}
