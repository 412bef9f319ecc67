// Stand-in for the persistence framework's foreign key metadata (see README: stubs/).
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {
    private final String slaveTableName;
    private final List<String> fkColumns = new ArrayList<>();

    public ForeignKeyDefinition(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    /** The table that holds the foreign key. */
    public String getSlaveTableName() {
        return slaveTableName;
    }

    public List<String> getFkColumns() {
        return fkColumns;
    }
}
