/*
 * Records the baseline named by a numeric "revision" request parameter in the current user's
 * history of visited objects, then passes the request down the filter chain. Recording is best
 * effort: any Throwable it raises is swallowed, so a failure there never stops the request.
 */
package com.oblavel.codebeamer.servlet;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This filter stores the baseline artifact referenced by the "revision" request parameter
 * in the history of the visited objects of the current user.
 */
public class ArtifactHistoryFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain filterChain) throws ServletException, IOException {
		addBaselineToHistory(httpServletRequest);
		filterChain.doFilter(httpServletRequest, httpServletResponse);
	}

	private void addBaselineToHistory(HttpServletRequest httpServletRequest) {
		try {
			// A missing or non-numeric parameter becomes 0, and only values above 1000 are looked
			// up as artifact ids, so "abc" or "500" are skipped without a database call.
			int revision = NumberUtils.toInt(httpServletRequest.getParameter("revision"), 0);
			if (revision > 1000) {
				UserDto user = ControllerUtils.getCurrentUser(httpServletRequest);
				ProjectDto project = ControllerUtils.getCurrentProject(httpServletRequest);
				ArtifactDto artifact = ArtifactDaoImpl.getInstance().findById(user, revision);
				// 12: baseline artifact type
				if (artifact != null && artifact.isA(12)) {
					// The project id comes from the current project of the request. If that
					// project is null, this line throws, the throw is caught below, and nothing is
					// added to the history.
					History.add(user, EntityCache.ARTIFACT_TYPE, artifact.getId(), artifact.getHeadRevision(), project.getId());
				}
			}
		} catch (Throwable t) {
			//This servlet filter is best-effort only.
		}
	}

}
