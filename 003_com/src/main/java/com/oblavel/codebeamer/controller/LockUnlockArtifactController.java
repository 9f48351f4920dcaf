/*
 * Locks or unlocks an artifact for the current user, then redirects to the artifact's own URL.
 * lockArtifact and unlockArtifact both go through setLockArtifact with a flag. That method reads
 * the id, loads the artifact through ArtifactManager with the user, and calls ArtifactLocks on it.
 * When the lookup returns null, it logs a warning and answers with the permission-denied view.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.lock.ArtifactLocks;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.ArtifactActionMenuBuilder;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/** Locks or unlocks an artifact and redirects to it. */
public class LockUnlockArtifactController extends MultiActionController {
	public static final String PERMISSION_DENIED_VIEW = "/admin/permissionDenied.jsp";

	private final static Logger logger = Logger.getLogger(ArtifactActionMenuBuilder.class);

	private ArtifactManager artifactManager;

	public ModelAndView lockArtifact(HttpServletRequest request, HttpServletResponse response) {
		return setLockArtifact(request, response, true);
	}

	public ModelAndView unlockArtifact(HttpServletRequest request, HttpServletResponse response) {
		return setLockArtifact(request, response, false);
	}

	/**
	 * A null result from findById is treated as no access. An id of 0, from missing or non-numeric
	 * parameters, is still passed to findById.
	 */
	protected ModelAndView setLockArtifact(HttpServletRequest request, HttpServletResponse response, boolean lock) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		int artifactId = getArtifactId(request);
		ArtifactDto artifact = artifactManager.findById(user, Integer.valueOf(artifactId));

		if (artifact != null) {
			ArtifactLocks locking = new ArtifactLocks(request);
			if (lock) {
				locking.lock(artifact.getId(), request);
			} else {
				locking.unlock(artifact.getId(), request);
			}

			String forwardUrl = "redirect:" + artifact.getUrlLink();
			return new ModelAndView(forwardUrl);
		}

		logger.warn("User " + user + " has no access to artifact id: " + artifactId);

		return new ModelAndView(PERMISSION_DENIED_VIEW, new HashMap());
	}

	/**
	 * doc_id is tried first; dir_id is used when doc_id is missing, non-numeric or not positive.
	 * NumberUtils.toInt yields 0 on null or unparsable input. Example: doc_id "abc" and dir_id "
	 * 42 " give 42.
	 */
	protected int getArtifactId(HttpServletRequest request) {
		int artifactId = NumberUtils.toInt(StringUtils.trim(request.getParameter("doc_id")));
		if (artifactId <= 0) {
			artifactId = NumberUtils.toInt(StringUtils.trim(request.getParameter("dir_id")));
		}

		return artifactId;
	}

	/**
	 * Setter for artifactManager.
	 * @param artifactManager the artifactManager to set.
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}
}
