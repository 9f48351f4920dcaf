package com.oblavel.codebeamer.persistence.util.ibatis;

import com.oblavel.codebeamer.persistence.rdbms.DatabaseTransactionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.decorators.SynchronizedCache;
import org.apache.log4j.Logger;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The 2nd level cache transactional cache controller.
 * <br>
 * This class holds all cache operations for a single transaction in a local cache
 * and flushes them when the transaction is committed. 
 *
 * Compared to MyBatis original TransactionalCacheController:<Br>
 *   - Used both as {@link TransactionSynchronization TransactionSynchronization} and
 *     {@link com.oblavel.codebeamer.persistence.rdbms.DatabaseTransactionManager.NestedTransactionBound NestedTransactionBound}<Br>
 *   - Nested transactions (Savepoints) get their own controller delegating to the controller of the enclosing one<br>
 *   - clear() only affects the local cache; the delegate is cleared on commit<br>
 *   - Exceptions while committing are logged<br>
 *
 */
public class TransactionalCacheController extends TransactionSynchronizationAdapter
    implements DatabaseTransactionManager.NestedTransactionBound, Cache {

    /**
     * Logger for this class.
     */
    public static final Logger logger = Logger.getLogger(TransactionalCacheController.class);
    
    /**
     * The underlying cache, or the controller of the enclosing savepoint.
     */
    private Cache delegate;

    /**
     * The (Savepoint) local cache content.
     */
    private Map<Object, Object> entries;

    /**
     * The (Savepoint) local cache removed entries.
     */
    private Set<Object> removed;

    /**
     * Indicates that the delegate Cache will be cleared.
     */
    private boolean cleared;

    /**
     * Creates an instance with the defined delegate.
     *
     * @param delegate The Cache this Cache is associated with.
     */
    public TransactionalCacheController(Cache delegate) {
        this.delegate = delegate;
        this.entries = new HashMap<Object, Object>();
    }

    /**
     * @see org.apache.ibatis.cache.Cache#getId()
     */
    public String getId() {
        return delegate.getId();
    }

    /**
     * @see org.apache.ibatis.cache.Cache#getSize()
     */
    public int getSize() {
        return delegate.getSize();
    }

    /**
     * Orders nested controllers before the controller they delegate to.
     *
     * @see org.springframework.transaction.support.TransactionSynchronization#getOrder()
     */
    @Override
    public int getOrder() {
        if (delegate instanceof TransactionalCacheController) {
            // Each nesting level sorts 10 lower, so inner savepoint controllers run afterCommit
            // before the controller they write into, which then pushes its own changes on.
            return ((TransactionalCacheController) delegate).getOrder() - 10;
        }
        return super.getOrder();
    }

    /**
     * @see org.apache.ibatis.cache.Cache#getReadWriteLock()
     */
    public ReadWriteLock getReadWriteLock() {
        return delegate.getReadWriteLock();
    }

    /**
     * Adds an entity to the local (Savepoint) cache.
     *
     * @see org.apache.ibatis.cache.Cache#putObject(java.lang.Object, java.lang.Object)
     */
    public void putObject(Object key, Object value) {
        // A later put cancels an earlier remove of the same key, so commit does not delete the new
        // value.
        if (removed!=null) {
            removed.remove(key);
        }

        entries.put(key, value);
    }

    /**
     * Gets an entity from the local cache or, unless cleared or removed here, from the delegate under its read lock.
     *
     * @see org.apache.ibatis.cache.Cache#getObject(java.lang.Object)
     */
    public Object getObject(Object key) {
        Object result = null;

        // A null value stored locally cannot be told apart from a miss and falls through to the
        // delegate.
        if ((result=entries.get(key))==null) {
            // After clear or remove the delegate is skipped, so entries that will be dropped on
            // commit stay invisible inside this transaction.
            if (!(isCleared() || isRemoved(key))) {
                Lock read = getReadWriteLock().readLock();

                read.lock();
                try {
                    result = delegate.getObject(key);
                }
                finally {
                    read.unlock();
                }               
            }
        }

        return result;
    }

    /**
     * Removes an entity from the local cache and marks it to be removed from the delegate on commit.
     *
     * @see org.apache.ibatis.cache.Cache#removeObject(java.lang.Object)
     */
    public Object removeObject(Object key) {
        // After clear there is no need to track single removals, because the whole delegate is
        // cleared on commit.
        if (!cleared) {
            if (removed==null) {
                removed = new HashSet<Object>();
            }
            removed.add(key);
        }

        return entries.remove(key);
    }

    /**
     * Clears the local cache; the delegate is cleared on the next commit.
     *
     * @see org.apache.ibatis.cache.Cache#clear()
     */
    public void clear() {
        entries.clear();

        cleared = true;

        if (removed!=null) {
            removed.clear();
            removed = null;
        }
    }

    /**
     * @return <code>true</code> if this instance has the cleared flag set.
     */
    public boolean isCleared() {
        return cleared;
    }

    /**
     * Answers <code>true</code> if the key was removed in this cache.
     * @param key The cache key.
     * @return <code>true</code> if the key was removed in this cache.
     */
    public boolean isRemoved(Object key) {
        return removed!=null && removed.contains(key);
    }

    /**
     * Tells the keys removed in this cache.
     * @return The removed set that is always not null.
     */
    public Set<Object> getRemoved() {
        return removed!=null ? removed : Collections.emptySet();
    }

    /**
     * Writes all changed values to the delegate.
     */
    @Override
    public void afterCommit() {
        try {
            // Uses the delegate lock, which is shared down to the wrapped cache, so readers in
            // getObject never see a half-applied commit.
            getReadWriteLock().writeLock().lock();
            try {
                // A clear takes precedence over everything else: entries put after the clear are
                // not copied to the delegate in this branch.
                if (isCleared()) {
                    delegate.clear();
                }
                else {
                    // Removals are applied before puts; putObject already took re-added keys out
                    // of the removed set.
                    for(Object key : getRemoved()) {
                        delegate.removeObject(key);
                    }

                    for(Map.Entry<Object, Object> entry : entries.entrySet()) {
                        delegate.putObject(entry.getKey(), entry.getValue());
                    }    
                }
            }
            finally {
                getReadWriteLock().writeLock().unlock();
            }
        }
        catch (Throwable ex) {
            // Commit failures are only logged, so the transaction still commits while the shared
            // cache may be left partly updated.
            logger.warn(getId() + " - commit() failed", ex);
        }
    }

    /**
     * Clears the local cache Maps.
     */
    @Override
    public void afterCompletion(int status) {
        // Runs after both commit and rollback, but it also sets the cleared flag, so the
        // controller must not be reused afterwards.
        clear();
    }

    /**
     * Returns the transactional controller of the cache for the current transaction or savepoint.
     *
     * @param cache The cache to be synchronized
     * @param synchronize Defines if the 2nd level cache should be synchronized. 
     * @return The controller if a transaction is active, otherwise the (possibly synchronized) cache.
     */
    public static Cache getController(Cache cache, boolean synchronize) {

        // A transaction is running
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // Get the Savepoint stack
            DatabaseTransactionManager.SynchronizationSavepoint[] transactionStack = DatabaseTransactionManager.getSynchronizationSavepointStack();

            TransactionalCacheController controller = null;

            // No savepoints: look up or register a controller among the transaction synchronizations
            if (transactionStack==null || transactionStack.length<=0) {
                for(TransactionSynchronization transaction : TransactionSynchronizationManager.getSynchronizations()) {
                    if (!(transaction instanceof TransactionalCacheController)) {
                        continue;
                    }

                    TransactionalCacheController check = (TransactionalCacheController)transaction;
                    // Controllers are matched by cache id, giving one controller per cache per
                    // transaction.
                    if (StringUtils.equals(check.getId(), cache.getId())) {
                        controller = check;
                        break;
                    }
                }

                if (controller==null) {
                    controller = new TransactionalCacheController(cache);
                    TransactionSynchronizationManager.registerSynchronization(controller);
                }

                return controller;
            }

            DatabaseTransactionManager.SynchronizationSavepoint currentTransaction = transactionStack[transactionStack.length-1];
            // Lookup the current Savepoint
            if ((controller = currentTransaction.getResource(cache.getId(), TransactionalCacheController.class))==null) {
                Cache delegate = cache;

                // Enclosing savepoints that lack a controller get one, so the chain from the
                // innermost level down to the base cache is never skipped.
                if (transactionStack.length>1) {
                    int level = 0;

                    // Find the nearest enclosing Savepoint that already has a controller
                    for(int i = transactionStack.length-2; i>=0; i--) {
                        if ((controller = transactionStack[i].getResource(cache.getId(), TransactionalCacheController.class))!=null) {
                            delegate = controller;
                            // Creation restarts just above the nearest level that already has a
                            // controller; if none is found, level stays 0 and the chain starts at
                            // the base cache.
                            level = i + 1;
                            break;
                        }
                    }
    
                    // Bind missing caches
                    for(int i = level; i<transactionStack.length-1; i++) {
                        controller = new TransactionalCacheController(delegate);
    
                        transactionStack[i].addResource(cache.getId(), controller);
                        // Each intermediate controller is registered as a synchronization of the
                        // next inner savepoint, so it flushes when that savepoint completes.
                        transactionStack[i+1].addSynchronization(controller);
    
                        delegate = controller;
                    }
                }

                controller = new TransactionalCacheController(delegate);

                // Bind the cache to the SynchronizationSavepoint
                currentTransaction.addResource(cache.getId(), controller);

                // Also register as a regular transaction synchronization
                TransactionSynchronizationManager.registerSynchronization(controller);
            }

            return controller;
        }
        else if (synchronize && !((cache instanceof SynchronizedCache) || (cache instanceof EhCacheWrapper))) {
            // Synchronize the cache unless it is already synchronized or an EhCacheWrapper
            return new SynchronizedCache(cache);
        }

        return cache;
    }
}
