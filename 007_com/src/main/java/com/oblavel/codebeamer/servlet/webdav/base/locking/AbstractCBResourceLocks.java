package com.oblavel.codebeamer.servlet.webdav.base.locking;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.utils.CBMockHttpServletRequest;
import com.oblavel.codebeamer.controller.utils.CBMockHttpServletResponse;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.webdav.base.AbstractCBWebdavServlet;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.WebdavServlet;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Handles locking in WebDAV compatible with the soft-locking of CB.
 */
public abstract class AbstractCBResourceLocks<T> extends Hashtable<String, T> {
	private static final Logger logger = Logger.getLogger(AbstractCBResourceLocks.class);

	/**
	 * Found by reflection in init(); stays null if the lock class has no such field, and
	 * getLockSeconds then falls back to the default.
	 */
	private Field expiresAt;
	/**
	 * The root pro-forma lock, handed back from get() for any path another user holds so the
	 * servlet sees the path as locked.
	 */
	private T externalLock;

	/**
	 * Lock adapter: not @Autowired, it is wired manually in {@link #onAutowire(ApplicationContext)}
	 */
	private ILockAdapter lockManager;

	public AbstractCBResourceLocks(ILockAdapter lockManager) {
		this.lockManager = lockManager;
	}

	/**
	 * Spring injection callback: manager is initialized with Spring injection only.
	 * So it must be injected manually.
	 * 
	 * @param ctx
	 * @see {@link ControllerUtils#autoWire(Object, ApplicationContext)}
	 */
	@Autowired
	protected void onAutowire(ApplicationContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug("Auto-wiring ILockAdapter:" + lockManager);
		}
		ControllerUtils.autoWire(lockManager, ctx);
	}

	protected void init(T lock) {
		this.externalLock = lock;
		try {
			// Power-user-hack to set (huge) timeout for the pro-forma WebDAV-lock
			expiresAt = lock.getClass().getDeclaredField("expiresAt");
			expiresAt.setAccessible(true);

			expiresAt.setLong(externalLock, Long.MAX_VALUE);
		} catch (Throwable ex) {
			logger.debug(ex.getMessage(), ex);
		}
	}

	/**
	 * Reads the Tomcat lock duration seconds (which is seconds to expire).
	 * @param lock
	 * @return the lock-seconds as is or the default {@code 30 * 60} seconds (30min) if it cannot be read
	 */
	protected long getLockSeconds(T lock) {
		long durationInSecs = 0;
		if (lock != null && expiresAt != null) {
			try {
				// read the expiration time of the WebDAV-lock via reflection
				long expirationMillis = expiresAt.getLong(lock);

				// Rounds to whole seconds, e.g. 90,400 ms left gives 90 s; an already expired lock
				// gives zero or less, which falls back to 1800.
				durationInSecs = Math.round((expirationMillis - System.currentTimeMillis()) / 1000.);
			} catch (Throwable ex) {
				logger.debug(ex.getMessage(), ex);
			}
		}
		// use the default of 30 minutes if time-out cannot be determined
		return durationInSecs > 0 ? durationInSecs : 1800L;
	}

	@Override
	public synchronized T put(String path, T lock) {
		// The root path only carries the pro-forma lock from configureCbCompatibleLocking; it is
		// neither stored in the table nor passed to the lock adapter.
		if ("/".equals(path)) {
			init(lock);
			return null;
		}
		long lockSeconds = getLockSeconds(lock);
		// The adapter is locked before the table entry is stored, and its result is ignored, so
		// the table entry is written even when the lock is refused.
		lockManager.lock(getUser(), path, lockSeconds);
		return super.put(path, lock);
	}

	@Override
	public synchronized T get(Object path) {
		T result = super.get(path);
		// A path missing from the table is still reported as locked when CB holds it for someone
		// else, so WebDAV clients honour CB locks.
		if (result == null && lockManager.isLockedByAnotherUser(getUser(), path.toString())) {
			return externalLock;
		}
		return result;
	}

	@Override
	public synchronized T remove(Object path) {
		T result = super.remove(path);
		// Unlocks in CB only when this table held the path, so removing an external lock never
		// releases another user's lock.
		if (result != null) {
			lockManager.unlock(getUser(), path.toString());
		}
		return result;
	}

	/**
	 * Returns the user on whose behalf the locks are handled.
	 */
	protected abstract UserDto getUser();

    private boolean cbCompatibleLockingConfigured = false;

	/**
	 * @param servlet the servlet on what setup the CB compatible locking (using the custom {@link AbstractCBResourceLocks})
	 */
	public synchronized void configureCbCompatibleLocking(AbstractCBWebdavServlet servlet) {
		// Runs once per instance; a failed attempt leaves the flag false so a later call tries
		// again.
		if (cbCompatibleLockingConfigured) {
			return;
		}
		try {
			// Power-user-hack to replace resource-lock with one which understands CB-sessions
			Field resourceLocks = WebdavServlet.class.getDeclaredField("resourceLocks");

			try {
				resourceLocks.setAccessible(true);

				// Swaps this table in place of the servlet's private lock table, so every later
				// LOCK, UNLOCK and check passes through CB locking.
				resourceLocks.set(servlet, this);

				// Power-user-hack to assign a soft-lock: emulate fake LOCK request
				MockHttpServletRequest request = new CBMockHttpServletRequest();
				MockHttpServletResponse response = new CBMockHttpServletResponse();
				request.addHeader("Depth", "0");
				request.setContentType("text/xml");
				request.addHeader("Timeout", "infinity");
				final String lockinfo = "<lock><locktype><write/></locktype>"
						+ "<lockscope><exclusive/></lockscope><owner>dummy</owner></lock>";

				request.setContent(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + lockinfo).getBytes());

				// The fake LOCK has no path, so put() receives "/" and init() captures the lock it
				// creates as externalLock.
				servlet.doLock(request, (HttpServletResponse) response);
			} finally {
				// restore the accessibility of the field
				resourceLocks.setAccessible(false);
			}

			cbCompatibleLockingConfigured  = true;
		} catch (Throwable ex) {
			logger.warn("Could not replace resourceLocks", ex);
		}
	}
}
