// Stand-in for the host platform's database access, over H2. SQL runs as written; the platform's
// "IF [NOT] EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 't') statement" is
// supported by testing whether table t exists, then running the statement.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB {

    private static final Pattern TABLE_CONDITION = Pattern.compile(
            "^\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'([^']+)'\\s*\\)\\s*(.*)$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(route)) {
            Matcher condition = TABLE_CONDITION.matcher(sql);
            if (condition.matches()) {
                if (tableExists(connection, condition.group(2)) == (null != condition.group(1))) {
                    return false;
                }
                sql = condition.group(3);
            }
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                statement.execute();
                return true;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> batchParams) {
        try (Connection connection = connect(route); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] params : batchParams) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection connect(DBRoute route) throws SQLException {
        return DriverManager.getConnection(route.getUrl());
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; null != params && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    private static boolean tableExists(Connection connection, String tableName) throws SQLException {
        try (PreparedStatement statement = prepare(connection,
                "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)", new Object[]{tableName});
             ResultSet rs = statement.executeQuery()) {
            return rs.next();
        }
    }
}
