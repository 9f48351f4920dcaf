/*
 * Maps WebDAV lock checks, locks and unlocks on a path onto tracker item locking through
 * TrackerItemManager. Each public method passes the path to withTrackerItemLock, which resolves
 * the item with the subclass's findTrackerItemOnPath and runs the action only when an item is
 * found. Failures come back as null and are read as false. Unlike the check and lock methods,
 * unlock reports true whatever happened.
 */
package com.oblavel.codebeamer.servlet.webdav.base.locking;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Delegates the WebDAV locking to the App's internal locking
 * using {@link TrackerItemManager}.
 */
public abstract class TrackerItemsLockAdapter implements ILockAdapter {
	private static final Logger logger = Logger.getLogger(TrackerItemsLockAdapter.class);

	@Autowired
	private TrackerItemManager trackerItemManager;

	public TrackerItemsLockAdapter(ApplicationContext ctx) {
		ControllerUtils.autoWire(this, ctx);
	}

	@Override
	public boolean isLockedByAnotherUser(UserDto user, String path) {
		// A null from withTrackerItemLock (no item or an error) becomes false here.
		return Boolean.TRUE.equals(withTrackerItemLock(path, item -> {
			boolean result = trackerItemManager.isLockedByAnotherUser(user, item.getId());

			logger.info("Checking lock on " + item.getId() + " by " + user + ", locked-by-other:" + result);

			return result;
		}));
	}

	@Override
	public boolean lock(UserDto user, String path, long lockSeconds) {
		return Boolean.TRUE.equals(withTrackerItemLock(path, item -> {
			logger.info("Locking item:" + item.getId() + " by " + user);

			return trackerItemManager.lock(user, item.getId(), lockSeconds, TimeUnit.SECONDS);
		}));
	}

	@Override
	public boolean unlock(UserDto user, String path) {
		withTrackerItemLock(path, item -> {
			logger.info("UnLocking item:" + item.getId() + " by " + user);

			return trackerItemManager.unlock(user, item.getId());
		});

		// The manager's own result is ignored, and true is returned for any path, including one
		// with no tracker item.
		return true;
	}

	/**
	 * A null path, no matching item, or any Throwable from the lookup or the handle yields null;
	 * errors are logged only at debug level.
	 */
	private <R> R withTrackerItemLock(Object path, Function<TrackerItemDto,R> handle) {
		if (path == null) {
			return null;
		}

		try {
			TrackerItemDto item = findTrackerItemOnPath(path.toString());

			if (item == null) {
				return null;
			}
			return handle.apply(item);
		} catch (Throwable ex) {
			logger.debug(ex.getMessage(), ex);

			return null;
		}
	}

	protected abstract TrackerItemDto findTrackerItemOnPath(String path) throws Exception;
}
