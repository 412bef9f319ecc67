// Stand-in for the API framework's helpers (see README: stubs/).
package com.manageengine.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;

public class APIFrameworkUtil {

    /** a AND b, or b alone when a is null. */
    public static Criteria mergeCriteria(Criteria a, Criteria b) {
        return a == null ? b : a.and(b);
    }
}
