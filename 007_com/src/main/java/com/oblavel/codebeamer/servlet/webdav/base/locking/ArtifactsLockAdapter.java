/*
 * Maps WebDAV lock checks, locks and unlocks on a path onto artifact locking through
 * ArtifactManager. Each public method sends the path to withArtifactLock, which resolves it with
 * the subclass's findArtifactOnPath and runs the given action only on a found artifact. An
 * unresolved path, a baseline revision or any thrown error makes the method report false. The
 * manager field is filled by autowiring in the constructor.
 */
package com.oblavel.codebeamer.servlet.webdav.base.locking;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Delegates the WebDAV locking to the App's internal locking
 * using {@link ArtifactManager}.
 */
public abstract class ArtifactsLockAdapter implements ILockAdapter {
	private static final Logger logger = Logger.getLogger(ArtifactsLockAdapter.class);

	@Autowired
	private ArtifactManager lockManager;

	/**
	 * Fills the autowired lockManager from ctx, since instances are created with new.
	 */
	public ArtifactsLockAdapter(ApplicationContext ctx) {
		ControllerUtils.autoWire(this, ctx);
	}

	@Override
	public boolean isLockedByAnotherUser(UserDto user, String path) {
		// Boolean.TRUE.equals turns the null that withArtifactLock returns on any failure into
		// false.
		return Boolean.TRUE.equals(withArtifactLock(path, artifact -> {
			boolean result = lockManager.isLockedByAnotherUser(user, artifact.getId());

			logger.info("Checking lock on " + artifact.getId() + " by " + user + ", locked-by-other:" + result);

			return result;
		}));
	}

	@Override
	public boolean lock(UserDto user, String path, long lockSeconds) {
		return Boolean.TRUE.equals(withArtifactLock(path, artifact -> {
			logger.info("Locking artifact:" + artifact.getId() + " by " + user);

			return lockManager.lock(user, artifact.getId(), lockSeconds, TimeUnit.SECONDS);
		}));
	}

	@Override
	public boolean unlock(UserDto user, String path) {
		return Boolean.TRUE.equals(withArtifactLock(path, artifact -> {
			logger.info("UnLocking artifact:" + artifact.getId() + " by " + user);

			return lockManager.unlock(user, artifact.getId(), false);
		}));
	}

	/**
	 * Returns null instead of throwing in these cases: a null path, no artifact or one without an
	 * id, a baseline revision (so baselines are never locked here), or a Throwable from the lookup
	 * or the handle.
	 */
	private <R> R withArtifactLock(Object path, Function<ArtifactRevision<ArtifactDto>,R> handle) {
		if (path == null) {
			return null;
		}

		try {
			ArtifactRevision<ArtifactDto> artifact = findArtifactOnPath(path.toString());

			if (artifact == null || artifact.getId() == null || artifact.getBaseline() != null) {
				return null;
			}

			return handle.apply(artifact);
		} catch (Throwable ex) {
			logger.debug(ex.getMessage(), ex);

			return null;
		}
	}

	protected abstract ArtifactRevision<ArtifactDto> findArtifactOnPath(String path) throws Exception;
}
