// Stand-in for the persistence framework's table metadata (see README: stubs/).
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class TableDefinition {
    private final PrimaryKeyDefinition primaryKey;
    private final List<UniqueKeyDefinition> uniqueKeys;

    public TableDefinition(PrimaryKeyDefinition primaryKey, List<UniqueKeyDefinition> uniqueKeys) {
        this.primaryKey = primaryKey;
        this.uniqueKeys = uniqueKeys;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }
}
