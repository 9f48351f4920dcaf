package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Realm implementation which wraps an other concrete Realm and
 * caches authentication results (success/failure) for a limited
 * time.
 */
public class CachingRealm implements Realm
{
    /** How cache entries are identified. */
    protected static class CacheKey
    {
        /**
         * The SHA-1 digest of username, separator and password, so the clear password is never
         * held as a map key.
         */
        private byte[] digest;

        public CacheKey(byte[] digest)
        {
            this.digest = digest;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;

            if (obj instanceof CacheKey) {
                // Arrays compare by content; plain array equals would compare identity and no
                // lookup would ever hit.
                return Arrays.equals(digest, ((CacheKey)obj).digest);
            }

            return false;
        }

        @Override
        public int hashCode() {
              // Must agree with equals, so it hashes the content of the digest rather than the
              // array identity.
              return Arrays.hashCode(digest);
        }
    }

    /** Cache entry (the result of one authentication) */
    protected static class CacheEntry
    {
        private UserDto user;
        private long time;

        public CacheEntry(UserDto user)
        {
            this.user = user;
            // The creation time is the base of expiry; it is never refreshed, so a hit does not
            // extend the entry's life.
            this.time = System.currentTimeMillis();
        }

        public UserDto getUser()
        {
            return user;
        }

        public long getTimeMillis()
        {
            return time;
        }
    }

    private static final Logger log = Logger.getLogger(CachingRealm.class);

    /**
     * Separates username from password in the digest, so that "ab"+"c" and "a"+"bc" give different
     * keys.
     */
    private static final byte[] sep = "/".getBytes();

    private long successTTL = 60000L;
    private long failureTTL = 30000L;
    private Map<CacheKey, CacheEntry> cache;
    private Realm inner;

    public CachingRealm(Realm realm)
    {
        inner = realm;

        if (realm == null) {
            throw new IllegalArgumentException("Inner Realm of a CachingRealm must not be null");
        }

        // Nesting would cache results twice under two separate TTL settings, so it is refused.
        if (realm instanceof CachingRealm) {
            throw new IllegalArgumentException("Inner Realm of a CachingRealm must not be an other CachingRealm");
        }
    }

    public Realm getInner()
    {
        return inner;
    }

    /**
     * If caching is enabled or not.
     * @return true if enabled
     */
    public boolean isEnabled()
    {
        return cache != null;
    }

    /**
     * Turn on/off caching.
     * @param caching true to turn on
     */
    public void setEnabled(boolean caching)
    {
        if (caching) {
            if (cache == null) {
                // The null check and the assignment are not synchronized, so two concurrent
                // enables may each create a map, and the last one wins.
                cache = new HashMap<CacheKey, CacheEntry>();
            }
        }
        else {
            if (cache != null) {
                // Clearing under the lock lets a thread already iterating inside getCacheEntry
                // finish first; the field is nulled afterwards, so later callers see caching as
                // off.
                synchronized(cache) {
                    cache.clear();
                    cache = null;
                }
            }
        }
    }

    /**
     * Clears cache.
     *
     * Clears all cached authentication results (both successful and failures).
     */
    public void clear()
    {
        if (cache != null) {
            synchronized(cache) {
                cache.clear();
            }
        }
    }

    /** Returns how long successful authentication results can be cached (milliseconds). */
    public long getSuccessTTL()
    {
        return successTTL;
    }

    /**
     * Configures how much time a successful authentication result can be cached in milliseconds.
     * @param ttl time to live in milliseconds
     */
    public void setSuccessTTL(long ttl)
    {
        // Negative values are clamped to 0, and a TTL of 0 turns off caching of successful
        // results.
        this.successTTL = Math.max(ttl, 0L);
        // A null key only purges the entries that have expired under the new TTL.
        getCacheEntry(null); // Cleanup
    }

    /** Returns how much time a failed authentication attempt can be cached in milliseconds. */
    public long getFailureTTL()
    {
        return failureTTL;
    }

    /**
     * Configures how much time a failed authentication result can be cached in milliseconds.
     * @param ttl time to live in milliseconds
     */
    public void setFailureTTL(long ttl)
    {
        // Same clamping as setSuccessTTL; 0 means failed attempts are not cached.
        this.failureTTL = Math.max(ttl, 0L);
        getCacheEntry(null); // Cleanup
    }

