package io.realm;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A handle on the tables of one configuration. The tables live in memory for the life of the
 * process and are shared by every instance of the same path. Writes go straight into the rows;
 * each commitTransaction then tells the listeners of RealmResults of that path.
 */
public final class Realm {

    private static final Map<String, Store> sStores = new HashMap<>();

    private final Store mStore;

    private Realm(Store store) {
        mStore = store;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (sStores) {
            Store store = sStores.get(configuration.getPath());
            if (store == null) {
                store = new Store(configuration.getPath());
                sStores.put(configuration.getPath(), store);
            }
            return new Realm(store);
        }
    }

    public String getPath() {
        return mStore.transaction.getPath();
    }

    /**
     * An instance is never closed here, so it always stays usable.
     */
    public void checkIfValid() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Adds a row with default values and returns the proxy that reads and writes it.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        Row row = mStore.tables.get(clazz).addEmptyRow();
        return get(clazz, row);
    }

    /**
     * Only one thread writes at a time; another thread waits here until the commit.
     */
    public void beginTransaction() {
        mStore.writeLock.lock();
    }

    public void commitTransaction() {
        mStore.version++;
        mStore.writeLock.unlock();
        mStore.notifyChange();
    }

    Store getStore() {
        return mStore;
    }

    <E extends RealmObject> E get(Class<E> clazz, Row row) {
        E object = DefaultRealmModuleMediator.newInstance(clazz, mStore.columnInfos.get(clazz));
        object.realm = this;
        object.row = row;
        return object;
    }

    /**
     * The tables of one path, set up for every model class when the path is first opened, and the
     * RealmResults that have change listeners.
     */
    static final class Store {
        final ImplicitTransaction transaction;
        final Map<Class<? extends RealmObject>, Table> tables = new HashMap<>();
        final Map<Class<? extends RealmObject>, ColumnInfo> columnInfos = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        /**
         * Counts the commits, so RealmResults know when to run their query again.
         */
        volatile long version;
        private final Set<RealmResults<?>> mWatched =
                Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());

        Store(String path) {
            transaction = new ImplicitTransaction(path);
            for (Class<? extends RealmObject> clazz : DefaultRealmModuleMediator.MODEL_CLASSES) {
                tables.put(clazz, DefaultRealmModuleMediator.initTable(clazz, transaction));
                columnInfos.put(clazz, DefaultRealmModuleMediator.validateTable(clazz, transaction));
            }
        }

        synchronized void watch(RealmResults<?> results) {
            mWatched.add(results);
        }

        synchronized void unwatch(RealmResults<?> results) {
            mWatched.remove(results);
        }

        /**
         * Listeners may move to new results while they run, so a copy of the set is walked.
         */
        void notifyChange() {
            List<RealmResults<?>> watched;
            synchronized (this) {
                watched = new ArrayList<>(mWatched);
            }
            for (RealmResults<?> results : watched) {
                results.notifyListeners();
            }
        }
    }
}
