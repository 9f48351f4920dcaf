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
 * Ensures that if an artifact is accessed with a baseline reference as "revision" parameter in the URL,
 * that baseline is added to the user's item history.
 */
public class ArtifactHistoryFilter extends OncePerRequestFilter {
	
	public ArtifactHistoryFilter() {
	}
	
	/*
	 * @see org.springframework.web.filter.OncePerRequestFilter#doFilterInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain filterChain)
					throws ServletException, IOException {
		// History is updated before the chain runs, so the page rendered downstream already sees
		// the entry.
		addBaselineToHistory(httpServletRequest);		
		filterChain.doFilter(httpServletRequest, httpServletResponse);
	}
	
	private void addBaselineToHistory(HttpServletRequest httpServletRequest) {
		// Failures are swallowed so that recording history can never block the request itself.
		try {
			// A missing or non-numeric "revision" parameter becomes 0, which the threshold below
			// then rejects.
			final int revision = NumberUtils.toInt(httpServletRequest.getParameter("revision"), 0);
            // Only ids above 1000 are looked up; smaller values are treated as plain revision
            // numbers, not entity ids.
            if (revision > 1000) {
            	UserDto user = ControllerUtils.getCurrentUser(httpServletRequest);
            	ProjectDto project = ControllerUtils.getCurrentProject(httpServletRequest);
            	ArtifactDto artifact = ArtifactDaoImpl.getInstance().findById(user, revision);
				// The id must resolve to an artifact of kind 12; any other artifact is left out of
				// the history.
				if (artifact!=null && artifact.isA(12)) {																				
					History.add(user, EntityCache.ARTIFACT_TYPE, artifact.getId(), artifact.getHeadRevision(), project.getId());
				}												
			}
		}
		catch (Throwable throwable) {
			// Ignore any exceptions. This "hack" is best effort stuff. If anything goes wrong, just ignore it.
		}		
	}
}
