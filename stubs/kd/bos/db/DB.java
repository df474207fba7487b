// Stand-in for the platform's database access: runs the project's SQL on the in-memory H2
// database that host.Database makes from schema.sql.
package kd.bos.db;

import java.util.List;

import host.Database;
import host.Store;
import kd.bos.algo.DataSet;

public class DB {
    private DB() {
    }

    public static int update(DBRoute route, String sql) {
        return Database.update(sql, new Object[0]);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Database.update(sql, params);
    }

    public static boolean execute(DBRoute route, String sql) {
        Database.update(sql, new Object[0]);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.update(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Database.batch(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return Database.query(sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.query(sql, params, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Database.queryDataSet(sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Database.queryDataSet(sql, params);
    }

    public static long genLongId(String tableName) {
        return Store.newId();
    }
}
