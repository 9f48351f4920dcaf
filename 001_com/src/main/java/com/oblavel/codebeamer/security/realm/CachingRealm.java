/*
 * Wraps another Realm and remembers the outcome of username/password authentication, keeping
 * successes and failures for separate lifetimes. Each outcome is keyed by a SHA-1 digest of the
 * username, a "/" separator and the password. One read-write lock guards the cache map, which is
 * null while caching is disabled, and purges expired entries on lookup. A per-key ReentrantLock
 * makes concurrent logins with the same credentials call the inner realm only once; the other
 * callers wait and then read the cached outcome. User update and delete events evict entries,
 * while request-based authentication and login-page lookup go straight to the inner realm.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A latency cache around an inner {@link Realm}. The default values are:
 *
 * <table>
 *  <tr>
 *   <th>Property</th>
 *   <th>Default value [ms]</th>
 *  </tr>
 *  <tr>
 *   <td>enabled</td>
 *   <td>FALSE</td>
 *  </tr>
 *  <tr>
 *   <td>successTTL</td>
 *   <td>60 * 1000</td>
 *  </tr>
 *  <tr>
 *   <td>failureTTL</td>
 *   <td>30 * 1000</td>
 *  </tr>
 * </table>
 */
public class CachingRealm implements Realm, UserListener<UserManager.UserManagerEvent<Void>> {

    private static final Logger log = Logger.getLogger(CachingRealm.class);

    /**
     * Separator hashed between username and password, so that the pairs ("ab", "c") and ("a",
     * "bc") produce different digests.
     */
    private static final byte[] sep = "/".getBytes();

    /**
     * Maximum time in milliseconds that a caller waits for another thread holding the same key
     * lock. After that it authenticates without the lock.
     */
    public static final long KEY_LOCK_DEADLINE = 30 * 1000;

    /**
     * Guards the cache reference, its contents and the TTL setters. Lookups through getCacheEntry
     * take the write lock because they remove expired entries.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * One lock per credential key currently being authenticated, guarded by synchronizing on this
     * map. unlock removes an entry once no thread holds or waits for its lock.
     */
    private final Map<CacheKey, ReentrantLock> cacheKeyLock = new HashMap<CacheKey, ReentrantLock>();

    /**
     * A null value means caching is disabled, which is the state after construction until
     * setEnabled(true) is called.
     */
    private Map<CacheKey, CacheEntry> cache;

    private Realm inner;

    private long successTTL = 1 * 60 * 1000;
    private long failureTTL = 30 * 1000;

    /**
     * Wraps the digest so that map lookups compare array contents. A bare byte[] would use
     * identity, so every login would miss.
     */
    private static class CacheKey {
        private byte[] digest;

        public CacheKey(byte[] digest) {
            this.digest = digest;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj instanceof CacheKey) {
                return Arrays.equals(this.digest, ((CacheKey) obj).digest);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(digest);
        }

    }

    /**
     * Holds either a user or a LoginException, set at construction together with the creation
     * time. An entry with a null user, which includes a null result from the inner realm, counts
     * as a failure for TTL purposes.
     */
    private static class CacheEntry {
        private LoginException error;
        private UserDto user;
        private long time;

        public CacheEntry(UserDto user) {
            this.user = user;
            this.time = System.currentTimeMillis();
        }

        public CacheEntry(LoginException error) {
            this.error = error;
            this.time = System.currentTimeMillis();
        }

        public LoginException getError() {
            return error;
        }

        public UserDto getUser() {
            return user;
        }

        public long getTimeMillis() {
            return time;
        }
    }

    /**
     * Rejects a null inner realm, and rejects a CachingRealm as inner so that wrappers are not
     * nested.
     */
    public CachingRealm(Realm realm) {
        inner = realm;

        if (realm == null) {
            throw new IllegalArgumentException("Inner Realm of a CachingRealm must not be null");
        }

        if (realm instanceof CachingRealm) {
            throw new IllegalArgumentException("Inner Realm of a CachingRealm must not be an other CachingRealm");
        }
    }

    public Realm getInner() {
        return inner;
    }

    public boolean isEnabled() {
        Lock read = lock.readLock();
        read.lock();
        try {
            return cache != null;
        } finally {
            read.unlock();
        }
    }

