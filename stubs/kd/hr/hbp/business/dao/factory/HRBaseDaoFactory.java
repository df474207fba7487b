// Stand-in for the HR base platform's data access factory: one data access object per entity,
// working on the stand-in store like HRBaseServiceHelper.
package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {
    private HRBaseDaoFactory() {
    }

    public static Dao getInstance(String entityName) {
        return new Dao(entityName);
    }

    /** Whole objects as HRBaseServiceHelper gives them; queryColl gives flat rows. */
    public static class Dao extends HRBaseServiceHelper {
        public Dao(String entityName) {
            super(entityName);
        }

        public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
            return queryOriginalCollection(selectFields, filters, orderBy);
        }
    }
}
