// Stand-in for the platform's query entity type: a data set of the selected names of its rows.
package kd.bos.entity;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }

    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(getName(), getName(), selectFields, filters, orderBy);
    }
}