    /**
     * Authenticates a principal with the supplied password, using the inner Realm this CachingRealm wraps
     * around.
     *
     * @param  username the principal's name
     * @param  password a clear version of the principal's password
     * @return <code>user</code> if the principal's credentials were validated,
     *         or null if the credentials could not be validated or if the principal
     *         could not be found
     */
    public final UserDto authenticate(String username, String password)
    {
        username = StringUtils.trimToNull(username);
        if (username == null) {
            log.warn("Cannot authenticate empty principal");
            return null;
        }

        // Looking for result in the cache:

        CacheKey cacheKey = getCacheKey(username, password);
        // A cached null user means a recent failure; it is returned without asking the inner realm
        // again.
        CacheEntry cached = getCacheEntry(cacheKey);
        if (cached != null) {
            if (log.isInfoEnabled()) {
                // Only the password length is logged, as asterisks; a null password logs as empty.
                String loggedPassword = StringUtils.repeat("*", StringUtils.defaultString(password).length());
                log.info("User <" + username + "> with password <" + loggedPassword + "> was "
                        + ((cached.getUser() != null) ? "successfully" : "not") + " authenticated "
                        + (System.currentTimeMillis() - cached.getTimeMillis() + " ms before"));
            }
            return cached.getUser();
        }

        // Not found in the cache:

        UserDto user = inner.authenticate(username, password);

        // cacheKey is null when caching is off or key creation failed; then the result is simply
        // not stored.
        if (cache != null && cacheKey != null) {
            // Failures usually live shorter (30 s by default) than successes (60 s).
            long cacheTTL = (user != null) ? successTTL : failureTTL;
            if (cacheTTL > 0L) {
                synchronized(cache) {
                    cache.put(cacheKey, new CacheEntry(user));
                }
            }
        }

        return user;
    }

    @Override
    public final UserDto authenticate(HttpServletRequest request) {
        return inner.authenticate(request);
    }

    /**
     * Return a key for the username and its password.
     * @param username username of the added CacheEntry
     * @param credentials password of the added CacheEntry
     * @return suitable key for the CacheEntry
     */
    protected CacheKey getCacheKey(String username, String credentials)
    {
        CacheKey result = null;
        if (cache != null && username != null) {
            try {
                // A digest instance is created per call because MessageDigest is not thread safe.
                MessageDigest digester = MessageDigest.getInstance("SHA-1");
                // getBytes uses the platform charset, so keys are only comparable within one JVM.
                digester.update(username.getBytes());
                digester.update(sep);
                // A null password hashes like an empty one, so both share a cache entry.
                if (credentials != null) {
                    digester.update(credentials.getBytes());
                }
                result = new CacheKey(digester.digest());
            }
            catch (Throwable ex) {
                log.warn("Could not create cache key", ex);
                // Turning caching off stops every later call from trying, and failing, to build a
                // key again.
                setEnabled(false); // Don't retry
            }
        }
        return result;
    }

    /**
     * Find a cache entry according to the key.
     *
     * Concurrent accesses to the cache are synchronized on the cache, so it can be checked and changed safely,
     * even if cache is iterated by an other User. Expired entries are removed on every fetch.
     *
     * @param key key of the cache entry, or null to clean up only
     * @return the cache entry which was found according to the key, or null if not found
     */
    protected CacheEntry getCacheEntry(CacheKey key)
    {
        CacheEntry result = null;
        if (cache != null) {
            synchronized(cache) {
                if (cache.size() > 0) {
                    long now = System.currentTimeMillis();
                    // Every lookup sweeps the whole map, so its cost grows with the number of
                    // cached entries.
                    for (Iterator<CacheEntry> it = cache.values().iterator(); it.hasNext(); ) {
                        CacheEntry entry = it.next();
                        long cacheTTL = (entry.getUser() != null) ? successTTL : failureTTL;
                        // An entry expires strictly after its TTL; at exactly time+TTL it is still
                        // valid.
                        if (entry.getTimeMillis() + cacheTTL < now) {
                            it.remove();
                        }
                    }
                    if (key != null) {
                        result = cache.get(key);
                    }
                }
            }
        }
        return result;
    }
}
