/*
 * Fans one lock request out to several ILockAdapter instances. A path counts as locked by another
 * user if any adapter says so, while lock and unlock are sent to every adapter.
 */
package com.oblavel.codebeamer.servlet.webdav.base.locking;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;

/**
 * Any of the locks will block.
 * The lock/unlock commands are applied to all underlying resources.
 */
public class CompositeLockAdapter implements ILockAdapter {

	private ILockAdapter[] adapters;

	public CompositeLockAdapter(ILockAdapter... adapters) {
		this.adapters = adapters;
	}

	@Override
	public boolean isLockedByAnotherUser(UserDto user, String path) {
		// Stops at the first adapter that reports a foreign lock; with no adapters the result is
		// false.
		for (ILockAdapter adapter : adapters) {
			if (adapter.isLockedByAnotherUser(user, path)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean lock(UserDto user, String path, long lockSeconds) {
		boolean success = false;
		for (ILockAdapter adapter : adapters) {
			// The non-short-circuit |= calls every adapter even after one succeeds; the result is
			// true if at least one did.
			success |= adapter.lock(user, path, lockSeconds);
		}

		return success;
	}

	@Override
	public boolean unlock(UserDto user, String path) {
		boolean success = false;
		for (ILockAdapter adapter : adapters) {
			success |= adapter.unlock(user, path);
		}

		return success;
	}

	@Override
	public String toString() {
		return "CompositeLockAdapter[" + Arrays.toString(adapters) + "]";
	}
}
