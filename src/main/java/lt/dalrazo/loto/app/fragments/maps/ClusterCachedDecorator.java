/*
 * Wraps another clustering algorithm and keeps its cluster sets per whole zoom level, so repeated
 * requests at one level reuse a single computed set. A request fills the level it needs on the
 * calling thread. It then queues background tasks for missing levels up to four above and four
 * below. Every item change goes to the wrapped algorithm first and then empties the cache, so the
 * next request recomputes from the new items. Callers and background tasks share the cache map
 * under one read-write lock.
 */
package lt.dalrazo.loto.app.fragments.maps;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;

import java.util.Collection;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Caches clusters per integer zoom level and precomputes neighbouring zoom levels in the background.
 */
public class ClusterCachedDecorator<T extends ClusterItem> implements Algorithm<T> {

    private final Algorithm<T> mAlgorithm;
    private final WeakHashMap<Integer, Set<? extends Cluster<T>>> mCache =
            new WeakHashMap<Integer, Set<? extends Cluster<T>>>();
    private final ReadWriteLock mCacheLock = new ReentrantReadWriteLock();
    /**
     * A cached thread pool reuses idle threads and creates new ones when all are busy, so several
     * sleeping precache tasks can run at once.
     */
    Executor pool = Executors.newCachedThreadPool();

    public ClusterCachedDecorator(Algorithm<T> algorithm) {
        mAlgorithm = algorithm;
    }

    @Override
    public boolean addItem(T item) {
        boolean itemAdded = mAlgorithm.addItem(item);
        clearCache();
        return itemAdded;
    }

    @Override
    public boolean addItems(Collection<T> items) {
        boolean itemsAdded = mAlgorithm.addItems(items);
        clearCache();
        return itemsAdded;
    }

    /**
     * Fills the cache for the zoom level and schedules its neighbours, through getClusters(double).
     */
    public void cacheItems(float zoom) {
        getClusters(zoom);
    }

    @Override
    public void clearItems() {
        mAlgorithm.clearItems();
        clearCache();
    }

    @Override
    public boolean removeItem(T item) {
        boolean removeItem = mAlgorithm.removeItem(item);
        clearCache();
        return removeItem;
    }

    @Override
    public boolean updateItem(T item) {
        boolean updatedItem = mAlgorithm.updateItem(item);
        clearCache();
        return updatedItem;
    }

    @Override
    public boolean removeItems(Collection<T> items) {
        boolean removedItems = mAlgorithm.removeItems(items);
        clearCache();
        return removedItems;
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        return getClusters((double) zoom);
    }

    private void clearCache() {
        mCacheLock.writeLock().lock();
        mCache.clear();
        mCacheLock.writeLock().unlock();
    }

    public Set<? extends Cluster<T>> getClusters(double zoom) {
        // The cast truncates, so 12.7 and 12.1 both use level 12. At 12.7, level 12 is built here,
        // and tasks are queued for any of 13 to 16 and 11 to 8 that are absent.
        final int intZoom = (int) zoom;
        Set<? extends Cluster<T>> clusters = getClustersInternal(intZoom);
        int range = 5;
        // The map is read under the read lock, as precache tasks write it from other threads.
        mCacheLock.readLock().lock();
        for (int i = 0; i < range; i++) {
            if (mCache.get(intZoom + i) == null) {
                precache(intZoom + i);
            }
            // The > 0 test stops the downward scan at level 1; from level 2 only level 1 is queued
            // below.
            if ((intZoom - i) > 0 && mCache.get(intZoom - i) == null) {
                precache(intZoom - i);
            }
        }
        mCacheLock.readLock().unlock();
        return clusters;
    }

    private void precache(int zoom) {
        // Neither this check nor the one in getClusters holds the write lock, so two close
        // requests can queue the same level twice. The re-check in getClustersInternal keeps the
        // second task from recomputing it.
        if (mCache.get(zoom) == null) {
            pool.execute(new PrecacheRunnable(zoom));
        }
    }

    @Override
    public Collection<T> getItems() {
        return mAlgorithm.getItems();
    }

    private Set<? extends Cluster<T>> getClustersInternal(int zoom) {
        // The read lock is released before the write lock is taken, because ReentrantReadWriteLock
        // cannot upgrade a held read lock. The lookup is repeated under the write lock, since
        // another thread may have filled the level in between.
        mCacheLock.readLock().lock();
        Set<? extends Cluster<T>> clusters = mCache.get(zoom);
        mCacheLock.readLock().unlock();

        if (clusters == null) {
            mCacheLock.writeLock().lock();
            clusters = mCache.get(zoom);
            if (clusters == null) {
                clusters = mAlgorithm.getClusters(zoom);
                mCache.put(zoom, clusters);
            }
            mCacheLock.writeLock().unlock();
        }

        return clusters;
    }

    @Override
    public void lock() {

    }

    @Override
    public void unlock() {

    }

    @Override
    public int getMaxDistanceBetweenClusteredItems() {
        return 0;
    }

    @Override
    public void setMaxDistanceBetweenClusteredItems(int maxDistance) {

    }

    private class PrecacheRunnable implements Runnable {

        private final int mZoom;

        public PrecacheRunnable(int zoom) {
            mZoom = zoom;
        }

        @Override
        public void run() {
            try {
                // Waits a random 500 to 1000 ms before computing; an interrupt just ends the wait
                // early and the level is still computed.
                Thread.sleep((long) (500 + Math.random() * 500));
            } catch (InterruptedException e) {

            }
            getClustersInternal(mZoom);
        }

    }
}
