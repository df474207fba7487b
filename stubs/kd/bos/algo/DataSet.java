// Stand-in for the platform's data set: rows with named fields, read once, with the relational
// operations the project uses (see host.RowsDataSet).
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    DataSet select(String... fields);

    DataSet filter(String expression);

    DataSet filter(String expression, Map<String, Object> params);

    DataSet where(String expression);

    DataSet distinct();

    DataSet union(DataSet other);

    DataSet orderBy(String[] fields);

    DataSet top(int count);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    GroupbyDataSet groupBy(String[] fields);

    int count(String field, boolean distinct);

    @Override
    Iterator<Row> iterator();

    @Override
    void close();
}
