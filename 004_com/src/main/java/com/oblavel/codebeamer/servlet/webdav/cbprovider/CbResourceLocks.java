/*
 * Lock table for WebDAV paths that mirrors each lock into the artifact manager: put locks the
 * artifact at the path, remove unlocks it, and get reports a shared external lock when another
 * user holds the artifact. The lock put at the root path "/" becomes that external lock and gets a
 * Long.MAX_VALUE expiry by reflection. Paths are resolved through the shared user/project context.
 * A NamingException only skips the manager call, and the map is still updated. Every override is
 * synchronized.
 */
package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

/**
 * Hash table keeping resource locks.
 *
 */
@SuppressWarnings("serial")
public class CbResourceLocks<T> extends ConcurrentHashMap<String, T> {

	private ArtifactManager lockManager;

	private UserProjectContext context;

	private Field expiresAt;

	private T externalLock;

	public CbResourceLocks(final ArtifactManager lockManager, final UserProjectContext context) {
		this.lockManager = lockManager;
		this.context = context;
	}

	/**
	 * This is a hack that enables us to handle external file locks also.
	 *
	 * @param lock
	 *            external lock that keeps hashtalbe locked
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void init(final T lock) {
		this.externalLock = lock;
		try {
			this.expiresAt = lock.getClass().getDeclaredField("expiresAt");
			this.expiresAt.setAccessible(true);
			// If the lock class has no accessible long field expiresAt, expiresAt stays null and
			// getLockSeconds falls back to 1800.
			this.expiresAt.setLong(externalLock, Long.MAX_VALUE);
		} catch (final Throwable ex) {
			// void
		}
	}

	/**
	 * Returns the remaining duration of the lock in seconds, or 1800 if it cannot be determined.
	 *
	 * @param lock
	 *            the lock whose expiration is read
	 */
	protected long getLockSeconds(final T lock) {
		long durationInSecs = 0;
		if (lock != null && this.expiresAt != null) {
			try {
				final long expirationMillis = this.expiresAt.getLong(lock);
				// For example, an expiry 90,400 ms ahead rounds to 90 seconds; an expiry already
				// past gives zero or less, and the fallback applies.
				durationInSecs = Math.round((expirationMillis - System.currentTimeMillis()) / 1000d);
			} catch (final Throwable ex) {
				// void
			}
		}
		return durationInSecs > 0 ? durationInSecs : 1800;
	}

	@Override
	public synchronized T put(final String path, final T lock) {
		// The root lock is kept only as externalLock and is never stored in the map.
		if ("/".equals(path)) {
			init(lock);
			return null;
		}
		try {
			final ArtifactRevision<ArtifactDto> artifact = this.context.find(this.context.getName(path));
			// Only artifacts that have an id and no baseline are locked in the manager.
			if (artifact != null && artifact.getId() != null && artifact.getBaseline() == null) {
				this.lockManager.lock(UserProjectContext.getUser(), artifact.getId(), getLockSeconds(lock), TimeUnit.SECONDS);
			}
		} catch (final NamingException ex) {
			/* ignored */
		}
		return super.put(path, lock);
	}

	@Override
	public synchronized T get(final Object path) {
		T result = super.get(path);
		if (result == null && path != null) {
			try {
				final ArtifactRevision<ArtifactDto> artifact = this.context.find(this.context.getName(path.toString()));
				if (artifact != null && artifact.getId() != null && artifact.getBaseline() == null && this.lockManager.isLockedByAnotherUser(UserProjectContext.getUser(), artifact.getId())) {
					// A path with no local entry, whose artifact another user has locked, returns
					// the shared external lock, so it still appears locked.
					result = externalLock;
				}
			} catch (final NamingException ex) {
				/* ignored */
			}
		}
		return result;
	}

	@Override
	public synchronized T remove(final Object path) {
		final T result = super.remove(path);
		// The manager unlock runs only when a local entry was actually removed.
		if (result != null && path != null) {
			try {
				final ArtifactRevision<ArtifactDto> artifact = this.context.find(this.context.getName(path.toString()));
				if (artifact != null && artifact.getId() != null && artifact.getBaseline() == null) {
					this.lockManager.unlock(UserProjectContext.getUser(), artifact.getId(), false);
				}
			} catch (final NamingException ex) {
				/* ignored */
			}
		}
		return result;
	}

}