    /**
     * Disabling drops the map and every cached outcome. Re-enabling starts with an empty map.
     */
    public void setEnabled(boolean caching) {
        Lock write = lock.writeLock();
        write.lock();
        try {
            if (caching) {
                if (cache == null) {
                    cache = new HashMap<CacheKey, CacheEntry>();
                }
            } else if (cache != null) {
                cache.clear();
                cache = null;
            }
        } finally {
            write.unlock();
        }
    }

    public void clear() {
        Lock write = lock.writeLock();
        write.lock();
        try {
            if (cache != null) {
                cache.clear();
            }
        } finally {
            write.unlock();
        }
    }

    public long getSuccessTTL() {
        return successTTL;
    }

    /**
     * Negative values are clamped to 0, and a TTL of 0 stops new outcomes of that kind from being
     * stored. The getCacheEntry(null) call purges entries that are already expired under the new
     * value; it runs under the write lock held here, since getCacheEntry takes no lock of its own.
     */
    public void setSuccessTTL(long ttl) {
        Lock write = lock.writeLock();
        write.lock();
        try {
            this.successTTL = Math.max(ttl, 0);

            getCacheEntry(null);
        } finally {
            write.unlock();
        }
    }

    public long getFailureTTL() {
        return failureTTL;
    }

    public void setFailureTTL(long ttl) {
        Lock write = lock.writeLock();
        write.lock();
        try {
            this.failureTTL = Math.max(ttl, 0);

            getCacheEntry(null);
        } finally {
            write.unlock();
        }
    }

    @Override
    public final UserDto authenticate(String username, String password, boolean updateAccount) throws LoginException {
        UserDto user = null;

        // Surrounding whitespace is trimmed, so " alice " and "alice" share a cache entry. A blank
        // name fails before the inner realm is called.
        username = StringUtils.trimToNull(username);

        if (username == null) {
            log.warn("Cannot authenticate empty principal");

            throw new AccountNotFoundException("login.error.username.required");
        }

        // A masked form of the password with one '*' per character, built only when info logging
        // could use it.
        String logPwd = log.isInfoEnabled() ? StringUtils.repeat("*", StringUtils.defaultString(password).length()) : null;

        CacheKey cacheKey = null;
        CacheEntry cacheEntry = null;

        // The expired-entry purge in getCacheEntry removes from the map, so the write lock is
        // held to keep concurrent callers from purging at the same time.
        Lock write = lock.writeLock();
        write.lock();
        try {
            cacheKey = getCacheKey(username, password);
            cacheEntry = getCacheEntry(cacheKey);
        } finally {
            write.unlock();
        }

        if (cacheEntry == null) {
            if (log.isDebugEnabled()) {
                log.debug("User <" + username + "> with password <" + logPwd + "> not in cache, aquiring cache key lock");
            }

            // A null key, caused by disabled caching or a failed digest, returns a null lock, and
            // the call then goes directly to the inner realm without caching.
            ReentrantLock locked = lock(cacheKey);

            try {
                // The lookup is repeated after the key lock is acquired, because a thread that
                // held the lock may have just stored the outcome. When it has, that entry is used
                // and the inner realm is not called again.
                if ((cacheEntry = getCacheEntry2(cacheKey)) == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("User <" + username + "> with password <" + logPwd + "> needs to be authenticated");
                    }

                    try {
                        user = inner.authenticate(username, password, updateAccount);

                        // On a fresh success, cacheEntry stays null and the user from the inner
                        // realm is returned directly.
                        cacheSuccess(cacheKey, user);
                    } catch (LoginException ex) {
                        // cacheFailure stores the failure and then rethrows it, so the exception
                        // leaves this method after the key lock is released in the finally block.
                        cacheFailure(cacheKey, ex);
                    }
                }
            } finally {
                unlock(cacheKey, locked);
            }
        }

        if (cacheEntry != null) {
            if (log.isInfoEnabled()) {
                log.info("User <" + username + "> with password <" + logPwd + "> was " + (cacheEntry.getUser() != null ? "successfully" : "negatively") + " authenticated " + (System.currentTimeMillis() - cacheEntry.getTimeMillis()) + " ms before");
            }

            if (cacheEntry.getError() != null) {
                // A cached failure rethrows the same exception instance that the inner realm
                // raised earlier, for as long as the failure TTL lasts.
                throw cacheEntry.getError();
            } else {
                user = cacheEntry.getUser();
            }
        }

