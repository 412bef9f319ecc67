// Stand-in for the persistence framework's comparators (see README: stubs/).
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int IN = 2;
    int LIKE = 3;
}
