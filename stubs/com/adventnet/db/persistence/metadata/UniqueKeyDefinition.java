// Stand-in for the persistence framework's unique key metadata (see README: stubs/).
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class UniqueKeyDefinition {
    private final List<String> columns;

    public UniqueKeyDefinition(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumns() {
        return columns;
    }
}
