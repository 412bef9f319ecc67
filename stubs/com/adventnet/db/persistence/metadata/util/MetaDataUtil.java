// Stand-in for the persistence framework's metadata lookup (see README: stubs/): reads H2's own catalog.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.persistence.Persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaDataUtil {

    public static TableDefinition getTableDefinitionByName(String tableName) throws SQLException {
        List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
        for (List<String> columns : keys(tableName, "UNIQUE").values()) {
            uniqueKeys.add(new UniqueKeyDefinition(columns));
        }
        Map<String, List<String>> primaryKeys = keys(tableName, "PRIMARY KEY");
        return new TableDefinition(primaryKeys.isEmpty() ? null : new PrimaryKeyDefinition(primaryKeys.values().iterator().next()), uniqueKeys);
    }

    /** The foreign keys of other tables (and the table itself) that refer to tableName. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws SQLException {
        Map<String, ForeignKeyDefinition> foreignKeys = new LinkedHashMap<>();
        try (ResultSet rs = Persistence.getInstance().getConnection().getMetaData().getExportedKeys(null, null, tableName)) {
            while (rs.next()) {
                ForeignKeyDefinition fk = foreignKeys.get(rs.getString("FK_NAME"));
                if (fk == null) {
                    fk = new ForeignKeyDefinition(rs.getString("FKTABLE_NAME"));
                    foreignKeys.put(rs.getString("FK_NAME"), fk);
                }
                fk.getFkColumns().add(rs.getString("FKCOLUMN_NAME"));
            }
        }
        return new ArrayList<>(foreignKeys.values());
    }

    // Each constraint of the type on the table, with its columns in key order.
    private static Map<String, List<String>> keys(String tableName, String constraintType) throws SQLException {
        String sql = "SELECT K.CONSTRAINT_NAME, K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON K.CONSTRAINT_SCHEMA = C.CONSTRAINT_SCHEMA"
                + " AND K.CONSTRAINT_NAME = C.CONSTRAINT_NAME WHERE C.TABLE_NAME = ? AND C.CONSTRAINT_TYPE = ?"
                + " ORDER BY K.ORDINAL_POSITION";
        Map<String, List<String>> keys = new LinkedHashMap<>();
        try (PreparedStatement ps = Persistence.getInstance().getConnection().prepareStatement(sql)) {
            ps.setString(1, tableName);
            ps.setString(2, constraintType);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    keys.computeIfAbsent(rs.getString(1), name -> new ArrayList<>()).add(rs.getString(2));
                }
            }
        }
        return keys;
    }
}
