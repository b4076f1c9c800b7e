package io.realm.internal;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

import io.realm.RealmObject;

/**
 * Marks the generated proxy classes that read and write a row.
 */
public interface RealmObjectProxy {

    /**
     * A standalone copy made by createDetachedCopy and the shallowest depth it was filled at.
     */
    class CacheData<E extends RealmObject> {
        public int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
