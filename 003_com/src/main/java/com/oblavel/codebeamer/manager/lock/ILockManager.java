/*
 * Shared contract of the soft and hard lock managers: check, take, read and release one lock per
 * artifact on behalf of an ILockerInfo. ArtifactLocks drives both managers through it.
 */
package com.oblavel.codebeamer.manager.lock;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

public interface ILockManager {

	public abstract boolean canLock(final ArtifactDto artifact, final ILockerInfo locker);

	public abstract boolean canUnlock(final ArtifactDto artifact, final ILockerInfo locker);

	public abstract boolean lock(final ArtifactDto artifact, final ILockerInfo locker);

	public abstract LockStatus getLock(final ArtifactDto artifact);

	public abstract boolean unlock(final ArtifactDto artifact, final ILockerInfo locker);

}
