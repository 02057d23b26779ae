/*
 * Stand-in support, not part of the host platform's API: the one embedded H2 database behind the
 * data-access and DataSet stand-ins. URL from the system property "cad.h2.url"; default in-memory.
 */
package kd.bos.stubs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class H2Store {
    public static final String DEFAULT_URL = "jdbc:h2:mem:cad;DB_CLOSE_DELAY=-1;MODE=LEGACY;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static Connection connection;

    private H2Store() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(System.getProperty("cad.h2.url", DEFAULT_URL), "sa", "");
                Orm.createTables(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops everything, so a test or a run starts from an empty store. */
    public static synchronized void reset() {
        try {
            connection().createStatement().execute("DROP ALL OBJECTS");
            Orm.createTables(connection);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
