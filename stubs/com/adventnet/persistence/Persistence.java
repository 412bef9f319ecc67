// Stand-in for the persistence framework's store (see README: stubs/): one H2 database over JDBC.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

public class Persistence {
    /** The setting (a system property) that holds the database's JDBC URL. */
    public static final String URL_PROPERTY = "backend.db.url";
    private static Persistence persistence = null;
    private final String url = System.getProperty(URL_PROPERTY, "jdbc:h2:./data/backend");
    private final ThreadLocal<Connection> connection = new ThreadLocal<>();

    public static synchronized Persistence getInstance() throws SQLException {
        if (persistence == null) {
            persistence = new Persistence();
            persistence.createSchema();
        }
        return persistence;
    }

    /** This thread's connection: it commits each statement unless begin() has opened a transaction. */
    public Connection getConnection() throws SQLException {
        if (connection.get() == null) {
            connection.set(DriverManager.getConnection(url));
        }
        return connection.get();
    }

    /** Creates the tables of schema.sql (src/main/resources) that are not there yet. */
    public void createSchema() throws SQLException {
        execute("RUNSCRIPT FROM 'classpath:/schema.sql'", Collections.emptyList());
    }

    public void begin() throws SQLException {
        getConnection().setAutoCommit(false);
    }

    public void commit() throws SQLException {
        getConnection().commit();
        getConnection().setAutoCommit(true);
    }

    public void rollback() throws SQLException {
        getConnection().rollback();
        getConnection().setAutoCommit(true);
    }

    public DataObject get(SelectQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        DataObject dataObject = new DataObject();
        try (PreparedStatement ps = prepare(query.toSQL(params), params, false); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                Row row = new Row(query.getTableName());
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.set(metaData.getColumnLabel(i), rs.getObject(i));
                }
                row.original = new LinkedHashMap<>(row.values);
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }

    /** Inserts every row, and sets the values the database generated (keys, defaults) back into it. */
    public void add(DataObject dataObject) throws SQLException {
        for (Row row : dataObject.rows) {
            String sql = "INSERT INTO \"" + row.table + "\" (" + columns(row.values.keySet(), "", ", ") + ") VALUES ("
                    + String.join(", ", Collections.nCopies(row.values.size(), "?")) + ")";
            try (PreparedStatement ps = prepare(sql, new ArrayList<>(row.values.values()), true)) {
                ps.executeUpdate();
                ResultSet keys = ps.getGeneratedKeys();
                while (keys.next()) {
                    for (int i = 1; i <= keys.getMetaData().getColumnCount(); i++) {
                        row.set(keys.getMetaData().getColumnLabel(i), keys.getObject(i));
                    }
                }
            }
        }
    }

    /** Writes each row given to updateRow, found by the values it was read with. */
    public void update(DataObject dataObject) throws SQLException {
        for (Row row : dataObject.updated) {
            List<Object> params = new ArrayList<>(row.values.values());
            params.addAll(row.original.values());
            execute("UPDATE \"" + row.table + "\" SET " + columns(row.values.keySet(), " = ?", ", ") + " WHERE "
                    + columns(row.original.keySet(), " IS NOT DISTINCT FROM ?", " AND "), params);
        }
    }

    public void update(UpdateQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        execute(query.toSQL(params), params);
    }

    public void delete(Criteria criteria) throws SQLException {
        List<Object> params = new ArrayList<>();
        execute("DELETE FROM \"" + criteria.getTableName() + "\" WHERE " + criteria.toSQL(params), params);
    }

    private static String columns(Collection<String> names, String suffix, String separator) {
        return names.stream().map(name -> "\"" + name + "\"" + suffix).collect(Collectors.joining(separator));
    }

    private void execute(String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params, false)) {
            ps.execute();
        }
    }

    private PreparedStatement prepare(String sql, List<Object> params, boolean returnKeys) throws SQLException {
        PreparedStatement ps = returnKeys ? getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
                : getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            // Any other value, such as a JSON array, is stored as its text.
            ps.setObject(i + 1, value == null || value instanceof Number || value instanceof Boolean ? value : value.toString());
        }
        return ps;
    }
}
