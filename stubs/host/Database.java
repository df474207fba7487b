// Host stand-in part: the in-memory H2 database behind kd.bos.db.DB, made from schema.sql.
package host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

import kd.bos.algo.DataSet;
import kd.bos.db.ResultSetHandler;

public final class Database {
    private static Connection connection;

    private Database() {
    }

    /** A fresh database with the tables of schema.sql. */
    public static synchronized void reset() {
        try {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection("jdbc:h2:mem:hrcs" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
            try (InputStream in = Database.class.getClassLoader().getResourceAsStream("schema.sql")) {
                if (in != null) {
                    runScript(IOUtils.toString(in, StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stand-in database", e);
        }
    }

    private static synchronized Connection connection() {
        if (connection == null) {
            reset();
        }
        return connection;
    }

    /** Runs statements separated by ";" at line ends. */
    public static synchronized void runScript(String script) {
        try (Statement statement = connection().createStatement()) {
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized int update(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            int count = statement.executeUpdate();
            Tables.changed(sql);
            return count;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized int[] batch(String sql, List<Object[]> rows) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(statement, row);
                statement.addBatch();
            }
            int[] counts = statement.executeBatch();
            Tables.changed(sql);
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String sql, Object[] params) {
        return query(sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i).toLowerCase(Locale.ROOT));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new RowsDataSet(names, rows);
        });
    }

    public static boolean hasTable(String name) {
        return query("select count(*) from information_schema.tables where upper(table_name) = ?",
            new Object[] {name.toUpperCase(Locale.ROOT)}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }
}
