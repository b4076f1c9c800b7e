package io.realm;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The objects a query found. The query runs again on the first access after a commit, so the list
 * follows the data but stays the same inside a write transaction. Listeners are told after each
 * commit of the same path, on the thread that made these results.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> mQuery;
    private final long mSortColumn;
    private final Sort mSortOrder;
    private final Looper mLooper = Looper.myLooper();
    private final List<RealmChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private List<E> mObjects;
    private long mVersion;

    RealmResults(RealmQuery<E> query, long sortColumn, Sort sortOrder) {
        mQuery = query;
        mSortColumn = sortColumn;
        mSortOrder = sortOrder;
    }

    @Override
    public E get(int location) {
        return sync().get(location);
    }

    @Override
    public int size() {
        return sync().size();
    }

    public void addChangeListener(RealmChangeListener listener) {
        mListeners.add(listener);
        mQuery.getRealm().getStore().watch(this);
    }

    public void removeChangeListener(RealmChangeListener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            mQuery.getRealm().getStore().unwatch(this);
        }
    }

    public void removeChangeListeners() {
        mListeners.clear();
        mQuery.getRealm().getStore().unwatch(this);
    }

    /**
     * Called after a commit. When these results were made on the committing thread, or on a thread
     * without a Looper, the listeners run at once; otherwise they are posted to that Looper.
     */
    void notifyListeners() {
        if (mLooper == null || mLooper.getThread() == Thread.currentThread()) {
            callListeners();
        } else {
            new Handler(mLooper).post(new Runnable() {
                @Override
                public void run() {
                    callListeners();
                }
            });
        }
    }

    private void callListeners() {
        for (RealmChangeListener listener : mListeners) {
            listener.onChange();
        }
    }

    private List<E> sync() {
        long version = mQuery.getRealm().getStore().version;
        if (mObjects == null || version != mVersion) {
            mVersion = version;
            mObjects = mQuery.find(mSortColumn, mSortOrder);
        }
        return mObjects;
    }
}
