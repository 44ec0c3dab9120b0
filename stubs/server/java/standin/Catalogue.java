// Part of the media-library stand-in (see MediaLibraryStandIn): reads the media library's catalogue, the
// Catalogue* tables of the built database (system property standin.db, default target/assets/FiveFish.db,
// made from src/main/db/build.sql).
package standin;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class Catalogue {

    private Catalogue() {
    }

    private static Connection open() throws SQLException {
        File file = new File(System.getProperty("standin.db", "target/assets/FiveFish.db"));
        if (!file.isFile()) {
            throw new IllegalStateException("No catalogue database at " + file.getAbsolutePath());
        }
        Properties properties = new Properties();
        properties.setProperty("open_mode", "1");   // read only
        // The driver is used directly: DriverManager only hands out drivers of the caller's own class loader.
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), properties);
    }

    /** Every row of the query, as column label to value. */
    static List<Map<String, Object>> rows(String sql, Object... parameters) {
        try (Connection connection = open(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int column = 1; column <= meta.getColumnCount(); column++) {
                        row.put(meta.getColumnLabel(column), result.getObject(column));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** The first row, or null. */
    static Map<String, Object> row(String sql, Object... parameters) {
        List<Map<String, Object>> rows = rows(sql, parameters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first column of the first row, or null. */
    static Object value(String sql, Object... parameters) {
        Map<String, Object> row = row(sql, parameters);
        return row == null ? null : row.values().iterator().next();
    }

    static String setting(String name) {
        return (String) value("SELECT value FROM CatalogueSetting WHERE name = ?", name);
    }
}