        return user;
    }

    @Override
    public final UserDto authenticate(HttpServletRequest request) throws LoginException {
        return inner.authenticate(request);
    }

    /**
     * Returns null when caching is disabled or the username is null, and also when hashing throws,
     * which is only logged. A null key means the outcome is neither cached nor serialized by a key
     * lock. Strings are converted with the platform default charset.
     */
    private CacheKey getCacheKey(String username, String credentials) {
        CacheKey result = null;

        if (cache != null && username != null) {
            try {
                MessageDigest digester = MessageDigest.getInstance("SHA-1");

                digester.update(username.getBytes());
                digester.update(sep);

                if (credentials != null) {
                    digester.update(credentials.getBytes());
                }

                result = new CacheKey(digester.digest());
            } catch (Throwable ex) {
                log.error("User <"+ username + ">: getCacheKey() failed", ex);
            }
        }

        return result;
    }

    /**
     * Removes every expired entry before the lookup, which makes each call linear in the cache
     * size. An entry expires when its time plus its TTL is earlier than now; for example, a
     * success stored at t=0 with the 60000 ms default is removed by the first lookup after
     * t=60000. Callers must hold the write lock.
     */
    private CacheEntry getCacheEntry(CacheKey key) {
        CacheEntry result = null;

        if (cache != null && cache.size() > 0) {
            long now = System.currentTimeMillis();

            for (Iterator<CacheEntry> it = cache.values().iterator(); it.hasNext();) {
                CacheEntry entry = it.next();

                long cacheTTL = entry.getUser() != null ? successTTL : failureTTL;

                if (entry.getTimeMillis() + cacheTTL < now) {
                    it.remove();
                }
            }

            if (key != null) {
                result = cache.get(key);
            }
        }

        return result;
    }

    /**
     * A lookup under the read lock only, with no purge, used on the re-check after the key lock is
     * acquired.
     */
    private CacheEntry getCacheEntry2(CacheKey key) {
        CacheEntry result = null;

        if (key != null) {
            Lock read = lock.readLock();
            read.lock();

            try {
                if (cache != null && cache.size() > 0) {
                    result = cache.get(key);
                }
            } finally {
                read.unlock();
            }
        }

        return result;
    }

    private void putCacheEntry(CacheKey key, CacheEntry entry) {
        if (key != null && entry != null) {
            Lock write = lock.writeLock();
            write.lock();

            try {
                long ttl = entry.getUser() != null ? successTTL : failureTTL;

                // Nothing is stored while caching is disabled or when the TTL for this kind of
                // outcome is 0.
                if (cache != null && ttl > 0) {
                    cache.put(key, entry);

                    if (log.isDebugEnabled()) {
                        // The debug message reports the remaining lifetime, which is the TTL minus
                        // the time since the entry was created.
                        ttl -= System.currentTimeMillis() - entry.getTimeMillis();

                        log.debug("Caching " + (entry.getUser() != null ? "successful" : "negative") + " authentication result for " + ttl + " ms");
                    }
                }
            } finally {
                write.unlock();
            }
        }
    }

    /**
     * Scans every entry and removes each one whose user IdentifiableDto.equals matches the given
     * user. Failure entries have no user and are kept. A user without an id is ignored.
     */
    private void removeCacheEntry(UserDto user) {
        if (user != null && user.getId() != null) {
            Lock write = lock.writeLock();
            write.lock();

            try {
                if (cache != null && cache.size() > 0) {
                    for (Iterator<CacheEntry> it = cache.values().iterator(); it.hasNext();) {
                        CacheEntry entry = it.next();

                        if (IdentifiableDto.equals(entry.getUser(), user)) {
                            it.remove();
                        }
                    }
                }
            } finally {
                write.unlock();
            }
        }
    }

    private UserDto cacheSuccess(CacheKey key, UserDto user) {
        if (key != null) {
            putCacheEntry(key, new CacheEntry(user));
        }

        return user;
    }

    private void cacheFailure(CacheKey key, LoginException failure) throws LoginException {
        if (key != null) {
            putCacheEntry(key, new CacheEntry(failure));
        }

        throw failure;
    }

    private ReentrantLock lock(CacheKey cacheKey) {
        ReentrantLock keyLock = null;
        boolean locked = false;

        if (cacheKey != null) {
            // The first caller for a key creates the lock and takes it inside the monitor, so no
            // other thread can see the lock before it is held.
            synchronized (cacheKeyLock) {
                if ((keyLock = cacheKeyLock.get(cacheKey)) == null) {
                    cacheKeyLock.put(cacheKey, keyLock = new ReentrantLock());

                    keyLock.lock();

                    locked = true;
                }
            }

            // Later callers wait outside the monitor, so the map stays available to other keys. An
            // interrupt repeats tryLock with the time left until the shared deadline; for example,
            // a thread interrupted after 10 s waits up to about 20 s more. A normal return from
            // tryLock, acquired or timed out, ends the loop.
            if (!locked) {
                long deadline = System.currentTimeMillis() + KEY_LOCK_DEADLINE;

                do {
                    boolean interrupted = false;

                    try {
                        locked = keyLock.tryLock(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ex) {
                        interrupted = true;
                    }

                    if (!interrupted || System.currentTimeMillis() >= deadline) {
                        break;
                    }
                } while (true);

                if (!locked) {
                    log.warn(new StringBuilder("Could not acquire cacheKey lock for [").
                            append(cacheKey).
                            append("] within ").
                            append(KEY_LOCK_DEADLINE / 1000).
                            append("s. ").
                            toString()
                    );
                }
            }
        }

        // After a timeout, null is returned. The caller then authenticates unserialized, and
        // unlock treats null as a no-op.
        return locked ? keyLock : null;
    }

    private void unlock(CacheKey cacheKey, ReentrantLock locked) {
        if (cacheKey != null && locked != null) {
            try {
                locked.unlock();
            } catch (Throwable ex) {
                log.error("Exception during unlock(" + cacheKey + ")", ex);
            }

            synchronized (cacheKeyLock) {
                ReentrantLock cached = cacheKeyLock.get(cacheKey);

                // The map entry is removed only when it still refers to this lock and no thread
                // holds or waits for it, so queued waiters keep sharing the same lock object. If
                // that check throws, the entry is removed anyway.
                if (locked == cached) {
                    try {
                        if (!locked.isLocked() && !locked.hasQueuedThreads()) {
                            cacheKeyLock.remove(cacheKey);
                        }
                    } catch (Throwable ex) {
                        log.warn("unlock(" + cacheKey + "): isLocked() failed", ex);

                        cacheKeyLock.remove(cacheKey);
                    }
                } else if (log.isDebugEnabled()){
                    log.debug("unlock(" + cacheKey + "): Lock not in cache");
                }
            }
        }
    }

    @Override
    public String getLoginPageUrl(HttpServletRequest request, HttpServletResponse response, String interceptedUrl) throws FailedLoginException {
        return inner.getLoginPageUrl(request, response, interceptedUrl);
    }

    @Override
    public String toString() {
        return "CachingRealm[" + inner + "]";
    }

    @Override
    public void userCreated(UserManager.UserManagerEvent<Void> event) throws VetoException {
        // NOP - caching happens on authentication
    }

    @Override
    public void userUpdated(UserManager.UserManagerEvent<Void> event) throws VetoException {
        // Only post-update events are handled. Entries of the previous user state are evicted when
        // activation, name or the getUnused1 value changed, so that the next login reaches the
        // inner realm instead of a cached success.
        if (event.isPostEvent()) {
            UserDto updated = event.getSource();
            UserDto before = event.getSecondarySource();

            // force auth if data changed to avoid using cached noncurrent values
            if (updated.isActivated() != before.isActivated() || !StringUtils.equals(updated.getName(), before.getName()) || !StringUtils.equals(updated.getUnused1(), before.getUnused1())) {
                removeCacheEntry(before);
            }
        }
    }

    @Override
    public void userDeleted(UserManager.UserManagerEvent<Void> event) throws VetoException {
        // Evicts cached successes of a deleted user after deletion, so that the next login with
        // the same credentials is decided again by the inner realm.
        if (event.isPostEvent()) {
            removeCacheEntry(event.getSource());
        }
    }

}
