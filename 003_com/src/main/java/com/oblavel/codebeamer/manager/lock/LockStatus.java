package com.oblavel.codebeamer.manager.lock;

import java.util.Date;

/**
 * Current shared lock status for an artifact.
 *
 */
public class LockStatus {
	/**
	 * Information about the locker.
	 */
	private ILockerInfo locker;
	/**
	 * Time the artifact was locked.
	 */
	private Date lockedAt = new Date();


	/**
	 * The lock time is set when this object is created, which starts the expiration clock.
	 */
	public LockStatus(final ILockerInfo locker) {
		this.locker = locker;
	}

	/**
	 * @return the locker
	 */
	public ILockerInfo getLocker() {
		return locker;
	}

	/**
	 * @return the lockedAt
	 */
	public Date getLockedAt() {
		return lockedAt;
	}

	/**
	 * @param lockedAt
	 *            the lockedAt to set
	 */
	protected void setLockedAt(final Date lockedAt) {
		this.lockedAt = lockedAt;
	}

	/**
	 * Throws NullPointerException for anonymous lockers, whose user is null.
	 */
	public Integer getUserId() {
		return getLocker().getUser().getId();
	}
}
