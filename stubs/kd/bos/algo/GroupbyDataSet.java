// Stand-in for the platform's grouping under construction: aggregates, then finish().
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    DataSet finish();
}
