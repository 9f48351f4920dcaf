/*
 * Wraps another Realm and remembers, for a while, the outcome of username/password logins so that
 * repeated attempts skip the inner realm. authenticate builds a SHA-1 key from the trimmed
 * principal and the password. Under one write lock it evicts expired entries and looks the key up.
 * On a miss it calls the inner realm without any lock, then stores the user or the LoginException
 * under a fresh write lock. Caching stays off until setEnabled(true) creates the map, and
 * request-based login and login page URLs go straight to the inner realm.
 */
package com.oblavel.codebeamer.security.realm;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CachingRealm implements Realm {

	private static final Logger log = Logger.getLogger(CachingRealm.class);

	/**
	 * Separator hashed between principal and password, so principal "ab" with password "c" gives a
	 * different key than principal "a" with password "bc".
	 */
	private static final byte[] sep = "/".getBytes();

	/**
	 * Lifetime in ms of a cached successful login; 0 stops new successes from being stored.
	 */
	private long successTTL = 60*1000L;

	/**
	 * Lifetime in ms of a cached failed login; 0 stops new failures from being stored.
	 */
	private long failureTTL = 30*1000L;

	/**
	 * Guards the cache field and the HashMap it refers to, which has no synchronization of its
	 * own.
	 */
	private ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Null while caching is off; every method that touches the map checks for null first.
	 */
	private Map<CacheKey, CacheEntry> cache;

	private Realm inner;

	/**
	 * Wraps a digest and compares by array contents, because a bare byte[] uses identity for
	 * equals and hashCode.
	 */
	private static class CacheKey {
		private byte[] digest;
		public CacheKey(byte[] digest) {
			this.digest = digest;
		}
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (obj instanceof CacheKey) {
				return Arrays.equals(digest, ((CacheKey) obj).digest);
			}
			return false;
		}
		public int hashCode() {
			return Arrays.hashCode(this.digest);
		}
	}

	/**
	 * Holds either a user or an error, plus its creation time; an entry with a user expires by
	 * successTTL, any other entry by failureTTL.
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
	 * Caching starts disabled; a null inner realm or another CachingRealm as inner is rejected.
	 */
	public CachingRealm(Realm realm) {
		this.inner = realm;
		if (realm == null)
			throw new IllegalArgumentException("Inner Realm of a CachingRealm must not be null");
		else if (realm instanceof CachingRealm)
			throw new IllegalArgumentException("Inner Realm of a CachingRealm must not be an other CachingRealm");
	}

	public Realm getInner() {
		return inner;
	}

	public boolean isEnabled() {
		Lock lock = this.lock.readLock();
		lock.lock();
		try {
			return (cache != null);
		}
		finally {
			lock.unlock();
		}
	}

	/**
	 * Enabling keeps an existing map; disabling drops all entries and nulls the map, so later
	 * lookups and puts are skipped.
	 */
	public void setEnabled(boolean caching) {
		Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			if (caching) {
				if (cache == null)
					cache = new HashMap<CacheKey, CacheEntry>();
			}
			else if (cache != null) {
				cache.clear();
				cache = null;
			}
		}
		finally {
			lock.unlock();
		}
	}

	public void clear() {
		Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			if (cache != null)	cache.clear();
		}
		finally {
			lock.unlock();
		}
	}

	public long getSuccessTTL() {
		return successTTL;
	}

	/**
	 * Negative values clamp to 0; getCacheEntry(null) then evicts entries already older than the
	 * new lifetime without looking anything up.
	 */
	public void setSuccessTTL(long ttl) {
		Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			successTTL = Math.max(ttl, 0);
			this.getCacheEntry(null);
		}
		finally {
			lock.unlock();
		}
	}

	public long getFailureTTL() {
		return failureTTL;
	}

	public void setFailureTTL(long ttl) {
		Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			failureTTL = Math.max(ttl, 0);
			this.getCacheEntry(null);
		}
		finally {
			lock.unlock();
		}
	}

	public final UserDto authenticate(final String username, final String password, final boolean updateAccount) throws LoginException {
		final String principal = StringUtils.trimToNull(username);
		if (principal == null) {
			log.warn("Cannot authenticate empty principal");
			throw new AccountNotFoundException("login.error.username.required");
		}

		// Stays null when caching is off or key creation failed, which tells both store steps
		// below to skip caching.
		CacheKey cacheKey = null;

		Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			// Eviction runs here under the write lock, because it modifies the HashMap.
			CacheEntry cached = this.getCacheEntry(cacheKey = this.getCacheKey(principal, password));
			if (cached != null) {
				if (log.isInfoEnabled()) {
					String loggedPassword = StringUtils.repeat("*", StringUtils.defaultString(password).length());
					String message =
							"User <" + principal
							+ "> with password <" + loggedPassword + ">"
							+ " was " + ((cached.getUser() != null) ? "successfully" : "not")
							+ " authenticated " + (System.currentTimeMillis() - cached.getTimeMillis()) + " ms before";
					log.info(message);
				}
				// A hit replays the stored result: the same exception instance is thrown again, or
				// the stored user is returned.
				if (cached.getError() != null) throw cached.getError();
				return cached.getUser();
			}
		}
		finally {
			lock.unlock();
		}

		// The inner call runs with the lock released, so a slow login does not block other
		// threads; two threads missing on the same key may both call the inner realm, and the
		// later put replaces the earlier entry.
		try {
			UserDto user = inner.authenticate(principal, password, updateAccount);
			if (cacheKey != null) {
				lock = this.lock.writeLock();
				lock.lock();
				try {
					// cache is checked again because caching may have been disabled while the lock
					// was released. A null user from the inner realm is stored too, and because it
					// has no user it expires under failureTTL.
					if (cache != null && successTTL > 0)
						cache.put(cacheKey, new CacheEntry(user));
				}
				finally {
					lock.unlock();
				}
			}
			return user;
		}
		catch (LoginException ex) {
			if (cacheKey != null) {
				lock = this.lock.writeLock();
				lock.lock();
				try {
					if (cache != null && failureTTL > 0)
						cache.put(cacheKey, new CacheEntry(ex));
				}
				finally {
					lock.unlock();
				}
			}
			throw ex;
		}
	}

	public final UserDto authenticate(HttpServletRequest request) throws LoginException {
		return inner.authenticate(request);
	}

	/**
	 * Key is SHA-1 over the principal bytes, "/" and the password bytes in the platform default
	 * charset; a null password adds nothing, so it shares a key with the empty password.
	 */
	private CacheKey getCacheKey(String principal, String credentials) {
		CacheKey result = null;
		if (cache != null && principal != null) {
			try {
				MessageDigest digester = MessageDigest.getInstance("SHA-1");
				digester.update(principal.getBytes());
				digester.update(sep);
				if (credentials != null) {
					digester.update(credentials.getBytes());
				}
				result = new CacheKey(digester.digest());
			}
			catch (Throwable ex) {
				// If the key cannot be created, turn off caching
				log.warn("Could not create cache key", ex);
				// Called while the write lock is held, which ReentrantReadWriteLock lets this call
				// acquire again.
				this.setEnabled(false);
			}
		}
		return result;
	}

	/**
	 * Scans every entry on each call, so the cost grows with cache size; callers must hold the
	 * write lock because the scan removes entries.
	 */
	private CacheEntry getCacheEntry(CacheKey key) {
		CacheEntry result = null;
		if (cache != null && cache.size() > 0)
		{
			long now = System.currentTimeMillis();
			Iterator<CacheEntry> it = cache.values().iterator();
			while (it.hasNext()) {
				CacheEntry entry = it.next();
				long cacheTTL = (entry.getUser() != null) ? successTTL:failureTTL;
				// Strict comparison: with successTTL 60000, a success stored at t=1000 is removed
				// when now is 61001 but kept at 61000.
				if (entry.getTimeMillis() + cacheTTL < now) {
					it.remove();
				}
			}
			// Lookup follows eviction, so an expired entry is never returned.
			if (key != null) result = cache.get(key);
		}
		return result;
	}

	public String getLoginPageUrl(HttpServletRequest request, HttpServletResponse response, String interceptedUrl) throws FailedLoginException {
		return inner.getLoginPageUrl(request, response, interceptedUrl);
	}

	@Override
	public String toString() {
		return "CachingRealm[" + inner + "]";
	}

}
