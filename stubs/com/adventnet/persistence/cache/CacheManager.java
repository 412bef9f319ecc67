// Stand-in for the persistence framework's cache manager (see README: stubs/).
package com.adventnet.persistence.cache;

import java.util.List;

public class CacheManager {
    private static final CacheManager cacheRepository = new CacheManager();

    public static CacheManager getCacheRepository() {
        return cacheRepository;
    }

    /** The stand-in keeps no cache: every read goes to the database, so there is nothing to evict. */
    public void removeCachedData(List<String> tableNames) {
    }
}
