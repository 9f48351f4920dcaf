/*
 * Keeps short-lived, in-memory artifact locks in a Hashtable keyed by artifact id, one manager per
 * servlet context. Each LockStatus records its locker and creation time. Locks older than
 * expirationTime are purged lazily by removeExpiredEntries, which getLock and canLock run first,
 * so expired locks never show. Ownership is decided by the stored locker's equals, so a locker
 * equal to the holder may lock again or release. The public mutating and reading methods are
 * synchronized on the instance, and canUnlock delegates to the synchronized canLock.
 */
package com.oblavel.codebeamer.manager.lock;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Artifact Lock manager, creates locker entries in the artifact locks lookup table.
 */
public class ArtifactSoftLockManager implements ILockManager {
	private static final Logger logger = Logger.getLogger(ArtifactSoftLockManager.class);

	/**
	 * Key of the servlet context attribute that holds the shared manager instance.
	 */
	private static final String ARTIFACT_LOCK_MAP_NAME = "ARTIFACT-LOCK-MAP";
	// 10 minutes
	private static final int DEFAULT_EXPIRATION_TIME = 10 * 60 * 1000;

	/**
	 * Map to store locked artifacts, keys are artifact ids, value is the associated lock status.
	 */
	private Map<Integer, LockStatus> lockMap = new Hashtable<Integer, LockStatus>();
	/**
	 * Lock expiration time.
	 */
	private int expirationTime = DEFAULT_EXPIRATION_TIME;

	/**
	 * Returns an instance of <code>ArtifactSoftLockManager</code>, which is also an attribute of the given servlet context
	 * @param context ServletContext
	 * @return instance of <code>ArtifactSoftLockManager</code>
	 */
	public static synchronized ILockManager getInstance(final ServletContext context) {
		// The class-level lock of this static synchronized method stops two first calls from both
		// creating and storing a manager.
		ILockManager lockMap = (ILockManager) context.getAttribute(ARTIFACT_LOCK_MAP_NAME);
		if (lockMap == null) {
			lockMap = new ArtifactSoftLockManager();
			context.setAttribute(ARTIFACT_LOCK_MAP_NAME, lockMap);
		}
		return lockMap;
	}

	/**
	 * Sets the lock expiration time in milliseconds.
	 * @param expirationTime
	 */
	public void setExpirationTime(final int expirationTime) {
		this.expirationTime = expirationTime;
	}

	@Override
	public synchronized boolean lock(final ArtifactDto artifact, final ILockerInfo locker) {
		// A locker equal to the current holder passes canLock; removing the old entry first makes
		// put return null, so re-locking succeeds and replaces the LockStatus with a new lockedAt,
		// restarting the expiry period.
		if (canLock(artifact, locker)) {
			lockMap.remove(artifact.getId());
		} else {
			return false;
		}
		final LockStatus lock = new LockStatus(locker);
		return lockMap.put(artifact.getId(), lock) == null;
	}

	@Override
	public synchronized LockStatus getLock(final ArtifactDto artifact) {
		// Purging first means an expired lock reads as absent, not stale.
		removeExpiredEntries();
		return lockMap.get(artifact.getId());
	}

	@Override
	public synchronized boolean canLock(final ArtifactDto artifact, final ILockerInfo locker) {
		removeExpiredEntries();
		LockStatus artifactLock = getLock(artifact);
		if (artifactLock != null) {
			// equals is called on the stored locker. For a SoftLockerInfo with no user id, it
			// compares trimmed remote addresses; otherwise it compares user ids. So an anonymous
			// holder at 3.3.3 matches any locker from 3.3.3.
			boolean lockedBySame = isSameLocker(locker, artifactLock);
			if (!lockedBySame) {
				logger.info("Artifact (id: " + artifact.getId() + ") cannot be locked by (" + locker
						+ ") because it has been locked by (" + artifactLock.getLocker() + ") at "
						+ artifactLock.getLockedAt());
				return false;
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Artifact (id: " + artifact.getId() + ") is locked by ("
							+ artifactLock.getLocker() + ") at " + artifactLock.getLockedAt());
				}
			}
		}
		return true;
	}

	/**
	 * Same rule as canLock, so an unlocked artifact also reports that it can be unlocked.
	 */
	@Override
	public boolean canUnlock(final ArtifactDto artifact, final ILockerInfo locker) {
		return canLock(artifact, locker);
	}

	private boolean isSameLocker(final ILockerInfo locker, final LockStatus artifactLock) {
		return artifactLock.getLocker().equals(locker);
	}

	@Override
	public synchronized boolean unlock(final ArtifactDto artifact, final ILockerInfo locker) {
		// Reads the map without purging, so an expired entry still present here can be released.
		// Having no entry counts as success.
		LockStatus artifactLock = lockMap.get(artifact.getId());
		if (artifactLock == null) {
			// Nothing to unlock
			return true;
		}

		if (isSameLocker(locker, artifactLock)) {
			logger.info("Released artifact (id: " + artifact.getId() + ") lock by (" + artifactLock.getLocker()
					+ ") created at " + artifactLock.getLockedAt());
			lockMap.remove(artifact.getId());
			return true;
		} else {
			return false;
		}
	}

	private synchronized void removeExpiredEntries() {
		// Removal goes through the iterator so the entry set is not modified behind the loop.
		for (final Iterator<Map.Entry<Integer, LockStatus>> it = lockMap.entrySet().iterator(); it.hasNext();) {
			final Map.Entry<Integer, LockStatus> entry = it.next();

			final Integer artifactd = entry.getKey();
			final LockStatus lockStatus = entry.getValue();
			if (isExpired(lockStatus)) {
				logger.info("Artifact (id: " + artifactd + ") lock has expired at " + lockStatus.getLockedAt());
				it.remove();
			}
		}
	}

	/**
	 * A lock with no timestamp never expires. With expirationTime 100 and a lock 120 ms old, age
	 * 120 > 100, so it expires; the strict > keeps a lock exactly 100 ms old.
	 */
	private boolean isExpired(final LockStatus lockStatus) {
		if ((lockStatus == null) || (lockStatus.getLockedAt() == null)) {
			return false;
		}
		final long age = System.currentTimeMillis() - lockStatus.getLockedAt().getTime();
		return age > expirationTime;
	}
}
