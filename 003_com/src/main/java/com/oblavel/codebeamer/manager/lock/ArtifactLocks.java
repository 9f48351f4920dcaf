/*
 * Combines two lock managers for artifacts: a soft manager kept per servlet context and a hard
 * manager from ArtifactHardLockManager.getInstance(). The query methods (getLockType,
 * isLockedBySomebodyElse, canLock, canUnlock) ask both managers. lock and unlock resolve the
 * artifact by id as the request's principal, run the matching can-check, and then act only through
 * the hard manager. Each call builds its own SoftLockerInfo from the request, so the user
 * principal and remote address drive every ownership check. isLockAdmin is a static helper that
 * needs no instance.
 */
package com.oblavel.codebeamer.manager.lock;

import com.oblavel.codebeamer.manager.ArtifactHardLockManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

/**
 * Helper class to handle both the Soft- and the Hard lock managers.
 */
public class ArtifactLocks {
	private ILockManager softLockManager;
	private ILockManager hardLockManager;

    /**
     * The singleton instance of ArtifactManager
     */
    private static ArtifactManager artifactManager = ArtifactManager.getInstance();


	/**
	 * getSession(true) creates a session if none exists, so a servlet context is always reachable
	 * for the soft manager lookup.
	 */
	public ArtifactLocks(final HttpServletRequest request) {
		softLockManager = ArtifactSoftLockManager.getInstance(request.getSession(true).getServletContext());
		hardLockManager = ArtifactHardLockManager.getInstance();
	}

	public ILockManager getSoftLockManager() {
		return softLockManager;
	}

	public ILockManager getHardLockManager() {
		return hardLockManager;
	}

	/**
	 * Checks the hard lock first, so an artifact holding both lock kinds reports HARD_LOCKED.
	 */
	public int getLockType(final UserDto user, final ArtifactDto item) {
		if (hardLockManager.getLock(item) != null) {
			return HARD_LOCKED;
		} else {
			if (softLockManager.getLock(item) != null) {
				return SOFT_LOCKED;
			} else {
				return NOT_LOCKED;
			}
		}
	}

	private boolean isLocked(final UserDto user, final ArtifactDto item) {
		return getLockType(user, item) != NOT_LOCKED;
	}

	/**
	 * Checks the hard lock, then the soft one, comparing user ids with equals; a lock held by the
	 * same user id on either manager does not count.
	 */
	public boolean isLockedBySomebodyElse(final UserDto user, final ArtifactDto item) {
		LockStatus lock = hardLockManager.getLock(item);
		if ((lock != null) && !lock.getUserId().equals(user.getId())) {
			return true;
		}
		lock = softLockManager.getLock(item);
		if ((lock != null) && !lock.getUserId().equals(user.getId())) {
			return true;
		}
		return false;
	}

	/**
	 * Refuses whenever any lock exists, even one the caller holds, so a second lock by the same
	 * user returns false; otherwise both managers must agree.
	 */
	public boolean canLock(final ArtifactDto item, final HttpServletRequest request) {
		final SoftLockerInfo locker = new SoftLockerInfo(request);
		if (isLocked(locker.getUser(), item)) {
			return false;
		}
		return getSoftLockManager().canLock(item, locker) && getHardLockManager().canLock(item, locker);
	}

	public boolean canUnlock(final ArtifactDto item, final HttpServletRequest request) {
		final SoftLockerInfo locker = new SoftLockerInfo(request);
		if (!isLocked(locker.getUser(), item)) {
			return false;
		}

		// && binds tighter than ||, so each manager's canUnlock counts only when that manager
		// actually holds a lock.
		return (getSoftLockManager().getLock(item) != null) && getSoftLockManager().canUnlock(item, locker)
			|| (getHardLockManager().getLock(item) != null) && getHardLockManager().canUnlock(item, locker);
	}

	public boolean lock(final Integer doc_id, final HttpServletRequest request) {
		final UserDto user = (UserDto) request.getUserPrincipal();
		// The artifact is fetched as the request's principal before the checks, so all later
		// checks use that user's view of it.
		ArtifactDto artifact = artifactManager.findById(user, doc_id);
		if (!canLock(artifact, request)) {
			return false;
		}
		final SoftLockerInfo locker = new SoftLockerInfo(request);
		final boolean result = hardLockManager.lock(artifact, locker);
		return result;
	}

	public boolean unlock(final Integer doc_id, final HttpServletRequest request) {
		final UserDto user = (UserDto) request.getUserPrincipal();
		ArtifactDto artifact = artifactManager.findById(user, doc_id);
		if (!canUnlock(artifact, request)) {
			return false;
		}
		final SoftLockerInfo locker = new SoftLockerInfo(request);
		final boolean result = hardLockManager.unlock(artifact, locker);
		return result;
	}

	/**
	 * Uses the project admin check when the artifact has a project with an id; otherwise it falls
	 * back to the system admin check.
	 */
	public static boolean isLockAdmin(ArtifactDto artifact, UserDto user) {
	    EntityCache cache = EntityCache.getInstance(user);
        if(artifact.getProject() != null && artifact.getProject().getId()!=null){
            return cache.isProjectAdmin(artifact.getProject().getId());
        }
		return cache.isSystemAdmin();
	}

	public static final int NOT_LOCKED = 0;
	public static final int SOFT_LOCKED = 1;
	public static final int HARD_LOCKED = 2;
}
