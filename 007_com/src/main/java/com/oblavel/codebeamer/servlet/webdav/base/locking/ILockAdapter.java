package com.oblavel.codebeamer.servlet.webdav.base.locking;

import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * Maps WebDAV lock operations on a path to a CB resource. A path with no matching resource is
 * reported as false.
 */
public interface ILockAdapter {

	/**
	 * Determines the lock on the path whether it is locked or not.
	 * @param user
	 * @param path
	 * @return true if the corresponding resource is locked by another user, false otherwise
	 */
	boolean isLockedByAnotherUser(UserDto user, String path);

	/**
	 * Locks the underlying resource on the path.
	 * @param user
	 * @param path
	 * @param lockSeconds
	 * @return true if the corresponding resource was locked, false otherwise
	 */
	boolean lock(UserDto user, String path, long lockSeconds);

	/**
	 * Unlocks the underlying resource on the path.
	 * @param user
	 * @param path
	 * @return true if the corresponding resource was unlocked, false otherwise
	 */
	boolean unlock(UserDto user, String path);

}
