// Stand-in for the persistence framework's primary key metadata (see README: stubs/).
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition extends UniqueKeyDefinition {

    public PrimaryKeyDefinition(List<String> columns) {
        super(columns);
    }

    public List<String> getColumnList() {
        return getColumns();
    }
}
