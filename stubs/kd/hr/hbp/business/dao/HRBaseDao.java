// Stand-in for the HR base platform's data access object of one entity, on the stand-in store
// (the reads of HRBaseServiceHelper under the data access names).
package kd.hr.hbp.business.dao;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDao extends HRBaseServiceHelper {
    public HRBaseDao(String entityName) {
        super(entityName);
    }

    public DynamicObject[] query(String selectFields, QFilter filter) {
        return query(selectFields, new QFilter[] {filter});
    }

    public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(getEntityName(), selectFields, filters, orderBy, -1);
    }
}
