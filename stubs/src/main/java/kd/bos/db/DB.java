// Stand-in for the host platform's SQL access: runs SQL on one shared H2 connection, binding SqlParameters by position.
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.h2.tools.RunScript;

import kd.bos.dataentity.SqlParameter;
import kd.bos.id.ID;

public class DB {
    /** Scripts run once when the connection is opened; a missing one is skipped. */
    private static final String[] SCRIPTS = {"schema/param.sql", "schema/host.sql"};
    private static final String DEFAULT_URL = "jdbc:h2:mem:param;DB_CLOSE_DELAY=-1";

    private static Connection connection;

    /** The one connection every route, ORM call and transaction shares (auto-commit outside TX). */
    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                Connection conn = DriverManager.getConnection(System.getProperty("param.db.url", DEFAULT_URL));
                for (String script : SCRIPTS) {
                    runScript(conn, script);
                }
                connection = conn;
            } catch (Exception e) {
                throw new IllegalStateException("cannot open the stand-in database: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    public static synchronized <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bindAll(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw failure(sql, e);
        }
    }

    /** A new id, unique across the database. */
    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /** A new id for a row of the table. */
    public static long genLongId(String table) {
        return ID.genLongId();
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSql(), builder.getParams(), handler);
    }

    public static synchronized int update(DBRoute route, String sql, SqlParameter[] params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bindAll(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public static synchronized boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bindAll(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** Runs the statement once per row of parameters (SqlParameters, or plain values); returns the update counts. */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    Object value = params[i];
                    if (value instanceof SqlParameter) {
                        bind(ps, i + 1, (SqlParameter) value);
                    } else if (value instanceof Boolean) {
                        ps.setString(i + 1, (Boolean) value ? "1" : "0");
                    } else {
                        ps.setObject(i + 1, value);
                    }
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    private static void bindAll(PreparedStatement ps, SqlParameter[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                bind(ps, i + 1, params[i]);
            }
        }
    }

    /** Booleans are stored the host's way, as '1'/'0'; other odd values go in as text. */
    private static void bind(PreparedStatement ps, int index, SqlParameter param) throws SQLException {
        Object value = param == null ? null : param.getValue();
        if (value == null) {
            ps.setNull(index, param == null ? java.sql.Types.VARCHAR : param.getDbType());
        } else if (value instanceof Boolean) {
            ps.setString(index, (Boolean) value ? "1" : "0");
        } else if (value instanceof String || value instanceof Number || value instanceof java.util.Date
                || value instanceof byte[] || value instanceof java.time.temporal.Temporal) {
            ps.setObject(index, value, param.getDbType());
        } else {
            ps.setObject(index, value.toString(), param.getDbType());
        }
    }

    private static void runScript(Connection conn, String resource) throws SQLException, java.io.IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = DB.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                RunScript.execute(conn, reader);
            }
        }
    }

    private static RuntimeException failure(String sql, Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new IllegalStateException("SQL failed: " + sql + " -> " + e.getMessage(), e);
    }
}
